/*
 * Queries a company's customer list in the background by search term, optional ContactFilter, sort
 * order and active flag. The listener gets onLoadStarted on the UI thread before the query and
 * onLoadFinished with the cursor after it. The shorter constructor runs the same query with no
 * filter.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.SortOrder;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ContactFilter;

public class PatientListTask extends AsyncTask<Void, Void, Cursor> {

    private AppDatabase db;
    private String sortBy;
    private String sortDirection;
    private ContactFilter filterBy;
    private Company company;
    private String searchTerm;
    /**
     * The cursor is handed to the listener and is not closed by this task, so the receiver owns
     * it.
     */
    private Cursor customerCursor;
    private OnFetchPatientTaskListener fetchPatientTask;
    /**
     * Passed straight to queryWithListFilter to choose between active and inactive customers.
     */
    private boolean showActiveFlag = true;

    public PatientListTask(AppDatabase db,
                           Company company,
                           String searchTerm,
                           boolean showActiveFlag,
                           ContactFilter filterBy,
                           String sortBy,
                           String sortDirection) {
        this.db = db;
        this.company = company;
        this.searchTerm = searchTerm;
        this.showActiveFlag = showActiveFlag;
        this.filterBy = filterBy;
        this.sortBy = sortBy;
        this.sortDirection = sortDirection;
    }

    public PatientListTask(AppDatabase db,
                           Company company,
                           String searchTerm,
                           boolean showActiveFlag,
                           String sortBy,
                           String sortDirection) {
        // A null filter is passed through unchanged to queryWithListFilter.
        this(db, company, searchTerm, showActiveFlag, null, sortBy, sortDirection);
    }

    @Override
    protected Cursor doInBackground(Void... voids) {
        // The sort column and direction strings are wrapped in a SortOrder only when the query
        // runs.
        SortOrder sortOrder = new SortOrder(this.sortBy, this.sortDirection);
        customerCursor = db.queryWithListFilter(company, searchTerm, filterBy, sortOrder, showActiveFlag);
        return customerCursor;
    }

    @Override
    protected void onPreExecute() {
        // The listener must be set before execute, since this is its first call and it has no null
        // check.
        fetchPatientTask.onLoadStarted();
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        // With a null cursor onLoadFinished is not called, so the listener gets onLoadStarted with
        // no matching finish.
        if (cursor != null) {
            fetchPatientTask.onLoadFinished(cursor);
        }
    }

    public void setOnFetchPatientTaskListener(OnFetchPatientTaskListener fetchPatientTask) {
        this.fetchPatientTask = fetchPatientTask;
    }

    public interface OnFetchPatientTaskListener {
        void onLoadStarted();
        void onLoadFinished(Cursor cursor);
    }
}
