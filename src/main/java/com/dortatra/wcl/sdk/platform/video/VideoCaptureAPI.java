/*
 * Runs one shared Android camera preview, or a screen-capture source in its place, and hands each
 * preview frame to native code through onPreviewFrameCallback. The static entry points all work on
 * the single sInstance, and mLock guards the camera state that surface callbacks, the restart
 * timer and the frame callback share. setSurfaceHolder tracks when a drawing surface is ready.
 * startPreview opens and configures the camera, but Camera.startPreview runs only once the surface
 * is ready; otherwise surfaceChanged starts it later through restartPreview. A restart timer
 * reopens the camera if no frame arrives in time, and switchToScreenCapture suspends the camera
 * for a VideoScreenCapture and restores it when given null.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.DeviceInfo;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.ExecutorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

public class VideoCaptureAPI implements Camera.ErrorCallback {

	private static final String                 TAG = "COMLib.VideoCaptureAPI";
	/**
	 * Used both as the wait limit for the executor queries and as the delay before the restart
	 * timer fires when no preview frame has arrived.
	 */
	private static final long EXECUTOR_TIMEOUT_MILLIS = 2000;
	/**
	 * getCameraInfo and getNumberOfCameras run their queries on this pool, each waiting at most
	 * EXECUTOR_TIMEOUT_MILLIS.
	 */
	private static final ExecutorService  sExecutor   = ExecutorUtils.newThreadPoolExecutor(0, 1, "videocaptureapi");
	private static final VideoCaptureAPI     sInstance = new VideoCaptureAPI();

	public static interface ErrorHandler {

		enum ErrorCode {
			CameraSettingsWrong,
			CameraStartTimeout,
			CameraOpenError,
			CameraUnknownError
		};

		public void onError(ErrorCode code);
	};

	/**
	 * Codes 0 to 3 are quarter turns, and RotationHorizontalFlip (4) is a separate bit that
	 * PreviewCallback ORs onto them, so a flipped 270 degree camera becomes 4 | 3 = 7.
	 */
	public static class Rotation {
		public static final int Rotation0 = 0;
		public static final int Rotation90 = 1;
		public static final int Rotation180 = 2;
		public static final int Rotation270 = 3;
		public static final int RotationHorizontalFlip = 4;

		/**
		 * Any angle other than 90, 180 or 270 maps to Rotation0, so both 0 and 45 give 0.
		 */
		public static  int rotationFromAngle(int angle) {
			int rotation = Rotation0;
			switch (angle) {
				case 90:
					rotation = Rotation90;
					break;
				case 180:
					rotation = Rotation180;
					break;
				case 270:
					rotation = Rotation270;
					break;
			}
			return rotation;
		}
	}

	public enum CameraFacing {
		BackCamera,
		FrontCamera,
		InvalidCamera
	}

	/**
	 * -1 means no camera of this facing was found. While both ids are -1, initCameraInfoOnce also
	 * treats the info as not yet loaded.
	 */
	private static int mBackCameraId = -1;
	private static int mBackCameraRotation = 0;
	private static boolean mBackCameraHorizontalFlip = false;
	private static boolean mBackCameraPositiveRotation = false;

	private static int mFrontCameraId = -1;
	private static int mFrontCameraRotation = 0;
	private static boolean mFrontCameraHorizontalFlip = false;
	private static boolean mFrontCameraPositiveRotation = false;

	/**
	 * Stays InvalidCamera until initCameraInfoOnce finds at least one camera.
	 */
	private static CameraFacing mCameraFacing = CameraFacing.InvalidCamera;

	private static VideoScreenCapture mScreenCapture = null;

	/**
	 * The requested format, size and fps. chooseBestPreviewSize overwrites mWidth and mHeight with
	 * the chosen capture size, while mTargetWidth and mTargetHeight keep the request.
	 */
	private int mImageFormat = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mFPS = 0;
	private int mTargetWidth = 0;
	private int mTargetHeight = 0;
	private int mHorizontalFlipMask = 0;
	private ReentrantLock mLock = new ReentrantLock();
	private SurfaceHolder mHolder = null;
	private SurfaceHolder.Callback mHolderCallback = null;
	/**
	 * Set by surfaceChanged and cleared when the surface goes away or the holder is replaced.
	 * Camera.startPreview is only called while this is true.
	 */
	private boolean mHolderReady = false;
	private Camera mPreviewCamera = null;
	/**
	 * mPreviewStart means capture has been requested, mPreviewReady means the camera is opened and
	 * configured, and mPreviewStarted means Camera.startPreview has been called on it.
	 */
	private boolean mPreviewStart = false;
	private boolean mPreviewReady = false;
	private boolean mPreviewStarted = false;
	private Timer mRestartTimer = null;
	private TimerTask mRestartTask = null;
	private ErrorHandler mErrorHandler = null;

	private VideoCaptureAPI() {

	}

	public static CameraFacing getCurrentCamera() {
		return mCameraFacing;
	}

	/**
	 * InvalidCamera matches no case, so it returns false.
	 */
	public static boolean hasCamera(CameraFacing cam) {
		boolean has = false;
		initCameraInfoOnce(); // init camera info

		switch (cam) {

			case FrontCamera:
				has = mFrontCameraId != -1;
				break;

			case BackCamera:
				has = mBackCameraId != -1;
				break;

		}

		return has;
	}

	/**
	 * The unlocked check skips the work once an id is known, and the check is repeated under the
	 * lock. With no cameras both ids stay -1, so every call queries again. The list index is used
	 * as the camera id, any non-front facing counts as back, and when several cameras share a
	 * facing the last one wins.
	 */
	private static void initCameraInfoOnce() {
		if (mFrontCameraId == -1 && mBackCameraId == -1) {

			List<DeviceInfo.CameraInfo> camsInfo = PlatformService.getInstance().deviceInfo().getCameraInfo();

			sInstance.mLock.lock();
			try {

				if (mFrontCameraId == -1 && mBackCameraId == -1) {

					int maxId = camsInfo.size();
					for (int id = 0; id < maxId; id++) {

						DeviceInfo.CameraInfo ci = camsInfo.get(id);

						if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

							mFrontCameraId = id;
							mFrontCameraRotation = Rotation.rotationFromAngle(ci.rotation);
							mFrontCameraHorizontalFlip = ci.horizontalFlip;
							mFrontCameraPositiveRotation = ci.positiveRotation;

						} else {

							mBackCameraId = id;
							mBackCameraRotation = Rotation.rotationFromAngle(ci.rotation);
							mBackCameraHorizontalFlip = ci.horizontalFlip;
							mBackCameraPositiveRotation = ci.positiveRotation;
						}
					}

					if (mFrontCameraId != -1) {

						// set initial camera as front if present
						mCameraFacing = CameraFacing.FrontCamera;

					} else if (mBackCameraId != -1) {

						mCameraFacing = CameraFacing.BackCamera;
					}

				}

			} finally {
				sInstance.mLock.unlock();
			}
		}
	}

	/**
	 * Does nothing if the facing is unchanged or screen capture is active. Otherwise the new
	 * facing takes effect through restartPreview, which itself does nothing unless capture was
	 * requested.
	 */
	public static void setCamera(CameraFacing cam) {
		ReportManagerAPI.info(TAG, "set camera - " + cam);

		initCameraInfoOnce();

		synchronized (mCameraFacing) {

			if (mCameraFacing == cam) {

				ReportManagerAPI.warn(TAG, "camera " + cam + " already set");
				return; // ignore

			}

			sInstance.mLock.lock();
			try {

				if (mScreenCapture != null) {

					ReportManagerAPI.warn(TAG, "cannot switch camera because screen capture mode is enable");
					return;
				}

				if (sInstance.mPreviewStart)
					ReportManagerAPI.info(TAG, "switching from " + mCameraFacing + " to " + cam);

				mCameraFacing = cam; // change camera

			} finally {
				sInstance.mLock.unlock();
			}

		}

		sInstance.restartPreview();
	}

	/**
	 * A null projection stops screen capture and reopens the camera with the stored target format,
	 * size and fps, if capture was requested. A non-null projection replaces any running screen
	 * capture and releases the camera first.
	 */
	public static void switchToScreenCapture(MediaProjection projection) {

		sInstance.mLock.lock();
		try {

			if (projection == null) {

				ReportManagerAPI.info(TAG, "switchToScreenCapture: projection=null "
						+ "screen-capture=" + mScreenCapture + " "
						+ "camera-preview-start=" + sInstance.mPreviewStart);

				if (mScreenCapture == null)
					return; // ignore

				mScreenCapture.stop();
				mScreenCapture = null;

				if (sInstance.mPreviewStart) {

					// restored stopped preview
					sInstance.startPreview(
							sInstance.mImageFormat,
							sInstance.mTargetWidth,
							sInstance.mTargetHeight,
							sInstance.mFPS);
				}

			} else {

				ReportManagerAPI.info(TAG, "switchToScreenCapture: projection=" + projection);

				if (mScreenCapture != null)
					mScreenCapture.stop();

				if (sInstance.mPreviewStart) {

					// stop camera preview
					sInstance.stopPreview(false);

					// stopPreview cleared the flag, so it is set again to remember that capture is
					// still wanted. A later call with null then restores the camera preview.
					sInstance.mPreviewStart = true;
				}

				mScreenCapture = new VideoScreenCapture(
						sInstance.mTargetWidth,
						sInstance.mTargetHeight,
						sInstance.mFPS,
						projection);

				mScreenCapture.start();
			}

		} finally {
			sInstance.mLock.unlock();
		}
	}

	public static void setErrorHandler(ErrorHandler handler) {
		sInstance.mErrorHandler = handler;
	}

	/**
	 * Replacing the holder unregisters the old callbacks and stops a running preview, because its
	 * surface is no longer used. The camera itself stays open. The new holder is not ready until
	 * its surfaceChanged fires.
	 */
	public static void setSurfaceHolder(SurfaceHolder holder) {
		sInstance.mLock.lock();
		try {

			if (sInstance.mHolder == holder)
				return; // same surface - ignore

			if (sInstance.mHolder != null) {

				if (sInstance.mHolderCallback != null) {
					sInstance.mHolder.removeCallback(sInstance.mHolderCallback);
					sInstance.mHolderCallback = null;
				}

				sInstance.mHolderReady = false;

				if (sInstance.mPreviewStarted) {
					try {

						sInstance.mPreviewStarted = false;
						sInstance.mPreviewCamera.stopPreview();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			sInstance.mHolder = holder;

			if (sInstance.mHolder == null) {

				sInstance.mHolderReady = false;

				if (sInstance.mPreviewStarted) {
					try {

						sInstance.mPreviewStarted = false;
						sInstance.mPreviewCamera.stopPreview();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {

				sInstance.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				sInstance.mHolderCallback = new SurfaceHolder.Callback() {

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						sInstance.mLock.lock();
						try {

							ReportManagerAPI.debug(TAG, "surfaceChanged");

							sInstance.mHolderReady = true;

							if (sInstance.mPreviewStarted)
								return; // already created

							if (!sInstance.mPreviewReady)
								return; // not ready yet

						} finally {
							sInstance.mLock.unlock();
						}

						sInstance.restartPreview();
					}

					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						sInstance.mLock.lock();
						try {

							ReportManagerAPI.debug(TAG, "surfaceCreated");

							if (sInstance.mPreviewCamera != null) {
								try {

									sInstance.mPreviewCamera.setPreviewDisplay(holder);

								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						} finally {
							sInstance.mLock.unlock();
						}
					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						sInstance.mLock.lock();
						try {
							sInstance.mHolderReady = false;

							ReportManagerAPI.debug(TAG, "surfaceDestroyed");

							if (sInstance.mPreviewStarted) {
								try {

									sInstance.mPreviewStarted = false;
									sInstance.mPreviewCamera.stopPreview();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} finally {
							sInstance.mLock.unlock();
						}
					}
				};
				sInstance.mHolder.addCallback(sInstance.mHolderCallback);
			}
		} finally {
			sInstance.mLock.unlock();
		}
	}

	/**
	 * Gives -1 when the facing is InvalidCamera.
	 */
	private static int getCurrentCameraId() {
		return mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraId
				: mCameraFacing == CameraFacing.BackCamera ? mBackCameraId
				: -1;
	}

	/**
	 * An exception inside the query is turned into a null list.
	 */
	private static final List<DeviceInfo.CameraInfo> getCameraInfo() {
		return ExecutorUtils.call(
				sExecutor,
				new Callable<List<DeviceInfo.CameraInfo>>() {

					@Override
					public List<DeviceInfo.CameraInfo> call() throws Exception {
						List<DeviceInfo.CameraInfo> infos;
						try {
							infos = PlatformService.getInstance().deviceInfo().getCameraInfo();
						} catch (Exception e) {
							infos = null;
						}
						return infos;
					}
				},
				null,
				EXECUTOR_TIMEOUT_MILLIS);
	}

	public static boolean hasCameraAvailable() {
		return getNumberOfCameras() > 0;
	}

	/**
	 * The count is read on sExecutor with 0 passed as the default value. hasCameraAvailable is
	 * true only for a positive count.
	 */
	private static int getNumberOfCameras() {
		return ExecutorUtils.call(
				sExecutor,
				new Callable<Integer>() {

					@Override
					public Integer call() throws Exception {
						return Camera.getNumberOfCameras();
					}
				},
				0,
				EXECUTOR_TIMEOUT_MILLIS);
	}

	@Override
	public void onError(int error, Camera camera) {

		ReportManagerAPI.error(TAG, "Camera error " + error);

		if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
			sInstance.restartPreview(); // restart preview

		} else if (mErrorHandler != null) {
			mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
		}
	}

	/**
	 * Any facing other than FrontCamera uses the back camera id. An open failure is reported to
	 * the handler and returns null.
	 */
	private Camera getCamera(CameraFacing cam) {

		int cameraId;
		if (cam == CameraFacing.FrontCamera) {
			cameraId = mFrontCameraId;
		} else {
			cameraId = mBackCameraId;
		}

		Camera camera;
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;

			if (mErrorHandler != null) {
				mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
			}
		}

		return camera;
	}

	/**
	 * InvalidCamera takes the back camera values here and in the two helpers below.
	 */
	private static int getCameraRotation() {

		return mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraRotation
				: mBackCameraRotation;
	}

	/**
	 * Returns the flip bit (4) or 0, ready to be ORed with a rotation code.
	 */
	private static int getCameraHorizontalFlipMask() {

		boolean flipMask = mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraHorizontalFlip
				: mBackCameraHorizontalFlip;
		return flipMask ? Rotation.RotationHorizontalFlip : Rotation.Rotation0;
	}

	private static boolean getCameraPositiveRotation() {
		return mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraPositiveRotation
				: mBackCameraPositiveRotation;
	}

	/**
	 * targetFPS is scaled by 1000, so 30 fps is 30000. An exact fixed range such as [30000,30000]
	 * wins first. Next, the two checks in the loop keep only ranges whose upper end equals the
	 * target, and the narrowest one is chosen: with [15000,30000] and [24000,30000], it picks
	 * [24000,30000]. If nothing matches, the first supported range is used, so a target of 25000
	 * with only [15000,30000] falls back to it.
	 */
	private static int[] chooseBestFPSRange(Camera.Parameters camParams, int targetFPS) {

		int[] bestRange = null;

		List<int[]> camFPSRanges = camParams.getSupportedPreviewFpsRange();

		// NOTE: find best fixed FPS range
		for (int[] fpsRange : camFPSRanges)
			if (fpsRange[0] == fpsRange[1] && fpsRange[0] == targetFPS)
				return fpsRange;

		int bestSlack = Integer.MAX_VALUE;
		for (int[] fpsRange : camFPSRanges) {

			if (fpsRange[0] <= targetFPS && fpsRange[1] >= targetFPS) {
				int curSlack = fpsRange[1] - fpsRange[0];

				if (fpsRange[1] <= targetFPS && curSlack < bestSlack) {
					bestSlack = curSlack;
					bestRange = fpsRange;
				}
			}
		}

		if (bestRange == null)
			bestRange = camFPSRanges.get(0);

		return bestRange;
	}

	/**
	 * The first loop keeps a size only if it is at least as wide and as tall as the current pick,
	 * so the result depends on list order. If no supported size covers the target in both
	 * dimensions, that biggest size is used.
	 */
	private void chooseBestPreviewSize(Camera.Parameters params) {

		List<Camera.Size> sizes = params.getSupportedPreviewSizes();

	    // find biggest resolution
		int width = 0;
		int height = 0;
		for (Camera.Size sz : sizes) {
			if (sz.width >= width && sz.height >= height) {
				width = sz.width;
				height = sz.height;
			}
		}

	    // select a resolution which maximizes the same aspect ratio as the biggest one
		double ratio = width / (double) height;
		// The starting limits let the first covering size pass easily. Later candidates must not
		// worsen the ratio difference (or stay within 0.2) and must be less than 500 beyond the
		// best distance so far. With sizes 1920x1080, 1280x720 and 640x480, target 640x480 and
		// ratio 1.778: 1920x1080 is accepted at distance 1413.6 and 1280x720 at 683.5. 640x480 is
		// rejected because its ratio difference of 0.444 is above both 0 and 0.2. The result is
		// 1280x720.
		double rdiff = ratio;
		double dist  = mTargetWidth * mTargetHeight;
		for (Camera.Size sz : sizes) {
			int cdw = sz.width - mTargetWidth;
			int cdh = sz.height - mTargetHeight;

			if (cdw >= 0 && cdh >= 0) {
			    double sr = sz.width / (double) sz.height;
			    double rd = Math.abs(sr - ratio); // ratio diff
			    double d = Math.sqrt(cdw * cdw + cdh * cdh); // distance to target size
			    if ((rd <= rdiff || rd <= 0.2) && d < (dist + 500)) {
			        rdiff = rd;
			        dist = d;
			        width = sz.width;
			        height = sz.height;
			    }
			}
		}

		mWidth = width;
		mHeight = height;

		ReportManagerAPI.debug(TAG, "chooseBestPreviewSize: ratio=" + ratio + " "
				+ "capture-ratio=" + ((double) mWidth / (double) mHeight) + " "
				+ "capture-size=" + mWidth + "x" + mHeight + " "
				+ "target-size=" + mTargetWidth + "x" + mTargetHeight);
	}

	/**
	 * Used only to describe the parameters in the log when starting the preview fails.
	 */
	private String convertToStr(Camera.Parameters camParams) {
		int[] fpsRange = new int[2];
		camParams.getPreviewFpsRange(fpsRange);

		return String.format(
				"size: %dx%d, fps range: %d-%d, format: %d",
				camParams.getPreviewSize().width,
				camParams.getPreviewSize().height,
				fpsRange[0],
				fpsRange[1],
				camParams.getPreviewFormat());
	}

	/**
	 * An already open camera makes this return true without reconfiguring. The timer is armed
	 * before the camera is opened, so an open failure still returns true with a retry pending. Any
	 * exception reports CameraUnknownError, clears all three preview flags, releases the camera
	 * and returns false.
	 */
	private boolean startPreview(int imageFormat, int width, int height, int fps) {

		initCameraInfoOnce();

		mLock.lock();

		try {

			ReportManagerAPI.info(TAG, "start preview - "
					+ width + "x" + height + "@" + fps
					+ " started=" + mPreviewStart
					+ " running=" + (this.mPreviewCamera != null),
					" screen-capture=" + (mScreenCapture != null));

			if (mPreviewCamera != null) {

				/// NOTE: camera already started, ready to capture
				ReportManagerAPI.warn(TAG, "camera already started");

				// success
				return true;
			}

			mImageFormat = imageFormat;
			mWidth       = width;
			mHeight      = height;
			mFPS         = fps;

			mTargetWidth  = width;
			mTargetHeight = height;

			mPreviewStart = true;

			// screen capture
			if (mScreenCapture != null) {

				// With screen capture active the camera is not opened. The stored request is kept
				// so switchToScreenCapture can restore the camera later.
				mScreenCapture.start(); // trigger

				// successful screen capture
				return true;
			}

			// start timeout timer
			if (mRestartTimer == null)
				mRestartTimer = new Timer();

			if (mRestartTask == null) {

				// If no frame cancels this task within EXECUTOR_TIMEOUT_MILLIS, it reports
				// CameraStartTimeout and reopens the camera. onPreviewFrame and stopPreview cancel
				// it.
				mRestartTask = new TimerTask() {

					@Override
					public void run() {

						if (mErrorHandler != null)
							mErrorHandler.onError(ErrorHandler.ErrorCode.CameraStartTimeout);

						ReportManagerAPI.info(TAG, "Start timeout. Restarting!");

						mRestartTask = null;
						sInstance.restartPreview();
					}
				};
				mRestartTimer.schedule(mRestartTask, EXECUTOR_TIMEOUT_MILLIS);
			}

			// adquire camera
			mPreviewCamera = getCamera(mCameraFacing);
			if (mPreviewCamera == null) {

				ReportManagerAPI.error(TAG, "could not adquire camera " + mCameraFacing);
				if (mErrorHandler != null)
					mErrorHandler.onError(ErrorHandler.ErrorCode.CameraOpenError);
				return true;
			}

			// retrieve camera parameters
			Camera.Parameters params = mPreviewCamera.getParameters();

			// find best FPS range
			int[] bestFPSRange = chooseBestFPSRange(params, mFPS * 1000);

			// find best preview size
			chooseBestPreviewSize(params);

			// set preview frame format
			params.setPreviewFormat(mImageFormat);

			// set preview frame size
			params.setPreviewSize(mWidth, mHeight);

			// set preview frame fps range
			params.setPreviewFpsRange(bestFPSRange[0], bestFPSRange[1]);

			List<String> supportedFocusModes = params.getSupportedFocusModes();
			if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

				ReportManagerAPI.debug(TAG, "auto-focus enabled");

				// set auto-focus
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			// set frame callback to push captured frames
			PreviewCallback previewCallback = new PreviewCallback(
					mWidth,
					mHeight,
					getCameraPositiveRotation(),
					getCameraHorizontalFlipMask(),
					getCameraRotation(),
					mCameraFacing == CameraFacing.FrontCamera);

			mPreviewCamera.setErrorCallback(sInstance);
			// One buffer is queued, and onPreviewFrame queues it again after each frame. With
			// setPreviewCallbackWithBuffer, the camera delivers frames only while a buffer is
			// queued.
			mPreviewCamera.addCallbackBuffer(previewCallback.getBuffer());
			mPreviewCamera.setPreviewCallbackWithBuffer(previewCallback);
			mPreviewCamera.setParameters(params); // set previous edited parameters
			mPreviewReady = true; // mark camera as ready

			// start preview if holder is ready
			if (mHolderReady) {
				mPreviewCamera.setPreviewDisplay(mHolder);

				// Set before the call so that, if startPreview throws, the outer catch clears it
				// along with the other flags.
				mPreviewStarted = true;
				try {

					mPreviewCamera.startPreview();

				} catch (Exception e) {
					ReportManagerAPI.error(TAG, "could not start preview - params: " + convertToStr(params), e);
					// Rethrown so the outer catch releases the camera and reports the failure.
					throw e;
				}
			}

			// success
			return true;

		} catch (Exception e) {

			ReportManagerAPI.error(TAG, "could not open camera", e);

			if (mErrorHandler != null)
				mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);

			mPreviewStart = false;
			mPreviewStarted = false;
			mPreviewReady = false;

			// failure
			if (mPreviewCamera != null) {
				try {
					mPreviewCamera.setErrorCallback(null);
					mPreviewCamera.setPreviewCallbackWithBuffer(null);
					mPreviewCamera.release();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			mPreviewCamera = null;
			return false;

		} finally {

			mLock.unlock();
		}
	}

	/**
	 * Clears the capture request, cancels any pending restart and releases the camera. Screen
	 * capture is stopped only when stream is true, and switchToScreenCapture passes false.
	 * Exceptions are logged and give false, with the lock still released in finally.
	 */
	private boolean stopPreview(boolean stream) {

		mLock.lock();

		try {

			boolean start = this.mPreviewStart;

			ReportManagerAPI.info(TAG, "stop preview"
					+ " - running=" + (this.mPreviewCamera != null)
					+ " start=" + start
					+ " started=" + mPreviewStarted
					+ " facing=" + mCameraFacing);

			this.mPreviewStart = false;

			// stop capture stream
			if (stream && mScreenCapture != null) {

				mScreenCapture.stop();
			}

			if (mRestartTask != null) {
				mRestartTask.cancel();
				mRestartTask = null;
			}

			// When no camera is open, for example while screen capture is active, the result is
			// whether capture had been requested.
			if (mPreviewCamera == null)
				return start; // just cannot stop it
	
			mPreviewReady = false;
			if (mPreviewStarted) {
				
				mPreviewStarted = false;
				if (mPreviewCamera != null) { // double-checked
					mPreviewCamera.stopPreview();
				}
			}

			if (mPreviewCamera != null) { // double-checked
				mPreviewCamera.setErrorCallback(null);
				mPreviewCamera.setPreviewCallbackWithBuffer(null);
				mPreviewCamera.release();
				mPreviewCamera = null;
			}

			// success
			return true;

		} catch (Exception e) {

			ReportManagerAPI.error(TAG, "stopPreview: stream=" + stream, e);

			// failure
			return false;

		} finally {

			mLock.unlock();
		}
	}

	/**
	 * Does nothing unless capture is requested and screen capture is off. It releases the current
	 * camera and opens the current facing again, configured like startPreview from the stored
	 * request. On an exception only mPreviewStarted is cleared; the camera stays assigned and the
	 * pending timer retries.
	 */
	private void restartPreview() {

		initCameraInfoOnce();

		mLock.lock();

		try {

			ReportManagerAPI.info(TAG, "restart preview"
					+ " - screen-capture=" + (mScreenCapture != null)
					+ " running=" + (this.mPreviewCamera != null)
					+ " started=" + mPreviewStarted
					+ " facing=" + mCameraFacing);

			if (!mPreviewStart || mScreenCapture != null)
				return;
	
			if (mPreviewStarted) {
				
				if (mPreviewCamera == null)
					return; // invalid camera reference

				mPreviewCamera.stopPreview();
				mPreviewStarted = false;
			}
	
			if (mPreviewCamera != null) {
				mPreviewCamera.setErrorCallback(null);
				mPreviewCamera.setPreviewCallbackWithBuffer(null);
				mPreviewCamera.release();
				mPreviewCamera = null;
			}
	
			// Opened before the timer is armed and checked after it, so a failed open leaves a
			// retry scheduled.
			mPreviewCamera = getCamera(mCameraFacing);
	
			// start timeout timer
			if (mRestartTimer == null)
				mRestartTimer = new Timer();

			if (mRestartTask == null) {
	
				mRestartTask = new TimerTask() {

					@Override
					public void run() {

						if (mErrorHandler != null)
							mErrorHandler.onError(ErrorHandler.ErrorCode.CameraStartTimeout);

						ReportManagerAPI.info(TAG, "Start timeout. Restarting!");

						// Cleared first so the nested restartPreview arms a fresh task. The
						// restart repeats every EXECUTOR_TIMEOUT_MILLIS until a frame arrives or
						// stopPreview cancels it.
						mRestartTask = null;
						sInstance.restartPreview();
					}
				};
				mRestartTimer.schedule(mRestartTask, EXECUTOR_TIMEOUT_MILLIS);
			}

			// adquire camera
			if (mPreviewCamera == null) {
	
				ReportManagerAPI.error(TAG, "could not adquire camera " + mCameraFacing);
				if (mErrorHandler != null)
					mErrorHandler.onError(ErrorHandler.ErrorCode.CameraOpenError);
				return;
			}
	
			// retrieve camera parameters
			Camera.Parameters params = mPreviewCamera.getParameters();
	
			// find best FPS range
			int[] bestFPSRange = chooseBestFPSRange(params, mFPS * 1000);

			// find best preview size
			chooseBestPreviewSize(params);

			// set preview frame format
			params.setPreviewFormat(mImageFormat);
	
			// set preview frame size
			params.setPreviewSize(mWidth, mHeight);
	
			// set preview frame fps range
			params.setPreviewFpsRange(bestFPSRange[0], bestFPSRange[1]);

			List<String> supportedFocusModes = params.getSupportedFocusModes();
			if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

				ReportManagerAPI.debug(TAG, "auto-focus enabled");

				// set auto-focus
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
	
			PreviewCallback previewCallback = new PreviewCallback(
					mWidth,
					mHeight,
					getCameraPositiveRotation(),
					getCameraHorizontalFlipMask(),
					getCameraRotation(),
					mCameraFacing == CameraFacing.FrontCamera);

			// set frame callback to push captured frames
			{
				mPreviewCamera.setErrorCallback(sInstance);
				mPreviewCamera.addCallbackBuffer(previewCallback.getBuffer());
				mPreviewCamera.setPreviewCallbackWithBuffer(previewCallback);
				mPreviewCamera.setParameters(params); // set previous edited parameters
				mPreviewReady = true; // mark camera as ready
			}

			// start preview if holder is ready
			if (mHolderReady) {
				mPreviewCamera.setPreviewDisplay(mHolder);

				mPreviewStarted = true;
				mPreviewCamera.startPreview();
			}

		} catch (Exception e) {

			ReportManagerAPI.error(TAG, "stopPreview: ", e);
			mPreviewStarted = false;

		} finally {

			mLock.unlock();
		}
	}

	/**
	 * Holds the capture size, the frame buffer and the camera orientation codes for one camera
	 * configuration. It reads the display on every frame to report the current orientation.
	 */
	static private class PreviewCallback implements Camera.PreviewCallback {

		private int mWidth;
		private int mHeight;
		private byte[] mBuffer;
		private boolean mPositiveRotation;
		private int mImageRotation;
		private boolean mFrontCamera;
		private Display mDisplay;

		@SuppressWarnings("deprecation")
		PreviewCallback(
				int width,
				int height,
				boolean positiveRotation,
				int horizontalFlipMask,
				int cameraRotation,
				boolean frontCamera) {

			this.mWidth  = width;
			this.mHeight = height;
			// Allocated at four bytes per pixel, so 1280x720 gets 3,686,400 bytes.
			this.mBuffer = new byte[mWidth * mHeight * 4];

			this.mPositiveRotation = positiveRotation;
			// For example, the flip bit 4 combined with Rotation90 (1) gives 5.
			this.mImageRotation = horizontalFlipMask | cameraRotation;
			this.mFrontCamera = frontCamera;

			WindowManager wdmgr = (WindowManager) COMLibApp.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			this.mDisplay = wdmgr.getDefaultDisplay();
		}

		/**
		 * The display rotation is a Surface.ROTATION_* code from 0 to 3. It is negated when the
		 * camera's rotation is not positive, so ROTATION_90 (1) becomes -1.
		 */
		private int getRotation() {

			int displayRotation = mDisplay.getRotation();

			if (!mPositiveRotation)
				displayRotation = -displayRotation;

			return displayRotation;
		}

		/**
		 * A square display counts as landscape, because only a height strictly greater than the
		 * width is portrait.
		 */
		private boolean isPortrait() {
			DisplayMetrics outMetrics = new DisplayMetrics();
		    mDisplay.getMetrics(outMetrics);

		    return outMetrics.heightPixels > outMetrics.widthPixels;
		}

		public byte[] getBuffer() {
			return mBuffer;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			sInstance.mLock.lock();
			try {

				if (sInstance.mRestartTask != null) {
					sInstance.mRestartTask.cancel();
					sInstance.mRestartTask = null;
				}

				if (sInstance.mPreviewCamera == null)
					return; // not adquired camera

				if (!sInstance.mPreviewStarted)
					return; // not started

				assert(data == mBuffer);
				onPreviewFrameCallback(
						data,
						mWidth,
						mHeight,
						mImageRotation,
						getRotation(),
						isPortrait(), // is portrait
						mFrontCamera);

				// reuse photo buffer
				camera.addCallbackBuffer(data);

			} finally {
				sInstance.mLock.unlock();
			}
		}
	}

	/**
	 * imageRotation is the combined flip and rotation code from PreviewCallback, and
	 * displayRotation is the signed value from getRotation.
	 */
	protected static native void onPreviewFrameCallback(
			byte[] data,
			int width,
			int height,
			int imageRotation,
			int displayRotation,
			boolean portrait,
			boolean frontCamera);
}
