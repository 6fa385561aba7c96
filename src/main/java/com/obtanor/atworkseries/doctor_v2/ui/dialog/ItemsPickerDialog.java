/*
 * Shows a searchable list of saved billing items in a full-screen dialog fragment and hands the
 * tapped item's fields to an OnItemPickedListener. The search field, each resume, and every save
 * or delete reported back by ItemEditDialog all call reloadItems. That method queries title
 * suggestions off the main thread and replaces the adapter. A long press or the add button opens
 * ItemEditDialog with this fragment as its listener, and its callbacks trigger a reload.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ItemEditDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class ItemsPickerDialog extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ItemEditDialog.ItemEditListener {

    private OnItemPickedListener listener;

    private String title;

    /**
     * Passed back unchanged in onItemPicked. It stays 0 when the dialog is opened through
     * showWithTitle.
     */
    public int targetId;

    /**
     * Holds the adapter whose cursor is closed when it is replaced or when the view is destroyed.
     */
    private ItemsCursorAdapter adapter;

    private EditText searchField;
    private ListView listView;

    public interface OnItemPickedListener {
        void onItemPicked(int targetId, long itemId, String title, String description, String price, String taxRatePercent);
    }

    /**
     * The fields are set on the new instance directly rather than through arguments, so they exist
     * only on this object.
     */
    public static void showWithTargetId(FragmentManager fragmentManager, int targetId, String title, OnItemPickedListener listener) {
        ItemsPickerDialog dialog = new ItemsPickerDialog();
        dialog.targetId = targetId;
        dialog.title = title;
        dialog.listener = listener;
        dialog.show(fragmentManager, "items_picker");
    }

    public static void showWithTitle(FragmentManager fragmentManager, String title, OnItemPickedListener listener) {
        ItemsPickerDialog dialog = new ItemsPickerDialog();
        dialog.title = title;
        dialog.listener = listener;
        dialog.show(fragmentManager, "items_picker");
    }

    @Override
    public void onItemDeleted(long itemId) {
        reloadItems();
    }

    /**
     * Each call starts a new task with the current search text, and the task's cursor is handed to
     * a fresh adapter.
     */
    protected void reloadItems() {
        new AsyncTask<Void, Void, Boolean>() {

            private Cursor cursor;

            @Override
            protected Boolean doInBackground(Void... params) {
                String term = searchField.getText().toString();
                // Suggestions are limited to the records of the current settings id.
                cursor = database.queryTitleSuggestions(settings.getId(), term, true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // If the view has already been destroyed, no adapter will take this cursor, so it
                // is closed here.
                if (getView() == null) {
                    cursor.close();
                    return;
                }
                ItemsCursorAdapter oldAdapter = adapter;
                adapter = new ItemsCursorAdapter(getActivity(), cursor);
                listView.setAdapter(adapter);
                // The old cursor is closed only after the list has switched to the new adapter.
                if (oldAdapter != null) oldAdapter.changeCursor(null);
            }
        }.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(this.title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.billing_fragment_picker_item, null);

        searchField = (EditText) rootView.findViewById(R.id.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reloadItems();
            }
        });

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        listView.setOnItemLongClickListener(this);
        rootView.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 with no title opens the editor for a new, empty item.
                ItemEditDialog.showDialog(getFragmentManager(), 0, null, ItemsPickerDialog.this);
            }
        });
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = listView.getAdapter();
        Cursor cursor = (Cursor) adapter.getItem(position);
        // The id column is read as text and parsed through parseLongSafe before being passed on.
        long itemId = AppUtils.parseLongSafe(AppDatabase.getStringValue(cursor, "_id"));
        String title = AppDatabase.getStringValue(cursor, "title");
        String description = AppDatabase.getStringValue(cursor, "description");
        String price = AppDatabase.getStringValue(cursor, "price");
        String taxRate = AppDatabase.getStringValue(cursor, "taxrate");
        listener.onItemPicked(targetId, itemId, title, description, price, taxRate);
        dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter field is the one shown by listView, so getItem positions its cursor on the
        // pressed row.
        Cursor cursorItem = (Cursor) adapter.getItem(position);
        String itemIdAsString = AppDatabase.getStringValue(cursorItem, "_id");
        String query = AppDatabase.getStringValue(cursorItem, "title");
        // itemId stays 0 when the id text is blank or cannot be parsed. For example, "12" opens
        // item 12 for editing, while a blank id opens a new item prefilled with the row's title.
        long itemId = 0;
        if (AppUtils.isNotBlank(itemIdAsString)) {
            try {
                itemId = Long.valueOf(itemIdAsString);
            } catch (Exception e) { }
        }
        if (itemId > 0) {
            ItemEditDialog.showDialog(getFragmentManager(), itemId, null, this);
        } else {
            ItemEditDialog.showDialog(getFragmentManager(), itemId, query, this);
        }
        // Returning true consumes the long press, so no normal click fires afterwards.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window is stretched to full width and height on every resume, after the dialog has
        // been laid out.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(window.getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        reloadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroyView() {
        // Closes the cursor of the last adapter when the view goes away.
        if (adapter != null) adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onItemSaved(long itemId) {
        reloadItems();
    }

    /**************************************************************
     *
     * INNER CLASSES
     *
     **************************************************************/

    public class ItemsCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {

        public ItemsCursorAdapter(Context context, Cursor c) {
            super(context, c, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.billing_list_item_items, null);
            return rootView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String itemId = AppDatabase.getStringValue(cursor, "_id");
            String title = AppDatabase.getStringValue(cursor, "title");
            String price = AppDatabase.getStringValue(cursor, "price");
            String description = AppDatabase.getStringValue(cursor, "description");

            TextView textView = (TextView) view.findViewById(R.id.text1);
            TextView textView2 = (TextView) view.findViewById(R.id.text2);
            TextView textView3 = (TextView) view.findViewById(R.id.text3);
            String priceLabel = "";
            // The price column is text; it is formatted as a decimal only when it is not blank.
            if (AppUtils.isNotBlank(price)) priceLabel = decimalFormat.format(Double.valueOf(price));
            textView.setText(title);
            textView2.setText(description);
            textView3.setText(priceLabel);

            textView2.setVisibility(AppUtils.isNotBlank(description) ? View.VISIBLE : View.GONE);
            // A missing price is hidden with INVISIBLE so it keeps its space, while a missing
            // description is removed with GONE.
            textView3.setVisibility(AppUtils.isNotBlank(priceLabel) ? View.VISIBLE : View.INVISIBLE);
        }
    }

}
