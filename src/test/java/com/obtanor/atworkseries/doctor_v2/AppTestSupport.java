package com.obtanor.atworkseries.doctor_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app under Robolectric as a fresh process would: the app's singletons are cleared, a
 * started activity is created from the intent its caller sent, background work is waited for.
 */
public final class AppTestSupport {

    private static final String[] SINGLETONS = {
            "com.obtanor.atworkseries.doctor_v2.application.InitializeApp",
            "com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper",
            "com.obtanor.atworkseries.doctor_v2.db.AppDatabase",
            "com.obtanor.atworkseries.doctor_v2.utils.AppHelper",
    };

    private AppTestSupport() {
    }

    /** Clears the static instances that a new process would not have. */
    public static void newProcess() {
        finishLeftOverWork();
        for (String name : SINGLETONS) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        freshFileProvider();
    }

    /**
     * Background tasks that an earlier test left running end, and their results are delivered,
     * before the singletons go: else they reach the next test's main looper without a database.
     * What they throw belonged to the earlier test. A delivered result may start further work, so
     * this repeats until a delivery starts none.
     */
    private static void finishLeftOverWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int round = 0; round < 10; round++) {
            for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException leftOver) {
                System.out.println("left over from an earlier test: " + leftOver);
            }
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                break;
            }
        }
    }

    /** Lets the main looper and background tasks run until nothing is left or the time is up. */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the AsyncTask queue until the returned latch counts down, so loads end after what follows. */
    public static java.util.concurrent.CountDownLatch holdAsyncTasks() {
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    /** The activity that {@code from} started last, created and shown. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the first-run wizard's two required names and finishes it; returns the dashboard. */
    public static Activity finishWizard(Activity wizard, String doctorName, String officeName) {
        emptyField(wizard, R.id.text1).setText(doctorName);
        click(wizard, R.id.next_button);
        emptyField(wizard, R.id.text1).setText(officeName);
        click(wizard, R.id.next_button);
        click(wizard, R.id.next_button);
        return follow(wizard);
    }

    /** Runs a new install through the wizard and starts the app again; returns the dashboard. */
    public static Activity dashboardAfterFirstRun() {
        finishWizard(follow(start(MainActivity.class, new Intent())), "Dr. Ann Lee", "North Clinic");
        newProcess();
        return follow(start(MainActivity.class, new Intent()));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle();
    }

    /** The first shown, empty field with that id (pagers keep earlier pages' filled fields). */
    public static EditText emptyField(Activity activity, int id) {
        EditText found = findEmpty(activity.getWindow().getDecorView(), id);
        if (found == null) {
            throw new AssertionError("no empty field " + activity.getResources().getResourceEntryName(id));
        }
        return found;
    }

    private static EditText findEmpty(View view, int id) {
        if (view.getId() == id && view instanceof EditText && ((EditText) view).getText().length() == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEmpty(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's name and the texts and controls it shows, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        describe(activity.getWindow().getDecorView(), out, 1);
        return out.toString();
    }

    /** The texts and controls a view (e.g. a dialog's window) shows, one a line. */
    public static String describeView(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out, 0);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "switch"
                    : view.isClickable() ? "button" : "text";
            String shown = text.getText().toString();
            if (view instanceof EditText && shown.isEmpty() && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (!shown.isEmpty() || view instanceof EditText) {
                out.append("  ".repeat(depth)).append(kind).append(": ").append(shown);
                if (view instanceof CompoundButton) {
                    out.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
                }
                out.append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, depth + 1);
            }
        }
    }

    /** The window of the last shown dialog still showing (an AlertDialog or a DialogFragment's), or null. */
    public static View shownDialogView() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Clicks the shown view under root showing exactly text, as a user would: its list row or itself. */
    public static void clickText(View root, String text) {
        TextView view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no text \"" + text + "\"");
        }
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)
                && !row.isClickable()) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        settle();
    }

    /** The shown text view under root showing exactly text, or null. */
    public static TextView findText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens that item of the dashboard's navigation drawer. */
    public static void drawer(Activity dashboard, int itemId) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Shows the last tab of the activity's view pager (the notes or billing tab, say). */
    public static Activity lastTab(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        settle();
        return activity;
    }

    /** An installed app, com.example.{@code name}, whose activity takes the intents it is added for. */
    public static ResolveInfo app(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example." + name;
        return info;
    }

    /** Dashboard > drawer Settings > the row {@code rowId}; the screen the row opens. */
    public static Activity settingsRow(Activity dashboard, int rowId) {
        drawer(dashboard, R.id.menu_drawer_settings);
        Activity settings = follow(dashboard);
        click(settings, rowId);
        return follow(settings);
    }

    /** Hands the finished {@code called} activity's result back to the activity that started it. */
    public static void returnResult(Activity caller, Activity called) {
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(),
                shadowOf(called).getResultIntent());
        settle();
    }

    /** The alert dialog shown last. */
    public static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog)) {
            throw new AssertionError("no alert dialog: " + d);
        }
        return (AlertDialog) d;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
    public static void answer(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(button).performClick();
        } else {
            latestAlert().getButton(button).performClick();
        }
        settle();
    }

    /** Chooses the item with that title in the popup menu shown last. */
    public static void popupChoose(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (window == null) {
            throw new AssertionError("no popup shown");
        }
        clickItem(listIn(window.getContentView()), title);
        window.dismiss();
        settle();
    }

    /** Picks the entry showing text in the list under root, whether or not its row is laid out. */
    public static void pickInList(View root, String text) {
        ListView list = listIn(root);
        if (list == null) {
            throw new AssertionError("no list");
        }
        clickItem(list, text);
        settle();
    }

    private static void clickItem(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (text.equals(String.valueOf(item))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
            seen.append(item).append(", ");
        }
        throw new AssertionError("no item " + text + " in " + seen);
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

    /** A visit for a new patient of that name. */
    public static long seedVisit(String first, String last, Calendar when, String purpose) {
        Customer patient = new Customer();
        patient.setFirstName(first);
        patient.setLastName(last);
        return seedVisit(patient, when, purpose);
    }

    /** A visit for the patient (a new one when its id is 0), saved as the new-visit form saves it (first status). */
    public static long seedVisit(Customer patient, Calendar when, String purpose) {
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        Company company = db.getCurrentCompany();
        ProjectData visit = new ProjectData();
        visit.setEntity(patient);
        visit.setAppointmentDate(when);
        visit.setPurpose(purpose);
        visit.setStatus(db.getFirstStatus(company.getId(), 1).value);
        return db.saveProject(visit, company);
    }

    /**
     * Sets the app's FileProvider up again for this test's folders: FileProvider keeps the path
     * roots of the first test in a static cache, so file uris of later tests fail ("Failed to find
     * configured root"). Call in @Before where a test shares files or picks them by content uri.
     */
    public static void freshFileProvider() {
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create();
    }

    /** All shown texts under the view, separated by "|". */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
