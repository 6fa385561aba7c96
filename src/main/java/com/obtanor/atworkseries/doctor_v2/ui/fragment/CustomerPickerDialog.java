/*
 * Shows a full-screen dialog that lists customers from the database, filtered by a search box and
 * sorted by two stored preferences. Every edit of the search box calls loadCustomers, which runs a
 * PatientListTask. When the task finishes, a new CustomerListDialogAdapter is built on the
 * returned cursor and the replaced adapter is handed to closeReplaced. Tapping a row re-reads that
 * customer, reports it to the listener with null data and dismisses the dialog. A result for
 * request code 1 reports through notifyPicked instead, with an Intent carrying the name, parent
 * and id. The listener is only a field set by newInstance and is not stored in the arguments.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientListTask;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CustomerListDialogAdapter;
import com.obtanor.atworkseries.doctor_v2.editors.ClearCallbackTouchListener;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.BaseSettingsDialog;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

public class CustomerPickerDialog extends BaseSettingsDialog {

    private RecyclerView recyclerView;
    private EditText searchBox;
    CustomerPickListener listener;
    private String sortField;
    private String sortOrder;
    private CustomerListDialogAdapter adapter;
    /**
     * Only afterTextChanged acts: each edit, including clearing the box to "", starts a new load
     * with the box's whole text. The watcher is kept in a field so that onDestroy can remove the
     * same instance.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String txt = searchBox.getText().toString();
            loadCustomers(txt);
        }
    };

    /**
     * The "po" and "co" flags go into the arguments, so they survive recreation. The listener is
     * assigned directly and does not.
     */
    public static CustomerPickerDialog newInstance(CustomerPickListener listener) {
        CustomerPickerDialog df = new CustomerPickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("po", true);
        args.putBoolean("co", false);
        df.setArguments(args);

        df.listener = listener;

        return df;
    }

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    /**
     * Packs the customer into extras en_parent, en_fname, en_lname and _id. When no listener is
     * set, the pick is dropped without notice.
     */
    protected void notifyPicked(Customer customer) {
        String fname = customer.getFirstName();
        String lname = customer.getLastName();
        long customerId = customer.getId();
        long parent_id2 = customer.getParentId2();

        Intent data = new Intent();
        data.putExtra("en_parent", parent_id2);
        data.putExtra("en_fname", fname);
        data.putExtra("en_lname", lname);
        data.putExtra("_id", customerId);
        if (listener != null)
            listener.onCustomerPicked(customer, data);
    }

    /**
     * Any fragment already under the tag "customer_picker" is removed in the same transaction that
     * shows this one, so only one picker sits under that tag. The back-stack entry lets Back pop
     * the dialog.
     */
    public void showPicker(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("customer_picker");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        setCancelable(true);
        show(ft, "customer_picker");
        return;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        boolean ok = context instanceof CustomerPickListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled. A missing _id extra reads as 0, and when
        // getEntity returns null no callback is made.
        int REQCODE_CUSTOMER_PICK = 1;
        if (requestCode == REQCODE_CUSTOMER_PICK && resultCode == Activity.RESULT_OK) {
            long custId = data.getLongExtra("_id", 0);
            Customer customer = database.getEntity(custId);
            if (customer != null)
                notifyPicked(customer);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call starts its own task with the current sortField and sortOrder. Results are applied
     * only while recyclerView is set, that is after onCreateView has run.
     */
    public void loadCustomers(String filterText) {

        PatientListTask task = null;
        task = new PatientListTask(database, profile, filterText,
                true, sortField, sortOrder);
        task.setOnFetchPatientTaskListener(new PatientListTask.OnFetchPatientTaskListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished(Cursor cursor) {
                if (recyclerView != null) {
                    // The new adapter is attached before the replaced one goes to closeReplaced
                    // together with the new cursor, so the list is not left on the old adapter's
                    // cursor once it is closed.
                    CustomerListDialogAdapter oldAdapter = adapter;
                    adapter = new CustomerListDialogAdapter(getContext(), cursor, profile, sortField, getActivity());
                    adapter.notifyDataSetChanged();

                    adapter.setOnClickListener(new CustomerListDialogAdapter.OnDialogItemClickListener() {
                        @Override
                        public void onItemClick(View view, Customer customer, int position) {

                            // The full entity is re-read by id rather than using the row object.
                            // The listener gets null data here, unlike the Intent that
                            // notifyPicked builds.
                            Customer cust = database.getEntity(customer.getId());

                            if (listener != null)
                                listener.onCustomerPicked(cust, null);
                            dismiss();
                        }
                    });
                    recyclerView.setAdapter(adapter);
                    CursorRecyclerViewAdapter.closeReplaced(oldAdapter, cursor);
                }
            }
        });

        task.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses an empty filter. It runs after onCreateView, so onLoadFinished finds
        // recyclerView and both sort values already set.
        loadCustomers("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_pick_customer, null);

        // Stored sort field and order, defaulting to "en_fname" and "asc". Both must be read
        // before any load, because the task and the adapter take them.
        sortField = preferences.getString("71815C3DEFD6783852DEC425CC44EA46", "en_fname");
        sortOrder = preferences.getString("89384AC389D2E2698F66A0EBE793616A", "asc");

        recyclerView = (RecyclerView) v.findViewById(R.id.list);

        searchBox = (EditText) v.findViewById(R.id.searchbox);
        searchBox.addTextChangedListener(searchWatcher);
        // Clearing through the touch callback sets the text to "", which fires searchWatcher and
        // reloads the unfiltered list.
        searchBox.setOnTouchListener(new ClearCallbackTouchListener(searchBox, new ClearCallbackTouchListener.ClearCallback() {
            @Override
            public void onClear() {
                searchBox.setText("");
            }
        }));

        v.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the patient form with request code 11 and closes the picker at once.
                ActivityNavigator.openPatientFormSilent(getActivity(), 11);
                dismiss();
            }
        });

        v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the watcher that onCreateView attached to searchBox.
        searchBox.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume the window is widened to MATCH_PARENT in both directions. The current
        // attributes are copied first so other window settings are kept.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(getDialog().getWindow().getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(wlp);
    }

    /**
     * data is the Intent built by notifyPicked for activity results, and null for a row tap.
     */
    public interface CustomerPickListener {
        void onCustomerPicked(Customer customer, Intent data);
    }
}
