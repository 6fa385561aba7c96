/*
 * Shows a searchable, filterable patient list. onCreate restores the name field, sort order and
 * any saved location filter from preferences, and onCreateView wires up the list, the filter popup
 * and the search box. reloadPatients runs on resume, on search edits, on the active toggle and
 * after multi-select actions. Each run starts a PatientListTask with the current search text,
 * active flag, filter, name field and sort order. On completion the task's callbacks switch
 * between progress and content, build a new CustomerAdapter for the result cursor, swap it in and
 * close the replaced one. They also refresh the count and empty state and reattach a scroll
 * listener that hides the floating button. The host supplies the button and both listeners through
 * setters.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientListTask;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManagerProvider;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CustomerAdapter;
import com.obtanor.atworkseries.doctor_v2.editors.ClearTextTouchListener;
import com.obtanor.atworkseries.doctor_v2.ui.activity.PatientFormActivity;

public class PatientListFragment extends BaseFragment {

    /**
     * Told when a filter becomes active; here that happens only when onCreate restores a saved
     * location.
     */
    public interface SelectionListener {
        void onFilterSelected(ContactFilter selectedFilter);
    }

    /**
     * Receives each new adapter together with the list after every completed load.
     */
    public interface AdapterListener {
        void onAdapterReady(CustomerAdapter adapter, RecyclerView listView);
    }

    private RecyclerView listView;
    private EditText searchBox;
    private CustomerAdapter adapter;
    private TextView totalResultsText;

    /**
     * The name field is passed to both the task and the adapter and defaults to "en_fname". The
     * filter is null when no filter is applied. Both are package-private so
     * PatientListMenuListener can reach them.
     */
    String nameField;
    /**
     * Starts true; each tap on the show active/inactive menu item flips it and reloads.
     */
    private boolean showActiveOnly = true;
    ContactFilter selectedFilter;
    private String searchText;
    private String sortOrder;

    SelectionListener selectionListener;
    private AdapterListener adapterListener;

    private FloatingActionButton fab;
    private RecyclerView.OnScrollListener fabScrollListener;
    private View progressView;
    private View contentView;
    private View emptyView;

    /**
     * onTextChanged runs before afterTextChanged and stores the new text, so the reload from
     * afterTextChanged uses it. An edit that inserts three or more characters at once, such as a
     * paste, also reloads from onTextChanged.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            reloadPatients();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            searchText = searchBox.getText().toString();
            if (count > 2) {
                reloadPatients();
            }
        }

    };

    /**
     * Asks the billing manager to query purchases when the host activity is a
     * BillingManagerProvider; otherwise it does nothing.
     */
    private void collapseNavigation() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BillingManagerProvider) {
            ((BillingManagerProvider) activity).getBillingManager().queryPurchases();
        }
    }

    /**
     * Has no effect until the view has been created. getCount is read only when an adapter exists.
     * With 0 rows the empty view is shown and the list is hidden; with 5 rows it is the reverse.
     */
    private void updateEmptyState(Cursor cursor) {
        if (emptyView != null) {
            emptyView.setVisibility(adapter == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            listView.setVisibility(adapter == null || cursor.getCount() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void openNewPatientForm() {
        startActivity(new Intent(getActivity(), PatientFormActivity.class));
    }

    /**
     * Each call builds a new task from the field values at that moment. The callbacks use the
     * views built in onCreateView, which is why the reload from onResume comes after the view
     * exists.
     */
    public void reloadPatients() {
        PatientListTask task = new PatientListTask(database, practice,
                searchText, showActiveOnly, selectedFilter, nameField,
                sortOrder);

        task.setOnFetchPatientTaskListener(new PatientListTask.OnFetchPatientTaskListener() {

            @Override
            public void onLoadStarted() {
                // The host callback is told each time a load starts, not only the first time.
                if (callbacks != null) {
                    callbacks.onFragmentAdded(PatientListFragment.this);
                }

                contentView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);

                // The button is shown at the start of every load, in case an earlier scroll left
                // it hidden.
                if (fab != null) {
                    fab.show();
                }
            }

            @Override
            public void onLoadFinished(Cursor result) {
                contentView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);

                if (listView != null) {
                    // The old adapter is kept so it can be released only after the new one is
                    // attached; this stops the list from reading a closed cursor.
                    CustomerAdapter oldAdapter = adapter;
                    adapter = new CustomerAdapter(getContext(), result,
                            practice, nameField, getActivity());
                    // The total uses the cursor's row count, which is also what decides the empty
                    // state below.
                    totalResultsText.setText(getString(R.string.msg_total_results, result.getCount()));

                    adapter.notifyDataSetChanged();
                    updateEmptyState(result);

                    if (adapterListener != null) {
                        adapterListener.onAdapterReady(adapter, listView);
                    }

                    // Deleting or activating patients through multi-select reloads the list, which
                    // replaces this adapter.
                    adapter.setOnOnMultiSelectActionListner(new CustomerAdapter.OnMultiSelectActionListener() {

                        @Override
                        public void onPatientsDeleted() {
                            reloadPatients();
                        }

                        @Override
                        public void onPatientsActivated() {
                            reloadPatients();
                        }
                    });

                    listView.setAdapter(adapter);
                    CursorRecyclerViewAdapter.closeReplaced(oldAdapter, result);

                    // The previous listener is removed first, so repeated loads never stack up
                    // several scroll listeners on the list.
                    if (fabScrollListener != null) {
                        listView.removeOnScrollListener(fabScrollListener);
                    }
                    if (fab != null) {
                        // Hide the FAB while scrolling, show it again once scrolling stops
                        fabScrollListener = new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // Scrolling down (dy > 0) always hides the button. Scrolling up
                                // hides it only if it is showing. dy == 0 shows it, and so does
                                // the list coming to rest.
                                if (dy > 0 || (dy < 0 && fab.isShown())) {
                                    fab.hide();
                                }
                                if (dy == 0 && !fab.isShown()) {
                                    fab.show();
                                }
                            }

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                    fab.show();
                                }
                                super.onScrollStateChanged(recyclerView, newState);
                            }
                        };
                        listView.addOnScrollListener(fabScrollListener);
                    }
                }
                collapseNavigation();
            }
        });
        // execute starts the load; onLoadStarted and onLoadFinished then drive the UI updates
        // above.
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name field and sort order preferences default to "en_fname" and "asc".
        // toggleSortOrder writes the sort order back under the same key.
        nameField = preferences.getString("71815C3DEFD6783852DEC425CC44EA46",
                "en_fname");

        sortOrder = preferences.getString("89384AC389D2E2698F66A0EBE793616A",
                "asc");

        // The saved location id is stored as a string. new Long throws NumberFormatException if it
        // is not numeric.
        String locId = preferences.getString(
                "f896cc794cd697ef80142868a8f0db22", null);
        if (locId != null) {
            LocationData locData = database.getLocation(new Long(locId));
            if (locData != null) {
                // The filter's type is "location", its value is the id as a string, and its label
                // is the location's name.
                selectedFilter = new ContactFilter("location", "" + locData.getId(), locData.getName());
                // The listener only hears about the restored filter if the host set it before this
                // fragment's onCreate ran.
                if (selectionListener != null) {
                    selectionListener.onFilterSelected(selectedFilter);
                }
            }
        }

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_patient_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_patient_list_fragment, null);

        progressView = v.findViewById(R.id.lyt_progress);
        contentView = v.findViewById(R.id.root_container);

        listView = (RecyclerView) v.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        totalResultsText = (TextView) v.findViewById(R.id.total_results);

        View filterButton = v.findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(view -> {

            Context context = getContext();
            // Ignores the tap when the fragment is no longer attached to a context.
            if (context == null || getContext() == null) {
                return;
            }
            PopupMenu listMenu = new PopupMenu(getContext(), view);
            listMenu.getMenuInflater().inflate(R.menu.menu_customer_list_filters, listMenu.getMenu());

            MenuItem item = listMenu.getMenu().findItem(R.id.menu_sort_direction);
            // Labels the item with the opposite of the current order: "asc" shows the descending
            // title.
            item.setTitle(getString(sortOrder.equals("asc") ? R.string.title_descending : R.string.title_ascending));

            // The menu listener receives this fragment so it can change the filter and sort fields
            // and reload.
            listMenu.setOnMenuItemClickListener(new PatientListMenuListener(PatientListFragment.this));
            listMenu.show();
        });

        searchBox = (EditText) v.findViewById(R.id.searchbox);
        searchBox.addTextChangedListener(searchWatcher);
        searchBox.setOnTouchListener(new ClearTextTouchListener(searchBox));

        emptyView = v.findViewById(R.id.empty_view);
        TextView titleView = (TextView) v.findViewById(R.id.txt_empty_title);
        titleView.setText(getString(R.string.title_no_customers_found));

        return v;
    }

    /**
     * Flips between "asc" and "desc", labels the item with the newly chosen order and saves it
     * asynchronously through apply. It does not reload the list itself.
     */
    final void toggleSortOrder(MenuItem item) {
        int prompt;
        if (sortOrder.equals("asc")) {
            sortOrder = "desc";
            prompt = R.string.title_descending;
        } else {
            sortOrder = "asc";
            prompt = R.string.title_ascending;
        }
        item.setTitle(getString(prompt));
        preferences.edit().putString("89384AC389D2E2698F66A0EBE793616A", sortOrder).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item returns false, so BaseFragment's Up handling is not reached from this
        // fragment.
        if (item.getItemId() != R.id.menu_show_active_inactive) {
            return false;
        }
        showActiveOnly = !showActiveOnly;
        reloadPatients();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in PatientFormActivity appear when the user
        // returns.
        reloadPatients();
    }
}
