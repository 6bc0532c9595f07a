package com.dortatra.wcl.sdk.media;

/**
 * <p>
 *      This pipe block represents media codecs, these are encoders and decoders.
 *      One can create, initialize and send it samples to begin encoding or decoding.
 * </p>
 * */
public abstract class MediaCodec extends MediaBase {
    /**
     * <p>
     *     Initialize the media codec with the given key value map.
     * </p>
     * @param map The initialization key-value map.
     * @return True on success false otherwise.
     * @see MediaKeyValueMap
     * */
    public abstract boolean init(MediaKeyValueMap map);

    /**
     * <p>
     *     Modify a running codec.
     *     Pass the codec new arguments and settings.
     * </p>
     * @param map The modify key-value map.
     * @return True on success false otherwise.
     * @see MediaKeyValueMap
     * */
    public abstract boolean modify(MediaKeyValueMap map);

    /**
     * <p>
     *     Write a sample to the codec.(encode).
     * </p>
     * @param sample The sample to write.
     * @return True on success false otherwise.
     * @see MediaSample
     * */
    public abstract boolean write(MediaSample sample);

    /**
     * <p>
     *     Read a sample from the codec.(decode).
     * </p>
     * @param sample The sample to read.
     * @return True on success false otherwise.
     * @see MediaSample
     * */
    public abstract boolean read(MediaSample sample);

    /**
     * Initialize the media codec.
     * @param me The native class resource.
     * */
    MediaCodec(long me) {
        // Only native-backed subclasses use this, passing a handle to an already-built native
        // codec.
        super(me);
    }

    /**
     * <p>
     *     Create a native implementation for a media codec.
     * </p>
     * @param name The codec name.
     * @return The media codec.
     * */
    public static MediaCodec create(String name)
    {
        // Creation is delegated entirely to native code, which builds the Impl wrapper for the
        // given codec name.
        return Impl.create(name);
    }

    /**
     * Concrete codec whose every operation, info included, runs in native code. Callers see it
     * only as MediaCodec.
     */
    static class Impl extends MediaCodec
    {
        /**
         * @see MediaCodec#init(MediaKeyValueMap)
         * */
        @Override
        public native boolean init(MediaKeyValueMap map);

        /**
         * @see MediaCodec#modify(MediaKeyValueMap)
         * */
        @Override
        public native boolean modify(MediaKeyValueMap map);

        /**
         * @see MediaCodec#read(MediaSample)
         * */
        @Override
        public native boolean read(MediaSample sample);

        /**
         * @see MediaCodec#write(MediaSample)
         * */
        @Override
        public native boolean write(MediaSample sample);

        /**
         * @see MediaCodec#info()
         * */
        @Override
        public native MediaKeyValueMap info();

        /**
         * @see MediaCodec#MediaCodec(long)
         * */
        Impl(long me) {
            // The only constructor takes a native handle, so an Impl always wraps an existing
            // native codec.
            super(me);
        }

        public static native MediaCodec create(String name);
    }
}
