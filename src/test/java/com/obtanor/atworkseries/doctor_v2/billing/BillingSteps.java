package com.obtanor.atworkseries.doctor_v2.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps the billing tests share: a visit to bill, the app's dialogs, and reads of what was stored. */
final class BillingSteps {

    private BillingSteps() {
    }

    static AppDatabase db() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    static Company company() {
        return db().getCurrentCompany();
    }

    /** The visit screen as the visit list opens it, on its last (billing) tab. */
    static Activity billingTab(Activity from, long visitId) {
        ActivityNavigator.openVisitEdit(from, visitId);
        return AppTestSupport.lastTab(AppTestSupport.follow(from));
    }

    /** Adds the first fee of a visit through the billing tab's fee card. */
    static void firstFee(Activity visit, String title, String qty, String rate, String tax) {
        click(visit.findViewById(R.id.btn_add_fee));
        View line = dialog(visit, "edit_dialog");
        type(line, R.id.line_title, title);
        type(line, R.id.line_qty, qty);
        type(line, R.id.line_rate, rate);
        if (tax != null) {
            type(line, R.id.line_tax, tax);
        }
        click(line.findViewById(R.id.btn_save));
    }

    /** The window of the dialog fragment shown under that tag. */
    static View dialog(Activity activity, String tag) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null || f.getDialog() == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return f.getDialog().getWindow().getDecorView();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        AppTestSupport.settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View view) {
        view.performClick();
        AppTestSupport.settle();
    }

    static void confirm() {
        AppTestSupport.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks an entry of the list dialog shown last (the long-press menus). */
    static void pick(int position) {
        Dialog d = ShadowDialog.getLatestDialog();
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog) d).getListView();
        shadowOf(list).performItemClick(position);
        AppTestSupport.settle();
    }

    /** The row views of the first list on screen. */
    static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static SQLiteDatabase sql() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static String one(String query, String... args) {
        try (Cursor c = sql().rawQuery(query, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The status type (8 unpaid, 9 partial, 10 paid) of an invoice. */
    static String statusType(long tranId) {
        return one("SELECT s.st_type FROM transactions t JOIN status s ON s._id = t.tran_status WHERE t._id = ?", tranId + "");
    }

    static long invoiceOf(long visitId) {
        return Long.parseLong(one("SELECT _id FROM transactions WHERE tran_proj_id = ?", visitId + ""));
    }
}
