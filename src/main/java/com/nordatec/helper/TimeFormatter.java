/*
 * Formats millisecond timestamps and dates for display with shared FastDateFormat patterns in the
 * default time zone and locale.
 */
package com.nordatec.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

public class TimeFormatter {
    /**
     * FastDateFormat instances are immutable and may be shared across threads as statics.
     */
    public final static FastDateFormat mTimeFormatter = FastDateFormat.getInstance("HH:mm");
    public final static FastDateFormat mShortDateFormatter = FastDateFormat.getInstance("dd MMM");
    public final static FastDateFormat mFullFormatter = FastDateFormat.getInstance("HH:mm dd.MMM.yyyy");
    public final static FastDateFormat mNewsDateFormatter = FastDateFormat.getInstance("dd MMM yyyy", TimeZone.getDefault());

    /**
     * Reads today's day of year before moving the calendar to the given time, then compares only
     * that day number: equal gives "HH:mm", e.g. 14:05, otherwise the day and short month name.
     */
    public static String getMessageSendTime(long time) {
        Calendar calendar = Calendar.getInstance();
        int todayDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(time);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        if (todayDayOfYear == dayOfYear) {
            return mTimeFormatter.format(time);
        } else {
            return mShortDateFormatter.format(time);
        }

    }

    public static String getLastSeenTime(Date date) {
        return mFullFormatter.format(date);
    }

    public static String getFeedItemDate(long millis) {
        return mNewsDateFormatter.format(millis);
    }
}
