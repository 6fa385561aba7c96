package com.obtanor.atworkseries.doctor_v2.ui.widget;

import com.github.gfranks.collapsible.calendar.model.a_2;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Wraps a Date as a Joda DateTime in the default zone; a() returns its local date.
 */
public class CalendarDateModel extends a_2 {
    private final DateTime dateTime;

    public CalendarDateModel(Date date) {
        dateTime = new DateTime(date);
    }

    @Override
    public LocalDate a() {
        return dateTime.toLocalDate();
    }
}
