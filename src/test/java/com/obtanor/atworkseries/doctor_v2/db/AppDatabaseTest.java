/*
 * Checks AppDatabase under Robolectric: a patient row inserted from raw column values is read back
 * as a Customer, and visits saved through saveProject are read back with their patient, purpose,
 * time and status. Before each test, setUp starts a new process through AppTestSupport, then takes
 * the database and its current company from the InitializeApp instance. The second test also
 * checks that saving a second visit for a patient already stored adds no patient row.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Patients and visits stored and read back through AppDatabase, as the app gets it. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private Context context;
    private AppDatabase db;
    private Company company;

    @Before
    public void setUp() {
        // Called first, so the application, database and company looked up below come from the
        // process state it prepares.
        AppTestSupport.newProcess();
        context = RuntimeEnvironment.getApplication();
        db = InitializeApp.getInstance(context).getDatabase();
        // The company's id ties every row in these tests to it: patients get it as en_co_id, and
        // visits are saved against it.
        company = db.getCurrentCompany();
    }

    @Test
    public void patientIsStoredWithItsDerivedNameAndReadBack() {
        ContentValues values = new ContentValues();
        values.put("en_co_id", company.getId());
        values.put("en_fname", "Maria");
        values.put("en_lname", "Lopez");
        values.put("en_phone1", "555-0101");
        values.put("en_email", "maria@example.org");
        // Raw column names go in here. en_fname and en_lname come back joined by a space as the
        // full name, and en_since is left unset so that its default can be checked.
        long id = db.insertEntity(values);

        Customer patient = db.getEntity(id);
        assertEquals("Maria Lopez", patient.getFullName());
        assertEquals("555-0101", patient.getPhone1());
        assertEquals("maria@example.org", patient.getEmail());
        assertNotNull("en_since defaults to now", patient.getSince());
        // An id 1000 past the only inserted patient matches no row, and getEntity is expected to
        // return null for it rather than throw.
        assertNull(db.getEntity(id + 1000));
    }

    @Test
    public void visitsAreStoredWithTheirPatientAndFirstStatus() {
        // The first status of category 1 for this company is expected to carry the pending title,
        // and its value is used as the status of both visits.
        LabelValue pending = db.getFirstStatus(company.getId(), 1);
        assertEquals(context.getString(R.string.title_pending), pending.label);

        Customer newPatient = new Customer();
        newPatient.setFirstName("Tom");
        newPatient.setLastName("Baker");
        // The new patient has no id yet, so saveProject is expected to store it along with the
        // visit. The id it returns is read straight back through getProject.
        ProjectData read = db.getProject(db.saveProject(visit(newPatient, pending, 9), company));
        assertEquals("Check-up", read.getPurpose());
        // visit() sets minute 30 and second 0 on the given hour, so hour 9 comes back from the SQL
        // formatter as 09:30:00.
        assertEquals("2024-03-05 09:30:00", AppUtils.formatDateTimeSql(read.getAppointmentDate().getTime()));
        assertEquals(pending.value, read.getStatus());
        // For a visit read back this way, getFileDate is expected to return the status label.
        assertEquals(pending.label, read.getFileDate());
        // The patient's id is only known after the save, and it is taken from the visit that was
        // read back.
        long patientId = read.getEntity().getId();
        assertEquals("Tom Baker", db.getEntity(patientId).getFullName());

        // a second visit of the stored patient adds no patient
        db.saveProject(visit(read.getEntity(), pending, 11), company);
        // Counting the entity table directly shows the second save reused the stored patient: one
        // entity row, while getEntityProjects with null filters finds both visits.
        try (Cursor c = db.getDatabase().rawQuery("SELECT count(*) FROM entity", null);
             Cursor visits = db.getEntityProjects(patientId, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(2, visits.getCount());
        }
    }

    /**
     * Builds an unsaved visit for the given patient at minute 30 of the given hour on a fixed day,
     * so two visits made by it differ only in the hour.
     */
    private static ProjectData visit(Customer patient, LabelValue status, int hour) {
        ProjectData visit = new ProjectData();
        visit.setEntity(patient);
        visit.setPurpose("Check-up");
        visit.setCategory("General");
        visit.setStatus(status.value);
        Calendar when = Calendar.getInstance();
        // Calendar.set leaves the milliseconds of getInstance in place, but the SQL format checked
        // above stops at seconds, so they do not show.
        when.set(2024, Calendar.MARCH, 5, hour, 30, 0);
        visit.setAppointmentDate(when);
        return visit;
    }
}
