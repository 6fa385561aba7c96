package com.obtanor.atworkseries.doctor_v2.ui.activity.settings;

import android.app.Activity;

/**
 * Starts the import of visits from a device calendar: CalendarHelper$1 loads the calendars off
 * the main thread and lets the user pick one, whose id goes to the visit calendar import screen.
 * Has no anonymous classes of its own, so its class files cannot clash with CalendarHelper$1.
 */
class CalendarHelper extends ActivityHelper {

    CalendarHelper(Activity activity) {
        this.activity = activity;
    }

    void pickCalendar() {
        new CalendarHelper$1(this).execute();
    }
}
