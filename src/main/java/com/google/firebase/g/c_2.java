/*
 * Builds a single space-separated string of name/version pairs. Pairs from the set given at
 * construction are joined once and stored in a. The set returned by b.b() is joined again on every
 * a() call and appended after a space. The static b() registers this type with the factory from
 * b_2.
 */
package com.google.firebase.g;

import com.google.firebase.components.p;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements g {
    private final String a;
    private final d_2 b;

    /**
     * The versions set is read only here. Entries added to it later never show up in a.
     */
    c_2(Set<e_2> versions, d_2 source) {
        a = c(versions);
        b = source;
    }

    /**
     * Gives the builder p.f(e_2.class) and b_2's singleton factory. When that factory runs, it
     * asks the container for e_2.class.
     */
    public static com.google.firebase.components.d_2<g> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(g.class);
        builder.b(p.f(e_2.class));
        builder.e(b_2.b());
        return builder.d();
    }

    /**
     * Joins each entry as name/version with one space between entries and none at the end. For a
     * set holding ("x","1") and ("y","2") in iteration order, the result is "x/1 y/2". An empty
     * set gives "".
     */
    private static String c(Set<e_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<e_2> iterator = set.iterator();
        while (iterator.hasNext()) {
            e_2 next = iterator.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // com.google.firebase.g.g
    public String a() {
        // With b.b() empty, the stored string is returned alone, with no trailing space.
        if (b.b().isEmpty()) {
            return a;
        }
        return a + ' ' + c(b.b());
    }
}
