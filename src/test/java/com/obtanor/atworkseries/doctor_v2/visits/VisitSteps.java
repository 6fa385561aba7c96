/*
 * Helpers the visit tests share, built on AppTestSupport for running the app under Robolectric.
 * dialog walks fragment managers to reach a tagged DialogFragment, which clickIn, pickDate and
 * pickTime then act on. Each action ends with AppTestSupport.settle, so the main looper and
 * background tasks run before the next step reads the screen. day builds appointment times
 * relative to now, and rows and row read the texts of a RecyclerView's current child views.
 */
package com.obtanor.atworkseries.doctor_v2.visits;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.robolectric.RuntimeEnvironment;

import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.application.InitializeApp;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

import java.util.Calendar;

/** Steps the visit tests share: dialog fragments, the pickers, visit days and list rows. */
final class VisitSteps {

    private VisitSteps() {
    }

    /** The shown dialog fragment under that tag, searched in the activity and its fragments. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment found = find(activity.getSupportFragmentManager(), tag);
        if (found == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return found;
    }

    /**
     * Depth-first: this manager's own tag is checked first, then each fragment's child manager in
     * turn, and the first match wins; a tagged fragment that is not a DialogFragment is skipped
     * and the search goes on into children.
     */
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
        // Looks in the dialog's window first and falls back to the fragment's own view when the
        // dialog is null or lacks the id.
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
        // Calls the picker's listener directly, as choosing a date in its views would, then
        // dismisses the picker and settles so the app's reaction has run.
        picker.getOnDateSetListener().onDateSet(picker, year, month, day);
        picker.dismiss();
        AppTestSupport.settle();
    }

    static void pickTime(FragmentActivity activity, int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog(activity, "time_picker");
        // The seconds argument is always 0.
        picker.getOnTimeSetListener().onTimeSet(picker, hour, minute, 0);
        picker.dismiss();
        AppTestSupport.settle();
    }

    static void confirm() {
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
    }

    static AppDatabase db() {
        return InitializeApp.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
    }

    static Company company() {
        return db().getCurrentCompany();
    }

    /** A day {@code days} from today at that hour. */
    static Calendar day(int days, int hour) {
        // The day is added before the hour is set, so month ends roll over; e.g. day(1, 9) is
        // tomorrow at 09:00:00.000 local time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The shown rows of the list, one text each. */
    static java.util.List<String> rows(RecyclerView list) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Only attached child views are read, so rows that are not laid out are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppTestSupport.texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The shown row of the list holding that text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every row text seen, via rows.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }
}
