/*
 * Shows and edits a company's billing settings: currency, tax and discount switches, the default
 * invoice item and the default payment type. Values are kept in the company record through
 * database.setCompanyPref and updateCompany. loadSettings reloads that record on a background
 * thread and then pushes it into the views, and each save path either calls it again or updates
 * its view directly. Switch toggles reach this class as shared-preference changes under their pref
 * keys and are turned into company prefs with their own codes. The default invoice item is stored
 * as either an item id or free text, and bindAutoComplete decides which.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.IdTitleSearchAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.PaymentMethodAdapter;
import com.obtanor.atworkseries.doctor_v2.settings.LabelValuePreference;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ItemsPickerDialog;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.PayTypePickerDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;
import com.mynameismidori.currencypicker.CurrencyPicker;
import com.mynameismidori.currencypicker.CurrencyPickerListener;
import com.yarolegovich.mp.MaterialPreferenceScreen;
import com.yarolegovich.mp.MaterialSwitchPreference;

import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

public class SettingsBillingActivity extends BaseCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up once in onCreate and kept so loadSettings and refreshSummaries can push reloaded
     * values into them.
     */
    private View currencyView;
    private MaterialSwitchPreference taxSwitch;
    private MaterialSwitchPreference discountSwitch;
    private LabelValuePreference paymentTypePref;
    private LabelValuePreference invoiceItemPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_billing);

        // The toolbar is set up only when the layout has one; getSupportActionBar is non-null once
        // setSupportActionBar has run.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.title_settings);

            ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
        }


        // Paired with the unregister in onDestroy; while registered, each toggle of a billing
        // switch is written to the company through onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        currencyView = findViewById(R.id.pref_billing_currency);
        currencyView.setOnClickListener(this);

        taxSwitch = (MaterialSwitchPreference) findViewById(R.id.pref_billing_use_tax);
        taxSwitch.setOnClickListener(this);

        discountSwitch = (MaterialSwitchPreference) findViewById(R.id.pref_billing_use_discount);
        discountSwitch.setOnClickListener(this);

        paymentTypePref = ((LabelValuePreference) findViewById(R.id.pref_billing_default_payment_type));
        paymentTypePref.setOnClickListener(this);

        invoiceItemPref = ((LabelValuePreference) findViewById(R.id.pref_billing_default_invoice_item));
        invoiceItemPref.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so values changed on other screens are shown again when
        // returning here.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * A null, empty or unknown code shows an empty value: Currency.getInstance throws for an
     * unrecognised code such as "ABCD", the catch swallows it, and text stays "".
     */
    private void showCurrency(String currency) {
        String text = "";
        try {
            if (!AppUtils.isEmpty(currency)) {
                java.util.Currency c = java.util.Currency.getInstance(currency);
                text = c.getCurrencyCode();
            }
        } catch (Exception e) {
            // Do nothing
        }

        LabelValuePreference p = (LabelValuePreference) findViewById(R.id.pref_billing_currency);
        p.setValue(text);
    }

    /**
     * Any discount type other than "1" counts as enabled, including null, because "1".equals(null)
     * is false.
     */
    private boolean isDiscountEnabled() {
        return !"1".equals(company.getDiscountType());
    }

    /**
     * if_tt defaults to "1", so a company without the setting reads as tax disabled;
     * onSharedPreferenceChanged stores "2" for on.
     */
    private boolean isTaxEnabled() {
        String value = company.getSettingOrDefault("if_tt", "1");
        return !value.equals("1");
    }

    /**
     * Reads the current company fresh from the database rather than the cached company field, and
     * changes only co_currency; the cached field picks up the new currency on the next
     * loadSettings.
     */
    private void saveCurrency(String currency) {
        SyncItem company = database.getCurrentCompany();
        ContentValues values = new ContentValues();
        values.put("_id", company.getId());
        values.put("co_currency", currency);
        database.updateCompany(company.getId(), values);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which the platform can send after the preferences are cleared, is ignored.
        if (key == null) return;

        // bill_on is stored as the text "true" or "false".
        if (key.equals("pref_key_billing_use")) {
            boolean value = sharedPreferences.getBoolean(key, false);
            database.setCompanyPref(company.getId(), "bill_on", value + "");
        }
        // A missing key counts as on, which is stored as "2"; off is stored as "1", the value
        // isTaxEnabled treats as disabled.
        if (key.equals("pref_key_billing_use_tax")) {
            boolean value = sharedPreferences.getBoolean(key, true);
            database.setCompanyPref(company.getId(), "if_tt", (value) ? "2" : "1");
        }
        // Discount on is stored as "3" and off as "1"; a missing key again counts as on.
        if (key.equals("pref_key_billing_use_discount")) {
            boolean value = sharedPreferences.getBoolean(key, true);
            database.setCompanyPref(company.getId(), "if_dt", (value) ? "3" : "1");
        }

        // Runs after any non-null key, not only the three above, so an unrelated preference write
        // also reloads the screen.
        loadSettings();
    }

    /**
     * Reloads the company off the UI thread, then updates the views on it; the progress indicator
     * is shown for the duration.
     */
    private void loadSettings() {
        new AsyncTask<Void, Void, Void>() {
            String currencyCode;
            Locale locale;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                setProgressBarIndeterminateVisibility(true);
            }

            // Replacing the shared company field here means isTaxEnabled, isDiscountEnabled and
            // refreshSummaries in onPostExecute all read the reloaded record.
            @Override
            protected Void doInBackground(Void... params) {
                // Refresh company object
                company = database.getCompany(company.getId());

                currencyCode = company.getCurrency();
                locale = company.getLocale();

                return null;
            }

            // Runs on the UI thread after doInBackground, so view updates here are allowed.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Update currency view
                showCurrency(currencyCode);

                // Tax Switch
                taxSwitch.setValue(isTaxEnabled());
                // Discount Switch
                discountSwitch.setValue(isDiscountEnabled());

                // Summaries are refreshed before the visibility controller is set on the
                // preference screen.
                refreshSummaries();
                updateVisibility();

                setProgressBarIndeterminateVisibility(false);
            }
        }.execute();
    }

    private void showCurrencyPicker() {
        // Choosing a currency persists it and shows it at once, without waiting for a reload.
        final CurrencyPicker picker = CurrencyPicker.newInstance("Select Currency");
        picker.setListener(new CurrencyPickerListener() {
            @Override
            public void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID) {
                picker.dismiss();

                saveCurrency(code);
                showCurrency(code);
            }
        });

        picker.show(getSupportFragmentManager(), "CURRENCY_PICKER");
    }

    /**
     * Opens a dialog to choose the default invoice item, either from suggestions, from the item
     * picker or as typed text; Done saves the result under if_dit.
     */
    private void showDefaultInvoiceItemDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_billing_default_invoice_item, null);

        final AutoCompleteTextView itemTitle = (AutoCompleteTextView) view.findViewById(R.id.invoice_form_item);
        // One-element holder so the anonymous callbacks can write the current value that the Done
        // button later saves.
        final String[] selectedItem = new String[1];

        // The initial setText inside bindAutoComplete fires its watcher, so selectedItem[0]
        // already holds the stored id or text before any edit; it stays null only when a stored id
        // matches no item row.
        bindAutoComplete(itemTitle, company.getSetting("if_dit"), new ValueCallback() {
            @Override
            public void onValue(String value) {
                selectedItem[0] = value;
            }
        });

        view.findViewById(R.id.btn_invoice_form_item)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemsPickerDialog.showWithTitle(getSupportFragmentManager(), getString(R.string.title_items), new ItemsPickerDialog.OnItemPickedListener() {
                            @Override
                            public void onItemPicked(int position, long id, String title, String manufacturer, String price, String desc) {
                                // Tags are set before setText so the watcher, fired by setText,
                                // sees a matching id and title and reports the id instead of the
                                // text.
                                itemTitle.setTag(R.id.tag_id, id);
                                itemTitle.setTag(R.id.tag_name, title);
                                itemTitle.setText(title);
                            }
                        });
                    }
                });

        AppUtils.createAlertDialogBuilder(this)
                .setTitle(getString(R.string.title_default_invoice_item))
                .setView(view)
                .setNegativeButton(R.string.title_cancel, (DialogInterface.OnClickListener) null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.setCompanyPref(company.getId(), "if_dit", selectedItem[0]);
                        loadSettings();
                    }
                })
                .create().show();
    }

    /**
     * Opens a dialog to choose the default payment type, typed with suggestions or picked from a
     * list; the text is saved under if_payt.
     */
    private void showDefaultPaymentTypeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_billing_default_payment_type, null);

        final AutoCompleteTextView paymentTypeView = (AutoCompleteTextView) view.findViewById(R.id.invoice_form_paytype);
        paymentTypeView.setText(company.getSetting("if_payt"));
        paymentTypeView.setAdapter(PaymentMethodAdapter.create(this, company, database));
        // Suggestions start after the first typed character.
        paymentTypeView.setThreshold(1);

        view.findViewById(R.id.btn_invoice_form_paytype)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PayTypePickerDialog.showPicker(getSupportFragmentManager(), getString(R.string.title_payment_methods), new PayTypePickerDialog.PayTypeSelectedListener() {
                            @Override
                            public void onPayTypeSelected(int position, String payType) {
                                paymentTypeView.setText(payType);
                            }
                        });
                    }
                });

        AppUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.title_default_payment_type)
                .setView(view)
                .setNegativeButton(R.string.title_cancel, (DialogInterface.OnClickListener) null)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field text is saved exactly as it stands, including an empty string.
                        String paymentType = paymentTypeView.getText().toString();

                        database.setCompanyPref(company.getId(), "if_payt", paymentType);
                        loadSettings();
                    }
                })
                .create().show();
    }

    private void refreshSummaries() {
        // if_dit holds either a positive item id or free text: "42" is looked up and shown by its
        // i_name, while "Follow-up" is shown as is. If item 42 no longer exists, the preference
        // keeps the value it showed before.
        String defaultItem = company.getSettingOrDefault("if_dit", "");

        // Show default item title
        if (AppUtils.parseLongSafe(defaultItem) > 0) {
            Long itemId = Long.valueOf(defaultItem);
            Cursor itemCursor = database.getItem(itemId);
            if (itemCursor.moveToFirst()) {
                String itemTitle = AppDatabase.getStringValue(itemCursor, "i_name");
                invoiceItemPref.setValue(itemTitle);
            }
            // The cursor is closed whether or not a row was found.
            itemCursor.close();
        } else {
            invoiceItemPref.setValue(defaultItem);
        }

        String paymentType = company.getSetting("if_payt");
        paymentTypePref.setValue(paymentType);
    }

    /**
     * Ties the visibility of the currency, default item, default payment type, discount and tax
     * rows to the pref_billing_use row.
     */
    private void updateVisibility() {
        MaterialPreferenceScreen screen = (MaterialPreferenceScreen) findViewById(R.id.preference_screen);
        screen.setVisibilityController(
                R.id.pref_billing_use,
                Arrays.asList(
                        R.id.pref_billing_currency,
                        R.id.pref_billing_default_invoice_item,
                        R.id.pref_billing_default_payment_type,
                        R.id.pref_billing_use_discount, R.id.pref_billing_use_tax),
                true);
    }

    @Override
    public void onClick(View v) {
        // Only these three ids open a dialog; any other clicked view, including the two switches,
        // has no action here.
        switch (v.getId()) {
            case R.id.pref_billing_currency:
                showCurrencyPicker();
                break;
            case R.id.pref_billing_default_invoice_item:
                showDefaultInvoiceItemDialog();
                break;
            case R.id.pref_billing_default_payment_type:
                showDefaultPaymentTypeDialog();
                break;
        }
    }

    /**
     * Wires an auto-complete field so the callback always holds the value to save: the id of a
     * selected item while the text still matches that item's title, otherwise the raw text. The
     * listeners are added before the default text is set, so that first setText already reports a
     * value.
     */
    public void bindAutoComplete(final AutoCompleteTextView field,
                                 final String defaultItemId,
                                 final ValueCallback callback) {
        // Auto-complete
        field.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are cursors positioned at the picked row, read through its
                // _id and title columns.
                Cursor cursor = (Cursor) field.getAdapter().getItem(position);
                Long selectedItemId = AppDatabase.getLongColumn(cursor, "_id");
                String selectedItemTitle = AppDatabase.getStringValue(cursor, "title");

                field.setTag(R.id.tag_id, selectedItemId);
                field.setTag(R.id.tag_name, selectedItemTitle);
                // The text was replaced before this call, so the watcher reported the title.
                callback.onValue(selectedItemId + "");

                // Moves the caret to the end of the inserted title.
                field.setSelection(field.getText().length());
            }
        });

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The tags hold the last chosen item; the text typed since then decides whether
                // that choice still counts.
                Long itemId = (Long) field.getTag(R.id.tag_id);
                String itemTitle = AppUtils.toSafeString((String) field.getTag(R.id.tag_name));
                String titleValue = field.getText().toString();

                // With tag id 7 and title "X-Ray", the text "x-ray " matches after trimming and
                // ignoring case, so "7" is reported; "X-Ray plus" does not match, so the text
                // itself is reported.
                boolean itemEntered = itemId != null && itemId != 0 && (titleValue.trim().equalsIgnoreCase(itemTitle.trim()));

                String valueToSave = itemEntered ? (itemId + "") : titleValue;
                callback.onValue(valueToSave);
            }
        });

        // Set default title
        if (AppUtils.parseLongSafe(defaultItemId) > 0) {
            // When no row exists for the id, neither the tags nor the text are set, so the watcher
            // never fires and the callback gets no value.
            Long itemId = Long.valueOf(defaultItemId);
            Cursor itemCursor = database.getItem(itemId);
            if (itemCursor.moveToFirst()) {
                String itemTitle = AppDatabase.getStringValue(itemCursor, "i_name");

                field.setTag(R.id.tag_id, itemId);
                field.setTag(R.id.tag_name, itemTitle);

                field.setText(itemTitle);
            }
            itemCursor.close();
        } else {
            // With free text, the tags are reset to id 0 and an empty title, so the watcher fired
            // by setText reports the text itself.
            field.setTag(R.id.tag_name, "");
            field.setTag(R.id.tag_id, (long) 0);
            field.setText(defaultItemId);
        }

        // The adapter is attached only after the default text is set, so that text starts no
        // suggestion filtering.
        field.setAdapter(IdTitleSearchAdapter.create(this,
                company, database));
        field.setThreshold(1);
    }

    /**
     * Receives either an item id as decimal text or free text typed by the user.
     */
    interface ValueCallback {
        public void onValue(String value);
    }
}
