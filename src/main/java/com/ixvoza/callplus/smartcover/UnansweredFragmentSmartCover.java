/*
 * Records a voice message of up to 120 seconds on a smart cover after an unanswered call, and
 * hands it to the hosting in-call activity for sending. A long press on the record button prepares
 * a MediaRecorder, then starts it together with a once-per-second CountDownTimer that shows the
 * elapsed time. Lifting the finger stops recording and turns the button into a send button: a
 * click passes the audio file to the activity, and the cancel button deletes the file. The
 * recBtnIsSending and recording flags decide which listener acts, and the three set...Status
 * methods keep the labels and buttons in step with those flags.
 */
package com.ixvoza.callplus.smartcover;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.incallui.CallPlusInCallActivity;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UnansweredFragmentSmartCover extends Fragment {

    private static final String LOGTAG = UnansweredFragmentSmartCover.class.getSimpleName();

    /**
     * Value is in milliseconds, so 120000 is two minutes. It caps the recorder through
     * setMaxDuration, sets the timer length and is the upper bound of the elapsed counter.
     */
    private static final int MAX_RECORD_TIME = 120000;

    private Button recButton;
    private ImageButton cancelButton;
    private TextView userName;
    private TextView firstLine;
    private TextView secondLine;

    private CallPlusInCallActivity callPlusInCallActivity;

    private CountDownTimer mRecordTimer;
    /**
     * Elapsed time is counted from timer ticks, not read from the recorder, in steps of 1000 ms.
     */
    private int mElapsedRecordingTime = 0;
    /**
     * A single file is fetched in onAttach and reused for every take: each new recording writes to
     * the same path, and cancel or a failed stop deletes it.
     */
    private File mAudioFile;
    private MediaRecorder mMediaRecorder;

    /**
     * True only in the stopped state set by setStoppedStatus. While it is true, a click sends the
     * file and a long press is refused.
     */
    private boolean recBtnIsSending = false;
    /**
     * Set by startRecording and cleared by stopRecording, so a finger lift stops the recorder only
     * when a recording is actually running.
     */
    private boolean recording = false;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mAudioFile = Utility.getAudioFile(activity);

        // If the host is a different activity this field stays null; startInteracting and
        // stopInteracting check for that.
        if (activity instanceof CallPlusInCallActivity) {
            callPlusInCallActivity = (CallPlusInCallActivity) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.c_unanswered_popup_fragment_smart_cover, container, false);

        // initViews must run first because refreshName and setIdleStatus write into the views it
        // looks up, and the timer must exist before any long press can start it.
        initViews(view);
        refreshName();
        initCountDownTimer();
        setIdleStatus();

        return view;
    }

    private void initViews(View view) {
        userName = (TextView) view.findViewById(R.id.popup_user_name);
        firstLine = (TextView) view.findViewById(R.id.first_line);
        secondLine = (TextView) view.findViewById(R.id.second_line);

        recButton = (Button) view.findViewById(R.id.leave_msg_record_btn);
        recButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recBtnIsSending) {
                    callPlusInCallActivity.sendUnanswered(mAudioFile);
                }
            }
        });
        recButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (recBtnIsSending) {
                    // Returning false in the sending state leaves the gesture unconsumed, so the
                    // normal click path (which sends the file) can still run.
                    return false;
                } else {
                    startInteracting();
                    initMediaRecorder();
                    // initMediaRecorder leaves the recorder null when prepare fails, because
                    // killRecorder clears it, so null here means recording is impossible and the
                    // interaction is ended.
                    if (mMediaRecorder != null) {
                        startRecording();
                    } else {
                        stopInteracting();
                    }
                    return true;
                }
            }
        });
        recButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // stopRecording switches to the stopped state, which sets recBtnIsSending,
                        // so this same ACTION_UP must be consumed. Otherwise the click listener
                        // would fire and send the file at once. When the condition fails, control
                        // falls through to default and returns false.
                        if (!recBtnIsSending && recording) {
                            stopRecording();
                            return true;
                        }
                    default:
                        return false;
                }
            }
        });

        cancelButton = (ImageButton) view.findViewById(R.id.popup_cancel_registration);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the prompt state and discards the take, so the next long press starts
                // again from 00:00.
                setIdleStatus();
                mAudioFile.delete();
                mElapsedRecordingTime = 0;
            }
        });
    }

    private void refreshName() {
        CallPlusInCallActivity inCallActivity = ((CallPlusInCallActivity) getActivity());
        userName.setText(inCallActivity.callerName);
    }

    private void initCountDownTimer() {
        // The timer runs slightly longer than the recorder's maximum duration
        mRecordTimer = new CountDownTimer(MAX_RECORD_TIME + 2000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Each tick adds one second until the cap. After 120 ticks the value stays at
                // 120000, and a further tick keeps it there.
                if (mElapsedRecordingTime < MAX_RECORD_TIME) {
                    mElapsedRecordingTime = mElapsedRecordingTime + 1000;
                } else {
                    mElapsedRecordingTime = MAX_RECORD_TIME;
                }
                // Minutes and leftover seconds, for example 75000 ms gives 1 minute and 75 - 60 =
                // 15 seconds, shown as "01:15".
                String time = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mElapsedRecordingTime),
                        TimeUnit.MILLISECONDS.toSeconds(mElapsedRecordingTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedRecordingTime)));

                Logger.d(LOGTAG, "mElapsedRecordingTime [" + mElapsedRecordingTime + "] time string [" + time + "] MAX_RECORD_TIME [" + MAX_RECORD_TIME + "]");

                secondLine.setText(time);
                firstLine.setText(time);
            }

            @Override
            public void onFinish() {
                // Runs only if the timer was not cancelled earlier, after 122000 ms, and pins the
                // display to the cap, "02:00".
                String time = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(MAX_RECORD_TIME),
                        TimeUnit.MILLISECONDS.toSeconds(MAX_RECORD_TIME) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MAX_RECORD_TIME)));

                secondLine.setText(time);
                firstLine.setText(time);
            }
        };
    }

    private void startRecording() {
        Logger.d(LOGTAG, "startRecording");
        recording = true;
        mElapsedRecordingTime = 0;
        // The timer is started before the recorder, and setRecordingStatus hides the second line
        // so only the first line shows the running time.
        mRecordTimer.start();
        setRecordingStatus();
        mMediaRecorder.start();
    }

    private void stopRecording() {
        Logger.d(LOGTAG, "stopRecording");
        recording = false;
        setStoppedStatus();
        // The timer is cancelled only when a recorder exists. This method is also reached from the
        // max-duration info callback.
        if (mMediaRecorder != null) {
            mRecordTimer.cancel();
            // stop() throws a RuntimeException when no valid audio was captured, for example after
            // a very short press. In that case the take is discarded and the UI returns to idle.
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Logger.w(LOGTAG, "Error stopping mediarecorder", e);
                setIdleStatus();
                mAudioFile.delete();
                mElapsedRecordingTime = 0;
            }
        }
    }

    private void initMediaRecorder() {
        Logger.d(LOGTAG, "initMediaRecorder");
        // Any earlier recorder is released first, so only one instance ever writes to mAudioFile.
        killRecorder();

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();

        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, with prepare last. Bit rate and channel count are set before prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
        mMediaRecorder.setMaxDuration(MAX_RECORD_TIME);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Logger.d(LOGTAG, "What: " + what);
                // When setMaxDuration is reached the recorder reports it here. The timer is
                // cancelled, the second line shows "02:00", and stopRecording moves the UI to the
                // send state.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Logger.d(LOGTAG, "Maximum Duration Reached");
                    mRecordTimer.cancel();
                    String time = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(MAX_RECORD_TIME),
                            TimeUnit.MILLISECONDS.toSeconds(MAX_RECORD_TIME) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MAX_RECORD_TIME)));

                    secondLine.setText(time);
                    stopRecording();
                }
            }
        });
        mMediaRecorder.setAudioEncodingBitRate(96000);
        mMediaRecorder.setAudioChannels(1);
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Logger.e(LOGTAG, "Problem initializing media recorder. Audio message disabled", e);
            killRecorder();
        }
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer and recorder here keeps ticks and recorder callbacks from touching
        // views after they are torn down.
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
        }
        killRecorder();
        recording = false;
        super.onDestroyView();
    }

    /**
     * Stop, reset and release are each wrapped separately, so a failure in one step, such as
     * stopping a recorder that never started, does not skip the others. The field always ends up
     * null, which callers read as "no recorder".
     */
    private synchronized void killRecorder() {
        if (mMediaRecorder != null) {
            try {
                Logger.d(LOGTAG, "Stopping old recorder");
                mMediaRecorder.stop();
            } catch (Throwable t) {
                Logger.w(LOGTAG, "Error stopping mediarecorder", t);
            }

            try {
                Logger.d(LOGTAG, "Resetting old recorder");
                mMediaRecorder.reset();
            } catch (Throwable t) {
                Logger.w(LOGTAG, "Error resetting mediarecorder", t);
            }

            try {
                Logger.d(LOGTAG, "Releasing old recorder");
                mMediaRecorder.release();
            } catch (Throwable t) {
                Logger.w(LOGTAG, "Error release mediarecorder", t);
            }

            mMediaRecorder = null;
        }
    }

    private void setIdleStatus() {
        stopInteracting();
        recBtnIsSending = false;
        // Idle state: both prompt lines are visible, the mic icon is shown, cancel is hidden and
        // recBtnIsSending is false, so a long press can start recording.
        firstLine.setText(R.string.c_say_why_you_called);
        secondLine.setText(R.string.c_tap_to_record);
        firstLine.setVisibility(View.VISIBLE);
        secondLine.setVisibility(View.VISIBLE);
        secondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        recButton.setText("");
        recButton.setBackground(getResources().getDrawable(R.drawable.cp_icon_smartcover_mic_norm));
        cancelButton.setVisibility(View.GONE);
    }

    private void setRecordingStatus() {
        startInteracting();
        recBtnIsSending = false;
        secondLine.setVisibility(View.GONE);
        recButton.setText("");
        recButton.setBackground(getResources().getDrawable(R.drawable.cp_icon_smartcover_mic_rec));
        cancelButton.setVisibility(View.GONE);
    }

    private void setStoppedStatus() {
        startInteracting();
        // The second line keeps the last elapsed time, now in larger 14dip text, while the button
        // shows the OK label and a click sends the file.
        recBtnIsSending = true;
        firstLine.setVisibility(View.GONE);
        secondLine.setVisibility(View.VISIBLE);
        secondLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        recButton.setText(R.string.c_ok_button);
        recButton.setBackground(getResources().getDrawable(R.drawable.cp_icon_smartcover_red_submit));
        cancelButton.setVisibility(View.VISIBLE);
    }

    private void startInteracting() {
        if (callPlusInCallActivity != null) {
            // Lets the hosting activity know the user is working with the cover; the null check
            // covers hosts of other types.
            callPlusInCallActivity.startInteractingWithUnansweredSmartCover();
        }
    }

    private void stopInteracting() {
        if (callPlusInCallActivity != null) {
            callPlusInCallActivity.stopInteractingWithUnansweredSmartCover();
        }
    }

    /**
     * Lets the host read the recorded file path used by every take.
     */
    public File getAudioFile() {
        return mAudioFile;
    }

    /**
     * The elapsed milliseconds counted by the timer, capped at MAX_RECORD_TIME and reset to 0 on a
     * new take, on cancel or after a failed stop.
     */
    public int getElapsedRecordingTime() {
        return mElapsedRecordingTime;
    }
}
