/*
 * Formats an instant with a Joda-Time pattern at a fixed UTC offset given in milliseconds. Both
 * methods log and return an empty string when the pattern or offset is rejected.
 */
package com.weather.with.background.widget.utils;

import com.utility.DebugLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormatter {

    public static String formatTime(long timeInMillis, int timeZoneOffset, String format) {
        String date = "";
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
            // The offset is in milliseconds: 25200000 is UTC+7, so instant 0 printed with HH:mm
            // gives 07:00.
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            date = dtf.print(new DateTime(timeInMillis, timeZone));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return date;
    }

    /**
     * Same as formatTime, using the current system clock time.
     */
    public static String formatCurrentTime(int timeZoneOffset, String format) {
        String date = "";
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
            DateTimeZone timeZone = DateTimeZone.forOffsetMillis(timeZoneOffset);
            date = dtf.print(new DateTime(System.currentTimeMillis(), timeZone));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return date;
    }
}
