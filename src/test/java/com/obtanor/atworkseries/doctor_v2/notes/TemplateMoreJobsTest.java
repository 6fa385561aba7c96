/*
 * Drives the note template list in settings and the reminder template editors through their
 * screens, and reads the template table directly to check each result. The note test first meets
 * the upgrade gate, then owns the one-time purchase and reopens the main screen before it adds,
 * edits, copies and deletes templates. The reminder test edits the e-mail and SMS texts, sends
 * reminders from a visit's overflow menu and inspects the intents that start. start sets dashboard
 * and db, which templates, named and remind read, so start runs first in each test.
 */
package com.obtanor.atworkseries.doctor_v2.notes;

import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.answer;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.latestAlert;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.popupChoose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Note templates kept from the settings' list (add, edit, copy, delete, by category) and the
 * e-mail and SMS reminder templates, edited and used by the visit menu's reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateMoreJobsTest {

    private Activity dashboard;
    private AppDatabase db;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        TestPurchases.clear();
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    private void start() {
        dashboard = AppTestSupport.dashboardAfterFirstRun();
        db = AppDatabase.getInstance(dashboard);
    }

    /**
     * Lays out the list in a 1000 by 20000 box, taller than the other helpers use, so more rows
     * get views and can be found by their text.
     */
    private static View shown(Activity list) {
        RecyclerView rows = list.findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 20000);
        return rows;
    }

    /** Fills the template form shown last and saves it. */
    private static void fillTemplateForm(String name, String category, String text) {
        // A null argument leaves that field as the form filled it, which is how edit and copy
        // change only some fields. The positive button then saves.
        AlertDialog form = latestAlert();
        if (name != null) {
            ((EditText) form.findViewById(R.id.name)).setText(name);
        }
        if (category != null) {
            ((EditText) form.findViewById(R.id.category)).setText(category);
        }
        if (text != null) {
            ((EditText) form.findViewById(R.id.text)).setText(text);
        }
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Name to category|text of the stored note templates. */
    private List<String> templates() {
        // Builds one string per template as name=category|text, for example Flu
        // advice=Advice|Rest, fluids, so tests can match a name prefix and find the category
        // between = and |.
        List<String> found = new ArrayList<>();
        Cursor c = db.queryTemplates(db.getCurrentCompany().getId(), null, null, null, null, null);
        while (c.moveToNext()) {
            found.add(c.getString(c.getColumnIndexOrThrow("tn_name")) + "=" + c.getString(c.getColumnIndexOrThrow("tn_cat"))
                    + "|" + c.getString(c.getColumnIndexOrThrow("tn_text")));
        }
        c.close();
        return found;
    }

    private List<String> named(String name) {
        List<String> found = new ArrayList<>();
        for (String t : templates()) {
            // The = suffix keeps Flu advice from also matching Flu advice (child).
            if (t.startsWith(name + "=")) {
                found.add(t);
            }
        }
        return found;
    }

    /** The row menu ("more" button) of the shown template with that name. */
    private static void rowMenu(View list, String name, String action) {
        // Looks up the more button in the label's direct parent, so the label and the button must
        // share that parent.
        TextView label = AppTestSupport.findText(list, name);
        assertNotNull("row " + name, label);
        ((View) label.getParent()).findViewById(R.id.more).performClick();
        AppTestSupport.settle();
        popupChoose(action);
    }

    @Test
    public void noteTemplatesAreAddedEditedCopiedDeletedAndShownByCategory() {
        start();
        // Without the purchase, New shows the upgrade message, which is then dismissed.
        Activity list = AppTestSupport.settingsRow(dashboard, R.id.pref_list_text_template);
        shadowOf(list).clickMenuItem(R.id.menu_new);
        AppTestSupport.settle();
        assertNotNull(AppTestSupport.findText(AppTestSupport.shownDialogView(),
                list.getString(R.string.msg_feature_requires_upgrade)));
        answer(DialogInterface.BUTTON_NEGATIVE);

        TestPurchases.own("inapp", BillingManager.oneTimeSku);
        // After owning the purchase, the main screen is started again, without a new process,
        // before the list is reopened.
        dashboard = AppTestSupport.follow(AppTestSupport.start(
                com.obtanor.atworkseries.doctor_v2.ui.activity.MainActivity.class, new Intent()));
        list = AppTestSupport.settingsRow(dashboard, R.id.pref_list_text_template);
        shadowOf(list).clickMenuItem(R.id.menu_new);
        AppTestSupport.settle();
        fillTemplateForm("Flu advice", "Advice", "Rest, fluids");
        assertEquals(1, named("Flu advice").size());
        assertTrue(named("Flu advice").get(0), named("Flu advice").get(0).startsWith("Flu advice=Advice|") && named("Flu advice").get(0).contains("Rest, fluids"));

        View rows = shown(list);
        // Tapping a row opens its form. Only the text is changed, and the count stays at one, so
        // the edit replaced the template instead of adding a new one.
        AppTestSupport.clickText(rows, "Flu advice");
        fillTemplateForm(null, null, "Rest, fluids, paracetamol");
        assertEquals(1, named("Flu advice").size());
        assertTrue(named("Flu advice").get(0).contains("paracetamol"));

        // Copy opens the form for the source template and only the name is given, so the copy must
        // keep the Advice category and the edited text.
        rowMenu(shown(list), "Flu advice", "Copy");
        fillTemplateForm("Flu advice (child)", null, null);
        assertTrue(named("Flu advice (child)").get(0), named("Flu advice (child)").get(0).startsWith("Flu advice (child)=Advice|")
                && named("Flu advice (child)").get(0).contains("paracetamol"));

        // Deleting the original after confirming must leave the copy in place.
        rowMenu(shown(list), "Flu advice", "Delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, named("Flu advice").size());
        assertEquals(1, named("Flu advice (child)").size());

        // by category: the picker lists the categories known when the list opened
        AppTestSupport.click(list, R.id.category_btn);
        // The picker's first category is read before it is chosen, then expected as the title of
        // the list's first row.
        String seededCategory = String.valueOf(latestAlert().getListView().getAdapter().getItem(0));
        latestAlert().getListView().performItemClick(null, 0, 0);
        AppTestSupport.settle();
        assertEquals(seededCategory, ((TextView) ((ViewGroup) shown(list)).getChildAt(0).findViewById(R.id.title_s)).getText().toString());
        RecyclerView.Adapter<?> adapter = ((RecyclerView) shown(list)).getAdapter();
        int inCategory = 0;
        for (String t : templates()) {
            if (t.contains("=" + seededCategory + "|")) {
                inCategory++;
            }
        }
        // The list holds one item more than the templates in that category, because its first
        // child is the title row showing the category.
        assertEquals(inCategory + 1, adapter.getItemCount());
    }

    /** The patient's visit, added the way the new-visit form saves one. */
    private long seedVisit(String first, String last) {
        // The patient gets a phone number and an e-mail address before the visit is seeded for the
        // reminder sends.
        Customer patient = new Customer();
        patient.setFirstName(first);
        patient.setLastName(last);
        patient.setPhone1("5550101");
        patient.setEmail("mia@example.com");
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, 23);
        return AppTestSupport.seedVisit(patient, when, "Check-up");
    }

    /**
     * Opens the overflow menu of Mia Stone's row in the visit list, chooses send reminder and
     * picks the entry at choice. By what each started intent carries, the test treats 0 as e-mail,
     * 1 as SMS and 2 as share.
     */
    private void remind(int choice) {
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_appointments);
        RecyclerView rows = dashboard.findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        TextView name = AppTestSupport.findText(rows, "Mia Stone");
        View row = name;
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.menu_overflow).performClick();
        AppTestSupport.settle();
        popupChoose(dashboard.getString(R.string.title_send_reminder));
        latestAlert().getListView().performItemClick(null, choice, choice);
        AppTestSupport.settle();
    }

    @Test
    public void reminderTextsAreEditedWithTagsResetAndUsedByTheVisitMenu() {
        start();
        long visit = seedVisit("Mia", "Stone");
        Activity email = AppTestSupport.settingsRow(dashboard, R.id.pref_setup_templates);
        AppTestSupport.click(email, R.id.pref_template_visit_email);
        Activity emailEditor = AppTestSupport.follow(email);
        ((EditText) emailEditor.findViewById(R.id.tpl_appointment_title)).setText("Visit for @patient");
        ((EditText) emailEditor.findViewById(R.id.tpl_appointment_text)).setText("Dear @patientfirstname, see you on @visitdate.");
        shadowOf(emailEditor).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();

        AppTestSupport.click(email, R.id.pref_template_visit_sms);
        Activity smsEditor = AppTestSupport.follow(email);
        EditText sms = smsEditor.findViewById(R.id.tpl_appointment_text);
        sms.setText("Hi @patientfirstname, @visitpurpose today");
        shadowOf(smsEditor).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        long co = db.getCurrentCompany().getId();
        // The SMS text is stored as template 3's approver name, and the e-mail title as template
        // 2's approver title.
        assertEquals("Hi @patientfirstname, @visitpurpose today", db.getTemplate(co, 3).getApproverName());
        assertEquals("Visit for @patient", db.getTemplate(co, 2).getApproverTitle());

        // A mail app is registered for plain-text sends so the chooser has a target.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), AppTestSupport.app("mail"));
        remind(0);
        // Each reminder starts a chooser, and the intent it wraps carries the filled-in text.
        Intent mail = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Compared in upper case, so Visit for @patient must become Visit for Mia Stone in any
        // letter case.
        assertEquals("VISIT FOR MIA STONE", mail.getStringExtra(Intent.EXTRA_SUBJECT).toUpperCase());
        String body = String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // No @ may remain in the body, so every tag in it was replaced.
        assertTrue(body, body.contains("Dear Mia, see you on") && !body.contains("@"));
        remind(1);
        Intent text = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The SMS body comes from sms_body, with @patientfirstname and @visitpurpose filled from
        // the seeded visit.
        assertEquals("Hi Mia, Check-up today", text.getStringExtra("sms_body"));
        remind(2);
        Intent share = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi Mia, Check-up today", share.getStringExtra(Intent.EXTRA_TEXT));

        // reset to the app's defaults, then saved again
        shadowOf(smsEditor).clickMenuItem(R.id.menu_reset);
        // Confirming the SMS reset must bring back a default that has @patient and lacks the
        // edited text. Saving then writes that default back to template 3.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sms.getText().toString(), sms.getText().toString().contains("@patient") && !sms.getText().toString().contains("Hi @patientfirstname"));
        shadowOf(smsEditor).clickMenuItem(R.id.menu_save);
        AppTestSupport.settle();
        assertEquals(sms.getText().toString(), db.getTemplate(co, 3).getApproverName());
        shadowOf(emailEditor).clickMenuItem(R.id.menu_reset);
        // The e-mail reset takes two confirmations in turn. Afterwards the title must be non-empty
        // and differ from the edited one.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        String title = ((TextView) emailEditor.findViewById(R.id.tpl_appointment_title)).getText().toString();
        assertFalse(title, title.isEmpty() || title.equals("Visit for @patient"));
        assertFalse(visit == 0);
    }
}
