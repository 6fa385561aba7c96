package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

/**
 * Dialog for adding or editing one item row. showDialog sets the item id, name and listener before
 * showing; an id above zero means edit mode, which sets the title, shows the delete button and
 * updates instead of inserting. onViewCreated fills the fields from the stored row, Save checks
 * the name and then writes the row, and Delete asks first; both report the item id to the listener
 * and close the dialog. The id and name survive recreation through saved state but the listener
 * does not, so after recreation the null checks skip the callbacks.
 */
public class ItemEditDialog extends BaseFragment {
    private ToggleButton taxableToggle;
    private TextInputLayout nameLayout;
    private EditText codeField;
    private EditText priceField;
    private EditText taxRateField;
    private EditText descriptionField;
    private EditText nameField;
    private String itemName;
    private long itemId;
    /**
     * Set only by showDialog and may be null; each use is guarded.
     */
    ItemEditListener listener;

    /**
     * Deletes through the inherited database and settings, tells the listener, then closes; the
     * listener gets the id of the row just removed.
     */
    private void deleteItem() {
        database.deleteItem(settings, itemId);
        if (listener != null) {
            listener.onItemDeleted(itemId);
        }
        dismiss();
    }

    public static void showDialog(androidx.fragment.app.FragmentManager fm, long itemId, String itemName, ItemEditListener listener) {
        ItemEditDialog itemEditDialog = new ItemEditDialog();
        itemEditDialog.listener = listener;
        itemEditDialog.itemId = itemId;
        itemEditDialog.itemName = itemName;
        itemEditDialog.show(fm, "item_edit");
    }

    /**
     * The name is the only required field: empty or whitespace-only text shows the required-field
     * error and stops. Any exception raised while saving is shown as a toast instead of escaping
     * the click handler.
     */
    private void validateAndSave() {
        try {
            String itemName = null;
            boolean valid = true;
            if (!AppUtils.isTextViewEmpty(nameField)) {
                itemName = nameField.getText().toString().trim();
            }
            if (itemName == null) {
                valid = false;
            }

            if (!valid) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.title_required_field));
                return;
            }

            if (valid) {
                nameLayout.setErrorEnabled(false);
                saveItem();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the OK button deletes; Cancel has no handler and just closes the prompt.
     */
    protected void confirmDelete() {
        AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(R.string.msg_confirm_delete)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .create()
                .show();
    }

    /**
     * Reads the field text as entered, untrimmed, even though validation checked a trimmed copy.
     * The price is parsed with parseDoubleOrZero and stored via formatAmount8.
     */
    protected void saveItem() {
        String itemCode = codeField.getText().toString();
        String itemName = nameField.getText().toString();
        String itemDescription = descriptionField.getText().toString();
        double itemPrice = AppUtils.parseDoubleOrZero(priceField.getText());
        AppUtils.parseDoubleOrZero(taxRateField.getText());

        ContentValues values = new ContentValues();
        // Ties the row to the id of the inherited settings object.
        values.put("i_co_id", settings.getId());

        values.put("i_name", itemName);
        values.put("i_code", itemCode);
        values.put("i_description", itemDescription);
        values.put("i_retailprice", AppUtils.formatAmount8(itemPrice));
        // An existing id updates that row; otherwise the id returned by the insert is kept, so the
        // listener gets the new row's id.
        if (this.itemId > 0) {
            values.put("_id", itemId);
            database.updateItem(this.itemId, values);
        } else {
            itemId = database.insertItem(settings, values);
        }

        if (listener != null) {
            listener.onItemSaved(itemId);
        }
        dismiss();
    }

    /**
     * Restores the id and name saved in onSaveInstanceState; without this, a recreated dialog
     * would fall back to add mode with id 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            itemId = savedInstanceState.getLong("itemId");
            itemName = savedInstanceState.getString("itemName");
        }
    }

    /**
     * Chooses the add or edit title from itemId and sets it on both the dialog and the layout's
     * own title view. The delete button is shown only for an existing item.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String title = getString(R.string.title_add_item);
        if (itemId > 0) {
            title = getString(R.string.title_edit_item);
        }

        getDialog().setTitle(title);
        final View inflated = inflater.inflate(R.layout.billing_fragment_item_edit, null);
        ((TextView)inflated.findViewById(R.id.title)).setText(title);

        nameField = (EditText) inflated.findViewById(R.id.item_name);
        descriptionField = (EditText) inflated.findViewById(R.id.item_description);
        priceField = (EditText) inflated.findViewById(R.id.item_price);
        codeField = (EditText) inflated.findViewById(R.id.item_code);
        taxRateField = (EditText) inflated.findViewById(R.id.item_taxrate);

        nameLayout = (TextInputLayout) inflated.findViewById(R.id.input_item_name);

        taxableToggle = (ToggleButton) inflated.findViewById(R.id.item_is_taxable);

        inflated.findViewById(R.id.btn_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validateAndSave();
                    }
                });

        inflated.findViewById(R.id.btn_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        Button moreButton = inflated.findViewById(R.id.btn_more);
        View deleteButton = inflated.findViewById(R.id.btn_delete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        deleteButton.setVisibility(itemId > 0 ? View.VISIBLE : View.GONE);

        return inflated;
    }

    /**
     * Stretches the dialog window to full width with content height; done here because the dialog
     * window is available by this point.
     */
    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    /**
     * Keeps only the id and name; field contents are reloaded from the database in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("itemId", itemId);
        outState.putString("itemName", itemName);
    }

    /**
     * Shows the name passed in first; if the database has a row for itemId, its stored values
     * replace it. For a new item, the passed name stays. The stored price is redisplayed through
     * formatRounded2, and a blank price becomes "".
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameField.setText(itemName);
        String itemName = "";
        String itemCode = "";
        String itemRetailPrice = "";
        String itemDescription = "";

        Cursor cursor = database.getItem(itemId);

        if (cursor.moveToFirst()) {
            itemName = AppDatabase.getStringValue(cursor, "i_name");
            itemCode = AppDatabase.getStringValue(cursor, "i_code");
            itemDescription = AppDatabase.getStringValue(cursor, "i_description");
            itemRetailPrice = AppDatabase.getStringValue(cursor, "i_retailprice");

            itemRetailPrice =
                    AppUtils.isNotBlank(itemRetailPrice) ?
                            AppUtils.formatRounded2(Double.valueOf(itemRetailPrice))
                            : "";

            nameField.setText(itemName);
            codeField.setText(itemCode);
            priceField.setText(itemRetailPrice);
            descriptionField.setText(itemDescription);
        }
        // Closed whether or not a row was found.
        cursor.close();
        String itemName1 = nameField.getText().toString();
        // When a name is already present, focus moves to the price so the user can enter it next.
        if (AppUtils.isNotBlank(itemName1)) {
            priceField.requestFocus();
        }
    }
    /**
     * Both callbacks receive the id of the item that was saved or deleted.
     */
    public interface ItemEditListener {
        public void onItemSaved(long itemId);
        public void onItemDeleted(long itemId);
    }
}
