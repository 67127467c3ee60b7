package support.sync.status;

public class StatusMapper {

    /**
     * Maps a 1-based code to its 0-based position (code 1 is position 0).
     */
    public static int ordinalOf(int code) {
        return code - 1;
    }
}
