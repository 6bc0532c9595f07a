/*
 * Rounds a bitmap by delegating to BitmapUtils.createRoundedBitmap with one size value and a
 * radius, passing null for its first and last arguments.
 */
package com.ixvoza.callplus.utils.incall;

import android.graphics.Bitmap;

import com.ixvoza.callplus.utils.bitmap.BitmapUtils;

public class BitmapUtil {
    public static Bitmap getRoundedBitmap(Bitmap sourceBmp, int widthHeightInPixels, int desiredRadius) {
        return BitmapUtils.createRoundedBitmap(null, sourceBmp, widthHeightInPixels, desiredRadius, null);
    }
}
