package com.dortatra.wcl.sdk.platform.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on its own thread, driven like a GLSurfaceView:
 * client version, config chooser, renderer and render mode are set before the texture is
 * available; frames are drawn on requestRender() (or continuously).
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private int mClientVersion = 1;
    private boolean mDepth = true;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private GLSurfaceView.Renderer mRenderer;
    private RenderThread mThread;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mClientVersion = version;
    }

    public void setEGLConfigChooser(boolean needDepth) {
        mDepth = needDepth;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
        requestRender();
    }

    public void requestRender() {
        final RenderThread thread = mThread;
        if (thread != null) {
            thread.request(-1, -1);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mThread = new RenderThread(surface);
        mThread.request(width, height);
        mThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mThread != null) {
            mThread.request(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mThread != null) {
            mThread.finish();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class RenderThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        private boolean mDone;
        private boolean mRenderRequested = true;
        private int mWidth = -1;
        private int mHeight = -1;
        private boolean mSizeChanged;

        RenderThread(SurfaceTexture surfaceTexture) {
            super("GLTextureView");
            mSurfaceTexture = surfaceTexture;
        }

        synchronized void request(int width, int height) {
            if (width >= 0 && height >= 0) {
                mWidth = width;
                mHeight = height;
                mSizeChanged = true;
            }
            mRenderRequested = true;
            notifyAll();
        }

        synchronized void finish() {
            mDone = true;
            notifyAll();
        }

        @Override
        public void run() {
            final EGL10 egl = (EGL10) EGLContext.getEGL();
            final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            final int[] configSpec = {
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, mDepth ? 16 : 0,
                    EGL10.EGL_RENDERABLE_TYPE, mClientVersion >= 2 ? EGL_OPENGL_ES2_BIT : 1,
                    EGL10.EGL_NONE};
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] numConfigs = new int[1];
            if (!egl.eglChooseConfig(display, configSpec, configs, 1, numConfigs) || numConfigs[0] == 0) {
                egl.eglTerminate(display);
                return;
            }
            final EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL10.EGL_NONE});
            final EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], mSurfaceTexture, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            final GL10 gl = (GL10) context.getGL();
            if (mRenderer != null) {
                mRenderer.onSurfaceCreated(gl, configs[0]);
            }
            while (true) {
                final boolean sizeChanged;
                final int width, height;
                synchronized (this) {
                    while (!mDone && !mRenderRequested && mRenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            mDone = true;
                        }
                    }
                    if (mDone) {
                        break;
                    }
                    mRenderRequested = false;
                    sizeChanged = mSizeChanged;
                    mSizeChanged = false;
                    width = mWidth;
                    height = mHeight;
                }
                if (mRenderer != null) {
                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(gl, width, height);
                    }
                    mRenderer.onDrawFrame(gl);
                }
                egl.eglSwapBuffers(display, surface);
            }
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }
}
