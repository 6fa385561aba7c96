/*
 * Checks the notes-template import against the app database. One test reads the templates a new
 * company starts with. The other builds a two-sheet jxl workbook in memory, passes its bytes to
 * the importer and reads the tpl_notes rows back. Sheet "Added" has category, name and text
 * columns and adds rows. Sheet "Changed" has an id and a text column and updates an existing row
 * by that id.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** The notes-template spreadsheet read through jxl into tpl_notes. */
@RunWith(RobolectricTestRunner.class)
public class TemplateNotesImporterTest {

    private AppDatabase db;
    private long companyId;

    @Before
    public void setUp() {
        // The process reset runs before the singleton is fetched, so db and companyId are read
        // after that reset.
        AppTestSupport.newProcess();
        db = InitializeApp.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
        companyId = db.getCurrentCompany().getId();
    }

    @Test
    public void newCompanyGetsTheSeededTemplatesWithCategoriesAndTexts() {
        // The test expects exactly these four seeded categories, ordered ascending by the
        // "category" column.
        assertEquals(Arrays.asList("Examination", "General", "Letters", "Prescription"),
                db.getNoteCategories(companyId, null, null, "category", "asc"));
        // Seeded text is stored as HTML, with line breaks as <br/> and blanks as underlined
        // placeholders.
        assertEquals("Patient seen for follow-up.<br/>Condition: <u>___</u><br/>Advice: <u>___</u>"
                + "<br/>Next visit in <u>___</u> weeks.", text("Follow-up"));
        // Filtering by category "General" is expected to return two of the seeded templates.
        try (Cursor c = db.queryTemplates(companyId, null, "General", null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void sheetRowsAreInsertedOrUpdatedByIdAndBlankNamesSkipped() throws Exception {
        long soapId;
        // Fetches the seeded SOAP note's id so the "Changed" sheet can address that row by id.
        try (Cursor c = db.getDatabase().rawQuery("SELECT _id FROM tpl_notes WHERE tn_name='SOAP note'", null)) {
            c.moveToFirst();
            soapId = c.getLong(0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook wb = Workbook.createWorkbook(out);
        WritableSheet added = wb.createSheet("Added", 0);
        // A header row and two data rows. The third row's name is a single space, and the test
        // expects it to be skipped, leaving one "Custom" row. The double space in "Allergies:
        // none" is expected back as two &nbsp; entities.
        String[][] rows = {{"CATEGORY", "NAME", "TEXT"}, {"Custom", "Allergy", "Allergies:  none"}, {"Custom", " ", "lost"}};
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < 3; c++) {
                added.addCell(new Label(c, r, rows[r][c]));
            }
        }
        // This sheet has no CATEGORY column, and the row is expected to keep its "General"
        // category after the update.
        WritableSheet changed = wb.createSheet("Changed", 1);
        changed.addCell(new Label(0, 0, "ID"));
        changed.addCell(new Label(1, 0, "TEXT"));
        changed.addCell(new Label(0, 1, String.valueOf(soapId)));
        // The newline here is expected to be stored as <br/>, giving "S:<br/>O:".
        changed.addCell(new Label(1, 1, "S:\nO:"));
        // Both write and close run before out.toByteArray(), so the workbook bytes are in the
        // stream when the importer reads them.
        wb.write();
        wb.close();

        TemplateNotesImporter.importTemplateNotes(new ByteArrayInputStream(out.toByteArray()), db.getDatabase(), companyId);

        assertEquals("Allergies:&nbsp;&nbsp;none", text("Allergy"));
        try (Cursor c = db.queryTemplates(companyId, null, "Custom", null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals("S:<br/>O:", db.getTemplateNote(soapId).getText());
        assertEquals("General", db.getTemplateNote(soapId).getCategory());
    }

    /**
     * Reads tn_text of the first row with this name in the test's company. The result of
     * moveToFirst is not checked, so an unknown name makes getString fail.
     */
    private String text(String name) {
        try (Cursor c = db.getDatabase().rawQuery("SELECT tn_text FROM tpl_notes WHERE tn_name=? AND tn_co_id=?",
                new String[]{name, String.valueOf(companyId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
