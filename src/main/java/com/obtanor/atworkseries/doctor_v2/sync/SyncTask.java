/*
 * Runs a Drive sync in the background behind a non-cancelable progress dialog and then decides on
 * the main thread what to do next. doInBackground checks the network and calls SyncController.sync
 * with a callback. That callback records outcomes in fields (flags, error, auth intent, listed
 * folders) and publishes progress text and percentages. onPostExecute reads those fields in a
 * fixed priority order and either reports to the SyncListener or shows a follow-up dialog. Retry,
 * account choice and restore each start a new task instance, because an AsyncTask instance can be
 * executed only once.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.api.services.drive.model.File;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;

import java.util.List;

public class SyncTask extends AsyncTask<Void, Object, Void> {
    private static final String TAG = "SyncTask";

    @Nullable
    private Exception error;
    /**
     * Set by the callback's onNoNetwork. onPostExecute turns it into a storage-permission request
     * prompt.
     */
    boolean needsPermission;
    /**
     * Kept as an Activity, not a plain Context, because onPostExecute calls startActivityForResult
     * and requestPermissions on it.
     */
    Activity mContext;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView progressBarText;

    @Nullable
    private List<File> appFolders;

    private SyncController.SyncListener callback;

    @Nullable
    private Intent authIntent;

    boolean hasNoInternet;
    boolean cannotSyncWithAccount;
    boolean differentCompanyExists;
    boolean incompleteSetup;

    /**
     * Every Cancel button in this flow, including the one in the restore-failure dialog, reports
     * onSyncNoNetwork to the listener.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(
                DialogInterface dialog,
                int which) {
            SyncTask.this.callback.onSyncNoNetwork();
        }
    };

    public SyncTask(
            Activity context,
            SyncController.SyncListener callback) {
        this.mContext = context;
        this.callback = callback;
    }

    /**
     * The account chooser runs on its own background task, so this method returns at once and
     * reports no result to the listener.
     */
    private void setupAccount() {
        SyncTaskAccount task = new SyncTaskAccount(mContext);
        task.execute();
    }

    private void showFailedMessageWithRetry(
            String title,
            String message) {
        AppUtils.createAlertDialogBuilder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.title_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // A new instance is needed because executing the same AsyncTask twice
                        // throws IllegalStateException; the same activity and listener carry over.
                        SyncTask restartTask = new SyncTask(
                                mContext,
                                callback);
                        restartTask.execute();
                    }
                })
                .setNegativeButton(R.string.title_cancel, cancelListener)
                .create().show();
    }

    /**
     * Wraps the listener in RestoreCallbackAdapter so that a restore success reaches
     * onSyncDone(true) and a failure offers a retry. RestoreRetryListener calls this method again
     * for each retry.
     */
    final void startRestoreFromDrive(final SyncController.SyncListener callback) {
        SyncTaskRestore task = new SyncTaskRestore(
                mContext,
                new RestoreCallbackAdapter(
                        this,
                        callback
                ));
        task.execute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Returning early skips the controller entirely, so hasNoInternet is the only outcome
        // recorded.
        if (!AppUtils.isNetworkConnected(mContext)) {
            hasNoInternet = true;
            return null;
        }

        // After a folder is chosen, onPostExecute stores its id under this preference before
        // starting the next task, so the new sync reads the chosen folder here.
        String driveAccountId = AppPrefs.getAccountId(mContext);
        SyncController controller = SyncController.create(mContext);
        final SyncController.SyncCallback callback = new SyncController.SyncCallback() {
            // Doubles make the ratios below floating-point: 3 uploaded of 8 gives 37.5, which
            // rounds to 38 percent. A total of 0 is only replaced when onRecordsCounted or
            // onProgress runs.
            double downloadedCount = 0;
            double uploadedCount = 0;
            double downloadTotal = 0;
            double uploadTotal = 0;

            @Override
            public void onSyncStarted(boolean differentCompanyExists) {
                // Any call here sets this flag; in onPostExecute it leads to the restore prompt
                // unless an earlier branch applies.
                cannotSyncWithAccount = true;
                SyncTask.this.differentCompanyExists = differentCompanyExists;
            }

            @Override
            public void onRecordsCounted(int totalCount) {
                uploadTotal = totalCount;
                // A single argument leaves the bar's position unchanged, because onProgressUpdate
                // reads a percentage only when a second value is present.
                publishProgress("Uploading your changes ");
            }

            @Override
            public void onAccountSelected(String accountNamePrefix) {
                String accountName = accountNamePrefix;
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
            public void onSyncBusy(boolean restoring) {
                // Each call counts one downloaded record against the total set earlier by
                // onProgress.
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
                // A null message keeps the current text while the bar jumps to 100.
                publishProgress(null, 100);
            }

            @Override
            public void onSyncFinished() {
                publishProgress("Finished", 100);
            }

            @Override
            public void onSyncFailed(Exception e) {
                // Reported only when no higher-priority branch in onPostExecute applies, as a
                // retry dialog that quotes the message.
                error = e;
            }

            @Override
            public void onNoNetwork() {
                needsPermission = true;
            }

            @Override
            public void onNoAccount() {
                incompleteSetup = true;
            }

            @Override
            public void onAuthRequired(@NonNull Intent intent) {
                // onPostExecute launches this intent ahead of every branch except the no-internet
                // one.
                authIntent = intent;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onFilesListed(List<File> appFolders) {
                SyncTask.this.appFolders = appFolders;
            }

            @Override
            public void onRestoreFailed(Exception error) {
                //Nothing to do
            }

            @Override
            public void onRestoreFinished() {
                //Nothing to do
            }
        };
        // Only state set by the callback is read afterwards; onPostExecute runs on the main thread
        // once doInBackground returns, and AsyncTask makes those field writes visible there.
        controller.sync(driveAccountId, callback);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any exception from dismissing the dialog is printed and ignored, so the result handling
        // below still runs.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Branch order sets the priority. No internet comes first, then auth, incomplete setup,
        // missing permission and listed folders. The existing-data prompt follows, then the error,
        // and success comes last. Only the first matching branch runs.
        if (hasNoInternet) {
            showFailedMessageWithRetry(mContext.getString(R.string.msg_internet_connection_is_required),
                    null);
        } else if (authIntent != null) {
            // The auth result is delivered to the activity's onActivityResult with this request
            // code; this task does no more work.
            mContext.startActivityForResult(authIntent, 9006);
        } else if (incompleteSetup) {
            AppUtils.createAlertDialogBuilder(mContext)
                    .setTitle(R.string.title_sync_to_drive)
                    .setMessage(R.string.msg_sync_account_not_setup)
                    .setCancelable(false)
                    .setPositiveButton(R.string.title_google_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            setupAccount();
                        }
                    })
                    .setNegativeButton(R.string.title_cancel, cancelListener)
                    .create().show();
        } else if (needsPermission) {
            AppUtils.createAlertDialogBuilder(mContext)
                    .setTitle(R.string.title_sync_to_drive)
                    .setMessage(R.string.msg_sync_permission_required)
                    .setCancelable(false)
                    .setPositiveButton(R.string.permissions_grant_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // The grant result goes to the activity's permission callback with
                            // this request code; no sync is retried here.
                            ActivityCompat.requestPermissions(mContext, PermissionUtils.storagePermissions(), 9904);
                        }
                    })
                    .setNegativeButton(R.string.title_cancel, cancelListener)
                    .create().show();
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
                            // The chosen id becomes the session token and the folder id becomes
                            // the account id, which the new task reads in doInBackground.
                            AppPrefs.clearTrialState(mContext);

                            AppPrefs.setSessionToken(mContext, cloudAccountId);
                            AppPrefs.setAccountId(mContext, folder.getId());

                            SyncTask task = new SyncTask(
                                    mContext,
                                    callback
                            );
                            task.execute();
                        }

                        @Override
                        public void onCanceled() {
                            callback.onSyncNoNetwork();
                        }
                    });
        } else if (cannotSyncWithAccount) {
            // The stored session token is shown in the message as the account's email. Continue
            // hands the same listener to a restore.
            String email = AppPrefs.getSessionToken(mContext);

            AppUtils.createAlertDialogBuilder(mContext)
                    .setTitle("Existing Data Found")
                    .setCancelable(false)
                    .setMessage("Drive account of " + email + " has existing data. Do you want to restore from this account?")
                    .setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            startRestoreFromDrive(callback);
                        }
                    })
                    .setNegativeButton(R.string.title_cancel, cancelListener)
                    .create().show();
        } else if (error != null) {
            showFailedMessageWithRetry(mContext.getString(R.string.title_sync),
                    "An error was encountered: " + error.getMessage());
        } else {
            // Successfully synced data
            callback.onSyncDone(false);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the progress views exist before any
        // onProgressUpdate call.
        View content = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_progress_horizontal, null);
        progressBar = (ProgressBar) content.findViewById(R.id.progressBar);
        progressBarText = (TextView) content.findViewById(R.id.progressBarText);

        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(mContext).setView(content);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // values[0] must be a String or null, and values[1], when present, must be an Integer;
        // other types fail at these casts.
        String message = (String) values[0];
        if (message != null) {
            progressBarText.setText(message);
        }

        Integer progress = null;
        if (values.length > 1) {
            progress = (Integer) values[1];
        }

        if (progress != null) {
            // The first numeric update switches the bar out of indeterminate mode and it stays
            // determinate from then on.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }
}
