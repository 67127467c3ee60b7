package support.util.enums;

public class EnumUtils {

    /**
     * Maps a 1-based code to its 0-based position (code 1 is position 0).
     */
    public static int mapPurchaseType(int code) {
        return code - 1;
    }
}
