/*
 * Bridges app records and the Android calendar provider. addEventToCalendar hands a prefilled
 * new-event screen to the calendar app through an insert intent. getGoogleCalendars lists the
 * calendars of Google accounts as label/value pairs sorted by name. getCalendarEvents reads one
 * calendar's events together with their attendees into CalendarEvent objects. The two reading
 * methods query the provider directly, which needs calendar read permission.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class CalendarUtils {


    /**
     * One result row of getCalendarEvents: an event paired with a single attendee, so one event
     * can appear several times with the same id. selected is only changed through setSelected.
     */
    public static class CalendarEvent {
        String title;
        String description;
        String location;
        Date startDate;
        String attendee;
        public int id;
        private boolean selected;

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }

        public String getLocation() {
            return location;
        }

        public String getAttendee() {
            return attendee;
        }

        public Date getStartDate() {
            return startDate;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * The title is "<entity code>: <purpose>", so code "C12" and purpose "Checkup" give "C12:
     * Checkup". The start comes from the appointment date, and no end time is passed.
     */
    public static void addEventToCalendar(Activity actions, Company company, ProjectData projectData) {


        String title = projectData.getEntity().getCode() + ": " + projectData.getPurpose();
        long startMillis;
        Calendar beginTime = projectData.getAppointmentDate();

        startMillis = beginTime.getTimeInMillis();
        Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis).putExtra(
                        CalendarContract.EXTRA_EVENT_ALL_DAY, false).putExtra(CalendarContract.Events.TITLE, title).putExtra(
                        CalendarContract.Events.EVENT_LOCATION, company.getAddress()).putExtra(
                        CalendarContract.Events.AVAILABILITY,
                        CalendarContract.Events.AVAILABILITY_FREE).putExtra(CalendarContract.Events.ACCESS_LEVEL,
                        CalendarContract.Events.ACCESS_PRIVATE).putExtra(Intent.EXTRA_EMAIL, company.getEmail());


        // Opens the calendar app's insert screen; nothing is written until the user saves there.
        actions.startActivity(intent);
    }

    public static ArrayList<LabelValue> getGoogleCalendars(Activity actions) {

        Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/calendars");


        String[] CALENDAR_COLUMNS = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.NAME,};

        String whereCalendar = CalendarContract.Calendars.ACCOUNT_TYPE + "=?";

        String[] accountType = new String[]{"com.google"};

        // select calendars from Google accounts
        Cursor c = actions.getContentResolver().query(CALENDAR_URI, CALENDAR_COLUMNS, whereCalendar, accountType, null);

        ArrayList<LabelValue> calendars = new ArrayList<>();

        try {

            // A null cursor makes getCount throw; the catch below then leaves the list empty.
            System.out.println("Count=" + c.getCount());
            if (c.getCount() > 0) {
                while (c.moveToNext()) {


                    String id = c.getString(0);
                    String displayName = c.getString(1);
                    String accountType2 = c.getString(2);
                    String ownerAccount = c.getString(3);
                    String accountName = c.getString(4);


                    // Calendars whose owner account ends with calendar.google.com are left out.
                    if (ownerAccount.endsWith("calendar.google.com"))
                        continue;

                    // The display name is the label and the calendar _id string is the value.
                    LabelValue labelValue = new LabelValue(displayName, id);
                    calendars.add(labelValue);
                }
            }
        } catch (AssertionError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();


        } finally {
            if (c != null) {
                c.close();
            }
        }

        //sort

        calendars.sort(new Comparator<LabelValue>() {
            @Override
            public int compare(LabelValue o1, LabelValue o2) {
                // Case-insensitive order on labels passed through trimOrEmpty.
                return AppUtils.trimOrEmpty(o1.label).toLowerCase().compareTo(AppUtils.trimOrEmpty(o2.label).toLowerCase());
            }
        });

        return calendars;
    }


    /**
     * calendarID is concatenated into the selection, so it expects the plain id string from
     * getGoogleCalendars; events come newest start first.
     */
    public static ArrayList<CalendarEvent> getCalendarEvents(Context context, String calendarID) {
        ArrayList<CalendarEvent> list = new ArrayList<>();

        String[] eProjection = {CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION};

        ContentResolver cr = context.getContentResolver();
        Cursor cursorEvent = cr.query(CalendarContract.Events.CONTENT_URI, eProjection, CalendarContract.Events.CALENDAR_ID + "=" + calendarID, null, CalendarContract.Events.DTSTART + " desc", null);


        // Each attendee row adds one CalendarEvent, so events without any attendee row produce no
        // entry.
        while (cursorEvent.moveToNext()) {

            int o = cursorEvent.getInt(0);
            String title = cursorEvent.getString(1);
            String startDate = cursorEvent.getString(2);
            String endDate = cursorEvent.getString(3);
            String location = cursorEvent.getString(4);
            String description = cursorEvent.getString(5);


            String[] columns = new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_NAME};
            // One attendee query per event, closed after its rows are read.
            String whereEvent = CalendarContract.Attendees.EVENT_ID + "=" + o;

            Cursor cursorAttendee = cr.query(CalendarContract.Attendees.CONTENT_URI, columns, whereEvent, null, null);

            while (cursorAttendee.moveToNext()) {


                String email = cursorAttendee.getString(0);
                String name = cursorAttendee.getString(1);


                CalendarEvent calendarEvent = new CalendarEvent();
                calendarEvent.title = title;

                Calendar cal1 = Calendar.getInstance();
                // DTSTART is read as a string of epoch milliseconds and parsed; a non-numeric
                // value throws out of the method.
                cal1.setTimeInMillis(Long.parseLong(startDate));


                Calendar cal3 = Calendar.getInstance();
                cal3.setTimeInMillis(Long.parseLong(startDate));

                calendarEvent.startDate = cal1.getTime();

                cal3.getTime();

                calendarEvent.location = location;

                // Falls back to the attendee email when the name is empty.
                calendarEvent.attendee = AppUtils.isEmpty(name) ? email : name;
                calendarEvent.description = description;

                calendarEvent.id = o;

                list.add(calendarEvent);
            }

            cursorAttendee.close();
        }
        cursorEvent.close();

        return list;
    }


}
