package util.enums.support;

/**
 * Enum values stored as 1-based codes.
 */
public class EnumUtils {

	/**
	 * The 0-based position of a 1-based code: 1 gives 0.
	 */
	public static int ordinal(int code) {
		return code - 1;
	}
}
