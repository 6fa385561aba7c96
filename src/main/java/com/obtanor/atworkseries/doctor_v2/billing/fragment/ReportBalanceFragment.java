/*
 * Shows the money-owed report: a list with a red total over the date range held in
 * ReportFilterFragment. A Type value chosen at creation sets the action-bar title and whether the
 * date filter block is shown. Each loadReport call runs a ReportBalanceTask and installs a new
 * ReportBalanceAdapter over the returned cursor, with progress and content views swapped around
 * the work. Reloads happen on onResume and on onFilterChanged.
 */
package com.obtanor.atworkseries.doctor_v2.billing.fragment;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ReportBalanceTask;
import com.obtanor.atworkseries.doctor_v2.billing.adapter.ReportBalanceAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ReportFilterFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class ReportBalanceFragment extends ReportFilterFragment {

    /**
     * Picks the report variant. In this class it only affects the title and, for ALL_UNCOLLECTED,
     * hides the date filter block.
     */
    public enum Type {
        BALANCE_DUE,
        ALL_UNCOLLECTED
    }

    private Type type;

    private View progressView, rootContainer;
    private RecyclerView recyclerView;
    private TextView dateText;

    /**
     * The type goes both into the field and into the arguments. The arguments copy is what
     * onCreate reads back when the system recreates the fragment through its no-argument
     * constructor, which would leave the field null.
     */
    public static Fragment newInstance(Type type) {
        Fragment f1 = new ReportBalanceFragment();
        ((ReportBalanceFragment) f1).type = type;
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        f1.setArguments(args);
        return f1;
    }

    /**
     * The title is picked by type and only set when it is not blank. A null type therefore leaves
     * the existing action-bar title as it is.
     */
    private void updateTitle2() {
        String actionbarTitle = "";
        if (type == Type.BALANCE_DUE) actionbarTitle = getString(R.string.title_payments_due);
        if (type == Type.ALL_UNCOLLECTED) actionbarTitle = getString(R.string.title_all_uncollected);

        ActionBar ab = getActivity().getActionBar();
        String title = "";
        String subtitle = "";
        if (AppUtils.isNotBlank(actionbarTitle)) {
            title = actionbarTitle;
            ab.setTitle(title);
        }
        if (AppUtils.isNotBlank(subtitle)) {
            ab.setSubtitle(subtitle);
        }
    }

    @Override
    protected Fragment getDatePickerTarget() {
        return this;
    }

    @Override
    protected int getTotalColor() {
        return getResources().getColor(R.color.android_red);
    }

    @Override
    protected void onFilterChanged() {
        loadReport();
    }

    /**
     * Each call starts a new task from the current filter. The type is not passed to the task.
     */
    public void loadReport() {
        updateTitle2();

        ReportBalanceTask task = new ReportBalanceTask(database, practice, filter);
        task.setOnFetchReportBalanceTaskListener(new ReportBalanceTask.OnReportBalanceListener() {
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
                        ReportBalanceAdapter adapter = new ReportBalanceAdapter(getContext(),
                                cursor, getActivity(), practice, decimalFormat,
                                database, ReportBalanceFragment.this);
                        recyclerView.setAdapter(adapter);
                        // This runs after the new adapter is attached, so the old one is already
                        // detached. The new cursor is passed along with it.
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
        // Restores the type from the arguments on every creation, including after recreation,
        // where the field set by newInstance is gone.
        if (getArguments() != null) type = (Type) getArguments().getSerializable("type");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no menu items of its own and leaves the work to the superclass.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.billing_fragment_report_totaldue, null);

        progressView = v.findViewById(R.id.lyt_progress);
        rootContainer = v.findViewById(R.id.root_container);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        dateText = (TextView) v.findViewById(R.id.txt_date);

        bindDateFilterViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadReport();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is done here rather than in onCreateView because bindDateFilterViews has already
        // run on the view. With ALL_UNCOLLECTED the date range controls are not offered.
        if (type == Type.ALL_UNCOLLECTED) {
            hideDateFilterBlock();
        }
    }
}
