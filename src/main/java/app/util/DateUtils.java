package app.util;

public class DateUtils {

    /**
     * The int value of text, or fallback when text is null or not a number.
     */
    public static int parseInt(String text, int fallback) {
        return app.p4p.util.DateUtils.parseIntOr(text, fallback);
    }
}
