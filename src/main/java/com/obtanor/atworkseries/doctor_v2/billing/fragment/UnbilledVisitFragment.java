/*
 * Lists visits that have not been billed, showing a count rather than a money total, over the date
 * range held in ReportFilterFragment. loadUnbilledVisits runs a ReportUnbilledVisitTask from the
 * shared database, practice and filter fields. Its listener swaps the progress and content views
 * and installs a new ReportUnbilledAdapter over the returned cursor. Within this class, loading
 * starts only from onFilterChanged.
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
import com.obtanor.atworkseries.doctor_v2.asynctasks.ReportUnbilledVisitTask;
import com.obtanor.atworkseries.doctor_v2.billing.adapter.ReportUnbilledAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ReportFilterFragment;

public class UnbilledVisitFragment extends ReportFilterFragment {

    private View progressView, rootContainer;
    private RecyclerView recyclerView;
    private TextView dateText;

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
        // This color is used for the base class's total display.
        return getResources().getColor(R.color.android_blue);
    }

    @Override
    protected void onFilterChanged() {
        // The base class calls this when the date filter changes, and it is the only place in this
        // class that starts a load.
        loadUnbilledVisits();
    }

    /**
     * Each call starts a separate task from the current filter. The adapter and count are replaced
     * only when that task reports back.
     */
    public void loadUnbilledVisits() {
        updateActionBarTitle();

        ReportUnbilledVisitTask task = new ReportUnbilledVisitTask(database, practice, filter);
        task.setOnFetchReportUnbilledVisitTaskListener(new ReportUnbilledVisitTask.OnReportUnbilledVisitListener() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
                rootContainer.setVisibility(View.GONE);
            }

            @Override
            public void onResult(Cursor cursor, int totalCount) {

                try {
                    if (recyclerView != null) {
                        showTotalCount(totalCount);
                        showDateRangeLabel(dateText);

                        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                        ReportUnbilledAdapter adapter = new ReportUnbilledAdapter(getContext(), cursor, getActivity(), practice, decimalFormat, database, UnbilledVisitFragment.this);
                        recyclerView.setAdapter(adapter);
                        // Called after setAdapter, so the list has already dropped the replaced
                        // adapter. The new cursor is passed alongside.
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

        View v = inflater.inflate(R.layout.billing_fragment_report_unbilled, null);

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

        // Returns false for every item, menu_filter included, so other handlers still see the
        // event.
        return false;
    }

    private void onFilterSelected() {

    }
}
