/*
 * Activates or deactivates the selected patients in the background, then notifies a listener on
 * the UI thread. Each selected list position is turned into a row id by the CustomerAdapter, which
 * then applies doActivate with the database and the requested state.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CustomerAdapter;

import java.util.List;

public class PatientActivateTask extends AsyncTask<Void, Void, Void> {

    private CustomerAdapter mAdapter;
    /**
     * true activates and false deactivates; the same value is applied to every selected patient.
     */
    private boolean isToActivate;
    private AppDatabase db;
    private List<Integer> selectedItemPositions;
    private OnActivatePatientTaskListener onActivatePatientTask;

    public PatientActivateTask(AppDatabase db,
                               List<Integer> selectedItemPositions,
                               CustomerAdapter mAdapter,
                               boolean isToActivate) {
        this.db = db;
        this.selectedItemPositions = selectedItemPositions;
        this.mAdapter = mAdapter;
        this.isToActivate = isToActivate;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Positions are visited from the last selected to the first. The listener must be set
        // before execute, because onPostExecute calls it with no null check.
        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            int id = selectedItemPositions.get(i);
            long rowId = mAdapter.getItemId(id);
            mAdapter.doActivate(db, rowId, isToActivate);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        onActivatePatientTask.onActivated();
    }

    public void setOnActivatePatientTaskListener(
            OnActivatePatientTaskListener onActivatePatientTask) {
        this.onActivatePatientTask = onActivatePatientTask;
    }

    public interface OnActivatePatientTaskListener {
        void onActivated();
    }
}
