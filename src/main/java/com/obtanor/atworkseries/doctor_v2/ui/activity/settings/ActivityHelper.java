/*
 * Passes a message string, together with the held activity, to the navigator's
 * visit-calendar-import opener.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.app.Activity;

import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;

public class ActivityHelper {
    Activity activity;
    
    final void showMessage(String msg) {
        ActivityNavigator.openVisitCalendarImport(activity, msg);
    }

}
