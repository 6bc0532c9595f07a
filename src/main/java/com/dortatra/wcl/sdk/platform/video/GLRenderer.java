/*
 * Connects a GLSurfaceView to native code: surface creation, resizes and each frame are passed to
 * native methods. onDrawFrame also counts frames and, about once a second, works out the average
 * FPS and shows it on an optional debug TextView.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.opengl.GLSurfaceView;
import android.widget.TextView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLRenderer implements GLSurfaceView.Renderer
{
	private native void init();
	private native void resize(int w, int h);
	private native void doRender();
    public native void clear();
    public native void reset(boolean hardwareSync);

    private long mStartTime = System.nanoTime();
    private int mNumFrames = 0;
    private int mAvgFPS = 0;
    private TextView mDebugTextView = null;

    public GLRenderer(TextView debugTextView) {
        mDebugTextView = debugTextView;
    }

    public void onDrawFrame(GL10 gl)
    {
        doRender();
        ++mNumFrames;

        double timePassedMS = (System.nanoTime() - mStartTime)*1e-6;

        if(timePassedMS >= 1000)
        {
            // For example, 58 frames in 1012 ms give 58*1000/1012 = 57.3, truncated to 57.
            mAvgFPS = (int)(mNumFrames*1000/timePassedMS);
            mNumFrames = 0;
            mStartTime = System.nanoTime();

            if(mDebugTextView != null) {
                // onDrawFrame runs on the GL thread, so the text update is posted to the view's UI
                // thread.
                mDebugTextView.post(new Runnable() {
                    @Override public void run()
                    {
                        mDebugTextView.setText(mAvgFPS + " FPS");
                    }
                });
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        resize(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        init();
        // Restarting the clock keeps native init time out of the first FPS sample.
        mStartTime = System.nanoTime();
    }

    public int getFPS()
    {
        return mAvgFPS;
    }
}
