package com.dortatra.wcl.sdk.media.device;

import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.media.MediaController;
import com.dortatra.wcl.sdk.media.MediaKeyValueMap;
import com.dortatra.wcl.sdk.media.MediaSink;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines a media device (eg: cameras, microphone)
 *
 */
public abstract class MediaDeviceFactory extends NativeRef
{
    /**
     * Audio capture device type
     */
    public static final int TYPE_AUDIO = 0;
    /**
     * Video capture device type
     */
    public static final int TYPE_VIDEO = 1;

    /**
     * Marks ints that hold TYPE_AUDIO (0) or TYPE_VIDEO (1). With SOURCE retention, nothing checks
     * the value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * Starts with no native object bound (m_native is 0). The native side fills the handle in
     * later.
     */
    public MediaDeviceFactory()
    {
        m_native = 0;
    }

    /**
     * Returns a media device name
     *
     * @return Device name
     */
    public native String name();

    /**
     * Returns a media device type
     *
     * @return Device type
     */
    public @Type native int type();

    /**
     * Attempts to allocate a capture media controller
     *
     * @param options Options passed to the capture
     * @param mediaSink Capture to push data to
     *
     * @return A capture controller or null
     */
    public abstract MediaController createCapture(final MediaKeyValueMap options, final MediaSink mediaSink);

}
