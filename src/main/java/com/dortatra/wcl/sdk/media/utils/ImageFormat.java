package com.dortatra.wcl.sdk.media.utils;

/**
 * Pixel layout of the image data in an {@link ImageView}.
 */
@Deprecated
public enum ImageFormat
{
    /**
     * 32 bits per pixel, bytes in A, B, G, R order (an Android ARGB_8888 bitmap's memory layout)
     */
    IMAGE_FORMAT_ABGR
}
