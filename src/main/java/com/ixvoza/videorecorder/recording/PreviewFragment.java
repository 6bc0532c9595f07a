/*
 * Runs one camera surface in three ways: as a live camera preview, as the display for a
 * MediaRecorder session, and as the screen for playing back the recorded file through MediaPlayer.
 * RecordingActivity drives it with startRecording, stopRecording, openPreview, startPreview,
 * pausePreview and seekPlayer, and the fragment reports back through onSeek, onPlayFinished,
 * onRecord and the control setters. mCameraUtils, mRecorder, mPlayer and mFileName are shared
 * state. Each entry point first tears down whichever of the camera, recorder or player it does not
 * need, so the surface has one user at a time. The camera id and flash state are kept across stops
 * and instance-state saves so the same camera can be reopened.
 */
package com.ixvoza.videorecorder.recording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.zalvono.android.videotest.R;
import com.ixvoza.videorecorder.CameraResolution;
import com.ixvoza.videorecorder.CameraUtils;
import com.ixvoza.videorecorder.CorneredFrameLayout;
import com.ixvoza.videorecorder.PhoneUtils;
import com.ixvoza.videorecorder.Settings;
import com.ixvoza.videorecorder.Utils;

/**
 * Registers itself as the recorder's info and error listener, so max-duration, max-size and
 * encoder errors all come back to this fragment.
 */
public class PreviewFragment extends Fragment implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
	private static final String LOGTAG = PreviewFragment.class.getName();
	private static final String WAKE_LOCK_TAG = PreviewFragment.class.getName()
			+ ".WAKE_LOCK_TAG";
	private static final String CAMERA_ID = "camera_id";
	private static final String CAMERA_FLASH = "camera_flash";
	private String mFileName;
	private MediaRecorder mRecorder;
	private CameraSurfaceView mCameraSurfaceView;
	private CameraUtils mCameraUtils;
	/**
	 * -1 means no camera has been remembered, and the direct restart in onResume only runs when
	 * this is 0 or more.
	 */
	private int savedCameraId;
	/**
	 * Null means no flash state is known, so startCamera reads the camera's current flash state
	 * instead of forcing one.
	 */
	private Boolean savedFlashOn;
	/**
	 * Used for quick share
	 */
	private boolean mQuickShare;
	/**
	 * On the first resume the camera is opened only from surfaceCreated; later resumes also reopen
	 * it directly when a camera id was saved.
	 */
	private boolean firstResume = true;
	/**
	 * Stays non-null only between a successful recording start and stopRecording, so onPause uses
	 * it to tell whether a recording is active.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private CorneredFrameLayout mCorneredFrameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.preview_fragment, container, false);
		mCameraSurfaceView = (CameraSurfaceView) v
				.findViewById(R.id.camera_surface);
		mCorneredFrameLayout = (CorneredFrameLayout) v
				.findViewById(R.id.preview_fragment_framelayout);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			savedCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
			// Bundle.getBoolean would return false for a missing key and force the flash off, so
			// an absent key keeps the value null.
			if (savedInstanceState.containsKey(CAMERA_FLASH))
				savedFlashOn = savedInstanceState.getBoolean(CAMERA_FLASH);
			else
				savedFlashOn = null;
		} else {
			savedCameraId = -1;
			savedFlashOn = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		RecordingActivity ra = (RecordingActivity) getActivity();
		ra.setControlCamera(isFrontCamera());

		// Statuses 1 and 2 use the surface to play back the recorded file; every other status
		// shows the live camera once the surface exists.
		switch (ra.getStatus()) {
		case 1:
		case 2:
			mCameraSurfaceView.setCallBack(new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {

				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					RecordingActivity ra = (RecordingActivity) getActivity();
					if (ra != null) {
						int mSeekTime = ra.getSeekTime();
						Utils.AdvLog.d(LOGTAG, "seek time is " + mSeekTime);
						// The first seek positions the prepared player, startPreview attaches the
						// surface and starts playback, and the second seek reapplies the saved
						// position after start. The player is then paused if the activity was not
						// playing before.
						seekPlayer(mSeekTime);
						ra.onSeek(mSeekTime, false);
						startPreview();
						seekPlayer(mSeekTime);
						if (!ra.getWasPlaying() && mPlayer != null)
							mPlayer.pause();
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}
			});
			break;
		default:
			mCameraSurfaceView.setCallBack(new SurfaceHolder.Callback() {
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					startCamera(savedCameraId, savedFlashOn);
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}
			});
			break;
		}
		if (!firstResume) {
			if (mCameraSurfaceView.getHolder() != null && savedCameraId >= 0
					&& ra.getStatus() != 1 && ra.getStatus() != 2) {
				startCamera(savedCameraId, savedFlashOn);
			}
		} else {
			firstResume = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Without a CameraUtils nothing is stored, so a restored fragment gets camera id -1 and
		// null flash.
		if (mCameraUtils != null) {
			outState.putInt(CAMERA_ID, savedCameraId);
			if (savedFlashOn != null)
				outState.putBoolean(CAMERA_FLASH, savedFlashOn);
		}
		Utils.AdvLog.d(LOGTAG, "SAVE INSTANCE STATE, playing = " + isPlaying());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A held wake lock means a recording is running, so it is stopped the same way as a
		// max-duration event: the activity is asked to stop recording.
		if (mWakeLock != null) {
			// force stop
			onInfo(null,
					android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
					0);
		}
	}

	public final String getFileName() {
		return mFileName;
	}

	/**
	 * Returns true only when stop throws something other than IllegalStateException, which
	 * stopRecording takes as a failed file. Each teardown step has its own try, so release and
	 * nulling still happen when an earlier step fails.
	 */
	private boolean destroyRecorder() {
		boolean hadError = false;
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (IllegalStateException e) {
				Utils.AdvLog.d(LOGTAG, "Error stopping recording", e);
			} catch (Throwable e) {
				Utils.AdvLog.w(LOGTAG, "Error stopping recording", e);
				hadError = true;
			}
			if (!Settings.isUseCameraPreviewForRecording()) {
				try {
					mRecorder.setPreviewDisplay(null);
				} catch (Throwable e) {
				}
			}
			try {
				mRecorder.reset();
			} catch (Throwable e) {
			}
			try {
				mRecorder.release();
			} catch (Throwable e) {
			}
			mRecorder = null;
		}
		return hadError;
	}

	/**
	 * Delegates to the full overload with retry set to true.
	 */
	public boolean startRecording(int cameramodeConfig, int videoWidth,
			int videoHeight, int audioEncoder, int audioSamplingRate,
			int audioEncodingBitRate, int audioChannels, int videoEncoder,
			double videoFrameRate, int videoEncodingBitRate, int outputFormat,
			int duration0_no_limit, long maxFileSize, boolean setCaptureRate) {
		return startRecording(cameramodeConfig, videoWidth, videoHeight,
				audioEncoder, audioSamplingRate, audioEncodingBitRate,
				audioChannels, videoEncoder, videoFrameRate,
				videoEncodingBitRate, outputFormat, duration0_no_limit,
				maxFileSize, setCaptureRate, true);
	}

	/**
	 * Returns true once the recorder has started. Failures go through onError, which also finishes
	 * the activity.
	 */
	@SuppressLint({ "Wakelock", "NewApi" })
	private boolean startRecording(int cameramodeConfig, int videoWidth,
			int videoHeight, int audioEncoder, int audioSamplingRate,
			int audioEncodingBitRate, int audioChannels, int videoEncoder,
			double videoFrameRate, int videoEncodingBitRate, int outputFormat,
			int duration0_no_limit, long maxFileSize, boolean setCaptureRate,
			boolean retry) {
		Utils.AdvLog.d(LOGTAG, "START recording! profileType: " + cameramodeConfig
				+ " width: " + videoWidth + " height: " + videoHeight);
		destroyRecorder();
		mCorneredFrameLayout.setRecording(true);

		mRecorder = new MediaRecorder();
		mRecorder.setOnErrorListener(this);
		// Device limits override the requested container and encoder pair before anything else
		// reads them.
		if (PhoneUtils.isOnlyH264()) {
			outputFormat = MediaRecorder.OutputFormat.MPEG_4;
			videoEncoder = MediaRecorder.VideoEncoder.H264;
		} else if (PhoneUtils.isOnlyH263()) {
			outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
			videoEncoder = MediaRecorder.VideoEncoder.H263;
		}
		// For low-quality requests on some devices, profile 0 replaces the manual settings.
		// Because 0 is greater than -1, the profile branch below is then taken, and the -1 fields
		// skip the optional setters.
		if (PhoneUtils.isLow(videoWidth, videoHeight, cameramodeConfig)
				&& PhoneUtils.useProfileZeroForLow()) {
			cameramodeConfig = 0;
			videoWidth = -1;
			videoHeight = -1;
			videoEncoder = -1;
			videoEncodingBitRate = -1;
			videoFrameRate = -1;
		}
		// The output file is created before the camera checks, so mFileName is set even when this
		// method fails.
		mFileName = Utils.SDCard.createFile(outputFormat);
		Activity activity = getActivity();
		boolean returnValue;
		if (activity == null || mCameraUtils.getCamera() == null
				|| mCameraUtils.getCameraId() <= -1) {
			Utils.showDebugToast(getActivity(),
					"Unable to open/reopen camera");
			onError(mRecorder, 12, 34);
			returnValue = false;
		} else {
			Boolean wasFlashOn = mCameraUtils.isFlashOn();
			if (!Settings.isUseCameraPreviewForRecording()) {
				mCameraUtils.getCamera().stopPreview();
			}
			// Camera.unlock must come before MediaRecorder.setCamera, so the recorder can take
			// over the camera this process has open.
			mCameraUtils.getCamera().lock();
			mCameraUtils.getCamera().unlock();
			mRecorder.setCamera(mCameraUtils.getCamera());
			// MediaRecorder needs its sources set before setProfile or setOutputFormat.
			mRecorder.setAudioSource(Settings.getAudioSource());
			mRecorder.setVideoSource(Settings.getVideoSource());
			CameraResolution cameraResolution = null;
			// A non-negative value selects a CamcorderProfile, which sets format, size, encoders
			// and rates together. For example, -1 with 1280x720 takes the manual branch and sets
			// format and size here, and the encoders later.
			if (cameramodeConfig > -1) {
				CamcorderProfile camcorderProfile;
				// Per-camera profile lookup exists only from Gingerbread onward; older releases
				// use the default camera's profile.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					camcorderProfile = CamcorderProfile.get(cameramodeConfig);
				} else {
					camcorderProfile = CamcorderProfile.get(
							mCameraUtils.getCameraId(), cameramodeConfig);
				}
				cameraResolution = CameraResolution.fromCamcorderProfile(
						cameramodeConfig, camcorderProfile);
				mRecorder.setProfile(camcorderProfile);
			} else {
				if (videoWidth <= 0 || videoHeight <= 0) {
					Utils.showDebugToast(getActivity(),
							"Invalid parameters");
					return false;
				}
				int newWidth;
				int newHeight;
				// Low requests on devices flagged for it, or any front-camera request on devices
				// flagged for that, are forced to 320x240 whatever size was asked for.
				if ((PhoneUtils.isLow(videoWidth, videoHeight,
						cameramodeConfig) && PhoneUtils.use320ForLowAlways())
						|| (mCameraUtils.isFrontCamera() && PhoneUtils
								.use320ForLowFrontOnly())) {
					newWidth = 320;
					newHeight = 240;
				} else {
					newWidth = videoWidth;
					newHeight = videoHeight;
				}

				cameraResolution = CameraResolution.fromVideoSize(newWidth,
						newHeight);
				mRecorder.setOutputFormat(outputFormat);
				mRecorder.setVideoSize(newWidth, newHeight);
			}
			// Each optional value is applied only when positive and is mirrored into
			// cameraResolution. In profile mode these calls override the profile's values.
			if (audioSamplingRate > 0) {
				mRecorder.setAudioSamplingRate(audioSamplingRate);
				cameraResolution.setAudioSampleRate(audioSamplingRate);
			}
			if (audioEncodingBitRate > 0) {
				mRecorder.setAudioEncodingBitRate(audioEncodingBitRate);
				cameraResolution.setAudioBitRate(audioEncodingBitRate);
			}
			// The frame rate is skipped only for low requests on devices flagged not to set it.
			// The requested rate is first mapped to one the camera reports, and the same value
			// becomes the capture rate when asked.
			if ((!PhoneUtils.isLow(videoWidth, videoHeight, cameramodeConfig) || !PhoneUtils
					.dontSetLowFramerate()) && videoFrameRate > 0) {
				int frameRate = mCameraUtils
						.getSupportedFps((float) videoFrameRate);
				mRecorder.setVideoFrameRate(frameRate);
				cameraResolution.setVideoFrameRate(frameRate);
				if (setCaptureRate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mRecorder.setCaptureRate(frameRate);
				}
			}
			if (videoEncodingBitRate > 0) {
				mRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
				cameraResolution.setVideoBitRate(videoEncodingBitRate);
			}
			if (audioChannels > 0) {
				mRecorder.setAudioChannels(audioChannels);
			}
			// Encoders are set explicitly only in manual mode, where the profile has not already
			// chosen them. MediaRecorder accepts them only after setOutputFormat.
			if (cameramodeConfig < 0) {
				mRecorder.setAudioEncoder(audioEncoder);
				mRecorder.setVideoEncoder(videoEncoder);
			}
			// These record the requested values even in profile mode, including the -1 values from
			// the low-profile substitution.
			cameraResolution.setAudioEncoder(audioEncoder);
			cameraResolution.setDuration(duration0_no_limit);
			cameraResolution.setOutputFormat(outputFormat);
			cameraResolution.setVideoEncoder(videoEncoder);

			// Zero or negative means no limit. Reaching a set limit raises onInfo, which stops the
			// recording.
			if (maxFileSize > 0) {
				mRecorder.setMaxFileSize(maxFileSize);
			}
			if (duration0_no_limit > 0) {
				mRecorder.setMaxDuration(duration0_no_limit);
			}
			mRecorder.setOutputFile(mFileName);
			mRecorder.setOnInfoListener(this);
			// When recording does not reuse the camera preview, the surface view's preview is
			// stopped and the recorder draws onto the same surface.
			if (!Settings.isUseCameraPreviewForRecording()) {
				mCameraSurfaceView.stopPreview();
				mRecorder.setPreviewDisplay(mCameraSurfaceView.getHolder()
						.getSurface());
			}

			// The hint is the computed display orientation unless the device fixes orientation for
			// this quality level, in which case 0 is written.
			if (PhoneUtils.isLow(videoWidth, videoHeight, cameramodeConfig)) {
				if (PhoneUtils.getLowFixedOrientation() == null) {
					mRecorder.setOrientationHint(mCameraUtils
							.getCameraDisplayOrientation(activity, false));
				} else {
					mRecorder.setOrientationHint(0);
				}
			} else {
				if (PhoneUtils.getHighFixedOrientation() == null) {
					mRecorder.setOrientationHint(mCameraUtils
							.getCameraDisplayOrientation(activity, false));
				} else {
					mRecorder.setOrientationHint(0);
				}
			}

			try {
				// Any earlier lock is released first, so only one screen-bright lock is held.
				// ON_AFTER_RELEASE keeps the screen on briefly after release.
				if (mWakeLock != null) {
					try {
						mWakeLock.release();
					} catch (Throwable t) {
					}
				}
				PowerManager pm = (PowerManager) getActivity()
						.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm
						.newWakeLock(
								PowerManager.SCREEN_BRIGHT_WAKE_LOCK
										| PowerManager.ON_AFTER_RELEASE,
								WAKE_LOCK_TAG);
				mWakeLock.acquire();

				// prepare must follow all configuration; start then begins writing to mFileName.
				mRecorder.prepare();
				mRecorder.start();
				// The flash state read before the camera went to the recorder is reapplied after
				// start. A failure here is only logged and does not fail the recording.
				if (wasFlashOn != null) {
					try {
						mCameraUtils.toggleFlash(wasFlashOn);
					} catch (Throwable e) {
						Utils.AdvLog.e(LOGTAG,
								"Error setting flash to " + wasFlashOn, e);
					}
				}
				returnValue = true;
			} catch (Throwable e) {
				Utils.showDebugToast(getActivity(),
						"Error starting encoding" + e.getMessage());
				Utils.AdvLog.e(LOGTAG, "Error starting encoding", e);
				onError(mRecorder, 12, 34);
				returnValue = false;
			}
		}
		return returnValue;
	}

	/**
	 * Returns the recorded path, or null when stopping the recorder failed. The camera id and
	 * flash state are stored so a later startCamera can reopen the same camera before it is freed.
	 */
	public String stopRecording() {
		Utils.AdvLog.d(LOGTAG, "STOP recording, filename = " + mFileName + " !");
		mCorneredFrameLayout.setRecording(false);
		if (destroyRecorder()) {
			Utils.AdvLog.i(LOGTAG, "Cleaning filename");
			mFileName = null;
		}
		if (mCameraUtils != null) {
			savedCameraId = mCameraUtils.getCameraId();
			savedFlashOn = mCameraUtils.isFlashOn();
			try {
				mCameraUtils.stopPreviewAndFreeCamera();
			} catch (Throwable t) {
			}
		}
		if (mWakeLock != null) {
			try {
				mWakeLock.release();
			} catch (Throwable t) {
			}
		}
		mWakeLock = null;
		return mFileName;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The surface view is detached from the camera before the camera is freed.
		mCameraSurfaceView.switchCamera(null);
		if (mCameraUtils != null)
			mCameraUtils.stopPreviewAndFreeCamera();
		destroyRecorder();
		destroyPlayer();
	}

	/**
	 * Only duration and size limits are handled, and both ask the activity to stop. onPause calls
	 * this with a null recorder.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			RecordingActivity ra = (RecordingActivity) getActivity();
			if (ra != null) {
				Utils.AdvLog.d(LOGTAG, "Max duration reached. Stopping recording.");
				ra.onRecord(null); // stop recording!
			}
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		try {
			Activity activity = getActivity();
			if (activity instanceof RecordingActivity) {
				((RecordingActivity) activity).stopRecording(true);
			}
			stopRecording();
		} catch (Throwable t) {
		}
		Utils.AdvLog.e(LOGTAG, "Error encoding " + what);
		Activity activity = getActivity();
		if (activity != null) {
			Utils.showDebugToast(getActivity(), "Error encoding " + what);
			Intent intent = new Intent();
			// Appending the current time gives each error result intent distinct data.
			intent.setData(Uri.parse("msgpvid://viderror"
					+ System.currentTimeMillis()));
			intent.putExtra(RecordingActivity.EXTRA_ERROR, "Error encoding, what="+what+", extra="+extra);
			activity.setResult(Activity.RESULT_CANCELED, intent);
			// only closes if the activity is still running
			activity.finish();
		}
	}

	/**
	 * On a successful switch, updates the surface, saved id, display orientation and flash
	 * control. The return value is the current front-camera state, even when the switch failed.
	 */
	public boolean switchCamera() {
		RecordingActivity ra = (RecordingActivity) getActivity();
		if (ra != null && mCameraUtils.switchCamera()) {
			mCameraSurfaceView.switchCamera(mCameraUtils.getCamera());
			savedCameraId = mCameraUtils.getCameraId();
			CameraUtils.setCameraDisplayOrientation(ra,
					mCameraUtils.getCameraId(), mCameraUtils.getCamera());
			ra.setControlFlash(mCameraUtils.isFlashOn());
		}
		return mCameraUtils.isFrontCamera();
	}

	public void toggleFlash(boolean haveFlash) {
		mCameraUtils.toggleFlash(haveFlash);
	}

	public int getCurrentCameraOrientation(boolean canForceOrientation) {
		return mCameraUtils.getCameraDisplayOrientation(getActivity(),
				canForceOrientation);
	}

	/**
	 * Three results: false before any camera is set up, null when only one camera exists,
	 * otherwise whether the current camera is front-facing.
	 */
	public Boolean isFrontCamera() {
		if (mCameraUtils == null) {
			return false;
		}
		return CameraUtils.numberOfCameras > 1 ? mCameraUtils.isFrontCamera()
				: null;
	}

	public Boolean isFlashOn() {
		if (mCameraUtils == null) {
			return false;
		}
		return mCameraUtils.isFlashOn();
	}

	private MediaPlayer mPlayer;
	private PreviewUpdateRunnable mPreviewUpdateRunnable;

	/**
	 * Each step has its own try, so release and nulling always happen even if stop or reset
	 * throws.
	 */
	public void destroyPlayer() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (Throwable e) {
			}
			try {
				mPlayer.setDisplay(null);
			} catch (Throwable e) {
			}
			try {
				mPlayer.reset();
			} catch (Throwable e) {
			}
			try {
				mPlayer.release();
			} catch (Throwable e) {
			}
			mPlayer = null;
		}
	}

	public int openPreviewFromFile(String mFileName) {
		this.mFileName = mFileName;
		return openPreview();
	}

	/**
	 * Returns the file's duration in milliseconds, or -1 when there is no file or prepare fails.
	 * Camera and recorder are freed first because playback uses the same surface.
	 */
	public int openPreview() {
		int result = -1;
		if (mCameraUtils != null) {
			mCameraUtils.stopPreviewAndFreeCamera();
		}
		destroyRecorder();
		destroyPlayer();
		if (mFileName == null) {
			Utils.showDebugToast(getActivity(), "No file to play");
		} else {
			destroyPlayer();
			mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(mFileName);
				mPlayer.prepare();
			} catch (Throwable e) {
				Utils.AdvLog.e(LOGTAG, "Error opening " + mFileName, e);
				destroyPlayer();
			}
			if (mPlayer != null) {
				// On completion the full duration is reported as the seek position, so the
				// activity's position ends at the end before the play-finished call.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						RecordingActivity activity = (RecordingActivity) getActivity();
						if (activity != null) {
							activity.onSeek(mPlayer.getDuration(), false);
							activity.onPlayFinished(false);
						}
					}
				});
				mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						RecordingActivity ra = (RecordingActivity) getActivity();
						if (ra != null)
							ra.onPlayFinished(true);
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call the completion listener.
						return true;
					}
				});
				result = mPlayer.getDuration();
			}
		}
		return result;
	}

	public int getVideoWidth() {
		return mPlayer == null ? 0 : mPlayer.getVideoWidth();
	}

	public int getVideoHeight() {
		return mPlayer == null ? 0 : mPlayer.getVideoHeight();
	}

	public boolean startPreview() {
		boolean started = false;
		if (mPlayer != null) {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Clearing the old runnable's flag makes its pending post end the loop instead of
			// reposting alongside the new one.
			if (mPreviewUpdateRunnable != null)
				mPreviewUpdateRunnable.running = false;
			mPreviewUpdateRunnable = new PreviewUpdateRunnable(new Handler());
			mPlayer.setDisplay(mCameraSurfaceView.getHolder());
			mPlayer.start();
			// Called right after start, while isPlaying is true, so it reports the position and
			// schedules itself every 100 ms.
			mPreviewUpdateRunnable.run();
			started = true;
		}
		return started;
	}

	public void stopPreview() {
		if (mPreviewUpdateRunnable != null) {
			mPreviewUpdateRunnable.running = false;
			mPreviewUpdateRunnable = null;
		}
		destroyPlayer();
	}

	/**
	 * Toggles playback and returns true only when it paused. On resume the position loop is
	 * restarted because it ended when isPlaying turned false.
	 */
	public boolean pausePreview() {
		boolean pausing = false;
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				pausing = true;
			} else {
				mPlayer.start();
				if (mPreviewUpdateRunnable == null)
					mPreviewUpdateRunnable = new PreviewUpdateRunnable(
							new Handler());
				else
					mPreviewUpdateRunnable.running = true;
				mPreviewUpdateRunnable.run();
			}
		}
		return pausing;
	}

	public boolean seekPlayer(final long msec) {
		boolean seeking = false;
		if (mPlayer != null) {
			// Values above Integer.MAX_VALUE wrap when cast to int.
			mPlayer.seekTo((int) msec);
			seeking = true;
		}
		return seeking;
	}

	/**
	 * Clearing the file means a later openPreview reports no file. Passing a null flash keeps the
	 * reopened camera's own flash state.
	 */
	public void restartCameraPreview() {
		this.mFileName = null;
		startCamera(
				mCameraUtils == null ? -1 : mCameraUtils.getCameraId(),
				null);
	}

	/**
	 * Frees the camera, recorder and player, then builds a new CameraUtils. If opening succeeds
	 * with a valid id, it applies orientation, flash, size, autofocus and the surface. Returns the
	 * requested id, not the one finally opened.
	 */
	private int startCamera(int cameraId, Boolean flashOn) {
		if (mCameraUtils != null) {
			mCameraUtils.stopPreviewAndFreeCamera();
		}
		destroyRecorder();
		destroyPlayer();
		mCameraUtils = new CameraUtils(cameraId);
		if (mQuickShare && CameraUtils.numberOfCameras > 1
				&& !isFrontCamera()) {
			// In quick share mode the camera is switched at most once per camera until
			// switchCamera reports a front camera.
			for (int i = 0; i < CameraUtils.numberOfCameras; i++) {
				if (switchCamera()) {
					// is frontcamera
					break;
				}
			}
		}
		int cid = mCameraUtils.getCameraId();
		RecordingActivity ra = (RecordingActivity) getActivity();
		ra.setControlCamera(isFrontCamera());
		if (ra != null && mCameraUtils.safeCameraOpen(cid)) {
			if (cid > -1) {
				CameraUtils.setCameraDisplayOrientation(getActivity(),
						cid, mCameraUtils.getCamera());
				// A null flash state reads the camera's current state; a given state is applied to
				// the camera.
				if (flashOn == null)
					flashOn = mCameraUtils.isFlashOn();
				else
					mCameraUtils.toggleFlash(flashOn);
				ra.setControlFlash(flashOn);
				if (!mCameraUtils.setVideoSize(ra.getVideoWidth(),
						ra.getVideoHeight(), true)) {
					// If the camera cannot take the activity's video size, the global setting
					// stops reusing the camera preview, so startRecording then gives the recorder
					// the surface directly.
					Settings.setUseCameraPreviewForRecording(false);
				}
				mCameraUtils.setVideoAutofocus(true);
				mCameraSurfaceView.switchCamera(mCameraUtils.getCamera());
			}
		}
		return cameraId;
	}

	/**
	 * In quick share mode the camera is switched to the front camera when
	 * it is started.
	 */
	public void setQuickShareMode(boolean quickShare) {
		this.mQuickShare = quickShare;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public int getSeekTime() {
		return mPlayer == null ? -1 : mPlayer.getCurrentPosition();
	}

	/**
	 * Reports the playback position to the activity every 100 ms on the Handler's thread. A
	 * Handler built without arguments uses the looper of the thread that creates it.
	 */
	private class PreviewUpdateRunnable implements Runnable {
		private Handler mHandler;
		public boolean running = true;

		public PreviewUpdateRunnable(Handler handler) {
			mHandler = handler;
		}

		@Override
		public void run() {
			// The loop ends when running is cleared, the player is gone or playback pauses.
			// pausePreview and startPreview start it again.
			if (running && mPlayer != null && mPlayer.isPlaying()) {
				RecordingActivity ra = (RecordingActivity) getActivity();
				if (ra != null) {
					ra.onSeek(mPlayer.getCurrentPosition(), false);
				}
				mHandler.postDelayed(this, 100);
			}
		}
	}

	/**
	 * Elapsed time shown in the recording screen
	 */
	public void setElapsedTime(CharSequence elapsedTime, boolean recording) {
		// Before onCreateView has run, the layout is null and the call does nothing.
		if (mCorneredFrameLayout != null)
			mCorneredFrameLayout.setRecordingText(elapsedTime, recording);
	}
}
