/*
 * Turns a date into a short relative age such as 5m, 3h or 2d, or a long form that uses localized
 * unit words. Once the age reaches the 31-day month, it falls back to a dd/MM/yyyy date in the
 * default locale.
 */
package com.callalin.android.util;

import com.callalin.android.Application;
import com.callalin.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    static private long SEC_MS = 1000L;
    static private long MINUTE_MS = SEC_MS * 60L;
    static private long HOUR_MS = MINUTE_MS * 60L;
    static private long DAY_MS = HOUR_MS * 24L;
    static private long MONTH_MS = DAY_MS * 31L;
    static final private SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    /**
     * These strings are read once, when the class loads, so Application.getApplication() must
     * already return the running application before DateFormatter is first used.
     */
    final private static String sMinutesAgo = Application.getApplication().getResources().getString(R.string.minutes_ago);
    final private static String sHoursAgo = Application.getApplication().getResources().getString(R.string.hours_ago);
    final private static String sDaysAgo = Application.getApplication().getResources().getString(R.string.days_ago);

    static public String formatDateAsTimeAgo(Date date) {
        return formatDateAsTimeAgo(date, false);
    }

    static public String formatDateAsTimeAgo(Date date, boolean longFormat) {
        long now = System.currentTimeMillis();
        long dateMillis = date.getTime();
        // The nested thresholds pick the largest unit below the month limit, and the division
        // truncates: 90 minutes gives 1h, and 47 hours gives 1d.
        if (now - dateMillis < MONTH_MS) {
            if (now - dateMillis < DAY_MS) {
                if (now - dateMillis < HOUR_MS) {
                    // A date in the future gives a negative difference, which is below one minute,
                    // so it also returns the now string.
                    if (now - dateMillis < MINUTE_MS) {
                        return Application.getApplication()
                                .getString(R.string.now);
                    } else {
                        Long minutesAgo = (now - dateMillis) / MINUTE_MS;
                        return longFormat ? minutesAgo + " " + sMinutesAgo : minutesAgo + "m";
                    }
                } else {
                    Long hoursAgo = (now - dateMillis) / HOUR_MS;
                    return longFormat ? hoursAgo + " " + sHoursAgo : hoursAgo + "h";
                }
            } else {
                Long daysAgo = (now - dateMillis) / DAY_MS;
                return longFormat ? daysAgo + " " + sDaysAgo : daysAgo + "d";
            }
        } else {
            return sSimpleDateFormat.format(date);
        }
    }
}
