package com.dortatra.wcl.sdk.media;

import com.dortatra.wcl.jni.Native;

/**
 * Base class for all media related classes.
 * This class manages the native lifetime of a media classes.
 */
public class MediaBase extends Native {

    /**
     * Initialize the media base.
     * @param me The native class resource.
     * */
    MediaBase(long me) {
        // Wraps an existing native object handle.
        super(me);
    }

    /**
     * Default ctor.
     * */
    public MediaBase() {
    }

    /**
     * Gets the detailed information of the current state of this media class.
     * @return The media information.
     * */
    public MediaKeyValueMap info() {
        // The base version returns an empty map. Native-backed subclasses override it to report
        // their own state.
        return new MediaKeyValueMap();
    }

    /**
     * Destroy this media base.
     * @param me The native class resource.
     * */
    @Override
    protected native void jniDtor(long me);
}
