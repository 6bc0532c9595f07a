package com.garvivan.extension.library.utils;

import java.nio.charset.Charset;

/**
 * Holds some cached charsets.
 */
public abstract class CharsetHelper {

    /**
     * Resolved once at class load. UTF-8 and US-ASCII are required on every Java platform, so
     * forName does not fail here.
     */
    private static final Charset UTF8CHARSET = Charset.forName("utf-8");

    private static final Charset ASCIICHARSET = Charset.forName("ascii");

    /**
     * gets an utf-8 charset
     */
    public static Charset getUtf8Charset() {
        return UTF8CHARSET;
    }

    /**
     * gets an ASCII charset
     */
    public static Charset getAsciiCharset() {
        return ASCIICHARSET;
    }
}
