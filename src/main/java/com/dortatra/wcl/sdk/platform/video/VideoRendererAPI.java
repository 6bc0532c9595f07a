package com.dortatra.wcl.sdk.platform.video;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to handle video rendering via OpenGL surfaces
 */
public class VideoRendererAPI
{
    /** @cond INTERNAL */
    static final String TAG = "COMLib.VideoRendererAPI";
    /** @endcond */

    /**
     * Represents different layout type for video rendered output.
     */
    public enum LayoutType
    {
        /** Used for displaying both local and remote video in a preview window */
        LAYOUT_BOTH,
        /** Used for displaying remote video at full size */
        LAYOUT_MAIN,
        /** Used for displaying local video at full size */
        LAYOUT_PREVIEW,
        /** Used for displaying preview local video at full size */
        LAYOUT_PREVIEW_AS_BOTH,
        /** Used for displaying both local and remote video in a preview window, the local video will not disappears. */
        LAYOUT_BOTH_ALWAYS_PRESENT,
        /** Used for displaying both local and remote video in split screen */
        LAYOUT_SPLIT
    };

    /**
     * Represents different style for video rendered preview window of the localvide.
     */
    public enum PreviewFrameStyle
    {
        /** Used for displaying preview local video on full screen with frame */
        PREVIEW_FRAME_STYLE_FRAME,
        /** Used for displaying preview local video on full screen with rounded corner. */
        PREVIEW_FRAME_STYLE_ROUND_BOX,
        /** Used for displaying preview local video on fixed size square without preview frame. */
        PREVIEW_FRAME_STYLE_ROUND_SQUARE
    };

    /**
     * Represents different poisiton for video rendered preview window of the localvide.
     */
    public enum PreviewFramePosition
    {
        /** Used for displaying preview local video on the top left of screen. */
        PREVIEW_FRAME_POS_TOP_LEFT,
        /** Used for displaying preview local video on the top right of screen. */
        PREVIEW_FRAME_POS_TOP_RIGHT,
        /** Used for displaying preview local video on the bottom left of screen. */
        PREVIEW_FRAME_POS_BOTTOM_LEFT,
        /** Used for displaying preview local video on the bottom right of screen. */
        PREVIEW_FRAME_POS_BOTTOM_RIGHT
    };


    /**
     * Represents different animatable entity
     */
    public enum AnimationEntity
    {
        /** Used for adding animation to video padding left value. */
        ANIMATION_GLOBAL_PADDING_LEFT,
        /** Used for adding animation to video padding right value. */
        ANIMATION_GLOBAL_PADDING_RIGHT,
        /** Used for adding animation to video padding top value. */
        ANIMATION_GLOBAL_PADDING_TOP,
        /** Used for adding animation to video padding bottom value. */
        ANIMATION_GLOBAL_PADDING_BOTTOM
    };
    /**
     * At most one of mView and mViewExp is non-null, because both init overloads clear all three
     * fields before setting one. invalidate() checks mView first.
     */
    private static GLSurfaceView mView = null;
    private static GLTextureView mViewExp = null;
    private static GLRenderer mRenderer = null;
    /**
     * There is one timer thread for the whole class. Its object is also the lock that guards
     * mAnimTask.
     */
    private static Timer mAnimTimer = new Timer("VideoRenderer animation timer");
    /**
     * This is non-null only while an animation tick is scheduled. It is read and written only
     * under the mAnimTimer lock.
     */
    private static TimerTask mAnimTask = null;

    /** @cond INTERNAL */
    public interface VideoBoxesChangedCallback
    {
        /**
         * Called when video render box changes
         * 当视频呈现框更改
         */
        void onRemoteUpdate(int w, int h, int lmargin, int tmargin);
        void onPreviewUpdate(int w, int h, int lmargin, int tmargin);
    }

    public interface RenderResizedCallback
    {
        /**
         * Called when video render preview window is resized
         * 当视频呈现预览窗口大小已调整时调用
         */
        void onResize();
    }
    /**
     * Each set is guarded by its own monitor. A HashSet keeps one entry per callback, so
     * subscribing twice still fires once. Notification order is unspecified.
     */
    private static Set<VideoBoxesChangedCallback> mBoxesChangedCbs = new HashSet<VideoBoxesChangedCallback>();
    private static Set<RenderResizedCallback> mRenderResizedCbs = new HashSet<RenderResizedCallback>();
    /** @endcond */

    /**
     * Initialize the video render object associated to the surface so it can draw
     * @param view cannot be NULL
     */
    public static void init(GLSurfaceView view)
    {
        // Same as the two-argument overload with no debug view.
        init(view, null);
    }

    /**
     * Initialize the video render object associated to the surface, optionally with a debug text view
     * @param view surface to draw on; NULL resets the native renderer
     * @param debugView text view handed to the renderer, can be NULL
     */
    public static void init(GLSurfaceView view, TextView debugView)
    {
        /** @cond INTERNAL */
        // In case of an exception, we decouple
        mView = null;
        // Clearing everything first means that if a setup call below throws, no stale view or
        // renderer is left behind. invalidate() and getFPS() then see nothing attached.
        mViewExp = null;
        mRenderer = null;

        // A null view detaches the class and resets the native side without killing it.
        if(view != null)
        {
            GLRenderer renderer = new GLRenderer(debugView);
            // GLSurfaceView needs the client version and config chooser set before setRenderer.
            // false asks for a config without a depth buffer.
            view.setEGLContextClientVersion(2);
            view.setEGLConfigChooser(false);
            view.setRenderer(renderer);
            // setRenderMode is only valid after setRenderer. With WHEN_DIRTY a frame is drawn only
            // when requestRender is called, as invalidate() does.
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            // If we reach this point, everything is fine
            mView = view;
            // These are assigned only after every setup call has returned.
            mRenderer = renderer;
        }
        else
        {
            // This is the same native reset as resetGL(false), but the renderer is not touched.
            reset(false);
        }

        ReportManagerAPI.debug(TAG, "init view=" + mView + " renderer=" + mRenderer);
        /** @endcond */
    }

    /**
     * Initialize the video render object associated to the surface so it can draw
     * @param view cannot be NULL
     */
    public static void init(GLTextureView view)
    {
        init(view, null);
    }

    /**
     * Initialize the video render object associated to the texture view, optionally with a debug text view
     * @param view texture view to draw on; NULL resets the native renderer
     * @param debugView text view handed to the renderer, can be NULL
     */
    public static void init(GLTextureView view, TextView debugView)
    {
        /** @cond INTERNAL */
        // In case of an exception, we decouple
        mView = null;
        mViewExp = null;
        mRenderer = null;

        if(view != null)
        {
            GLRenderer renderer = new GLRenderer(debugView);
            // This runs the same setup sequence as the GLSurfaceView overload, using the
            // GLSurfaceView render-mode constant.
            view.setEGLContextClientVersion(2);
            view.setEGLConfigChooser(false);
            view.setRenderer(renderer);
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            // If we reach this point, everything is fine
            mViewExp = view;
            mRenderer = renderer;
        }
        else
        {
            // A null view resets the native side without killing it, as in the surface overload.
            reset(false);
        }
        /** @endcond */
    }

    /**
     * Clears the drawing, usually used in Paused state
     */
    public static void clearDrawing()
    {
        // This clears the rendering in the current surface
        if(mRenderer != null)
            mRenderer.clear();
    }

    /**
     * Will clean all the OpenGL and native stuff. BECAREFUL: this is an expensive operation. It is
     * preferable that you call first @ref #clearDrawing() and then call @ref #resetGL(boolean) in the
     * onStop method of your activity as well as GLSurfaceView.onPause method
     *
     * @param kill passed to both the renderer and the native reset
     */
    public static void resetGL(boolean kill)
    {
        // Start unitializing OpenGL
        if(mRenderer != null)
            mRenderer.reset(kill);

        // Now unitialize the native
        reset(kill);
    }

    /**
     * This method can be called after video is started to get some FPS
     * @return actual FPS or -1 if there is no renderer
     */
    public static int getFPS()
    {
        // -1 means no view has been initialised since the last reset.
        if (mRenderer != null)
            return mRenderer.getFPS();
        else
            return -1;
    }

    /** @cond INTERNAL */
    native private static void reset(boolean killAll);
    /** @endcond */

    /**
     * Causes a refresh of the rendering (cause a redraw of the frame)
     */
    public static void invalidate()
    {
        // This does nothing when no view is attached.
        if(mView != null)
            mView.requestRender();
        else if (mViewExp != null)
            mViewExp.requestRender();
    }

    //
    // Methods called by JNI
    //

    /** @cond INTERNAL */
    protected static void jniAnimationStart()
    {
        // The timer lock keeps start and stop calls from different threads from scheduling two
        // tasks at once.
        synchronized(mAnimTimer)
        {
            // A start while a task is already scheduled is a no-op.
            if(mAnimTask == null)
            {
                mAnimTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The task keeps ticking while no view is attached. It just skips
                        // animProcess until jniAnimationStop cancels it.
                        if(mView != null || mViewExp != null)
                            animProcess();
                    }
                };

                // There is no initial delay and the period is 33 ms, about 1000/33 = 30.3 ticks
                // per second. At a fixed rate, late ticks run back to back to catch up.
                mAnimTimer.scheduleAtFixedRate(mAnimTask, 0, 33); // ~30 FPS
            }
        }
    }

    protected static void jniAnimationStop()
    {
        synchronized(mAnimTimer)
        {
            // A cancelled TimerTask cannot be scheduled again. Nulling it makes the next start
            // build a fresh one. A tick that is already running still completes.
            if(mAnimTask != null)
                mAnimTask.cancel();
            mAnimTask = null;
        }
    }

    protected static void jniNotifyRemoteBoxChanged(int w, int h, int lmargin, int tmargin)
    {
        // Callbacks run on the calling thread while holding the set lock. A callback that
        // subscribes or unsubscribes on the same thread changes the set during iteration and
        // throws ConcurrentModificationException. One that does so on another thread blocks until
        // notification ends.
        synchronized(mBoxesChangedCbs)
        {
            for(VideoBoxesChangedCallback cb : mBoxesChangedCbs)
                cb.onRemoteUpdate(w, h, lmargin, tmargin);
        }
    }

    protected static void jniNotifyPreviewBoxChanged(int w, int h, int lmargin, int tmargin)
    {
        synchronized(mBoxesChangedCbs)
        {
            for(VideoBoxesChangedCallback cb : mBoxesChangedCbs)
                cb.onPreviewUpdate(w, h, lmargin, tmargin);
        }
    }

    /**
     * The same lock and callback rules apply as for the box notifications.
     */
    protected static void jniNotifyResized()
    {
        synchronized(mRenderResizedCbs)
        {
            for (RenderResizedCallback cb : mRenderResizedCbs)
                cb.onResize();
        }
    }
    /** @endcond */

    //
    // Notification subscription/unsubscription
    //

    /**
     * Subscribe to the Video callback interface that is notified when the box of the video view changes
     * @param cb interface to implement to receive the events
     */
    public static void subscribeBoxesChanged(VideoBoxesChangedCallback cb)
    {
        synchronized(mBoxesChangedCbs)
        {
            // Adding a callback that is already present has no effect.
            mBoxesChangedCbs.add(cb);
        }
    }

    /**
     * Unsubscribe form the video callback interface that is notified when the box of the video view changes
     * @param cb - the subscriber to remove
     */
    public static void unsubscribeBoxesChanged(VideoBoxesChangedCallback cb)
    {
        synchronized(mBoxesChangedCbs)
        {
            // Removing a callback that is not subscribed has no effect.
            mBoxesChangedCbs.remove(cb);
        }
    }

    /**
     * Subscribe to the callback interface that is notified when the render is resized
     * @param cb interface to implement to receive the events
     */
    public static void subscribeRenderResizedChanged(RenderResizedCallback cb)
    {
        synchronized(mRenderResizedCbs)
        {
            mRenderResizedCbs.add(cb);
        }
    }

    /**
     * Unsubscribe from the callback interface that is notified when the render is resized
     * @param cb - the subscriber to remove
     */
    public static void unsubscribeRenderResizedChanged(RenderResizedCallback cb)
    {
        synchronized(mRenderResizedCbs)
        {
            mRenderResizedCbs.remove(cb);
        }
    }

    //
    // Input actions
    //

    /**
     * Sets the layout used for the local and remote video display
     * @param l - type of layout
     */
    public static native void setLayoutType(LayoutType l);

    /**
     * Sets the frame style used for the local video display
     * @param s - type of frame style
     */
    public static native void setPreviewStyle(PreviewFrameStyle s);

    /**
     * Sets the frame position used for the local video display
     * @param s - frame position
     */
    public static native void setPreviewPosition(PreviewFramePosition s);

    /**
     * Notifies the video render of a pointer action (in the FrameLayout coordinate system)
     */
    public static native void pointerAction(int x, int y, boolean action);

    /**
     * Notifies the video render of a pointer move (in the FrameLayout coordinate system)
     */
    public static native void pointerMove(int x, int y);

    /**
     * Returns the preview window area (in the FrameLayout coordinate system)
     */
    public static native Rect getPreviewViewBox();

    /**
     * Returns the remote window area (in the FrameLayout coordinate system)
     */
    public static native Rect getRemoteViewBox();

    /**
     * Sets the position where the preview rendering is happening in absolute screen coordinates (without animation)
     * @param x
     * @param y
     */
    public static native void setPreviewAbsolutePosition(int x, int y);

    /**
     * Set the size of the picture to be padded away from the edge of the screen (GLobal
     * padding does NOT include the extra padding that is used for the split or preview mode)
     * @param top
     * @param bottom
     * @param left
     * @param right
     */
    public static native void setGlobalPadding(int top, int bottom, int left, int right);

    /**
     * Sets the amount of padding from video edge that is to be used when rendering on a preview
     * @param padding
     */
    public static native void setPreviewPadding(int padding);

    /**
     * Sets the amount of padding from video edge that is to be used when rendering on a preview with full aspect
     * @param vPadding
     * @param hPadding
     */
    public static native void setPreviewPaddingVH(int vPadding, int hPadding);

    /**
     * Enable/disable the blurring of the REMOTE video when it is the main video
     * @param blur - true enables blurring, false removes
     */
    public static native void setMainBlur(boolean blur);

    /**
     * Enable/disable the zooming of the main video
     * @param zoom - true enables zooming, false removes
     */
    public static native void setMainZoom(boolean zoom);

    /**
     * Enable/disable the transparency of the local video preview, at given level
     * @param transparency - true enables transparnet, false removes
     * @param level - 0 means max transparency, 1 no transparency (virtually invisible)
     */
    public static native void setPreviewTransparency(boolean transparency, float level);

    /**
     * Sets the background color for the render window
     * @param red
     * @param green
     * @param blue
     * @param alpha
     */
    public static native void setBackgroundColor(short red, short green, short blue, short alpha);

    /**
     * Launch animation entity
     *
     * @param entity    - animation entity type
     * @param start     - start value
     * @param target    - target value
     * @param duration  - how long will the animation take
     */
    public static native void animAddGlobal(AnimationEntity entity, int start, int target, int duration);

    /**
     * Start the added animation event
     */
    public static native void animStart();

    /** @cond INTERNAL */
    native public static void animProcess();
    native public static void setPreviewCornerRadius(float f);
    native public static void setPreviewSizeControl(boolean autoResize, float width);
    /** @endcond */
    public static native void setRemoteImageSharp(int enhancement);
}
