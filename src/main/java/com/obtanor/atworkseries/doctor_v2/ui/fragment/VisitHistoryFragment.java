/*
 * Lists a customer's visit history and opens invoices from it. onCreate reads the visit id and
 * customer id from the arguments and loads the customer; the options menu is only enabled when
 * that customer is found. Once the stub is inflated, ShowAllTask queries the customer's visits in
 * the background and installs a new VisitHistoryAdapter, closing the previous cursor. The billing
 * menu item flips a stored preference that controls fee display, then reloads the list. An invoice
 * opened from a row with request code 1 triggers a reload when it returns RESULT_OK.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.navigation.BillingNavigator;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.adapter.VisitHistoryAdapter;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

public class VisitHistoryFragment extends ViewStubFragment {
    private RecyclerView historyList;

    private long categoryId;
    private Customer category;
    private String selectedCategory;
    private long visitId;
    /**
     * The cursor behind the current adapter; it is kept so it can be closed when a reload replaces
     * it.
     */
    private Cursor historyCursor;

    public static VisitHistoryFragment newInstance() {
        VisitHistoryFragment fragment = new VisitHistoryFragment();
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_visit_history;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        historyList = (RecyclerView) view.findViewById(R.id.list_visit_history);
        View addView = view.findViewById(R.id.btn_add);
        // The add button only appears when a customer id was passed; its click uses the customer
        // loaded in onCreate.
        addView.setVisibility(categoryId>0 ? View.VISIBLE : View.GONE);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openVisitAdd(getActivity(), category.getId());
            }
        });

        loadHistory();
    }

    private void loadHistory() {
        ShowAllTask tsk = new ShowAllTask();
        tsk.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //request code 1: invoice opened from the history list
        if (requestCode == 1) {
            // Only a RESULT_OK from the invoice screen causes a reload.
            if (resultCode == Activity.RESULT_OK) {
                loadHistory();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            long vid = b.getLong("vid");
            categoryId = b.getLong(("cid"));

            if (vid>0) {
                database2.getProject(vid);
                // Stored only for positive ids and passed to the history adapter.
                visitId = vid;
            }

            if (categoryId>0) {
                //pull in customer. will include billing contact
                category = database2.getEntity(categoryId);
            }
        }

        // Without a customer, no menu is registered and no saved filter is restored.
        if (category==null) {
            return;
        }

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // This filter is passed to the visit query in ShowAllTask.
            selectedCategory = savedInstanceState.getString("selectedCategory");
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_visit_history, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_billing) {
            toggleFeesVisible(item);
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mi = menu.findItem(R.id.menu_billing);
        if (mi != null) {
            // Fees count as visible only when the stored flag (default true) is set and billing is
            // on; the item is hidden entirely when billing is off.
            boolean billingVisible = preferences2.getBoolean("FB322E84DF6E4CEB78EC78F956101480", true) && dataStore.isBillOn();
            mi.setTitle(billingVisible ? R.string.title_hide_fees : R.string.title_show_fees);
            mi.setVisible(dataStore.isBillOn());
        }
    }

    private void toggleFeesVisible(MenuItem item) {
        // Writes the opposite of the effective state; for example, with billing on and the flag
        // true, showFees is true and false is stored.
        boolean showFees = preferences2.getBoolean("FB322E84DF6E4CEB78EC78F956101480", true) && dataStore.isBillOn();
        preferences2.edit().putBoolean("FB322E84DF6E4CEB78EC78F956101480", !showFees).commit();

        //call invalidate, causes option items to be re-drawn. each call to prepareOptions invoked
        getActivity().invalidateOptionsMenu();

        //refresh the history list
        loadHistory();
    }

    @Override
    public void onResume() {
        super.onResume();

        isInflated();
    }

    class ShowAllTask extends AsyncTask<Void,Void,Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            // Queries the customer's visits, filtered by the restored selection.
            return database2.getEntityProjects(category.getId(), selectedCategory, null);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // set adapter with the visit history cursor
            VisitHistoryAdapter historyAdapter = new VisitHistoryAdapter(getContext(), cursor, category, visitId, dataStore, preferences2, getActivity(),database2, new VisitHistoryAdapter.OnTransactionSelectedListener() {
                @Override
                public void onTransactionSelected(long id) {
                    //open invoice, try to signal when invoice is changed
                    BillingNavigator.openInvoiceForResult(VisitHistoryFragment.this, id, 1);
                }
            });
            historyList.setAdapter(historyAdapter);
            // The old cursor is closed only after the new adapter is in place, and never when the
            // same cursor came back.
            Cursor oldCursor = historyCursor;
            historyCursor = cursor;
            if (oldCursor != null && oldCursor != cursor) {
                oldCursor.close();
            }
        }
    }
}
