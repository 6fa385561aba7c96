/*
 * Static helpers that each build an explicit Intent for one screen of the app, attach that
 * screen's extras and flags, and start it from the given Activity or Fragment. A helper that takes
 * a Fragment starts the screen through the fragment, so the fragment's onActivityResult gets the
 * reply; the Activity variants send results to the activity. Where the request code is an Integer
 * that may be null, null means a plain start with no result expected. Several thin overloads only
 * fix some arguments and then delegate to a shared builder. The extra keys and values written here
 * are what each target screen receives.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.doctor_v2.ui.activity.ClinicListActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.CustomerViewActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.DashboardActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.DateTimeInputActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.ImportCSVActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.ListItemsActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.NoteTemplatesActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.PatientFormActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.PermissionActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.SettingsCustomTabActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.SettingsPrintTemplateNoteActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.SettingsTemplatePrintCustomer;
import com.obtanor.atworkseries.doctor_v2.ui.activity.SettingsTemplatePrintInvoice;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TemplateEditActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TemplateEmailEditActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TemplateSmsEditActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.Up;
import com.obtanor.atworkseries.doctor_v2.ui.activity.VisitAddActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.VisitCalendarImportActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.VisitEditActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsBackupRestoreActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsBillingActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsImportExportActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsSecurityActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsTemplateActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.settings.SettingsUserPreferenceActivity;
import com.obtanor.atworkseries.doctor_v2.wizardpager.FirstStepsActivity;

import java.util.Calendar;
import java.util.Date;

public class ActivityNavigator {
    /**
     * Opens the single date/time input screen, and the fragment gets the result. requestCode is
     * unboxed for startActivityForResult, so a null Integer throws NullPointerException here.
     */
    public static void openDateTimeInputWithFlag(Fragment fragment, Calendar dateTime, Boolean andFlag, String title, String okButtonTitle, Integer requestCode) {

        Intent intent = new Intent(fragment.getActivity(), DateTimeInputActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("title_positive", okButtonTitle);
        intent.putExtra("and", andFlag);
        // A null dateTime falls back to the current time, so "fromdate" is always present as epoch
        // milliseconds.
        long fromdate = (dateTime != null) ? dateTime.getTimeInMillis() : (new Date()).getTime();
        intent.putExtra("fromdate", fromdate);
        // Type 1 is what the single-value openers send; the range openers at the end of the class
        // send type 2 together with "todate".
        int type = 1;
        intent.putExtra("type", type);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the flagged variant, with the "and" extra fixed to false.
     */
    public static void openDateTimePicker(Fragment fragment, Calendar dateTime, String title, String okButtonTitle, Integer requestCode) {
        openDateTimeInputWithFlag(fragment, dateTime, false, title, okButtonTitle, requestCode);
    }

    /**
     * Tries the store app's market: scheme first. If no app handles it, startActivity throws
     * ActivityNotFoundException, and the same listing is opened through the web URL instead.
     */
    public static void openAppStorePage(Activity activity) {
        final String appPackageName = activity.getPackageName();
        final String googlePlayUrl =  "http://play.google.com/store/apps/details?id=" + appPackageName;

        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This second start sits outside the try, so if the device has no handler for the web
            // URL either, its exception reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(googlePlayUrl)));
        }
    }

    /**
     * Opens the same market: listing with no web fallback. NO_HISTORY keeps the store screen out
     * of the back stack once the user leaves it, and NEW_DOCUMENT opens it as its own entry in
     * recents. Any exception is swallowed, so a failure has no visible effect.
     */
    public static void openMarketPageWithFlags(Activity activity) {
        try {
            final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent googlePlay = new Intent(Intent.ACTION_VIEW, uri);
            googlePlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivity(googlePlay);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the main settings screen. CLEAR_TOP brings an instance already in the task forward and
     * finishes everything above it, rather than stacking it again. A null requestCode starts the
     * screen without waiting for a result.
     */
    @SuppressWarnings("deprecation")
    public static void openSettings(Activity activity, Integer requestCode) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * This settings sub-screen and the similar ones below start with no extras, and except where
     * noted they set no flags.
     */
    public static void openSettingsBackupRestore(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsBackupRestoreActivity.class));
    }

    public static void openSettingsBilling(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsBillingActivity.class));
    }

    public static void openSettingsImportExport(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsImportExportActivity.class));
    }

    /**
     * The print-template screens add CLEAR_TOP, so reopening one returns to an instance already in
     * the task.
     */
    public static void openSettingsPrintTemplateNote(Activity activity) {
        Intent intent = new Intent(activity, SettingsPrintTemplateNoteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openSettingsSecurity(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsSecurityActivity.class));
    }

    public static void openSettingsTemplate(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsTemplateActivity.class));
    }

    public static void openSettingsTemplatePrintCustomer(Activity activity) {
        Intent intent = new Intent(activity, SettingsTemplatePrintCustomer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openSettingsTemplatePrintInvoice(Activity activity) {
        Intent intent = new Intent(activity, SettingsTemplatePrintInvoice.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openSettingsUserPreference(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsUserPreferenceActivity.class));
    }

    public static void openTemplateSmsEdit(Activity activity) {
        Intent intent = new Intent(activity, TemplateSmsEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the template editor with the current text under "tpl_value". A non-null requestCode
     * sends the edited result back to this fragment's onActivityResult.
     */
    public static void openTemplateEdit(Fragment fragment, String templateValue, Integer requestCode) {
        Intent intent = new Intent(fragment.getActivity(), TemplateEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tpl_value", templateValue);

        if (requestCode != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivity(intent);
        }
    }

    /**
     * The customer id travels as a long under "cid".
     */
    public static void openVisitAdd(Activity activity, long cid) {
        Intent intent = new Intent(activity, VisitAddActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cid", cid);
        activity.startActivity(intent);
    }

    /**
     * "vdt" holds the date as epoch milliseconds. It is left out entirely for a null date, so the
     * receiver finds no such extra rather than a zero.
     */
    public static void openVisitAddForDate(Activity activity, Date dateCreated) {
        Intent intent = new Intent(activity, VisitAddActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (dateCreated != null) {
            intent.putExtra("vdt", dateCreated.getTime());
        }
        activity.startActivity(intent);
    }

    /**
     * "id" carries the given string unchanged, which may be null.
     */
    public static void openVisitCalendarImport(Activity activity, String id) {
        Intent intent = new Intent(activity, VisitCalendarImportActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * Plain edit entry point: no tab and no CLEAR_TOP.
     */
    public static void openVisitEdit(Activity activity, long visitId) {
        openVisitEditWithTab(activity, visitId, null, false);
    }

    /**
     * clearTask only decides whether CLEAR_TOP is set; no other flag is involved.
     */
    public static void openVisitEditWithFlag(Activity activity, long visitId, boolean clearTask) {
        openVisitEditWithTab(activity, visitId, null, clearTask);
    }

    /**
     * Shared builder for the visit-edit overloads. A null activity returns without starting
     * anything.
     */
    public static void openVisitEditWithTab(Activity activity, long visitId, String tab, boolean clearTask) {
        if (activity == null) return;

        Intent intent = new Intent(activity, VisitEditActivity.class);

        if (clearTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Action 2 is sent on every path. "tab" is written even when it is null, so for the two
        // overloads above the extra exists with a null value.
        intent.putExtra("action", 2);
        intent.putExtra("id", visitId);
        intent.putExtra("tab", tab);
        activity.startActivity(intent);
    }

    public static void openUp(Activity activity) {
        activity.startActivity(new Intent(activity, Up.class));
    }

    public static void openClinicList(Activity activity) {
        activity.startActivity(new Intent(activity, ClinicListActivity.class));
    }

    /**
     * Opens the custom-tab settings for one record type under "record_type". requestCode is
     * unboxed, so a null Integer throws NullPointerException.
     */
    public static void openCustomTabSettings(Activity activity, String tabType, Integer requestCode) {
        Intent intent = new Intent(activity, SettingsCustomTabActivity.class);
        intent.putExtra("record_type", tabType);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fixes the record type to "customer".
     */
    public static void openCustomerTabSettings(Activity activity, Integer requestCode) {
        openCustomTabSettings(activity, "customer", requestCode);
    }

    /**
     * Fixes the record type to "project".
     */
    public static void openProjectTabSettings(Activity activity, Integer requestCode) {
        openCustomTabSettings(activity, "project", requestCode);
    }

    /**
     * Launches the new patient form from a Fragment with the standard
     * (non-silent) open and FLAG_ACTIVITY_CLEAR_TOP semantics.
     *
     * @param fragment    parent fragment
     * @param requestCode result request code, or null for fire-and-forget
     */
    public static void openPatientFormForResult(Fragment fragment, Integer requestCode) {
        // No customer id is passed, so "cid" is absent from the intent.
        openPatientFormFromFragment(fragment, null, requestCode, false);
    }

    /**
     * Opens patient form with silent flag
     */
    public static void openPatientFormSilent(FragmentActivity activity, Integer requestCode) {
        // Silent variant with no customer id. If a result is requested, it goes to the activity.
        openPatientFormInternal(activity, null, requestCode, true);
    }

    /**
     * Fragment counterpart of openPatientFormInternal, with identical extras and flags. Starting
     * through the fragment makes its onActivityResult receive the reply. "cid" is written only for
     * a non-null id.
     */
    public static void openPatientFormFromFragment(Fragment fragment, Long customerId, Integer requestCode, boolean silent) {
        Intent intent = new Intent(fragment.getActivity(), PatientFormActivity.class);
        intent.putExtra("silent", silent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (customerId != null) {
            intent.putExtra("cid", customerId);
        }
        if (requestCode != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivity(intent);
        }
    }

    /**
     * Non-silent activity entry point. A non-null customerId is added as "cid"; null leaves the
     * extra out.
     */
    public static void openPatientForm(FragmentActivity activity, Long customerId, Integer requestCode) {
        openPatientFormInternal(activity, customerId, requestCode, false);
    }

    /**
     * Builds the patient-form intent for an activity. With requestCode null the form starts
     * without a result.
     */
    public static void openPatientFormInternal(FragmentActivity activity, Long customerId, Integer requestCode, boolean silent) {
        Intent intent = new Intent(activity, PatientFormActivity.class);
        intent.putExtra("silent", silent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (customerId != null) {
            intent.putExtra("cid", customerId);
        }
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the customer screen and keeps the caller on the back stack.
     */
    public static void openCustomerView(Activity activity, long cid) {
        openCustomerViewAndFinish(activity, cid, false);
    }

    /**
     * The same id is written under both "id" and "cid". finish() runs after startActivity, so the
     * caller is removed only once the new screen has been launched, and back then skips it.
     */
    public static void openCustomerViewAndFinish(Activity activity, long cid, boolean finish) {
        Intent intent = new Intent(activity, CustomerViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id", cid);
        intent.putExtra("cid", cid);
        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }

    /**
     * Opens the same customer screen but sets only "cid" (no "id"), plus "tab_visits" set to true.
     */
    public static void openCustomerVisits(Activity activity, long cid) {
        Intent intent = new Intent(activity, CustomerViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cid", cid);
        intent.putExtra("tab_visits", true);
        activity.startActivity(intent);
    }

    /**
     * Starts the dashboard with NEW_TASK and finishes the caller, so back from the dashboard does
     * not return to the calling screen.
     */
    public static void openDashboard(Activity activity) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens a fixed web address in whichever app handles ACTION_VIEW. Any failure, such as having
     * no browser, is shown as a short toast with the exception text instead of being thrown.
     */
    public static void openCompanyWebsite(Activity activity) {
        try {
            Intent i = new Intent();
            i.setData(Uri.parse("https://4ocean.com/"));
            i.setAction(Intent.ACTION_VIEW);
            activity.startActivity(i);
        } catch (Exception ex) {
            Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openTemplateEmailEdit(Activity activity) {
        Intent intent = new Intent(activity, TemplateEmailEditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Starts the first-steps wizard and finishes the caller, which drops it from the back stack.
     */
    public static void openFirstSteps(Activity activity) {
        activity.startActivity(new Intent(activity, FirstStepsActivity.class));
        activity.finish();
    }

    /**
     * The same import screen is opened with "import_type" set to "customer" here and to "project"
     * in the next method.
     */
    public static void openImportCsvCustomers(Activity activity) {
        Intent intent = new Intent(activity, ImportCSVActivity.class);
        intent.putExtra("import_type", "customer");
        activity.startActivity(intent);
    }

    public static void openImportCsvProjects(Activity activity) {
        Intent intent = new Intent(activity, ImportCSVActivity.class);
        intent.putExtra("import_type", "project");
        activity.startActivity(intent);
    }

    /**
     * CLEAR_TOP here and in openNoteTemplates returns to an instance already in the task instead
     * of adding another.
     */
    public static void openListItems(Activity activity) {
        Intent intent = new Intent(activity, ListItemsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void openNoteTemplates(Activity activity) {
        Intent intent = new Intent(activity, NoteTemplatesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Activity flavour: the activity supplies the context and also receives the result.
     */
    public static void requestPermissionsFromActivity(Activity activity, String[] permissions, int description, int rationale, int requestCode) {
        requestPermissions(activity, null, permissions, description, rationale, requestCode);
    }

    /**
     * Fragment flavour: the fragment's context is used, and its onActivityResult gets the reply.
     */
    public static void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int description, int rationale, int requestCode) {
        requestPermissions(null, fragment, permissions, description, rationale, requestCode);
    }

    /**
     * Launches the permission screen with the permissions array under "REQUESTED_PERMISSIONS" and
     * the two int values under "DESCRIPTION" and "RATIONALE". If both hosts are null, a
     * NullPointerException is thrown. If both are set, the fragment supplies the context but the
     * activity starts the screen and gets the result.
     */
    public static void requestPermissions(Activity activity, Fragment fragment, String[] permissions, int description, int rationale, int requestCode) {

        Context context = (fragment != null) ? fragment.getContext() : activity;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("REQUESTED_PERMISSIONS", permissions);
        intent.putExtra("DESCRIPTION", description);
        intent.putExtra("RATIONALE",rationale );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
    }


    /**
     * Range picker (type 2) that always sends "fromdate" and "todate" exactly as given, including
     * zero, and sends no "and" extra.
     */
    public static void openDateRangeInput(Fragment fragment, long from, long to, String title, String okTitle, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), DateTimeInputActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("title_positive", okTitle);
        intent.putExtra("fromdate", from);
        intent.putExtra("todate", to);
        int type = 2;
        intent.putExtra("type", type);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Range picker with "and" set to true. Dates are sent only when both are positive: from 1000
     * with to 0 sends neither date extra.
     */
    public static void openDateRangeInputAnd(Fragment fragment, long from, long to, String title, String okTitle, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), DateTimeInputActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("title_positive", okTitle);
        if (from > 0 && to > 0) {
            intent.putExtra("fromdate", from);
            intent.putExtra("todate", to);
        }
        intent.putExtra("and", true);
        intent.putExtra("type", 2);
        fragment.startActivityForResult(intent, requestCode);
    }
}
