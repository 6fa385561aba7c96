/*
 * Shows the sales register: a list with a blue total over the date range held in
 * ReportFilterFragment. loadSalesRegister runs a ReportSalesRegisterTask from the shared database,
 * practice and filter fields. Its listener shows the progress view while the task runs, then
 * installs a new ReportSalesAdapter over the returned cursor. Within this class, loading starts
 * only from onFilterChanged.
 */
package com.obtanor.atworkseries.doctor_v2.billing.fragment;

import android.app.ActionBar;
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
import com.obtanor.atworkseries.doctor_v2.asynctasks.ReportSalesRegisterTask;
import com.obtanor.atworkseries.doctor_v2.billing.adapter.ReportSalesAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ReportFilterFragment;

public class SalesRegisterFragment extends ReportFilterFragment {

    private View progressView, rootContainer;
    private RecyclerView recyclerView;
    private TextView dateText;

    /**
     * The title is set only when the activity has a framework action bar.
     */
    private void updateActionBarTitle() {
        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setTitle(R.string.title_sales);
        }
    }

    @Override
    protected Fragment getDatePickerTarget() {
        return this;
    }

    @Override
    protected int getTotalColor() {
        // The report's total is drawn in this color; the payments and balance reports use green
        // and red.
        return getResources().getColor(R.color.android_blue);
    }

    @Override
    protected void onFilterChanged() {
        loadSalesRegister();
    }

    /**
     * Each call builds a new task, so repeated filter changes each produce a full reload. The
     * adapter is swapped in only when the result arrives.
     */
    public void loadSalesRegister() {
        updateActionBarTitle();

        ReportSalesRegisterTask task = new ReportSalesRegisterTask(database, practice, filter);
        task.setOnFetchReportSalesRegisterTaskListener(new ReportSalesRegisterTask.OnReportSalesRegisterListener() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                rootContainer.setVisibility(View.GONE);
            }

            @Override
            public void onResult(Cursor cursor, double totalAmount) {

                try {
                    if (recyclerView != null) {
                        showTotalAmount(totalAmount);
                        showDateRangeLabel(dateText);

                        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                        ReportSalesAdapter adapter = new ReportSalesAdapter(getContext(), cursor, getActivity(), practice, decimalFormat, database, SalesRegisterFragment.this);
                        recyclerView.setAdapter(adapter);
                        // Called after the new adapter is attached, so the list has already let go
                        // of the replaced one.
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
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billing_fragment_report_salesregister, null);

        progressView = v.findViewById(R.id.lyt_progress);
        rootContainer = v.findViewById(R.id.root_container);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        dateText = (TextView) v.findViewById(R.id.txt_date);

        bindDateFilterViews(v);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_filter: {
                onFilterSelected();
                break;
            }
        }

        return false;
    }

    private void onFilterSelected() {

    }
}
