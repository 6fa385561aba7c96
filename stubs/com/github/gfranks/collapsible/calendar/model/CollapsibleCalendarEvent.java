// Stand-in for com.github.gfranks.collapsible.calendar.model.CollapsibleCalendarEvent
// (CollapsibleCalendarView, not served here): an event shown as a mark on its day.
package com.github.gfranks.collapsible.calendar.model;

import org.joda.time.LocalDate;

public abstract class CollapsibleCalendarEvent {

    public abstract LocalDate getDate();
}
