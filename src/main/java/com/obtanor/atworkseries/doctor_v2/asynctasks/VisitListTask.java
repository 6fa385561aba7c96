/*
 * Runs the visit search off the UI thread. The company and the three strings go unchanged to
 * searchProjects, and the resulting cursor reaches the listener in onPostExecute after onStart was
 * called in onPreExecute. Set the listener before execute(), since both callbacks use it directly.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class VisitListTask extends AsyncTask<Void, Void, Cursor> {

	private AppDatabase db;
	private OnVisitListListener fetchVisitTask;
	
	private Company company;
	/**
	 * These three values are stored as given; nothing here checks or trims them.
	 */
	private String textFilter;
	private String dateFilter;
	private String sortDirection;
	
	public VisitListTask(AppDatabase db, Company company, String textFilter, String dateFilter, String sortDirection) {
		this.db = db;
		this.company = company;
		this.textFilter = textFilter;
		this.dateFilter = dateFilter;
		this.sortDirection = sortDirection;
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		return db.searchProjects(company, textFilter, dateFilter, sortDirection);
	}

	@Override
	protected void onPostExecute(Cursor result) {
		// The task does not close the cursor; the listener owns it.
		fetchVisitTask.onResult(result);
	}

	@Override
	protected void onPreExecute() {
		fetchVisitTask.onStart();
	}
	
	public void setOnFetchVisitTaskListener(OnVisitListListener listener) {
		this.fetchVisitTask = listener;
	}

	public static interface OnVisitListListener {
		public void onStart();
		public void onResult(Cursor cursor);
	}
}
