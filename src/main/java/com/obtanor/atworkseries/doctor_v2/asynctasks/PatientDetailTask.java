/*
 * Loads one customer by id from AppDatabase in the background and hands the result, as returned by
 * getEntity, to the registered listener on the UI thread.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class PatientDetailTask extends AsyncTask<Void, Void, Customer> {

    private long customerId;
    private AppDatabase db;
    private OnDisplayPatientTaskListener fetchPatientTask;

    public PatientDetailTask(AppDatabase db, long customerId) {
        this.db = db;
        this.customerId = customerId;
    }

    @Override
    protected Customer doInBackground(Void... voids) {
        return db.getEntity(customerId);
    }

    @Override
    protected void onPostExecute(Customer patient) {
        // The listener must be set before execute; it is called here with no null check.
        fetchPatientTask.onPatientLoaded(patient);
    }

    public void setOnDisplayPatientTaskListener(OnDisplayPatientTaskListener fetchPatientTask) {
        this.fetchPatientTask = fetchPatientTask;
    }

    public interface OnDisplayPatientTaskListener {
        void onPatientLoaded(Customer customer);
    }
}
