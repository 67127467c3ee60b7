/*
 * Holds two strings fixed at construction and returns each unchanged through its getters.
 */
package text.pair;

public class StringPair {

    private String first,second;

    public StringPair(String a, String b) {
        first = a;
        second = b;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
