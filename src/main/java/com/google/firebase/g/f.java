/*
 * Wraps a new a_2 built from the two strings into a d_2 via d_2.f under e_2.class. A null argument
 * throws in a_2's constructor before d_2.f runs.
 */
package com.google.firebase.g;

public class f {
    public static com.google.firebase.components.d_2<?> a(String libraryName, String version) {
        return com.google.firebase.components.d_2.f(new a_2(libraryName, version), e_2.class);
    }
}
