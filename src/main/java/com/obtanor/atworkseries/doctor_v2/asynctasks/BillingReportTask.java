/*
 * Runs a listener's fetchReport on a background thread and then calls its onComplete on the main
 * thread. The listener must be set before execute because both steps call it.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.os.AsyncTask;

public class BillingReportTask extends AsyncTask<Void, Void, Void> {

    private BillingReportListener fetchBillingReportHomeTask;

    public BillingReportTask() {

    }

    @Override
    protected Void doInBackground(Void... unused) {

        fetchBillingReportHomeTask.fetchReport();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        fetchBillingReportHomeTask.onComplete();
    }


    public void setOnFetchBillingReportHomeTaskListener(BillingReportListener fetchBillingReportHomeTask) {
        this.fetchBillingReportHomeTask = fetchBillingReportHomeTask;
    }

    public interface BillingReportListener {
        void fetchReport();
        void onComplete();
    }
}
