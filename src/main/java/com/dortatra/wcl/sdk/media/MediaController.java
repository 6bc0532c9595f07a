package com.dortatra.wcl.sdk.media;

/**
 * <p>
 *     A controller represents a pipe handler.
 *     The controller is used to manage a pipe from some * to a * direction.
 * </p>
 * */
public abstract class MediaController extends MediaBase {
    /**
     * <p>
     * Start the controller.
     * </p>
     *
     * @see MediaBase
     * */
    public abstract void start();

    /**
     * <p>
     * Stop the controller.
     * </p>
     *
     * @see MediaBase
     * */
    public abstract void stop();

    /**
     * <p>
     * Requests the pipes to enable an IDR.
     * </p>
     *
     * @see MediaBase
     * */
    public void requestIDR()
    {

    }

    /**
     * Release this media controller.
     * */
    @Override
    public void release()
    {
        super.release();
    }

    /**
     * Initialize the media controller.
     * @param me The native class resource.
     * */
    MediaController(long me) {
        // Used by native-backed subclasses that already hold a native object handle. requestIDR
        // does nothing unless overridden; release frees the native object.
        super(me);
    }

    /**
     * Default ctor.
     * */
    public MediaController()  {
    }
}
