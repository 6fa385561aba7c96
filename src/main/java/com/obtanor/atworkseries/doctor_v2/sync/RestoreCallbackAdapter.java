/*
 * Sends the outcome of a restore back into the sync flow. A success is reported to the
 * SyncListener as a finished sync with true. A failure shows a dialog whose Retry runs the restore
 * again and whose Cancel uses the sync task's shared cancel listener.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

class RestoreCallbackAdapter implements SyncTaskRestore.RestoreListener {
    final SyncTask syncTask;
    final SyncController.SyncListener listener;

    RestoreCallbackAdapter(
            SyncTask syncTask,
            SyncController.SyncListener callback) {
        this.syncTask = syncTask;
        this.listener = callback;
    }

    @Override
    public void onFailure(Exception error) {
        // The dialog needs a window, so it uses the Activity held by the sync task. Retry goes
        // through RestoreRetryListener, which calls startRestoreFromDrive again with this
        // adapter's listener.
        AppUtils.createAlertDialogBuilder(syncTask.mContext)
                .setTitle("Restore Failed")
                .setMessage(error.getMessage())
                .setPositiveButton(R.string.title_retry, new RestoreRetryListener(RestoreCallbackAdapter.this))
                .setNegativeButton(R.string.title_cancel, syncTask.cancelListener)
                .create()
                .show();
    }

    @Override
    public void onSuccess() {
        listener.onSyncDone(true);
    }
}
