package com.ixvoza.videorecorder.recording;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.zalvono.android.videotest.R;
import com.ixvoza.videorecorder.PhoneUtils;
import com.ixvoza.videorecorder.Settings;
import com.ixvoza.videorecorder.Utils;

import java.io.File;

/**
 * The video recorder's screen: the camera preview (PreviewFragment) under the controls
 * (ControlsFragment). Started for a result with MediaStore.ACTION_VIDEO_CAPTURE; the recorded
 * file comes back as the result's data, or EXTRA_ERROR when recording failed.
 * <p>
 * Extras: MediaStore.EXTRA_VIDEO_QUALITY (0 low, 1 high), "max_duration" (ms), "max_filesize"
 * (MB), "set_capture_rate", "quickshare" (record with the front camera and send when stopped).
 */
public class RecordingActivity extends FragmentActivity {

    private static final String LOGTAG = RecordingActivity.class.getName();

    /** Result extra: why the recording failed. */
    public static final String EXTRA_ERROR = "error";

    /** Showing the camera. */
    public static final int STATUS_CAMERA = 0;
    /** A recording is ready and paused in the player. */
    public static final int STATUS_PREVIEW = 1;
    /** The recording is playing. */
    public static final int STATUS_PLAYING = 2;
    /** Recording. */
    public static final int STATUS_RECORDING = 3;

    private static final String STATE_STATUS = "status";
    private static final String STATE_FILE = "file";
    private static final String STATE_SEEK = "seek";
    private static final String STATE_PLAYING = "playing";

    private PreviewFragment mPreviewFragment;
    private ControlsFragment mControlsFragment;
    private int mStatus = STATUS_CAMERA;
    private String mFileName;
    private int mSeekTime;
    private boolean mWasPlaying;
    private boolean mQuickShare;
    private boolean mHighQuality;
    private int mMaxDuration;
    private long mMaxFileSize;
    private boolean mSetCaptureRate;
    private Boolean mFrontCamera = Boolean.FALSE;
    private Boolean mFlashOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneUtils.checkPhone();
        readRequest(getIntent());
        setContentView(R.layout.recording_activity);

        if (savedInstanceState != null) {
            mStatus = savedInstanceState.getInt(STATE_STATUS, STATUS_CAMERA);
            mFileName = savedInstanceState.getString(STATE_FILE);
            mSeekTime = savedInstanceState.getInt(STATE_SEEK);
            mWasPlaying = savedInstanceState.getBoolean(STATE_PLAYING);
            if (mStatus == STATUS_RECORDING || mFileName == null) {
                mStatus = STATUS_CAMERA;
            }
            mPreviewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.preview_fragment);
            mControlsFragment = (ControlsFragment) getSupportFragmentManager().findFragmentById(R.id.controls_fragment);
        }
        if (mPreviewFragment == null || mControlsFragment == null) {
            mPreviewFragment = new PreviewFragment();
            mControlsFragment = new ControlsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preview_fragment, mPreviewFragment)
                    .replace(R.id.controls_fragment, mControlsFragment)
                    .commitNow();
        }
        mPreviewFragment.setQuickShareMode(mQuickShare);
        if (mStatus != STATUS_CAMERA) {
            int duration = mPreviewFragment.openPreviewFromFile(mFileName);
            mControlsFragment.onOpenPreview(duration);
            mControlsFragment.showPlayerLayout(false, mQuickShare);
        } else {
            mControlsFragment.showRecorderLayout(false);
        }
    }

    private void readRequest(Intent intent) {
        mHighQuality = intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1) != 0;
        mQuickShare = intent.getBooleanExtra("quickshare", false);
        mSetCaptureRate = intent.getBooleanExtra("set_capture_rate", false);
        mMaxDuration = intent.getIntExtra("max_duration",
                mQuickShare ? Settings.getDefaultQuickshareMaxDuration() : Settings.getMaxDuration());
        int maxFileSizeMb = intent.getIntExtra("max_filesize", 0);
        mMaxFileSize = maxFileSizeMb > 0 ? maxFileSizeMb * 1024L * 1024L : Settings.getMaxFileSize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STATUS, mStatus);
        outState.putString(STATE_FILE, mFileName);
        outState.putInt(STATE_SEEK, mPreviewFragment.isPlaying() ? mPreviewFragment.getSeekTime() : mSeekTime);
        outState.putBoolean(STATE_PLAYING, mPreviewFragment.isPlaying());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mControlsFragment != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            mControlsFragment.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /** 0 camera, 1 recording ready, 2 playing it, 3 recording. */
    public int getStatus() {
        return mStatus;
    }

    public boolean isQuickShare() {
        return mQuickShare;
    }

    /** null when the phone has a single camera. */
    public Boolean isFrontCamera() {
        return mFrontCamera;
    }

    /** null when the camera has no flash. */
    public Boolean isFlashOn() {
        return mFlashOn;
    }

    public void setControlCamera(Boolean isFrontCamera) {
        mFrontCamera = isFrontCamera;
        if (mControlsFragment != null) {
            mControlsFragment.switchCamera(isFrontCamera);
        }
    }

    public void setControlFlash(Boolean isFlashOn) {
        mFlashOn = isFlashOn;
        if (mControlsFragment != null) {
            mControlsFragment.switchFlash(isFlashOn);
        }
    }

    public int getVideoWidth() {
        return mHighQuality ? Settings.getHighVideoWidth() : Settings.getLowVideoWidth();
    }

    public int getVideoHeight() {
        return mHighQuality ? Settings.getHighVideoHeight() : Settings.getLowVideoHeight();
    }

    public int getSeekTime() {
        return mSeekTime;
    }

    public boolean getWasPlaying() {
        return mWasPlaying;
    }

    public void setPreviewElapsedTime(CharSequence text, boolean blink) {
        if (mPreviewFragment != null) {
            mPreviewFragment.setElapsedTime(text, blink);
        }
    }

    /** The player's position changed (fromUser: the seek bar was moved, so the player follows). */
    public void onSeek(int seekTime, boolean fromUser) {
        mSeekTime = seekTime;
        if (fromUser) {
            mPreviewFragment.seekPlayer(seekTime);
        } else {
            mControlsFragment.onSeekUpdate(seekTime);
        }
    }

    /** Playback ended (error: the file could not be played). */
    public void onPlayFinished(boolean error) {
        mStatus = STATUS_PREVIEW;
        mWasPlaying = false;
        mControlsFragment.stopPreview();
        if (error) {
            Utils.showDebugToast(this, "Error playing " + mFileName);
        }
    }

    /** The record button: starts a recording, or stops the one running. */
    public void onRecord(View view) {
        if (mStatus == STATUS_RECORDING) {
            stopRecording(false);
        } else if (mStatus == STATUS_CAMERA) {
            startRecording();
        }
    }

    private void startRecording() {
        int outputFormat = mHighQuality ? Settings.getHighOutputFormat() : Settings.getLowOutputFormat();
        boolean started = mPreviewFragment.startRecording(-1, getVideoWidth(), getVideoHeight(),
                Settings.getAudioEncoder(), Settings.getAudioSampleRate(), Settings.getAudioBitRate(),
                1,
                mHighQuality ? Settings.getHighVideoEncoder() : Settings.getLowVideoEncoder(),
                mHighQuality ? Settings.getHighResFps() : Settings.getLowResFps(),
                mHighQuality ? Settings.getHighVideoBitRate() : Settings.getLowVideoBitRate(),
                outputFormat, mMaxDuration, mMaxFileSize, mSetCaptureRate);
        if (started) {
            mStatus = STATUS_RECORDING;
            mFileName = mPreviewFragment.getFileName();
            if (mMaxDuration > 0) {
                mControlsFragment.onStartRecording(mMaxDuration);
            } else {
                mControlsFragment.onStartRecording(mFileName, (int) mMaxFileSize);
            }
        }
    }

    /**
     * Stops the recording. With error, nothing is kept; otherwise the recording opens in the
     * player, or is sent at once in quick share.
     */
    public void stopRecording(boolean error) {
        if (mStatus != STATUS_RECORDING) {
            return;
        }
        mControlsFragment.onStopRecording();
        String fileName = mFileName;
        mPreviewFragment.stopRecording();
        mStatus = STATUS_CAMERA;
        if (error || fileName == null) {
            return;
        }
        mFileName = fileName;
        if (mQuickShare) {
            returnRecording();
            return;
        }
        int duration = mPreviewFragment.openPreviewFromFile(fileName);
        mStatus = STATUS_PREVIEW;
        mSeekTime = 0;
        mControlsFragment.onOpenPreview(duration);
        mControlsFragment.showPlayerLayout(true, false);
    }

    /** The play button: plays or pauses the recording. */
    public void onPlay(View view) {
        if (mStatus == STATUS_PLAYING) {
            mPreviewFragment.pausePreview();
            mControlsFragment.pausePreview(true);
            mStatus = STATUS_PREVIEW;
        } else if (mStatus == STATUS_PREVIEW) {
            if (!mPreviewFragment.isPlaying() && mPreviewFragment.getSeekTime() < 0) {
                mPreviewFragment.openPreviewFromFile(mFileName);
                mPreviewFragment.seekPlayer(mSeekTime);
            }
            if (mPreviewFragment.startPreview()) {
                mStatus = STATUS_PLAYING;
                mWasPlaying = true;
                mControlsFragment.startPreview();
            }
        }
    }

    /** The new-video button: drops the recording and shows the camera again. */
    public void onNewVideo(View view) {
        mPreviewFragment.stopPreview();
        deleteRecording();
        mStatus = STATUS_CAMERA;
        mControlsFragment.showRecorderLayout(true);
        mPreviewFragment.restartCameraPreview();
    }

    /** The use (send) button: returns the recording. */
    public void onUse(View view) {
        mPreviewFragment.stopPreview();
        returnRecording();
    }

    /** The switch-camera button. */
    public void onSwitchCamera(View view) {
        setControlCamera(mPreviewFragment.switchCamera());
    }

    /** The flash button. */
    public void onFlash(View view) {
        Boolean on = mPreviewFragment.isFlashOn();
        if (on != null) {
            mPreviewFragment.toggleFlash(!on);
            setControlFlash(!on);
        }
    }

    /** The close button: leaves without a recording. */
    public void onClose(View view) {
        if (mStatus == STATUS_RECORDING) {
            stopRecording(true);
        }
        mPreviewFragment.stopPreview();
        deleteRecording();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        onClose(null);
    }

    private void returnRecording() {
        Intent data = new Intent();
        data.setData(Uri.fromFile(new File(mFileName)));
        data.putExtra("quickshare", mQuickShare);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void deleteRecording() {
        if (mFileName != null) {
            new File(mFileName).delete();
            mFileName = null;
        }
    }
}
