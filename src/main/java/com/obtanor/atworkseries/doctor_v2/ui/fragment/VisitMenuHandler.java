/*
 * Builds the popup menu for a single visit and carries out its actions: reschedule, call, add to
 * calendar, mark done, cancel, and reminders sent by email, SMS or a share chooser. The owner
 * creates it with create and must call setDatabase, setCompanyData and setCallback before
 * showVisitMenu, because the actions read those fields. Reminder text comes from a stored template
 * rendered through TemplateFiller with the company, project, customer and location. Status changes
 * and a completed reschedule report through VisitActionListener.onDataChanged. The owning fragment
 * must forward onActivityResult here so the date chosen in the reschedule picker is applied.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.CalendarUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import com.obtanor.atworkseries.doctor_v2.utils.SmsSender;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller;
import com.obtanor.atworkseries.doctor_v2.utils.TemplateFiller.PlaceholderRenderer;

import java.util.ArrayList;
import java.util.Calendar;

public class VisitMenuHandler {
    private ViewStubFragment fragment;
    private AppDatabase database;
    private VisitActionListener callback;
    private Company companyData;

    private VisitMenuHandler(ViewStubFragment fragment) {
        this.fragment = fragment;
    }

    private void dialPhone(Customer customer, String phone) {
        String num = "tel:" + phone;
        Uri uri = Uri.parse(num);
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        // Verify that the intent will resolve to an activity
        if (it.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.getActivity().startActivity(it);
        }
    }

    public static VisitMenuHandler create(ViewStubFragment parentFrag) {
        return new VisitMenuHandler(parentFrag);
    }

    /**
     * Loads the company template with id 2, takes its approver title as the intro and its approver
     * text as the body, fills placeholders in HTML form, and passes both to EmailUtils with
     * request code 3 and the customer's email.
     */
    protected void sendEmailReminder(long projectId) {
        ProjectData project = database.getProject(projectId);
        Customer customer = project.getEntity();

        ClinicalRecord template = database.getTemplate(companyData.getId(), 2);
        String intro = template.getApproverTitle();
        String body = template.getApprover();

        PlaceholderRenderer renderer = TemplateFiller.buildTemplate(fragment.getActivity(), fragment.getRepository(),
                                                                PlaceholderRenderer.FORMAT_HTML, companyData, project, customer, project.getLocation());
        intro = renderer.render(intro);
        body = renderer.render(body);

        EmailUtils.sendEmailForResult(fragment, 3, customer.getEmail(), intro, body);
    }

    /**
     * Uses the same template id 3 and approver-name field as sendSmsReminder, rendered as plain
     * text, but offers the result through the system share chooser.
     */
    protected void shareReminder(long projectId) {
        ProjectData project = database.getProject(projectId);
        Customer customer = project.getEntity();

        ClinicalRecord template = database.getTemplate(companyData.getId(), 3);
        String body = template.getApproverName();

        PlaceholderRenderer renderer = TemplateFiller.buildTemplate(fragment.getActivity(), fragment.getRepository(),
                                        PlaceholderRenderer.FORMAT_TEXT, companyData, project, customer, project.getLocation());
        body = renderer.render(body);

        // Create the text message with a string
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.setType("text/plain");

        // Wrap the intent in a chooser
        String title = fragment.getString(R.string.title_send_reminder);
        Intent shareIntent = Intent.createChooser(sendIntent, title);

        // Verify the original intent will resolve to an activity
        if (sendIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.getActivity().startActivity(shareIntent);
        }
    }

    /**
     * Builds the same plain-text body as shareReminder and passes it to SmsSender with request
     * code 4 and the customer's display name.
     */
    protected void sendSmsReminder(long projectId) {
        ProjectData project = database.getProject(projectId);
        Customer customer = project.getEntity();

        ClinicalRecord template = database.getTemplate(companyData.getId(), 3);
        String body = template.getApproverName();

        PlaceholderRenderer renderer = TemplateFiller.buildTemplate(fragment.getActivity(), fragment.getRepository(),
                PlaceholderRenderer.FORMAT_TEXT, companyData, project, customer, project.getLocation());
        body = renderer.render(body);

        SmsSender.sendSms(fragment, 4, customer.getDisplayName(), body);
    }

    /**
     * Writes status 3 for the project; the callback is told only when the database reports a
     * change, while a toast is shown either way.
     */
    protected void cancelAppointment(long projectId) {
        boolean hasChanged = database.setProjectStatus(companyData.getId(), projectId, 3);
        if (hasChanged) {
            callback.onDataChanged();
        }

        showToast( hasChanged ? fragment.getString(R.string.msg_appointment_was_canceled) : fragment.getString(R.string.msg_failed_to_canceled_appointment) );
    }

    /**
     * Same flow as cancelAppointment but writes status 2 and shows the status-changed messages.
     */
    protected void markAppointmentDone(long projectId) {
        boolean hasChanged = database.setProjectStatus(companyData.getId(), projectId, 2);
        if (hasChanged) {
            callback.onDataChanged();
        }

        showToast( hasChanged ? fragment.getString(R.string.msg_appointment_status_was_changed) : fragment.getString(R.string.msg_failed_to_change_appointment_status) );
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        long date;
        boolean hasChanged;

        // Handles only request code 6, the code the menu gives openReschedule, and only with
        // RESULT_OK; cancelled pickers and other codes are ignored.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // A missing "fromdate" extra yields 0, i.e. time 0 in epoch milliseconds.
            date = data.getLongExtra("fromdate", 0);

            Calendar cal = Calendar.getInstance();//current
            cal.setTimeInMillis(date);//start visit date

            // The result carries no project id, so the id is read back from callback.getVisitId(),
            // which is why the reschedule item calls onVisitSelected before opening the picker.
            hasChanged = database.updateProjectStatus(companyData.getId(), callback.getVisitId(), cal);

            if (hasChanged) {
                callback.onDataChanged();
            }

            showToast(hasChanged ? "Appointment was rescheduled" : "Failed to reschedule");
        }
    }

    protected void showVisitMenu(final long projectId, final Calendar date, View anchor) {
        // The project is loaded once when the menu opens; the click handler reads the customer
        // from this copy, while the calendar action loads the project again.
        final ProjectData project = database.getProject(projectId);
        int resId = R.menu.menu_visit_view;

        PopupMenu popupMenu = new PopupMenu(fragment.getContext(), anchor);
        popupMenu.getMenuInflater().inflate(resId, popupMenu.getMenu());

        //compute status
        if ("2".equals(project.getFileNo())) {
            popupMenu.getMenu().setGroupVisible(R.id.status_pending, false);
        }
        if ("1".equals(project.getFileNo())) {
            popupMenu.getMenu().setGroupVisible(R.id.status_pending, true);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Customer customer = project.getEntity();
                String email = customer.getEmail();
                // The display name is what dialPhone and the SMS reminder label receive as the
                // phone value.
                String phone = customer.getDisplayName();

                if (item.getItemId() == R.id.menu_reschedule) {
                    // Must run before openReschedule so getVisitId returns this id when the picker
                    // result reaches onActivityResult.
                    callback.onVisitSelected(projectId);
                    openReschedule(date, 6);
                    return true;
                }

                if (item.getItemId() == R.id.menu_call) {
                    dialPhone(customer, phone);
                    callback.onVisitSelected(projectId);
                    return true;
                }

                if (item.getItemId() == R.id.menu_calendar) {
                    ProjectData projectData = database.getProject(projectId);
                    CalendarUtils.addEventToCalendar(fragment.getActivity(), companyData, projectData);
                    callback.onVisitSelected(projectId);
                    return true;
                }

                if (item.getItemId() == R.id.menu_done) {
                    // Done and cancel act on projectId directly and do not call onVisitSelected.
                    markAppointmentDone(projectId);

                    return true;
                }

                if (item.getItemId() == R.id.menu_cancel) {
                    cancelAppointment(projectId);

                    return true;
                }

                if (item.getItemId() == R.id.menu_remind) {
                    showReminderOptions(projectId, email, phone);

                    return true;
                }

                // Items matched by none of the checks return false, leaving them unhandled.
                return false;
            }
        });

        popupMenu.show();
    }

    public void setCallback(VisitActionListener callback) {
        this.callback = callback;
    }

    public void setCompanyData(Company companyData) {
        this.companyData = companyData;
    }

    public void setDatabase(AppDatabase db) {
        database = db;
    }

    /**
     * getVisitId must return the id last passed to onVisitSelected, or a reschedule result would
     * update a different visit.
     */
    public interface VisitActionListener {
        void onVisitSelected(long visitId);

        void onDataChanged();

        long getVisitId();
    }

    protected void openReschedule(Calendar date, int requestCode) {
        // The visit's current date is handed to the picker along with the request code that
        // onActivityResult checks.
        ActivityNavigator.openDateTimePicker(fragment, date, null, null, requestCode);
    }

    protected void showToast(String msg) {
        Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("StringFormatInvalid")
    protected void showReminderOptions(final long projectId, final String email, final String phone) {
        ArrayList<String> choices = new ArrayList<>();

        // The list order fixes the index delivered as which: 0 is email, 1 is SMS, 2 is share, so
        // reordering the choices requires changing the checks in the listener below.
        choices.add(fragment.getString(R.string.title_email_to, AppUtils.trimOrEmpty(email)));
        choices.add(fragment.getString(R.string.title_sms_to, AppUtils.trimOrEmpty(phone)));
        choices.add(fragment.getString(R.string.title_others));

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    sendEmailReminder(projectId);
                }

                if (which == 1) {
                    sendSmsReminder(projectId);
                }

                if (which == 2) {
                    shareReminder(projectId);
                }

            }
        };

        AppUtils.createAlertDialogBuilder(fragment.getActivity())
                .setTitle(R.string.title_send_reminder)
                .setItems(choices.toArray(new String[0]), clickListener)
                .setNegativeButton(R.string.title_cancel, null)
                .create().show();


    }

}
