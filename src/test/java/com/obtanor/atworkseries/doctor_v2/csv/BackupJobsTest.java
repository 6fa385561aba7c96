/*
 * Drives the Settings export, backup and restore screens end to end and checks the files on disk,
 * the share intents and the patient list that result. Each test starts from a fresh process with
 * no purchases, and with a stub document app and mail app installed. The upgrade-gate test stays
 * unpaid; the others first own the one-time purchase and add a patient through paidWithPatient.
 * The backup helper returns the file named in the success message, and later steps share, delete,
 * move or restore that file. Dialog taps must follow the order the screens show them, because each
 * CsvSteps step acts on the latest shown alert.
 */
package com.obtanor.atworkseries.doctor_v2.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Export patients, back up, list, share, delete and restore backups, from Settings. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {

    /**
     * Dashboard of the running app. It is set by the gate test or by paidWithPatient, and
     * shownPatients reopens its patient list to read what a restore left behind.
     */
    private Activity dashboard;

    @Before
    public void newInstall() {
        // A new process must come first so the database, preferences and singletons from an
        // earlier test do not leak in; the purchases are cleared before the apps are installed.
        AppTestSupport.newProcess();
        TestPurchases.clear();
        CsvSteps.installApps();
    }

    @After
    public void noPurchases() {
        // Clears owned purchases so a paid state cannot carry over into the next test class.
        TestPurchases.clear();
    }

    @Test
    public void exportAndBackupShowTheGateUntilPaid() {
        // No purchase is owned here, so both features should stop at the upgrade message.
        dashboard = AppTestSupport.dashboardAfterFirstRun();
        Activity importExport = AppTestSupport.settingsRow(dashboard, R.id.pref_data_import_export);
        AppTestSupport.click(importExport, R.id.pref_data_export_patients);
        assertEquals(importExport.getString(R.string.msg_feature_requires_upgrade), CsvSteps.alertText());
        // The negative button dismisses the upgrade offer without starting a purchase.
        CsvSteps.answer(DialogInterface.BUTTON_NEGATIVE);

        importExport.finish();
        Activity backups = AppTestSupport.settingsRow(dashboard, R.id.pref_data_backup_restore);
        AppTestSupport.click(backups, R.id.pref_data_backup);
        assertEquals(backups.getString(R.string.msg_feature_requires_upgrade), CsvSteps.alertText());
        // Backup files start with "V7-", so an empty match proves the gate stopped the backup
        // before any file was written.
        assertTrue(AppUtils.getAppFolder(backups).list((d, n) -> n.startsWith("V7-")).length == 0);
    }

    @Test
    public void exportPatientsAndShare() throws Exception {
        paidWithPatient("John", "Smith");
        Activity importExport = AppTestSupport.settingsRow(dashboard, R.id.pref_data_import_export);
        AppTestSupport.click(importExport, R.id.pref_data_export_patients);
        // Confirms the export prompt; the completion dialog that follows carries the exported
        // file's path on the last line of its message.
        CsvSteps.yes();

        String message = CsvSteps.alertText();
        assertEquals(importExport.getString(R.string.msg_export_completed), CsvSteps.alertTitle());
        // Takes the text after the last newline as the path, so this breaks if the message ever
        // ends with anything after the path.
        File exported = new File(message.substring(message.lastIndexOf('\n') + 1));
        List<String> lines = FileUtils.readLines(exported, StandardCharsets.UTF_8);
        assertTrue(lines.get(0), lines.get(0).startsWith("Id,Code,First Name,Last Name,"));
        // One header line plus one line for the single patient added by paidWithPatient.
        assertEquals(2, lines.size());
        // The full-name column follows first and last name, so the row holds ",John,Smith,John
        // Smith,".
        assertTrue(lines.get(1), lines.get(1).contains(",John,Smith,John Smith,"));

        // The neutral button of the completion dialog shares the file through the chooser.
        CsvSteps.answer(DialogInterface.BUTTON_NEUTRAL); // Send
        Intent send = sharedIntent(importExport);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra is a content uri whose last segment is the exported file's name, so the
        // share points at that same file.
        assertEquals(exported.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // mail apps read the recipients as an array
        assertArrayEquals(new String[]{CsvSteps.database().getCurrentCompany().getEmail()}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backUpTheDatabaseOrEverythingUnderANameAndShare() throws Exception {
        paidWithPatient("John", "Smith");
        Activity backups = AppTestSupport.settingsRow(dashboard, R.id.pref_data_backup_restore);
        // An attachment under the app root dir in a "1/notes" subfolder, which only the full
        // backup should carry into the zip.
        File attachment = new File(AppUtils.getAppRootDir(backups), "1/notes/scan.txt");
        FileUtils.writeStringToFile(attachment, "scan", StandardCharsets.UTF_8);

        // the first backup asks for the storage permission, then offers the kinds of backup
        AppTestSupport.click(backups, R.id.pref_data_backup);
        // The first backup request asks for storage permissions; the test compares only the second
        // requested permission name.
        assertEquals(PermissionUtils.storagePermissions()[1], shadowOf(backups).getLastRequestedPermission().requestedPermissions[1]);
        // The permissions are granted on the shadow application before the result callback, so any
        // check the callback makes sees them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storagePermissions());
        // Both grant results are 0, the platform's PERMISSION_GRANTED, which lets the screen go on
        // to offer the kinds of backup.
        backups.onRequestPermissionsResult(1, PermissionUtils.storagePermissions(), new int[]{0, 0});
        AppTestSupport.settle();

        // A database-only backup named "clinic" comes out uppercased, as V7-CLINIC- plus eight
        // digits plus ".db".
        File db = backup(backups, "Database only", "clinic");
        assertTrue(db.getName(), db.getName().matches("V7-CLINIC-\\d{8}\\.db"));
        // Reads the copy itself, not the live database, to prove the patient was written into the
        // backup.
        assertEquals(Arrays.asList("John Smith"), patientsIn(db));
        // The positive button of the success dialog is Share; it sends the file as a one-item
        // multiple-send.
        CsvSteps.answer(DialogInterface.BUTTON_POSITIVE); // Share
        Intent send = sharedIntent(backups);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(db.getName(), ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getLastPathSegment());

        // The full backup gets the ".db.zip" suffix and zips the database together with the
        // attachment.
        File zip = backup(backups, "Database and files", "full");
        assertTrue(zip.getName(), zip.getName().matches("V7-FULL-\\d{8}\\.db\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> entries.add(e.getName()));
        }
        // The zip's entry order is not fixed, so the names are sorted before comparing; the
        // attachment path sorts before the database entry.
        Collections.sort(entries);
        // Entries sit under "docatwork/"; the database entry is the zip's own name without ".zip",
        // so it ends in ".db".
        assertEquals(Arrays.asList("docatwork/1/notes/scan.txt", "docatwork/" + zip.getName().replace(".zip", "")), entries);
    }

    @Test
    public void deviceBackupsCanBeSharedOrDeleted() throws Exception {
        // Permissions are granted up front, so Backup goes straight to the kinds without a
        // permission request.
        Activity backups = paidBackupScreen();
        File first = backup(backups, "Database only", "first");
        // The negative button closes each success dialog without sharing, so no chooser is queued
        // for sharedIntent to pick up.
        CsvSteps.answer(DialogInterface.BUTTON_NEGATIVE);
        File second = backup(backups, "Database and files", "second");
        CsvSteps.answer(DialogInterface.BUTTON_NEGATIVE);

        AppTestSupport.click(backups, R.id.pref_data_backup);
        // With backups on the device, Backup first offers to show them; the positive button opens
        // the list.
        CsvSteps.answer(DialogInterface.BUTTON_POSITIVE); // Show device backups
        AlertDialog list = CsvSteps.alert();
        // The list shows the second backup above the first, and lists database and zip backups
        // alike.
        assertEquals(Arrays.asList(second.getName(), first.getName()), CsvSteps.listedFiles(list));

        CsvSteps.rowMenu(list, first.getName(), "Share");
        // Share from the row menu queues a chooser; its send intent streams that row's file.
        assertEquals(first.getName(), ((Uri) sharedIntent(backups).getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getLastPathSegment());

        CsvSteps.rowMenu(list, first.getName(), "Delete");
        // The delete asks for confirmation; the file is gone only after yes.
        CsvSteps.yes();
        assertFalse(first.exists());
        // The list dialog stays open after a delete and drops the deleted row.
        assertTrue(list.isShowing());
        assertEquals(Arrays.asList(second.getName()), CsvSteps.listedFiles(list));
    }

    @Test
    public void restoreADeviceBackupDbOrZip() throws Exception {
        Activity backups = paidBackupScreen();
        // Each backup is taken at a known patient set: the .db holds only the first patient, and
        // the zip also holds Mary Jones; Carl Boyd is in neither.
        File db = backup(backups, "Database only", "db");
        CsvSteps.answer(DialogInterface.BUTTON_NEGATIVE);
        addPatient("Mary", "Jones");
        File zip = backup(backups, "Database and files", "zip");
        CsvSteps.answer(DialogInterface.BUTTON_NEGATIVE);
        addPatient("Carl", "Boyd");

        restoreFromList(backups, db.getName());
        assertEquals(backups.getString(R.string.msg_backup_was_restored), CsvSteps.alertText());
        // Closes the restore message; the zip restore below checks only the message and the list.
        CsvSteps.yes();
        // Restoring the .db drops both patients added after it.
        assertEquals(Arrays.asList("John Smith"), shownPatients());

        restoreFromList(backups, zip.getName());
        assertEquals(backups.getString(R.string.msg_backup_was_restored), CsvSteps.alertText());
        // Restoring the zip brings back Mary Jones but not Carl Boyd, who was added after it.
        assertEquals(Arrays.asList("John Smith", "Mary Jones"), shownPatients());
    }

    @Test
    public void restoreAPickedBackupFile() throws Exception {
        Activity backups = paidBackupScreen();
        File db = backup(backups, "Database only", "mine");
        CsvSteps.answer(DialogInterface.BUTTON_NEGATIVE);
        // Moves the backup out of the app folder so the restore must come through the picker, not
        // the device list.
        File elsewhere = new File(backups.getExternalCacheDir(), "downloads/" + db.getName());
        FileUtils.moveFile(db, elsewhere);
        addPatient("Mary", "Jones");

        pickForRestore(backups, elsewhere);
        // Picking a file asks to confirm the restore, and yes starts it.
        CsvSteps.yes(); // restore? yes
        assertEquals(backups.getString(R.string.msg_backup_was_restored), CsvSteps.alertText());
        // Restoring a picked file leaves exactly one "_RESTORE_V7-" copy of it in the app folder.
        assertEquals(1, AppUtils.getAppFolder(backups).list((d, n) -> n.startsWith("_RESTORE_V7-")).length);
        assertEquals(Arrays.asList("John Smith"), shownPatients());
    }

    /** A picked file must be an SQLite database, or a zip holding one inside the app's folder. */
    @Test
    public void filesThatAreNotBackupsAreRefused() throws Exception {
        // Each invalid file sits in downloads, outside the app folder, and is reached through the
        // picker.
        Activity backups = paidBackupScreen();
        File downloads = new File(backups.getExternalCacheDir(), "downloads");
        // A text file named like a backup, to show that the ".db" suffix alone is not accepted.
        File text = new File(downloads, "V7-NOTES.db");
        FileUtils.writeStringToFile(text, "not a database", StandardCharsets.UTF_8);
        // A zip whose entry has the right place and suffix but holds text, not a database.
        File textZip = zip(new File(downloads, "V7-TEXT.zip"), "docatwork/V7-TEXT.db", "not a database");
        // A zip whose entry name climbs out of the target folder with "../".
        File escaping = zip(new File(downloads, "V7-ESCAPE.zip"), "../escape.db", "x");
        // An attachment in the app root that a refused restore must leave in place.
        File attachment = new File(AppUtils.getAppRootDir(backups), "1/scan.txt");
        FileUtils.writeStringToFile(attachment, "scan", StandardCharsets.UTF_8);

        for (File file : new File[]{text, textZip, escaping}) {
            pickForRestore(backups, file);
            CsvSteps.yes();
            // The file name goes into the assertion message, so a failure shows which of the three
            // was accepted.
            assertEquals(file.getName(), backups.getString(R.string.msg_backup_file_is_not_valid), CsvSteps.alertText());
            // Closes the refusal so the next pick starts from the backup screen.
            CsvSteps.yes();
        }
        // Neither the escaping zip nor a refused restore removed app files, and the patients are
        // unchanged.
        assertTrue(attachment.exists());
        assertEquals(Arrays.asList("John Smith"), shownPatients());
    }

    // --- steps

    private void paidWithPatient(String first, String last) {
        // The one-time purchase must be owned before the dashboard starts, so the app sees a paid
        // install from first run.
        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        dashboard = AppTestSupport.dashboardAfterFirstRun();
        addPatient(first, last);
    }

    private Activity paidBackupScreen() {
        paidWithPatient("John", "Smith");
        // Granting storage permissions here skips the permission request that the first backup
        // would otherwise show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storagePermissions());
        return AppTestSupport.settingsRow(dashboard, R.id.pref_data_backup_restore);
    }

    private static void addPatient(String first, String last) {
        ContentValues cv = new ContentValues();
        // Ties the patient to the current company, and en_fname and en_lname are set directly; the
        // export test later sees the full name "John Smith" in the row.
        cv.put("en_co_id", CsvSteps.database().getCurrentCompany().getId());
        cv.put("en_fname", first);
        cv.put("en_lname", last);
        // insertEntity must return a positive value, or the step fails at once instead of a later
        // assertion.
        assertTrue(CsvSteps.database().insertEntity(cv) > 0);
    }

    /** Backup > kind > name > Continue; returns the file the success message names. */
    private static File backup(Activity backups, String kind, String name) {
        AppTestSupport.click(backups, R.id.pref_data_backup);
        // Picks "Database only" or "Database and files", then types the backup name into the
        // dialog's edit_text.
        CsvSteps.chooseItem(kind);
        ((EditText) CsvSteps.alert().findViewById(R.id.edit_text)).setText(name);
        CsvSteps.yes();
        String message = CsvSteps.alertText();
        // Formats the success message with an empty path to get its fixed part, which holds only
        // while the path placeholder ends the string: for prefix P and message P + "/x/V7-A.db",
        // the substring is "/x/V7-A.db".
        String prefix = backups.getString(R.string.msg_backup_successful, "");
        assertTrue(message, message.startsWith(prefix));
        File file = new File(message.substring(prefix.length()));
        // The named path must be a real file, which guards against a message whose wording
        // changed.
        assertTrue(file.isFile());
        return file;
    }

    private static void restoreFromList(Activity backups, String name) {
        AppTestSupport.click(backups, R.id.pref_data_restore);
        // The restore list shows files by name, which chooseItem matches against the File items.
        CsvSteps.chooseItem(name);
        // Confirms the restore; the restore message is then the latest alert.
        CsvSteps.yes();
    }

    /** Restore > Find my backup > the document app answers with {@code file}. */
    private static void pickForRestore(Activity backups, File file) {
        AppTestSupport.click(backups, R.id.pref_data_restore);
        // The neutral button of the restore list is the document-picker choice.
        CsvSteps.answer(DialogInterface.BUTTON_NEUTRAL);
        // The picker receives a content uri made by the app's FileProvider for that file.
        CsvSteps.answerPicker(backups, Intent.ACTION_GET_CONTENT, CsvSteps.pickable(file));
        assertEquals(backups.getString(R.string.msg_confirm_restore_backup), CsvSteps.alertText());
    }

    private static Intent sharedIntent(Activity activity) {
        // Takes the next queued started activity, so each share must be read once and in order; a
        // share left unread would be returned here in place of the newer one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static List<String> patientsIn(File db) {
        List<String> names = new ArrayList<>();
        // Opens the backup file read-only as its own database, apart from the app's open database.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // en_name holds the full name, ordered so several patients compare in a fixed order.
        try (android.database.Cursor c = copy.rawQuery("select en_name from entity order by en_name", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            // Closes the copy even when a read fails, so the backup file is not held open.
            copy.close();
        }
        return names;
    }

    /** The patients the dashboard's patient list shows now. */
    private List<String> shownPatients() {
        // The list is reopened from the drawer each time, so it shows the database after a
        // restore.
        return CsvSteps.shownPatients(dashboard);
    }

    private static File zip(File target, String entry, String text) throws Exception {
        // Creates downloads first because the zip stream does not create parent folders.
        target.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            // Writes a single entry with the given name, which can be a path such as
            // "../escape.db".
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return target;
    }
}
