package com.obtanor.atworkseries.doctor_v2.ui.widget;

import com.github.gfranks.collapsible.calendar.model.CollapsibleCalendarEvent;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Wraps a Date as a Joda DateTime in the default zone; getDate() returns its local date.
 */
public class CalendarDateModel extends CollapsibleCalendarEvent {
    private final DateTime dateTime;

    public CalendarDateModel(Date date) {
        dateTime = new DateTime(date);
    }

    @Override
    public LocalDate getDate() {
        return dateTime.toLocalDate();
    }
}
