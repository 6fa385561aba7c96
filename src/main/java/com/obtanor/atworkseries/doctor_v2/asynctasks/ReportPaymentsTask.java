/*
 * Runs a payment report off the UI thread. One query returns the payment rows, and a second
 * summary query yields the TOTAL_PAID figure; both reach the listener in onPostExecute. Both
 * queries get the same company, filter, date flag and customer id, so the rows and the total
 * describe the same set. onStart fires in onPreExecute, so a listener must be attached before
 * execute().
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class ReportPaymentsTask extends AsyncTask<Void, Void, Cursor> {

	private AppDatabase db;
	private OnReportPaymentsListener fetchReportPaymentsTask;
	
	private Company company;
	
	private TransactionFilter filter;
	/**
	 * Keeps its default of 0 if the summary cursor is empty.
	 */
	private double totalPaid;
	private boolean usePaymentDate = false;
	private long customerId;

	public ReportPaymentsTask(AppDatabase db, Company company, TransactionFilter filter, boolean useDate, long customerId) {
		this.db = db;
		this.company = company;
		this.filter = filter;
		this.usePaymentDate = useDate;
		this.customerId = customerId;
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		// Kept open and returned; the listener must close it.
		Cursor cursor = db.getPaymentReport(company.getId(), filter, usePaymentDate, customerId);
		
		Cursor summaryCursor = db.getSummaryWithPayments(company.getId(), filter, usePaymentDate, customerId);
		if (summaryCursor.moveToFirst()) {
			totalPaid = AppDatabase.readDouble(summaryCursor, "TOTAL_PAID");
		}
		// The summary cursor is only read here, so it is closed before returning.
		summaryCursor.close();
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor result) {
		fetchReportPaymentsTask.onResult(result, totalPaid);
	}

	@Override
	protected void onPreExecute() {
		fetchReportPaymentsTask.onStart();
	}
	
	public void setOnFetchReportPaymentsTaskListener(OnReportPaymentsListener listener) {
		this.fetchReportPaymentsTask = listener;
	}

	public static interface OnReportPaymentsListener {
		public void onStart();
		public void onResult(Cursor cursor, double total);
	}
}
