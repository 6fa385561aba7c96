/*
 * Robolectric tests that drive the patient screens from the dashboard: adding, editing, listing,
 * searching, sorting and filtering, deleting, deactivating, the photo, custom tabs, contact
 * import, printing and the tag list. Before each test, setUp starts a fresh process, marks
 * external storage mounted and clears purchases, so paid features start locked until a test grants
 * one with TestPurchases.own; tearDown clears purchases again. The screens are driven through
 * PatientSteps and AppTestSupport helpers that click, follow started activities and answer
 * dialogs. A few private helpers read the database directly to check rows the screens do not show,
 * and the list's action mode is reached by reflection.
 */
package com.obtanor.atworkseries.doctor_v2.patients;

import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.addPatient;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.answer;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.menu;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.openPatients;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.popup;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.row;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.rows;
import static com.obtanor.atworkseries.doctor_v2.patients.PatientSteps.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.CustomerViewActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.PatientFormActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The patient jobs, each run from the dashboard's patients screen. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {

    private Activity dashboard;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Clearing purchases here is what makes the photo and print tests meet an Upgrade prompt
        // before they grant a purchase.
        TestPurchases.clear();
        dashboard = AppTestSupport.dashboardAfterFirstRun();
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    /**
     * Text of the TextView with this id; a view of another type fails with ClassCastException.
     */
    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a patient's idext from the entity table by first name, since notes link to patients
     * through this value in att_bid. A name with no match makes getString throw, because
     * moveToFirst leaves the cursor without a row.
     */
    private static String idext(String firstName) {
        android.database.Cursor c = db().getDatabase().rawQuery("select idext from entity where en_fname=?", new String[]{firstName});
        c.moveToFirst();
        String idext = c.getString(0);
        c.close();
        return idext;
    }

    /**
     * Saves a minimal note tied to a patient and, when visit is not null, to a visit; this is
     * enough for the delete-cascade check.
     */
    private static void note(String patient, String visit) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("att_bid", patient);
        cv.put("att_refid", visit);
        cv.put("att_title", "note");
        db().saveAttachment(cv);
    }

    /**
     * Counts a patient's notes not marked deleted; COALESCE makes a null isdel count as 0, so rows
     * saved without the flag are included.
     */
    private static int notes(String patient) {
        android.database.Cursor c = db().getDatabase().rawQuery(
                "select count(*) from attachment where COALESCE(isdel,0)=0 and att_bid=?", new String[]{patient});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Uses the application context, so these helpers work without an activity reference.
     */
    private static AppDatabase db() {
        return AppDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void addPatientWithTheForm() {
        openPatients(dashboard);
        AppTestSupport.click(dashboard, R.id.fab_add);
        Activity form = AppTestSupport.follow(dashboard);
        assertTrue(form instanceof PatientFormActivity);
        // Saving an empty form must show the required error on first name and start no activity.
        menu(form, R.id.action_save);
        assertEquals("This field is required", String.valueOf(((TextInputLayout) form.findViewById(R.id.input_first_name)).getError()));
        assertNull(shadowOf(form).getNextStartedActivity());

        set(form, R.id.txt_first_name, "Mara");
        set(form, R.id.txt_last_name, "Quinn");
        ((Spinner) form.findViewById(R.id.spinner_gender)).setSelection(2);
        // The birthday field opens a date picker fragment whose listener is called directly; month
        // index 4 is May because months count from zero, which is why the view shows month 5.
        form.findViewById(R.id.txt_bday).performClick();
        AppTestSupport.settle();
        DatePickerDialog picker = (DatePickerDialog) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("date_picker_bday");
        picker.getOnDateSetListener().onDateSet(picker, 1990, 4, 17);
        set(form, R.id.txt_phone, "555-0101");
        set(form, R.id.txt_alt_phone, "555-0102");
        set(form, R.id.txt_email, "mara@example.org");
        set(form, R.id.txt_address, "1 Elm Road");
        set(form, R.id.txt_referral, "Dr. Holt");
        set(form, R.id.txt_patient_code, "P-77");
        menu(form, R.id.action_save);
        // Saving opens the patient's view screen, which shows the entered fields.
        Activity view = AppTestSupport.follow(form);
        assertTrue(view instanceof CustomerViewActivity);
        assertEquals("Mara Quinn", String.valueOf(((CustomerViewActivity) view).getSupportActionBar().getTitle()));
        assertEquals("Mara Quinn", shown(view, R.id.customer_fullname));
        assertEquals("Female", shown(view, R.id.customer_gender));
        assertEquals("5/17/90", shown(view, R.id.customer_dob));
        assertEquals("P-77", shown(view, R.id.customer_code));
        assertEquals("Dr. Holt", shown(view, R.id.customer_referredby));

        // Back on the list, the new patient is the only row, and clicking it reopens the view with
        // the saved address.
        openPatients(dashboard);
        assertEquals(Arrays.asList("Mara Quinn"), rows(dashboard));
        row(dashboard, "Mara Quinn").performClick();
        Activity reopened = AppTestSupport.follow(dashboard);
        assertEquals("1 Elm Road", shown(reopened, R.id.customer_address));
    }

    @Test
    public void editPatient() {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        AppTestSupport.click(view, R.id.btn_edit);
        Activity form = AppTestSupport.follow(view);
        assertEquals("Quinn", shown(form, R.id.txt_last_name));
        assertEquals(View.VISIBLE, form.findViewById(R.id.lyt_since).getVisibility());
        set(form, R.id.txt_last_name, "Quinn-Hale");
        set(form, R.id.txt_age, "41");
        menu(form, R.id.action_save);
        Activity after = AppTestSupport.follow(form);
        assertEquals("Mara Quinn-Hale", shown(after, R.id.customer_fullname));
        assertEquals("41", shown(after, R.id.customer_age));

        openPatients(dashboard);
        assertEquals(Arrays.asList("Mara Quinn-Hale"), rows(dashboard));
    }

    @Test
    public void listSearchSortAndFilterAreKept() {
        openPatients(dashboard);
        addPatient(dashboard, "Bea", "Zorn", null);
        addPatient(dashboard, "Cal", "Abel", null);
        addPatient(dashboard, "Ada", "Moss", null);
        openPatients(dashboard);
        // By default rows are ordered by first name and shown as first name then last name.
        assertEquals(Arrays.asList("Ada Moss", "Bea Zorn", "Cal Abel"), rows(dashboard));

        ((EditText) dashboard.findViewById(R.id.searchbox)).setText("zor");
        AppTestSupport.settle();
        assertEquals(Arrays.asList("Bea Zorn"), rows(dashboard));
        ((EditText) dashboard.findViewById(R.id.searchbox)).setText("");
        // The search is cleared so the sort checks below see every row.
        AppTestSupport.settle();

        AppTestSupport.click(dashboard, R.id.btn_filter);
        popup("Sort by last name");
        // Sorting by last name also changes each row's text to 'Last, First'.
        assertEquals(Arrays.asList("Abel, Cal", "Moss, Ada", "Zorn, Bea"), rows(dashboard));
        AppTestSupport.click(dashboard, R.id.btn_filter);
        popup("Descending");
        assertEquals(Arrays.asList("Zorn, Bea", "Moss, Ada", "Abel, Cal"), rows(dashboard));

        // Reopening the screen keeps both the sort field and the descending direction.
        openPatients(dashboard);
        assertEquals(Arrays.asList("Zorn, Bea", "Moss, Ada", "Abel, Cal"), rows(dashboard));

        // After a visit is added for patient id 3, the third patient added, filtering by the
        // clinic leaves only that patient.
        PatientSteps.visitAtFirstClinic(3, "Check");
        AppTestSupport.click(dashboard, R.id.btn_filter);
        popup("Filter by clinic");
        AppTestSupport.clickText(AppTestSupport.shownDialogView(), "North Clinic");
        assertEquals(Arrays.asList("Moss, Ada"), rows(dashboard));
        // The clinic filter survives reopening the screen, and the action bar subtitle names the
        // clinic.
        openPatients(dashboard);
        assertEquals(Arrays.asList("Moss, Ada"), rows(dashboard));
        assertEquals("North Clinic", String.valueOf(((androidx.appcompat.app.AppCompatActivity) dashboard).getSupportActionBar().getSubtitle()));
    }

    @Test
    public void deletePatientFromTheViewAndSeveralFromTheList() {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        addPatient(dashboard, "Bea", "Zorn", null);
        addPatient(dashboard, "Cal", "Abel", null);
        // The idext is read before the delete, because the entity row is gone afterwards.
        String mara = idext("Mara");
        note(mara, null);
        note(mara, "visit-1");
        note(idext("Bea"), null);
        // Deleting from the view asks for confirmation and then closes the view; both of that
        // patient's notes go, while the other patient's note stays.
        menu(view, R.id.menu_delete);
        answer("Yes");
        assertTrue(view.isFinishing());
        assertEquals("the patient's and its visits' notes go with it", 0, notes(mara));
        assertEquals(1, notes(idext("Bea")));

        openPatients(dashboard);
        assertEquals(Arrays.asList("Bea Zorn", "Cal Abel"), rows(dashboard));
        // A long click starts selection mode with the first row, and a plain click then adds the
        // second; the delete action removes both.
        row(dashboard, "Bea Zorn").performLongClick();
        AppTestSupport.settle();
        row(dashboard, "Cal Abel").performClick();
        AppTestSupport.settle();
        clickActionMode(R.id.action_delete);
        answer("OK");
        assertEquals(Arrays.asList(), rows(dashboard));
    }

    @Test
    public void deactivateAndReactivate() {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        addPatient(dashboard, "Bea", "Zorn", null);
        // This menu item deactivates an active patient; the view then shows the status block
        // reading Inactive.
        menu(view, R.id.menu_activate_customer);
        answer("Yes");
        assertEquals(View.VISIBLE, view.findViewById(R.id.lyt_customer_status).getVisibility());
        assertEquals("Inactive", shown(view, R.id.customer_status));

        openPatients(dashboard);
        // The list hides inactive patients until the show-active/inactive item is toggled, after
        // which both appear.
        assertEquals(Arrays.asList("Bea Zorn"), rows(dashboard));
        menu(dashboard, R.id.menu_show_active_inactive);
        assertEquals(Arrays.asList("Bea Zorn", "Mara Quinn"), rows(dashboard));

        // In the full list, one patient is reactivated and the other deactivated through action
        // mode; toggling the item back then leaves only the active one.
        row(dashboard, "Mara Quinn").performLongClick();
        AppTestSupport.settle();
        clickActionMode(R.id.action_activate);
        answer("Yes");
        row(dashboard, "Bea Zorn").performLongClick();
        AppTestSupport.settle();
        clickActionMode(R.id.action_deactivate);
        answer("Yes");
        menu(dashboard, R.id.menu_show_active_inactive);
        assertEquals(Arrays.asList("Mara Quinn"), rows(dashboard));
    }

    @Test
    public void patientPhotoFromGalleryIsCroppedShownAndRemoved() throws Exception {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        // Without a purchase, choosing the gallery shows an Upgrade prompt instead of starting a
        // picker.
        AppTestSupport.click(view, R.id.btn_customer_picture);
        popup("Choose from gallery");
        assertNotNull(AppTestSupport.findText(AppTestSupport.shownDialogView(), "Upgrade"));
        answer("Cancel");

        // After the one-time purchase is granted and the view reopened, the picker can start; the
        // package manager needs an app that resolves the image ACTION_OPEN_DOCUMENT intent.
        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        view = PatientSteps.reopen(view);
        shadowOf(view.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("image/*"),
                AppTestSupport.app("gallery"));
        AppTestSupport.click(view, R.id.btn_customer_picture);
        popup("Choose from gallery");
        android.content.Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker returns a 640x480 image; after the prompt is confirmed the crop screen opens,
        // and its result is passed back to the view.
        PatientSteps.answerResult(view, pick, new android.content.Intent().setData(PatientSteps.imageFile(view, 640, 480)));
        answer("Yes");
        Activity crop = AppTestSupport.follow(view);
        AppTestSupport.returnResult(view, crop);

        java.io.File saved = new java.io.File(AppUtils.getCustomerDir(view, 1, 1), "photo.jpg");
        assertTrue(saved.exists());
        // inJustDecodeBounds reads only the size: the saved photo must be square, with its side
        // 200 pixels, whatever the source's shape.
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals(200, Math.max(o.outWidth, o.outHeight));
        assertEquals(o.outWidth, o.outHeight);
        // The entity stores the path with the app directory stripped, and the view shows the
        // 200-pixel bitmap.
        assertEquals(AppUtils.stripAppDirPath(view, saved.getPath()), db().getEntity(1).getPicture());
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) view.findViewById(R.id.btn_customer_picture)).getDrawable();
        assertEquals(200, ((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getWidth());

        view = PatientSteps.reopen(view);
        AppTestSupport.click(view, R.id.btn_customer_picture);
        // Removing the photo clears the stored path and deletes the file.
        popup("Remove");
        answer("Yes");
        assertTrue(AppUtils.isEmpty(db().getEntity(1).getPicture()));
        assertFalse(saved.exists());
    }

    @Test
    public void customTabNotesAndTabSettings() {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        // A tab editor keeps formatting: bold text set as a Spanned is saved into en_text2 with a
        // b tag, and after reopening the editor shows the plain text.
        AppTestSupport.clickText(view.getWindow().getDecorView(), "Allergies");
        EditText note = PatientSteps.shownEditor(view, "Allergies");
        note.setText(android.text.Html.fromHtml("<b>Penicillin</b> rash"));
        AppTestSupport.settle();
        menu(view, R.id.menu_save_tabs);
        assertTrue(db().getEntity(1).getTextField("en_text2").contains("<b>Penicillin</b>"));
        view = PatientSteps.reopen(view);
        AppTestSupport.clickText(view.getWindow().getDecorView(), "Allergies");
        assertEquals("Penicillin rash", PatientSteps.shownEditor(view, "Allergies").getText().toString().trim());

        // In tab settings, a Diet tab is added, Social History is renamed Lifestyle, Family
        // History's show button is pressed and a tab is moved from position 0 to 1. Saving and
        // returning rebuilds the view with the tab order checked below.
        menu(view, R.id.menu_custom_tabs);
        Activity settings = AppTestSupport.follow(view);
        AppTestSupport.click(settings, R.id.btn_add);
        ((EditText) AppTestSupport.shownDialogView().findViewById(R.id.edit_text)).setText("Diet");
        answer("Apply");
        AppTestSupport.clickText(settings.getWindow().getDecorView(), "Social History");
        EditText title = AppTestSupport.shownDialogView().findViewById(R.id.txt_title);
        title.setText("Lifestyle");
        answer("Apply");
        PatientSteps.tabButton(settings, "Family History", R.id.btn_show).performClick();
        AppTestSupport.settle();
        PatientSteps.moveTab(settings, 0, 1);
        menu(settings, R.id.menu_save);
        AppTestSupport.returnResult(view, settings);
        Activity rebuilt = AppTestSupport.follow(view);
        assertEquals(Arrays.asList("Info", "Allergies", "Medical History", "Medications", "Lifestyle", "Diet", "Visits", "Notes"),
                PatientSteps.tabTitles(rebuilt));
    }

    @Test
    public void fillTheFormFromOneContactAndImportSeveral() {
        // Installs the device contacts that the pick and the import below read.
        PatientSteps.deviceContacts();
        openPatients(dashboard);
        AppTestSupport.click(dashboard, R.id.fab_add);
        Activity form = AppTestSupport.follow(dashboard);
        AppTestSupport.click(form, R.id.btn_import);
        android.content.Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        // The picked URI ends in contact id 7; that contact's name, email, both phones and address
        // fill the form.
        PatientSteps.answerResult(form, pick, new android.content.Intent().setData(
                android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Nora", shown(form, R.id.txt_first_name));
        assertEquals("Vance", shown(form, R.id.txt_last_name));
        assertEquals("nora@example.org", shown(form, R.id.txt_email));
        assertEquals("555-0707", shown(form, R.id.txt_phone));
        assertEquals("555-0708", shown(form, R.id.txt_alt_phone));
        assertEquals("7 Oak Lane", shown(form, R.id.txt_address));

        Activity importScreen = AppTestSupport.settingsRow(dashboard, R.id.pref_data_import_export);
        // Importing 7 and 8 adds both; importing 8 again with 9 adds only 9. The list then has
        // three patients, so an already imported contact is reported as not imported and is not
        // added twice.
        assertEquals("2 contacts were imported.", PatientSteps.importContacts(importScreen, 7, 8));
        assertEquals("1 contacts were imported, 1 were not.", PatientSteps.importContacts(importScreen, 8, 9));
        openPatients(dashboard);
        assertEquals(Arrays.asList("Nora Vance", "Otto Reyes", "Pia Lund"), rows(dashboard));
    }

    @Test
    public void printVisitHistoryAndEditItsTemplate() {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        PatientSteps.visitAtFirstClinic(1, "Knee check");
        shadowOf(view.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        menu(view, R.id.menu_print);
        // Without a subscription, Print shows an Upgrade prompt, and no visithistory.html is
        // written under the patient directory.
        answer("Print");
        assertNotNull(AppTestSupport.findText(AppTestSupport.shownDialogView(), "Upgrade"));
        answer("Cancel");
        java.io.File html = new java.io.File(AppUtils.getCustomerDir(view, 1, 1), "visithistory.html");
        assertFalse(html.exists());

        menu(view, R.id.menu_print);
        // Customize opens the template editor without a purchase; the header saved here must
        // appear in the printed file.
        answer("Customize");
        Activity template = AppTestSupport.follow(view);
        ((EditText) template.findViewById(R.id.txt_header)).setText("History of Mara");
        AppTestSupport.click(template, R.id.btn_save);
        assertTrue(template.isFinishing());

        // After a subscription purchase and a reopened view, Print writes the file, holding both
        // the custom header and the visit's purpose.
        TestPurchases.own("subs", BillingManager.subscriptionSku);
        view = PatientSteps.reopen(view);
        menu(view, R.id.menu_print);
        answer("Print");
        String printed = PatientSteps.read(html);
        assertTrue(printed, printed.contains("History of Mara"));
        assertTrue(printed, printed.contains("Knee check"));
    }

    @Test
    public void tagListCopiesATagAndRecentRecordsReopen() {
        openPatients(dashboard);
        CustomerViewActivity view = addPatient(dashboard, "Mara", "Quinn", null);
        AppTestSupport.clickText(view.getWindow().getDecorView(), "Allergies");
        // The tab page's overflow menu opens the tag list; clicking the first tag's value must
        // copy that value to the clipboard.
        PatientSteps.tabPage(view, "Allergies").findViewById(R.id.btn_overflow).performClick();
        AppTestSupport.settle();
        popup("Insert tag");
        Activity tags = AppTestSupport.follow(view);
        android.widget.ListView list = tags.findViewById(R.id.list);
        assertTrue(list.getCount() > 0);
        // The adapter's first row view is built directly to read its text2 value.
        String value = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text2)).getText().toString();
        AppTestSupport.clickText(tags.getWindow().getDecorView(), value);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) tags.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(value, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // After a second patient is added, recent records still lists the first, and choosing it
        // reopens that patient's view.
        addPatient(dashboard, "Bea", "Zorn", null);
        menu(dashboard, R.id.menu_recent_records);
        AppTestSupport.clickText(AppTestSupport.shownDialogView(), "Mara Quinn");
        Activity reopened = AppTestSupport.follow(dashboard);
        assertEquals("Mara Quinn", shown(reopened, R.id.customer_fullname));
    }

    /**
     * Runs an action mode menu item and lets the UI settle; a long click must already have started
     * action mode, or actionMode() returns null and this throws.
     */
    private void clickActionMode(int id) {
        actionMode().getMenu().performIdentifierAction(id, 0);
        AppTestSupport.settle();
    }

    /**
     * Reads the dashboard's private actionMode field by reflection; if the field is missing or
     * cannot be read, the test fails with an AssertionError.
     */
    private androidx.appcompat.view.ActionMode actionMode() {
        try {
            java.lang.reflect.Field f = dashboard.getClass().getDeclaredField("actionMode");
            f.setAccessible(true);
            return (androidx.appcompat.view.ActionMode) f.get(dashboard);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
