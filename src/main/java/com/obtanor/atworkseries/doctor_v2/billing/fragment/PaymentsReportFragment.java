/*
 * Shows the payments-received report as a list with a total, filtered by the date range held in
 * ReportFilterFragment and optionally by one patient. Each reload builds a ReportPaymentsTask from
 * the shared database, practice and filter fields plus this class's date-basis flag and patient
 * id. The task's listener swaps the progress view and the content, then attaches a new
 * ReportPaymentAdapter over the returned cursor. Reloads come from onResume, from onFilterChanged,
 * from the options menu and from the patient picker. Only usePaymentDate is kept across
 * recreation; the patient choice is not.
 */
package com.obtanor.atworkseries.doctor_v2.billing.fragment;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ReportPaymentsTask;
import com.obtanor.atworkseries.doctor_v2.billing.adapter.ReportPaymentAdapter;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.CustomerPickerDialog2;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ReportFilterFragment;

public class PaymentsReportFragment extends ReportFilterFragment {

    private View progressView, rootContainer;
    private RecyclerView recyclerView;
    private TextView dateText;

    /**
     * Chooses which date the range filter is applied to and is passed straight to the task. Here
     * false goes with the invoice-date menu item and true with the payment-date item; false is the
     * starting value.
     */
    boolean usePaymentDate = false;
    /**
     * Patient filter for the task, where -1 means all patients. It is reset to -1 by "all
     * customers" and is not saved in onSaveInstanceState, so a recreated fragment starts
     * unfiltered.
     */
    private long selectedPatientId = -1;

    private void updateActionBarTitle() {
        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setTitle(R.string.title_payments_received);
        }
    }

    @Override
    protected Fragment getDatePickerTarget() {
        return this;
    }

    @Override
    protected int getTotalColor() {
        return getResources().getColor(R.color.android_green);
    }

    @Override
    protected void onFilterChanged() {
        loadPayments();
    }

    /**
     * The dialog does not reload anything itself. Both listener callbacks update selectedPatientId
     * and then call loadPayments, so a pick applies at once.
     */
    protected void showPatientPicker() {

        CustomerPickerDialog2.CustomerPickListener listener = new CustomerPickerDialog2.CustomerPickListener() {
            @Override
            public void onCustomerPicked(Customer customer, Intent extras) {
                selectedPatientId = customer.getId();
                loadPayments();
            }

            @Override
            public void onAllCustomers() {
                selectedPatientId = -1;
                loadPayments();
            }
        };
        CustomerPickerDialog2 dialog = CustomerPickerDialog2.newInstance(listener);
        dialog.showPicker(getFragmentManager());
    }

    /**
     * Each call starts a fresh task from the current filter state, so calling it again just
     * replaces the shown result when the new one arrives. onStart hides the content behind the
     * progress view.
     */
    public void loadPayments() {
        updateActionBarTitle();

        ReportPaymentsTask task = new ReportPaymentsTask(database, practice, filter, usePaymentDate, selectedPatientId);
        task.setOnFetchReportPaymentsTaskListener(new ReportPaymentsTask.OnReportPaymentsListener() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                rootContainer.setVisibility(View.GONE);
            }

            @Override
            public void onResult(Cursor cursor, double amount) {

                try {
                    // The total, the date label and the adapter are only set up when the list view
                    // exists.
                    if (recyclerView != null) {
                        showTotalAmount(amount);
                        showDateRangeLabel(dateText);
                        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                        ReportPaymentAdapter adapter = new ReportPaymentAdapter(getContext(), cursor, getActivity(), practice, decimalFormat, database, PaymentsReportFragment.this);
                        recyclerView.setAdapter(adapter);
                        // This runs after setAdapter, so the list has already dropped the replaced
                        // adapter by then. The new cursor is passed along with the old adapter.
                        CursorRecyclerViewAdapter.closeReplaced(oldAdapter, cursor);
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    progressView.setVisibility(View.GONE);
                    rootContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The saved state is only present on recreation, so a first creation keeps the default of
        // false.
        if (savedInstanceState != null) {
            usePaymentDate = savedInstanceState.getBoolean("usePaymentDate");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_paylist_dates, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billing_fragment_report_payments, null);

        progressView = v.findViewById(R.id.lyt_progress);
        rootContainer = v.findViewById(R.id.root_container);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        dateText = (TextView) v.findViewById(R.id.txt_date);

        bindDateFilterViews(v);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The two date-basis items set the flag and break out to the shared reload below. The
        // patient item returns early because the picker's callbacks do the reload. Unknown ids
        // return false so other handlers can still take them.
        switch (item.getItemId()) {

            case R.id.menu_filter_invoice_date:
                usePaymentDate = false;
                break;

            case R.id.menu_filter_pay_date:
                usePaymentDate = true;
                break;

            case R.id.menu_filter_pay_patient:
                showPatientPicker();
                return true;

            default:
                return false;
        }

        loadPayments();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The report is rebuilt every time the fragment comes back to the foreground, not only on
        // the first showing.
        loadPayments();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate.
        outState.putBoolean("usePaymentDate", usePaymentDate);
    }
}
