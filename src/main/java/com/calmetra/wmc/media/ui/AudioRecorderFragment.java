/*
 * Runs an audio recording screen that counts down from a maximum duration and then hands the
 * recorded file to a playback fragment. The layout is built in onActivityCreated, with the record
 * limits read from the fragment arguments. The middle button starts recording through MediaAPI and
 * subscribes this fragment to recording-state events. The STARTED event turns on the countdown and
 * the pulsing light. Any stop status resets the UI, opens AudioPlayerFragment on the same file and
 * unsubscribes. mIsRecording, isPendingRecording and mStartTime are shared by the click handlers,
 * the event callback and the timer runnable, and all of them are touched on the UI thread.
 */
package com.calmetra.wmc.media.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.storage.StorageManager;

/**
 * Receives recording-state changes through onEventAudioRecording once startRecorder has subscribed
 * it.
 */
public class AudioRecorderFragment extends BaseFragment implements MediaAPI.EventAudioRecordingCallback
{
    private FragmentActivity mActivity;

    // Timer
    private LinearLayout mTimerView;
    private TextView mMinutesView;
    private TextView mSecondsView;
    private TextView mSeparator;
    /**
     * Set to true only when the STARTED event is handled, so stopRecorder does nothing between the
     * record click and that event.
     */
    private boolean mIsRecording = false;
    /**
     * Holds the uptime at which the countdown started, or mMaxTime as a sentinel after stopTimer,
     * which makes mUpdateTimeTask stop rescheduling itself.
     */
    private long mStartTime = 0;
    private Handler mHandler = new Handler();
    private FontTextView mRecorderHint;
    /**
     * Empty until the first record attempt; after that the same path is reused and later passed to
     * the player.
     */
    private String mFilePath = "";

    /**
     * True from the record click until STARTED arrives or no file path could be made; while it is
     * true the back action does nothing.
     */
    protected boolean isPendingRecording = false;

    // Microphone light
    private LinearLayout mRecLight;
    private Animation mRecAnimation;

    // Fragment to play the audio recorded
    private AudioPlayerFragment mAudioPlayerFragment;

    // Left button
    private ImageView mLeftButton;
    private FontTextView mLeftText;

    // Middle button
    private ImageView mMiddleButton;
    private FontTextView mMiddleText;

    // Right button
    private ImageView mRightButton;
    private FontTextView mRightText;

    // Helpers
    private TypedValue tv = new TypedValue();

    // Max values
    private int mMaxTime;
    /**
     * Both limits come from MediaStore.EXTRA_DURATION_LIMIT and EXTRA_SIZE_LIMIT, and a missing
     * argument yields 0; setTimer treats mMaxTime as seconds.
     */
    private int mMaxSize;

    // ***************************************************
    // Fragment life cycle
    // ***************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TAG = "AudioRecorderFragment";
        return inflater.inflate(R.layout.audio_recorder_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Get max values
        mMaxTime = getArguments().getInt(MediaStore.EXTRA_DURATION_LIMIT);
        mMaxSize = getArguments().getInt(MediaStore.EXTRA_SIZE_LIMIT);

        // Set the UI components
        mActivity = getActivity();
        if (mActivity != null)
        {
            // The views are looked up only when an activity is attached, since setUIComponents and
            // the later handlers rely on mActivity.
            setUIComponents();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the pending timer callback so that it does not run against a destroyed view, and
        // drops the event subscription if playback never did.
        stopTimer();
        MediaAPI.unsubscribeEventAudioRecordingState(this);
    }

    // ***************************************************
    // Callback methods
    // ***************************************************

    public void onBackPressed()
    {
        stopRecorder();
    }

    // ***************************************************
    // UI
    // ***************************************************

    private void setUIComponents()
    {
        // Every view reference is cached here, before the record controls are configured by
        // setRecordUIComponents.
        addActionBarTop();

        // Add the recorder elements
        mTimerView = (LinearLayout) getView().findViewById(R.id.ll_timer_wrapper);
        mRecorderHint = (FontTextView) getView().findViewById(R.id.ftv_recorder_hint);
        mMinutesView = (TextView) getView().findViewById(R.id.tv_timer_minutes);
        mSecondsView = (TextView) getView().findViewById(R.id.tv_timer_seconds);
        mSeparator = (TextView) getView().findViewById(R.id.tv_timer_separator);
        mRecLight = (LinearLayout) getView().findViewById(R.id.ll_rec_button);
        mRecAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);

        //Get the buttons related to the player controller
        mLeftButton = (ImageView) getView().findViewById(R.id.iv_left_button);
        mLeftText = (FontTextView) getView().findViewById(R.id.tv_left_button);

        mMiddleButton = (ImageView) getView().findViewById(R.id.iv_middle_button);
        mMiddleText = (FontTextView) getView().findViewById(R.id.tv_middle_button);

        mRightButton = (ImageView) getView().findViewById(R.id.iv_right_button);
        mRightText = (FontTextView) getView().findViewById(R.id.tv_right_button);

        setRecordUIComponents();
    }

    /**
     * Resolves a theme attribute into tv, falling back to getActivity() when mActivity is not yet
     * set; with no activity or theme, tv is left untouched, so a new TypedValue keeps resourceId
     * 0.
     */
    private void getResource(int resId, TypedValue tv)
    {
        Activity a = mActivity;
        if (a == null)
        {
            a = getActivity();
        }
        if (a != null)
        {
            Resources.Theme t = a.getTheme();
            if (t != null)
            {
                t.resolveAttribute(resId, tv, true);
            }
        }
    }

    /**
     * Puts the screen into its idle pre-record state: the light is hidden, the countdown shows the
     * full limit, the microphone area is shown instead of playback, and only the middle button is
     * visible.
     */
    private void setRecordUIComponents()
    {
        mRecLight.setVisibility(View.GONE);

        // Timer
        setTimer(mMaxTime);
        mTimerView.setVisibility(View.VISIBLE);

        // Playback wrapper
        FrameLayout playbackWrapper = (FrameLayout) getView().findViewById(R.id.fl_playback_wrapper);
        playbackWrapper.setVisibility(View.GONE);
        // Microphone wrapper
        FrameLayout microphoneWrapper = (FrameLayout) getView().findViewById(R.id.fl_microphone_wrapper);
        microphoneWrapper.setVisibility(View.VISIBLE);

        // Buttons
        // Left
        mSecondsView.setVisibility(View.VISIBLE);
        mSeparator.setVisibility(View.VISIBLE);
        // The left button is wired to stop but stays invisible in this state.
        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopRecorder();
            }
        });
        mLeftButton.setVisibility(View.INVISIBLE);
        TypedValue tv = new TypedValue();
        getResource(R.attr.imageAudioRecorderStopButton, tv);
        mLeftButton.setImageResource(tv.resourceId);
        mLeftText.setText(R.string.audio_recorder_stop);
        mLeftText.setVisibility(View.INVISIBLE);
        // Middle
        mMiddleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One button toggles recording: a stop while recording, otherwise a start.
                if (mIsRecording)
                {
                    stopRecorder();
                }
                else
                {
                    //Set that we are about to record audio, so the user can't do
                    // other actions, like going back
                    isPendingRecording = true;
                    startRecorder();

                    // The stop icon is shown right away, although the button stays disabled until
                    // the STARTED event re-enables it.
                    TypedValue tv = new TypedValue();
                    getResource(R.attr.imageAudioRecorderStopButton, tv);
                    mMiddleButton.setImageResource(tv.resourceId);
                    mMiddleText.setText(R.string.audio_recorder_stop);
                    mMiddleText.setVisibility(View.VISIBLE);
                }
            }
        });
        getResource(R.attr.imageAudioRecorderRecordButton, tv);
        mMiddleButton.setImageResource(tv.resourceId);
        mMiddleText.setText(R.string.audio_recorder_record);
        // Right
        mRightButton.setVisibility(View.INVISIBLE);
        mRightText.setVisibility(View.INVISIBLE);
    }

    private void startPlayback()
    {
        mAudioPlayerFragment = new AudioPlayerFragment();

        // The player's arguments are the host intent's extras with the recorder flag and file path
        // added; if the intent has no extras, the player gets null arguments and no path.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            extras.putBoolean("com.ixvoza.messaging.intent.extra.AUDIO_FROM_RECORDER", true);
            extras.putString("com.ixvoza.messaging.intent.extra.FILE_PATH", mFilePath);
        }
        mAudioPlayerFragment.setArguments(extras);
        // The player is added over the whole activity content rather than replacing this fragment.
        getActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioPlayerFragment).commit();
    }

    // ***************************************************
    // Recorder
    // ***************************************************

    private void stopRecorder()
    {
        // Has no effect until STARTED has been handled; the actual UI reset and the switch to
        // playback happen when the resulting stop event arrives.
        if (mIsRecording)
        {
            // The middle button and light are disabled so that no second stop or start can be
            // issued while the recorder shuts down.
            mMiddleButton.setEnabled(false);
            mRecLight.setEnabled(false);
            MediaAPI.stopAudioRecording();
            stopTimer();
            mRecLight.setVisibility(View.GONE);
            mRecLight.clearAnimation();
        }
    }

    private void startRecorder()
    {
        // Create the file where the recording will be stored
        if (mFilePath.isEmpty())
        {
            mFilePath = StorageManager.getInstance().getNewAudioFilePath("audio", ".ogg");
        }

        if (!mFilePath.isEmpty())
        {
            // Disable the controls until the recording has started
            mMiddleButton.setEnabled(false);
            mRecLight.setEnabled(false);

            // Subscribe to recording events
            MediaAPI.subscribeEventAudioRecordingState(this);

            // Start Recording
            MediaAPI.startAudioRecording(new com.dortatra.wcl.MediaAPI.AudioRecordingCallback()
            {
                @Override
                public void onAudioRecordingCallback(MediaDefinitions.RecordingStatus status)
                {
                }
            }, new FileStorePath(mFilePath), MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG, mMaxTime, mMaxSize);
        }
        else
        {
            // With no file to record into, nothing starts, so the pending flag is cleared to let
            // the back action work again.
            isPendingRecording = false;
        }
    }

    // ***************************************************
    // Callback methods
    // ***************************************************

    @Override
    public void onEventAudioRecording(MediaDefinitions.RecordingStatus status)
    {
        final Activity activity = getActivity();
        // Events that arrive after the fragment has been detached are dropped.
        if (activity == null)
        {
            return;
        }
        // Start/stop the recording timer
        if (status == MediaDefinitions.RecordingStatus.RECORDING_STATUS_STARTED)
        {
            // View changes are posted to the UI thread because this callback updates widgets and
            // the timer handler.
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    mMiddleButton.setEnabled(true);
                    mRecLight.setEnabled(true);
                    startTimer();
                    mIsRecording = true;
                    mRecLight.setVisibility(View.VISIBLE);
                    mRecLight.startAnimation(mRecAnimation);
                    mRecorderHint.setVisibility(View.GONE);

                    isPendingRecording = false;
                }
            });
        }
        else if (status == MediaDefinitions.RecordingStatus.RECORDING_STATUS_STOPPED_MAX_DURATION
                || status == MediaDefinitions.RecordingStatus.RECORDING_STATUS_STOPPED_MAX_FILE_SIZE
                || status == MediaDefinitions.RecordingStatus.RECORDING_STATUS_STOPPED_USER)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mIsRecording = false;
                    stopTimer();
                    mRecLight.setVisibility(View.GONE);
                    mRecLight.clearAnimation();

                    // No playback fragment is added while the activity is finishing; the
                    // subscription is then removed in onDestroy.
                    if (!mActivity.isFinishing())
                    {
                        // Start the playback
                        startPlayback();
                        MediaAPI.unsubscribeEventAudioRecordingState(AudioRecorderFragment.this);
                    }
                }
            });
        }
    }

    // ***************************************************
    // Timer
    // ***************************************************

    private Runnable mUpdateTimeTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs while the countdown is active; once stopTimer has written the sentinel, a
            // pending run does nothing and does not repost.
            if (mStartTime != mMaxTime)
            {
                long start = mStartTime;
                // For example, 15,400 ms after the start, setTimer shows 90 - 15 = 75 seconds as
                // 01:15 when mMaxTime is 90.
                long millis = SystemClock.uptimeMillis() - start;
                setTimer(millis);
                // The display is refreshed every 200 ms, so each one-second change shows up within
                // about a fifth of a second.
                mHandler.postDelayed(this, 200);
            }
        }
    };

    private void startTimer()
    {
        // The full limit is shown again before mStartTime is reset, so the display does not show a
        // stale value.
        mTimerView.setVisibility(View.VISIBLE);
        mRecorderHint.setVisibility(View.GONE);
        setTimer(mMaxTime);

        // Start
        mStartTime = SystemClock.uptimeMillis();
        // Any earlier scheduled run is removed first so that only one update chain is active.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private void stopTimer()
    {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mStartTime = mMaxTime;
    }

    /**
     * Converts elapsed milliseconds into remaining whole seconds against mMaxTime and shows them
     * as zero-padded minutes and seconds.
     */
    private void setTimer(long mills)
    {
        long current = mills / 1000;
        current = mMaxTime - current;

        // Check if it is the last second, and in case we have to stop
        if (current == 0)
            stopRecorder();
        else
        {
            // Minutes and seconds
            int minutes = (int) (current / 60);
            long seconds = current % 60;

            // Set the text with 0's based on minutes and seconds length
            String textMinutes = minutes > 9 ? "" + minutes : "" + 0 + minutes;
            String textSeconds = seconds > 9 ? "" + seconds : "" + 0 + seconds;

            mMinutesView.setText(textMinutes);
            mSecondsView.setText(textSeconds);
        }
    }

    // ***************************************************
    // Action bar
    // ***************************************************

    private void addActionBarTop()
    {
        ActionBar mActionbarTop = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        // This resolved value is overwritten by the cancel-button lookup below before it is used.
        getResource(R.attr.actionBarBackIcon, tv);
        mActionbarTop.setDisplayShowHomeEnabled(false);
        mActionbarTop.setDisplayHomeAsUpEnabled(true);
        mActionbarTop.setDisplayShowBackEnabled(true);
        mActionbarTop.setDisplayShowTitleEnabled(true);
        mActionbarTop.setDisplayShowTitleIconEnabled(true);
        mActionbarTop.setDisplayShowSubtitleEnabled(false);
        mActionbarTop.hideStatusRollout(false, null, null);

        TypedValue tvIcon = new TypedValue();
        // Unlike getResource, this line uses mActivity directly, which is set before
        // setUIComponents is called.
        mActivity.getTheme().resolveAttribute(R.attr.actionBarVodafoneIcon, tvIcon, true);
        mActionbarTop.setTitleIcon(tvIcon.resourceId);
        mActionbarTop.setTitle(getString(R.string.audio_recorder_title));
        getResource(R.attr.actionBarAudioCancelButton, tv);
        mActionbarTop.setBackIcon(tv.resourceId);

        mActionbarTop.setHomeAsUpAction(createBackAction());
    }

    /**
     * The returned action serves as the action bar's up button.
     */
    private IAction createBackAction()
    {
        return new IAction()
        {

            @Override
            public void performAction(View view)
            {

                // If the user is about to record audio, skip the action
                if (!isPendingRecording)
                {
                    stopRecorder();
                    ((AbstractFragActivity) mActivity).setIgnorePauseApplication(true);
                    getActivity().finish();
                }
            }

            @Override
            public int getDrawable()
            {
                return -1;
            }

        };
    }
}
