/*
 * Runs each visit job end to end on a phone-sized configuration, starting from a reset process
 * past first run. Records are seeded straight into the database through AppTestSupport and
 * VisitSteps. The screens are then driven by clicks, picker dialogs, popup choices and activity
 * results handed back with returnResult. Outcomes are checked both in view texts and in the stored
 * records. By these assertions, getFileNo reads "1" after scheduling or rescheduling, "2" after
 * marking done and "3" after cancelling. All helpers work on the shared dashboard field, which one
 * test replaces after a restart.
 */
package com.obtanor.atworkseries.doctor_v2.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.Measurements;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.ui.activity.MainActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.VisitAddActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.VisitEditActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The visit jobs, each run from the app's start through its own screens, on a phone-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VisitJobsTest {

    private Activity dashboard;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is set as mounted before the dashboard is built, so the app sees it
        // from its start.
        dashboard = AppTestSupport.dashboardAfterFirstRun();
    }

    /** Drawer "Visits", add button, new visit form. */
    private VisitAddActivity openNewVisitForm() {
        // Opens the appointments screen, taps its add button and returns the new-visit activity
        // started from the dashboard.
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        AppTestSupport.click(dashboard, R.id.fab_add);
        return (VisitAddActivity) AppTestSupport.follow(dashboard);
    }

    /** Adds a patient through the form's patient picker ("add" button, patient form). */
    private void addPatientFromPicker(VisitAddActivity form, String first, String last) {
        // Tapping the patient field opens the "customer_picker" dialog, whose add button starts
        // the patient form. Saving that form and returning its result fills the visit form's
        // patient.
        AppTestSupport.click(form, R.id.visit_customer_name);
        VisitSteps.clickIn(VisitSteps.dialog(form, "customer_picker"), R.id.btn_add);
        Activity patientForm = AppTestSupport.follow(form);
        ((EditText) patientForm.findViewById(R.id.txt_first_name)).setText(first);
        ((EditText) patientForm.findViewById(R.id.txt_last_name)).setText(last);
        shadowOf(patientForm).clickMenuItem(R.id.action_save);
        AppTestSupport.settle();
        AppTestSupport.returnResult(form, patientForm);
    }

    /** Picks date and time through the date/time input screen. */
    private void pickDateTime(VisitAddActivity form, int year, int month, int day, int hour, int minute) {
        // Opens the date/time input screen and sets the start date and start time. Saving it and
        // returning the result writes both into the form.
        AppTestSupport.click(form, R.id.tv_visit_date);
        FragmentActivity input = (FragmentActivity) AppTestSupport.follow(form);
        AppTestSupport.click(input, R.id.block_from_date);
        VisitSteps.pickDate(input, year, month, day);
        AppTestSupport.click(input, R.id.block_from_time);
        VisitSteps.pickTime(input, hour, minute);
        AppTestSupport.click(input, R.id.btn_save);
        AppTestSupport.returnResult(form, input);
    }

    /**
     * Runs the AutoCompleteTextView's CursorAdapter query on the test thread and converts the
     * first row to the text the field would take. Returns null when nothing matches. The field
     * must be an AutoCompleteTextView backed by a CursorAdapter, or the casts fail.
     */
    private static String firstSuggestion(EditText field, String typed) {
        CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) field).getAdapter();
        Cursor found = suggestions.runQueryOnBackgroundThread(typed);
        return found.moveToFirst() ? suggestions.convertToString(found).toString() : null;
    }

    @Test
    public void scheduleAVisit() {
        // An earlier visit supplies the purpose "Check-up" and, after the update, the category
        // "Follow-up", so the new form has suggestions to offer.
        ProjectData earlier = VisitSteps.db().getProject(
                AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(-7, 9), "Check-up"));
        ContentValues category = new ContentValues();
        category.put("_id", earlier.getId());
        category.put("pr_cat", "Follow-up");
        VisitSteps.db().updateProject(category);
        VisitAddActivity form = openNewVisitForm();
        // With a single clinic, the form is expected to fill it in already.
        assertEquals("North Clinic", ((TextView) form.findViewById(R.id.visit_clinic)).getText().toString());
        // Saving without a patient must put an error on the name field and start no activity.
        shadowOf(form).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        assertNotNull(((TextInputLayout) form.findViewById(R.id.txt_input_name)).getError());
        assertNull(shadowOf(form).peekNextStartedActivity());

        addPatientFromPicker(form, "Mia", "Stone");
        // The month is zero-based, as in Calendar, so 2 is March. The visit screen is later
        // expected to show "09:30 AM".
        pickDateTime(form, 2027, 2, 15, 9, 30);
        EditText purpose = form.findViewById(R.id.visit_purpose);
        EditText categoryField = form.findViewById(R.id.visit_category);
        assertEquals("Check-up", firstSuggestion(purpose, "Che"));
        assertEquals("Follow-up", firstSuggestion(categoryField, "Fol"));
        purpose.setText("Check-up");
        categoryField.setText("Follow-up");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        // A valid save opens the visit screen for the new visit, titled with the patient's full
        // name.
        VisitEditActivity visit = (VisitEditActivity) AppTestSupport.follow(form);
        assertEquals("Mia Stone", String.valueOf(visit.getSupportActionBar().getTitle()));
        String shown = AppTestSupport.texts(visit.findViewById(R.id.view_pager));
        // Each expected value is followed by "|", so it matches a whole text rather than part of a
        // longer one.
        assertTrue(shown, shown.contains("Check-up|") && shown.contains("Follow-up|"));
        assertTrue(shown, shown.contains("Pending|") && shown.contains("North Clinic|") && shown.contains("09:30 AM|"));
    }

    /** The visit screen is left while its schedule still loads; the late result is dropped. */
    @Test
    public void visitLeftWhileItLoads() throws Exception {
        // Async tasks are held by the latch while the visit screen is started, set up, paused,
        // stopped and destroyed. Releasing the latch and settling then delivers the load to a dead
        // screen. The test passes as long as nothing throws.
        long id = AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        java.util.concurrent.CountDownLatch hold = AppTestSupport.holdAsyncTasks();
        com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator.openVisitEdit(dashboard, id);
        // openVisitEdit only starts an intent on the dashboard. The test builds the activity
        // itself from that intent so it can drive the lifecycle.
        org.robolectric.Robolectric.buildActivity(VisitEditActivity.class, shadowOf(dashboard).getNextStartedActivity())
                .setup().pause().stop().destroy();
        hold.countDown();
        AppTestSupport.settle();
    }

    private RecyclerView visitRows() {
        return (RecyclerView) dashboard.findViewById(R.id.list);
    }

    @Test
    public void visitsListSearchFilterSortAndOpen() {
        AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        // Forty days ahead, which is outside the default "This week" filter.
        Calendar later = VisitSteps.day(40, 11);
        AppTestSupport.seedVisit("Ben", "Cole", later, "Vaccine");
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        // Switches the appointments screen from its calendar to the list.
        shadowOf(dashboard).clickMenuItem(R.id.menu_show_as_list);
        AppTestSupport.settle();
        // "This week" first
        assertEquals(1, VisitSteps.rows(visitRows()).size());
        VisitSteps.row(visitRows(), "Ann Park");

        AppTestSupport.click(dashboard, R.id.btn_filter);
        AppTestSupport.popupChoose(dashboard.getString(R.string.all));
        // With "All", both visits show and the later one comes first. Choosing descending then
        // puts the earlier visit first.
        assertEquals(2, VisitSteps.rows(visitRows()).size());
        assertTrue(VisitSteps.rows(visitRows()).get(0).contains("Ben Cole"));
        AppTestSupport.click(dashboard, R.id.btn_filter);
        AppTestSupport.popupChoose(dashboard.getString(R.string.title_descending));
        assertTrue(VisitSteps.rows(visitRows()).get(0).contains("Ann Park"));

        ((EditText) dashboard.findViewById(R.id.filter_text)).setText("vacc");
        AppTestSupport.settle();
        assertEquals(1, VisitSteps.rows(visitRows()).size());
        VisitSteps.row(visitRows(), "Ben Cole");
        ((EditText) dashboard.findViewById(R.id.filter_text)).setText("");
        AppTestSupport.settle();

        AppTestSupport.click(dashboard, R.id.btn_filter);
        // "Other" opens a range screen. From the day before the later visit up to its day, only
        // that visit should remain.
        AppTestSupport.popupChoose(dashboard.getString(R.string.other));
        FragmentActivity range = (FragmentActivity) AppTestSupport.follow(dashboard);
        AppTestSupport.click(range, R.id.block_from_date);
        VisitSteps.pickDate(range, later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DATE) - 1);
        AppTestSupport.click(range, R.id.block_to_date);
        VisitSteps.pickDate(range, later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DATE));
        AppTestSupport.click(range, R.id.btn_save);
        AppTestSupport.returnResult(dashboard, range);
        assertEquals(VisitSteps.rows(visitRows()).toString(), 1, VisitSteps.rows(visitRows()).size());

        // Tapping a row opens that visit's screen, titled with its patient.
        VisitSteps.row(visitRows(), "Ben Cole").performClick();
        AppTestSupport.settle();
        VisitEditActivity visit = (VisitEditActivity) AppTestSupport.follow(dashboard);
        assertEquals("Ben Cole", String.valueOf(visit.getSupportActionBar().getTitle()));
    }

    @Test
    public void visitsCalendarMarksDaysAndKeepsTheChoice() {
        AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        // Today at 11:00, moved one month ahead and set to the 10th.
        Calendar nextMonth = VisitSteps.day(0, 11);
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DATE, 10);
        AppTestSupport.seedVisit("Ben", "Cole", nextMonth, "Vaccine");
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        View calendar = dashboard.findViewById(R.id.calendar);
        VisitSteps.row(visitRows(), "Ann Park");
        // A day cell shows its number, a newline and a bullet when the day has a visit. Today's
        // cell is expected to be marked.
        assertTrue(AppTestSupport.texts(calendar).contains(Calendar.getInstance().get(Calendar.DATE) + "\n\u2022"));

        // "next" moves the calendar to the following month, where the 10th carries a bullet.
        AppTestSupport.click(dashboard, R.id.next);
        View day10 = cell(calendar, "10\n\u2022");
        day10.performClick();
        AppTestSupport.settle();
        // Selecting a day limits the list to that day's visits.
        assertEquals(1, VisitSteps.rows(visitRows()).size());
        VisitSteps.row(visitRows(), "Ben Cole");

        // After switching to the list, a new process is started and MainActivity launched again.
        // The appointments screen must reopen as a list, with a search field and no calendar, so
        // the choice survived the restart.
        shadowOf(dashboard).clickMenuItem(R.id.menu_show_as_list);
        AppTestSupport.settle();
        AppTestSupport.newProcess();
        dashboard = AppTestSupport.follow(AppTestSupport.start(MainActivity.class, new Intent()));
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        assertNotNull(dashboard.findViewById(R.id.filter_text));
        assertNull(dashboard.findViewById(R.id.calendar));
    }

    /**
     * Searches depth first, root before children in index order, for the first TextView whose text
     * equals the given string. Returns null if none matches.
     */
    private static View cell(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cell(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Today's visit in the calendar list, its quick menu opened from the row. */
    private void openQuickMenu(String patient) {
        // Opens the overflow button on the patient's row in the appointments list.
        VisitSteps.row(visitRows(), patient).findViewById(R.id.menu_overflow).performClick();
        AppTestSupport.settle();
    }

    @Test
    public void visitQuickMenu() {
        long id = AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        // Phone, email and code on the patient record. The call, the reminders and the calendar
        // title use them later.
        ContentValues phone = new ContentValues();
        phone.put("_id", VisitSteps.db().getProject(id).getEntity().getId());
        phone.put("en_phone1", "5550101");
        phone.put("en_email", "ann@example.com");
        phone.put("en_code", "NK-12");
        VisitSteps.db().updateEntity(phone);
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);

        openQuickMenu("Ann Park");
        // Cancelling is expected to store status "3".
        AppTestSupport.popupChoose("Cancel appointment");
        assertEquals("3", VisitSteps.db().getProject(id).getFileNo());

        openQuickMenu("Ann Park");
        // Reschedule opens the date/time input. Only the time is changed, to 15:45, and the status
        // returns to "1".
        AppTestSupport.popupChoose("Reschedule");
        FragmentActivity input = (FragmentActivity) AppTestSupport.follow(dashboard);
        AppTestSupport.click(input, R.id.block_from_time);
        VisitSteps.pickTime(input, 15, 45);
        AppTestSupport.click(input, R.id.btn_save);
        AppTestSupport.returnResult(dashboard, input);
        ProjectData moved = VisitSteps.db().getProject(id);
        assertEquals("1", moved.getFileNo());
        assertEquals(15, moved.getAppointmentDate().get(Calendar.HOUR_OF_DAY));
        assertEquals(45, moved.getAppointmentDate().get(Calendar.MINUTE));
        openQuickMenu("Ann Park");
        AppTestSupport.popupChoose("Mark as done");
        assertEquals("2", VisitSteps.db().getProject(id).getFileNo());

        // Registers a dialer for ACTION_DIAL on this number, so the "Call" choice has an activity
        // to start.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550101")), AppTestSupport.app("dialer"));
        openQuickMenu("Ann Park");
        AppTestSupport.popupChoose("Call");
        assertEquals("tel:5550101", shadowOf(dashboard).getNextStartedActivity().getDataString());

        openQuickMenu("Ann Park");
        // The calendar insert intent starts at the rescheduled time. Its title is the patient
        // code, a colon, and the purpose.
        AppTestSupport.popupChoose("Add to calendar");
        Intent event = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(moved.getAppointmentDate().getTimeInMillis(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("NK-12: Check-up", event.getStringExtra(CalendarContract.Events.TITLE));

        openQuickMenu("Ann Park");
        // The reminder dialog lists email, SMS and share at positions 0, 1 and 2. The started
        // intent carries the actual message intent in EXTRA_INTENT.
        AppTestSupport.popupChoose(dashboard.getString(R.string.title_send_reminder));
        AppTestSupport.latestAlert().getListView().performItemClick(null, 0, 0);
        AppTestSupport.settle();
        Intent email = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = String.valueOf(email.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // The body is compared in upper case, so the case of the name does not matter.
        assertTrue(body, body.toUpperCase().contains("ANN PARK") && body.contains("Check-up"));

        openQuickMenu("Ann Park");
        AppTestSupport.popupChoose(dashboard.getString(R.string.title_send_reminder));
        AppTestSupport.latestAlert().getListView().performItemClick(null, 1, 1);
        AppTestSupport.settle();
        Intent sms = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:5550101", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("ANN PARK"));

        // A plain-text ACTION_SEND handler is registered before the share choice. The shared text
        // is expected to equal the SMS body.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), AppTestSupport.app("dialer"));
        openQuickMenu("Ann Park");
        AppTestSupport.popupChoose(dashboard.getString(R.string.title_send_reminder));
        AppTestSupport.latestAlert().getListView().performItemClick(null, 2, 2);
        AppTestSupport.settle();
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(sms.getStringExtra("sms_body"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Shows the visit screen's tab with that title and returns its texts. */
    private static String tab(VisitEditActivity visit, String title) {
        TabLayout tabs = visit.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab is matched by exact title, and the pager is switched without animation
            // before its texts are read.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                ((ViewPager) visit.findViewById(R.id.view_pager)).setCurrentItem(i, false);
                AppTestSupport.settle();
                return AppTestSupport.texts(visit.findViewById(R.id.view_pager));
            }
        }
        // Fails the test when no tab has this title.
        throw new AssertionError("no tab " + title);
    }

    private static void editText(VisitEditActivity visit, int label, String text) {
        // Tapping a field label opens an alert with an edit_text field. The text entered there is
        // confirmed.
        AppTestSupport.click(visit, label);
        ((EditText) AppTestSupport.latestAlert().findViewById(R.id.edit_text)).setText(text);
        VisitSteps.confirm();
    }

    @Test
    public void visitScreenEditsTabsAndDelete() {
        long id = AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        // A second, older visit for the same patient fills the History tab. The pr_text1 update
        // fills the "Complaint" tab.
        AppTestSupport.seedVisit(VisitSteps.db().getProject(id).getEntity(), VisitSteps.day(-30, 9), "First visit");
        ContentValues complaint = new ContentValues();
        complaint.put("_id", id);
        complaint.put("pr_text1", "Sore throat");
        VisitSteps.db().updateProject(complaint);
        ContentValues south = new ContentValues();
        south.put("loc_name", "South Clinic");
        south.put("loc_co", VisitSteps.company().getId());
        // A second clinic, so the clinic picker has something to change to.
        long southId = VisitSteps.db().saveLocation(south);
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        VisitSteps.row(visitRows(), "Ann Park").performClick();
        AppTestSupport.settle();
        VisitEditActivity visit = (VisitEditActivity) AppTestSupport.follow(dashboard);

        AppTestSupport.click(visit, R.id.visit_date);
        // The month is zero-based, so 4 is May, and the visit is expected stored as 2027-05-20.
        VisitSteps.pickDate(visit, 2027, 4, 20);
        VisitSteps.confirm();
        AppTestSupport.click(visit, R.id.visit_time);
        VisitSteps.pickTime(visit, 14, 30);
        VisitSteps.confirm();
        editText(visit, R.id.visit_purpose, "Review");
        editText(visit, R.id.visit_category, "Follow-up");
        AppTestSupport.click(visit, R.id.visit_status);
        // The status dialog opens with the current status checked at position 0. Choosing item 1
        // is expected to store "2".
        assertEquals(0, AppTestSupport.latestAlert().getListView().getCheckedItemPosition());
        AppTestSupport.latestAlert().getListView().performItemClick(null, 1, 1);
        VisitSteps.confirm();
        AppTestSupport.click(visit, R.id.visit_clinic);
        // Choosing a row in the clinic picker applies it, with no confirm step.
        DialogFragment picker = VisitSteps.dialog(visit, "clinic_picker");
        VisitSteps.row((RecyclerView) picker.getDialog().findViewById(R.id.clinic_list), "South Clinic").performClick();
        AppTestSupport.settle();

        // No save action is tapped. Each dialog's change is expected to be written to the record
        // already.
        ProjectData saved = VisitSteps.db().getProject(id);
        assertEquals("2027-05-20 14:30", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(saved.getAppointmentDate().getTime()));
        assertEquals("Review", saved.getPurpose());
        assertEquals("Follow-up", saved.getCategory());
        assertEquals("2", saved.getFileNo());
        assertEquals(southId, saved.getLocation().getId());
        String schedule = AppTestSupport.texts(visit.findViewById(R.id.view_pager));
        assertTrue(schedule, schedule.contains("Review|") && schedule.contains("South Clinic|"));
        assertTrue(tab(visit, visit.getString(R.string.title_patient)).contains("Ann Park"));
        assertTrue(tab(visit, visit.getString(R.string.title_history)).contains("First visit"));
        assertTrue(tab(visit, "Complaint").contains("Sore throat"));
        // The notes and billing tabs are only shown, to check that they open.
        tab(visit, visit.getString(R.string.title_tab_notes));
        tab(visit, visit.getString(R.string.title_billing));

        // Delete from the menu needs a confirmation. The record is then gone and the screen
        // finishing.
        shadowOf(visit).clickMenuItem(R.id.menu_delete);
        AppTestSupport.settle();
        VisitSteps.confirm();
        assertFalse(VisitSteps.db().hasProject(id));
        assertTrue(visit.isFinishing());
    }

    @Test
    public void patientVisitHistoryOpensVisitAndInvoice() {
        long today = AppTestSupport.seedVisit("Ann", "Park", VisitSteps.day(0, 10), "Check-up");
        Customer ann = VisitSteps.db().getProject(today).getEntity();
        long earlier = AppTestSupport.seedVisit(ann, VisitSteps.day(-30, 9), "First visit");
        ContentValues note = new ContentValues();
        note.put("_id", earlier);
        note.put("pr_text1", "Sore throat");
        VisitSteps.db().updateProject(note);
        // The fee values feed insertInvoice. The 50 is expected to appear in the expanded history
        // row.
        Measurements fee = new Measurements();
        fee.measureK = 1;
        fee.measureL = 50;
        fee.measureD = 50;
        fee.measureF = 50;
        // The returned id is checked against the "tid" extra of the billing screen.
        long invoice = VisitSteps.db().insertInvoice(VisitSteps.db().getProject(earlier), VisitSteps.company(),
                null, "Consultation", "Consultation", "3", fee);
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        VisitSteps.row(visitRows(), "Ann Park").performClick();
        AppTestSupport.settle();
        VisitEditActivity visit = (VisitEditActivity) AppTestSupport.follow(dashboard);
        tab(visit, visit.getString(R.string.title_history));

        RecyclerView history = visit.findViewById(R.id.list_visit_history);
        View first = VisitSteps.row(history, "First visit");
        // The history lists both of the patient's visits.
        assertEquals(2, VisitSteps.rows(history).size());
        // Tapping the row's ripple expands it to show the complaint and the amount.
        first.findViewById(R.id.ripple).performClick();
        AppTestSupport.settle();
        String shown = AppTestSupport.texts(first);
        assertTrue(shown, shown.contains("Sore throat") && shown.contains("50"));
        // The invoice button opens billing with the invoice id in "tid". The visit button opens
        // the earlier visit with its id in "id".
        first.findViewById(R.id.btn_invoice).performClick();
        AppTestSupport.settle();
        Activity bill = AppTestSupport.follow(visit);
        assertEquals(invoice, bill.getIntent().getLongExtra("tid", 0));
        first.findViewById(R.id.btn_visit).performClick();
        AppTestSupport.settle();
        VisitEditActivity opened = (VisitEditActivity) AppTestSupport.follow(visit);
        assertEquals(earlier, opened.getIntent().getLongExtra("id", 0));
    }
}
