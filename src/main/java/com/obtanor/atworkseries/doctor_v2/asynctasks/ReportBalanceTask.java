/*
 * Loads a balance report in the background. doInBackground reads one total from the summary query
 * and closes that cursor. It then runs the outstanding-balances query and passes its still-open
 * cursor, with the total, to the listener on the UI thread. The listener must be set before
 * execute(), because onPreExecute and onPostExecute both call it without a check.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class ReportBalanceTask extends AsyncTask<Void, Void, Cursor> {

	private AppDatabase db;
	private OnReportBalanceListener fetchReportBalanceTask;
	
	private Company company;
	
	private TransactionFilter filter;
	
	/**
	 * Stays 0 when the summary query returns no row.
	 */
	private double totalBalance = 0;
	/**
	 * Nothing in this class changes it, so the summary is always requested with -1.
	 */
	private long customerId = -1;
	
	public ReportBalanceTask(AppDatabase db, Company company, TransactionFilter filter) {
		this.db = db;
		this.company = company;
		this.filter = filter;
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		Cursor cursor = db.getSummary(company.getId(), filter, customerId);
		if (cursor.moveToFirst()) {
			totalBalance = AppDatabase.readDouble(cursor, "TOTAL_BALANCE");
		}
		cursor.close();
		
		Cursor balanceCursor = db.getOutstandingBalances(company.getId(), filter);
		
		// Not closed here; the listener that receives it owns it.
		return balanceCursor;
	}

	@Override
	protected void onPostExecute(Cursor result) {
		fetchReportBalanceTask.onResult(result, totalBalance);
	}

	@Override
	protected void onPreExecute() {
		fetchReportBalanceTask.onStart();
	}
	
	public void setOnFetchReportBalanceTaskListener(OnReportBalanceListener listener) {
		this.fetchReportBalanceTask = listener;
	}

	public static interface OnReportBalanceListener {
		public void onStart();
		public void onResult(Cursor cursor, double total);
	}
}
