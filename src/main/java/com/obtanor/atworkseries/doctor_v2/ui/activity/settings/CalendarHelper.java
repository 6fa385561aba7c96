package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.app.Activity;

/**
 * Starts the import of visits from a device calendar: CalendarPickTask loads the calendars off
 * the main thread and lets the user pick one, whose id goes to the visit calendar import screen.
 */
class CalendarHelper extends ActivityHelper {

    CalendarHelper(Activity activity) {
        this.activity = activity;
    }

    void pickCalendar() {
        new CalendarPickTask(this).execute();
    }
}
