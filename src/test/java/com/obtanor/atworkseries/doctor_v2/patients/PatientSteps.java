/*
 * Drives the app's patient screens under Robolectric for the patient tests: opening the list from
 * the dashboard drawer, adding patients through the form, reading list rows, pressing menu items,
 * dialog buttons and popup items, working the custom tab pages and settings, and importing device
 * contacts. Most steps act through AppTestSupport and Robolectric shadows and then settle, so a
 * step's effects are in place for the next one. Row and tab row lookups first force a layout of
 * their RecyclerView so that its children exist. The class keeps no state of its own; every method
 * is static and works on the activity or application it is given.
 */
package com.obtanor.atworkseries.doctor_v2.patients;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.CustomerViewActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.PatientListFragment;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps the patient tests share: the patients screen, its rows, menus and dialogs. */
final class PatientSteps {

    private PatientSteps() {
    }

    /** Opens the patients screen from the dashboard's drawer. */
    static PatientListFragment openPatients(Activity dashboard) {
        // The drawer item puts its fragment into fragment_container, which is then cast to the
        // patient list; the dashboard must be a FragmentActivity.
        AppTestSupport.drawer(dashboard, R.id.menu_drawer_customers);
        return (PatientListFragment) ((FragmentActivity) dashboard).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds a patient through the list's add button and the form; returns the patient view. */
    static CustomerViewActivity addPatient(Activity dashboard, String first, String last, String phone) {
        AppTestSupport.click(dashboard, R.id.fab_add);
        // follow gives the form that the add button started.
        Activity form = AppTestSupport.follow(dashboard);
        set(form, R.id.txt_first_name, first);
        set(form, R.id.txt_last_name, last);
        // With a null phone the phone field keeps whatever the form shows.
        if (phone != null) {
            set(form, R.id.txt_phone, phone);
        }
        // Saving goes through the options menu item, and settle lets the save finish before the
        // started patient view is taken.
        shadowOf(form).clickMenuItem(R.id.action_save);
        AppTestSupport.settle();
        return (CustomerViewActivity) AppTestSupport.follow(form);
    }

    /** The names the patient list shows, top to bottom. */
    static List<String> rows(Activity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.list);
        // The list is laid out first so its children exist; only the rows laid out within the
        // forced 1080 by 1920 size are read.
        layout(list);
        List<String> names = new ArrayList<>();
        // A list that is not visible yields an empty result even if it still has children.
        if (list.getVisibility() != View.VISIBLE) {
            return names;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.customer_fullname)).getText().toString());
        }
        return names;
    }

    /** The row showing that name. */
    static View row(Activity dashboard, String name) {
        RecyclerView list = dashboard.findViewById(R.id.list);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the full name text exactly; the first matching row wins and its lyt_parent
            // view is returned.
            if (name.equals(((TextView) row.findViewById(R.id.customer_fullname)).getText().toString())) {
                return row.findViewById(R.id.lyt_parent);
            }
        }
        // The message lists the rows that are shown, which tells a missing row apart from a wrong
        // name.
        throw new AssertionError("no row " + name + " in " + rows(dashboard));
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 1920 pixels with EXACTLY specs, so it has
     * children to read even if no layout pass has run.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Picks the item showing that title in the popup menu shown last. */
    static void popup(String title) {
        // Uses the last popup window the application showed, so call it right after the step that
        // opens the menu.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppTestSupport.clickText(window.getContentView(), title);
    }

    /** Presses the button showing that text in the dialog shown last. */
    static void answer(String button) {
        AppTestSupport.clickText(AppTestSupport.shownDialogView(), button);
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        AppTestSupport.settle();
    }

    /** The patient view shown anew, as when the user comes back to it. */
    static CustomerViewActivity reopen(CustomerViewActivity view) {
        // Starts a new CustomerViewActivity with the old one's intent, so it loads its data again;
        // the old instance is not finished here.
        return AppTestSupport.start(CustomerViewActivity.class, view.getIntent());
    }

    /** The answer of the activity that {@code request} started, handed back to {@code caller}. */
    static void answerResult(Activity caller, android.content.Intent request, android.content.Intent data) {
        // Always reports RESULT_OK, then settles so the caller's result handling has run.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
        AppTestSupport.settle();
    }

    /** A picture in the gallery: a JPEG file of that size. */
    static android.net.Uri imageFile(Activity activity, int width, int height) throws java.io.IOException {
        // Each call writes the same file name in the cache dir, so a second call replaces the
        // first picture. The bitmap is blank and is saved as JPEG at quality 90, then returned as
        // a file Uri.
        java.io.File file = new java.io.File(activity.getCacheDir(), "gallery.jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return android.net.Uri.fromFile(file);
    }

    /** The custom tab page of the patient view showing that title. */
    static View tabPage(Activity view, String title) {
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) view).getSupportFragmentManager().getFragments()) {
            // Only CustomTabFragment fragments whose view exists count, and the title must equal
            // the tv_title text exactly.
            if (f instanceof com.obtanor.atworkseries.doctor_v2.ui.fragment.CustomTabFragment && f.getView() != null) {
                TextView shown = f.getView().findViewById(R.id.tv_title);
                if (shown != null && title.equals(shown.getText().toString())) {
                    return f.getView();
                }
            }
        }
        throw new AssertionError("no tab page " + title);
    }

    /**
     * The note editor of that tab page; it throws as tabPage does when no page shows that title.
     */
    static EditText shownEditor(Activity view, String title) {
        return tabPage(view, title).findViewById(R.id.tv_note);
    }

    /** The button of the tab settings row showing that tab name. */
    static View tabButton(Activity settings, String tab, int button) {
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the exact tv_title text, and the view with the given id inside
            // the first matching row is returned.
            if (tab.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                return row.findViewById(button);
            }
        }
        throw new AssertionError("no tab row " + tab);
    }

    /** Drags the tab settings row at {@code from} onto the row at {@code to}, as the move handle does. */
    static void moveTab(Activity settings, int from, int to) {
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        layout(list);
        // Reaches the touch helper through reflection: the field itemTouchHelper of the first
        // fragment, then ItemTouchHelper's mCallback, and calls onMove as a drag would. Both
        // positions must be laid out, or findViewHolderForAdapterPosition gives null.
        try {
            androidx.fragment.app.Fragment f = ((FragmentActivity) settings).getSupportFragmentManager().getFragments().get(0);
            java.lang.reflect.Field helperField = f.getClass().getDeclaredField("itemTouchHelper");
            helperField.setAccessible(true);
            Object helper = helperField.get(f);
            java.lang.reflect.Field callbackField = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            androidx.recyclerview.widget.ItemTouchHelper.Callback callback =
                    (androidx.recyclerview.widget.ItemTouchHelper.Callback) callbackField.get(helper);
            callback.onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
        } catch (ReflectiveOperationException e) {
            // A renamed field makes the step fail the test with an AssertionError instead of
            // skipping the move.
            throw new AssertionError(e);
        }
        AppTestSupport.settle();
    }

    static List<String> tabTitles(Activity activity) {
        // Takes the first TabLayout anywhere in the window; one must be there, since findTabs
        // gives null otherwise.
        com.google.android.material.tabs.TabLayout tabs = findTabs(activity.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with null text into the string null.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * Depth-first search of the view tree, returning the first TabLayout met, or null when there
     * is none.
     */
    private static com.google.android.material.tabs.TabLayout findTabs(View view) {
        if (view instanceof com.google.android.material.tabs.TabLayout) {
            return (com.google.android.material.tabs.TabLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                com.google.android.material.tabs.TabLayout found = findTabs(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device holds FakeContactsProvider's people, and the user let the app read them. */
    static void deviceContacts() {
        // Registers FakeContactsProvider under the contacts authority so contact queries are
        // answered by it, and grants the contact and storage permissions.
        org.robolectric.Robolectric.setupContentProvider(FakeContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Imports the device contacts of those ids through the contact picker; returns the result message. */
    static String importContacts(Activity screen, long... ids) {
        // The import row starts the picker, which follow then returns.
        AppTestSupport.click(screen, R.id.pref_data_import_patients_contacts);
        Activity picker = AppTestSupport.follow(screen);
        android.widget.ListView list = findList(picker.getWindow().getDecorView());
        List<Long> wanted = new ArrayList<>();
        for (long id : ids) {
            wanted.add(id);
        }
        for (int i = 0; i < list.getCount(); i++) {
            String name = String.valueOf(list.getItemAtPosition(i));
            for (long id : ids) {
                // Maps ids 7, 8 and 9 to rows whose label starts with Nora, Otto and Pia; an id
                // outside 7 to 9 throws ArrayIndexOutOfBoundsException. Every row with a matching
                // start is clicked, so two rows starting the same way are both picked.
                if (name.startsWith(new String[]{"Nora", "Otto", "Pia"}[(int) id - 7])) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // OK closes the picker, its result goes back to the screen, Yes confirms the import, and
        // the message of the dialog then shown is read before Done closes it.
        AppTestSupport.clickText(picker.getWindow().getDecorView(), picker.getString(android.R.string.ok));
        AppTestSupport.returnResult(screen, picker);
        answer("Yes");
        TextView message = AppTestSupport.shownDialogView().findViewById(android.R.id.message);
        String shown = message.getText().toString();
        answer("Done");
        return shown;
    }

    /**
     * Depth-first search of the view tree, returning the first ListView met, or null when there is
     * none.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A visit of the patient at the first-run clinic, stored as the visit form stores it. */
    static void visitAtFirstClinic(long patientId, String purpose) {
        com.obtanor.atworkseries.doctor_v2.db.AppDatabase db =
                com.obtanor.atworkseries.doctor_v2.db.AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        com.obtanor.atworkseries.doctor_v2.data.Company company = db.getCompany(1);
        com.obtanor.atworkseries.doctor_v2.data.ProjectData visit = new com.obtanor.atworkseries.doctor_v2.data.ProjectData();
        visit.setEntity(db.getEntity(patientId));
        visit.setAppointmentDate(java.util.Calendar.getInstance());
        visit.setPurpose(purpose);
        // Uses the first location of company 1; with no location stored, get(0) throws.
        visit.setLocation(db.getLocations(1).get(0));
        db.saveProject(visit, company);
    }

    static String read(java.io.File file) {
        try {
            // Reads the whole file as UTF-8; an IOException fails the test as an AssertionError.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
