// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;

/** A GDrawable backed by an Android bitmap. */
public class GDrawableExt implements GDrawable {
    private final BitmapDrawable image;

    public GDrawableExt(Bitmap bitmap) {
        this.image = new BitmapDrawable(null, bitmap);
    }

    public GDrawableExt(BitmapDrawable image) {
        this.image = image;
    }

    public BitmapDrawable getImage() {
        return image;
    }
}
