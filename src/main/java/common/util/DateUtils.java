package common.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * A calendar in GMT, the zone the purchase dates are kept in.
     */
    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
    }

    public static void log(String message) {
        Log.d("P4PLib2", message);
    }
}
