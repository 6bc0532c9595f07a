package com.calmetra.wmc.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648) decoding of text and bytes.
 */
public class Base642 {

    private Base642() {
    }

    public static byte[] decode(byte[] input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static byte[] decode(String input) {
        return decode(input.getBytes(StandardCharsets.US_ASCII));
    }
}
