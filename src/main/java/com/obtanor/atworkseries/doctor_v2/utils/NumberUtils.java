/*
 * Instance helpers that convert a ratio to basis points, format a millisecond duration as text,
 * and scale an amount by basis points.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

public class NumberUtils {

    /** Converts a value as percentage to basis points. Example: 10% is equivalent to 1000 */
    public int toBasisPoints(long part, long wholeAmount) {
        // Example: a part of 25 out of 200 gives 0.125 × 10000 = 1250, and intValue truncates
        // toward zero. A zero whole gives Infinity or NaN, which intValue maps to
        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        double percentage = ((double) part / wholeAmount) * 10000;
        Double percentage_input = Double.valueOf(percentage);
        return percentage_input.intValue();
    }

    /**
     * Format value as hours, minutes, then seconds
     * */
    public String formatDuration(long val) {
        // val is in milliseconds. 3723000 gives hours 1, minutes 2 and seconds 3, so the text is
        // "1:2:03": hours appear only when positive, minutes are not padded, and seconds are
        // padded to two digits.
        int hours = (int) (val /3600000);
        int minutes = (int) (val % 3600000) /60000;
        int seconds = (int) ((val % (3600000)) % (60000)) /1000;

        StringBuilder displayedDurationBuilder = new StringBuilder();

        if (hours > 0) {
            displayedDurationBuilder.append(hours).append(":");
        }
        displayedDurationBuilder.append(minutes);
        displayedDurationBuilder.append(":");
        if (seconds < 10) {
            displayedDurationBuilder.append("0").append(seconds);
        } else {
            displayedDurationBuilder.append(seconds);
        }

        return displayedDurationBuilder.toString();
    }

    public int scaleByPercent(final int basisPoints, final int amount) {
        final double percentage = (double) basisPoints /10000.0;
        // amount is divided by 1000 in integer arithmetic, then scaled, truncated and multiplied
        // back. For example, 1500 basis points of 12345 gives 12, then 1.8, then 1, and finally
        // 1000.
        final double afterRaw = percentage * (double)(amount/1000);
        final int cents = (int)afterRaw;
        return cents * 1000;
    }

}
