/*
 * Runs AccountChooser.create(context).checkAndStart() on a background thread and returns nothing
 * to its caller.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.app.Activity;
import android.os.AsyncTask;

public class SyncTaskAccount
        extends AsyncTask<Void, Void, Void> {
    private final Activity context;

    public SyncTaskAccount(Activity context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AccountChooser.create(context).checkAndStart();
        return null;
    }
}
