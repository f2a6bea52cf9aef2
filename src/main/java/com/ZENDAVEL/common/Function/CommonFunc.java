/*
 * Converts between epoch milliseconds and compact timestamp strings in the pattern yyyyMMddHHmmss,
 * in local time or UTC, optionally followed by three millisecond digits. The short overloads
 * always use that pattern with the millisecond suffix. The parsing side splits the suffix off
 * before it parses the rest.
 */
package com.ZENDAVEL.common.Function;

import android.os.Environment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonFunc {
    public static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
	public static String getExternalStorageDirectory() {
		File file = Environment.getExternalStorageDirectory();
		return (file == null) ? null : file.getAbsolutePath();
	}

    public static String utcToString(long utc) {
        return utcToString(utc, true);
    }
    public static String utcToString(long utc, boolean isLocalTime) {
        return utcToString(DATE_TIME_FORMAT, utc, true, isLocalTime);
    }
    public static String utcToString(String format, long utc, boolean shouldThree, boolean isLocalTime) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

        // With no zone set, SimpleDateFormat uses the device's default zone, and the local-time
        // case relies on that.
        if (!isLocalTime)
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder sbTime = new StringBuilder();
        Date date = new Date(utc);
        sbTime.append(sdf.format(date));
        // The pattern has no millisecond field, so utc % 1000 is appended zero-padded to three
        // digits. A utc ending in 5 ms appends 005, and one ending in 123 appends 123.
        if (shouldThree)
            sbTime.append(String.format(Locale.US, "%03d", utc % 1000));

        return sbTime.toString();
    }
    public static long stringToUTC(String time) {
        return stringToUTC(time, true);
    }
    public static long stringToUTC(String time, boolean isLocalTime) {
        return stringToUTC(DATE_TIME_FORMAT, time, true, isLocalTime);
    }
    public static long stringToUTC(String format, String time, boolean shouldThree, boolean isLocalTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        if (!isLocalTime)
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            if (!shouldThree) {
                return sdf.parse(time).getTime();
            }
            else{
                // The last three characters hold the milliseconds
                String date = time.substring(0, time.length() - 3);
                String ms = time.substring(time.length() - 3);
                // For a string ending in 042, the prefix is parsed to whole seconds and 42 is
                // added. A string shorter than three characters makes substring throw, and a
                // non-numeric suffix throws NumberFormatException; neither is caught here.
                return sdf.parse(date).getTime() + Integer.parseInt(ms);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // On a ParseException the stack trace is printed and 0 is returned instead of an
            // exception.
            return 0;
        }
    }
}
