package com.obnomex.paylib;

import android.util.Base64;

/**
 * Decodes the Base64 text of keys and signatures.
 */
public class Base64Decoder {

        public static byte[] decode(String s) throws Base64DecoderException {
                try {
                        return Base64.decode(s, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                        throw new Base64DecoderException(e.getMessage());
                }
        }
}
