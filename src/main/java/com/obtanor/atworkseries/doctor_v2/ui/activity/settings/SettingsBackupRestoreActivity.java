/*
 * Runs the backup and restore settings screen: a toolbar and three tappable rows start a backup,
 * start a restore, or open a help page in a browser. Backup and restore first check storage
 * permissions, and request them if missing; the permission result re-enters the same flow through
 * request codes 1 and 2. Backups go through BackupUtils with the activity's database and company
 * fields, and a callback then shows a success or failure dialog. Restores come either from files
 * found in the app folder and the doc folder, or from a file picked in the system picker (request
 * code 3), which is first copied, confirmed and covered by a safety backup before restoreBackup
 * runs. The backupFiles field is shared by listBackupFiles callers and BackupSelectionAdapter, so
 * the field must be reassigned before the adapter is refreshed.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.GetFileAttachmentTask;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.BackupUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import com.obtanor.atworkseries.doctor_v2.utils.FilePicker;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class SettingsBackupRestoreActivity extends BaseCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    // The list of files we found on the device
    private File[] backupFiles;

    // An adapter showing the backups to be displayed in a list
    private BackupSelectionAdapter backupAdapter;

    /**
     * Created in onCreate and handed every activity result first, so it must exist before
     * onActivityResult can run.
     */
    private FilePicker resultDispatcher;

    /**
     * Gathers candidate backups from the app folder and, if it exists, the doc folder, and returns
     * them newest first.
     */
    private File[] listBackupFiles() {
        // A file is kept if any pattern matches: one or two characters after V then a dash (for
        // example "V7-name.zip" or "V10-name"), or the "_RESTORE_V" prefix used by the pre-restore
        // safety backup further down.
        WildcardFileFilter fileFilter = new WildcardFileFilter(new String[]{"V?-*.zip", "V?-*", "V??-*.zip", "V??-*", "_RESTORE_V*"});
        // A null directory filter means Commons IO does not descend into subfolders, so only files
        // directly inside each folder are listed.
        Collection items = FileUtils.listFiles(AppUtils.getAppFolder(this), fileFilter, null);

        File docFolderFile = AppUtils.getDocAtWorkFolder();
        if (docFolderFile.exists()) {
            items.addAll(FileUtils.listFiles(docFolderFile, fileFilter, null));
        }
        File[] backupFiles = (File[]) items.toArray(new File[0]);

        // LastModifiedFileComparator.LASTMODIFIED_REVERSE sorts newest first
        Arrays.sort(backupFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

        return backupFiles;
    }

    /**
     * Only storage permissions decide the result; any other permission in the arrays is ignored,
     * and empty arrays yield true because the loop never runs.
     */
    private boolean allPermissionsGranted(String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (Arrays.asList(PermissionUtils.storagePermissions()).contains(permission) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        return allGranted;
    }

    /**
     * Opens an email with the backup attached, addressed to the value of company.getEmail() and
     * titled with the backup title plus the current date and time in the default locale format.
     */
    private void shareBackup(File backupFile) {
        String supportEmail = company.getEmail();

        String title = getString(R.string.title_backup) + " - " + DateFormat.getDateTimeInstance().format(new Date());
        EmailUtils.sendMultipartEmail(this, new String[]{supportEmail}, null, null, title, null, Arrays.asList(backupFile.getPath()), false, "Send backup", null);
    }

    // Reload the doctor record in the background
    private void reloadInBackground() {
        // Reassigns the company field from the database on a worker thread, showing the
        // indeterminate progress indicator from onPreExecute until onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                company = database.getCompany(company.getId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                setProgressBarIndeterminateVisibility(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }
        }.execute();
    }

    // Show backups that were saved on this device
    private void showDeviceBackups() {
        // Reassigns backupFiles as a side effect, which the new adapter then reads.
        backupAdapter = loadBackupSelectionAdapter();

        // A one-element array lets the anonymous click listener write the chosen row, since a
        // local captured by it must be effectively final.
        final int[] selectedItem = {0};
        AppUtils.createAlertDialogBuilder(this).
                setTitle(R.string.title_backups_saved_on_this_device).
                setSingleChoiceItems(backupAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedItem[0] = which;
                    }
                }).
                setNegativeButton(R.string.done, null).
                create().
                show();
    }


    // Backup both the database and associated files
    private void backupWithFiles() {
        // Prefills the name field with the last name saved in AppPrefs; the hint marks the name as
        // optional, so an empty string is passed on as is.
        View v = LayoutInflater.from(this).inflate(R.layout.fragment_edit_text, null);
        final EditText input = (EditText) v.findViewById(R.id.edit_text);
        input.setHint(R.string.title_optional);
        input.setText(AppPrefs.getUserName(this));

        final Context owner = this;

        AppUtils.createAlertDialogBuilder(this).
                setTitle(getString(R.string.title_enter_backup_name)).
                setView(v).
                setNegativeButton(R.string.title_cancel, null).
                setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final String backupName = input.getText().toString();

                        // Remember the entered name so it is prefilled next time
                        AppPrefs.setUserName(owner, backupName);

                        // backupAll is the variant that includes attached files; the callback
                        // reports a null file on failure, which picks the failure dialog.
                        BackupUtils.create(owner, database, company).backupAll(backupName, new BackupUtils.BackupCallback() {
                            @Override
                            public void onBackupFinished(File backupFile) {
                                if (backupFile == null) {
                                    showBackupFailed();
                                } else {
                                    showBackupSucceeded(backupFile);
                                }
                            }
                        });
                    }
                }).
                create().
                show();
    }

    /**
     * Same name prompt as backupWithFiles, but calls backupSingle for a database-only backup.
     */
    private void backupDatabaseOnly() {
        View v = LayoutInflater.from(this).inflate(R.layout.fragment_edit_text, null);
        final EditText input = (EditText) v.findViewById(R.id.edit_text);
        input.setHint(R.string.title_optional);
        input.setText(AppPrefs.getUserName(this));

        final Context owner = this;

        AppUtils.createAlertDialogBuilder(this).
                setTitle(getString(R.string.title_enter_backup_name)).
                setView(v).
                setNegativeButton(R.string.title_cancel, null).
                setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String backupName = input.getText().toString();

                        // Remember the entered name so it is prefilled next time
                        AppPrefs.setUserName(owner, backupName);

                        BackupUtils.create(owner, database, company).backupSingle(backupName, new BackupUtils.BackupCallback() {
                            @Override
                            public void onBackupFinished(File backupFile) {
                                if (backupFile == null) {
                                    showBackupFailed();
                                } else {
                                    showBackupSucceeded(backupFile);
                                }
                            }
                        });
                    }
                }).
                create().
                show();
    }


    /**
     * A dialog needs a live window, so while the activity is finishing the message falls back to a
     * short toast.
     */
    private void showBackupFailed() {
        if (!isFinishing()) {
            AppUtils.createAlertDialogBuilder(this).
                    setTitle(R.string.title_backup).
                    setMessage(R.string.msg_backup_failed).
                    create().
                    show();
        } else {
            AppUtils.showShortToast(this, getString(R.string.msg_backup_failed));
        }
    }

    /**
     * On success the dialog shows the backup path and offers a share button that emails the file;
     * while finishing, a toast shows the same message instead.
     */
    private void showBackupSucceeded(final File backupFile) {
        if (!isFinishing()) {
            AppUtils.createAlertDialogBuilder(this).
                    setTitle(R.string.title_backup).
                    setPositiveButton(R.string.title_share, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareBackup(backupFile);
                        }
                    }).
                    setNegativeButton(R.string.done, null).
                    setMessage(getString(R.string.msg_backup_successful, backupFile.getPath())).
                    create().
                    show();
        } else {
            AppUtils.showShortToast(this, getString(R.string.msg_backup_successful, backupFile.getPath()));
        }
    }


    /**
     * Shown after request code 1 is denied; granting again reuses code 1, so a grant lands back in
     * showBackupOptions.
     */
    private void showPermissionRationale() {
        AppUtils.
                createAlertDialogBuilder(this).
                setTitle(getString(R.string.title_cannot_continue)).
                setMessage(getString(R.string.msg_sync_permission_required)).
                setNegativeButton(R.string.title_cancel, null).
                setPositiveButton(R.string.permissions_grant_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SettingsBackupRestoreActivity.this, PermissionUtils.storagePermissions(), 1);
                    }
                }).
                create().
                show();
    }

    /**
     * Inflates the per-backup actions menu anchored at the tapped overflow view; returning false
     * from the listener leaves the click unconsumed.
     */
    private void showBackupItemMenu(Context context, final File file, View view) {
        PopupMenu popup = new PopupMenu(context, view);
        Menu m = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_list_backup_actions, m);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_delete:
                        confirmDeleteBackup(file);
                        break;

                    case R.id.menu_share:
                        // After sharing, control falls through to default, which only breaks.
                        shareBackup(file);

                    default:
                        break;
                }

                return false;
            }
        });
        popup.show();
    }


    /**
     * Builds a fresh adapter from listBackupFiles, so the list reflects the folders at the moment
     * the picker opens.
     */
    private void showRestorePicker() {

        final ListAdapter adapter = createBackupListAdapter();

        // Create a list of backups to restore
        AppUtils.createAlertDialogBuilder(SettingsBackupRestoreActivity.this).
                setTitle(R.string.title_select_backup_to_restore).
                setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // The picker is dismissed before the confirmation appears; the chosen
                        // position is captured as which and resolved to a File only when the user
                        // confirms.
                        dialog.dismiss();
                        AppUtils.createAlertDialogBuilder(SettingsBackupRestoreActivity.this).
                                setTitle(getString(R.string.title_restore)).
                                setMessage(R.string.msg_confirm_restore_backup).
                                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        File file = (File) adapter.getItem(which);
                                        restoreBackup(file);
                                    }
                                }).
                                setNegativeButton(R.string.title_cancel, null).
                                create().
                                show();
                    }
                }).
                setNegativeButton(R.string.title_cancel, null).
                setNeutralButton(R.string.title_find_my_backup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");

                        // Starting the picker only when some activity resolves the intent avoids
                        // ActivityNotFoundException on devices with no handler.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            SettingsBackupRestoreActivity.this.startActivityForResult(intent, 3);
                        }
                    }
                }).
                create().
                show();
    }

    /**
     * Package-visible and final so the nested restore callbacks can call it through their activity
     * reference; onInvalidFile and onRestoreFinished each end in an OK-only dialog.
     */
    final void restoreBackup(File file) {
        // The open database is closed by the restore task only once a valid backup is about to
        // replace it; restoreFromFile then opens the restored file.
        BackupUtils.create(SettingsBackupRestoreActivity.this, database, company).restore(file, new BackupUtils.RestoreCallback() {
            @Override
            public void onInvalidFile() {
                AppUtils.createAlertDialogBuilder(SettingsBackupRestoreActivity.this).
                        setTitle(R.string.title_failed).
                        setMessage(R.string.msg_backup_file_is_not_valid).
                        setPositiveButton(R.string.title_ok, null).
                        create().
                        show();
            }

            @Override
            public void onRestoreFinished(Boolean success) {
                // A true success picks the restored message and false picks the failed one;
                // unboxing means a null Boolean would throw here.
                String message = success ? getString(R.string.msg_backup_was_restored) : getString(R.string.msg_restore_backup_failed);
                AppUtils.createAlertDialogBuilder(SettingsBackupRestoreActivity.this).
                        setTitle(R.string.title_restore).
                        setMessage(message).
                        setPositiveButton(R.string.title_ok, null).
                        create().
                        show();
            }
        });
    }

    /**
     * Only reachable from a row of the device backups dialog, so backupAdapter has been set by
     * showDeviceBackups by the time the delete runs.
     */
    private void confirmDeleteBackup(final File file) {
        final Context context = this;
        AppUtils.createAlertDialogBuilder(this).
                setTitle(R.string.title_delete).
                setMessage(R.string.msg_are_you_sure).
                setNegativeButton(R.string.title_cancel, null).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // forceDelete throws IOException when the file cannot be removed,
                            // which skips the refresh and shows the failure toast instead.
                            FileUtils.forceDelete(file);

                            // Reload the list shown in the device backups dialog
                            backupFiles = listBackupFiles();
                            // Must come after backupFiles is reassigned, because the adapter reads
                            // that field in getCount and getView; refreshing first would redraw
                            // the old list.
                            backupAdapter.refresh();

                            AppUtils.showShortToast(context, getString(R.string.msg_success_deleted));
                        } catch (IOException e) {
                            e.printStackTrace();
                            AppUtils.showShortToast(context, getString(R.string.msg_failed_to_delete));
                        }
                    }
                }).
                create().
                show();
    }

    /**
     * Without storage permission this only requests it with code 1; onRequestPermissionsResult
     * calls back in here once it is granted.
     */
    private void showBackupOptions() {
        if (!PermissionUtils.hasStoragePermissions(this)) {
            ActivityCompat.requestPermissions(this, PermissionUtils.storagePermissions(), 1);
        } else {
            String[] backupOptions = {
                    getString(R.string.title_backup_database_only),
                    getString(R.string.title_backup_database_and_files)
            };

            AppUtils.createAlertDialogBuilder(this).
                    setTitle(R.string.title_backup).
                    setItems(backupOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positions follow the backupOptions array: 0 is database only, 1 is
                            // database and files.
                            switch (which) {
                                case 0: // Backup database only
                                    backupDatabaseOnly();
                                    break;
                                case 1: // Backup database and files
                                    backupWithFiles();
                                    break;
                            }
                        }
                    }).
                    setPositiveButton("Show device backups", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDeviceBackups();
                        }
                    }).
                    create().
                    show();
        }
    }


    /**
     * Uses request code 2; on grant onRequestPermissionsResult calls this again, and on denial
     * nothing further happens.
     */
    private void startRestore() {
        if (!PermissionUtils.hasStoragePermissions(this)) {
            ActivityCompat.requestPermissions(this, PermissionUtils.storagePermissions(), 2);
        } else {
            showRestorePicker();
        }
    }

    /**
     * Hands the picked content URI to GetFileAttachmentTask together with its options; when the
     * file is ready, AttachmentRestoreCallback continues the restore.
     */
    private void importBackupFromIntent(Intent data) {
        new GetFileAttachmentTask(this, data.getData(), true, "BACKUP_", false,
                new AttachmentRestoreCallback(this, this)).execute();
    }

    /**
     * The anonymous adapter keeps its own snapshot of the listing in files, unlike
     * BackupSelectionAdapter, which reads the backupFiles field each time.
     */
    private ListAdapter createBackupListAdapter() {
        final File[] files = listBackupFiles();
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public File getItem(int position) {
                return files[position];
            }

            @Override
            public int getCount() {
                return files.length;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every position and convertView is not reused; the
                // subtitle shows the modified time and formatted size.
                View v = LayoutInflater.from(SettingsBackupRestoreActivity.this).inflate(R.layout.list_item_backup, null);
                TextView title = (TextView) v.findViewById(R.id.backup_filename);
                TextView subTitle = (TextView) v.findViewById(R.id.backup_size);
                File backupFile = files[position];
                title.setText(backupFile.getName());
                subTitle.setText(AppUtils.formatDateTime(company, backupFile.lastModified()) + " (" + AppUtils.formatFileSize(backupFile.length()) + ")");

                return v;
            }
        };
        return baseAdapter;
    }

    // Load potential backups
    private BackupSelectionAdapter loadBackupSelectionAdapter() {
        backupFiles = listBackupFiles();
        return new BackupSelectionAdapter();
    }

    /**
     * Every result is passed to resultDispatcher first; only a successful request code 3, the
     * system file picker, starts an import here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultDispatcher.onPickResult(requestCode, resultCode, data);

        if (requestCode == 3
                && resultCode == RESULT_OK) {
            importBackupFromIntent(data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.pref_data_backup:

                // The backup options open only when the license key or the account key check
                // passes; otherwise the feature gate for backup is shown.
                if (!AppPrefs.checkLicenseKey(this) && !AppPrefs.checkAccountKey(this)) {
                    AppUtils.showFeatureGate(this, getString(R.string.title_backup), null);
                } else {
                    showBackupOptions();
                }

                break;


            case R.id.pref_data_restore:
                startRestore();
                break;

            case R.id.pref_data_backup_restore_help:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/backup-help"));
                startActivity(browserIntent);
                break;

            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_backuprestore);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.setTitle(R.string.title_settings);

            ThemeUtils.setStatusBarColorRes(this, R.color.colorPrimaryDark);
        }

        // Registers this activity on the shared preferences; onSharedPreferenceChanged has an
        // empty body.
        preferences.registerOnSharedPreferenceChangeListener(this);

        findViewById(R.id.pref_data_backup).setOnClickListener(this);
        findViewById(R.id.pref_data_restore).setOnClickListener(this);
        findViewById(R.id.pref_data_backup_restore_help).setOnClickListener(this);

        resultDispatcher = FilePicker.forActivity(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 comes from the backup flow and code 2 from the restore flow; any other code is
        // ignored.
        switch (requestCode) {
            case 1:
                if (allPermissionsGranted(permissions, grantResults)) {
                    showBackupOptions();
                } else {
                    showPermissionRationale();
                }
                break;

            case 2:
                if (allPermissionsGranted(permissions, grantResults)) {
                    startRestore();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The company record is refreshed each time the screen returns to the foreground, so
        // backups started later use the reloaded value.
        reloadInBackground();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Lists the device backups with an overflow button per row, reading the outer backupFiles
     * field on each call so refresh shows whatever was last assigned there.
     */
    private class BackupSelectionAdapter extends BaseAdapter {
        public void refresh() {
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return backupFiles.length;
        }

        @Override
        public File getItem(int position) {
            return backupFiles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = SettingsBackupRestoreActivity.this;
            // Inflates a fresh row each time, so the overflow listener always captures the file at
            // this position.
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_backup_selection, null);
            TextView title = (TextView) v.findViewById(R.id.backup_filename);
            TextView subTitle = (TextView) v.findViewById(R.id.backup_size);
            final File backupFile = backupFiles[position];
            title.setText(backupFile.getName());
            subTitle.setText(AppUtils.formatDateTime(company, backupFile.lastModified()) + " (" + AppUtils.formatFileSize(backupFile.length()) + ")");

            View btnOverflow = v.findViewById(R.id.btn_overflow);
            btnOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBackupItemMenu(context, backupFile, view);
                }
            });
            return v;
        }
    }

    /**
     * Receives the file prepared by GetFileAttachmentTask, restores its given name, asks for
     * confirmation, then chains a safety backup and the restore.
     */
    class AttachmentRestoreCallback implements GetFileAttachmentTask.OnFileReadyListener {
        final Context context;
        final SettingsBackupRestoreActivity activity;

        AttachmentRestoreCallback(SettingsBackupRestoreActivity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        @Override
        public void onFileReady(Uri uri, String filename, long length) {
            try {
                // Treats the URI path as a local file path; the prepared copy sits beside where
                // the renamed copy will go.
                File backupFile = new File(uri.getPath());
                File parentFolder = backupFile.getParentFile();
                // getName strips any directory parts from filename, so only its last segment is
                // used in the parent folder.
                File renamed = new File(parentFolder, new File(filename).getName());
                // Copies only when the names differ and the new path stays directly in the same
                // folder; for example a file stored as a.tmp with filename "V7-name.zip" is copied
                // to V7-name.zip next to it, while a name of ".." resolves outside the folder and
                // the original file is kept.
                if (!backupFile.getName().equals(renamed.getName())
                        && isDirectChild(parentFolder, renamed)) {
                    // Copy the file so it carries the original file name
                    FileUtils.copyFile(backupFile, renamed);
                    backupFile = renamed;
                }

                // Not cancelable, so the dialog closes only through yes or cancel; yes hands the
                // possibly renamed file to RestoreConfirmListener.
                AppUtils.createAlertDialogBuilder(context).
                        setTitle(activity.getString(R.string.title_restore)).
                        setMessage(R.string.msg_confirm_restore_backup).
                        setCancelable(false).
                        setPositiveButton(R.string.yes, new RestoreConfirmListener(this, backupFile)).
                        setNegativeButton(R.string.title_cancel, null).
                        create().
                        show();

            } catch (IOException e) {
                e.printStackTrace();
                AppUtils.showShortToast(context, activity.getString(R.string.msg_restore_backup_failed));
            }
        }

        /**
         * Compares canonical paths so that "." and ".." segments and symbolic links are resolved;
         * a null folder is treated as the current working directory.
         */
        private boolean isDirectChild(File folder, File child) throws IOException {
            File base = (folder != null ? folder : new File("")).getCanonicalFile();
            File parent = child.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        }

        /**
         * On yes, takes a safety backup of the current data and only then restores the chosen
         * file.
         */
        class RestoreConfirmListener implements DialogInterface.OnClickListener {
            final AttachmentRestoreCallback attachmentCallback;
            final File backupFile;

            RestoreConfirmListener(AttachmentRestoreCallback attachmentCallback, File backupFile) {
                this.attachmentCallback = attachmentCallback;
                this.backupFile = backupFile;
            }

            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Create a backup before we overwrite the data
                final String backupFilename = "_RESTORE_V7-" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".db ";

                // The safety backup's name starts with "_RESTORE_V", which the listBackupFiles
                // patterns match, so it appears later among the backups that can be restored.
                BackupUtils.create(attachmentCallback.context, attachmentCallback.activity.database, attachmentCallback.activity.company).backupWithOptions(backupFilename, true, true, new PreRestoreBackupCallback(this));

            }

            /**
             * Sequences the restore after the safety backup, since restoreBackup runs only from
             * this callback.
             */
            class PreRestoreBackupCallback implements BackupUtils.BackupCallback {
                final RestoreConfirmListener restoreListener;

                PreRestoreBackupCallback(RestoreConfirmListener restoreListener) {
                    this.restoreListener = restoreListener;
                }

                @Override
                public void onBackupFinished(File backupFile) {
                    AppUtils.showLongToast(attachmentCallback.context, "A backup was created before this restore.");
                    // Restores the file held by the listener through the activity's restoreBackup,
                    // which then shows its own result dialog.
                    restoreListener.attachmentCallback.activity.restoreBackup(restoreListener.backupFile);
                }
            }
        }
    }
}
