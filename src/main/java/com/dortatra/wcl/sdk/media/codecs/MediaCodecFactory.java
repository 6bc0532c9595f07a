package com.dortatra.wcl.sdk.media.codecs;

import com.dortatra.wcl.jni.NativeRef;
import com.dortatra.wcl.sdk.media.MediaController;
import com.dortatra.wcl.sdk.media.MediaKeyValueMap;
import com.dortatra.wcl.sdk.media.MediaSink;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * Abstract class. Represents a factory that is responsible to create the stream.
 *
 */
public abstract class MediaCodecFactory extends NativeRef
{
    /**
     * Audio stream type
     */
    public static final int TYPE_AUDIO = 0;

    /**
     * Video stream type
     */
    public static final int TYPE_VIDEO = 1;

    /**
     * Stream type
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * No specific capabilities
     */
    public static final int CAPS_NONE = 0;

    /**
     * Supports PLI
     */
    public static final int CAPS_PLI = 1 << 16;

    /**
     * Supports RPSI
     */
    public static final int CAPS_RPSI = 1 << 17;

    /**
     * Capabilities
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Capabilities {}

    /**
     * Represents the parameter used to create and negotiate a stream
     */
    public static class Parameters extends NativeRef
    {
        /**
         * Wraps an existing native parameters handle. It is package-private, so only code in this
         * package can build one from a raw reference.
         */
        Parameters(long ref)
        {
            m_native = ref;
        }

        public native String toString();

        public native void assign(Parameters parameters);

        public native int getMaxBitrate();

        public native void setMaxBitrate(int bitrate);

        public native int getTimescale();

        public native void setTimescale(int timescale);

        /**
         * The capabilities are a bit set. CAPS_PLI is bit 16 and CAPS_RPSI is bit 17, so both
         * together give 196608, and CAPS_NONE (0) means no bit is set.
         */
        public @Capabilities native int getCapabilities();

        public native void setCapabilities(@Capabilities int capabilities);

        public native String getAttribute(String name);

        public native void addAttribute(String name, String value);

        public native void removeAttribute(String name);

        public native String getFmtp(String name);

        public native void addFmtp(String name, String value);

        public native void removeFmtp(String name);
    }

    /**
     * Starts with no native object bound (m_native is 0). The native side fills the handle in
     * later.
     */
    public MediaCodecFactory()
    {
        m_native = 0;
    }

    /**
     * {@link MediaCodecFactory.Type}
     *
     * @return the stream type
     */
    public native
    @Type
    int type();

    /**
     * Returns a unique identifier allowing other clients to find
     * the appropriate factory to decode a stream
     */
    public native String codecId();


    /**
     * Creates a capture stream
     *
     * @param options options object describing the capture parameters
     * @param mediaSink sink to forward the capture buffers to
     * @return a ({@link MediaController}) instance used
     */
    public abstract MediaController createCaptureStream(final MediaKeyValueMap options, final MediaSink mediaSink);

    /**
     * Generates a list of possible {@link MediaCodecFactory.Parameters} for this factory codec.
     *
     * @param params Generated list of parameters
     * @return the number of generated parameters
     * */
    public abstract int sdpCreate(final Parameters[] params);

}
