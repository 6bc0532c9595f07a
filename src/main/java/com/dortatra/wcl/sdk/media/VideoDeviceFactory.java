/*
 * Holds bit flags for video capture availability and passes the chosen combination to native code.
 * CAPTURE_SHARE is 3, so it carries the bits of both CAPTURE_NONE and CAPTURE_VOIP.
 */
package com.dortatra.wcl.sdk.media;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class VideoDeviceFactory {

    public static final int CAPTURE_LEGACY = 0;
    public static final int CAPTURE_NONE = 1;
    public static final int CAPTURE_VOIP = 1 << 1;
    public static final int CAPTURE_SHARE = 1 << 1 | 1 << 0;
    public static final int CAPTURE_VOIPANDSHARE = 1 << 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CaptureOptions {}

    public static native void setVideoCaptureAvailability(@CaptureOptions int options);
}
