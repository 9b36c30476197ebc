package com.galsatix.solitairedeck.utils;

/**
 * Standard Base64 decoding for keys and signatures.
 */
public class Base64 {
    private Base64() {
    }

    /** Throws IllegalArgumentException when the input is not valid standard Base64. */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
