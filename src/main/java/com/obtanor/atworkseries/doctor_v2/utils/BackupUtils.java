/*
 * Creates and restores backups of the app's data through AsyncTasks that do the file work off the
 * UI thread and report back through callbacks. A backup either copies the exported database file
 * into the app folder or, for a full backup, stages a copy of the app root directory in a temp
 * folder, swaps in the exported database, zips it and moves the zip to the app folder. A restore
 * accepts either a raw database file or such a zip. It checks the SQLite header and, for a zip,
 * that every entry unpacks inside the target directory; it then replaces the current data and
 * reopens the database. Progress dialogs show while tasks run unless a backup is silent.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class BackupUtils {

    private Context context;
    private AppDatabase database;

    public BackupUtils(Context context, AppDatabase database, Company company) {

        this.context = context;
        this.database = database;
    }

    /**
     * Dismisses only a showing dialog and swallows any exception so the callbacks still run.
     */
    private void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static BackupUtils create(Context context, AppDatabase database, Company company) {
        return new BackupUtils(context, database, company);
    }

    public void backupAll(String name, BackupCallback callback) {
        new BackupTask(name, true, callback).execute();
    }

    public void backupSingle(String name, BackupCallback callback) {
        new BackupTask(name, false, false, false, callback).execute();
    }

    /**
     * Database-only backup; preserveName is passed through to backupDatabase and silent suppresses
     * the progress dialog.
     */
    public void backupWithOptions(String name, boolean preserveName, boolean silent, BackupCallback callback) {
        new BackupTask(name, false, preserveName, silent, callback).execute();
    }

    public void restore(File file, RestoreCallback callback) {
        new RestoreTask(context, file, callback).execute();
    }

    public interface BackupCallback {

        /**
         * Called on the UI thread with the backup file in the app folder, or with null when the
         * backup failed.
         */
        void onBackupFinished(File file);
    }

    public interface RestoreCallback {

        /**
         * Called instead of onRestoreFinished when the file or an archive entry failed validation.
         */
        void onInvalidFile();

        void onRestoreFinished(Boolean success);
    }

    private class BackupTask extends AsyncTask<Void, Void, File> {

        private final String name;
        private final boolean backupAll;
        private final boolean silent;
        private final boolean preserveName;
        private final BackupCallback callback;
        /**
         * Stays null in silent mode, where onPostExecute skips dismissing.
         */
        AlertDialog dialog;

        public BackupTask(String name, boolean backupAll, BackupCallback callback) {
            this(name, backupAll, false, false, callback);
        }

        public BackupTask(String name, boolean backupAll, boolean preserveName, boolean silent, BackupCallback callback) {

            this.name = name;
            this.backupAll = backupAll;
            this.silent = silent;
            this.preserveName = preserveName;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(Void... voids) {

            // Only the root folder's name is used, so the staged copy keeps the same top-level
            // folder name inside temp/backup.
            String companyRoot = AppUtils.getAppRootDir(context).getName();

            File tempPath = new File(AppUtils.getTempDir(context), "backup/" + companyRoot);
            File tempDbPath = new File(AppUtils.getTempDir(context), "backup/db");

            // The database is exported first into temp/backup/db; both staging folders sit under
            // temp/backup, which the finally block removes.
            File backedupDbFile = database.backupDatabase(tempDbPath, "yyyyMMdd", name, preserveName);


            try {

                if (backupAll) {

                    FileUtils.forceMkdir(tempPath);
                    FileUtils.copyDirectory(AppUtils.getAppRootDir(context), tempPath);
                    // The copied live db folder and any file with the export's name are removed,
                    // so the freshly exported database is the only database staged.
                    FileUtils.deleteDirectory(new File(tempPath, "db"));
                    FileUtils.deleteQuietly(new File(tempPath, backedupDbFile.getName()));
                    FileUtils.moveFileToDirectory(backedupDbFile, tempPath, true);
                    // The zip is named after the exported database file, so "b.db" becomes
                    // "b.db.zip", and it is built in temp/backup next to the staged folder.
                    String fn = backedupDbFile.getName() + ".zip";
                    File zipFile = new File(tempPath.getParentFile(), fn);
                    ZipUtils.zip(tempPath.getPath(), zipFile.getPath());
                    // An existing zip of the same name in the app folder is deleted first, since
                    // moveFileToDirectory fails when the destination already exists.
                    FileUtils.deleteQuietly(new File(AppUtils.getAppFolder(context), zipFile.getName()));
                    FileUtils.moveFileToDirectory(zipFile, AppUtils.getAppFolder(context), true);
                    return new File(AppUtils.getAppFolder(context), zipFile.getName());

                } else {
                    // A database-only backup copies the file; the staged original goes away with
                    // temp/backup in finally.
                    FileUtils.copyFileToDirectory(backedupDbFile, AppUtils.getAppFolder(context));
                    return new File(AppUtils.getAppFolder(context), backedupDbFile.getName());
                }
            } catch (IOException e) {
                // Any failure is printed and the method falls through to return null.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                try {
                    // Runs on every path, including after a return, and removes all of
                    // temp/backup; the returned file lives in the app folder, so it survives.
                    FileUtils.deleteDirectory(tempPath.getParentFile());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (!silent)
                dismissDialog(dialog);

            // The callback is called even on failure, with null, so it must not be null.
            callback.onBackupFinished(file);
        }

        @Override
        protected void onPreExecute() {
            if (!silent) {
                dialog = ProgressDialogHelper.of(context).showProgress(context.getString(R.string.msg_backup_in_progress));
            }
        }
    }

    private class RestoreTask extends AsyncTask<Void, Void, Boolean> {


        boolean isValidFile = true;
        AlertDialog dialog;
        private final File file;
        private final BackupUtils.RestoreCallback callback;
        /**
         * Holds the context passed in by restore, which shadows the outer field inside this task.
         */
        private final Context context;

        public RestoreTask(Context context, File file, BackupUtils.RestoreCallback callback) {

            this.file = file;
            this.callback = callback;
            this.context = context;
        }

        // opening the database for writing brings its schema up to date
        private void applyMigrationToDb(){
            new DatabaseHelper(context).getWritableDatabase();
        }

        /**
         * Resolves every entry name canonically against dir and returns false if any result lies
         * outside it. The separator suffix stops a sibling such as /data/rootX from passing as
         * inside /data/root. An entry "../x" under /data/root resolves to /data/x and fails.
         */
        private boolean entriesStayInside(File zip, File dir) throws IOException {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            try (ZipFile zipFile = new ZipFile(zip)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    String path = new File(dir, entries.nextElement().getName()).getCanonicalPath();
                    if (!path.equals(base) && !path.startsWith(prefix))
                        return false;
                }
            }
            return true;
        }

        /**
         * Reads the first 16 characters and compares them with the SQLite file header, trailing
         * NUL included; a missing or unreadable file gives false.
         */
        private boolean isValidSQLite(File file) {

            if (!file.exists())
                return false;

            try {
                FileReader filereader = new FileReader(file);

                char[] buffer = new char[16];
                filereader.read(buffer, 0, 16);
                String header = String.valueOf(buffer);
                filereader.close();
                return header.equals("SQLite format 3\000");

            } catch (Exception e) {

                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // A null file yields false with isValidFile still true, so the caller gets
            // onRestoreFinished(false) rather than onInvalidFile.
            if (file == null)
                return false;
            else if (!file.getName().endsWith(".zip")) {

                // Any name not ending in .zip is treated as a raw database file and must carry the
                // SQLite header.
                if(!isValidSQLite(file)) {
                    isValidFile = false;
                    return false;
                }

                // The open connection is closed before its file is replaced; applyMigrationToDb
                // reopens it afterwards.
                database.getDatabase().close();
                boolean success = database.restoreFromFile(file);

                applyMigrationToDb();

                return success;
            }

            File rootDir = AppUtils.getAppRootDir(context);

            try {

                File dbFile = null;

                // The archive is checked against the same directory it will be unpacked into,
                // before anything is deleted.
                if (!entriesStayInside(file, rootDir.getParentFile())) {
                    isValidFile = false;
                    return false;
                }

                // Clears the top level of the root directory except entries named db, so files
                // absent from the backup do not survive the restore.
                for (File f : FileUtils.listFiles(rootDir, null, false)) {

                    if (!"db".equals(f.getName())) {

                        if (f.isDirectory())
                            FileUtils.deleteDirectory(f);
                        else
                            FileUtils.deleteQuietly(f);
                    }
                }

                // Unpacked into the root's parent, so only entries under a folder named like the
                // root land where the next search looks.
                ZipUtils.unzip(file, rootDir.getParentFile());

                // Searches only the top level of the root for a .db or .DB file. If several match,
                // the last one listed wins; if none matches, the restore reports false without
                // flagging the file invalid.
                for (File f : FileUtils.listFiles(rootDir, new String[]{"db", "DB"}, false)) {

                    if (f.getName().toLowerCase().endsWith("db"))
                        dbFile = f;
                }

                if (dbFile != null) {


                    if(!isValidSQLite(dbFile)) {

                        isValidFile = false;
                        // An invalid extracted database is deleted before the file is reported
                        // invalid.
                        FileUtils.deleteQuietly(dbFile);
                        return false;
                    }


                    database.getDatabase().close();
                    boolean success = database.restoreFromFile(dbFile);
                    // The extracted copy is removed once its contents have been restored.
                    FileUtils.deleteQuietly(dbFile);

                    applyMigrationToDb();

                    return success;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dismissDialog(dialog);

            // An invalid-file result takes precedence and suppresses onRestoreFinished.
            if(!isValidFile){

                callback.onInvalidFile();
                return;
            }

            callback.onRestoreFinished(success);
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialogHelper.of(context).showProgress(context.getString(R.string.msg_restore_in_progress));
            // Not cancelable, so the dialog stays up while data is replaced.
            dialog.setCancelable(false);
        }
    }
}
