package com.obtanor.atworkseries.doctor_v2.patients;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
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
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_drawer_customers, 0);
        AppTestSupport.settle();
        return (PatientListFragment) ((FragmentActivity) dashboard).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds a patient through the list's add button and the form; returns the patient view. */
    static CustomerViewActivity addPatient(Activity dashboard, String first, String last, String phone) {
        AppTestSupport.click(dashboard, R.id.fab_add);
        Activity form = AppTestSupport.follow(dashboard);
        set(form, R.id.txt_first_name, first);
        set(form, R.id.txt_last_name, last);
        if (phone != null) {
            set(form, R.id.txt_phone, phone);
        }
        shadowOf(form).clickMenuItem(R.id.action_save);
        AppTestSupport.settle();
        return (CustomerViewActivity) AppTestSupport.follow(form);
    }

    /** The names the patient list shows, top to bottom. */
    static List<String> rows(Activity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.list);
        layout(list);
        List<String> names = new ArrayList<>();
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
            if (name.equals(((TextView) row.findViewById(R.id.customer_fullname)).getText().toString())) {
                return row.findViewById(R.id.lyt_parent);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(dashboard));
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Picks the item showing that title in the popup menu shown last. */
    static void popup(String title) {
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
}
