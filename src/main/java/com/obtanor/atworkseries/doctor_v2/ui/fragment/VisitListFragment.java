/*
 * Shows a searchable, sortable list of appointments with a date filter, and reloads it whenever
 * the search text, date filter or sort direction changes. loadVisits combines the search box text,
 * the key from resolveDateFilter and sortOrder into a VisitListTask, then swaps in a new
 * AppointmentAdapter for the returned cursor. The date filter is held in dateFilter either as a
 * menu item title or as a stored key. resolveDateFilter turns it into a key and also resets
 * dateFrom and dateTo. The key and sort order are saved in preferences2 and read back in onCreate
 * and restoreCheckedFilter, and a custom range comes back through onActivityResult under request
 * code 2.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.VisitListTask;
import com.obtanor.atworkseries.doctor_v2.db.adapter.AppointmentAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CursorRecyclerViewAdapter;
import com.obtanor.atworkseries.doctor_v2.editors.ClearTextTouchListener;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Uses dataStore, database2, preferences2, host and isInflated, none of which is declared here, so
 * they come from ViewStubFragment.
 */
public class VisitListFragment extends ViewStubFragment {

    /**
     * Built once in onViewInflated and reused on every show, so its checked item keeps the current
     * date filter selection between openings.
     */
    private PopupMenu filterPopup;

    /**
     * Set in onAttach from the host context; the options menu uses it to switch between list and
     * calendar views.
     */
    private VisitListFragment.OnSyncAllListener syncListener;
    private View root;

    /**
     * Visit id last picked from a row or reported by calendarHelper; handed back to calendarHelper
     * through its getVisitId callback.
     */
    private long selectedId;

    /**
     * Created in onCreate, before any row can be clicked; it shows the per-visit menu and receives
     * every activity result.
     */
    private VisitMenuHandler calendarHelper;

    private View progress;
    private View emptyView;

    private AppointmentAdapter appointmentAdapter;

    private EditText filterText;

    private TextView totalResults;

    /**
     * Holds either the title of the clicked filter menu item or a key read from preferences in
     * onCreate; resolveDateFilter accepts both, because a key matches no title and passes through
     * unchanged.
     */
    private String dateFilter = "";

    /**
     * Only "asc" counts as ascending; any other stored value is treated as descending by the popup
     * title and by toggleSortDirection.
     */
    private String sortOrder = "desc";

    /**
     * Start of the active date range, or null when the filter has no bounds; rewritten by
     * resolveDateFilter, restoreCheckedFilter and the picker result.
     */
    private Date dateFrom;

    /**
     * End of the active date range, kept in step with dateFrom by the same methods.
     */
    private Date dateTo;

    private RecyclerView recyclerView;


    public VisitListFragment() {
        AppUtils.init();
    }

    /**
     * Callbacks the host activity must provide; onAttach throws for any context that does not
     * implement them.
     */
    public interface OnSyncAllListener{

        void showAsList();

        void showAsCalendar();

        void onDateSelected(Date dt1);
    }

    @Override
    public int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_list_visit;
    }

    @Override
    protected void onViewInflated(View rootView, Bundle savedInstanceState) {

        // The progress view and root_container are shown alternately by the task callbacks in
        // loadVisits.
        progress = rootView.findViewById(R.id.lyt_progress);

        root = rootView.findViewById(R.id.root_container);

        totalResults = rootView.findViewById(R.id.total_results);

        // The popup must exist before restoreCheckedFilter runs below, because that method checks
        // items in its menu.
        filterPopup = createFilterMenu(rootView.findViewById(R.id.btn_filter));

        //Initialize EditText
        filterText = rootView.findViewById(R.id.filter_text);
        // Every edit to the search box starts a new load, so each keystroke triggers one
        // VisitListTask.
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loadVisits();
            }
        });
        filterText.setOnTouchListener(new ClearTextTouchListener(filterText));

        //Restore previous selected Date Picker
        restoreCheckedFilter();


        //Initialize RecyclerView
        recyclerView = rootView.findViewById(R.id.list);


        //Date Filter
        rootView.findViewById(R.id.btn_filter)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFilterButtonClick(v);
                }
            });


        //Create Empty View
        emptyView = rootView.findViewById(R.id.empty_view);
        ((TextView) rootView.findViewById(R.id.txt_empty_title)).setText(
            getString(R.string.title_no_appointments_found)
        );

        //Load Visits
        loadVisits();
    }

//------------------------------------------------------------------------------------------------

    private String buildDateRangeLabel() {
        // Returns an empty label unless both bounds are set. When both bounds format to the same
        // medium-style text, as for a one-day range, only that one date is shown; otherwise the
        // label is "from - to".
        String text = "";
        if (dateFrom != null && dateTo != null) {
            String generatedFromDate = AppUtils.formatDateWithStyle(dataStore, dateFrom, DateFormat.MEDIUM);
            String generatedToDate = AppUtils.formatDateWithStyle(dataStore, dateTo, DateFormat.MEDIUM);
            text = generatedFromDate;
            if (!generatedFromDate.equals(generatedToDate)) {
                text = text + " - " + generatedToDate;
            }
        }
        return text;
    }

//------------------------------------------------------------------------------------------------

    private String getFilterText() {
        return filterText.getText().toString();
    }

//------------------------------------------------------------------------------------------------

    private void updateEmptyView(final Cursor cursor) {
        if (null != emptyView) {
            // When there is no adapter the cursor is never read, thanks to short-circuiting; once
            // an adapter exists, the cursor passed in must be non-null.
            final boolean isEmpty = appointmentAdapter == null || cursor.getCount() == 0;
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

//------------------------------------------------------------------------------------------------

    @NonNull
    private PopupMenu createFilterMenu(View anchorView) {
        // The sort item's first title reflects sortOrder at build time, so onCreate must have
        // loaded sortOrder from preferences before onViewInflated calls this.
        final PopupMenu popup = new PopupMenu(getActivity(), anchorView);
        final Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_patient_list_filters, menu);
        menu.findItem(R.id.menu_sort_direction).setTitle("asc".equals(sortOrder) ? R.string.title_ascending : R.string.title_descending);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(final MenuItem item) {

                // Any item except the sort toggle stores its displayed title. resolveDateFilter
                // later compares that title with the string resources, so each menu title must
                // equal the matching string for its filter to be recognised.
                if(item.getItemId() != R.id.menu_sort_direction){
                    dateFilter = item.getTitle().toString();
                }
                switch (item.getItemId()) {
                    case R.id.menu_sort_direction:
                        toggleSortDirection(item);
                        break;
                    case R.id.menu_filter_other:
                        // The picker opens another screen and its result arrives later in
                        // onActivityResult, so this load still uses the bounds held before the
                        // pick.
                        showDateRangePicker();
                        loadVisits();
                        item.setChecked(true);
                        break;
                    default:
                        item.setChecked(true);
                }
                loadVisits();
                // The loadVisits call above already ran resolveDateFilter, so the header's
                // visibility and its range label reflect the just-chosen filter; the header shows
                // only for "Other".
                final boolean isOtherSelected = dateFilter.equals(getString(R.string.other));
                final MenuItem menuItem = menu.findItem(R.id.menu_filter_header);
                menuItem.setVisible(isOtherSelected);
                menuItem.setTitle(buildDateRangeLabel());
                final String dateFilterChoice = resolveDateFilter();
                saveDateFilter(dateFilterChoice);
                loadVisits();
                return false;
            }
        });
        return popup;
    }

    //------------------------------------------------------------------------------------------------

    private void loadVisits() {

        final String filterText = getFilterText();
        final String dateValue = resolveDateFilter();

        // The task receives the raw search text, the resolved key and the current sortOrder.
        // Calling resolveDateFilter just before this also refreshes dateFrom and dateTo as a side
        // effect.
        final VisitListTask task = new VisitListTask(database2, dataStore, filterText, dateValue, sortOrder);
        task.setOnFetchVisitTaskListener(new VisitListTask.OnVisitListListener() {

            @Override
            public void onStart(){

                final ViewStubFragment fragment = VisitListFragment.this;
                final FragmentCallback listener = fragment.host;
                if (listener != null) {
                    listener.onFragmentAdded(fragment);
                }

                // Content stays hidden while the task runs; onResult restores it and hides the
                // progress view.
                root.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Cursor idsCursor) {

                progress.setVisibility(View.GONE);
                root.setVisibility(View.VISIBLE);

                // The previous adapter is kept until the new one is attached, then handed with the
                // new cursor to closeReplaced.
                final AppointmentAdapter oldAdapter = appointmentAdapter;
                appointmentAdapter =
                    new AppointmentAdapter(
                        getContext(),
                        idsCursor,
                        getActivity(),
                        false,
                        VisitListFragment.this,
                        new AppointmentAdapter.AppointmentCallback() {
                            @Override
                            public void onDateClick(
                                long visitId,
                                Calendar visitDateTime,
                                TextView reference
                            ) {
                                // selectedId is set before the menu opens, so calendarHelper's
                                // getVisitId callback returns this visit.
                                selectedId = visitId;
                                calendarHelper.showVisitMenu(
                                    visitId,
                                    visitDateTime,
                                    reference
                                );
                            }

                            @Override
                            public void onOverflowClick(long visitId, Calendar visitDateTime, View overfow) {

                            }
                        }
                    );

                // If the list view is missing, the new adapter is still kept in appointmentAdapter
                // but is never attached, and the count and empty view are left unchanged.
                if (null != recyclerView) {
                    recyclerView.setAdapter(appointmentAdapter);
                    appointmentAdapter.notifyDataSetChanged();
                    totalResults.setText(getString(R.string.msg_total_results, idsCursor.getCount()));
                    updateEmptyView(idsCursor);
                }
                CursorRecyclerViewAdapter.closeReplaced(oldAdapter, idsCursor);

                final ViewStubFragment fragment = VisitListFragment.this;
                final FragmentCallback listener = fragment.host;
                if (listener != null) {
                    listener.onFragmentAdded(fragment);
                }
            }
        });
        task.execute();
    }

//------------------------------------------------------------------------------------------------

    private void showDateRangePicker() {
        // A missing bound defaults to the current time, so with no range set both ends of the
        // picker start at now.
        Date start = dateFrom;
        if (start == null) start = new Date();
        long startL = start.getTime();

        Date end = dateTo;
        if (end == null) end = new Date();
        long endL = end.getTime();

        // Request code 2 is the value onActivityResult checks for to read the chosen range.
        ActivityNavigator.openDateRangeInput(
            this,
            startL,
            endL,
            null,
            getString(R.string.title_ok),
            2
        );
    }

//------------------------------------------------------------------------------------------------

    private void onFilterButtonClick(final View v) {
        filterPopup.show();
    }

//------------------------------------------------------------------------------------------------

    private void toggleSortDirection(final MenuItem item) {
        int titleResId;
        // A two-state flip: "asc" becomes "desc", and anything else becomes "asc". The new value
        // is saved so onCreate restores it next time.
        if ("asc".equals(sortOrder)) {
            sortOrder = "desc";
            titleResId = R.string.title_descending;
        } else {
            sortOrder = "asc";
            titleResId = R.string.title_ascending;
        }
        item.setTitle(getString(titleResId));
        preferences2.edit().putString("7E5936C7E03466F29112B3F9E402E1D6", sortOrder).apply();
    }

//------------------------------------------------------------------------------------------------

    protected String resolveDateFilter() {

        // Each check tests the current, possibly already replaced, value in sequence, so a label
        // matching a string resource is swapped for its key. A value that matches no label, such
        // as a key from preferences or a custom key, is returned unchanged.
        String dateFilterName = dateFilter;

        //Today
        if(dateFilterName.equals(getString(R.string.today))) {
            dateFilterName = "today";
        }
        //Yesterday
        if(dateFilterName.equals(getString(R.string.yesterday))){
            dateFilterName = "yesterday";
        }
        //This week
        if(dateFilterName.equals(getString(R.string.this_week))) {
            dateFilterName = "w+0";
        }
        //This month
        if(dateFilterName.equals(getString(R.string.this_month))) {
            dateFilterName = "m+0";
        }
        //Next Month
        if(dateFilterName.equals(getString(R.string.next_month))) {
            dateFilterName = "m+1";
        }
        //Next Week
        if(dateFilterName.equals(getString(R.string.next_week))) {
            dateFilterName = "w+1";
        }
        //This year
        if(dateFilterName.equals(getString(R.string.this_year))) {
            dateFilterName = "y+0";
        }
        //Other
        if(dateFilterName.equals(getString(R.string.other))){
            // Choosing "Other" requires both dateFrom and dateTo to be non-null at this point.
            long min = dateFrom.getTime();
            long max = dateTo.getTime();
            dateFilterName = DateRange.customRangeKey(min, max);
        }
        //All
        if(dateFilterName.equals(getString(R.string.all))){
            // "All" clears both bounds and maps to an empty key; the DateRange step below then
            // sets the bounds again from that key.
            dateFrom = null;
            dateTo = null;
            dateFilterName = "";
        }

        // Every resolved key, including empty and custom keys, goes through DateRange, and its two
        // dates replace dateFrom and dateTo.
        final DateRange selectedDateRange = new DateRange(dateFilterName);

        final Date[] arr = selectedDateRange.getDates();
        dateFrom = arr[0];
        dateTo = arr[1];

        return dateFilterName;
    }

    /**
     * Written under the same preference key that onCreate and restoreCheckedFilter read, so a
     * saved choice survives a restart.
     */
    protected void saveDateFilter(String value) {
        final SharedPreferences preferences = preferences2;
        preferences.edit().putString("E35786E11FB992B0D758D6749C47E3E2", value).apply();
    }

    protected void restoreCheckedFilter() {
        // When nothing has been saved yet, the "w+0" key is used, which maps to the this-week
        // filter.
        String prevDateRange = preferences2.getString("E35786E11FB992B0D758D6749C47E3E2", "w+0");
        final String[] allDateFilters = getResources().getStringArray(R.array.entries_appointments_date_filters);
        // Walks the filter labels in array order and stops at the first label matching the saved
        // key, checking that menu item. On each pass the bounds are set from the saved key, or
        // cleared if the entry is blank, so the final bounds come from the last entry visited.
        for (int i = 0; i < allDateFilters.length; i++) {
            String item = allDateFilters[i];
            final Date[] arr = new DateRange(prevDateRange).getDates();
            if(AppUtils.isBlank(item)) {
                dateFrom = null;
                dateTo = null;
            }
            else {
                dateFrom = arr[0];
                dateTo = arr[1];
            }

            if (prevDateRange.equals("today") && (allDateFilters[i].equals(getString(R.string.today)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_today).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("yesterday") && (allDateFilters[i].equals(getString(R.string.yesterday)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_yesterday).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("m+0") && (allDateFilters[i].equals(getString(R.string.this_month)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_this_month).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("w+0") && (allDateFilters[i].equals(getString(R.string.this_week)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_this_week).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("m+1") && (allDateFilters[i].equals(getString(R.string.next_month)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_next_month).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("w+1") && (allDateFilters[i].equals(getString(R.string.next_week)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_next_week).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("y+0")  && (allDateFilters[i].equals(getString(R.string.this_year)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_this_year).setChecked(true);
                break;
            }
            else if (prevDateRange.startsWith(DateRange.CUSTOM) && (allDateFilters[i].equals(getString(R.string.other)))) {
                filterPopup.getMenu().findItem(R.id.menu_filter_other).setChecked(true);
                break;
            }
            else if (prevDateRange.equals("") && (allDateFilters[i].equals(getString(R.string.all)))) {
                // The empty key for "All" stops the loop without checking any menu item.
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2, the date range picker, is handled here; other codes fall through to
        // calendarHelper.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra reads as 0, which becomes a bound of time 0 through new Date
                    // below.
                    long min = data.getLongExtra("fromdate", 0);
                    long max = data.getLongExtra("todate", 0);
                    // The range is saved as a custom key before the bounds are set, so
                    // restoreCheckedFilter can find it after a restart.
                    String value = DateRange.customRangeKey(min, max);
                    saveDateFilter(value);
                    this.dateFrom = new Date(min);
                    this.dateTo = new Date(max);
                    loadVisits();
                }
                break;
        }

        // Every result, including the picker's, is also passed to calendarHelper whatever its
        // request code or result.
        calendarHelper.onActivityResult(
            requestCode,
            resultCode,
            data
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without OnSyncAllListener throws, so the options menu can rely on
        // a listener being present.
        if (context instanceof OnSyncAllListener) {
            syncListener = (OnSyncAllListener) context;
        }
        else {
            throw new IllegalStateException("Activity needs to implement VisitListFragmentNew.OnSyncAllListener interface.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bounds come from saved state only when the fragment is recreated; otherwise they stay
        // null until a filter resolves them.
        if (savedInstanceState != null) {
            dateFrom = (Date) savedInstanceState.getSerializable("dateRangeFrom");
            dateTo = (Date) savedInstanceState.getSerializable("dateRangeTo");
        }
        setHasOptionsMenu(true);


        //Date Field Filter Initial Value
        dateFilter = preferences2.getString("E35786E11FB992B0D758D6749C47E3E2", "w+0");

        //Sort Direction
        sortOrder = preferences2.getString("7E5936C7E03466F29112B3F9E402E1D6", "desc");

        // The helper reloads the list when visit data changes and shares selectedId with the
        // fragment through the callbacks below.
        calendarHelper = VisitMenuHandler.create(this);
        calendarHelper.setCompanyData(dataStore);
        calendarHelper.setDatabase(database2);
        calendarHelper.setCallback(new VisitMenuHandler.VisitActionListener() {
            @Override
            public void onDataChanged() {
                loadVisits();
            }

            @Override
            public long getVisitId() {
                return selectedId;
            }

            @Override
            public void onVisitSelected(long id) {
                selectedId = id;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_visit_list_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both view-switch items report the click as handled even if no listener is set.
        if (item.getItemId() == R.id.menu_show_as_calendar) {
            if (null != syncListener) {
                syncListener.showAsCalendar();
            }
            return true;
        }
        else if (item.getItemId() == R.id.menu_show_as_list) {
            if (null != syncListener) {
                syncListener.showAsList();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuItem aslist = menu.findItem(R.id.menu_show_as_list);
        MenuItem ascal = menu.findItem(R.id.menu_show_as_calendar);

        // In this list view the "show as list" item is hidden and the calendar item is shown; once
        // the list item is found, the calendar item is assumed to be in the same menu.
        if (null != aslist) {
            aslist.setVisible(false);
            ascal.setVisible(true);
        }
    }

    @Override
    public void onResume() {
        // The list reloads on every resume once views exist, so changes made elsewhere show when
        // the user returns.
        super.onResume();
        // Views are looked up only in onViewInflated, so reloading before inflation would hit null
        // views.
        if(isInflated()) {
            loadVisits();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
