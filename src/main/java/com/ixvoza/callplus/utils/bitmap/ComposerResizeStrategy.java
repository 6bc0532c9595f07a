/*
 * Resizes images to at most 125,000 pixels of area, as JPEG at quality 100.
 */
package com.ixvoza.callplus.utils.bitmap;

import android.graphics.Bitmap;

public class ComposerResizeStrategy extends MaxAreaResizeStrategy
{

    public ComposerResizeStrategy()
    {
        super(500 * 250, Bitmap.CompressFormat.JPEG, 100, "image/jpeg");
    }

}
