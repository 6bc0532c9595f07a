// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.common;

import android.graphics.Bitmap;

public class Image {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public long getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
