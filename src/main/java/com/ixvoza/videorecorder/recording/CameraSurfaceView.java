/*
 * Shows a camera preview on a SurfaceView that is registered as its own holder's callback. On
 * surface creation or change it binds the current Camera to the holder and starts the preview; on
 * destruction it stops and releases that camera. A single optional external callback receives each
 * event after the internal handling. The camera is supplied through switchCamera, and until then
 * the preview paths return without effect. Camera calls are wrapped in catch Throwable, so
 * failures are logged or ignored rather than thrown.
 */
package com.ixvoza.videorecorder.recording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvoza.videorecorder.Utils;

/**
 * Class, used for showing the camera preview.
 */
public class CameraSurfaceView extends
		SurfaceView implements SurfaceHolder.Callback {

	private static final String LOGTAG = CameraSurfaceView.class.getName();

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private SurfaceHolder.Callback mExternalCallBack;

	public CameraSurfaceView(Context context) {
		super(context);
		init();
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting, but required on Android versions
		// prior to 3.0
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCallBack(SurfaceHolder.Callback callBack) {
		mExternalCallBack = callBack;
	}

	/**
	 * The argument is not compared, so any registered callback is cleared. The method returns
	 * false only when none was set.
	 */
	public boolean removeCallBack(SurfaceHolder.Callback callBack) {
		if (mExternalCallBack == null)
			return false;
		mExternalCallBack = null;
		return true;
	}

	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder holder) {

		setParamsStartPreview();

		if (mExternalCallBack != null)
			mExternalCallBack.surfaceCreated(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		Utils.AdvLog.d(LOGTAG, "surfaceDestroyed!!!!!!!!!!!!!!!!!!!!!!!");

		// mCamera is not cleared after release, so a new camera must be passed to switchCamera
		// before the next surface is used.
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Throwable t) {
			}
			try {
				mCamera.setPreviewCallback(null);
			} catch (Throwable t) {
			}
			try {
				mCamera.release();
			} catch (Throwable t) {
			}
		}

		if (mExternalCallBack != null)
			mExternalCallBack.surfaceDestroyed(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Utils.AdvLog.d(LOGTAG, "surfaceChanged!!!!!!!!!!!!!!!!!!!!!!!");

		// stop preview before making changes
		try {
			// With no camera, stopPreview catches the resulting exception itself and only logs it.
			stopPreview();
		} catch (Throwable t) {
		}

		setParamsStartPreview();

		if (mExternalCallBack != null)
			mExternalCallBack.surfaceChanged(holder, format, width, height);
	}

	public void startPreview() {
		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		if (mCamera == null)
			return;

		try {
			mCamera.stopPreview();
		} catch (Throwable t) {
		}

		setParamsStartPreview();
	}

	public void stopPreview() {
		try {
			mCamera.stopPreview();
		} catch (Throwable t) {
			Utils.AdvLog.d(LOGTAG, "Error stopping preview: " + t.getMessage());
		}
	}

	/**
	 * Passing null only disables the later preview calls; the camera held before is neither
	 * stopped nor released here.
	 */
	public void switchCamera(Camera camera) {
		this.mCamera = camera;
		if (camera != null) {
			try {
				setParamsStartPreview();
			} catch (Throwable t) {
				Utils.AdvLog.d(LOGTAG, "Switching camera and setting parameters... ", t);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setParamsStartPreview() {

		if (mCamera == null)
			return;

		// start preview with new settings
		try {

			// The display must be attached before startPreview so that frames go to this view's
			// surface.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();

		} catch (Throwable t) {
			Utils.AdvLog.d(LOGTAG, "Error setting camera preview: " + t.getMessage());
		}

	}

}
