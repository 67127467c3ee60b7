package base.util.enums;

public class EnumUtils {

    private static final int[] ABO_PRODUCT_TYPES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * The AboProduct type codes (1 to 10), indexed by their 0-based position.
     */
    public static int[] aboProductTypeValues() {
        return ABO_PRODUCT_TYPES.clone();
    }

    /**
     * Maps a 1-based type code to the 0-based position it is stored as.
     */
    public static int toCode(int type) {
        return type - 1;
    }
}
