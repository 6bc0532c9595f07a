package com.dortatra.wcl.sdk.media.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Audio utils
 */
public class Audio {

    /**
     * Unknown PCM format. Should not be used
     */
    public static final int FORMAT_UNKNOWN = 0;
    /**
     * PCM int 8 bits
     */
    public static final int FORMAT_PCM_INT8 = 1;
    /**
     * PCM int 16 bits
     */
    public static final int FORMAT_PCM_INT16 = 2;
    /**
     *  PCM float 32 bits
     */
    public static final int FORMAT_PCM_FLOAT32 = 3;

    /**
    * PCM format groups
    * */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Format {}
}
