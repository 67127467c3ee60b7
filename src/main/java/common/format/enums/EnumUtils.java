package common.format.enums;

public class EnumUtils {

    private static final String[] STATE_NAMES = {"INITIALIZED", "LOADING", "DONE", "LOCAL_DONE", "ERROR", "LOCAL_ERROR"};

    /**
     * Name of a P4PDataSource state code (1 to 6); any other code gives its number.
     */
    public static String nameOf(int state) {
        if (state >= 1 && state <= STATE_NAMES.length) {
            return STATE_NAMES[state - 1];
        }
        return Integer.toString(state);
    }
}
