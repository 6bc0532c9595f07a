/*
 * Resizes images to at most 10,000 pixels of area, as JPEG at quality 100.
 */
package com.ixvoza.callplus.utils.bitmap;

import android.graphics.Bitmap;

public class ThumbnailResizeStrategy extends MaxAreaResizeStrategy
{

    public ThumbnailResizeStrategy()
    {
        super(100 * 100, Bitmap.CompressFormat.JPEG, 100, "image/jpeg");
    }
}
