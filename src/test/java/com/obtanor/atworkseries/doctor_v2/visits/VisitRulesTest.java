/*
 * Checks the rules the visit jobs rest on, mostly at the database level. How status changes set or
 * clear the second appointment date. Which visits the searchProjects date keys return at the edges
 * of days, weeks and quarters. Which clinic the new-visit form offers. The last test also drives
 * the home screen's clinic choice and the patient list's clinic filter.
 */
package com.obtanor.atworkseries.doctor_v2.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the visit jobs rest on: status changes, the list's date filters, the default clinic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VisitRulesTest {

    private Activity dashboard;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        dashboard = AppTestSupport.dashboardAfterFirstRun();
    }

    @Test
    public void doneSetsTheClosingDateRescheduleAndCancelClearIt() {
        AppDatabase db = VisitSteps.db();
        long companyId = VisitSteps.company().getId();
        long id = AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        // A seeded visit starts at status "1" with no closing date.
        assertEquals("1", db.getProject(id).getFileNo());
        assertNull(db.getProject(id).getAppointmentDate2());

        // Marking done, status 2, is expected to set appointmentDate2.
        db.setProjectStatus(companyId, id, 2);
        assertEquals("2", db.getProject(id).getFileNo());
        assertNotNull(db.getProject(id).getAppointmentDate2());

        Calendar moved = VisitSteps.day(3, 16);
        // Moving the visit to a new time returns it to "1" and clears the closing date.
        db.updateProjectStatus(companyId, id, moved);
        ProjectData visit = db.getProject(id);
        assertEquals("1", visit.getFileNo());
        assertNull(visit.getAppointmentDate2());
        assertEquals(moved.getTimeInMillis(), visit.getAppointmentDate().getTimeInMillis());

        // Done and then cancelled: status 3 also leaves appointmentDate2 empty.
        db.setProjectStatus(companyId, id, 2);
        db.setProjectStatus(companyId, id, 3);
        assertEquals("3", db.getProject(id).getFileNo());
        assertNull(db.getProject(id).getAppointmentDate2());
    }

    /**
     * Lists pr_name for each visit the date key selects, in ascending order. The seeded purpose
     * strings are what the assertions find there. The cursor is closed after reading.
     */
    private static List<String> purposes(String dateKey) {
        Cursor c = VisitSteps.db().searchProjects(VisitSteps.company(), null, dateKey, "asc");
        List<String> found = new ArrayList<>();
        while (c.moveToNext()) {
            found.add(AppDatabase.getStringValue(c, "pr_name"));
        }
        c.close();
        return found;
    }

    private static Calendar at(Calendar day, int hour, int minute) {
        // Works on a clone so the caller's day stays unchanged. Only the hour and minute are set,
        // and seconds and milliseconds are kept from the clone.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    @Test
    public void dateFiltersTakeWholeDays() {
        Calendar monday = Calendar.getInstance();
        // The first date of "w+0" is this week's start, which is expected to be a Monday.
        monday.setTime(new DateRange("w+0").getDates()[0]);
        Calendar sunday = (Calendar) monday.clone();
        sunday.add(Calendar.DATE, 6);
        Calendar nextMonday = (Calendar) monday.clone();
        nextMonday.add(Calendar.DATE, 7);
        // Visits at 00:00 on Monday, 23:30 on Sunday, 00:30 on the following Monday and 23:00
        // today. These sit on both edges of each day and week.
        AppTestSupport.seedVisit("A", "One", at(monday, 0, 0), "week start");
        AppTestSupport.seedVisit("B", "Two", at(sunday, 23, 30), "week end");
        AppTestSupport.seedVisit("C", "Three", at(nextMonday, 0, 30), "next week");
        AppTestSupport.seedVisit("D", "Four", VisitSteps.day(0, 23), "today late");

        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
        List<String> thisWeek = purposes("w+0");
        // This week holds three of them: the Monday start, the Sunday end and today's late visit.
        // "w+1" holds only the visit after midnight.
        assertEquals(thisWeek.toString(), 3, thisWeek.size());
        assertEquals("[next week]", purposes("w+1").toString());
        assertEquals("[today late]", purposes("today").toString());
        // The custom range runs from Sunday 00:00 to the next Monday 23:59 and takes both whole
        // days. An empty key returns all four visits.
        assertEquals("[week end, next week]", purposes(DateRange.customRangeKey(
                at(sunday, 0, 0).getTimeInMillis(), at(nextMonday, 23, 59).getTimeInMillis())).toString());
        assertEquals(4, purposes("").size());

        // a quarter back or ahead runs to the last millisecond of its last day
        long thisQuarter = new DateRange("q+0").getDates()[0].getTime();
        // The end of each quarter is one millisecond before the start of the next.
        assertEquals(thisQuarter - 1, new DateRange("q-1").getDates()[1].getTime());
        assertEquals(new DateRange("q+1").getDates()[0].getTime() - 1, new DateRange("q+0").getDates()[1].getTime());
    }

    private String offeredClinic() {
        // Opens the form from the add button, reads the offered clinic and finishes the form, so
        // the next call starts from the dashboard again.
        AppTestSupport.click(dashboard, R.id.fab_add);
        Activity form = AppTestSupport.follow(dashboard);
        String offered = ((TextView) form.findViewById(R.id.visit_clinic)).getText().toString();
        form.finish();
        return offered;
    }

    private void pickClinic(FragmentActivity activity, String name) {
        // Picks a clinic by name from the "clinic_picker" dialog and settles.
        RecyclerView list = VisitSteps.dialog(activity, "clinic_picker").getDialog().findViewById(R.id.clinic_list);
        VisitSteps.row(list, name).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void newVisitsOfferTheOnlyClinicOrTheChosenDefault() {
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        assertEquals("North Clinic", offeredClinic());

        ContentValues south = new ContentValues();
        south.put("loc_name", "South Clinic");
        south.put("loc_co", VisitSteps.company().getId());
        long southId = VisitSteps.db().saveLocation(south);
        // With two clinics and no default chosen, the form shows the title_clinic text instead of
        // a name.
        assertEquals(dashboard.getString(R.string.title_clinic), offeredClinic());

        AppTestSupport.drawer(dashboard, R.id.menu_drawer_home);
        // Choosing a clinic on the home screen makes it the default, and new visits then offer it.
        AppTestSupport.click(dashboard, R.id.btn_clinic);
        pickClinic((FragmentActivity) dashboard, "South Clinic");
        assertEquals("South Clinic", ((TextView) dashboard.findViewById(R.id.txt_clinic_name)).getText().toString());
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        assertEquals("South Clinic", offeredClinic());

        long atSouth = AppTestSupport.seedVisit("Ben", "Cole", VisitSteps.day(0, 9), "Vaccine");
        // One visit is moved to the south clinic. Filtering patients by that clinic must leave
        // only its patient.
        VisitSteps.db().setProjectLocation(atSouth, southId);
        AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_customers);
        AppTestSupport.click(dashboard, R.id.btn_filter);
        AppTestSupport.popupChoose("Filter by clinic");
        pickClinic((FragmentActivity) dashboard, "South Clinic");
        List<String> patients = VisitSteps.rows((RecyclerView) dashboard.findViewById(R.id.list));
        assertEquals(patients.toString(), 1, patients.size());
        VisitSteps.row((RecyclerView) dashboard.findViewById(R.id.list), "Ben");
    }
}
