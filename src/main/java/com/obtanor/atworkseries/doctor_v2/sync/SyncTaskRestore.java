/*
 * Restores data from Drive in the background behind a non-cancelable progress dialog and reports
 * to a RestoreListener. The controller callback stores any error, the listed folders and a success
 * flag, and publishes progress the same way SyncTask does. onPostExecute checks the error first,
 * then the folders, then success. If none of the three was recorded, only the dialog is dismissed
 * and the listener is not called. Choosing a folder saves it in AppPrefs and runs a fresh restore
 * with the same listener.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.api.services.drive.model.File;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.List;

class SyncTaskRestore extends AsyncTask<Void, Object, Void> {
    private static final String TAG = "SyncTaskRestore";
    private Activity mContext;
    private final RestoreListener callback;
    private AlertDialog dialog;

    @Nullable
    private List<File> appFolders;

    private ProgressBar progressBar;
    private TextView progressBarText;
    /**
     * Never read or written in the code shown here.
     */
    private boolean appFolderNotFound;
    private boolean success;
    private Exception error;

    public SyncTaskRestore(
            Activity context,
            RestoreListener restoreListener) {
        this.mContext = context;
        this.callback = restoreListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SyncController controller = SyncController.create(mContext);
        controller.restore(new SyncController.SyncCallback() {
            double downloadedCount = 0;
            double uploadedCount = 0;
            double downloadTotal = 0;
            double uploadTotal = 0;

            @Override
            public void onSyncStarted(boolean differentCompanyExists) {

            }

            @Override
            public void onRecordsCounted(int totalCount) {
                uploadTotal = totalCount;
                // The second value puts the bar at 2 percent as soon as counting finishes.
                publishProgress("Uploading your changes.. ", 2);
            }

            @Override
            public void onAccountSelected(String accountName) {
                publishProgress("Connecting to " + accountName);
            }

            @Override
            public void onFileSynced(File file) {
                uploadedCount++;
                double progress = uploadedCount / uploadTotal * 100;
                publishProgress("Uploading " + (int) uploadedCount + " of " + (int) uploadTotal + " records",
                        (int) Math.round(progress));
            }

            @Override
            public void onProgress(int progressTotal) {
                downloadTotal = progressTotal;
            }

            @Override
            public void onSyncBusy(boolean restoreInProgress) {
                downloadedCount++;
                double progress = downloadedCount / downloadTotal * 100;
                publishProgress("Downloading " + (int) downloadedCount + " of " + (int) downloadTotal + " records",
                        (int) Math.round(progress));
            }

            @Override
            public void onSyncBegin() {
            }

            @Override
            public void onSyncPrepared() {
                publishProgress(null, 100);
            }

            @Override
            public void onSyncFinished() {
                publishProgress("Finished", 100);
            }

            @Override
            public void onSyncFailed(Exception error) {
                // Sync failures go through the same path as restore failures, so both end up in
                // the error field.
                onRestoreFailed(error);
            }

            @Override
            public void onNoNetwork() {
            }

            @Override
            public void onNoAccount() {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onAuthRequired(@NonNull Intent intent) {
            }

            @Override
            public void onFilesListed(List<File> appFolders) {
                SyncTaskRestore.this.appFolders = appFolders;
            }

            @Override
            public void onRestoreFailed(Exception error) {
                SyncTaskRestore.this.error = error;
            }

            @Override
            public void onRestoreFinished() {
                // Only checked when there is no error and no folder list, so a successful restore
                // that also listed folders shows the chooser.
                success = true;
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // An error wins over everything else; through RestoreCallbackAdapter it becomes a retry
        // dialog.
        if (error != null) {
            callback.onFailure(
                    error);
        } else if (appFolders != null) {
            DriveAccountChooser.create(
                    mContext,
                    appFolders,
                    TAG
            ).showConfirmDialog(
                    new DriveAccountChooser.ChooserCallback() {
                        @Override
                        public void onAccountChosen(
                                String cloudAccountId,
                                File folder) {
                            // Unlike the SyncTask chooser path, the trial state is not cleared
                            // here; only the session token and the account id are saved before the
                            // new restore.
                            AppPrefs.setSessionToken(mContext, cloudAccountId);
                            AppPrefs.setAccountId(mContext, folder.getId());

                            SyncTaskRestore task = new SyncTaskRestore(
                                    mContext,
                                    callback
                            );
                            task.execute();
                        }

                        @Override
                        public void onCanceled() {
                            // Cancelling is treated as a failure, so the listener shows its retry
                            // dialog with this message.
                            callback.onFailure(
                                    new Exception(
                                            "Email account is needed to connect to Drive."));
                        }
                    });
        } else if (success) {
            callback.onSuccess();
        }
    }

    @Override
    protected void onPreExecute() {
        // Same progress layout as SyncTask. The views are bound here before any onProgressUpdate
        // can run.
        View content = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_progress_horizontal,
                null
        );
        progressBar = content.findViewById(R.id.progressBar);
        progressBarText = content.findViewById(R.id.progressBarText);

        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext).setView(content);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Same contract as SyncTask's: a String or null first, then an optional Integer
        // percentage.
        String message = (String) values[0];
        if (message != null) {
            progressBarText.setText(message);
        }

        Integer progress = null;
        if (values.length > 1) {
            progress = (Integer) values[1];
        }

        if (progress != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }

    public interface RestoreListener {
        void onFailure(Exception error);

        void onSuccess();
    }
}
