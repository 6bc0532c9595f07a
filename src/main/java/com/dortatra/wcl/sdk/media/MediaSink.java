package com.dortatra.wcl.sdk.media;

/**
 * This block is the last stage of a pipe.
 * Those are the destination media blocks for playback send recording and etc.
 * */

public abstract class MediaSink extends MediaBase {
    /**
     * Write a sample into a sink.
     * @param sample The sample to write to the block.
     * @return True on success other wise false.
     * */
    public abstract boolean write(MediaSample sample);

    /**
     * Initialize the media sink.
     * @param me The native class resource.
     * */
    MediaSink(long me) {
        // The only constructor takes a native handle, so every sink wraps an existing native
        // object.
        super(me);
    }

    /**
     * Native implementation of a media sink.
     * */
    static class Impl extends MediaSink
    {
        /**
         * @see MediaSink#write(MediaSample)
         * */
        @Override
        public native boolean write(MediaSample sample);

        /**
         * @see MediaSink#info()
         * */
        @Override
        public native MediaKeyValueMap info();

        /**
         * @see MediaSink#MediaSink(long)
         * */
        Impl(long me) {
            // Package-private, so Impl instances come from this package or from native code. Write
            // and info both run natively.
            super(me);
        }
    }
}
