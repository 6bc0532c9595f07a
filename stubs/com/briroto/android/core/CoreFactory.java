// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

import android.graphics.Bitmap;

import com.briroto.android.ui.GDrawableExt;

/** Makes the SDK's core objects. */
public final class CoreFactory {
    private CoreFactory() {
    }

    public static GPrimitive createPrimitive(int type) {
        return new GPrimitive(type);
    }

    public static String createString(String value) {
        return value;
    }

    public static StringBuilder createStringBuilder(int capacity) {
        return new StringBuilder(capacity);
    }

    public static GDrawable createDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new GDrawableExt(bitmap);
    }

    public static GLocationProfileBuilder createLocationProfileBuilder(int profileId) {
        return new GLocationProfileBuilder(profileId);
    }
}
