/*
 * Deletes the selected patients in the background, then notifies a listener on the UI thread. Each
 * selected list position is turned into a row id by the CustomerAdapter, which then deletes that
 * row through doDelete with the database.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.CustomerAdapter;

import java.util.List;

public class PatientDeleteTask extends AsyncTask<Void, Void, Void> {

    private CustomerAdapter mAdapter;
    private AppDatabase db;
    private List<Integer> selectedItemPositions;
    private OnDeletePatientTaskListener onDeletePatientTask;

    public PatientDeleteTask(AppDatabase db, List<Integer> selectedItemPositions, CustomerAdapter mAdapter) {
        this.db = db;
        this.selectedItemPositions = selectedItemPositions;
        this.mAdapter = mAdapter;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Positions are visited from the last selected to the first, and each is mapped to its row
        // id just before that row is deleted.
        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
            int id = selectedItemPositions.get(i);
            long rowId = mAdapter.getItemId(id);
            mAdapter.doDelete(db, rowId);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        // The listener must be set before execute, as it is called here with no null check.
        onDeletePatientTask.onDeleted();
    }

    public void setOnDeletePatientTaskListener(
            OnDeletePatientTaskListener onDeletePatientTask) {
        this.onDeletePatientTask = onDeletePatientTask;
    }

    public interface OnDeletePatientTaskListener {
        void onDeleted();
    }
}
