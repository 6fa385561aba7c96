/*
 * Edits one invoice line in a full-width dialog. Quantity, rate, tax and discount inputs go to
 * database.calculateLineAmounts on every change, and the resulting Measurements drive both the
 * shown amount and what save writes. onCreate reads the arguments and, for a new invoice, a
 * default item from settings. onCreateView binds the views, loads the existing line or the
 * settings defaults, then runs recalculate once. save chooses between creating an invoice, adding
 * a line to a transaction and updating a line, using transactionId and transactionLineId, and
 * dismissal notifies the ActionListener.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ItemsPickerDialog;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ItemAutoCompleteHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.DecimalFormat;

public class InvoiceLineEditFragment extends BaseFragment implements ItemsPickerDialog.OnItemPickedListener {

    /**
     * Loaded from the "visitid" argument in onCreate; only insertInvoice uses it, when no invoice
     * exists yet.
     */
    private ProjectData project;

    private View taxBlock, discountBlock, advancedBlock;
    private EditText rateField;
    private EditText qtyField;
    private EditText taxField;
    private EditText discountField;
    private View advancedButton;
    /**
     * True keeps the advanced block collapsed; seeded from setting "if_av" being exactly "0" and
     * flipped by toggleAdvanced.
     */
    private boolean advancedHidden;
    /**
     * Default item from setting "if_dit", filled only for a new invoice: an id and name when the
     * setting is a positive id of an existing item, otherwise just the trimmed text as a name.
     */
    private Long savedItemId;
    private String savedItemName;
    private ToggleButton taxableToggle;
    private AutoCompleteTextView titleField;

    /**
     * Zero means no invoice exists yet, so save creates one.
     */
    private long transactionId;
    /**
     * Zero means a line is being added; a positive value is the line being edited.
     */
    private long transactionLineId;
    private EditText descriptionField;
    private TextView amountView;
    private TextView titleView;
    /**
     * Tax mode code: 1 hides the tax block and clears the version-aware flag in recalculate, and
     * any other value shows the block.
     */
    private int taxType = 1;
    private boolean taxInclusive;
    private boolean applyDiscountBeforeTax;
    /**
     * Only the value "3" shows the discount block.
     */
    private String discountType;
    private ToggleButton discountIsPct;
    /**
     * Prints up to 14 fraction digits without trailing zeros, so 2.50 becomes "2.5" and 3.0
     * becomes "3" when stored values are loaded.
     */
    private DecimalFormat numberFormat = new DecimalFormat("#.##############");
    public interface ActionListener {
        void onDeleteRequested();
        void onCloseRequested();
    }
    public ActionListener listener;
    /**
     * Latest calculateLineAmounts result; every save path gets it whole, and onSaveInstanceState
     * keeps it across recreation.
     */
    private Measurements lineTotals;

    private String formatNumber(double value){
        return numberFormat.format(value);
    }

    private boolean hasVisibleBlocks(){ // true when the tax or the discount block is shown
        boolean blockshows = (taxBlock.getVisibility()==View.VISIBLE || discountBlock.getVisibility()==View.VISIBLE);
        return blockshows;
    }

    /**
     * Attached to the rate, qty, tax and discount fields, so each edit reruns recalculate,
     * including setText during loading or an item pick.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            recalculate();
        }
    };

    private void updateDiscountBlock(){
        boolean isDiscounted = "3".equals(discountType);
        int visibility = isDiscounted ? View.VISIBLE : View.GONE;
        discountBlock.setVisibility(visibility);
    }

    private void updateTaxBlock(){
        // The tax rate input shows only while the line is marked taxable; the surrounding block
        // depends on taxType instead.
        taxField.setVisibility(taxableToggle.isChecked() ? View.VISIBLE : View.GONE);

        boolean isTaxEnabled = taxType != 1;
        int visibility = isTaxEnabled ? View.VISIBLE : View.GONE;
        taxBlock.setVisibility(visibility);
    }

    /**
     * Flips the advanced block and stores the new state as company preference "if_av" ("1" or
     * "0"). Later recalculations keep this state while hasVisibleBlocks is true.
     */
    private void toggleAdvanced(){
        // toggle
        boolean visible = advancedBlock.getVisibility() == View.VISIBLE;
        visible = !visible;
        database.setCompanyPref(settings.getId(), "if_av", visible ? "1" : "0");
        int visibility = visible ? View.VISIBLE : View.GONE;
        advancedBlock.setVisibility(visibility);
        advancedHidden = !visible;
    }

    /**
     * Reads the four numbers and two toggles and hands them, with the invoice-level tax and
     * discount settings, to calculateLineAmounts. It then shows measureD and refreshes the block
     * visibility.
     */
    protected void recalculate(){
        double qtyD = AppUtils.parseDoubleOrZero(qtyField.getText());
        double rateD = AppUtils.parseDoubleOrZero(rateField.getText());
        double taxD = AppUtils.parseDoubleOrZero(taxField.getText());
        boolean istaxable = taxableToggle.isChecked();
        double disc = AppUtils.parseDoubleOrZero(discountField.getText());
        boolean isDiscPct = discountIsPct.isChecked();

        boolean versionaware = taxType != 1;
        lineTotals = database.calculateLineAmounts(qtyD, rateD, istaxable, istaxable, taxD, 0, disc, isDiscPct, applyDiscountBeforeTax, null, null, versionaware, taxType, taxInclusive);

        double a = lineTotals.measureD;
        String forSaveAmount = this.decimalFormat.format(a);
        // update amount value
        amountView.setText(forSaveAmount);
        // Keeps the unformatted double; save reads this tag, not the formatted display text.
        amountView.setTag(a);
        // The tax and discount blocks are refreshed first because hasVisibleBlocks reads their
        // visibility just below.
        updateTaxBlock();
        updateDiscountBlock();

        // With neither block visible, the advanced block is hidden and its button loses its
        // background and clicks; otherwise the block follows advancedHidden.
        if (!hasVisibleBlocks()){
            advancedBlock.setVisibility(View.GONE);
            advancedButton.setBackgroundResource(0);
            advancedButton.setClickable(false);
        } else {
            advancedBlock.setVisibility(advancedHidden ? View.GONE : View.VISIBLE);
            advancedButton.setBackgroundResource(R.drawable.spinner_background_ab_gray);
            advancedButton.setClickable(true);
        }

    }

    protected void save(){
        // Recalculates first so lineTotals matches the current inputs before any write.
        recalculate();
        String title = titleField.getText().toString();
        // Null unless an id was stored under tag_id, as onItemPicked does.
        Long itemId = (Long) titleField.getTag(com.obtanor.atworkseries.doctor_v2.R.id.tag_id);
        String description = descriptionField.getText().toString();
        Object amountTag = amountView.getTag();
        double a = AppUtils.parseDoubleOrZero(amountTag.toString());
        double r = AppUtils.parseDoubleOrZero(rateField.getText());
        double q = AppUtils.parseDoubleOrZero(qtyField.getText());

        // A zero transactionId inserts a new invoice, a zero line id adds to the existing
        // transaction, and a positive line id updates that line. A negative line id writes
        // nothing, but the dialog still closes.
        if (0==transactionId){
           database.insertInvoice(project, settings, itemId, title, description, discountType, lineTotals);
        } else if (0==transactionLineId){
            database.saveInTransaction(settings, transactionId, itemId, title, description, lineTotals);
        } else if (0 < transactionLineId) {
            database.saveTranLine(settings, transactionId, transactionLineId, title, description, q, r, a, lineTotals);
        }
        dismiss();
    }

    protected void openItemPicker(int targetId){
        // The target id comes back in onItemPicked, which applies the result only when it matches
        // the title field.
        ItemsPickerDialog.showWithTargetId(getFragmentManager(), targetId, getString(R.string.title_items), this);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        advancedHidden = "0".equals(settings.getSetting("if_av"));
        // Missing arguments default to 0, which means a new invoice and a new line.
        long visitId = getArguments().getLong("visitid", 0);
        project = database.getProject(visitId);
        transactionId = getArguments().getLong("transactionid", 0);
        transactionLineId = getArguments().getLong("transactionlineid", 0);

        boolean isNew = 0 == transactionId;
        if (isNew){
            // check default item name
            String dfName = settings.getSetting("if_dit");
            // The setting may hold either an item id or a plain name; only a value that parses to
            // a positive long is looked up as an item.
            boolean isItemId = AppUtils.parseLongSafe(dfName) > 0;
            if (isItemId){
                try {
                    long itemId = Long.valueOf(dfName);
                    // check if item exists
                    Cursor itemCursor = database.getItem(itemId);
                    // Only an existing item sets the defaults; an unknown id leaves both
                    // savedItemId and savedItemName null.
                    if (itemCursor.moveToFirst()){
                        savedItemId = itemId;
                        savedItemName = AppDatabase.getStringValue(itemCursor, "i_name");
                    }
                    itemCursor.close();
                } catch (Exception e){}
            } else {
                savedItemName = AppUtils.trimOrEmpty(dfName);
            }
        }

        if (state != null){
            // Restores the totals that onSaveInstanceState stored under "lineTotals".
            lineTotals = (Measurements) state.getSerializable("lineTotals");
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.billing_fragment_invoice_edit);

        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Full screen width, with the height wrapping the content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.billing_fragment_invoice_edit, null);

        // fields
        Button deleteButton = rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must assign listener first; unlike onDismiss, this call does not check
                // it for null.
                listener.onDeleteRequested();
            }
        });
        titleView = rootView.findViewById(R.id.txt_title);
        titleField = rootView.findViewById(R.id.line_title);
        descriptionField = rootView.findViewById(R.id.line_description);
        amountView = rootView.findViewById(R.id.line_amount);
        rateField = rootView.findViewById(R.id.line_rate);
        qtyField = rootView.findViewById(R.id.line_qty);
        taxField = rootView.findViewById(R.id.line_tax);
        advancedBlock = rootView.findViewById(R.id.block_advanced);
        discountBlock = rootView.findViewById(R.id.block_discount);
        taxBlock = rootView.findViewById(R.id.block_tax);
        Button saveBtn = rootView.findViewById(R.id.btn_save);
        advancedButton = rootView.findViewById(R.id.btn_advanced);

        boolean isEditing = transactionLineId > 0;
        titleView.setText(getString(isEditing ? R.string.title_edit_fee : R.string.title_add_fee));
        // The tag holds a Double from the start, matching what recalculate later stores.
        amountView.setTag(0d);
        rateField.addTextChangedListener(watcher);
        qtyField.addTextChangedListener(watcher);
        taxField.addTextChangedListener(watcher);

        taxableToggle = rootView.findViewById(R.id.line_taxable);
        // Toggling changes no text, so the watcher won't fire and recalculate is called directly.
        taxableToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recalculate();
                taxField.requestFocus(); // bring to tax field for user to edit
            }
        });
        discountField = rootView.findViewById(R.id.line_discount);
        discountField.addTextChangedListener(watcher);
        discountIsPct = rootView.findViewById(R.id.line_discount_ispct);
        discountIsPct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recalculate();
                discountField.requestFocus(); // bring to field for user to edit
            }
        });

        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), com.obtanor.atworkseries.doctor_v2.R.style.AlertDialog_Light);
        // The autocomplete filter is the default item id as text when one was found, otherwise the
        // default name, which stays null for an existing invoice.
        String filterStr = savedItemId != null ? (""+savedItemId) : savedItemName;
        ItemAutoCompleteHelper.bindItemAutoComplete(this.database, this.settings, ctw, null, filterStr, titleField, rateField, descriptionField, taxField);

        saveBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                save();
            }
        });
        advancedButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Clicks do nothing while both blocks are hidden; recalculate also makes the
                // button unclickable then.
                boolean toggle = hasVisibleBlocks();
                if (toggle) {
                    toggleAdvanced();
                }
            }
        });
        Button cancelButton = rootView.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        View im = rootView.findViewById(R.id.btn_search);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemPicker(titleField.getId());
            }
        });

        // load the existing line, or the defaults for a new one
        Cursor specificLine = database.getTranline(transactionLineId);

        if (specificLine.moveToFirst()){
            // details
            taxType = AppDatabase.getIntColumn(specificLine, "tl_taxtype");
            taxInclusive = AppDatabase.readBoolean(specificLine, "tran_taxinc");
            applyDiscountBeforeTax =  AppDatabase.readBoolean(specificLine, "tran_applydiscb4tax");
            discountType = AppDatabase.getStringValue(specificLine, "tran_disctype");
            String qtyStr = formatNumber(AppDatabase.readDouble(specificLine, "tl_qty"));
            String titleStr = AppDatabase.getStringValue(specificLine, "tl_title");
            String descStr = AppDatabase.getStringValue(specificLine, "tl_description");
            String rateStr = formatNumber(AppDatabase.readDouble(specificLine, "tl_rate"));
            String taxStr = formatNumber(AppDatabase.readDouble(specificLine, "tl_tax1rate"));
            String discStr = formatNumber(AppDatabase.readDouble(specificLine, "tl_disc"));
            String discPct = formatNumber(AppDatabase.readDouble(specificLine, "tl_discrate"));
            double amountD = AppDatabase.readDouble(specificLine, "tl_amount");

            boolean istaxable = AppDatabase.readBoolean(specificLine, "tl_taxable");
            taxableToggle.setChecked(istaxable);
            boolean isPct = AppDatabase.readBoolean(specificLine, "tl_discispct");
            // A percent discount shows the stored rate (tl_discrate); otherwise the stored amount
            // (tl_disc) is shown.
            discountField.setText(isPct ? discPct : discStr);
            discountIsPct.setChecked(isPct);

            // details
            titleField.setText(titleStr);
            if (AppUtils.isBlank(titleStr)) titleField.requestFocus();
            descriptionField.setText(descStr);
            qtyField.setText(qtyStr);
            rateField.setText(rateStr);
            taxField.setText(taxStr);
            // total
            amountView.setText(decimalFormat.format(amountD));
            specificLine.close();
        } else {
            // default
            taxType = settings.getTaxTypeCode();
            boolean istaxable = taxType != 1;
            taxableToggle.setChecked(istaxable);
            applyDiscountBeforeTax = settings.isDbtEnabled();
            discountType = settings.getDiscountType();
            specificLine.close();
        }

        // Runs after every field is filled, so lineTotals and block visibility reflect the loaded
        // values.
        recalculate();
        if (!hasVisibleBlocks()){
            advancedButton.setBackgroundResource(0);
            advancedButton.setClickable(false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        qtyField.removeTextChangedListener(watcher);
        rateField.removeTextChangedListener(watcher);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null){
            listener.onCloseRequested();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the last computed totals after recreation.
        outState.putSerializable("lineTotals", lineTotals);
    }

    @Override
    public void onItemPicked(int targetId, long itemId, String itemName,
            String itemDesc, String rate, String tax) {
        // Setting the rate and tax text fires the watcher and recalculates. setChecked does not
        // trigger the toggle's click listener, so the tax block is refreshed explicitly.
        if (targetId == titleField.getId()){
            titleField.setText(itemName);
            titleField.setTag(R.id.tag_id, itemId);
            descriptionField.setText(itemDesc);
            // Blank rate or tax values become empty fields; an empty tax unchecks taxable.
            String ratev = AppUtils.isNotBlank(rate) ? AppUtils.formatRounded2(Double.valueOf(rate)) : "",
                    taxv = AppUtils.isNotBlank(tax) ? AppUtils.formatRounded2(Double.valueOf(tax)) : "";
            rateField.setText(ratev);
            taxField.setText(taxv);
            boolean istaxable = AppUtils.isNotBlank(taxv);
            taxableToggle.setChecked(istaxable);
            updateTaxBlock();
        }
    }

}
