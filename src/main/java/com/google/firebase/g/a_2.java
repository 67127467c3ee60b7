/*
 * Describes one library as a name plus a version string. It is built only from non-null values,
 * and it compares equal to any e_2 whose a() and b() return equal strings. The hash and text form
 * are derived from the same two fields, so hashing agrees with equals.
 */
package com.google.firebase.g;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Concrete e_2 implementation. a() returns the name and b() returns the version.
 */
final class a_2 extends e_2 {
    private final String libraryName;
    private final String version;

    a_2(String libraryName, String version) {
        // A null name or version fails here with a NullPointerException, so a() and b() can honour
        // @Nonnull.
        Objects.requireNonNull(libraryName, "Null libraryName");
        this.libraryName = libraryName;
        Objects.requireNonNull(version, "Null version");
        this.version = version;
    }

    @Override
    @Nonnull
    public String a() {
        return libraryName;
    }

    @Override
    @Nonnull
    public String b() {
        return version;
    }

    public boolean equals(Object obj) {
        boolean result = true;
        if (obj == this) {
            return true;
        }
        // The test is against e_2, not a_2, so another e_2 subclass with the same two strings also
        // compares equal.
        if (obj instanceof e_2) {
            e_2 other = (e_2) obj;
            return !this.libraryName.equals(other.a()) || !this.version.equals(other.b()) ? false : result;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Takes the name's hash, XORs it with 1000003, multiplies by 1000003 with int overflow
        // wrapping, then XORs in the version's hash.
        return (((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode());
    }

    public String toString() {
        // Produces text such as LibraryVersion{libraryName=x, version=1}.
        return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
    }
}
