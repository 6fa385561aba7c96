/*
 * Shows a searchable, alphabetically sectioned list of customers in a dialog fragment and reports
 * the tapped customer to an OnCustomerPickedListener before closing. Each search edit and each
 * resume runs reloadCustomers, which queries the database off the main thread and swaps a new
 * cursor adapter into the sticky-header list. The old adapter's cursor is closed after the swap,
 * and the last one is closed in onDestroyView, so the list owns one open cursor at a time.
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
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.FontUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CustomersPickerDialog extends BaseFragment implements AdapterView.OnItemClickListener {

    private OnCustomerPickedListener listener;

    private String title;

    private EditText searchField;
    private StickyListHeadersListView listView;

    /**
     * Passed back unchanged as the first argument of onCustomerPicked, so one listener can tell
     * several pickers apart.
     */
    public int id;

    public interface OnCustomerPickedListener {
        void onCustomerPicked(int id, long customerId, String fullName);
    }

    /**
     * Every call starts a new task that queries with the search text as it stands when
     * doInBackground runs.
     */
    protected void reloadCustomers() {
        new AsyncTask<Void, Void, Boolean>() {

            private Cursor cursor;

            @Override
            protected Boolean doInBackground(Void... params) {
                String term = searchField.getText().toString();
                cursor = database.queryWithListFilter(settings, term, null, null, true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // If the view is already gone, no adapter will own this cursor, so it is closed
                // here instead.
                if (getView() == null) {
                    cursor.close();
                    return;
                }
                // The new adapter is installed before the old cursor is released, so the list
                // never binds rows from a closed cursor; changeCursor(null) closes the previous
                // cursor.
                Adapter previous = listView.getAdapter();
                CustomerCursorAdapter adapter = new CustomerCursorAdapter(getActivity(), cursor);
                listView.setAdapter(adapter);
                if (previous instanceof CustomerCursorAdapter) {
                    ((CustomerCursorAdapter) previous).changeCursor(null);
                }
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
        View rootView = inflater.inflate(R.layout.fragment_customer_list_picker, null);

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
                // Runs a reload on every change to the search text.
                reloadCustomers();
            }
        });

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        listView.setDrawingListUnderStickyHeader(true);
        // Section headers scroll with the rows instead of pinning to the top.
        listView.setAreHeadersSticky(false);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = listView.getAdapter();
        // For a CursorAdapter, getItem moves the shared cursor to the clicked row and returns it.
        Cursor cursor = (Cursor) adapter.getItem(position);
        long customerId = AppDatabase.getLongColumn(cursor, "_id");
        String firstName = AppDatabase.getStringValue(cursor, "en_fname");
        String lastName = AppDatabase.getStringValue(cursor, "en_lname");
        // Here id is the clicked row id parameter, which shadows the field; the field is read as
        // this.id on the next line. Only the full name of this Customer is used.
        Customer customer = new Customer(id, firstName, lastName);
        listener.onCustomerPicked(this.id, customerId, customer.getFullName());
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after returning to the dialog.
        reloadCustomers();
    }

    @Override
    public void onDestroyView() {
        // Releasing the adapter's cursor here closes the last cursor the list holds.
        Adapter adapter = listView.getAdapter();
        if (adapter instanceof CustomerCursorAdapter) {
            ((CustomerCursorAdapter) adapter).changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Window window = getDialog().getWindow();
        // Keeps the soft keyboard hidden when the dialog opens, even though it contains a search
        // field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**************************************************************
     *
     * INNER CLASSES
     *
     **************************************************************/

    public class CustomerCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter implements StickyListHeadersAdapter {

        public CustomerCursorAdapter(Context context, Cursor c) {
            // The true flag asks CursorAdapter to requery automatically when the cursor's data
            // changes.
            super(context, c, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_customers, null);
            return rootView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long customerId = AppDatabase.getLongColumn(cursor, "_id");
            String firstName = AppDatabase.getStringValue(cursor, "en_fname");
            String lastName = AppDatabase.getStringValue(cursor, "en_lname");
            Customer customer = new Customer(customerId, firstName, lastName);
            TextView textView = (TextView) view.findViewById(R.id.text1);
            textView.setText(customer.getFullName());
            // The customer id is stored as the row's tag alongside the display name.
            textView.setTag(Long.valueOf(customerId));
        }

        /**
         * A new header view is inflated on every call; convertView is not reused.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_customers_header, null);
            FontUtils.applyLightFont(getActivity(), rootView);
            TextView textView = (TextView) rootView.findViewById(R.id.text1);

            Cursor cursor = getCursor();
            // Moving the adapter's own cursor here shifts the position the adapter reads from, so
            // rows must not rely on its current position afterwards.
            if (cursor.moveToPosition(position)) {
                long customerId = AppDatabase.getLongColumn(cursor, "_id");
                String firstName = AppDatabase.getStringValue(cursor, "en_fname");
                String lastName = AppDatabase.getStringValue(cursor, "en_lname");
                Customer customer = new Customer(customerId, firstName, lastName);
                String customerFullName = customer.getFullName();
                // The header shows the first character of the full name, or nothing for an empty
                // name.
                String letter = customerFullName.length() > 0 ? customerFullName.substring(0, 1) : "";
                textView.setText(letter);
            }

            return rootView;
        }

        @Override
        public long getHeaderId(int position) {
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                long customerId = AppDatabase.getLongColumn(cursor, "_id");
                String firstName = AppDatabase.getStringValue(cursor, "en_fname");
                String lastName = AppDatabase.getStringValue(cursor, "en_lname");
                Customer customer = new Customer(customerId, firstName, lastName);
                String customerFullName = AppUtils.trimOrEmpty(customer.getFullName());
                return AppUtils.isNotBlank(customerFullName) ? customerFullName.charAt(0) : 0;
            }

            return 0;
        }
    }

}
