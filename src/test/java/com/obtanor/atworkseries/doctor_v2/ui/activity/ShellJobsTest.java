/*
 * Drives the app's shell under Robolectric and checks the first-run wizard, the dashboard home,
 * the drawer routes, back handling and the PIN lock. Each test starts MainActivity and follows
 * each started activity with the AppTestSupport helpers. newProcess runs before every test, and
 * several tests call it again mid-test and restart MainActivity to check what a later start shows
 * from the data stored earlier. Private helpers at the end type into the first shown empty field
 * with an id, tap PIN digits by their labels, read drawer items and the current fragment, and
 * assert which activity was started next.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.clickText;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.dashboardAfterFirstRun;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.drawer;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.findText;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.follow;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.newProcess;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.settle;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.shownDialogView;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amirarcane.lockscreen.activity.EnterPinActivity;
import com.google.android.material.navigation.NavigationView;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsSecurityActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicListFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.DashboardFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.DoctorFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.PatientListFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.VisitListCalendarFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * The shell's jobs: first run, the dashboard's home, drawer and back, the PIN lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @Before
    public void newInstall() {
        newProcess();
    }

    @Test
    public void firstRunKeepsNextOffUntilTheNamesAreGivenThenSavesCompanyAndClinic() {
        // The same Next button view is kept for all three wizard pages, so its enabled state is
        // checked again after each page change.
        Activity wizard = follow(start(MainActivity.class, new Intent()));
        View next = wizard.findViewById(R.id.next_button);
        assertFalse(next.isEnabled());
        // The two wizard pages reuse the ids text1 and text2 for different fields, so type() looks
        // for a shown, empty field rather than the first view with the id.
        type(wizard, R.id.text2, "ann@example.org");
        assertFalse("the e-mail alone does not unlock Next", next.isEnabled());
        type(wizard, R.id.text1, "Dr. Ann Lee");
        assertTrue(next.isEnabled());
        AppTestSupport.click(wizard, R.id.next_button);

        // Moving to the clinic page disables Next again until that page's name field is filled.
        assertFalse(next.isEnabled());
        type(wizard, R.id.text2, "1 Main St");
        type(wizard, R.id.text3, "555-0100");
        assertFalse("address and phone do not unlock Next", next.isEnabled());
        type(wizard, R.id.text1, "North Clinic");
        assertTrue(next.isEnabled());
        AppTestSupport.click(wizard, R.id.next_button);
        // The third Next is pressed with nothing typed, so the last page asks for no input before
        // the wizard hands over to the dashboard.
        AppTestSupport.click(wizard, R.id.next_button);
        Activity dashboard = follow(wizard);
        assertTrue(dashboard instanceof DashboardActivity);
        // The wizard leaves the reminder switched on without the test touching it.
        assertTrue(AppPrefs.isReminderEnabled(dashboard));

        AppDatabase db = ((DashboardActivity) dashboard).getDatabase();
        Company company = db.getCurrentCompany();
        assertEquals("Dr. Ann Lee", company.getName());
        assertEquals("ann@example.org", company.getEmail());
        assertEquals("1 Main St", company.getAddress());
        assertEquals("555-0100", company.getPhone());
        // The saved company is expected to own exactly one clinic, the one named on the second
        // page.
        List<LocationData> clinics = db.getLocations(company.getId());
        assertEquals(1, clinics.size());
        assertEquals("North Clinic", clinics.get(0).getName());
    }

    @Test
    public void dashboardHomeShowsTheDoctorTheDefaultClinicAndTodaysCounts() {
        DashboardActivity dashboard = (DashboardActivity) dashboardAfterFirstRun();
        // The action bar title carries the doctor's name typed in the wizard.
        assertEquals("Dr. Ann Lee", String.valueOf(dashboard.getSupportActionBar().getTitle()));
        assertShown(dashboard, "0 active patients");
        assertShown(dashboard, "0 visits today");

        AppTestSupport.click(dashboard, R.id.btn_clinic);
        // The clinic button opens a chooser dialog; picking the clinic by its text sets the name
        // shown on the home screen.
        clickText(shownDialogView(), "North Clinic");
        assertEquals("North Clinic", ((TextView) dashboard.findViewById(R.id.txt_clinic_name)).getText().toString());

        // A visit dated now is seeded, and the restart below must then count it both as one active
        // patient and as one visit today, while the chosen clinic survives the restart.
        AppTestSupport.seedVisit("Bob", "Stone", Calendar.getInstance(), "Check-up");
        newProcess();
        DashboardActivity again = (DashboardActivity) follow(start(MainActivity.class, new Intent()));
        assertEquals("North Clinic", ((TextView) again.findViewById(R.id.txt_clinic_name)).getText().toString());
        assertShown(again, "1 active patients");
        assertShown(again, "1 visits today");
    }

    @Test
    public void drawerOpensEachScreenAndTheAddButtonAddsWhatTheScreenShows() {
        DashboardActivity dashboard = (DashboardActivity) dashboardAfterFirstRun();

        drawer(dashboard, R.id.menu_drawer_appointments);
        assertTrue(current(dashboard) instanceof VisitListCalendarFragment);
        // On each list screen the shared add button starts the add activity matching that screen.
        AppTestSupport.click(dashboard, R.id.fab_add);
        assertStarted(dashboard, VisitAddActivity.class);

        drawer(dashboard, R.id.menu_drawer_customers);
        assertTrue(current(dashboard) instanceof PatientListFragment);
        AppTestSupport.click(dashboard, R.id.fab_add);
        assertStarted(dashboard, PatientFormActivity.class);

        drawer(dashboard, R.id.menu_drawer_clinic);
        assertTrue(current(dashboard) instanceof ClinicListFragment);
        AppTestSupport.click(dashboard, R.id.fab_add);
        // On the clinic screen the add button opens a dialog instead of an activity; it is
        // dismissed so later shownDialogView calls do not find it.
        assertNotNull("the clinic form opens", shownDialogView());
        shownDialogDismiss();

        assertTrue(drawerItem(dashboard, R.id.menu_drawer_billing).isVisible());
        // Billing is switched off through the company pref bill_on, and onResume is called by hand
        // because the drawer item is only re-checked there.
        dashboard.getDatabase().setCompanyPref(dashboard.getCompany().getId(), "bill_on", "false");
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
        assertFalse("billing is off", drawerItem(dashboard, R.id.menu_drawer_billing).isVisible());

        drawer(dashboard, R.id.menu_drawer_doctor);
        assertTrue(current(dashboard) instanceof DoctorFormFragment);
        drawer(dashboard, R.id.menu_drawer_home);
        assertTrue(current(dashboard) instanceof DashboardFragment);
        // On home the add button must be either hidden or fully transparent.
        assertFalse(dashboard.findViewById(R.id.fab_add).isShown() && dashboard.findViewById(R.id.fab_add).getAlpha() > 0);

        drawer(dashboard, R.id.menu_drawer_settings);
        assertStarted(dashboard, SettingsActivity.class);
        drawer(dashboard, R.id.menu_drawer_support);
        // getNextStartedActivity removes each intent it returns, so each drawer item below is
        // checked against the one intent it started. The support item starts an intent carrying
        // the mail intent in EXTRA_INTENT, as a chooser does.
        Intent email = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        drawer(dashboard, R.id.menu_drawer_review);
        clickText(shownDialogView(), dashboard.getString(R.string.title_send_review));
        // peekNextStartedActivity only serves the failure message and leaves the intent in place
        // for the getNextStartedActivity call that follows.
        assertTrue(String.valueOf(shadowOf(dashboard).peekNextStartedActivity()),
                shadowOf(dashboard).getNextStartedActivity().getDataString().startsWith("market://details"));
        drawer(dashboard, R.id.menu_drawer_help);
        assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    @Test
    public void backReturnsHomeAndOnHomeAsksBeforeLeaving() {
        DashboardActivity dashboard = (DashboardActivity) dashboardAfterFirstRun();
        drawer(dashboard, R.id.menu_drawer_customers);
        // Back from a list screen returns to the home fragment and keeps the activity open; settle
        // lets the fragment change finish before it is checked.
        dashboard.onBackPressed();
        settle();
        assertTrue(current(dashboard) instanceof DashboardFragment);
        assertFalse(dashboard.isFinishing());

        // A second back, now on home, shows the exit prompt, and only its Yes button finishes the
        // activity.
        dashboard.onBackPressed();
        settle();
        View prompt = shownDialogView();
        assertNotNull(findText(prompt, "Exit this app?"));
        assertFalse(dashboard.isFinishing());
        clickText(prompt, "Yes");
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void pinLockSetInSecurityIsAskedAtTheNextStartAndAWrongPinDoesNotPass() {
        DashboardActivity dashboard = (DashboardActivity) dashboardAfterFirstRun();
        drawer(dashboard, R.id.menu_drawer_settings);
        Activity settings = follow(dashboard);
        AppTestSupport.click(settings, R.id.pref_setup_security);
        Activity security = follow(settings);
        assertTrue(security instanceof SettingsSecurityActivity);
        AppTestSupport.click(security, R.id.pref_pin_use);
        AppTestSupport.click(security, R.id.pref_pin_change);
        // The pin-change intent is peeked before follow so the same intent can be handed to
        // receiveResult once the setup screen has finished.
        Intent setPin = shadowOf(security).peekNextStartedActivity();
        Activity pinSetup = follow(security);
        // The PIN is typed twice, first to enter it and then to confirm it, after which the setup
        // screen finishes.
        typePin(pinSetup, "1234");
        typePin(pinSetup, "1234");
        assertTrue(pinSetup.isFinishing());
        // The setup screen's result code is passed back to the security screen by hand, which then
        // shows the pin-activated toast.
        shadowOf(security).receiveResult(setPin, shadowOf(pinSetup).getResultCode(), null);
        settle();
        assertEquals(security.getString(R.string.title_pin_activated), ShadowToast.getTextOfLatestToast());

        newProcess();
        Activity locked = follow(start(MainActivity.class, new Intent()));
        assertTrue(locked instanceof DashboardActivity);
        // With the lock on and a PIN stored, the restarted dashboard starts the PIN screen, which
        // follow reaches.
        Activity pin = follow(locked);
        assertTrue(pin instanceof EnterPinActivity);
        // Four wrong digits leave the PIN screen open; the right four digits then finish it with
        // RESULT_OK.
        typePin(pin, "9999");
        assertFalse("a wrong PIN does not pass", pin.isFinishing());
        typePin(pin, "1234");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // Back on the PIN screen leaves the app (finishAffinity, which takes no result).
        newProcess();
        // Two follows pass MainActivity and then the dashboard to reach the PIN screen again.
        Activity asked = follow(follow(start(MainActivity.class, new Intent())));
        asked.onBackPressed();
        assertTrue(asked.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asked).getResultCode());
    }

    /** The PIN screen comes only with the lock on and a PIN stored; the exit prompt tells which. */
    @Test
    public void pinScreenNeedsBothTheLockAndAStoredPin() {
        DashboardActivity dashboard = (DashboardActivity) dashboardAfterFirstRun();
        // A PIN is written straight into the lock screen library's preferences while the lock
        // switch stays off, so the restart must start nothing.
        dashboard.getSharedPreferences("com.amirarcane.lockscreen", 0).edit().putString("pin", "x").commit();
        newProcess();
        Activity unlocked = follow(start(MainActivity.class, new Intent()));
        assertNull("lock off: no PIN screen", shadowOf(unlocked).getNextStartedActivity());

        // The stored PIN is removed and the lock switch is turned on, the opposite half of the
        // condition.
        dashboard.getSharedPreferences("com.amirarcane.lockscreen", 0).edit().remove("pin").commit();
        android.preference.PreferenceManager.getDefaultSharedPreferences(dashboard).edit()
                .putBoolean(dashboard.getString(R.string.pref_key_pin_use), true).commit();
        newProcess();
        Activity noPin = follow(start(MainActivity.class, new Intent()));
        assertNull("lock on without a PIN: no PIN screen", shadowOf(noPin).getNextStartedActivity());
        // Back on the dashboard started this way shows the exit prompt, whose text includes the
        // no-PIN message.
        noPin.onBackPressed();
        settle();
        assertNotNull(findText(shownDialogView(), noPin.getString(R.string.msg_no_pin)));
    }

    // --- steps ---

    private static void type(Activity activity, int id, String text) {
        // The search starts at the decor view, so fields inside the whole window are found. It
        // fails with the field's resource name when no such field is shown.
        EditText field = shownEmpty(activity.getWindow().getDecorView(), id);
        assertNotNull("no shown empty field " + activity.getResources().getResourceEntryName(id), field);
        field.setText(text);
        settle();
    }

    /**
     * Depth-first search for a visible EditText with the given id and no text. A view that is not
     * VISIBLE returns null at once, so nothing inside a hidden page is searched. The first match
     * in child order wins, and null means none was found.
     */
    private static EditText shownEmpty(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view instanceof EditText && ((EditText) view).getText().length() == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = shownEmpty(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void typePin(Activity pin, String digits) {
        // Each digit is tapped by finding a view whose text is that digit; for "1234" the views
        // labelled 1, 2, 3 and 4 are clicked in turn.
        for (char digit : digits.toCharArray()) {
            clickText(pin.getWindow().getDecorView(), String.valueOf(digit));
        }
    }

    private static android.view.MenuItem drawerItem(Activity dashboard, int itemId) {
        // Reads the item from the NavigationView's menu, so its visibility can be checked without
        // opening the drawer.
        return ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
    }

    private static Fragment current(FragmentActivity activity) {
        // The fragment now placed in the dashboard's fragment container, which the drawer
        // replaces.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void assertStarted(Activity from, Class<?> type) {
        // Takes and removes the next started intent, then compares its component class name with
        // the expected activity class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static void assertShown(Activity activity, String text) {
        // On failure the message describes the activity's screen, for diagnosis.
        assertNotNull(AppTestSupport.describe(activity), findText(activity.getWindow().getDecorView(), text));
    }

    private static void shownDialogDismiss() {
        // Dismisses the newest dialog Robolectric has recorded and lets pending work settle.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        settle();
    }

}
