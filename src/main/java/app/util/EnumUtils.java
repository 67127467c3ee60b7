package app.util;

public class EnumUtils {

    /**
     * Maps a 1-based code to its 0-based position (code 1 is position 0).
     */
    public static int ordinal(int code) {
        return code - 1;
    }
}
