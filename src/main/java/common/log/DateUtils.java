/*
 * Writes debug messages to the Android log under the tag P4PLib2.
 */
package common.log;

import android.util.Log;

public class DateUtils {

    public static void log(String message) {
        Log.d("P4PLib2", message);
    }
}
