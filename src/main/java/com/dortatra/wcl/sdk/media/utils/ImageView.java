package com.dortatra.wcl.sdk.media.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A raw image handed to the engine: direct pixel buffer, size and pixel format (the engine
 * reads the fields).
 */
@Deprecated
public class ImageView
{
    private final ByteBuffer mBuffer;
    private final int mWidth;
    private final int mHeight;
    private final ImageFormat mFormat;

    public ImageView(ByteBuffer buffer, int width, int height, ImageFormat format)
    {
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    /**
     * Copies a bitmap's pixels into a new direct buffer, in the bitmap's own memory layout.
     *
     * @param bitmap The bitmap, or null.
     * @return The buffer, or null for a null bitmap.
     */
    public static ByteBuffer toByteBuffer(Bitmap bitmap)
    {
        if (bitmap == null)
            return null;
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }
}
