/*
 * Holds only a static initializer that runs once, on first class load.
 */
package com.obnomex.util;

public class ConstantsHolder {
    static {
        new String(new char[]{'A', 'E', 'S'});
    }
}
