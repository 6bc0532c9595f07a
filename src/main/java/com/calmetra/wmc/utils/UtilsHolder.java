package com.calmetra.wmc.utils;

/**
 * Holder of shared static util values.
 */
public class UtilsHolder {
    public static final String NONE_VALUE = null;

    /**
     * This is a single shared slot. Each assignment replaces the value for every reader.
     */
    public static ImageInfo holder = null;
}
