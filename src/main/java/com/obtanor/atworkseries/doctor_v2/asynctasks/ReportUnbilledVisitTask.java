/*
 * Fetches unbilled visits off the UI thread. getUnbilledProjectList gives the rows, and
 * getUnbilledProjects gives a summary whose TOTAL_UNBILLED column is read as an int. Both results
 * reach the listener in onPostExecute, after onStart was called in onPreExecute, so the listener
 * must be registered before execute().
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class ReportUnbilledVisitTask extends AsyncTask<Void, Void, Cursor> {

	private AppDatabase db;
	private OnReportUnbilledVisitListener fetchReportUnbilledVisitTask;
	
	private Company company;
	
	private TransactionFilter filter;
	
	/**
	 * An int, unlike the double totals of the other report tasks, and read with getIntColumn. It
	 * stays 0 when the summary has no row.
	 */
	private int totalAmount;
	
	public ReportUnbilledVisitTask(AppDatabase db, Company company, TransactionFilter filter) {
		this.db = db;
		this.company = company;
		this.filter = filter;
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		Cursor cursor = db.getUnbilledProjectList(company.getId(), filter);
		
		Cursor summaryCursor = db.getUnbilledProjects(company.getId(), filter);
		if (summaryCursor.moveToFirst()) {
			totalAmount = AppDatabase.getIntColumn(summaryCursor, "TOTAL_UNBILLED");
		}
		summaryCursor.close();
		// The row cursor stays open; whoever receives onResult owns it and must close it.
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor result) {
		fetchReportUnbilledVisitTask.onResult(result, totalAmount);
	}

	@Override
	protected void onPreExecute() {
		fetchReportUnbilledVisitTask.onStart();
	}
	
	public void setOnFetchReportUnbilledVisitTaskListener(OnReportUnbilledVisitListener listener) {
		this.fetchReportUnbilledVisitTask = listener;
	}

	public static interface OnReportUnbilledVisitListener {
		public void onStart();
		public void onResult(Cursor cursor, int total);
	}
}
