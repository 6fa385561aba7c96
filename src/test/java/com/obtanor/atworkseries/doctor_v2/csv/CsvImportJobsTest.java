/*
 * Runs the CSV import wizard from Settings > Import/Export on patient and visit files and checks
 * the rows it writes to the database. Each test picks a CSV text through the stub document app,
 * maps its columns in the mapping dialog, sets the import options, then starts the import and
 * reads the success and failure counts from the closing dialog. The import/export screen opened by
 * wizard is kept in the importExport field, so later imports in the same test reopen the wizard
 * from it without a new dashboard. Stored values are read back with CsvSteps.rows as pipe-joined
 * column values.
 */
package com.obtanor.atworkseries.doctor_v2.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;

/** Import patients and visits from CSV files, from Settings > Import/Export. */
@RunWith(RobolectricTestRunner.class)
public class CsvImportJobsTest {

    /**
     * Import/export screen set by wizard; later wizardFrom calls in the same test start from it.
     */
    private Activity importExport;

    @Before
    public void newInstall() {
        // A fresh process per test makes the entity and project tables start empty, so row counts
        // below hold.
        AppTestSupport.newProcess();
        CsvSteps.installApps();
    }

    @Test
    public void importPatients() throws Exception {
        FragmentActivity wizard = wizard(R.id.pref_data_import_patients,
                "First Name,Last Name,Gender,Date of Birth\nJohn,Smith,M,04/23/1980\nMary,Jones,X,01/02/1990\n");
        autoMap(wizard);
        // Auto-map matches all four header names, and the button sums up the mapping.
        assertEquals("All 4 columns mapped", ((Button) wizard.findViewById(R.id.btn_mapping_display)).getText().toString());
        // Accepts the default options, including the MM/dd/yyyy date format that reads 04/23/1980.
        options(wizard, o -> { });

        // The row with gender X fails while the other imports, so the counts are 1 and 1.
        assertEquals("Success - 1\n Failed - 1", runImport(wizard));
        CsvSteps.yes();
        // Closing the result dialog finishes the wizard; the next import opens a new one from
        // importExport.
        assertTrue(wizard.isFinishing());
        // Gender M is stored as 1, the date of birth is reformatted to yyyy-MM-dd, and en_name
        // joins first and last name.
        assertEquals(Arrays.asList("John|Smith|John Smith|1|1980-04-23"),
                CsvSteps.rows("select en_fname, en_lname, en_name, en_gender, substr(en_dob, 1, 10) from entity"));

        // a full name without a space is all first name
        wizard = wizardFrom(importExport, R.id.pref_data_import_patients, "Full Name,Email\nCher,cher@example.org\n");
        autoMap(wizard);
        options(wizard, o -> { });
        assertEquals("Success - 1\n Failed - 0", runImport(wizard));
        // coalesce turns a missing last name into an empty string, so the expected row ends in
        // "|".
        assertEquals(Arrays.asList("Cher|"),
                CsvSteps.rows("select en_fname, coalesce(en_lname, '') from entity where en_email = 'cher@example.org'"));
    }

    @Test
    public void importVisitsCreatingMissingPatients() throws Exception {
        Activity dashboard = AppTestSupport.dashboardAfterFirstRun();
        // Stores "24" under the company pref "tf", which the options dialog takes as a 24-hour
        // user.
        CsvSteps.database().setCompanyPref(CsvSteps.database().getCurrentCompany().getId(), "tf", "24");
        importExport = AppTestSupport.settingsRow(dashboard, R.id.pref_data_import_export);
        FragmentActivity wizard = wizardFrom(importExport, R.id.pref_data_import_visits,
                "Full Name,Appointment Date,Appointment Time,Purpose,Clinic\n"
                        + "Ann Lee,03/05/2024,14:30,Checkup,North Clinic\n"
                        + "Ann Lee,03/12/2024,09:15,Follow-up,\n"
                        // a date that does not fit the pattern fails only its row
                        + "Dan Ray,next week,10:00,Checkup,\n"
                        + "Bob Stone,03/06/2024,10:00,Checkup,Nowhere Clinic\n");
        autoMap(wizard);
        // a 24-hour user gets HH:mm preselected
        options(wizard, o -> assertEquals("HH:mm", ((Spinner) o.findViewById(R.id.spn_time_format)).getSelectedItem()));

        // Both Ann Lee rows import; the row dated "next week" fails, and so does the Bob Stone row
        // naming Nowhere Clinic.
        assertEquals("Success - 2\n Failed - 2", runImport(wizard));
        // The two visits are ordered by date; the second has no clinic, so its left join gives an
        // empty location.
        assertEquals(Arrays.asList("Ann Lee|2024-03-05 14:30|Checkup|North Clinic", "Ann Lee|2024-03-12 09:15|Follow-up|"),
                CsvSteps.rows("select en.en_name, substr(pr.pr_date, 1, 16), pr.pr_name, coalesce(lo.loc_name, '') from project pr"
                        + " join entity en on pr.pr_entity_id = en._id left join location lo on pr.pr_loc = lo._id order by pr.pr_date"));
        // One patient is created for both Ann Lee rows, and neither failed row leaves a patient
        // behind.
        assertEquals(Arrays.asList("Ann|Lee"), CsvSteps.rows("select en_fname, en_lname from entity"));

        // unless asked to, a patient not found is not created: the row fails
        wizard = wizardFrom(importExport, R.id.pref_data_import_visits,
                "Full Name,Appointment Date\nCarl Boyd,03/07/2024\nAnn Lee,03/08/2024\n");
        autoMap(wizard);
        // Unticking create-customer makes the unknown Carl Boyd row fail while the Ann Lee row
        // finds the existing patient.
        options(wizard, o -> ((CheckBox) o.findViewById(R.id.chk_create_customer)).setChecked(false));
        assertEquals("Success - 1\n Failed - 1", runImport(wizard));
        assertEquals(Arrays.asList("Ann|Lee"), CsvSteps.rows("select en_fname, en_lname from entity"));

        // a one-word name creates the patient with it as first name
        wizard = wizardFrom(importExport, R.id.pref_data_import_visits, "Full Name,Appointment Date\nCher,03/09/2024\n");
        autoMap(wizard);
        options(wizard, o -> { });
        assertEquals("Success - 1\n Failed - 0", runImport(wizard));
        // The one-word name is stored as first name with an empty last name.
        assertEquals(Arrays.asList("Ann|Lee", "Cher|"), CsvSteps.rows("select en_fname, en_lname from entity order by en_fname"));
    }

    /**
     * The mapping dialog has one row per header name of the file (read with
     * CSVReaderHeaderAware.readMap), not per value of its first row; a quoted header keeps its comma.
     */
    @Test
    public void mappingRowsAreTheFilesHeaderNames() throws Exception {
        // The quoted header "Phone, mobile" must stay one column, not split into two.
        FragmentActivity wizard = wizard(R.id.pref_data_import_patients,
                "Email,\"Phone, mobile\",Code\nann@example.org,555-0101,P-1\nbob@example.org,555-0102,P-2\n");
        View mapping = openMapping(wizard);
        assertEquals(new HashSet<>(Arrays.asList("Email", "Phone, mobile", "Code")), columnNames(mapping));
        // Without auto-map, every column starts as "Not set".
        assertEquals("Not set", mappedTo(mapping, "Phone, mobile"));
    }

    @Test
    public void mappingAutoMapsSetsAndClearsColumns() throws Exception {
        FragmentActivity wizard = wizard(R.id.pref_data_import_patients,
                "first_name,Surname,\"Phone, mobile\",Notes\nAnn,Lee,555-0101,likes tea\n");
        View mapping = openMapping(wizard);
        CsvSteps.clickIn(mapping, R.id.btn_auto_map);
        // Auto-map also matches header names written differently, such as first_name for FIRST
        // NAME.
        assertEquals("FIRST NAME", mappedTo(mapping, "first_name"));
        // Surname and Notes are left for manual mapping below.
        assertEquals("PHONE", mappedTo(mapping, "Phone, mobile"));

        mappedButton(mapping, "Surname").performClick();
        CsvSteps.chooseItem("LAST NAME");
        mappedButton(mapping, "Notes").performClick();
        CsvSteps.chooseItem("ALLERGIES");
        assertEquals("ALLERGIES", mappedTo(mapping, "Notes"));
        mappedButton(mapping, "Notes").performClick();
        // In the field chooser, the positive button is Do not map, which clears the column's
        // field.
        CsvSteps.answer(DialogInterface.BUTTON_POSITIVE); // Do not map
        assertEquals("Not set", mappedTo(mapping, "Notes"));

        CsvSteps.clickIn(mapping, R.id.btn_done);
        // Three of the four columns carry a field after Notes was cleared.
        assertEquals("3 of 4 columns mapped", ((Button) wizard.findViewById(R.id.btn_mapping_display)).getText().toString());

        // reset clears every column, and Done then asks for one
        mapping = openMapping(wizard);
        CsvSteps.clickIn(mapping, R.id.btn_reset);
        assertEquals("Not set", mappedTo(mapping, "Surname"));
        CsvSteps.clickIn(mapping, R.id.btn_done);
        // Done with no column mapped shows a toast and keeps the mapper open, so the same mapping
        // view can still be used.
        assertEquals(wizard.getString(R.string.msg_please_map_at_least_one_column), ShadowToast.getTextOfLatestToast());
        assertTrue(CsvSteps.dialogFragment(wizard, "dialog_mapper").getDialog().isShowing());
        // Maps again on the still-open dialog before Done, so the import below has columns.
        CsvSteps.clickIn(mapping, R.id.btn_auto_map);
        mappedButton(mapping, "Surname").performClick();
        CsvSteps.chooseItem("LAST NAME");
        CsvSteps.clickIn(mapping, R.id.btn_done);

        options(wizard, o -> { });
        assertEquals("Success - 1\n Failed - 0", runImport(wizard));
        // Notes stayed unmapped, so en_text2 is empty while the phone lands in en_phone1.
        assertEquals(Arrays.asList("Ann|Lee|555-0101|"),
                CsvSteps.rows("select en_fname, en_lname, en_phone1, coalesce(en_text2, '') from entity"));
    }

    @Test
    public void datesParseInTheChosenFormat() throws Exception {
        FragmentActivity wizard = wizard(R.id.pref_data_import_patients,
                "First Name,Last Name,Date of Birth,Patient Since\nAnn,Lee,23/04/1980,01/02/2020\nBob,Stone,,\n");
        autoMap(wizard);
        // Position 1 of the date-format spinner is dd/MM/yyyy, so 23/04/1980 reads as April 23.
        options(wizard, o -> ((Spinner) o.findViewById(R.id.spn_date_format)).setSelection(1)); // dd/MM/yyyy
        assertEquals("Success - 2\n Failed - 0", runImport(wizard));
        // An empty date of birth stays empty, while an empty Patient Since becomes today's local
        // date, read from SQLite for the expected row.
        assertEquals(Arrays.asList("Ann|1980-04-23|2020-02-01", "Bob||" + CsvSteps.rows("select date('now', 'localtime')").get(0)),
                CsvSteps.rows("select en_fname, coalesce(substr(en_dob, 1, 10), ''), substr(en_since, 1, 10) from entity order by en_fname"));

        // a date that does not fit the format fails only its row, and the rows after it import
        wizard = wizardFrom(importExport, R.id.pref_data_import_patients,
                "First Name,Last Name,Date of Birth\nDora,Hill,1970-03-02\nCarl,Boyd,02/03/1970\n");
        autoMap(wizard);
        options(wizard, o -> { });
        // Under the default format, 1970-03-02 fails its row while 02/03/1970 imports.
        assertEquals("Success - 1\n Failed - 1", runImport(wizard));
        // Ann and Bob stay from the first import, and Carl joins them.
        assertEquals(Arrays.asList("Ann", "Bob", "Carl"), CsvSteps.rows("select en_fname from entity order by en_fname"));
    }

    @Test
    public void duplicatesAreSkippedUnlessAllowed() throws Exception {
        String csv = "Full Name,Phone\nJohn Smith,555-0101\nJohn Smith,555-0102\n";
        FragmentActivity wizard = wizard(R.id.pref_data_import_patients, csv);
        autoMap(wizard);
        options(wizard, o -> { });
        // The second John Smith is skipped as a duplicate even though its phone differs, and
        // counts as failed.
        assertEquals("Success - 1\n Failed - 1", runImport(wizard));
        assertEquals(Arrays.asList("John|Smith|John Smith"), CsvSteps.rows("select en_fname, en_lname, en_name from entity"));

        wizard = wizardFrom(importExport, R.id.pref_data_import_patients, csv);
        autoMap(wizard);
        // Allowing duplicates imports both rows again on top of the existing one.
        options(wizard, o -> ((RadioButton) o.findViewById(R.id.radio_duplicate_allow)).setChecked(true));
        assertEquals("Success - 2\n Failed - 0", runImport(wizard));
        // One patient from the first import plus two from the second makes three with that name.
        assertEquals(3, CsvSteps.rows("select _id from entity where en_name = 'John Smith'").size());
    }

    // --- steps

    private FragmentActivity wizard(int rowId, String csv) throws Exception {
        // Starts the app at the dashboard and keeps the import/export screen for later wizardFrom
        // calls.
        importExport = AppTestSupport.settingsRow(AppTestSupport.dashboardAfterFirstRun(), R.id.pref_data_import_export);
        return wizardFrom(importExport, rowId, csv);
    }

    /** Opens the import wizard from its row and picks a new CSV file with that text. */
    private static FragmentActivity wizardFrom(Activity importExport, int rowId, String csv) throws Exception {
        AppTestSupport.click(importExport, rowId);
        // The row click starts the wizard activity, which follow takes from the screen that
        // started it.
        FragmentActivity wizard = (FragmentActivity) AppTestSupport.follow(importExport);
        AppTestSupport.click(wizard, R.id.btn_csv_file);
        // The wizard sends an open-document intent, which the stub document app answers with a
        // content uri.
        CsvSteps.answerPicker(wizard, Intent.ACTION_OPEN_DOCUMENT, CsvSteps.pickableFile("import.csv", csv));
        // The file button shows the picked name, proving the wizard read the picked file.
        assertEquals("import.csv", ((Button) wizard.findViewById(R.id.btn_csv_file)).getText().toString());
        return wizard;
    }

    private static View openMapping(FragmentActivity wizard) {
        AppTestSupport.click(wizard, R.id.btn_mapping_display);
        // The mapper is a dialog fragment tagged "dialog_mapper"; its decor view holds the column
        // rows and buttons.
        return CsvSteps.dialogFragment(wizard, "dialog_mapper").getDialog().getWindow().getDecorView();
    }

    private static void autoMap(FragmentActivity wizard) {
        View mapping = openMapping(wizard);
        CsvSteps.clickIn(mapping, R.id.btn_auto_map);
        // Done closes the mapper and the wizard's mapping button shows how many columns are
        // mapped.
        CsvSteps.clickIn(mapping, R.id.btn_done);
    }

    /** Opens the options, lets {@code choose} set them, and confirms. */
    private static void options(FragmentActivity wizard, Consumer<AlertDialog> choose) {
        AppTestSupport.click(wizard, R.id.btn_import_options);
        // The options dialog is the latest alert, so choose sets its spinners and checks before
        // the confirm.
        choose.accept(CsvSteps.alert());
        CsvSteps.yes();
    }

    /** Starts the import, confirms it and returns the message of the dialog it ends with. */
    private static String runImport(FragmentActivity wizard) {
        AppTestSupport.click(wizard, R.id.btn_done);
        // Confirms the start prompt; the dialog shown after the import holds the counts.
        CsvSteps.yes();
        return CsvSteps.alertText();
    }

    private static HashSet<String> columnNames(View mapping) {
        HashSet<String> names = new HashSet<>();
        android.view.ViewGroup table = mapping.findViewById(R.id.lyt_table_columns);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Each table row carries the header name in txt_column_name.
            names.add(((TextView) table.getChildAt(i).findViewById(R.id.txt_column_name)).getText().toString());
        }
        return names;
    }

    private static Button mappedButton(View mapping, String column) {
        // Each row's field button is tagged with its header name, so header text finds its button.
        return mapping.findViewWithTag(column);
    }

    private static String mappedTo(View mapping, String column) {
        return mappedButton(mapping, column).getText().toString();
    }
}
