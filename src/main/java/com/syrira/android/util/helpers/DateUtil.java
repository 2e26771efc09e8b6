/*
 * Formats how long ago a date was as text such as "2 hours ago", and parses two fixed date-string
 * layouts into Date objects. timeAgo picks the largest unit whose threshold the elapsed seconds
 * reach and divides down to a whole count. It then asks getUnitLabel for the short or long label
 * from LABELS, which is indexed first by unit constant and then by format constant. The parsers
 * print the stack trace and return null when the text does not match their pattern.
 */
package com.syrira.android.util.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Unit codes double as row indexes into LABELS, so their order must match the order of the
     * rows.
     */
    public static final int SECOND = 0;
    public static final int MINUTE = 1;
    public static final int HOUR = 2;
    public static final int DAY = 3;
    public static final int WEEK = 4;
    public static final int MONTH = 5;
    public static final int YEAR = 6;
    
    /**
     * These are column indexes into LABELS; any other format value makes getUnitLabel index past
     * the end of the row.
     */
    public static final int FORMAT_SHORT = 0;
    public static final int FORMAT_LONG = 1;
    
    private static final int ONE_DAY_IN_SECONDS = 86400;
    private static final int ONE_HOUR_IN_SECONDS = 3600;
    private static final int ONE_MINUTE_IN_SECONDS = 60;
    /**
     * A month is taken as 30 days (30 × 86400) and a year as 360 days (360 × 86400), so the counts
     * drift from calendar months and years.
     */
    private static final int ONE_MONTH_IN_SECONDS = 2592000;
    private static final int ONE_WEEK_IN_SECONDS = 604800;
    private static final int ONE_YEAR_IN_SECONDS = 31104000;
    
    
    private static final String SECOND_SHORT = "sec";
    private static final String MINUTE_SHORT = "min";
    private static final String HOUR_SHORT = "hr";
    private static final String DAY_SHORT = "d";
    private static final String WEEK_SHORT = "wk";
    private static final String MONTH_SHORT = "mo";
    private static final String YEAR_SHORT = "yr";
    
    private static final String SECOND_LONG = "second";
    private static final String MINUTE_LONG = "minute";
    private static final String HOUR_LONG = "hour";
    private static final String DAY_LONG = "day";
    private static final String WEEK_LONG = "wk";
    private static final String MONTH_LONG = "month";
    private static final String YEAR_LONG = "year";
    
    private static final String[][] LABELS = {
        { SECOND_SHORT, SECOND_LONG },
        { MINUTE_SHORT, MINUTE_LONG },
        { HOUR_SHORT, HOUR_LONG },
        { DAY_SHORT, DAY_LONG },
        { WEEK_SHORT, WEEK_LONG },
        { MONTH_SHORT, MONTH_LONG },
        { YEAR_SHORT, YEAR_LONG }
    };
    
    public static String timeAgo(Date pubDate, int format) {
        Date now = new Date();
        // Integer division truncates at every step, so 119 seconds reads as 1 minute. 7200 seconds
        // falls in the hour band as 2, which gives 2 hours ago in the long format and 2 hr ago in
        // the short one.
        long diffInSeconds = (now.getTime() - pubDate.getTime()) / 1000;

        String retVal;
        // A date later than now yields an empty string.
        if (diffInSeconds < 0) {
            retVal = "";
        } else if (diffInSeconds < ONE_MINUTE_IN_SECONDS) {
            retVal = "" + diffInSeconds + " " + getUnitLabel(SECOND, format, diffInSeconds) + " ago";
        } else if (diffInSeconds < ONE_HOUR_IN_SECONDS) {
            diffInSeconds /= ONE_MINUTE_IN_SECONDS;
            retVal = "" + diffInSeconds + " " + getUnitLabel(MINUTE, format, diffInSeconds) + " ago";
        } else if (diffInSeconds < ONE_DAY_IN_SECONDS) {
            diffInSeconds /= ONE_HOUR_IN_SECONDS;
            retVal = "" + diffInSeconds + " " + getUnitLabel(HOUR, format, diffInSeconds) + " ago";
        } else if (diffInSeconds < ONE_WEEK_IN_SECONDS) {
            diffInSeconds /= ONE_DAY_IN_SECONDS;
            retVal = "" + diffInSeconds + " " + getUnitLabel(DAY, format, diffInSeconds) + " ago";
        } else if (diffInSeconds < ONE_MONTH_IN_SECONDS) {
            diffInSeconds /= ONE_WEEK_IN_SECONDS;
            retVal = "" + diffInSeconds + " " + getUnitLabel(WEEK, format, diffInSeconds) + " ago";
        } else if (diffInSeconds < ONE_YEAR_IN_SECONDS) {
            diffInSeconds /= ONE_MONTH_IN_SECONDS;
            retVal = "" + diffInSeconds + " " + getUnitLabel(MONTH, format, diffInSeconds) + " ago";
        } else {
            diffInSeconds /= ONE_YEAR_IN_SECONDS;
            retVal = diffInSeconds + " " + getUnitLabel(YEAR, format, diffInSeconds) + " ago";
        }
        
        return retVal;
    }
    
    private static String getUnitLabel(int unit, int format, long count) {
        String retVal = LABELS[unit][format];
        // Only the long format is pluralised, by appending s whenever the count isn't 1, so 0
        // seconds and 2 wks both get the s.
        if (format == FORMAT_LONG && count != 1) {
            retVal = retVal + "s";
        }
        
        return retVal;
    }

    public static Date parseRfcDateString(String input) {
        // Locale.US keeps English day and month names parseable whatever the device locale. A new
        // formatter is made per call because SimpleDateFormat is not thread-safe and would
        // otherwise be shared.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        
        Date retval = null;
        try {
            retval = formatter.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retval;
    }
    
    public static Date parseIso8601UtcDateString(String input) {
        // The pattern has minute precision and a literal Z, and the text is read as UTC. Text that
        // includes seconds fails at the Z and returns null.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        Date retval = null;
        try {
            retval = formatter.parse(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retval;
    }
}
