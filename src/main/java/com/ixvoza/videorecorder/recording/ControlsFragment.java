/*
 * Drives the on-screen controls of a recording screen: it switches between a recorder layout and a
 * player layout, shows recording progress either as a countdown against a maximum duration or by
 * polling the output file's size, and hides playback controls after a period with no touch. It
 * talks to its host by casting getActivity() to RecordingActivity for seeking, camera and flash
 * state, quick-share mode and the elapsed-time display. The shared flags mAreControlsVisible and
 * mOnlyPlay tie together the touch handler, the delayed dismiss runnable and the animation
 * listeners that set visibility. Views, animations and the handler are created in onCreateView, so
 * public methods that lack null checks need it to have run first.
 */
package com.ixvoza.videorecorder.recording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zalvono.android.videotest.R;
import com.ixvoza.videorecorder.Utils;
import com.ixvoza.videorecorder.Utils.AdvLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ControlsFragment extends Fragment {
	private static final String LOGTAG = ControlsFragment.class.getName();
	/**
	 * Milliseconds that player controls stay up with no touch; the timer is armed when the player
	 * layout is shown and re-armed on each touch while the controls are visible.
	 */
	private static final long CONTROLS_TIMEOUT = 2000;
	
	/**
	 * Countdown for duration-limited recording; cancelled by onStopRecording and onDestroyView.
	 */
	private CountDownTimer mCountdownTimer;
    /**
     * File-size poller for size-limited recording; clearing its running flag is the only way it
     * stops.
     */
    private ElapsedTimeRunnable mElapsedTimeRunnable;
	/**
	 * Once set, setCameraSwitchVisibility forces GONE for every later request, so the switch
	 * button never comes back.
	 */
	private boolean mIsSingleCamera;
	/**
	 * Uptime when size-limited recording started; ElapsedTimeRunnable subtracts it from the
	 * current uptime.
	 */
	private long mElapsedTimeStartTime;
	private View mControlsContainer;
	private View mRecordLayout;
	private FrameLayout mPlayerLayout;
	private View mPlayerButtons;
	private View mCloseBtn;
	private SeekBar mSeekBar;
	/**
	 * Pixel gap added below the bounds when the seek bar is placed in portrait by setBounds.
	 */
	private float mSeekBarMargin;
	private TextView mSeekBarProgressTimeText;
	private ImageButton mCameraSwitchButton;
	private ImageButton mCameraFlashButton;
	private ProgressButton mRecordButton;
	private TextView mRecordButtonText;
	private ImageButton mPlayButton;
	private LinearLayout mUseButtonControl;
	private TextView mUseButtonControlText;
	private View mNewButtonControl;
	private View mNewButton;
	private View mNewButtonText;
	/**
	 * True when the player was shown with hideButtons; listeners and dismiss/summon then leave the
	 * new-video and close buttons alone.
	 */
	private boolean mOnlyPlay;
	/**
	 * Whether player controls are on screen; read by the dismiss runnable and onTouch to choose
	 * between re-arming the timer and summoning.
	 */
	private boolean mAreControlsVisible;
	private Handler mHandler;
	private Animation mRecorderLayoutInAnimation;
	private Animation mRecorderLayoutOutAnimation;
	private Animation mPlayerLayoutInAnimation;
	private Animation mPlayerLayoutOutAnimation;
	private Animation mPlayerSeekbarFadeInAnimation;
	private Animation mPlayerSeekbarFadeOutAnimation;
	private Animation mPlayerProgressTimeInAnimation;
	private Animation mPlayerProgressTimeOutAnimation;
	private Animation mPlayerControlsInAnimation;
	private Animation mPlayerControlsOutAnimation;
	private Animation mUseControlDeflateAnimation;
	private Animation mUseControlInflateAnimation;
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	private Animation mCloseBtnFadeOutAnimation;
	private Animation mCloseBtnFadeInAnimation;
	
	private Runnable mDismissControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag check matters because showRecorderLayout clears the flag without removing
			// an already posted runnable, so a late run must do nothing.
			if (mAreControlsVisible) {
				dismissControls();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.controls_fragment, container, false);
		
		mControlsContainer = view.findViewById(R.id.controls_container);
		mRecordLayout = view.findViewById(R.id.record_control);
		mPlayerLayout = (FrameLayout) view.findViewById(R.id.player_control);
		mPlayerButtons = view.findViewById(R.id.player_buttons);
		mCloseBtn = view.findViewById(R.id.camera_close_btn);
		mSeekBarProgressTimeText = (TextView) view.findViewById(R.id.seekBar_progress_time_text);
		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// While dragging, the time text shows the formatted position; every user-driven change and
		// the final release both call onSeek, so one drag yields many seeks plus a last one at
		// release.
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mSeekBarProgressTimeText.setVisibility(View.VISIBLE);
				// These animation fields are loaded by initAnimations further down; that works
				// because the listener only runs on a later touch.
				mSeekBarProgressTimeText.startAnimation(mPlayerProgressTimeInAnimation);
				mSeekBarProgressTimeText.setText(Utils.formatTime(seekBar.getProgress()));
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mSeekBarProgressTimeText.startAnimation(mPlayerProgressTimeOutAnimation);
				((RecordingActivity)getActivity()).onSeek(seekBar.getProgress(), true);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for programmatic setProgress from onOpenPreview and onSeekUpdate;
				// fromUser is then false, so only the text changes and playback position is not
				// fed back as a seek.
				mSeekBarProgressTimeText.setText(Utils.formatTime(progress));
				if (fromUser)
					((RecordingActivity)getActivity()).onSeek(seekBar.getProgress(), true);
			}
		});
		// getDimension converts the resource to pixels, matching the layout margins set in
		// setBounds.
		mSeekBarMargin = getResources().getDimension(R.dimen.seekBar_upper_margin);
		
		mCameraSwitchButton = (ImageButton) view.findViewById(R.id.camera_switch_btn);
		mRecordButton = (ProgressButton) view.findViewById(R.id.camera_record_btn);
		mRecordButtonText = (TextView) view.findViewById(R.id.camera_record_btn_text);
		mCameraFlashButton = (ImageButton) view.findViewById(R.id.camera_flash_btn);
		mPlayButton = (ImageButton) view.findViewById(R.id.camera_play_btn);
		mUseButtonControl = (LinearLayout) view.findViewById(R.id.camera_use_control);
		mUseButtonControlText = (TextView) view.findViewById(R.id.camera_use_btn_text);
		mNewButtonControl = view.findViewById(R.id.camera_newvideo_control);
		mNewButton = view.findViewById(R.id.camera_newvideo_btn);
		mNewButtonText = view.findViewById(R.id.camera_newvideo_btn_text);
		
		// Must run before any show, dismiss or summon call, since those start these animations.
		initAnimations();
		// Only a null result acts here: it hides the switch button and marks a single camera; a
		// true or false value leaves the button untouched.
		switchCamera(((RecordingActivity)getActivity()).isFrontCamera());
		switchFlash(((RecordingActivity)getActivity()).isFlashOn());
		
		// Bound to the thread running onCreateView; it carries only the dismiss-controls timer.
		mHandler = new Handler();
		return view;
	}

	/**
	 * Visibility changes ride on the listeners: "out" animations hide views in onAnimationEnd and
	 * "in" animations show them in onAnimationStart, so a view stays visible for the whole fade in
	 * either direction.
	 */
	private void initAnimations() {
		mRecorderLayoutInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.recorder_layout_in_animation);
		mRecorderLayoutOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.recorder_layout_out_animation);
		// After the recorder layout slides out it is removed from layout and the record button is
		// re-enabled.
		mRecorderLayoutOutAnimation.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				mRecordLayout.setVisibility(View.GONE);
				enableControlButtons(true);
			}
		});
		
		mPlayerLayoutInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_layout_in_animation);
		mPlayerLayoutOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_layout_out_animation);
		// Mirrors the recorder case: the player layout is removed only after its slide-out
		// finishes.
		mPlayerLayoutOutAnimation.setAnimationListener(new BaseAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				mPlayerLayout.setVisibility(View.GONE);
				enableControlButtons(true);
			}
		});

		mPlayerSeekbarFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_seekbar_fade_in_animation);
		mPlayerSeekbarFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_seekbar_fade_out_animation);
		mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_fade_in_animation);
		mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_fade_out_animation);
		mCloseBtnFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_controls_out_animation);
		mCloseBtnFadeOutAnimation.setAnimationListener(new BaseAnimationListener() { 
			public void onAnimationEnd(Animation animation) {
				mCloseBtn.setVisibility(View.GONE);
				super.onAnimationEnd(animation);
			};
		});
		mCloseBtnFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_controls_in_animation);
		mCloseBtnFadeInAnimation.setAnimationListener(new BaseAnimationListener() { 
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
				mCloseBtn.setVisibility(View.VISIBLE);
			};
		});
		
		mPlayerProgressTimeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_progress_fade_in_animation);
		mPlayerProgressTimeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_progress_fade_out_animation);
		// The time text goes GONE only when its fade-out ends, so it stays readable for the fade
		// started in onStopTrackingTouch.
		mPlayerProgressTimeOutAnimation.setAnimationListener(new BaseAnimationListener() {
            @Override
			public void onAnimationEnd(Animation animation) {
                mSeekBarProgressTimeText.setVisibility(View.GONE);
				super.onAnimationEnd(animation);
			}
        });
		
		mPlayerControlsInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_controls_in_animation);
		// Restores the views hidden by mPlayerControlsOutAnimation; the new-video and close
		// buttons only outside play-only mode. This animation is started on two views in
		// summonControls, so the listener is shared by both starts.
		mPlayerControlsInAnimation.setAnimationListener(new BaseAnimationListener() { 
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
				if (!mOnlyPlay) {
					mCloseBtn.setVisibility(View.VISIBLE);
					mNewButton.setVisibility(View.VISIBLE);
					mNewButtonText.setVisibility(View.VISIBLE);
				}
				mPlayButton.setVisibility(View.VISIBLE);
				mSeekBar.setVisibility(View.VISIBLE);
			}
		});
		mPlayerControlsOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.player_controls_out_animation);
		mPlayerControlsOutAnimation.setAnimationListener(new BaseAnimationListener() { 
			public void onAnimationEnd(Animation animation) {
				if (!mOnlyPlay) {
					mNewButton.setVisibility(View.GONE);
					mNewButtonText.setVisibility(View.INVISIBLE);
				}
				// The close button becomes INVISIBLE in either mode, which keeps its space in the
				// layout, while the play button and seek bar become GONE.
				mCloseBtn.setVisibility(View.INVISIBLE);
				mPlayButton.setVisibility(View.GONE);
				mSeekBar.setVisibility(View.GONE);
				super.onAnimationEnd(animation);
			};
		});
		// The use control shrinks while its text fades out with the shared fade animation; the
		// text is cleared only when the shrink ends.
		mUseControlDeflateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.use_btn_deflate_animation);
		mUseControlDeflateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mUseButtonControlText.startAnimation(mFadeOutAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mUseButtonControlText.setText("");
			}
		});
		mUseControlInflateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.use_btn_inflate_animation);
		mUseControlInflateAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The label is set at the start so it is present while it fades in alongside the
				// inflate.
				mUseButtonControlText.setText(getString(R.string.camera_use_btn_text));
				mUseButtonControlText.startAnimation(mFadeInAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}
	
	/**
	 * Stops both progress sources before the record button is released, so neither the countdown
	 * nor the poller touches it afterwards.
	 */
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		
		mCameraSwitchButton = null;
		mCameraFlashButton = null;
		mRecordButton = null;
		// Clearing the flag rather than removing callbacks means an already posted run still
		// executes once, then returns without reposting.
		if (mElapsedTimeRunnable != null)
			mElapsedTimeRunnable.running = false;
		mElapsedTimeRunnable = null;
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
		
		mRecordLayout = null;
		mPlayerLayout = null;
		mSeekBar = null;
	}

	/**
	 * Needs the views from onCreateView; once a null hides the button, mIsSingleCamera keeps it
	 * hidden.
	 */
	public void switchCamera(Boolean isFrontCamera) {
		if (mCameraSwitchButton != null && isFrontCamera == null) {
			setCameraSwitchVisibility(View.GONE);
			mIsSingleCamera = true;
		}
	}
	
	/**
	 * Null hides the flash button; otherwise it is shown at full alpha 255 when on and 76 (about
	 * 30%) when off. Older platforms use ImageView.setAlpha(int), newer ones setImageAlpha.
	 */
	@SuppressLint("NewApi")
	public void switchFlash(Boolean isFlashOn) {
		if (mCameraFlashButton != null) {
			if (isFlashOn == null) {
				setCameraFlashButtonVisibility(View.GONE);
			} else {
				setCameraFlashButtonVisibility(View.VISIBLE);
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	            	mCameraFlashButton.setAlpha(isFlashOn ? 255 : 76);
	            else
	            	mCameraFlashButton.setImageAlpha(isFlashOn ? 255 : 76);
			}
		}
	}
	
	/**
	 * The parent row is hidden only when both the flash and switch buttons are GONE; any other
	 * value is copied to the parent. Example: flash GONE with switch VISIBLE leaves the row
	 * visible. The switch button is dereferenced without a null check.
	 */
	private void setCameraFlashButtonVisibility(int visibility) {
		if (mCameraFlashButton != null) {
			mCameraFlashButton.setVisibility(visibility);
			if (visibility == View.GONE) {
				if (mCameraSwitchButton.getVisibility() == View.GONE)
					((View) mCameraFlashButton.getParent()).setVisibility(View.GONE);
			} else {
				((View) mCameraFlashButton.getParent()).setVisibility(visibility);
			}
		}
	}
	
	/**
	 * The single-camera override turns any request into GONE, so the VISIBLE calls from
	 * onStopRecording and showRecorderLayout cannot reveal it. Same rule for the parent row as for
	 * the flash button.
	 */
	private void setCameraSwitchVisibility(int visibility) {
		if (mIsSingleCamera)
			visibility = View.GONE;
		
		mCameraSwitchButton.setVisibility(visibility);
		if (visibility == View.GONE) {
			if (mCameraFlashButton.getVisibility() == View.GONE)
				((View) mCameraSwitchButton.getParent()).setVisibility(View.GONE);
		} else {
			((View) mCameraSwitchButton.getParent()).setVisibility(visibility);
		}
	}

	/**
	 * Duration-limited mode: the record button's progress range is the duration in milliseconds
	 * and the shown time counts down.
	 */
	@SuppressLint("DefaultLocale")
	public void onStartRecording(final int maxDuration) {
		setCameraSwitchVisibility(View.GONE);
		changeRecordButtonState(true);
		mRecordButton.setMaxProgress(maxDuration);

		// Minutes plus leftover seconds: 95000 ms gives toMinutes 1 and toSeconds 95 minus 60, so
		// "1:35".
		String time = String.format("%d:%02d", 
		        TimeUnit.MILLISECONDS.toMinutes(maxDuration),
		        TimeUnit.MILLISECONDS.toSeconds(maxDuration) - 
		        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(maxDuration)));
		setElapsedTime(time, false);
		
		// Ticks every 200 ms; progress is elapsed time, duration minus remaining. Example:
		// maxDuration 60000, 4800 remaining gives progress 55200, text "0:04" and blink true,
		// since blinking starts under 6000 ms left.
		mCountdownTimer = new CountDownTimer(maxDuration, 200) {
	        @SuppressLint("DefaultLocale")
			@Override
	        public void onTick(long millisUntilFinished) {
	        	mRecordButton.setProgress((int) (maxDuration - millisUntilFinished));
	    		String time = String.format("%d:%02d", 
	    		        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
	    		        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
	    		        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
	    		setElapsedTime(time, millisUntilFinished < 6000);
	        }

	        @Override
	        public void onFinish() {
	        	// Fills the progress and shows "0:00"; recording itself is not stopped here.
	        	mRecordButton.setProgress(maxDuration);
	    		setElapsedTime("0:00", false);
	        }
	     }.start();
	}
	
	/**
	 * Image level 0 means idle, 1 recording, 2 recording in quick-share; the label follows the
	 * same three cases. A host that is not RecordingActivity counts as not quick-share.
	 */
	private void changeRecordButtonState(boolean isRecording) {
		final Activity activity = getActivity();
		boolean quickshare = activity instanceof RecordingActivity ? ((RecordingActivity) activity).isQuickShare() : false;
        if (mRecordButton != null) {
        	mRecordButton.setImageLevel(isRecording ? quickshare ? 2 : 1 : 0);
        }
        if (mRecordButtonText != null) {
        	mRecordButtonText.setText(isRecording ? (quickshare ? R.string.send_button : R.string.camera_stop_btn_text) : R.string.camera_record_btn_text);
        }
	}

	/**
	 * Size-limited mode: the progress range is the byte limit and the shown time counts up from
	 * "00:00".
	 */
	public void onStartRecording(final String filename, final int maxFileSize) {
		setCameraSwitchVisibility(View.GONE);
		changeRecordButtonState(true);
		setElapsedTime("00:00", false);
		
		this.mElapsedTimeRunnable = new ElapsedTimeRunnable(new Handler(), filename, maxFileSize);
		mElapsedTimeStartTime = SystemClock.uptimeMillis();
		// The first tick runs synchronously here; it then reposts itself every 500 ms on a new
		// Handler bound to the calling thread.
		mElapsedTimeRunnable.run();
	}

	/**
	 * Ends whichever mode was started; a mode that never started is skipped by the null checks.
	 */
	public void onStopRecording() {
		setCameraSwitchVisibility(View.VISIBLE);
		changeRecordButtonState(false);

		if (mElapsedTimeRunnable != null)
			mElapsedTimeRunnable.running = false;
		
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
	}
	
	/**
	 * Marks controls visible and arms the dismiss timer; with animate, the recorder layout slides
	 * out and its listener removes it. Any exception, such as null views before onCreateView, is
	 * only logged.
	 */
	public void showPlayerLayout(boolean animate, boolean hideButtons) {
		try {
			mAreControlsVisible = true;
			mHandler.postDelayed(mDismissControlsRunnable, CONTROLS_TIMEOUT);
			mPlayerLayout.setVisibility(View.VISIBLE);
			if (animate) {
				mRecordLayout.startAnimation(mRecorderLayoutOutAnimation);
				mPlayerLayout.startAnimation(mPlayerLayoutInAnimation);
				mSeekBar.startAnimation(mPlayerSeekbarFadeInAnimation);
			} else {
				mRecordLayout.setVisibility(View.GONE);
			}
			setCameraSwitchVisibility(View.GONE);
			setCameraFlashButtonVisibility(View.GONE);
			// Stored for later dismiss, summon and listener calls, which read it to skip the
			// new-video and close buttons.
			mOnlyPlay = hideButtons;
			if (mOnlyPlay) {
				mPlayerButtons.setVisibility(View.GONE);
				mCloseBtn.setVisibility(View.GONE);
			} else {
				mPlayerButtons.setVisibility(View.VISIBLE);
				mCloseBtn.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			AdvLog.e(ControlsFragment.class.getName(), "", e);
		}
	}

	/**
	 * Resets progress to 0 of 0 and the time to "00:00". A dismiss runnable still pending from the
	 * player layout is not removed; the cleared flag makes it a no-op.
	 */
	public void showRecorderLayout(boolean animate) {
		try {
			mAreControlsVisible = false;
			mRecordLayout.setVisibility(View.VISIBLE);
			if (animate) {
				mRecordLayout.startAnimation(mRecorderLayoutInAnimation);
				mPlayerLayout.startAnimation(mPlayerLayoutOutAnimation);
				mSeekBar.startAnimation(mPlayerSeekbarFadeOutAnimation);
			} else {
				mPlayerLayout.setVisibility(View.GONE);
				mSeekBar.setVisibility(View.GONE);
			}
			setCameraSwitchVisibility(View.VISIBLE);
			setCameraFlashButtonVisibility(View.VISIBLE);
			setElapsedTime("00:00", false);
			mRecordButton.setMaxProgress(0);
			mRecordButton.setProgress(0);
		} catch (Exception e) {
			AdvLog.e(ControlsFragment.class.getName(), "", e);
		}
	}
	
	/**
	 * The seek bar range is 0 to duration, the same unit used by onSeekUpdate and passed to
	 * onSeek; the reset to 0 updates only the time text.
	 */
	public void onOpenPreview(int duration) {
		mSeekBar.setMax(duration);
		mSeekBar.setProgress(0);
	}

	public void startPreview() {
		// Image level 1 shows the playing state; stopPreview and pausePreview set level 0.
		mPlayButton.setImageLevel(1);
	}

	public void stopPreview() {
		mPlayButton.setImageLevel(0);
	}

	public void onPreviewProgressUpdate(int currentPosition) {
	}

	public void pausePreview(boolean pause) {
		mPlayButton.setImageLevel(0);
	}

	public void onSeekUpdate(int seekTime) {
		// Programmatic, so onProgressChanged sees fromUser false and does not seek back.
		mSeekBar.setProgress(seekTime);
	}

	/**
	 * Every touch cancels the pending dismiss; while the player layout is visible, shown controls
	 * get a fresh timeout and hidden ones are summoned. Summoning posts no timer, so summoned
	 * controls stay until the next touch re-arms it. Returns false so the event is not consumed.
	 */
	public boolean onTouch(MotionEvent event) {
		mHandler.removeCallbacks(mDismissControlsRunnable);
		if (mPlayerLayout.getVisibility() == View.VISIBLE) {
			if (mAreControlsVisible)
				mHandler.postDelayed(mDismissControlsRunnable, CONTROLS_TIMEOUT);
			else
				summonControls();
		}
		return false;
	}
	
	/**
	 * The same out animation object is started on the player buttons and the close button's
	 * parent; its end listener then hides the individual buttons. Exceptions are swallowed.
	 */
	private void dismissControls() {
		AdvLog.d(LOGTAG, "Dismissing Controls!");
		try {
			mAreControlsVisible = false;
			mHandler.removeCallbacks(mDismissControlsRunnable);
	        mPlayerButtons.startAnimation(mPlayerControlsOutAnimation);
	        ((View) mCloseBtn.getParent()).startAnimation(mPlayerControlsOutAnimation);
	        mPlayButton.startAnimation(mFadeOutAnimation);
	        mSeekBar.startAnimation(mPlayerSeekbarFadeOutAnimation);
			if (!mOnlyPlay) {
				mNewButtonControl.startAnimation(mFadeOutAnimation);
				mUseButtonControl.startAnimation(mUseControlDeflateAnimation);
				mCloseBtn.startAnimation(mFadeOutAnimation);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reverse of dismissControls; the in-animation's start listener makes the hidden buttons
	 * visible again before they fade in.
	 */
	private void summonControls() {
		AdvLog.d(LOGTAG, "Summoning Controls!");
		try {
			mAreControlsVisible = true;
			mPlayerButtons.startAnimation(mPlayerControlsInAnimation);
			((View) mCloseBtn.getParent()).startAnimation(mPlayerControlsInAnimation);
			mPlayButton.startAnimation(mFadeInAnimation);
			mSeekBar.startAnimation(mPlayerSeekbarFadeInAnimation);
			if (!mOnlyPlay) {
				mNewButtonControl.startAnimation(mFadeInAnimation);
				mUseButtonControl.startAnimation(mUseControlInflateAnimation);
				mCloseBtn.startAnimation(mFadeInAnimation);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space so the layout does not shift.
	 */
	public void showRecordButton(boolean value) {
        if (mRecordButton != null) {
            mRecordButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
        if (mRecordButtonText != null) {
            mRecordButtonText.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
	}

	public void enableRecordButton(boolean value) {
		// Enabling or disabling always shows the button and its label first.
		showRecordButton(true);
        if (mRecordButton != null) {
        	mRecordButton.setEnabled(value);
        }
	}
	
	/**
	 * Only the record button's enabled state changes; called with true when either layout's
	 * slide-out ends.
	 */
	public void enableControlButtons(boolean value) {
        if (mRecordButton != null) {
        	mRecordButton.setEnabled(value);
        }
	}
	
	public void setElapsedTime(CharSequence text, boolean blink) {
		// Display is delegated to the host; with no host or a different activity type,
		// getActivity() fails the instanceof check and nothing happens.
		final Activity activity = getActivity();
		if (activity instanceof RecordingActivity) {
			((RecordingActivity) activity).setPreviewElapsedTime(text, blink);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Insets the controls container symmetrically: top and bottom padding equal bounds.top in
	 * landscape, left and right padding equal bounds.left in portrait, then places the play
	 * button, seek bar and time text relative to the bounds.
	 */
	public void setBounds(RectF bounds) {
		if (mControlsContainer != null) {
			boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isLandscape)
				mControlsContainer.setPadding(mControlsContainer.getPaddingLeft(), Math.round(bounds.top),
                    mControlsContainer.getPaddingRight(), Math.round(bounds.top));
            else
            	mControlsContainer.setPadding(Math.round(bounds.left), mControlsContainer.getPaddingTop(),
                    Math.round(bounds.left), mControlsContainer.getPaddingBottom());
			
			if (mPlayButton != null) {
				ViewGroup.LayoutParams vglp = mPlayButton.getLayoutParams();
				if (vglp instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)vglp;
					lp.gravity = Gravity.LEFT|Gravity.TOP;
                    // Margins subtract the container padding just set, so the play button covers
                    // bounds exactly. Example in portrait: bounds.left 40 gives left padding 40
                    // and leftMargin 0.
                    lp.leftMargin = Math.round(bounds.left) - mControlsContainer.getPaddingLeft();
                    lp.topMargin = Math.round(bounds.top) - mControlsContainer.getPaddingTop();
                    lp.width = Math.round(bounds.width());
                    lp.height = Math.round(bounds.height());
                    mPlayButton.requestLayout();
				}
			}
			
			if (mSeekBar != null) {
				ViewGroup.LayoutParams vglp = mSeekBar.getLayoutParams();
				if (vglp instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)vglp;
					// In landscape the bar is as long as bounds is tall and centred across its
					// width. Example: left 100, width 800, height 600 gives width 600 and
					// leftMargin 200. In portrait it sits mSeekBarMargin below bounds.bottom.
					if (isLandscape) {
						lp.width = Math.round(bounds.height());
						lp.topMargin = Math.round(bounds.height()-bounds.top);
						lp.leftMargin = Math.round(bounds.left+(bounds.width() - bounds.height())/2);
					} else {
	                    lp.topMargin = Math.round(bounds.bottom - mControlsContainer.getPaddingTop() + mSeekBarMargin);
					}
	                AdvLog.d(LOGTAG, "Moving seekbar (height = "+mSeekBar.getHeight()+") to " + lp.leftMargin + "x" + lp.topMargin+", bounds = "+bounds);
                    mSeekBar.requestLayout();
				}
			}
			if (mSeekBarProgressTimeText != null) {
				ViewGroup.LayoutParams vglp = mSeekBarProgressTimeText.getLayoutParams();
				if (vglp instanceof FrameLayout.LayoutParams) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)vglp;
                    // Width fallbacks: the fixed layout width, then the laid-out width, then the
                    // last measured width, then a fresh measure with mode 0, which is UNSPECIFIED.
                    int width = lp.width > 0 ? lp.width : mSeekBarProgressTimeText.getWidth();
                    if (width <= 0) {
                        width = mSeekBarProgressTimeText.getMeasuredWidth();
                        if (width <= 0) {
                            mSeekBarProgressTimeText.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
                            width = mSeekBarProgressTimeText.getMeasuredWidth();
                        }
                    }
                    // Centres the text over bounds: left 0, width 720 and text width 120 give
                    // leftMargin 300.
                    lp.leftMargin = Math.round(bounds.left + (bounds.width() - width)/2);
				}
			}
		}
	}
	
	/**
	 * No-op callbacks, so each listener above overrides only the event it needs; the super calls
	 * do nothing.
	 */
	class BaseAnimationListener implements AnimationListener {
		@Override public void onAnimationStart(Animation animation) {}
		@SuppressLint("NewApi")
		@Override public void onAnimationEnd(Animation animation) {}
		@Override public void onAnimationRepeat(Animation animation) {}
	}
	
	/**
	 * Polls the recording file: each run shows time since mElapsedTimeStartTime and sets progress
	 * to the file's current length in bytes.
	 */
	private class ElapsedTimeRunnable implements Runnable {
        /**
         * Cleared by onStopRecording and onDestroyView; the next run then returns without
         * reposting, ending the loop.
         */
        public boolean running = true;
        private Handler mHandler;
        private String mFilename;

        public ElapsedTimeRunnable(Handler handler, String filename, int maxFileSize) {
            this.mHandler = handler;
			this.mFilename = filename;
			// The byte limit becomes the record button's progress range; this uses the outer
			// fragment's button.
			mRecordButton.setMaxProgress(maxFileSize);
        }

        @Override
        public void run() {
            if (this.running) {
                // Uptime rather than wall-clock time, so changes to the system clock do not alter
                // the shown duration.
                long delta = SystemClock.uptimeMillis() - mElapsedTimeStartTime;
                setElapsedTime(Utils.formatTime(delta), false);
                try {
					// File.length returns 0 for a missing file; the length is cast to int. If
					// anything throws, progress and range both drop to 0.
					File file = new File(mFilename);
	            	mRecordButton.setProgress((int) file.length());
				} catch (Throwable e) {
	            	mRecordButton.setProgress(0);
	            	mRecordButton.setMaxProgress(0);
				}
                // Reposts itself every 500 ms on the handler passed to the constructor for as long
                // as running stays true.
                mHandler.postDelayed(this, 500);
            }
        }
    }

}
