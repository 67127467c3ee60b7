package common;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * A calendar in GMT, the zone the purchase dates are kept in.
     */
    public static Calendar createCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
    }
}
