/*
 * Drives the clinic list and the doctor profile through the dashboard's navigation drawer. Each
 * test starts from a reset process that has passed the first-run flow. Clinics are added, edited
 * and deleted through the "location_dialog" form and checked both in the list rows and in the
 * database. The profile test fills the text fields and gets a signature through a pad screen and
 * then a crop screen, handing each result back in turn. It then saves and reopens the profile to
 * see the values kept.
 */
package com.obtanor.atworkseries.doctor_v2.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.ui.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

/** Clinics and the doctor profile, run from the app's start through the dashboard drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ClinicAndDoctorJobsTest {

    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        // Set before the dashboard is built, so the app sees mounted storage from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dashboard = (DashboardActivity) AppTestSupport.dashboardAfterFirstRun();
    }

    private RecyclerView clinicRows() {
        // Looked up again on each call instead of being kept in a field.
        return (RecyclerView) dashboard.findViewById(R.id.clinic_list);
    }

    /**
     * The same dialog serves both adding, after the add button, and editing, after a row tap. This
     * fills it and saves.
     */
    private void fillClinicForm(String name, String phone) {
        DialogFragment form = VisitSteps.dialog(dashboard, "location_dialog");
        ((EditText) form.getDialog().findViewById(R.id.location_name)).setText(name);
        ((EditText) form.getDialog().findViewById(R.id.location_phone)).setText(phone);
        VisitSteps.clickIn(form, R.id.btn_save);
    }

    /**
     * Each clinic becomes "name/phone", so one contains check covers both fields.
     */
    private ArrayList<String> clinicNames() {
        ArrayList<String> names = new ArrayList<>();
        for (LocationData l : VisitSteps.db().getLocations(VisitSteps.company().getId())) {
            names.add(l.getName() + "/" + l.getPhone());
        }
        return names;
    }

    @Test
    public void clinicsAddEditDelete() {
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_clinic);
        // The first-run flow leaves one clinic, "North Clinic", which is expected in the list
        // here.
        VisitSteps.row(clinicRows(), "North Clinic");

        AppTestSupport.click(dashboard, R.id.fab_add);
        fillClinicForm("South Clinic", "5550199");
        VisitSteps.row(clinicRows(), "South Clinic");

        // Tapping a row reopens the dialog for that clinic. After saving it under a new name the
        // count stays at 2, which shows an update rather than an insert.
        VisitSteps.row(clinicRows(), "South Clinic").performClick();
        AppTestSupport.settle();
        fillClinicForm("East Clinic", "5550111");
        assertEquals(2, clinicNames().size());
        assertTrue(clinicNames().toString(), clinicNames().contains("East Clinic/5550111"));
        VisitSteps.row(clinicRows(), "East Clinic");

        VisitSteps.row(clinicRows(), "East Clinic").performClick();
        AppTestSupport.settle();
        // Delete needs a confirmation. Afterwards both the database and the visible rows drop back
        // to one clinic.
        VisitSteps.clickIn(VisitSteps.dialog(dashboard, "location_dialog"), R.id.btn_delete);
        VisitSteps.confirm();
        assertEquals(1, clinicNames().size());
        assertEquals(1, VisitSteps.rows(clinicRows()).size());
        VisitSteps.row(clinicRows(), "North Clinic");
    }

    @Test
    public void doctorProfileWithDrawnSignature() {
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_doctor);
        ((EditText) dashboard.findViewById(R.id.txt_name)).setText("Dr. Ann Lee-Hart");
        ((EditText) dashboard.findViewById(R.id.txt_medical_title)).setText("MD");
        ((EditText) dashboard.findViewById(R.id.txt_specialization)).setText("Paediatrics");
        ((EditText) dashboard.findViewById(R.id.txt_license)).setText("LIC-42");
        ((EditText) dashboard.findViewById(R.id.txt_phone)).setText("5550100");
        ((EditText) dashboard.findViewById(R.id.txt_email)).setText("ann@clinic.example");

        // Picks the write-signature entry from the popup, which opens the pad. The pad saves from
        // its menu, and its result goes back to the dashboard. That starts a crop screen, whose
        // result is handed back too.
        AppTestSupport.click(dashboard, R.id.btn_signature);
        AppTestSupport.popupChoose(dashboard.getString(R.string.title_write_signature));
        Activity pad = AppTestSupport.follow(dashboard);
        shadowOf(pad).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        AppTestSupport.returnResult(dashboard, pad);
        Activity crop = AppTestSupport.follow(dashboard);
        AppTestSupport.returnResult(dashboard, crop);

        // Saving from the options menu writes the profile. The values are then read back from the
        // current company record.
        shadowOf(dashboard).clickMenuItem(R.id.action_save);
        AppTestSupport.settle();
        Company doctor = VisitSteps.company();
        assertEquals("Dr. Ann Lee-Hart", doctor.getName());
        assertEquals("MD", doctor.getTitle());
        assertEquals("Paediatrics", doctor.getSpecial());
        assertEquals("LIC-42", doctor.getLicense());
        assertEquals("5550100", doctor.getPhone());
        assertEquals("ann@clinic.example", doctor.getEmail());
        assertNotNull(doctor.getSign());
        // The action bar title is expected to show the saved name.
        assertEquals("Dr. Ann Lee-Hart", String.valueOf(dashboard.getSupportActionBar().getTitle()));

        // Opening the drawer entry again reloads the form. The stored license and a visible
        // signature image show that the save persisted.
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_doctor);
        assertEquals("LIC-42", ((TextView) dashboard.findViewById(R.id.txt_license)).getText().toString());
        assertTrue(dashboard.findViewById(R.id.img_signature).isShown());
    }
}
