package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.IdTitleSearchAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Binds an item search to an AutoCompleteTextView and keeps the last choice in a company pref, as
 * either an item id or free filter text.
 */
public class ItemAutoCompleteHelper {
    /**
     * Called to bind an item autocomplete function to the passed in autoCompleteTextView
     */
    public static void bindItemAutoComplete(final AppDatabase database,
                                     final Company company, final Context context, final String prefKeyLastUsed,
                                     String lastItemFilter, final AutoCompleteTextView autoCompleteTextView, final EditText priceEditText,
                                     final EditText descriptionEditText, final EditText taxRateEditText) {
        // The id and name tags set here let the text watcher tell whether the text still matches
        // the chosen item.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position,
                                    long id) {
                // Get the cursor, positioned to the item that the user selected
                Cursor cursor = (Cursor) autoCompleteTextView.getAdapter().getItem(position);
                // Get the values of the selected service or item
                Long selectedId = AppDatabase.getLongColumn(cursor, "_id");
                String selectedName = AppDatabase.getStringValue(cursor, "title");
                String price = AppDatabase.getStringValue(cursor, "price");
                String tax = AppDatabase.getStringValue(cursor, "taxrate");
                String descr = AppDatabase.getStringValue(cursor, "description");
                // The id tag is read back as a Long, so it must only ever hold a Long or null.
                autoCompleteTextView.setTag(R.id.tag_id, selectedId);
                autoCompleteTextView.setTag(R.id.tag_name, selectedName);
                if (prefKeyLastUsed != null && selectedId != null && selectedId != 0) {
                    database.setCompanyPref(company.getId(), prefKeyLastUsed, selectedId + "");
                }

                // Move the cursor to the end of the text
                autoCompleteTextView.setSelection(autoCompleteTextView.getText().length());

                // Set the price field, if specified
                if (priceEditText != null) {
                    priceEditText.setText(price);
                }
                if (taxRateEditText != null) {
                    taxRateEditText.setText(tax);
                }
                if (descriptionEditText != null) {
                    descriptionEditText.setText(descr);
                }
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Long id = (Long) autoCompleteTextView.getTag(R.id.tag_id);
                String name = AppUtils.toSafeString((String) autoCompleteTextView.getTag(R.id.tag_name));

                String filter = autoCompleteTextView.getText().toString();
                boolean useId = false;
                // If the name has not been changed, then we can use the selected id as the filter
                if (id != null && id!=0 && filter.trim().equalsIgnoreCase(name.trim())) {
                    useId = true;
                }

                // The pref holds either the id as digits or the raw text. On reload, a positive
                // number is taken as an id, so a typed filter of only digits comes back as an id.
                if (prefKeyLastUsed != null) {
                    String value;
                    if (useId) {
                        value = id+"";
                    } else {
                        value = filter;
                    }
                    database.setCompanyPref(company.getId(), prefKeyLastUsed, value);
                }
            }
        };
        // The watcher is added before the initial setText below, so restoring the text also
        // rewrites the pref.
        autoCompleteTextView.addTextChangedListener(textWatcher);

        // First check to see if we have the id for lastItem.
        // If so, we need to find the name of it for displaying it in the AutoComplete text view.
        // If not, then the lastItem string is actually a text filter, and we need to show
        // everything that contains the filter.
        long itemId = AppUtils.parseLongSafe(lastItemFilter);
        // Only positive values count as item ids. Anything else is shown as plain filter text.
        if (itemId > 0) {
            Long selectedId = Long.valueOf(lastItemFilter);
            Cursor cursor = database.getItem(selectedId);
            // If no item has that id, the view is left empty. The cursor is closed either way.
            if (cursor.moveToFirst()) {
                String selectedName = AppDatabase.getStringValue(cursor, "i_name");
                String descr = AppDatabase.getStringValue(cursor, "i_description");
                String price = AppDatabase.getStringValue(cursor, "i_retailprice");
                // The tags must be set before setText, because the watcher fires on setText and
                // compares the text with the name tag.
                autoCompleteTextView.setTag(R.id.tag_id, selectedId);
                autoCompleteTextView.setTag(R.id.tag_name, selectedName);
                autoCompleteTextView.setText(selectedName);

                if (priceEditText != null) {
                    priceEditText.setText(price);
                }
                if (descriptionEditText != null) {
                    descriptionEditText.setText(descr);
                }
            }
            cursor.close();
        } else {
            // Clearing the tags here stops the watcher from matching a stale selection, so the
            // restored filter text is stored as text.
            autoCompleteTextView.setTag(R.id.tag_name, "");
            autoCompleteTextView.setTag(R.id.tag_id, Long.valueOf(0));
            autoCompleteTextView.setText(lastItemFilter);
        }
        autoCompleteTextView.setAdapter(IdTitleSearchAdapter.create(context, company, database));
        // Suggestions start after the first typed character.
        autoCompleteTextView.setThreshold(1);
    }
}
