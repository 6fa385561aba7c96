/*
 * Robolectric tests of the template filler and of how the attachment table stores note text and
 * counts note categories. setUp builds a dashboard past first run, then takes the database
 * singleton from that dashboard and the current company from the database, so the order of its
 * lines matters. Templates are rendered through a helper that passes the app's tag mappings, an
 * output format, the company and any data objects to fill from. Note rows are written directly as
 * ContentValues through saveAttachment.
 */
package com.obtanor.atworkseries.doctor_v2.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.model.SortItem;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller.PlaceholderRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Rules the note, template and print jobs rest on: template filling, note HTML kept in storage,
 * attachment category counts.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {

    private Activity dashboard;
    private AppDatabase db;
    /**
     * Company used by the renderer and by every note row; after changing a company pref, the
     * category test reads a fresh copy rather than reusing this object.
     */
    private Company company;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        dashboard = AppTestSupport.dashboardAfterFirstRun();
        db = AppDatabase.getInstance(dashboard);
        company = db.getCurrentCompany();
    }

    /**
     * Builds a renderer over the app's tag mappings; data may hold any mix of objects the tags
     * read from, or nothing at all, as the null-template check shows.
     */
    private PlaceholderRenderer renderer(int format, Object... data) {
        return TemplateFiller.buildTemplate(dashboard, InitializeApp.getInstance(dashboard).getTagMappings(),
                format, company, data);
    }

    @Test
    public void tagsAreReplacedLongestFirstWithFormatAwareValues() {
        Customer patient = new Customer();
        patient.setFirstName("Mia");
        patient.setLastName("Stone");
        patient.setAddress("1 High St\nLeeds");
        patient.setEmail(null);
        ProjectData visit = new ProjectData();
        visit.setEntity(patient);
        visit.setPurpose("Check-up");
        Calendar when = Calendar.getInstance();
        when.set(2027, Calendar.MARCH, 15, 9, 30);
        visit.setAppointmentDate(when);

        // Tags are joined with pipes so each one's result can be checked on its own; the expected
        // 'Mia' for @patientfirstname shows that the longer tag wins over @patient followed by the
        // text 'firstname'.
        String template = "@patient|@patientfirstname|@patientlastname|@visitpurpose|@patientemail|@patientaddress|@unknown|@doctor";
        String text = renderer(PlaceholderRenderer.FORMAT_TEXT, patient, visit).render(template);
        // Limit -1 keeps trailing empty fields, so an empty value at the end would still give
        // eight parts.
        String[] parts = text.split("\\|", -1);
        // @patient gives the full name upper-cased, while the separate name tags keep their case.
        assertEquals("MIA STONE", parts[0]);
        assertEquals("Mia", parts[1]);
        assertEquals("Stone", parts[2]);
        assertEquals("Check-up", parts[3]);
        // A null email renders as an empty string, not as 'null' and not as the tag.
        assertEquals("", parts[4]);
        assertEquals("1 High St\nLeeds", parts[5]);
        // A tag with no mapping is left exactly as written.
        assertEquals("@unknown", parts[6]);
        // @doctor is filled from the company passed to buildTemplate, also upper-cased.
        assertEquals(company.getName().toUpperCase(), parts[7]);

        // In HTML format the address newline becomes a break tag, the date tag uses the company's
        // short date format, and the time tag must be replaced, though its text is not checked.
        String html = renderer(PlaceholderRenderer.FORMAT_HTML, patient, visit).render("@patientaddress @visitdate @visittime");
        assertTrue(html, html.startsWith("1 High St<br") && html.contains("Leeds") && !html.contains("\n"));
        assertTrue(html, html.contains(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.formatDateShort(company, when.getTime()))
                && !html.contains("@visittime"));

        // without a visit, the visit's tags stay as written; a null template gives ""
        assertEquals("@visitpurpose MIA STONE", renderer(PlaceholderRenderer.FORMAT_TEXT, patient).render("@visitpurpose @patient"));
        assertEquals("", renderer(PlaceholderRenderer.FORMAT_TEXT).render(null));
    }

    /**
     * Writes one note row and returns its id; a null refId also leaves att_reftype null, otherwise
     * the reference type is 'project'. Every row made here gets the same att_type value.
     */
    private long note(String bid, String refId, String category, String html) {
        ContentValues v = new ContentValues();
        v.put("att_co_id", company.getId());
        v.put("att_type", 7);
        v.put("att_bid", bid);
        v.put("att_refid", refId);
        v.put("att_reftype", refId == null ? null : "project");
        v.put("att_title", "Note");
        v.put("att_cat", category);
        v.put("att_text", html);
        return db.saveAttachment(v);
    }

    @Test
    public void noteHtmlIsKeptAsStoredAndUpdatedInPlace() {
        // Attributes, entities and a trailing newline make any rewriting on save visible; the
        // exact string must come back.
        String html = "<p dir=\"ltr\"><b>Swollen</b> <i>left</i> <u>knee</u> &amp; &lt;pain&gt;</p>\n";
        long id = note("B1", null, "Ortho", html);
        // The stored note text is read back through getMimeType.
        assertEquals(html, db.getAttachment(id).getMimeType());
        ContentValues edit = new ContentValues();
        // Including _id makes saveAttachment update that row and return the same id instead of
        // inserting.
        edit.put("_id", id);
        edit.put("att_title", "Knee");
        edit.put("att_cat", "Ortho");
        edit.put("att_text", "<p><b>Better</b></p>");
        assertEquals(id, db.saveAttachment(edit));
        assertEquals("<p><b>Better</b></p>", db.getAttachment(id).getMimeType());
        assertEquals("Knee", db.getAttachment(id).getTitle());
        // The edit leaves out att_type, so the original type must survive the update.
        assertEquals(7, db.getAttachment(id).getType());
        // Still one row for owner B1, so the update did not add a second row.
        assertEquals(1, db.getAttachments(null, null, null, "B1").size());
    }

    /**
     * Turns items into sorted key=count strings, with the count read from getPriority; sorting
     * makes the comparison independent of query order.
     */
    private static List<String> counts(List<SortItem> items) {
        List<String> out = new ArrayList<>();
        for (SortItem item : items) {
            out.add(item.getKey() + "=" + item.getPriority());
        }
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void categoryCountsFollowTheOwnerAndTheReferenceAndKeepListedEmptyCategories() {
        note("B1", null, "Lab", "a");
        note("B1", null, "Lab", "b");
        note("B1", "7", "Lab", "c");
        note("B1", "7", null, "d");
        note("B1", "8", "Imaging", "e");
        note("B2", null, "Lab", "f");
        String uncategorised = dashboard.getString(com.obtanor.atworkseries.doctor_v2.R.string.title_uncategorised);

        // With no reference given, every note of B1 counts whatever it references: notes a, b and
        // c give Lab=3, e gives Imaging=1, and d, with a null category, counts under the
        // uncategorised label.
        assertEquals(java.util.Arrays.asList("Imaging=1", "Lab=3", uncategorised + "=1"),
                counts(db.getAttachmentCategoryCounts(company, null, null, "B1")));
        // Limited to project 7, only notes c and d count.
        assertEquals(java.util.Arrays.asList("Lab=1", uncategorised + "=1"),
                counts(db.getAttachmentCategoryCounts(company, "project", "7", "B1")));
        assertEquals(java.util.Arrays.asList("Lab=1"),
                counts(db.getAttachmentCategoryCounts(company, null, null, "B2")));

        // The 'ac' pref lists categories to show: ' Lab ' is trimmed and merges with the stored
        // Lab count of 1, and Referrals appears with 0 even though no note uses it.
        db.setCompanyPref(company.getId(), "ac", "[\" Lab \", \"Referrals\"]");
        Company fresh = db.getCompany(company.getId());
        assertEquals(java.util.Arrays.asList("Lab=1", "Referrals=0"),
                counts(db.getAttachmentCategoryCounts(fresh, null, null, "B2")));
    }
}
