/*
 * Abstract pair of non-null strings that c_2 joins as a()/b().
 */
package com.google.firebase.g;

import javax.annotation.Nonnull;

abstract class e_2 {
    @Nonnull
    public abstract String a();

    @Nonnull
    public abstract String b();
}
