package ui.menu.entries;

public class EnumUtils {

    /**
     * Maps a 0-based position to its 1-based code (position 0 is code 1).
     */
    public static int fromPosition(int position) {
        return position + 1;
    }
}
