package com.dortatra.wcl.sdk.media;

import com.dortatra.wcl.jni.Native;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

/**
 * A media sample.
 * This class represents a media sample that can travel
 * inside a media pipe.
 * */
public class MediaSample extends Native {

    /**
     * Types are exclusive values, not bits, so compare them with ==.
     */
    public static final int TYPE_NONE = 0;

    public static final int TYPE_AUDIO = 1;

    public static final int TYPE_VIDEO = 2;

    /**
     * Flags are single bits (1, 2, 4, 8) combined with |. For example, a key frame that also ends
     * the stream has flags 3.
     */
    public static final int FLAG_NONE = 0;

    public static final int FLAG_KEY_FRAME = 1;

    public static final int FLAG_END_OF_STREAM = 1 << 1;

    public static final int FLAG_CONFIG_CHANGE = 1 << 2;

    public static final int FLAG_MORE_DATA = 1 << 3;

    /**
     * Source-only markers for int parameters. Nothing checks them at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Flags {
    }

    /**
     * Package-private. Other code obtains samples from make, makeAudio or makeVideo.
     */
    MediaSample(long me) {
        super(me);
    }

    /**
     * @return The offset in bytes where the payload begins.
     * Should be used after memory write occurred.
     */
    public native int ptOffset();

    /**
     * Gets this sample Timestamp.
     */
    public native long timestamp();

    /**
     * Gets this sample duration.
     */
    public native int duration();

    /**
     * Gets this sample type.
     */
    @Type
    public native int type();

    /**
     * Is this sample a key frame.
     */
    public boolean isKeyFrame() {
        // Tests only the key-frame bit, so other flags set alongside do not change the result.
        return (flags() & FLAG_KEY_FRAME) != 0;
    }

    /**
     * Is the stream ended.
     */
    public boolean isEOS() {
        // True whenever bit value 2 is set, whatever other flags accompany it.
        return (flags() & FLAG_END_OF_STREAM) != 0;
    }

    /**
     * real-time sample flags.
     */
    @Flags
    public native int flags();

    /**
     * Add a custom flag to the flags collection.
     *
     * @param flag The flag to add.
     */
    public native void addFlag(@Flags int flag);

    /**
     * Remove a custom flag from the flags collection.
     *
     * @param flag The flag to remove.
     */
    public native void removeFlag(@Flags int flag);

    /**
     * Gets the internal data of this sample.
     */
    public native ByteBuffer data();

    /**
     * Create new audio media sample with appropriate content.
     */
    public static native MediaSample makeAudio(int oid, int profile, ByteBuffer data, long timestamp, int ptOffset, int flags);

    /**
     * Create new video media sample with appropriate format.
     */
    public static native MediaSample makeVideo(int width, int height, int buffType, int jintData, ByteBuffer data, long timestamp, int ptOffset, int flags);

    /**
     * Create new empty media sample.
     */
    public static native MediaSample make(int type);

    /**
     * @see Native#jniDtor(long)
     */
    @Override
    protected native void jniDtor(long me);
}
