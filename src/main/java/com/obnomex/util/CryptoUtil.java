/*
 * Static helpers that hash a string to an MD5 hex digest and fit a key byte array to 16, 24 or 32
 * bytes; two constants hold a cipher and a charset name.
 */
package com.obnomex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class CryptoUtil {
    public static final String cipherName = new String(new char[]{'A', 'E', 'S'});
    public static final String charsetName = new String(new char[]{'u', 't', 'f', '-', '8'});

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on it.
            md.update(message.getBytes());
            byte[] b = md.digest();
            StringBuffer buf = new StringBuffer();
            for (byte aB : b) {
                // Masking with 255 turns the signed byte into 0-255; the loop below left-pads to
                // two digits, so byte 10 gives "0a".
                String h = Integer.toHexString(aB & 255);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                buf.append(h);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static byte[] normalizeKey(byte[] key) {
        // Valid lengths return the same array; others are cut to the largest size that fits, so 20
        // bytes keep the first 16 and 30 keep the first 24, while shorter keys are zero-padded to
        // 16.
        if(key.length == 16 || key.length == 24 || key.length == 32) {
            return key;
        } else {
            byte[] k;
            if (key.length > 32) {
                k = new byte[32];
                System.arraycopy(key, 0, k, 0, 32);
                return k;
            } else if (key.length > 24) {
                k = new byte[24];
                System.arraycopy(key, 0, k, 0, 24);
                return k;
            } else if (key.length > 16) {
                k = new byte[16];
                System.arraycopy(key, 0, k, 0, 16);
                return k;
            } else {
                k = new byte[16];
                Arrays.fill(k, (byte) 0);
                System.arraycopy(key, 0, k, 0, key.length);
                return k;
            }
        }
    }
}
