/*
 * Builds the sales register in the background. The transaction-report query supplies the rows, and
 * the summary query supplies the TOTAL_DUE sum. onPostExecute passes that sum, with the open row
 * cursor, to the listener. The listener is also called from onPreExecute, so it has to be set
 * before execute().
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class ReportSalesRegisterTask extends AsyncTask<Void, Void, Cursor> {

	private AppDatabase db;
	private OnReportSalesRegisterListener fetchReportSalesRegisterTask;
	
	private Company company;
	
	private TransactionFilter filter;
	
	/**
	 * Remains 0 if the summary query yields no row.
	 */
	private double totalAmount;
	/**
	 * No setter or constructor argument changes it, so the summary always runs with -1. Only
	 * getSummary receives it, not the transaction query.
	 */
	private long customerId = -1;
	
	public ReportSalesRegisterTask(AppDatabase db, Company company, TransactionFilter filter) {
		this.db = db;
		this.company = company;
		this.filter = filter;
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		Cursor cursor = db.getTransactionReport(company.getId(), filter);
		
		Cursor summaryCursor = db.getSummary(company.getId(), filter, customerId);
		if (summaryCursor.moveToFirst()) {
			totalAmount = AppDatabase.readDouble(summaryCursor, "TOTAL_DUE");
		}
		summaryCursor.close();
		// Left open for the listener to read and close.
		return cursor;
	}

	@Override
	protected void onPostExecute(Cursor result) {
		fetchReportSalesRegisterTask.onResult(result, totalAmount);
	}

	@Override
	protected void onPreExecute() {
		fetchReportSalesRegisterTask.onStart();
	}
	
	public void setOnFetchReportSalesRegisterTaskListener(OnReportSalesRegisterListener listener) {
		this.fetchReportSalesRegisterTask = listener;
	}

	public static interface OnReportSalesRegisterListener {
		public void onStart();
		public void onResult(Cursor cursor, double total);
	}
}
