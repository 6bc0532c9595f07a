package com.dortatra.wcl.sdk.media;

import com.dortatra.wcl.jni.Native;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Inner media key value map.
 * This class manages the native lifetime of a media key-value map.
 * The Key-Value map is made to send generic settings to a media container.
 * */
public class MediaKeyValueMap extends Native {

    /**
     * A Key for a key-value map.
     * All of those keys can be set to a KeyValueMap.
     * Not all KeyValueMap hold all the keys.
     * */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {}

    /**
     * The MTU of the key-value map.
     * */
    public static final int KEY_MTU = 0;

    /**
     * The MIME type of the key-value map.
     * MIME is a UTF string.
     * */
    public static final int KEY_MIME = 1;

    /**
     * The bit-rate of the key-value map.
     * */
    public static final int KEY_BITRATE = 2;

    /**
     * The duration of the key-value map.
     * */
    public static final int KEY_DURATION = 3;

    /**
     * Should the stream play in REALTIME or file rate.
     * */
    public static final int KEY_REAL_TIME = 4;

    /**
     * The clock rate of the key-value map.
     * */
    public static final int KEY_CLOCK_RATE = 5;

    /**
     * The timestamp of the current sample.
     * */
    public static final int KEY_SAMPLE_TIME = 6;

    /**
     * The width of the current video stream.
     * */
    public static final int KEY_WIDTH = 2048;

    /**
     * The height of the current video stream.
     * */
    public static final int KEY_HEIGHT = 2049;

    /**
     * Video keys continue the 2048 block after KEY_WIDTH and KEY_HEIGHT.
     */
    public static final int KEY_FRAME_RATE = 2050;

    public static final int KEY_IDR_INTERVAL = 2051;

    /**
     * Audio keys use the 1024 block, from 1024 to 1028. Keys reach native code as plain ints, so
     * each value must stay unique across all blocks.
     */
    public static final int KEY_AUDIO_OID = 1024;

    public static final int KEY_AUDIO_PROFILE = 1025;

    public static final int KEY_AUDIO_CATEGORY = 1026;

    public static final int KEY_AUDIO_CHANNELS = 1027;

    public static final int KEY_BITS_PER_SAMPLE = 1028;

    /**
     * Image keys use the 3072 block.
     */
    public static final int KEY_IMAGE_FILTER = 3072;

    public static final int KEY_IMAGE_ROTATION = 3073;

    public static final int KEY_IMAGE_AUTO_ROTATE = 3074;

    /**
     * Packetization starts a separate 4096 block.
     */
    public static final int KEY_PACKETIZATION_MODE = 4096;
    /**
     * Initialize the key-value map.
     *
     * @param me The native class resource.
     * */
    MediaKeyValueMap(long me) {
        // Wraps an existing native map, such as one produced on the native side.
        super(me);
    }

    /**
     * Default ctor.
     * */
    public MediaKeyValueMap() {
    }

    /**
     * Set an long value into a key.
     *
     * @param key The key to index.
     * @param value The long value to set.
     * */
    public native void setLong(@Key int key, long value);

    /**
     * Set a double value into a key.
     * @param key The key to index.
     * @param value The key value.
     * */
    public native void setDouble(@Key int key, double value);

    /**
     * Set a String value into a key.
     * @param key The key to index.
     * @param value The value to set.
     * */
    public native void setString(@Key int key, String value);

    /**
     * Set a boolean value into a key.
     * @param key The key to index.
     * @param value The key value.
     * */
    public native void setBoolean(@Key int key, boolean value);

    /**
     * Set an integer value into a key.
     * @param key The key to index.
     * @param value The key value.
     * */
    public native void setInt(@Key int key, int value);

    /**
     * Gets a long value from a key.
     * @param key The key to index.
     * @return If exists returns its value otherwise 0.
     * It could be ambiguous to deduct a missing long from a zero long.
     * */
    public native long getLong(@Key int key);

    /**
     * Get a double value for a given key.
     * @param key The key to index.
     * @return If exists returns its value otherwise 0.
     * It could be ambiguous to deduct a missing double from a zero double.
     * */
    public native double getDouble(@Key int key);

    /**
     * Gets a String value for a given key.
     * @param key The key to index.
     * @return If exists returns its value otherwise nullptr.
     * */
    public native String getString(@Key int key);

    /**
     * Gets a boolean value for a given key.
     * @param key The key to index.
     * @return If exists returns its value otherwise false.
     * It could be ambiguous to deduct a missing boolean from a zero boolean.
     * */
    public native boolean getBoolean(@Key int key);

    /**
     * Gets an integer value for a given key.
     * @param key The key to index.
     * @return The key value.
     * */
    public native int getInt(@Key int key);

    /**
     * Getters return 0, false or null for absent keys. Use contains to tell a missing key from a
     * stored zero.
     */
    public native boolean isEmpty();

    /**
     * Determine if this key value map contains a given key.
     * @return If Exists true otherwise false.
     */
    public native boolean contains(@Key int key);

    /**
     * Remove a given key from this key value map.
     * @param key The key to remove.
     */
    public native void erase(@Key int key);

    /**
     * Constructs a new instance for this key-value-map.
     *
     * @return A new instance "me" reference.
     * */
    @Override
    protected native long jniCtor();

    /**
     * @see Native#jniDtor(long)
     * */
    @Override
    protected native void jniDtor(long me);
}
