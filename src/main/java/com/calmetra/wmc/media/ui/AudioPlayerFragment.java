/*
 * Plays back one audio file, named by the fragment arguments, on its own MediaPlayer, with a seek
 * bar, time labels and a play/pause button. onActivityCreated reads the arguments and calls
 * setUIComponents, which finds the views, wires the buttons and only then builds the player,
 * because the player callbacks write to those views. Once preparation finishes, playback starts
 * and the seek bar is scaled in milliseconds. From then on, a handler task refreshes the bar every
 * 500 ms while audio plays. When the screen follows a recording, it also offers New, which opens
 * the recorder on top, and Use, which returns the path as the activity result. Any playback error
 * releases the player and either goes back to the recorder or closes the activity.
 */
package com.calmetra.wmc.media.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.media.MediaUtils;

import java.io.File;
import java.io.IOException;

public class AudioPlayerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener
{
    // Layout
    private FontTextView mRecorderHint;
    private TextView mFileNameView;
    private TextView mSecondsView;
    private TextView mSeparator;
    private ImageView mLeftButton;
    private ImageView mMiddleButton;
    private ImageView mRightButton;
    private FontTextView mLeftText;
    private FontTextView mMiddleText;
    private FontTextView mRightText;
    private TypedValue tv = new TypedValue();
    // SeekBar
    private SeekBar mSeekBar;
    private FontTextView mSeekBarCurrentTime;
    private FontTextView mSeekBarMaxTime;
    private boolean mUserInteractingSeekBar;
    // Media player
    private MediaPlayer mMediaPlayer;
    // Handler for UI messages
    private Handler mHandler = new Handler();
    // Audio file path
    private String mFilePath = "";
    // Flag to identify if the fragment is called from the recorder or during a conversation
    private boolean mAfterRecording;
    private AudioRecorderFragment mAudioRecorderFragment;
    private FragmentActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	TAG = "AudioRecorderFragment";
    	return inflater.inflate(R.layout.audio_recorder_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // getArguments must be non-null here, since both values are read from it without a check;
        // the after-recording flag later chooses the title and whether the New and Use buttons
        // appear.
        super.onActivityCreated(savedInstanceState);
        // Retrieve file path from extras
        mFilePath = getArguments().getString("com.ixvoza.messaging.intent.extra.FILE_PATH");
        // Retrieve flag allowing app to know if it must show the new/use buttons
        mAfterRecording = getArguments().getBoolean("com.ixvoza.messaging.intent.extra.AUDIO_FROM_RECORDER");

        mActivity = getActivity();
        // The views and the player are set up only while attached to an activity; otherwise every
        // field stays null.
        if(mActivity != null)
        {
            setUIComponents();
        }
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The refresh task is removed before the player is released, so a pending run cannot call
    	// into a released player.
    	mHandler.removeCallbacks(mUpdateSeekBarTask);
        if (mMediaPlayer != null)
        {
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
    }

    /**
     * Method to create the components of the UI
     */
    private void
    setUIComponents()
    {
        addActionBarTop();
        mRecorderHint = (FontTextView)getView().findViewById(R.id.ftv_recorder_hint);
        // The view that shows minutes while recording is reused to show the file name, which is
        // set once the audio is prepared.
        mFileNameView = (TextView)getView().findViewById(R.id.tv_timer_minutes);
        mSecondsView = (TextView)getView().findViewById(R.id.tv_timer_seconds);
        mSeparator = (TextView)getView().findViewById(R.id.tv_timer_separator);
        // Hide recorder time
        mRecorderHint.setVisibility(View.GONE);
        mSecondsView.setVisibility(View.GONE);
        mSeparator.setVisibility(View.GONE);

        mLeftButton = (ImageView)getView().findViewById(R.id.iv_left_button);
        mLeftText = (FontTextView)getView().findViewById(R.id.tv_left_button);
        mMiddleButton = (ImageView)getView().findViewById(R.id.iv_middle_button);
        mMiddleText = (FontTextView)getView().findViewById(R.id.tv_middle_button);
        mRightButton = (ImageView)getView().findViewById(R.id.iv_right_button);
        mRightText = (FontTextView)getView().findViewById(R.id.tv_right_button);
        // Both the button and seek bar setup must run before setMediaPlayer, because the prepared
        // and completion listeners write to mSeekBar, the time labels and mMiddleButton.
        setPlayBackUIComponents();
        setMediaPlayer();
    }
    
    /**
     * Resolves a theme attribute into pValue. It uses the stored activity and falls back to
     * getActivity. If neither an activity nor a theme is available, pValue is left untouched, so a
     * fresh TypedValue keeps resourceId 0 and the shared field tv keeps whatever id it held
     * before.
     */
    private void getResource(int pResource, TypedValue pValue)
    {
        Activity activity = mActivity;
        if(activity == null)
        {
            activity = getActivity();
        }

        if(activity != null)
        {
            Resources.Theme theme = activity.getTheme();

            if(theme != null)
            {
                theme.resolveAttribute(pResource, pValue, true);
            }
        }
    }

    /**
     * Method to create the playback elements of the recorder
     */
    private void setPlayBackUIComponents()
    {
    	((FrameLayout)getView().findViewById(R.id.fl_playback_wrapper)).setVisibility(View.VISIBLE);
    	((FrameLayout)getView().findViewById(R.id.fl_microphone_wrapper)).setVisibility(View.GONE);
    	
        // New and Use are shown only after a recording; when playing an existing file, only the
        // middle play/pause button is wired.
        if (mAfterRecording)
        {
        	// Sets the new button
            mLeftButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View pView)
                {
                    startRecorder();
                }
            });
            mLeftButton.setVisibility(View.VISIBLE);

            TypedValue tv = new TypedValue();
            getResource(R.attr.imageAudioRecorderRecordButton, tv);
        	mLeftButton.setImageResource(tv.resourceId);

            mLeftText.setText(R.string.audio_recorder_new);
            mLeftButton.setVisibility(View.VISIBLE);
            mLeftText.setVisibility(View.VISIBLE);

            // Sets the use button
            mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pV) {
					// Use does nothing for a blank path. Otherwise the raw path is returned as the
					// result extra. As on every finishing path in this fragment,
					// setIgnorePauseApplication(true) is called on the activity before finish.
					if(mFilePath.trim().length() > 0)
					{
						Intent iActivityResult = new Intent();
						iActivityResult.putExtra("com.ixvoza.messaging.intent.extra.FILE_URI", mFilePath);
						mActivity.setResult(Activity.RESULT_OK, iActivityResult);
						((AbstractFragActivity)mActivity).setIgnorePauseApplication(true);
						mActivity.finish();
					}
				}
			});

            getResource(R.attr.imageAudioRecorderUseButton, tv);

            mRightButton.setImageResource(tv.resourceId);
            mRightText.setText(R.string.audio_recorder_use);
            mRightButton.setVisibility(View.VISIBLE);
            mRightText.setVisibility(View.VISIBLE);
        }
        
        mMiddleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pV) {
				if(mMediaPlayer.isPlaying())
					pausePlayback();
				else
					continuePlayback();
			}
		});
        
        // The button starts in its pause state because onPrepared begins playback at once through
        // continuePlayback.
        getResource(R.attr.imageAudioRecorderPauseButton, tv);
        mMiddleButton.setImageResource(tv.resourceId);
        mMiddleText.setText(R.string.audio_recorder_pause);
        
        // Sets the playback seek bar
        mSeekBar = (SeekBar) getView().findViewById(R.id.sb_playback);
        // The fragment itself handles seek bar events; the actual seek is done only when the touch
        // ends.
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBarCurrentTime = (FontTextView) getView().findViewById(R.id.tv_playback_current_time);
        mSeekBarMaxTime = (FontTextView) getView().findViewById(R.id.tv_playback_max_time);
    }

    /**
     * Method to start recorder fragment
     */
    private void startRecorder()
    {
    	// Playback is paused before the recorder is added. The recorder is added on top of this
    	// fragment, not in its place, so this fragment and its player stay alive underneath.
    	if (mMediaPlayer != null && mMediaPlayer.isPlaying())
    	{
    		pausePlayback();
    	}
    	mAudioRecorderFragment = new AudioRecorderFragment();
    	// The recorder gets the activity intent extras, not this fragment's own arguments.
    	mAudioRecorderFragment.setArguments(getActivity().getIntent().getExtras());
        getActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mAudioRecorderFragment).commit();
    }

    /**
     * Method to add the actionbar of the audio player screen
     */
    private void addActionBarTop()
    {
        // Set ActionBar
        ActionBar actionBarTop = (ActionBar)getView().findViewById(R.id.ab_actionbar_top);
        getResource(R.attr.actionBarBackIcon, tv);
        actionBarTop.setDisplayShowHomeEnabled(false);
        actionBarTop.setDisplayHomeAsUpEnabled(true);
        actionBarTop.setDisplayShowBackEnabled(true);
        actionBarTop.setDisplayShowTitleEnabled(true);
        actionBarTop.setDisplayShowTitleIconEnabled(true);
        actionBarTop.setDisplayShowSubtitleEnabled(false);
        actionBarTop.hideStatusRollout(false, null, null);
        actionBarTop.setHomeAsUpAction(createBackAction());
        // Set title icon
        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.actionBarVodafoneIcon, value, true);
        actionBarTop.setTitleIcon(value.resourceId);
        // Set title
        if (mAfterRecording) {
            actionBarTop.setTitle(getString(R.string.audio_recorder_title));
        }
        else{
            actionBarTop.setTitle(getString(R.string.audio_player_title));
        }

        getResource(R.attr.actionBarAudioCancelButton, tv);

        // The back icon comes from the cancel button attribute resolved just above into the shared
        // tv.
        actionBarTop.setBackIcon(tv.resourceId);
    }

    /**
     * Method to create the back button
     */
    private IAction createBackAction()
    {
        return new IAction()
        {
            @Override
            public int getDrawable()
            {
                return -1;
            }

            // Closing through the action bar's up action finishes the whole activity, not just
            // this fragment.
            @Override
            public void performAction(View pView)
            {
                // Finishes the activity
                ((AbstractFragActivity)mActivity).setIgnorePauseApplication(true);
                getActivity().finish();
            }
        };
    }

    /**
     * Method to set the media player
     */
    private void setMediaPlayer()
    {
        // A null path would make the File constructor throw, so mFilePath must be set before this
        // runs.
        final File file = new File(mFilePath);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer pMp, int pWhat, int pExtra) {
                // On a playback error, the player is reset and the refresh is stopped.
                // leaveAfterError then releases the player and leaves the screen.
                pMp.reset();
                mHandler.removeCallbacks(mUpdateSeekBarTask);
                leaveAfterError();

                return false;
            }
        });

        try
        {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(file.getAbsolutePath());
            mMediaPlayer.prepareAsync();

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer pMp)
                {
                    continuePlayback();
                    
                    mSeekBar.setProgress(0);
                    int duration = mMediaPlayer.getDuration();
                    // The seek bar max is the duration in milliseconds, so progress values are
                    // positions in ms; for example, 83000 ms gives max 83000 and a max label of
                    // 01:23 (83 s is 1 min 23 s).
                    mSeekBar.setMax(duration);
                    mSeekBarMaxTime.setText(MediaUtils.getPlayBackTime(mMediaPlayer.getDuration()));
                    mSeekBarCurrentTime.setText("00:00");
                    
                    mFileNameView.setText(file.getName());
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer pMp) {
                    // At the end of playback, the refresh stops, the bar and label go back to
                    // zero, and the button switches to play so the next tap calls
                    // continuePlayback.
                    mHandler.removeCallbacks(mUpdateSeekBarTask);

                    mSeekBar.setProgress(0);
                    mSeekBarCurrentTime.setText("00:00");
                    
                    TypedValue value = new TypedValue();
                    getResource(R.attr.imageAudioRecorderPlayButton, value);
                    
                    mMiddleButton.setImageResource(value.resourceId);
                    mMiddleText.setText(R.string.audio_recorder_play);
                }
            });
        }
        catch(IllegalStateException e)
        {
            // An IllegalStateException here is only logged. An IOException, such as an unreadable
            // path, also leaves the screen through leaveAfterError.
            e.printStackTrace();
        }
        catch(IOException ioException)
        {
            ioException.printStackTrace();
            leaveAfterError();
        }
    }

    /**
     * Releases the player after a playback error. The user returns to the recorder after a
     * recording, or the activity closes otherwise.
     */
    private void leaveAfterError()
    {
        // The player is released and cleared first, so startRecorder sees no player and skips its
        // pause.
        if(mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // After a recording, the user returns to a new recorder; when playing an existing file,
        // the activity closes.
        if(mAfterRecording)
        {
            startRecorder();
        }
        else
        {
            ((AbstractFragActivity) mActivity).setIgnorePauseApplication(true);
            mActivity.finish();
        }
    }

    /**
     * Method to update seek bar time
     */
    private Runnable mUpdateSeekBarTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The task only reschedules itself while audio is playing, so it stops by itself after
            // a pause, completion or error.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            {
                final int timeInMilliseconds = mMediaPlayer.getCurrentPosition();
                // While the user drags the thumb, the real position goes to the secondary progress
                // instead, so the thumb is not pulled from under the finger.
                if (!mUserInteractingSeekBar)
                {
                    mSeekBar.setProgress(timeInMilliseconds);
                }
                else
                {
                    mSeekBar.setSecondaryProgress(timeInMilliseconds);
                }
                mSeekBarCurrentTime.setText(MediaUtils.getPlayBackTime(timeInMilliseconds));
                
                // Keeps updating itself after '500' milliseconds
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Method to continue audio playback
     */
    private void continuePlayback()
    {
        // This is called after preparation and from the middle button when not playing; it starts
        // audio, schedules the first refresh and shows the pause icon.
        mMediaPlayer.start();
        // Updates the seek bar
        mHandler.postDelayed(mUpdateSeekBarTask, 500);
        
        TypedValue value = new TypedValue();
        getResource(R.attr.imageAudioRecorderPauseButton, value);
        
        mMiddleButton.setImageResource(value.resourceId);
        mMiddleText.setText(R.string.audio_recorder_pause);
    }

    /**
     * Method to pause audio playback
     */
    private void pausePlayback()
    {
        // Removing the task keeps the bar and label frozen at the paused position.
        mMediaPlayer.pause();
        // Stops the seek bar refresh
        mHandler.removeCallbacks(mUpdateSeekBarTask);
        
        TypedValue value = new TypedValue();
        getResource(R.attr.imageAudioRecorderPlayButton, value);
        
        mMiddleButton.setImageResource(value.resourceId);
        mMiddleText.setText(R.string.audio_recorder_play);
    }

    /**
     * Method to handle seek bar progress changes
     */
    @Override
    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser)
    {
        // Only user drags are handled here. The label is updated only when paused, because while
        // playing the refresh task rewrites it every 500 ms.
        if (pFromUser)
        {
            pSeekBar.setProgress(pProgress);
            // Updates the time if the application is not playing the audio
            if(!mMediaPlayer.isPlaying())
            {
                mSeekBarCurrentTime.setText(MediaUtils.getPlayBackTime(pProgress));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar pSeekBar)
    {
        // Setting this flag keeps the refresh task from moving the thumb, and the secondary
        // progress starts at the thumb's current spot.
        mUserInteractingSeekBar = true;
        mSeekBar.setSecondaryProgress(pSeekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar pSeekBar)
    {
        // The seek happens only on release, with the final thumb position in ms. The label is then
        // synced, and the secondary progress and flag are cleared so the refresh task moves the
        // thumb again.
        mMediaPlayer.seekTo(pSeekBar.getProgress());
        mSeekBarCurrentTime.setText(MediaUtils.getPlayBackTime(pSeekBar.getProgress()));
        mSeekBar.setSecondaryProgress(0);
        mUserInteractingSeekBar = false;
    }
}
