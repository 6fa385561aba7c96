/*
 * Checks the patient storage rules of AppDatabase under Robolectric, after
 * AppTestSupport.newProcess() in setUp: which patients the filtered, searched and sorted list
 * query returns, how the inactive flag spreads to sub-patients, and which rows a patient delete
 * removes. The helpers patient, clinic and visit write rows straight through AppDatabase for
 * company 1, and list and live read the results back, so most tests bypass the screens. One test
 * goes through the tab settings screen instead and uses PatientSteps for its dialog and menu.
 * Every test relies on setUp having filled db and company first.
 */
package com.obtanor.atworkseries.doctor_v2.patients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.SortOrder;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ContactFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules under the patient jobs: the list query, the delete cascade and the active flag. */
@RunWith(RobolectricTestRunner.class)
public class PatientRulesTest {

    private AppDatabase db;
    /**
     * Company 1 as read in setUp; every helper stores and queries rows under its id.
     */
    private Company company;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        company = db.getCompany(1);
    }

    /**
     * Inserts a patient row for the test company and returns its new id. The phone is built from
     * the name lengths, so Ada Moss gets 555-34. The since value may be null, and a non-null
     * parent makes this a sub-patient of that id.
     */
    private long patient(String first, String last, String since, Long parent) {
        ContentValues v = new ContentValues();
        v.put("en_co_id", company.getId());
        v.put("en_fname", first);
        v.put("en_lname", last);
        v.put("en_phone1", "555-" + first.length() + last.length());
        v.put("en_since", since);
        if (parent != null) {
            v.put("en_parent", parent);
        }
        return db.insertEntity(v);
    }

    /**
     * Stores a clinic, a location row of the test company, and returns the id that saveLocation
     * gives back.
     */
    private long clinic(String name) {
        ContentValues v = new ContentValues();
        v.put("loc_name", name);
        v.put("loc_co", company.getId());
        return db.saveLocation(v);
    }

    /**
     * Saves a visit dated now for the patient, with purpose check, and returns the id from
     * saveProject.
     */
    private long visit(long patientId, long clinicId) {
        ProjectData visit = new ProjectData();
        visit.setEntity(db.getEntity(patientId));
        visit.setAppointmentDate(Calendar.getInstance());
        visit.setPurpose("check");
        // Looks the clinic up among the company's locations by id; if none matches, the visit is
        // saved with no location set.
        for (LocationData l : db.getLocations(company.getId())) {
            if (l.getId() == clinicId) {
                visit.setLocation(l);
            }
        }
        return db.saveProject(visit, company);
    }

    /**
     * Runs the list query with the given search, filter, sort column, direction and active flag,
     * and returns the first names in cursor order, so the assertions check both membership and
     * order.
     */
    private List<String> list(String search, ContactFilter filter, String column, String direction, boolean activeOnly) {
        Cursor c = db.queryWithListFilter(company, search, filter, new SortOrder(column, direction), activeOnly);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("en_fname")));
        }
        c.close();
        return names;
    }

    /**
     * Counts the rows of a table that match where and are not soft deleted; COALESCE counts a null
     * isdel as 0, that is, live. The table and where are pasted into the SQL as they are.
     */
    private int live(String table, String where) {
        Cursor c = db.getDatabase().rawQuery("select count(*) from " + table + " where COALESCE(isdel,0)=0 and " + where, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void listFiltersByClinicSearchAndActiveAndSorts() {
        long ada = patient("Ada", "Moss", "2020-05-01 00:00:00", null);
        long bea = patient("Bea", "Zorn", "2018-01-01 00:00:00", null);
        patient("Cal", "Abel", "2022-03-01 00:00:00", null);
        long north = clinic("North"), south = clinic("South");
        visit(ada, north);
        visit(ada, north);
        visit(bea, south);

        ContactFilter atNorth = new ContactFilter("location", String.valueOf(north), "North");
        // Ada has two visits at North but must be listed once, and Bea, seen only at South, is
        // left out.
        assertEquals(Arrays.asList("Ada"), list(null, atNorth, "en_fname", "asc", true));
        // The search zor must find Bea through her last name Zorn, whatever the case.
        assertEquals(Arrays.asList("Bea"), list("zor", null, "en_fname", "asc", true));
        // An id= search picks out that one patient.
        assertEquals(Arrays.asList("Bea"), list("id=" + bea, null, "en_fname", "asc", true));
        // Since values 2022, 2020 and 2018, sorted descending, give Cal, Ada, Bea.
        assertEquals(Arrays.asList("Cal", "Ada", "Bea"), list(null, null, "en_since", "desc", true));
        // Last names Abel, Moss and Zorn, sorted ascending, give the same order.
        assertEquals(Arrays.asList("Cal", "Ada", "Bea"), list(null, null, "en_lname", "asc", true));

        ContentValues off = new ContentValues();
        off.put("_id", ada);
        off.put("isinactive", true);
        // setEntityInactive takes the id and the flag from the values and returns true when it
        // updated a patient.
        assertTrue(db.setEntityInactive(off));
        // With activeOnly true Ada now drops out; with false she is listed again.
        assertEquals(Arrays.asList("Bea", "Cal"), list(null, null, "en_fname", "asc", true));
        assertEquals(Arrays.asList("Ada", "Bea", "Cal"), list(null, null, "en_fname", "asc", false));
    }

    @Test
    public void visitTabSettingsAreKeptApartFromPatientTabs() {
        // The patient tab setting is read before any change, so the last assertion can show that
        // adding a visit tab leaves it as it was.
        String patientTabs = db.getCompany(1).getSetting("cct");
        // The record_type extra project opens the tab settings for visits.
        android.app.Activity settings = AppTestSupport.start(
                com.obtanor.atworkseries.doctor_v2.ui.activity.SettingsCustomTabActivity.class,
                new android.content.Intent().putExtra("record_type", "project"));
        AppTestSupport.click(settings, com.obtanor.atworkseries.doctor_v2.R.id.btn_add);
        ((android.widget.EditText) AppTestSupport.shownDialogView().findViewById(com.obtanor.atworkseries.doctor_v2.R.id.edit_text)).setText("Vitals");
        // Apply confirms the name dialog, and menu_save must then store the tabs and finish the
        // screen.
        PatientSteps.answer("Apply");
        PatientSteps.menu(settings, com.obtanor.atworkseries.doctor_v2.R.id.menu_save);
        assertTrue(settings.isFinishing());
        List<String> names = new ArrayList<>();
        for (com.obtanor.atworkseries.doctor_v2.model.TabEntry tab
                : com.obtanor.atworkseries.doctor_v2.model.TabEntry.getVisitTabs(db.getCompany(1))) {
            names.add(tab.getName());
        }
        // The new tab must be the last of the visit tabs.
        assertEquals("Vitals", names.get(names.size() - 1));
        assertEquals(patientTabs, db.getCompany(1).getSetting("cct"));
    }

    @Test
    public void activeFlagFollowsToSubPatientsAndBack() {
        long parent = patient("Ada", "Moss", null, null);
        long child = patient("Kit", "Moss", null, parent);
        // A newly inserted patient starts active.
        assertTrue(db.getEntity(parent).isActive());

        ContentValues off = new ContentValues();
        off.put("_id", parent);
        off.put("isinactive", true);
        assertTrue(db.setEntityInactive(off));
        assertFalse(db.getEntity(parent).isActive());
        // The child was never updated directly, so its inactive state has to come from the update
        // of its parent.
        assertFalse(db.getEntity(child).isActive());

        ContentValues on = new ContentValues();
        on.put("_id", parent);
        on.put("isinactive", false);
        assertTrue(db.setEntityInactive(on));
        assertTrue(db.getEntity(parent).isActive());
        assertTrue(db.getEntity(child).isActive());

        ContentValues none = new ContentValues();
        none.put("_id", 999);
        none.put("isinactive", true);
        // An id with no patient row makes setEntityInactive return false.
        assertFalse(db.setEntityInactive(none));
    }

    @Test
    public void deleteTakesVisitsInvoicesPaymentsAndNotesOfThatPatientOnly() {
        long gone = patient("Ada", "Moss", null, null);
        long kept = patient("Bea", "Zorn", null, null);
        long north = clinic("North");
        // Both patients get the same set of rows, so each removal for one can be checked against
        // what stays for the other.
        for (long p : new long[]{gone, kept}) {
            long visit = visit(p, north);
            SQLiteDatabase sql = db.getDatabase();
            ContentValues tran = new ContentValues();
            tran.put("tran_co_id", company.getId());
            tran.put("tran_en_id", p);
            tran.put("tran_proj_id", visit);
            tran.put("tran_type", "invoice");
            tran.put("tran_amt", 50);
            long tranId = sql.insert("transactions", null, tran);
            ContentValues line = new ContentValues();
            line.put("tl_parent", tranId);
            line.put("tl_co_id", company.getId());
            line.put("tl_title", "Consult");
            sql.insert("tranline", null, line);
            // A part payment of 20 against the invoice of 50.
            db.insertPayment(company, tranId, 20, new Date(), "cash", "part");
            ContentValues note = new ContentValues();
            // The note is tied to the patient through the value of getParentId, the same key the
            // attachment count below uses.
            note.put("att_refid", db.getEntity(p).getParentId());
            note.put("att_title", "note");
            sql.insert("attachment", null, note);
        }

        assertTrue(db.deleteEntity(gone));
        assertEquals(0, live("entity", "_id=" + gone));
        assertEquals(0, live("project", "pr_entity_id=" + gone));
        assertEquals(0, live("transactions", "tran_en_id=" + gone));
        // Invoice lines carry no patient id, so they are reached through their transaction.
        assertEquals(0, live("tranline", "tl_parent in (select _id from transactions where tran_en_id=" + gone + ")"));
        assertEquals(0, live("payment", "pay_entity=" + gone));
        assertEquals(1, live("project", "pr_entity_id=" + kept));
        assertEquals(1, live("transactions", "tran_en_id=" + kept));
        assertEquals(1, live("payment", "pay_entity=" + kept));
        // The kept patient's note survives, and the next count shows it is the only live
        // attachment left, so the deleted patient's note went with the delete.
        assertEquals(1, live("attachment", "att_refid='" + db.getEntity(kept).getParentId() + "'"));
        assertEquals(1, live("attachment", "1=1"));
    }
}
