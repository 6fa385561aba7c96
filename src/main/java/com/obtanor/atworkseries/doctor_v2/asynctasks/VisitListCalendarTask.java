/*
 * Queries one company's visits for a selected date on a background thread and hands the open
 * cursor to the listener. Before that, onPreExecute calls the listener's onStart. A listener has
 * to be set before execute(), as neither callback checks for one.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

import java.util.Date;

public class VisitListCalendarTask extends AsyncTask<Void, Void, Cursor> {

	private AppDatabase db;
	private OnVisitCalendarListener fetchVisitTask;
	
	private Company company;
	private Date selectedDate;
	
	public VisitListCalendarTask(AppDatabase db, Company company, Date selectedDate) {
		this.db = db;
		this.company = company;
		this.selectedDate = selectedDate;
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		// This task always passes null as the third argument.
		return db.getProjectsByDate(company, selectedDate, null);
	}

	@Override
	protected void onPostExecute(Cursor result) {
		// The listener owns this cursor and must close it.
		fetchVisitTask.onResult(result);
	}

	@Override
	protected void onPreExecute() {
		fetchVisitTask.onStart();
	}
	
	public void setOnFetchVisitCalendarTaskListener(OnVisitCalendarListener listener) {
		this.fetchVisitTask = listener;
	}

	public static interface OnVisitCalendarListener {
		public void onStart();
		public void onResult(Cursor cursor);
	}
}
