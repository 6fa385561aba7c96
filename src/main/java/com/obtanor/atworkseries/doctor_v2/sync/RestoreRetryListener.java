/*
 * Handler for the Retry button: it starts a fresh restore from the same SyncTask with the listener
 * the adapter holds, whichever button index is passed.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.content.DialogInterface;

class RestoreRetryListener
        implements DialogInterface.OnClickListener {
    final RestoreCallbackAdapter adapter;

    RestoreRetryListener(RestoreCallbackAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClick(
            DialogInterface dialog,
            int which) {
        adapter.syncTask.startRestoreFromDrive(adapter.listener);
    }
}
