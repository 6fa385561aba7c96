/*
 * Walks the settings screen, opened from the dashboard drawer before each test: each row must
 * start its own screen, the licence and what's-new dialogs must show their content, the user
 * preference choices must be saved in the company and drive date and time formatting, and sync and
 * calendar import must answer with a coming-soon dialog. Steps come from AppTestSupport. company()
 * reads the company back from the database so that saved settings are seen, and assertMessage
 * checks and closes each message dialog so the next check finds a new one.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.click;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.clickText;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.dashboardAfterFirstRun;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.drawer;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.findText;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.follow;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.newProcess;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.pickInList;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.settle;
import static com.obtanor.atworkseries.doctor_v2.AppTestSupport.shownDialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsBackupRestoreActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsBillingActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsImportExportActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsSecurityActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsTemplateActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsUserPreferenceActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Settings: each row opens its screen, the user preferences keep the locale and time format in the
 * company, licence and what's new show their pages, and the coming-soon paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Kept to reach its database, its company and its options menu.
     */
    private DashboardActivity dashboard;
    private Activity settings;

    @Before
    public void openSettings() {
        newProcess();
        dashboard = (DashboardActivity) dashboardAfterFirstRun();
        drawer(dashboard, R.id.menu_drawer_settings);
        // follow returns the activity the drawer item started, the settings screen each test
        // drives.
        settings = follow(dashboard);
    }

    @Test
    public void eachSettingsRowOpensItsScreen() {
        // rows and screens are parallel arrays: the row at each index must start the screen at the
        // same index.
        int[] rows = {R.id.pref_setup_billing, R.id.pref_setup_security, R.id.pref_setup_user,
                R.id.pref_setup_templates, R.id.pref_list_text_template, R.id.pref_list_items,
                R.id.pref_data_import_export, R.id.pref_data_backup_restore, R.id.pref_about_upgrade};
        Class<?>[] screens = {SettingsBillingActivity.class, SettingsSecurityActivity.class,
                SettingsUserPreferenceActivity.class, SettingsTemplateActivity.class,
                NoteTemplatesActivity.class, ListItemsActivity.class, SettingsImportExportActivity.class,
                SettingsBackupRestoreActivity.class, Up.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            // Each click is followed at once, so each screen is checked before the next row is
            // pressed.
            Activity screen = follow(settings);
            assertEquals(screens[i], screen.getClass());
        }
        click(settings, R.id.pref_about_version);
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details"));
    }

    @Test
    public void licenceAndWhatsNewShowTheirPages() {
        click(settings, R.id.pref_about_license);
        TextView licence = shownDialogView().findViewById(R.id.txt_license);
        // The text is also the failure message, so a wrong page shows what was loaded.
        assertTrue(licence.getText().toString(), licence.getText().toString().startsWith("Licence"));
        click(settings, R.id.pref_about_whats_new);
        WebView page = shownDialogView().findViewById(R.id.txt_content);
        // The what's-new page is loaded into a WebView as data, so the test reads the last loaded
        // data rather than rendered text.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("What's new in 1.47.0"));
    }

    @Test
    public void userPreferencesKeepLocaleAndTimeFormatAndDatesFollowThem() {
        click(settings, R.id.pref_setup_user);
        Activity prefs = follow(settings);
        click(prefs, R.id.pref_locale);
        pickInList(shownDialogView(), "Germany, German");
        click(prefs, R.id.pref_time_format);
        clickText(shownDialogView(), prefs.getString(R.string.time_24_hours));

        // Read back from the database, so the values the two dialogs saved are seen.
        Company company = company();
        assertEquals(Locale.GERMANY, company.getLocale());
        assertTrue(company.is24HourFormat());
        // 14:05 must format as 14:05 in 24-hour form and as 02:05 PM once 12-hour form is chosen
        // below.
        Date date = at(14, 5);
        assertEquals("14:05", AppUtils.formatTime(company, date));
        // The short date must equal the JDK's German short format for the same date.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(date),
                AppUtils.formatDateShort(company, date));
        assertNotNull(findText(prefs.getWindow().getDecorView(), "Germany, German"));

        click(prefs, R.id.pref_time_format);
        clickText(shownDialogView(), prefs.getString(R.string.time_12_hours));
        assertEquals("02:05 PM", AppUtils.formatTime(company(), date));

        // the locale list is rebuilt after a rotation
        click(settings, R.id.pref_setup_user);
        // Builds the preference screen from the intent the row started, so the test holds its
        // controller and can recreate it.
        org.robolectric.android.controller.ActivityController<SettingsUserPreferenceActivity> turned = org.robolectric.Robolectric
                .buildActivity(SettingsUserPreferenceActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        settle();
        click(turned.get(), R.id.pref_locale);
        turned.recreate();
        settle();
        // Picking France, French only works if the dialog shown after recreate has its locale
        // list.
        pickInList(shownDialogView(), "France, French");
    }

    /** Account sync (settings row, dashboard menu) and calendar import are not there yet. */
    @Test
    public void syncAndCalendarImportTellTheyAreNotThereYet() {
        click(settings, R.id.pref_data_account_sync);
        // Each coming-soon path must show its own title with the shared coming-soon message.
        assertMessage("Sync", R.string.msg_coming_soon);

        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        settle();
        assertMessage("Sync", R.string.msg_coming_soon);

        click(settings, R.id.pref_data_import_export);
        Activity importExport = follow(settings);
        click(importExport, R.id.pref_data_import_visits_calendar);
        assertMessage("Import from calendar", R.string.msg_coming_soon);
    }

    // --- steps ---

    private Company company() {
        // Reads the company again by id instead of using the dashboard's object, so values saved
        // by the preference screen are seen.
        AppDatabase db = dashboard.getDatabase();
        return db.getCompany(dashboard.getCompany().getId());
    }

    /**
     * Checks that the last dialog shows the title and the message string, then dismisses it and
     * settles so the next check finds the next dialog.
     */
    private void assertMessage(String title, int message) {
        View dialog = shownDialogView();
        assertNotNull(findText(dialog, title));
        assertNotNull(findText(dialog, dashboard.getString(message)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        settle();
    }

    /**
     * A fixed day at the given hour and minute with seconds zeroed, so only the time fields differ
     * between the formatted values.
     */
    private static Date at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.MARCH, 9, hour, minute, 0);
        return time.getTime();
    }
}
