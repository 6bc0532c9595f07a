/*
 * Captures the screen through a MediaProjection into an RGBA ImageReader and hands each frame's
 * pixel buffer to native code. The constructor stores the requested size and the default display.
 * start() sizes the reader to the display's orientation and creates a virtual display that draws
 * into it. Frame callbacks run on the main looper; if the display's orientation no longer matches
 * the capture size, the reader is rebuilt with swapped dimensions and the virtual display is
 * resized. stop() releases everything on the main thread and makes other callers wait until that
 * is done.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

import java.nio.ByteBuffer;

public class VideoScreenCapture
{
    private static String TAG = "COMLib.VideoScreenCapture";
    /**
     * m_width/m_height keep the requested size; m_capWidth/m_capHeight hold the size actually
     * captured, which is the requested size or its swap.
     */
    private int m_width, m_height, m_capWidth, m_capHeight, m_frameRate;
    private Display m_display;
    private ImageReader m_reader;
    private VirtualDisplay m_capture;
    private MediaProjection m_projection;

    public VideoScreenCapture(int width, int height, int frameRate, MediaProjection mp)
    {
        m_width = width;
        m_height = height;
        m_capWidth = width;
        m_capHeight = height;
        m_frameRate = frameRate;

        WindowManager wm = ((WindowManager) COMLibApp.getContext().getSystemService(Context.WINDOW_SERVICE));
        m_display = wm.getDefaultDisplay();

        m_reader = null;
        m_capture = null;
        m_projection = mp;
    }

    /**
     * Must run before stop(), which dereferences m_capture and m_reader.
     */
    public void start()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        m_display.getMetrics(metrics);
        init(metrics);

        ReportManagerAPI.info(TAG, "start: this=" + this + " width=" + m_width + " height=" + m_height + " fps=" + m_frameRate +
                " cap-width=" + m_capWidth + " cap-height=" + m_capHeight + " dpi=" + metrics.densityDpi + " display-width=" +
                metrics.widthPixels + " display-height=" + metrics.heightPixels);

        // The virtual display renders into the reader's surface, so each composed frame reaches
        // the listener set up in init().
        m_capture = m_projection.createVirtualDisplay(TAG, m_capWidth, m_capHeight, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                m_reader.getSurface(), null, null);
    }

    public void stop()
    {
        ReportManagerAPI.info(TAG, "stop: this=" + this);
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // Here "this" is the Runnable, the same object the caller below waits on, so
                // notifyAll wakes that waiter.
                synchronized(this)
                {
                    m_capture.release();
                    m_reader.close();
                    m_reader = null;
                    m_capture = null;
                    notifyAll();
                }
            }
        };

        // Releasing on the main thread keeps it serialized with the image listener, whose Handler
        // also uses the main looper.
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
        {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(task);
            synchronized(task)
            {
                try
                {
                    // If the task already ran, m_capture is null and waiting would never be woken,
                    // so the wait is skipped.
                    if (m_capture != null)
                        task.wait();
                }
                catch (Exception e) {}
            }
        }
    }

    private void init(DisplayMetrics metrics)
    {
        // Keeps the requested size when its orientation matches the display, otherwise swaps it:
        // e.g. a 1280x720 request on a 1080x2340 portrait display captures 720x1280.
        if ((m_width >= m_height && metrics.widthPixels >= metrics.heightPixels) ||
            (m_width <= m_height && metrics.widthPixels <= metrics.heightPixels))
        {
            m_capWidth = m_width;
            m_capHeight = m_height;
        }
        else
        {
            m_capWidth = m_height;
            m_capHeight = m_width;
        }

        // Two buffers let one frame be read while the next is produced; acquireLatestImage drops
        // older frames.
        m_reader = ImageReader.newInstance(m_capWidth, m_capHeight, PixelFormat.RGBA_8888, 2);
        m_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
        {
            @Override
            public void onImageAvailable(ImageReader reader)
            {
                Image img = reader.acquireLatestImage();
                if (img != null)
                {
                    DisplayMetrics metrics = new DisplayMetrics();
                    m_display.getMetrics(metrics);

                    // An orientation change since the last sizing makes the capture shape wrong,
                    // so the reader is rebuilt and the virtual display redirected to its new
                    // surface.
                    if ((m_capWidth > m_capHeight && metrics.widthPixels < metrics.heightPixels) ||
                        (m_capWidth < m_capHeight && metrics.widthPixels > metrics.heightPixels))
                    {
                        m_reader.close();

                        init(metrics);

                        ReportManagerAPI.info(TAG, "reconfiguring: this=" + this + " width=" + m_width + " height=" + m_height + " fps=" + m_frameRate +
                                " cap-width=" + m_capWidth + " cap-height=" + m_capHeight + " dpi=" + metrics.densityDpi + " display-width=" +
                                metrics.widthPixels + " display-height=" + metrics.heightPixels);

                        m_capture.resize(m_capWidth, m_capHeight, metrics.densityDpi);
                        m_capture.setSurface(m_reader.getSurface());
                    }
                    else
                    {
                        Image.Plane[] planes = img.getPlanes();
                        // Only the first plane is passed, since RGBA_8888 is packed; the row
                        // stride may exceed width*4. resize tells native code the size was
                        // swapped, and rotate that the display is portrait.
                        onScreenCaptureImageAvailable(planes[0].getBuffer(), m_capWidth, m_capHeight, planes[0].getRowStride(),
                                m_width != m_capWidth, metrics.heightPixels > metrics.widthPixels);
                        img.close();
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    private static native void onScreenCaptureImageAvailable(ByteBuffer buffer, int width, int height, int stride, boolean resize, boolean rotate);
}
