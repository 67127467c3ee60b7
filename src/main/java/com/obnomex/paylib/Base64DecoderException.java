/*
 * A checked exception, with or without a message, that callers throw and catch by type.
 */
package com.obnomex.paylib;

public class Base64DecoderException extends Exception {
        public Base64DecoderException() {
                super();
        }

        public Base64DecoderException(String s) {
                super(s);
        }
}
