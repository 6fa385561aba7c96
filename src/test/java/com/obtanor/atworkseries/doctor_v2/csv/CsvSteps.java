/*
 * Gives the tests static steps over the running app: stub apps for picker and share intents,
 * answering pickers, reading and tapping the latest alert, reading lists and the database. Most
 * steps that tap something call AppTestSupport.settle afterwards, so the app's reaction has run
 * before the next step reads the screen. The alert helpers all go through alert, so they act on
 * the most recently shown dialog and fail when it is not a showing AlertDialog.
 */
package com.obtanor.atworkseries.doctor_v2.csv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Steps the import, export and backup tests share: settings screens, the file picker, dialogs. */
final class CsvSteps {

    private CsvSteps() {
    }

    /**
     * A document app that answers the picker intents the screens send (open document, get
     * content) and a mail app for shares; the app's FileProvider set up for this test's folders.
     */
    static void installApps() {
        // A fresh FileProvider comes first so the content uris built by pickable resolve against
        // this test's folders.
        AppTestSupport.freshFileProvider();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Without a registered activity for these actions, the app's picker and share intents
        // would not resolve.
        install(pm, new ComponentName("com.example.documents", "com.example.documents.Picker"),
                Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT);
        install(pm, new ComponentName("com.example.mail", "com.example.mail.Compose"),
                Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
    }

    private static void install(ShadowPackageManager pm, ComponentName app, String... actions) {
        // Adds the activity once; each action then gets its own filter.
        pm.addActivityIfNotPresent(app);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // DEFAULT and OPENABLE match the categories the picker intents carry.
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The checked exception is rethrown unchecked so the install step needs no throws
                // clause.
                throw new IllegalStateException(e);
            }
            pm.addIntentFilterForActivity(app, filter);
        }
    }

    /** A file the user keeps elsewhere on the device, as the document app hands it over (content uri). */
    static Uri pickableFile(String name, String text) throws IOException {
        // The file goes under the external cache's downloads folder, outside the app's own folder.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "downloads/" + name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return pickable(file);
    }

    static Uri pickable(File file) {
        // Builds the uri through the app's own helper, so the app reads it as it would a document
        // app's uri.
        return AppUtils.getFileUri(RuntimeEnvironment.getApplication(), file);
    }

    /** Answers the picker the activity started last with {@code uri}. */
    static void answerPicker(Activity activity, String action, Uri uri) {
        // Pops the next queued started activity, which must be the picker the last click sent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (sent == null || !action.equals(sent.getAction())) {
            // A missing or different intent fails here instead of answering the wrong request.
            throw new AssertionError("no " + action + " sent, got " + sent);
        }
        // Delivers RESULT_OK with the uri as data, as a document app returns a pick.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.settle();
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed alert is not read by mistake.
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            throw new AssertionError("no alert dialog shown: " + d);
        }
        return (AlertDialog) d;
    }

    static String alertTitle() {
        TextView title = alert().findViewById(androidx.appcompat.R.id.alertTitle);
        // An alert without a title gives an empty string rather than null.
        return title == null ? "" : title.getText().toString();
    }

    /** Taps the list item showing {@code text} in the shown alert. */
    static void chooseItem(String text) {
        android.widget.ListView list = alert().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Items can be File objects, matched by file name, or anything else, matched by its
            // string form.
            if (text.equals(item instanceof File ? ((File) item).getName() : String.valueOf(item))) {
                // The click passes no view; the position doubles as the row id.
                list.performItemClick(null, i, i);
                AppTestSupport.settle();
                return;
            }
        }
        // Failing when nothing matches keeps a typo in the label from passing silently.
        throw new AssertionError("no item " + text);
    }

    /** The file names the dialog's list holds. */
    static List<String> listedFiles(AlertDialog dialog) {
        List<String> names = new ArrayList<>();
        android.widget.ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item must be a File, or the cast fails.
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Opens the overflow menu of the dialog list's row for that file and picks {@code title}. */
    static void rowMenu(AlertDialog dialog, String fileName, String title) {
        android.widget.ListView list = dialog.getListView();
        // A ListView creates its row views only after measure and layout: the width is fixed at
        // 1080 and the height is at most 1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Only rows that fit the laid-out height exist as children, so a file further down would
        // not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (fileName.equals(((TextView) row.findViewById(R.id.backup_filename)).getText().toString())) {
                row.findViewById(R.id.btn_overflow).performClick();
                AppTestSupport.settle();
                // The overflow opens a popup window; the latest one holds the menu texts.
                android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                AppTestSupport.clickText(menu.getContentView(), title);
                return;
            }
        }
        throw new AssertionError("no row " + fileName);
    }

    /** The names the dashboard's patient list shows, opened anew from the drawer. */
    static List<String> shownPatients(Activity dashboard) {
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_customers);
        androidx.recyclerview.widget.RecyclerView list = dashboard.findViewById(R.id.list);
        // Lays the RecyclerView out at 1080 by 1920 so its visible rows exist as child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        // A hidden list yields no names, which covers an empty patient list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.customer_fullname)).getText().toString());
        }
        // Sorted, so tests compare names regardless of the list's order.
        java.util.Collections.sort(names);
        return names;
    }

    static AppDatabase database() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The rows of a query, each row's columns joined with "|". */
    static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Queries the app's open database, so the rows include what the import just wrote.
        try (Cursor c = database().getDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Null columns become empty strings, so a row with first name "Cher" and a
                    // null last name reads "Cher|".
                    row.append(i == 0 ? "" : "|").append(c.isNull(i) ? "" : c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static String alertText() {
        AlertDialog d = alert();
        TextView message = d.findViewById(android.R.id.message);
        // An alert without a message gives an empty string.
        return (message == null ? "" : message.getText().toString());
    }

    static void answer(int button) {
        // getButton takes a DialogInterface button constant such as BUTTON_NEUTRAL.
        alert().getButton(button).performClick();
        AppTestSupport.settle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static DialogFragment dialogFragment(FragmentActivity activity, String tag) {
        // findFragmentByTag returns null when no such fragment exists, and that becomes an
        // assertion failure here.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return f;
    }

    static void clickIn(View root, int id) {
        // findViewById returns null when the id is not under root, which fails this step.
        root.findViewById(id).performClick();
        AppTestSupport.settle();
    }
}
