/*
 * Loads the device's Google calendars on a worker thread, then lists their labels in a
 * single-choice dialog on the main thread. Pressing Continue with a row checked passes that
 * calendar's value to the helper's showMessage.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.CalendarUtils;

import java.util.ArrayList;

class CalendarPickTask extends AsyncTask<Void, Void, ArrayList<LabelValue>> {
    final ActivityHelper helper;

    CalendarPickTask(ActivityHelper helper) {
        this.helper = helper;
    }

    protected ArrayList<LabelValue> doInBackground(Void... params) {
        // Runs off the main thread; the list it returns is handed unchanged to onPostExecute.
        return CalendarUtils.getGoogleCalendars(this.helper.activity);
    }

    protected void onPostExecute(final ArrayList<LabelValue> calendars) {
        // One-element array so the anonymous listeners can change the choice; -1 leaves every row
        // unchecked, and Continue does nothing until the user taps one.
        final int[] selected = new int[]{-1};
        String[] items = new String[calendars.size()];
        for (int i = 0; i < calendars.size(); i++) {
            items[i] = calendars.get(i).label;
        }
        AppUtils.createAlertDialogBuilder(this.helper.activity).setTitle(R.string.msg_select_calendar_to_import).setSingleChoiceItems(items, selected[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        }).setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (selected[0] >= 0) {
                    LabelValue lv = calendars.get(selected[0]);
                    CalendarPickTask.this.helper.showMessage(lv.value);
                }
            }
        }).setNegativeButton(R.string.title_cancel, null).create().show();
    }
}
