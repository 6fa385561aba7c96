package com.obtanor.atworkseries.doctor_v2.csv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.obtanor.atworkseries.doctor_v2.AppTestSupport;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Steps the import, export and backup tests share: settings screens, the file picker, dialogs. */
final class CsvSteps {

    private CsvSteps() {
    }

    /** Dashboard > drawer Settings > the row {@code rowId}; returns the screen the row opens. */
    static Activity settingsScreen(Activity dashboard, int rowId) {
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_drawer_settings, 0);
        AppTestSupport.settle();
        Activity settings = AppTestSupport.follow(dashboard);
        AppTestSupport.click(settings, rowId);
        return AppTestSupport.follow(settings);
    }

    /** A document app that answers the picker intents the screens send (open document, get content). */
    static void installFilePicker() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName picker = new ComponentName("com.example.documents", "com.example.documents.Picker");
        pm.addActivityIfNotPresent(picker);
        for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            pm.addIntentFilterForActivity(picker, filter);
        }
    }

    /** A file the user keeps elsewhere on the device, as the document app hands it over (content uri). */
    static Uri pickableFile(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "downloads/" + name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return pickable(file);
    }

    static Uri pickable(File file) {
        return AppUtils.getFileUri(RuntimeEnvironment.getApplication(), file);
    }

    /** Answers the picker the activity started last with {@code uri}. */
    static void answerPicker(Activity activity, String action, Uri uri) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (sent == null || !action.equals(sent.getAction())) {
            throw new AssertionError("no " + action + " sent, got " + sent);
        }
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.settle();
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            throw new AssertionError("no alert dialog shown: " + d);
        }
        return (AlertDialog) d;
    }

    static String alertText() {
        AlertDialog d = alert();
        TextView message = d.findViewById(android.R.id.message);
        return (message == null ? "" : message.getText().toString());
    }

    static void answer(int button) {
        alert().getButton(button).performClick();
        AppTestSupport.settle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static DialogFragment dialogFragment(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return f;
    }

    static void clickIn(View root, int id) {
        root.findViewById(id).performClick();
        AppTestSupport.settle();
    }
}
