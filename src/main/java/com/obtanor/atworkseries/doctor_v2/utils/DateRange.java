/*
 * Turns a string key into a from/to pair of Dates relative to the current time, through getDates.
 * "all" gives null, meaning no bounds. "custom_<from>_<to>" carries epoch milliseconds. Fixed keys
 * select to-date ranges, yesterday and tomorrow, and prefix keys carry an integer count, as in
 * "m-2". Each static helper builds its own Calendar from now and clamps it with startOfDay or
 * endOfDay. equals and hashCode use only the key, so equal ranges created at different moments can
 * resolve to different dates.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

public class DateRange {
    /**
     * The only state. It decides both the dates and equality.
     */
    public String rangeKey;

    public static String CUSTOM = "custom";
    public static String ALL = "all";
    public static String WEEK_TO_DATE = "wtd";
    public static String MONTH_TO_DATE = "mtd";
    public static String QUARTER_TO_DATE = "qtd";
    public static String YEAR_TO_DATE = "ytd";

    public static String YESTERDAY = "yesterday";
    public static String TOMORROW = "tomorrow";
    /**
     * Prefix keys are followed by a count, as in "d-7". getDates strips the prefix and parses the
     * rest as an integer.
     */
    public static String DAY_MINUS = "d-";
    public static String DAY_PLUS = "d+";
    public static String WEEK_MINUS = "w-";
    public static String WEEK_PLUS = "w+";
    public static String MONTH_MINUS = "m-";
    public static String MONTH_PLUS = "m+";
    public static String QUARTER_MINUS = "q-";
    public static String QUARTER_PLUS = "q+";
    public static String YEAR_MINUS = "y-";
    public static String YEAR_PLUS = "y+";

    public static String LAST_MONTH = "lm";
    public static String LAST_WEEK = "lw";
    public static String NEXT_WEEK = "nw";
    public static String NEXT_MONTH = "nm";

    /**
     * Stores the key only. Dates are computed on each getDates call, so they follow the clock at
     * that moment.
     */
    public DateRange(String range) {
        this.rangeKey = range;
        Calendar.getInstance();
    }

    /**
     * Mutates and returns the same Calendar, so calls can be chained. A null argument is returned
     * unchanged.
     */
    public static Calendar startOfDay(Calendar date) {
        if (date != null) {
            date.set(Calendar.HOUR, 0);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
        }
        return date;
    }

    // Parses a key of the form "custom_<fromMillis>_<toMillis>"
    private Date[] parseCustomRange(String range) {
        // Each bound defaults to now when its part is missing. "custom_1000_2000" gives Date(1000)
        // and Date(2000), while "custom" alone gives now twice. A non-numeric part throws
        // NumberFormatException.
        Date from = new Date();
        Date to = new Date();
        if (AppUtils.isNotBlank(range)) {
            String[] parts = range.split("_");
            if (parts.length > 1) {
                from = new Date(new Long(parts[1]));
            }
            if (parts.length > 2) {
                to = new Date(new Long(parts[2]));
            }
        }
        return new Date[]{from, to};
    }

    /**
     * Builds the key that parseCustomRange reads back.
     */
    public static String customRangeKey(final long from, final long to) {
        return CUSTOM + "_" + from + "_" + to;
    }

    /**
     * Ends at the end of today and starts on the first of the month, months back. The modulo
     * formula gives the days since the first: on day 15 of a 30-day month, (15+30-1)%30 = 14. So
     * "lm2" on the 15th of May starts on 1 March.
     */
    public static Date[] lastMonthsRange(int months) {
        Calendar cal = Calendar.getInstance();
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.add(
                Calendar.DAY_OF_MONTH,
                (((cal.get(Calendar.DAY_OF_MONTH) + daysInMonth) - 1) % daysInMonth) * -1
        );
        cal.add(Calendar.MONTH, months * -1);
        Date from = cal.getTime();
        return new Date[]{from, to};
    }

    /**
     * From is midnight today minus the given weeks. To is the current instant, not the end of the
     * day.
     */
    public static Date[] lastWeeksRange(int weeks) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        cal.add(Calendar.WEEK_OF_MONTH, weeks * -1);
        Date from = cal.getTime();
        cal.add(Calendar.DATE, 6);
        return new Date[]{from, new Date()};
    }

    /**
     * From is midnight today. To is the end of the last day of the month that lies months ahead.
     * On 10 January with months=1, the calendar moves to 31 January, adding a month clamps it to
     * the end of February, and the day is then set to February's actual maximum.
     */
    public static Date[] nextMonthsRange(int months) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        Date from = cal.getTime();

        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.add(Calendar.DAY_OF_MONTH, daysInMonth - cal.get(Calendar.DAY_OF_MONTH));

        cal.add(Calendar.MONTH, months);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfDay(cal);
        Date to = cal.getTime();

        return new Date[]{from, to};
    }

    /**
     * From is now. To is the end of the day that lies the given number of weeks ahead.
     */
    public static Date[] nextWeeksRange(int weeks) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);
        cal.add(Calendar.DAY_OF_YEAR, 6);
        return new Date[]{new Date(), to};
    }

    /**
     * A month-long window keeping today's day of month. With back set, the 15th of May and
     * numMonths=1 give 15 April 00:00 to 14 May 23:59:59.999.
     */
    public static Date[] calendarMonthsRange(int numMonths, boolean back) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        int months = back ? numMonths * -1 : numMonths;
        cal.add(Calendar.MONTH, months);
        Date from = cal.getTime();

        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        endOfDay(cal);
        Date to = cal.getTime();
        return new Date[]{from, to};
    }

    /**
     * A seven-day window starting on today's weekday, shifted by whole weeks. "dtw2" on a
     * Wednesday starts two Wednesdays back and ends on the following Tuesday.
     */
    public static Date[] calendarWeeksRange(int numWeeks, boolean back) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);

        int weeks = back ? numWeeks * -1 : numWeeks;
        cal.add(Calendar.WEEK_OF_MONTH, weeks);
        Date from = cal.getTime();

        cal.add(Calendar.DATE, 6);
        endOfDay(cal);
        Date to = cal.getTime();

        return new Date[]{from, to};
    }

    /**
     * A year-long window starting on today's date, shifted by whole years, and ending the day
     * before the same date a year later.
     */
    public static Date[] calendarYearsRange(int numYears, boolean back) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        int years = back ? numYears * -1 : numYears;
        cal.add(Calendar.YEAR, years);
        Date from = cal.getTime();

        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DATE, -1);
        endOfDay(cal);
        Date to = cal.getTime();
        return new Date[]{from, to};
    }

    /**
     * One bound is the current instant and the other is midnight, daysBack days away. "d-7" at
     * 15:00 on the 10th gives 00:00 on the 3rd to 15:00 on the 10th. "d+3" ends at 00:00 on the
     * 13th, not at its end of day.
     */
    public static Date[] daysBackRange(int daysBack, boolean past) {
        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();
        startOfDay(cal);
        int days = past ? daysBack * -1 : daysBack;
        cal.add(Calendar.DATE, days);
        Date toFrom = cal.getTime();
        return past ? new Date[]{toFrom, today} : new Date[]{today, toFrom};
    }

    /**
     * Covers one whole day, from its start to its end, daysAgo days before or after today.
     * "tomorrow" uses this with 1.
     */
    public static Date[] daysFromNowRange(int daysAgo, boolean past) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        int days = past ? daysAgo * -1 : daysAgo;
        cal.add(Calendar.DATE, days);
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);
        Date from = cal.getTime();

        return new Date[]{from, to};
    }

    /**
     * From the first of the current month to the end of today, using the same days-since-the-first
     * formula as lastMonthsRange.
     */
    public static Date[] monthToDate() {
        Calendar cal = Calendar.getInstance();
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.add(
                Calendar.DAY_OF_MONTH,
                (((cal.get(Calendar.DAY_OF_MONTH) + daysInMonth) - 1) % daysInMonth) * -1
        );
        Date from = cal.getTime();
        return new Date[]{from, to};
    }

    /**
     * A whole calendar month, shifted from the current one. Starting on the first makes adding one
     * month minus one day land on the month's last day, so "m-1" in May gives 1 April to the end
     * of 30 April.
     */
    public static Date[] monthsRangeFromMonthStart(int monthsFromStart, boolean back) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        cal.setTime(monthToDate()[0]);
        int months = back ? monthsFromStart * -1 : monthsFromStart;
        cal.add(Calendar.MONTH, months);
        Date from = cal.getTime();

        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        endOfDay(cal);
        Date to = cal.getTime();

        return new Date[]{from, to};
    }

    /**
     * From the first day of the current quarter to the end of today. Quarters begin in January,
     * April, July and October.
     */
    public static Date[] quarterToDate() {
        Calendar cal = Calendar.getInstance();
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);

        int month = cal.get(Calendar.MONTH);

        // First month of the current quarter
        int from;
        switch (month) {
            case Calendar.APRIL:
            case Calendar.MAY:
            case Calendar.JUNE:
                from = Calendar.APRIL;
                break;
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.SEPTEMBER:
                from = Calendar.JULY;
                break;
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
            case Calendar.DECEMBER:
                from = Calendar.OCTOBER;
                break;
            default:
                // January, February and March fall to this default.
                from = Calendar.JANUARY;
                break;
        }

        // A fresh Calendar, so the current year is kept while the month and day are set.
        Calendar fc = Calendar.getInstance();
        startOfDay(fc);
        fc.set(Calendar.MONTH, from);
        fc.set(Calendar.DAY_OF_MONTH, 1);

        return new Date[]{fc.getTime(), to};
    }


    /**
     * Runs from Monday of this week to the end of today, with Monday as the first day regardless
     * of locale.
     */
    public static Date[] weekToDate() {
        Calendar cal = Calendar.getInstance();
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);
        int daysInWeek = 7;
        // Go back to the Monday of the current week
        cal.add(
                Calendar.DAY_OF_MONTH,
                (((cal.get(Calendar.DAY_OF_WEEK) + daysInWeek) - 2) % daysInWeek) * -1
        );
        Date from = cal.getTime();
        return new Date[]{from, to};
    }

    /**
     * A whole Monday-to-Sunday week, shifted from the current one. "w-1" gives last Monday 00:00
     * to the end of last Sunday.
     */
    public static Date[] weeksRangeFromWeekStart(int weeksFromStart, boolean back) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        cal.setTime(weekToDate()[0]);
        int weeks = back ? weeksFromStart * -1 : weeksFromStart;
        cal.add(Calendar.WEEK_OF_MONTH, weeks);
        Date from = cal.getTime();

        cal.add(Calendar.DATE, 6);
        endOfDay(cal);
        Date to = cal.getTime();

        return new Date[]{from, to};
    }


    /**
     * From 1 January of the current year to the end of today.
     */
    public static Date[] yearToDate() {
        Calendar cal = Calendar.getInstance();
        endOfDay(cal);
        Date to = cal.getTime();
        startOfDay(cal);

        int month = Calendar.JANUARY;
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date from = cal.getTime();

        return new Date[]{from, to};
    }

    /**
     * A whole calendar year, shifted from the current one. "y-1" gives 1 January to the end of 31
     * December of last year.
     */
    public static Date[] yearsRangeFromYearStart(int yearsFromStart, boolean back) {
        Calendar cal = Calendar.getInstance();
        startOfDay(cal);
        cal.setTime(yearToDate()[0]);
        int years = back ? yearsFromStart * -1 : yearsFromStart;
        cal.add(Calendar.YEAR, years);
        Date from = cal.getTime();

        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DATE, -1);
        endOfDay(cal);
        Date to = cal.getTime();
        return new Date[]{from, to};
    }


    /**
     * From midnight yesterday to one second before midnight today, that is 23:59:59.000 rather
     * than the .999 set by endOfDay.
     */
    private Date[] yesterdayRange(int daysBack, boolean past) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        startOfDay(cal);
        Date from = cal.getTime();
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.SECOND, -1);
        Date to = cal.getTime();
        return new Date[]{from, to};
    }

    /**
     * Mutates and returns the same Calendar, moving it to the last millisecond of its day. A null
     * argument passes through.
     */
    public static Calendar endOfDay(Calendar date) {
        if (date != null) {
            date.set(Calendar.HOUR, 23);
            date.set(Calendar.HOUR_OF_DAY, 23);
            date.set(Calendar.MINUTE, 59);
            date.set(Calendar.SECOND, 59);
            date.set(Calendar.MILLISECOND, 999);
        }
        return date;
    }


    /**
     * Exact keys are checked first, then prefixes in a fixed order. A prefix key whose suffix is
     * not an integer throws NumberFormatException. A null or unmatched key falls through to today.
     */
    public Date[] getDates() {
        if (rangeKey != null) {
            if (rangeKey.equals(ALL)) {
                return null;
            }
            // This prefix check runs before the exact-key checks, so any key starting with
            // "custom" is parsed as custom.
            if (rangeKey.startsWith(DateRange.CUSTOM)) {
                return parseCustomRange(rangeKey);
            }
            if (WEEK_TO_DATE.equals(rangeKey)) {
                return weekToDate();
            }
            if (MONTH_TO_DATE.equals(rangeKey)) {
                return monthToDate();
            }
            if (QUARTER_TO_DATE.equals(rangeKey)) {
                return quarterToDate();
            }
            if (YEAR_TO_DATE.equals(rangeKey)) {
                return yearToDate();
            }

            if (rangeKey.equals(YESTERDAY)) {
                return yesterdayRange(1, true);
            }
            if (rangeKey.equals(TOMORROW)) {
                return daysFromNowRange(1, false);
            }

            if (rangeKey.startsWith(DAY_MINUS)) {
                // replace strips every occurrence of the prefix, not only the leading one. "d-7"
                // becomes "7".
                int param = new Integer(rangeKey.replace(DAY_MINUS, ""));
                return daysBackRange(param, true);
            } else if (rangeKey.startsWith(DAY_PLUS)) {
                int param = new Integer(rangeKey.replace(DAY_PLUS, ""));
                return daysBackRange(param, false);
            } else if (rangeKey.startsWith("dtw")) {
                int param = new Integer(rangeKey.replace("dtw", ""));
                return calendarWeeksRange(param, true);
            } else if (rangeKey.startsWith("dtm")) {
                int param = new Integer(rangeKey.replace("dtm", ""));
                return calendarMonthsRange(param, true);
            } else if (rangeKey.startsWith("dty")) {
                int param = new Integer(rangeKey.replace("dty", ""));
                return calendarYearsRange(param, true);
            } else if (rangeKey.startsWith(WEEK_MINUS)) {
                int param = new Integer(rangeKey.replace(WEEK_MINUS, ""));
                return weeksRangeFromWeekStart(param, true);
            } else if (rangeKey.startsWith(WEEK_PLUS)) {
                int param = new Integer(rangeKey.replace(WEEK_PLUS, ""));
                return weeksRangeFromWeekStart(param, false);
            } else if (rangeKey.startsWith(MONTH_MINUS)) {
                int param = new Integer(rangeKey.replace(MONTH_MINUS, ""));
                return monthsRangeFromMonthStart(param, true);
            } else if (rangeKey.startsWith(MONTH_PLUS)) {
                int param = new Integer(rangeKey.replace(MONTH_PLUS, ""));
                return monthsRangeFromMonthStart(param, false);
            } else if (rangeKey.startsWith(QUARTER_MINUS)) {
                // Shifts the current quarter's first day three months per step. To is the end of
                // the day before the next quarter starts. In May, "q-1" gives 1 January to the end
                // of 31 March.
                int param = new Integer(rangeKey.replace(QUARTER_MINUS, ""));
                Date[] thisQuarter = quarterToDate();
                Calendar from = Calendar.getInstance();
                from.setTime(thisQuarter[0]);
                from.add(Calendar.MONTH, -3 * param);
                Calendar to = Calendar.getInstance();
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 3);
                to.add(Calendar.DATE, -1);
                return new Date[]{from.getTime(), endOfDay(to).getTime()};
            } else if (rangeKey.startsWith(QUARTER_PLUS)) {
                // Mirrors the q- case forwards: "q+1" in May gives 1 July to the end of 30
                // September.
                int param = new Integer(rangeKey.replace(QUARTER_PLUS, ""));
                Date[] thisQuarter = quarterToDate();
                Calendar from = Calendar.getInstance();
                from.setTime(thisQuarter[0]);
                from.add(Calendar.MONTH, 3 * param);
                Calendar to = Calendar.getInstance();
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 3);
                to.add(Calendar.DATE, -1);
                return new Date[]{from.getTime(), endOfDay(to).getTime()};
            } else if (rangeKey.startsWith(YEAR_MINUS)) {
                int param = new Integer(rangeKey.replace(YEAR_MINUS, ""));
                return yearsRangeFromYearStart(param, true);
            } else if (rangeKey.startsWith(YEAR_PLUS)) {
                int param = new Integer(rangeKey.replace(YEAR_PLUS, ""));
                return yearsRangeFromYearStart(param, false);
            } else if (rangeKey.startsWith(LAST_MONTH)) {
                int param = new Integer(rangeKey.replace(LAST_MONTH, ""));
                return lastMonthsRange(param);
            } else if (rangeKey.startsWith(NEXT_MONTH)) {
                int param = new Integer(rangeKey.replace(NEXT_MONTH, ""));
                return nextMonthsRange(param);
            } else if (rangeKey.startsWith(LAST_WEEK)) {
                int param = new Integer(rangeKey.replace(LAST_WEEK, ""));
                return lastWeeksRange(param);
            } else if (rangeKey.startsWith(NEXT_WEEK)) {
                int param = new Integer(rangeKey.replace(NEXT_WEEK, ""));
                return nextWeeksRange(param);
            }
        }
        // Today in the default time zone, from 00:00:00.000 to 23:59:59.999.
        return new Date[]{new DateTime().withTime(0, 0, 0, 0).toDate(), new DateTime().withTime(23, 59, 59, 999).toDate()};
    }

    /**
     * Compares keys only. An instance with a null key is equal to nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateRange)) {
            return false;
        }
        DateRange cf = (DateRange) obj;
        if (rangeKey != null) {
            return rangeKey.equals(cf.rangeKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return rangeKey != null ? rangeKey.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints both ends as abbreviated month, day and year. A null interval, meaning "all",
        // prints the key itself.
        SimpleDateFormat df = new SimpleDateFormat("MMM-dd-yyyy");
        Date[] interval = getDates();
        if (interval == null) {
            return rangeKey;
        }
        return "From(" + df.format(interval[0]) + ")  To(" + df.format(interval[1]) + ")";
    }
}
