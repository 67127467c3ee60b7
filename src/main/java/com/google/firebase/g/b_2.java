/*
 * Stateless singleton factory that turns the container's set of e_2 entries, plus d_2.a(), into a
 * new c_2.
 */
package com.google.firebase.g;

final class b_2 implements com.google.firebase.components.g {
    /**
     * The one shared instance. The private constructor below stops others from being made, so b()
     * always hands out this object.
     */
    private static final b_2 a = new b_2();

    @Override // com.google.firebase.components.g
    public Object a(com.google.firebase.components.e_2 container) {
        // Builds a fresh c_2 on each call. The set from container.b(e_2.class) is joined at once
        // inside c_2's constructor.
        return new c_2(container.b(e_2.class), d_2.a());
    }

    private b_2() {
    }

    public static com.google.firebase.components.g b() {
        return a;
    }
}
