/*
 * Wraps the legacy android.hardware.Camera API for a video recorder. It lists the cameras once at
 * construction, opens and releases one camera at a time, attaches a preview surface with an
 * orientation that matches the display, and reports recording resolutions and frame rates. The
 * open Camera handle and its id are shared state. safeCameraOpen releases any current camera
 * before opening one, and getSupportedVideoSizes and switchCamera reopen through it, while
 * releaseCamera and stopPreviewAndFreeCamera both null the handle. The flash, focus and size
 * setters act only on the open camera, and getSupportedFps reads the fps ranges cached when the
 * camera was opened.
 */
package com.ixvoza.videorecorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Utilities to manage camera
 *
 */
@SuppressWarnings("deprecation")
public class CameraUtils {
	private static final String LOGTAG = CameraUtils.class.getName();

	/**
	 * True on API levels below 9, where only a single camera can be opened
	 */
	public static final boolean singleCamera = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;

	private int mCameraId;
	private Camera mCamera;
	/**
	 * Preview fps ranges cached by safeCameraOpen and cleared by releaseCamera; getSupportedFps
	 * clamps against them.
	 */
	private List<int[]> mSupportedFpsRange;
	/**
	 * Indexed by camera id: getSupportedCameras adds one entry per id from 0 upward, and the
	 * lookups by id depend on that order.
	 */
	private final List< CameraType > mSupportedCameras;
	
	/**
	 * Is current camera front facing
	 */
	private boolean mIsFrontCamera;
	/**
	 * Exclusive upper bound on the CamcorderProfile quality ids probed by
	 * getSupportedVideoSizesHoneycomb; it is fixed once in the constructor from the API level.
	 */
	private int mMaxQuality;

	/**
	 * Counted once at class load; on single-camera API levels Camera.getNumberOfCameras is not
	 * called and one camera is assumed.
	 */
	public static final int numberOfCameras =
			singleCamera ? 1 : Camera.getNumberOfCameras();


	

	public CameraUtils() {
        // -1 means no explicit id, so the first listed camera is chosen.
        this(-1);
    }

    public CameraUtils(int cameraId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			mMaxQuality = CamcorderProfile.QUALITY_HIGH;
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		    mMaxQuality = CamcorderProfile.QUALITY_1080P + 1;
        else
            mMaxQuality = 7;
		mSupportedCameras = getSupportedCameras();
        // An explicit id wins, otherwise the first listed camera (id 0) is used; with no cameras
        // listed and no id given, mCameraId keeps its default 0.
        if (cameraId > -1)
            mCameraId = cameraId;
        else if (mSupportedCameras != null && mSupportedCameras.size() > 0)
        	mCameraId = mSupportedCameras.get(0).cameraId;
        // The facing flag is looked up by id, so the id must be below the number of listed
        // cameras.
        if (mSupportedCameras != null)
            mIsFrontCamera = mSupportedCameras.get(mCameraId).isFront;
		Utils.AdvLog.d(getClass().getName(), "Current camera is front? " + mIsFrontCamera);
	}

    public int getMaxQuality() {
        return mMaxQuality;
    }

    public Camera getCamera() {
		return mCamera;
	}

	public int getCameraId() {
		return mCameraId;
	}

	public boolean isFrontCamera() {
		return mIsFrontCamera;
	}

	/**
	 * Opens the camera with the given id, closing the current one first
	 * @return true if the camera was opened
	 */
	@SuppressLint("NewApi")
	public boolean safeCameraOpen(int id) {
		boolean qOpened = false;

		try {
			// Any open camera is released first, so at most one handle is held at a time.
			safeCameraClose();
			// A negative id records that there is no camera, and the method returns false without
			// opening anything.
			if (id < 0) {
				Utils.AdvLog.i(LOGTAG, "No camera with id " + id);
				mCamera = null;
                mCameraId = id;
			} else {
				// Only the parameterless open is available on single-camera API levels, so the
				// requested id is ignored and recorded as 0.
				if (singleCamera) {
					mCamera = Camera.open();
                    mCameraId = 0;
					mIsFrontCamera = mSupportedCameras.get(0).isFront;
				} else {
					mCamera = Camera.open(id);
					mCameraId = id;
					mIsFrontCamera = mSupportedCameras.get(id).isFront;
				}
				qOpened = (mCamera != null);
				// The ranges are cached here so that getSupportedFps can clamp against them later.
				mSupportedFpsRange = getSupportedFpsRange();
				// The profile list is only logged and does not affect the return value.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					List<CameraResolution> supportedResolutions = getSupportedVideoSizesHoneycomb();
					if ((supportedResolutions != null) && (!supportedResolutions.isEmpty())) {
						for (CameraResolution camRes : supportedResolutions) {
							Utils.AdvLog.i(LOGTAG, " - " + camRes.getInfoString(false));
						}
					} else {
						Utils.AdvLog.i(LOGTAG, "No supported profile!");
					}
				} else {
					Utils.AdvLog.i(LOGTAG, "No supported profile (API level < honeycomb)");
				}
			}
		} catch (Exception e) {
			// On any exception the handle is dropped and the id is reset to -1.
			Utils.AdvLog.e(CameraUtils.class.getName(), "failed to open Camera", e);
			mCamera = null;
			mCameraId = -1;
		}

		return qOpened;
	}

	/**
	 * Safe method for closing a camera and release it
	 */
	public void safeCameraClose() {
		try {
			// Exceptions from stopPreview or release are logged and swallowed, so callers always
			// continue.
			releaseCamera();
		} catch (Exception e) {
			Utils.AdvLog.e(CameraUtils.class.getName(), "failed to close Camera", e);
		}
	}

	protected void releaseCameraAndPreview() {
		// Detaching with a null camera runs stopPreviewAndFreeCamera on the current one, which
		// also resets the id to -1, so the close that follows finds no handle.
		setCamera(null, null, null);
		safeCameraClose();
	}

	private void releaseCamera() {
		// Unlike stopPreviewAndFreeCamera, this keeps mCameraId and lets exceptions propagate up
		// to safeCameraClose.
		if (null != mCamera) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			mSupportedFpsRange = null;
		}
	}

	public void setCamera(Activity activity, Camera mCamera, SurfaceHolder surfaceHolder) {
		// A different camera replaces the current one, which is fully freed and has its id reset
		// to -1; passing the same camera only stops its preview so it can be re-attached.
		if (this.mCamera != mCamera) {
			stopPreviewAndFreeCamera();
			this.mCamera = mCamera;
		} else if (this.mCamera != null)
			this.mCamera.stopPreview();

		// The preview restarts only when there is both a camera and a surface, and the orientation
		// is set before startPreview; an IOException is printed and the preview still starts.
		if (this.mCamera != null && surfaceHolder != null) {
			try {
				this.mCamera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			setCameraDisplayOrientation(activity, mCameraId, this.mCamera);
			this.mCamera.startPreview();
		}
	}

	public List<CameraResolution> getSupportedVideoSizes() {
	    List<CameraResolution> listCameres = null;

		// This releases and reopens the current camera, stopping any running preview; if the open
		// fails the result is null rather than an empty list.
		if (safeCameraOpen(mCameraId)) {
		    CameraInfo info = new CameraInfo();
		    Camera.getCameraInfo(mCameraId, info);
			Camera.Parameters parameters = mCamera.getParameters();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				listCameres = getSupportedVideoSizesFallback();
			}
			else {
				// Devices without separate video sizes report null, so preview sizes are used
				// instead.
				List<Size> listCswSize = parameters.getSupportedVideoSizes();
				if (listCswSize == null)
					listCswSize = parameters.getSupportedPreviewSizes();
	
				listCameres = new LinkedList<CameraResolution>();
				if (listCswSize != null) {
					for (Size c: listCswSize) {
						listCameres.add(CameraResolution.fromVideoSize(c.width, c.height));
					}
				}
				// Raw sizes and profile-based entries are mixed, so the same dimensions can appear
				// twice.
				listCameres.addAll(getSupportedVideoSizesHoneycomb());
			}
		}
		return listCameres;
	}

    private List<CameraType> getSupportedCameras() {
        List<CameraType> supportedCameras = null;
        // Returns null, not an empty list, when no camera is reported.
        if (numberOfCameras > 0) {
            supportedCameras = new LinkedList<CameraType>();
            CameraInfo info;
            for (int j = 0; j < numberOfCameras; j++){
                info = new CameraInfo();
                Camera.getCameraInfo(j, info);
                // Any facing other than back counts as front.
                supportedCameras.add(new CameraType(j, info.facing != CameraInfo.CAMERA_FACING_BACK));
            }
        }
        return supportedCameras;
    }

    public List<CameraType> getCameras() {
    	return mSupportedCameras;
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private List<CameraResolution> getSupportedVideoSizesHoneycomb() {
	    CamcorderProfile profile;
        List<CameraResolution> resolutions = new LinkedList<CameraResolution>(); 
        // Probes every quality id from 0 up to mMaxQuality, exclusive; ids with no profile, or
        // whose lookup throws, are skipped.
        for (int i = 0; i < mMaxQuality; i++) {
            if (CamcorderProfile.hasProfile(mCameraId, i)) {
                try {
					profile = CamcorderProfile.get(mCameraId, i);
					if (profile != null) {
                    	resolutions.add(CameraResolution.fromCamcorderProfile(i, profile));
					}
                } catch (Throwable e) {}
            }
        }
        return resolutions;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private List<CameraResolution> getSupportedVideoSizesFallback() {
		List<CameraResolution> listCameres = new LinkedList<CameraResolution>();
		try {
	        // Collects the low and high profiles. The high one is added only when both its width
	        // and height differ from the low one: low 176x144 with high 640x480 gives two entries,
	        // while a high profile 176 wide is dropped. An exception ends the collection and
	        // returns what was gathered.
	        CamcorderProfile camProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);
			if (camProfile != null) {
				listCameres.add(CameraResolution.fromCamcorderProfile(
						CamcorderProfile.QUALITY_LOW, camProfile));
			}
			CamcorderProfile camProfile2 = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
			if (camProfile2 != null) {
				if ((camProfile == null) ||
						((camProfile.videoFrameWidth != camProfile2.videoFrameWidth) &&
						(camProfile.videoFrameHeight != camProfile2.videoFrameHeight)))
				listCameres.add(CameraResolution.fromCamcorderProfile(
						CamcorderProfile.QUALITY_HIGH, camProfile2));
			}
		} catch (Throwable e) {}		
		return listCameres;
	}

	/**
	 * Stop and free camera
	 */
	public void stopPreviewAndFreeCamera() {
		// Each step is wrapped on its own, so a failure in one still lets the later steps and
		// release run.
		if (mCamera != null) {
			try {
			    mCamera.stopPreview();
			} catch (Throwable e) {}
			
			try {
			    mCamera.setPreviewCallback(null);
			} catch (Throwable e) {}
			
			try {
			    mCamera.setPreviewDisplay(null);
			} catch (Throwable e) {}
			
			try {
			    mCamera.release();
			} catch (Throwable e) {}
			
			mCamera = null;
			// Unlike releaseCamera, this also resets the id to -1.
			mCameraId = -1;
		}
	}

	public static int getDisplayRotationDegrees(Activity activity) {
		int degrees = 0;
		// Maps the display's Surface rotation constant to degrees; any other value gives 0.
		switch(activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		return degrees;
	}

    /**
     * Get camera orientation
     * @param compensateMirror   is compensate mirror effect of the front camera
     * @return rotation degrees
     */
    public int getCameraDisplayOrientation(Activity activity, boolean compensateMirror) {
        return getCameraDisplayOrientation(activity, mCameraId, mCamera, compensateMirror);
    }

	public static int getCameraDisplayOrientation(Activity activity, int cameraId, Camera camera, boolean compensateMirror) {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		int result;
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera, for example: orientation 270 with display rotation 0 gives 270, and
			// mirror compensation turns it into (360 - 270) % 360 = 90.
			result = (cameraInfo.orientation + getDisplayRotationDegrees(activity)) % 360;
			if (compensateMirror)
				result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			// Back camera, for example: orientation 90 with display rotation 270 gives (90 - 270 +
			// 360) % 360 = 180; adding 360 keeps the value non-negative.
			result = (cameraInfo.orientation - getDisplayRotationDegrees(activity) + 360) % 360;
		}
		return result;
	}

	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		try {
			// Mirror compensation is always requested here; any exception is ignored and the
			// orientation stays as it was.
			camera.setDisplayOrientation(getCameraDisplayOrientation(activity, cameraId, camera, true));
		}
		catch (Exception e) {}
	}

	public void reconnect() {
		if (mCamera != null) {
			try {
				mCamera.reconnect();
			} catch (Throwable e) {}
		}
	}

	/**
	 * Switch to next camera (ie. to front if current is back)
	 */
	public boolean switchCamera() {
		boolean switched = false;
		if (!singleCamera) {
			if (CameraUtils.numberOfCameras > 1) {
				// Cycles through ids, so with 2 cameras id 1 goes to 0. The next id is computed
				// before freeing, because freeing resets mCameraId to -1.
				int qNewCamera = (mCameraId+1) % CameraUtils.numberOfCameras;
	
				try {
					stopPreviewAndFreeCamera();
				} catch (Throwable e) {}
				safeCameraOpen(qNewCamera);
				Utils.AdvLog.d(getClass().getName(), "Switched camera to camera " + mCameraId);
				// Reports true whenever a switch was attempted, whatever safeCameraOpen returned.
				switched = true;
			}
		}

		return switched;
	}

	/**
	 * Change flash settings
	 * @param switchOn
	 */
	public void toggleFlash(boolean switchOn)
	{
	    if (mCamera == null)
	        return;
	    Camera.Parameters parameters = mCamera.getParameters();
	    if (parameters != null) {
			// Torch keeps the flash lit continuously while the camera runs; a rejected
			// setParameters call is logged.
			parameters.setFlashMode(
					switchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			try {
	        	mCamera.setParameters(parameters);
			} catch (Exception e) {
				Utils.AdvLog.e(LOGTAG, "Impossible to switch flash", e);
			}
	    }
	}

	/**
	 * Checks if currently flash is ON
	 * @return
	 */
	public Boolean isFlashOn() {
		// Tri-state: null when there is no camera or the state can't be read, otherwise true only
		// for the ON or TORCH modes.
		Boolean res = null;
		try {
	        if (mCamera != null) {
	        	Parameters params = mCamera.getParameters();
	        	if (params != null) {
	        		String qCurFlashMode = params.getFlashMode();
	        		List<String> qFlashModes = params.getSupportedFlashModes();
	        		// With at most one supported mode the result stays null.
	        		if ((qCurFlashMode != null) &&
	        			(qFlashModes.size() > 1)) {
	        			res = ((Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) ||
	        				   (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())));
		     		}
	        	}
	        }
        } catch (Exception e) {
			Utils.AdvLog.e(LOGTAG, "Error occurred checking flash status", e);
        }
		return res;
	}

	private static boolean isSupported(String value, List<String> supported) {
		return (supported != null) && (supported.indexOf(value) >= 0);
	}

	public boolean setVideoAutofocus(boolean defaultValue) {
		boolean focusSet = false;
		if (mCamera != null) {
			Parameters params = mCamera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();

			// Check for video focus
			if (focusModes != null) {
				// Searches for continuous-video focus; if it is absent, the current focus mode is
				// left unchanged.
				for (String s : focusModes) {
					if (Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(s)) {
						focusSet = true;
						break;
					}
				}
			}

			if (focusSet) {
				params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
            // We set the parameters for the camera
            mCamera.setParameters(params);
            // The parameters are written back even when unchanged, and the result is true whenever
            // a camera is open.
            focusSet = true;
		}
		return focusSet;
	}

	@SuppressLint("NewApi")
	public boolean setVideoSize(int videoWidth, int videoHeight, boolean setRecordingHint)
	{
		boolean isValidSize = true;
		// Requires an open camera.
		Parameters parameters = mCamera.getParameters();
        // The recording hint is only set on API 14 and above.
        if (setRecordingHint && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			parameters.setRecordingHint(true);
			mCamera.setParameters(parameters);
        }
		// Preview size is applied first and picture size second; if either write throws, the
		// method returns false, and a preview size that was already applied stays in place.
		if (Settings.isSetVideoResolutionToCameraPreview() && videoWidth > 0 && videoHeight > 0) {
			parameters.setPreviewSize(videoWidth, videoHeight);
            try {
			    mCamera.setParameters(parameters);
			    parameters.setPictureSize(videoWidth, videoHeight);
                mCamera.setParameters(parameters);
            } catch (Throwable ignored) {
                isValidSize = false;
            }
		} else {
			mCamera.setParameters(parameters);
		}
		return isValidSize;
	}

	private List<int[]> getSupportedFpsRange() {
		List<int[]> supportedFpsRange = null;
        if (mCamera != null) {
			Parameters params = mCamera.getParameters();
			supportedFpsRange = params.getSupportedPreviewFpsRange();
		}
		return supportedFpsRange;
	}

	/**
	 * Returns supported fps (if device supports only one range of fps)
	 * @param defaultValue
	 * @return
	 */
	public int getSupportedFps(float defaultValue) {
		// Works in fps scaled by 1000, the unit the camera's ranges use, so 30.0 becomes 30000.
		int fps = (int)(defaultValue * 1000f);
		if (mCamera != null && mSupportedFpsRange != null) {
			// Clamps only when exactly one range is reported; for example, the range [15000,
			// 30000] turns 60000 into 30000.
			if (mSupportedFpsRange.size() == 1) {
				Utils.AdvLog.d(CameraUtils.class.getName(), "Supported Camera Preview FPS range:");
				for (int[] range : mSupportedFpsRange) {
                    Utils.AdvLog.d(CameraUtils.class.getName(), "[" + range[0] + "..." + range[1] + "]");
					if (fps < range[Parameters.PREVIEW_FPS_MIN_INDEX])
						fps = range[Parameters.PREVIEW_FPS_MIN_INDEX];
					else if (fps > range[Parameters.PREVIEW_FPS_MAX_INDEX])
						fps = range[Parameters.PREVIEW_FPS_MAX_INDEX];
				}
			}
		}
		float fpsFloat = (float)fps / 1000f;
		// Then clamps between the frame rates of the low and high camcorder profiles; for example,
		// 30 with a high profile at 24 becomes 24.
		if (mCamera != null) {
			CamcorderProfile profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);
			if (profile != null && profile.videoFrameRate > 0) {
				if (fpsFloat < profile.videoFrameRate)
					fpsFloat = profile.videoFrameRate;
			}
			profile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
			if (profile != null && profile.videoFrameRate > 0) {
				if (fpsFloat > profile.videoFrameRate)
					fpsFloat = profile.videoFrameRate;
			}
		}
		fps = Math.round(fpsFloat);
		return fps;
	}

}
