/*
 * Checks what the first run leaves in the current company. One test covers the note templates in
 * the database, which the note templates screen must list, and still list after a restore from
 * saved state. The other covers the e-mail and SMS reminder templates and their placeholder tags.
 * Each test starts in a new process and reaches the dashboard through the first run.
 */
package com.obtanor.atworkseries.doctor_v2.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.NoteTemplatesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Note templates seeded from the raw spreadsheet on a new company, and the reminder templates.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest {

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
    }

    @Test
    public void newCompanyHasTheSpreadsheetTemplatesListed() {
        Activity dashboard = AppTestSupport.dashboardAfterFirstRun();
        AppDatabase db = AppDatabase.getInstance(dashboard);
        long co = db.getCurrentCompany().getId();
        // Reads all templates of the company; at least one must exist, and the first one's text
        // must contain no newline.
        Cursor seeded = db.queryTemplates(co, null, null, null, null, null);
        int count = seeded.getCount();
        assertTrue("seeded templates: " + count, count > 0);
        seeded.moveToFirst();
        String text = seeded.getString(seeded.getColumnIndexOrThrow("tn_text"));
        assertTrue(text, !text.contains("\n"));
        seeded.close();

        Activity list = AppTestSupport.start(NoteTemplatesActivity.class, new Intent(dashboard, NoteTemplatesActivity.class));
        RecyclerView shown = list.findViewById(R.id.list);
        shown.measure(0, 0);
        shown.layout(0, 0, 1000, 4000);
        // The check uses at least rather than equal, so the list may hold items beyond the stored
        // templates.
        assertTrue(shown.getAdapter().getItemCount() >= count);

        // the list comes back when the system restores the screen in a new process
        android.os.Bundle saved = new android.os.Bundle();
        // One activity saves its state into the bundle, and a second, separately built activity is
        // set up from that bundle, so the restored screen must show its list again.
        org.robolectric.Robolectric.buildActivity(NoteTemplatesActivity.class, list.getIntent()).setup().saveInstanceState(saved);
        Activity restored = org.robolectric.Robolectric.buildActivity(NoteTemplatesActivity.class, list.getIntent()).setup(saved).get();
        AppTestSupport.settle();
        assertTrue(((RecyclerView) restored.findViewById(R.id.list)).getAdapter().getItemCount() >= count);
    }

    @Test
    public void reminderTemplatesHaveDefaultsWithTags() {
        Activity dashboard = AppTestSupport.dashboardAfterFirstRun();
        AppDatabase db = AppDatabase.getInstance(dashboard);
        long co = db.getCurrentCompany().getId();
        // Template numbers 2 and 3 hold the e-mail and SMS texts. Each body is read through
        // getApproverName.
        String email = db.getTemplate(co, 2).getApproverName();
        String sms = db.getTemplate(co, 3).getApproverName();
        assertTrue(email, email != null && email.contains("@patient"));
        assertTrue(sms, sms != null && sms.contains("@visitdate"));
    }
}
