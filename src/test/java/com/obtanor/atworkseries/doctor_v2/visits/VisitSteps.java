package com.obtanor.atworkseries.doctor_v2.visits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

import java.util.Calendar;

/** Steps the visit tests share: the drawer, results handed back, the pickers and dialogs. */
final class VisitSteps {

    private VisitSteps() {
    }

    static void drawer(Activity dashboard, int itemId) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        AppTestSupport.settle();
    }

    /** Hands the finished {@code called} activity's result back to the activity that started it. */
    static void returnResult(Activity caller, Activity called) {
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(),
                shadowOf(called).getResultIntent());
        AppTestSupport.settle();
    }

    /** The shown dialog fragment under that tag, searched in the activity and its fragments. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment found = find(activity.getSupportFragmentManager(), tag);
        if (found == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return found;
    }

    private static DialogFragment find(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment) {
            return (DialogFragment) f;
        }
        for (Fragment child : fm.getFragments()) {
            DialogFragment found = find(child.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void clickIn(DialogFragment dialog, int id) {
        View view = dialog.getDialog() != null ? dialog.getDialog().findViewById(id) : null;
        if (view == null) {
            view = dialog.getView().findViewById(id);
        }
        view.performClick();
        AppTestSupport.settle();
    }

    /** Picks a date in the shown date picker (month 0-based). */
    static void pickDate(FragmentActivity activity, int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) dialog(activity, "date_picker");
        picker.getOnDateSetListener().onDateSet(picker, year, month, day);
        picker.dismiss();
        AppTestSupport.settle();
    }

    static void pickTime(FragmentActivity activity, int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog(activity, "time_picker");
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
        AppTestSupport.settle();
    }

    static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog)) {
            throw new AssertionError("no alert dialog: " + d);
        }
        return (AlertDialog) d;
    }

    static void answer(int button) {
        latestAlert().getButton(button).performClick();
        AppTestSupport.settle();
    }

    static void confirm() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static AppDatabase db() {
        return InitializeApp.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
    }

    static Company company() {
        return db().getCurrentCompany();
    }

    /** A visit for a new patient, saved the way the new-visit form saves it (first status). */
    static long seedVisit(String first, String last, Calendar when, String purpose) {
        Customer patient = new Customer();
        patient.setFirstName(first);
        patient.setLastName(last);
        return seedVisitFor(patient, when, purpose);
    }

    /** Another visit for a stored patient (or a new one, id 0). */
    static long seedVisitFor(Customer patient, Calendar when, String purpose) {
        ProjectData visit = new ProjectData();
        visit.setEntity(patient);
        visit.setAppointmentDate(when);
        visit.setPurpose(purpose);
        visit.setStatus(db().getFirstStatus(company().getId(), 1).value);
        return db().saveProject(visit, company());
    }

    /** A day {@code days} from today at that hour. */
    static Calendar day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Chooses the item with that title in the popup menu shown last. */
    static void popupChoose(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (window == null) {
            throw new AssertionError("no popup shown");
        }
        ListView list = listIn(window.getContentView());
        ListAdapter adapter = list.getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (title.equals(String.valueOf(item))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                window.dismiss();
                AppTestSupport.settle();
                return;
            }
            seen.append(item).append(", ");
        }
        throw new AssertionError("no popup item " + title + " in " + seen);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All texts under the view, separated by "|". */
    static String texts(View view) {
        return AppTestSupport.texts(view);
    }

    /** The shown rows of the list, one text each. */
    static java.util.List<String> rows(RecyclerView list) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The shown row of the list holding that text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }
}
