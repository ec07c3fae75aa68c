/*
 * Converts between ISO 8601 strings and Calendars, and formats times for display as relative ages,
 * day names and durations. iso8601 changes the zone offset between the colon form used in ISO
 * strings and the "+hhmm" form that SimpleDateFormat's Z letter writes and reads, in both
 * directions. calendar and dayName parse through iso8601.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    public enum Tense {
        PAST,
        ONGOING,
        FUTURE
    }

    // ISO 8601 date strings, e.g. "2017-05-02T18:30:00+02:00" or "2017-05-02T16:30:00Z"
    public static class iso8601 {

        /**
         * The Z letter writes and reads offsets as "+hhmm", without the colon used in ISO strings.
         */
        private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

        public static String fromCalendar(Calendar calendar) {
            // Each call makes its own formatter because SimpleDateFormat instances are not
            // thread-safe. Locale.US keeps the digits and separators the same on every device.
            SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
            // The time is formatted in the calendar's own zone, so the written offset is that
            // zone's offset.
            format.setTimeZone(calendar.getTimeZone());
            String string = format.format(calendar.getTime());
            // "+0200" -> "+02:00"
            return string.substring(0, string.length() - 2) + ":" + string.substring(string.length() - 2);
        }

        public static Calendar getCalendar(String string) throws ParseException {
            if (string == null) {
                throw new ParseException("No date", 0);
            }
            String normalized = string;
            // A "Z" suffix becomes "+0000", so a UTC string is read with a zero offset.
            if (normalized.endsWith("Z")) {
                normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
            } else if (normalized.length() > 3 && normalized.charAt(normalized.length() - 3) == ':') {
                normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
            }
            // The parsed instant is exact, but the Calendar holds it in the device's default zone,
            // not in the string's offset.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(normalized));
            return calendar;
        }
    }

    public static Calendar calendar(String iso8601String) throws ParseException {
        return iso8601.getCalendar(iso8601String);
    }

    // The time relative to now ("2 hours ago") while it is at most maxTime old, else defaultText
    public static String relativeDate(Calendar calendar, long minResolution, int flags, long maxTime, String defaultText) {
        long now = System.currentTimeMillis();
        // A future time gives a negative age, so it is never cut off. With maxTime of one day, a
        // time 30 hours old returns defaultText and a time 2 hours old is formatted.
        if (calendar == null || now - calendar.getTimeInMillis() > maxTime) {
            return defaultText;
        }
        return DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), now, minResolution, flags).toString();
    }

    // "Today", "Tomorrow", "Yesterday" when relative and near, else weekday and date
    public static String dayName(Context context, String iso8601String, boolean relative) {
        Calendar calendar;
        try {
            // A null string also ends here, because getCalendar throws ParseException for null.
            calendar = iso8601.getCalendar(iso8601String);
        } catch (ParseException e) {
            Logger.logE("Failed to parse date " + iso8601String, e);
            // On a string that cannot be parsed, the failure is logged and the result is empty
            // text.
            return "";
        }
        long millis = calendar.getTimeInMillis();
        long now = System.currentTimeMillis();
        // millis minus a day falling today means millis is tomorrow, and millis plus a day falling
        // today means millis is yesterday. Together with today itself, these three days are the
        // only ones given a relative name.
        if (relative && (DateUtils.isToday(millis) || DateUtils.isToday(millis - DateUtils.DAY_IN_MILLIS)
                || DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS))) {
            return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    // "h:mm:ss", or "mm:ss" under an hour
    public static String formatMillisToString(long millis) {
        // Minutes and seconds are taken modulo 60, but hours are not. For example, 3,725,000 ms
        // gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, which is "1:02:05", and 65,000 ms gives
        // "01:05".
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
