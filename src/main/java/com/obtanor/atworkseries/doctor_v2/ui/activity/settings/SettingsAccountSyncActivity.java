/*
 * Settings screen for the sync account: it shows the stored account, a last-sync line, and the
 * sync-now and restore rows, which are hidden when no session token is stored. Every redraw goes
 * through RefreshTask, which reloads the company record on a worker thread and then updates the
 * views on the main thread. A refresh is started on resume, on any preference change with a key,
 * and after a sync finishes. Clicks are routed to SyncController, which also receives activity
 * results and reports back through the SyncListener callbacks.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.settings.LabelValuePreference;
import com.obtanor.atworkseries.doctor_v2.sync.SyncController;
import com.obtanor.atworkseries.doctor_v2.sync.SyncTaskAccount;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.GoogleAccountDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;
import com.yarolegovich.mp.MaterialPreferenceScreen;

import java.util.Date;

public class SettingsAccountSyncActivity extends BaseCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, SyncController.SyncListener {
    private LabelValuePreference accountPreference;
    private View resetFromDriveView;
    private SyncController syncManager;
    private LabelValuePreference syncPreference;

    /**
     * Replaces the activity's company with a fresh copy from the database before redrawing,
     * because updateLastSyncText passes that company to the date and time formatters.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {
        RefreshTask() {
        }

        protected Void doInBackground(Void... params) {
            Company company = SettingsAccountSyncActivity.this.database.getCompany(SettingsAccountSyncActivity.this.company.getId());
            SettingsAccountSyncActivity.this.company = company;
            return null;
        }

        /**
         * The progress indicator turned on here is turned off again in onPostExecute, once the
         * views are redrawn.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            SettingsAccountSyncActivity.this.setProgressBarIndeterminateVisibility(true);
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SettingsAccountSyncActivity.this.updateLastSyncText();
            SettingsAccountSyncActivity.this.updateAccountViews();
            SettingsAccountSyncActivity.this.setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Every result is passed on to the sync controller, whatever its request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.syncManager.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call comes before
        // the layout is set.
        requestWindowFeature(5);
        setContentView(R.layout.activity_settings_accountsync);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.title_settings);
            ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
        }
        // Registered here and unregistered in onDestroy; each change with a non-null key starts a
        // new RefreshTask.
        this.preferences.registerOnSharedPreferenceChangeListener(this);
        this.accountPreference = (LabelValuePreference) findViewById(R.id.pref_sync_account);
        this.accountPreference.setOnClickListener(this);
        this.syncPreference = (LabelValuePreference) findViewById(R.id.pref_sync_now);
        this.syncPreference.setOnClickListener(this);
        this.resetFromDriveView = findViewById(R.id.pref_sync_reset_from_drive);
        this.resetFromDriveView.setOnClickListener(this);
        // Created only after the views are bound; onActivityResult, syncNow and restoreFromDrive
        // all use this field without a null check.
        this.syncManager = SyncController.create(this);
    }

    protected void onResume() {
        super.onResume();
        refreshSyncStatus();
    }

    protected void onDestroy() {
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key is ignored, so only changes to a named preference cause a refresh.
        if (key != null) {
            refreshSyncStatus();
        }
    }

    /**
     * The finished toast and the refresh happen whether or not withError is true.
     */
    public void onSyncDone(boolean withError) {
        AppUtils.showShortToast((Activity) this, getString(R.string.msg_sync_finished));
        refreshSyncStatus();
    }

    public void onSyncNoAccount() {
        // Shows whatever session token is stored, which chooseAccount treats as possibly null.
        this.accountPreference.setValue(AppPrefs.getSessionToken(this));
    }

    public void onSyncNoNetwork() {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pref_sync_account:
                chooseAccount();
                return;
            case R.id.pref_sync_now:
                syncNow();
                return;
            case R.id.pref_sync_reset_from_drive:
                restoreFromDrive();
                return;
            default:
                return;
        }
    }

    private void chooseAccount() {
        String account = AppPrefs.getSessionToken(this);
        // Without a stored token the account task is started; otherwise the sign-out dialog opens,
        // and its listener only blanks the account row without hiding the sync rows itself.
        if (account == null) {
            new SyncTaskAccount(this).execute(new Void[0]);
        } else {
            GoogleAccountDialog.newInstance(new GoogleAccountDialog.SignOutListener() {
                public void onSignOut() {
                    SettingsAccountSyncActivity.this.accountPreference.setValue("");
                }
            }).showIn(getSupportFragmentManager());
        }
    }

    private void updateLastSyncText() {
        String accountName = AppPrefs.getSessionToken(this);
        this.accountPreference.setValue(accountName);
        // The time shown as the last sync comes from the trial start time preference. A value of 0
        // or less yields an empty line; any positive value gives "Last sync: " followed by the
        // date and time in the company's formats.
        long trialstartTime = AppPrefs.getTrialStartTime(this);
        Date lastSyncDate = new Date(trialstartTime);
        String sDate = AppUtils.formatDateShort(this.company, lastSyncDate);
        String sTime = AppUtils.formatTime(this.company, lastSyncDate);
        if (trialstartTime > 0) {
            sDate = "Last sync: " + sDate + " " + sTime;
        } else {
            sDate = "";
        }
        this.syncPreference.setValue(sDate);
    }

    private void syncNow() {
        this.syncManager.startSyncTask(this);
    }

    private void restoreFromDrive() {
        // The outcome is reported only as a toast; on failure the exception message is inserted
        // into the restore-failed string.
        this.syncManager.startRestore(this, new SyncController.RestoreSyncListener() {
            public void onFailure(Exception exception) {
                AppUtils.showShortToast((Activity) SettingsAccountSyncActivity.this, SettingsAccountSyncActivity.this.getString(R.string.msg_restore_drive_failed, new Object[]{exception.getMessage()}));
            }

            public void onSuccess() {
                AppUtils.showShortToast((Activity) SettingsAccountSyncActivity.this, SettingsAccountSyncActivity.this.getString(R.string.msg_restore_drive_finished));
            }
        });
    }

    /**
     * Each call starts a new task; nothing here checks whether an earlier refresh is still
     * running.
     */
    private void refreshSyncStatus() {
        new RefreshTask().execute(new Void[0]);
    }

    private void updateAccountViews() {
        MaterialPreferenceScreen preferenceScreen = (MaterialPreferenceScreen) findViewById(R.id.preference_screen);
        // A blank or missing token hides the sync-now and restore rows (8 removes them from the
        // layout); any other token shows them (0).
        boolean value = !AppUtils.isBlank(AppPrefs.getSessionToken(this));
        this.syncPreference.setVisibility(value ? 0 : 8);
        this.resetFromDriveView.setVisibility(value ? 0 : 8);
    }
}
