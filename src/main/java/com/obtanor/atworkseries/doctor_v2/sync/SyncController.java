/*
 * Runs Drive and Sheets based backup for an activity that must implement SyncListener: it keeps an
 * OAuth2 credential for the account name stored as the AppPrefs session token, builds both API
 * clients from it, and routes activity results for request codes 9006, 9901 and 9905. sync stores
 * the SyncCallback and checks account and storage permission before runSync asks
 * DriveHelper.checkRemoteState; only the onNoChange path goes on to runTransactionalSync, which
 * pulls when uploads are not allowed and then pushes, in one database transaction. restore clears
 * local data and pulls everything inside a transaction. The callback field is shared by these
 * steps, so sync or restore must set it before the private steps run.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.sheets.v4.Sheets;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SyncController {

    /**
     * Set by sync and restore and read by runSync, runTransactionalSync and pushChanges, so it
     * holds the callback of whichever of the two was called last.
     */
    private SyncCallback callback;
    /**
     * Null while no account name is stored; the Drive and Sheets builders receive it as is.
     */
    private GoogleAccountCredential credential;
    private Activity activity;

    /**
     * Events raised during sync and restore; note that onNoNetwork is also used when storage
     * permission or the stored account is missing.
     */
    public interface SyncCallback {


        void onNoAccount();
        void onNoNetwork();
        void onSyncPrepared();
        void onSyncFinished();
        void onRestoreFinished();
        void onSyncFailed(Exception e);
        void onRestoreFailed(Exception e);
        void onSyncBegin();
        void onSyncBusy(boolean isBusy);
        void onCancelled();
        void onProgress(int pc);
        void onRecordsCounted(int count);
        void onAccountSelected(String account);
        void onFilesListed(List<File> files);
        void onFileSynced(File file);
        void onSyncStarted(boolean canUpload);
        void onAuthRequired(Intent intent);
    }

    /**
     * The activity itself must implement this: create enforces it and onActivityResult casts to
     * it.
     */
    public interface SyncListener {
        void onSyncDone(boolean success);
        void onSyncNoNetwork();
        void onSyncNoAccount();
    }

    /**
     * Adds nothing to SyncTaskRestore.RestoreListener; startRestore takes this type.
     */
    public interface RestoreSyncListener extends SyncTaskRestore.RestoreListener {
    }

    /**
     * Used both by AccountChooser for the picker and by buildCredential, so both credentials
     * request the same scopes.
     */
    public static final String[] SCOPES = {
            "https://www.googleapis.com/auth/spreadsheets.readonly",
            "https://www.googleapis.com/auth/drive",
            "https://www.googleapis.com/auth/drive.file",
            "https://www.googleapis.com/auth/drive.appdata",
            "https://www.googleapis.com/auth/drive.metadata"};

    /**
     * Returns null when no account name is stored; otherwise a credential with exponential
     * backoff, bound to that account.
     */
    public static GoogleAccountCredential buildCredential(Context context) {

        String accountName =  AppPrefs.getSessionToken(context);
        if (accountName == null) {
            return null;
        }

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        credential.setSelectedAccountName(accountName);

        return credential;


    }

    /**
     * Failing fast here guarantees that the later casts of activity to SyncListener in
     * onActivityResult succeed.
     */
    public static SyncController create(Activity activity) {
        if (!(activity instanceof SyncListener)) {
            throw new RuntimeException("Activity does not implement SyncTask.OnSyncListener interface");
        }

        SyncController controller = new SyncController(activity);
        return controller;

    }

    private SyncController(Activity activity) {
        this.activity = activity;
        // The credential is built once here and rebuilt only after an account is picked under
        // request code 9905.
        initCredential();
    }

    private void initCredential() {
        credential = buildCredential(activity);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // On success the activity itself becomes the listener of a new sync task.
            case 9006:
                if (resultCode == Activity.RESULT_OK) {
                    startSyncTask((SyncListener) activity);
                }

                break;
            case 9901: // Google Play Services error dialog
                if (resultCode == Activity.RESULT_OK) {
                    // 9901 is the request code AccountChooser gives the Play services error
                    // dialog; a resolved error starts a SyncTask directly.
                    new SyncTask(activity, ((SyncListener) activity)).execute();
                }

                break;

            case 9905: // account chooser

                // Needs RESULT_OK and non-null extras; a result without an account name leaves the
                // stored token and credential unchanged.
                if (resultCode == Activity.RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String accountName = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {
                        // Storing the name first lets buildCredential, which reads this token,
                        // return a non-null credential on the next line.
                        AppPrefs.setSessionToken(activity, accountName);
                        credential = buildCredential(activity);
                        credential.setSelectedAccountName(accountName);
                        ((SyncListener) activity).onSyncNoAccount();

                    }
                }

                break;

        }


    }

    /**
     * Only menu_sync is handled, by showing a coming-soon dialog; any other item returns false so
     * the activity can handle it.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_sync:
                AppUtils.showComingSoonDialog(activity, activity.getString(R.string.title_sync));
                return true;
        }


        return false;
    }

    /**
     * The icon depends on purchase state only when an account is stored, yet the item is hidden in
     * every case; the method always returns true.
     */
    public boolean updateMenu(Menu menu) {
        MenuItem menuSync = menu.findItem(R.id.menu_sync);
        if (menuSync != null){

            if (AppPrefs.getSessionToken(activity) != null) {
                menuSync.setIcon(
                        AppPrefs.isPurchased(activity) ? R.drawable.ic_cloud_alert : R.drawable.ic_cloud_sync
                );

            }

            menuSync.setVisible(false);

        }
        return true;

    }

    public void startRestore(Activity activity, RestoreSyncListener listener) {
        new SyncTaskRestore(activity, listener).execute();
    }

    public void startSyncTask(SyncListener listener ) {
        new SyncTask( activity, listener).execute();
    }


// SYNC section ---------------------------------------------------------------------------

    private Drive createDriveService() {
        // Each call builds a new transport and client bound to the current credential and named
        // after the app.
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        return new Drive.Builder(transport, jsonFactory, credential)
                .setApplicationName( activity.getResources().getString(R.string.app_name))
                .build();

    }

    /**
     * Same setup as the Drive client, for the Sheets API.
     */
    private Sheets createSheetsService() {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        return new Sheets.Builder(transport, jsonFactory, credential)
                .setApplicationName( activity.getResources().getString(R.string.app_name))
                .build();

    }


    /**
     * Both checks run before any network work: no account reports onNoAccount, missing storage
     * permission reports onNoNetwork. runSync repeats them.
     */
    void sync(String prefix, SyncCallback callback) {

        this.callback = callback;
        String accountName = AppPrefs.getSessionToken(activity);

        if (accountName == null) {
            callback.onNoAccount();
            return;
        }
        if (!PermissionUtils.hasStoragePermissions(activity)) {
            callback.onNoNetwork();
            return;
        }

        runSync(prefix);
    }


    /**
     * Wipes local data and then pulls everything from the cloud inside one database transaction
     * that endTransaction in finally commits or rolls back.
     */
    void restore(SyncCallback callback) {
        this.callback = callback;
        AppDatabase database = AppDatabase.getInstance(activity);
        try {
            database.getDatabase().beginTransaction();
            DriveHelper helper = DriveHelper.create(activity, createDriveService(), createSheetsService(), callback);

            // Reset, folder deletion and trial reset all happen before the pull; the directory
            // removal is on disk and is not undone by a rollback.
            database.resetDatabase(true);
            FileUtils.deleteDirectory(AppUtils.getCompanyDir(activity, database.getDefaultCompanyId()));
            AppPrefs.clearTrialState(activity);

            // The true flag is passed only here; pullChanges passes false.
            helper.syncAll(database, true);

            // onRestoreFinished is raised before the transaction is marked successful; the trial
            // state is then cleared again and a new start time recorded.
            callback.onRestoreFinished();
            database.getDatabase().setTransactionSuccessful();
            AppPrefs.clearTrialState(activity);
            AppPrefs.setTrialStartTime(activity);
        } catch (UserRecoverableAuthIOException e) {
                // The recovery intent goes to the caller while the transaction ends unsuccessful,
                // rolling back the reset.
                callback.onAuthRequired(e.getIntent());
        } catch (IOException e) {
            e.printStackTrace();
            callback.onRestoreFailed(e);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onRestoreFailed(e);
        } finally {
            try {
                // Errors here are only printed, so they cannot replace the outcome already
                // reported.
                database.getDatabase().endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }




    private void runSync(String prefix) {

        try {

            // Repeats the checks in sync, but here both failures report onNoNetwork.
            if (!PermissionUtils.hasStoragePermissions(activity)) {
                callback.onNoNetwork();
                return;
            }

            if (AppPrefs.getSessionToken(activity) == null) {
                callback.onNoNetwork();
                return;
            }

            final DriveHelper helper = DriveHelper.create(
                    activity,
                    createDriveService(),
                    createSheetsService(),
                    callback
            );

            final AppDatabase database = AppDatabase.getInstance(activity.getApplicationContext());

            // The session token, that is the account name, is what onAccountSelected receives.
            String companyIdToSync = AppPrefs.getSessionToken(activity);
            callback.onAccountSelected(companyIdToSync);

        // Only onNoChange leads to the database sync; the other two callbacks just forward to the
        // SyncCallback.
        helper.checkRemoteState(database, prefix, new DriveHelper.SyncCallback() {
            @Override
            public void onNoChange(final boolean canUpload) {

                runTransactionalSync(helper, database, canUpload);
            }

            @Override
            public void onCloudStateChanged(boolean canUpload) {
                callback.onSyncStarted(canUpload);
            }

            @Override
            public void onAppFoldersListed(List<File> files) {
                callback.onFilesListed(files);
            }
        });
        } catch (UserRecoverableAuthIOException e) {
                    callback.onAuthRequired(e.getIntent());
        } catch (GoogleJsonResponseException e) {
            // Prefers the message from the response details and falls back to the exception
            // message.
            String message = e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage();
            callback.onSyncFailed(new Exception(message));
        }
        catch (Exception e) {
                e.printStackTrace();
                callback.onSyncFailed(e);
            }


    }

    /**
     * Pull (only when canUpload is false) and push share one transaction. An IOException rolls
     * both back and is reported through onAuthRequired or onSyncFailed.
     */
    private void runTransactionalSync(DriveHelper helper, AppDatabase database, boolean canUpload) {
        try {
            Log.v("SyncService", "Sync - starting the sync..");
            callback.onSyncBegin();

            // The transaction begins before the pull so that pull and push commit or roll back
            // together.
            database.getDatabase().beginTransaction();
            if (!canUpload) {
                pullChanges(helper, database);

            }
            pushChanges(helper, database, canUpload);
            database.getDatabase().setTransactionSuccessful();
            // Reached only after pull and push succeed: records the trial start time and clears
            // the purchased flag before reporting success.
            AppPrefs.setTrialStartTime(activity);
            AppPrefs.setPurchased(activity, false);
            callback.onSyncFinished();
            Log.v("SyncService", "Sync - all done!");

        } catch (UserRecoverableAuthIOException e) {
            callback.onAuthRequired(e.getIntent());
        } catch (IOException e) {
            e.printStackTrace();
            callback.onSyncFailed(e);
        } finally {
            try {
                database.getDatabase().endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private void pullChanges(DriveHelper helper, AppDatabase database) throws IOException {

        helper.syncAll(database, false);

    }


    /**
     * canUpload selects which records getAllItems returns. Remote ids come in one batch and are
     * paired by index: with 3 records where the second has no parent id, ids[0] and ids[2] are
     * used and ids[1] is left unused.
     */
    private void pushChanges(DriveHelper helper, AppDatabase database, boolean canUpload) throws IOException {

        List<DataRecord> dataRecords = database.getAllItems(canUpload);
        callback.onRecordsCounted(dataRecords.size());
        Log.v("SyncService", "Sync - syncing OUT " + dataRecords.size() + " records");

        List<String> ids = helper.generateRemoteIds(dataRecords.size());

        for (int i = 0; i < dataRecords.size(); i++) {
            DataRecord r = dataRecords.get(i);
            Log.v("SyncService", "  out - " + r.getTypeName() + " " + r.getParentId() + " " + r.getFileName());
            String exId = r.getParentId();
            if (exId == null) {
                Log.v("SyncService", "  out - failed no externalid - " + r.getTypeName());
                continue;
            }
            helper.uploadEntity(database, r, ids.get(i));
            // Each record is marked synced right after its own upload, before the next one starts.
            database.markSynced(r);
            // A record marked deleted is removed locally, by kind and id, once uploaded.
            if (r.isDeleted()) {
                database.deleteById2(r.getKind(), r.getId());
            }

        }

    }


}
