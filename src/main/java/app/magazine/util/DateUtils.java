package app.magazine.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static TimeZone gmt;

    /**
     * Loads the GMT zone that issue and purchase dates are computed in.
     */
    public static synchronized void init() {
        if (gmt == null) {
            gmt = TimeZone.getTimeZone("GMT");
        }
    }

    public static Calendar newCalendar() {
        init();
        return Calendar.getInstance(gmt, Locale.US);
    }

    /**
     * The start of the date's day in GMT, so it equals a date read back from "yyyy-MM-dd".
     */
    public static Date normalize(Date date) {
        Calendar c = newCalendar();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
