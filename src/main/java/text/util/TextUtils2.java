/*
 * Static helpers that join strings, integers, objects and parser positions by plain concatenation
 * or StringBuilder appends, plus one arithmetic helper; none of them keep any state.
 */
package text.util;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class TextUtils2 {
    /**
     * Subtracts oldmin, multiplies by newmax, then adds newmin: f=5, oldmin=1, newmax=2, newmin=3
     * gives (5-1)*2+3=11.
     */
    public static float scaleAndOffset(float f, float oldmin, float newmax, float newmin) {
        return (f - oldmin) * newmax + newmin;
    }

    public static String concatWithInt(String str, int i) {
        return str+i;
    }

    /**
     * The fragment is rendered through its toString, and a null fragment becomes the text null.
     */
    public static String concatWithFragment(String str, Fragment fragment, String appendage) {
        return str + fragment   + appendage;
    }

    public static String concat(String s, String english) {
        return s+ english;
    }

    public static String concatThree(String s, String english, String android) {
        return s+english+android;
    }

    /**
     * Returns the builder's whole content, including anything appended before this call.
     */
    public static String appendAndBuild(StringBuilder sb, String s, String english) {
        sb.append(s);
        sb.append(english);
        return sb.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String s) {
        sb.append(parser.getPositionDescription());
        sb.append(s);
        return sb.toString();
    }

    public static StringBuilder startBuilder(String s) {
        return new StringBuilder().append(s);
    }

    public static void appendSeparated(StringBuilder sb, String s, char c, String s1) {
        sb.append(s).append(c).append(s1);
    }
}
