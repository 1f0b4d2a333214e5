/*
 * Calendar helpers that use the default time zone and locale from Calendar.getInstance. One
 * truncates a date to midnight of its day; the other shifts it by whole months.
 */
package com.zy.callrecord.utils.date;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the phone's time zone.
 */
public class DateUtils {

    /**
     * The start (00:00:00.000) of the day of d.
     */
    public static Calendar getDateWithOutTime(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * d moved by months months (negative goes back).
     */
    public static Date getDateAddMonths(Date d, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        // Calendar.add clamps the day to the length of the target month, so 31 January plus 1
        // month gives 28 or 29 February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
