/*
 * Drives a screen that records an audio clip through the shared media library, then lets the user
 * play it back, scrub through it or delete it, or launch a picker for an audio file instead.
 * newInstance packs the limits, an optional existing file path and a Serializable callback into
 * the arguments; onActivityCreated reads them and binds the views, showing either the idle choice
 * screen or, when a path was given, the playback screen. Tapping the record option slides it to
 * the centre and calls startRecording, whose status events arrive in onEventAudioRecording: the
 * started status shows the recording state, and any stopped status leads through preparePlayback
 * to the playback state. One Handler-posted runnable refreshes the seek bar and time labels in
 * both modes, chosen by isPlaybackMode, while onPause and onDestroy stop recording and release the
 * player.
 */
package com.calmetra.wmc.audiorecorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.api.MediaAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.FloatingActionButton;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.incall.CallStateListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.io.File;
import java.io.Serializable;

public class AudioRecorderFragment extends BaseFragment
        implements SeekBar.OnSeekBarChangeListener, MediaAPI.EventAudioRecordingCallback, CallStateListener {

    /**
     * Created with the fragment, so progressUpdater posts run on the thread that built it; every
     * start and stop of the timer and playback progress goes through this handler.
     */
    private Handler handler = new Handler();

    private FontTextView hintText;

    private TextView currentTimeText;

    private TextView maxTimeText;

    private View backgroundCircle;

    private FloatingActionButton actionButton;

    private ImageView leftButton;

    private LinearLayout progressWrapper;

    private SeekBar seekBar;

    private MediaPlayer mediaPlayer;

    private RelativeLayout middleButtonWrapper;

    private android.support.design.widget.FloatingActionButton startRecordingFab, selectFromPhoneFab;

    private LinearLayout startRecordingLayout, selectFromPhoneLayout;

    private TextView startRecordingText;

    private RelativeLayout buttonWrapper;

    private FragmentActivity activity;

    /**
     * Holds the record option's original X position, captured on its first move to the centre; -1
     * means it has not been captured yet. showStopState uses it to put the option back.
     */
    private float centerX = -1;

    /**
     * True while the user drags the seek bar, so progressUpdater writes the player position to
     * secondary progress instead of moving the thumb under the finger.
     */
    private boolean isTrackingTouch;

    /**
     * True in the idle and recording states and false once a clip is ready to play.
     * progressUpdater and the completion listener branch on it, and showIdleState and
     * showPlaybackState are the only places that set it.
     */
    private boolean isPlaybackMode = true;

    /**
     * Uptime in milliseconds when the recording timer started. stopTimer overwrites it with
     * maxTime, and progressUpdater treats that equality as "timer stopped" and skips its recording
     * branch.
     */
    private long recordStartTime = 0;

    /**
     * Set before each call to startRecording and cleared when the started status arrives or when
     * no file path could be made.
     */
    protected boolean isStarting = false;

    /**
     * Set only when the library reports the started status, not when the start is requested, and
     * cleared on any stopped status or in cleanupRecording. It decides whether the centre button
     * stops or starts a recording.
     */
    private boolean isRecording = false;

    /**
     * Target and source file of the clip; empty means a new path is requested from StorageManager
     * on the next recording. After a delete it still holds the old path, so the next recording
     * reuses it.
     */
    private String filePath = "";

    /**
     * Recording limit in seconds. It is shown as mm:ss, multiplied by 1000 for the seek bar
     * maximum and passed to the library as its duration limit.
     */
    private int maxTime;

    private int maxSize;

    private Visualizer visualizer;

    private RecorderCallback callback;

    /**
     * Tracks whether the fragment is between onResume and onPause. Starting a recording is refused
     * when false, which covers the button animation ending after the screen was left.
     */
    private boolean isViewVisible;

    /**
     * Endless scale pulse on the background circle while recording; kept so the stop paths can
     * cancel it.
     */
    private AnimatorSet pulseAnimator;

    /**
     * The callback goes into the Bundle as a Serializable, which is why RecorderCallback extends
     * Serializable. Passing a non-empty filePath opens the screen straight into playback of that
     * file.
     */
    public static AudioRecorderFragment newInstance(RecorderCallback callback, int maxTime, int maxSize, String filePath) {
        AudioRecorderFragment fragment = new AudioRecorderFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("callback", callback);
        arguments.putInt("max_size", maxSize);
        arguments.putInt("max_time", maxTime);
        arguments.putString("file_path", filePath);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_recorder_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored for the whole fragment lifetime; the window flag, permission checks, colours and
        // the picker launch all use it.
        activity = getActivity();

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("callback")) {
                callback = (RecorderCallback) arguments.getSerializable("callback");
            }
            // Bundle.getInt returns 0 when a key is missing, so absent limits become 0 rather than
            // failing.
            maxTime = arguments.getInt("max_time");
            maxSize = arguments.getInt("max_size");
            if (arguments.containsKey("file_path")) {
                //fill with file path (edition mode)
                filePath = arguments.getString("file_path");
            }
        }
        // Views are bound only when attached to an activity, since initViews and its listeners
        // depend on it.
        if (activity != null) {
            initViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so call-state changes update the record button alpha only
        // on a visible screen.
        CallManager.getInstance().addCallStateChangedCallback(this);
        isViewVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        CallManager.getInstance().removeCallStateChangedCallback(this);
        isViewVisible = false;
        // Leaving the screen stops any recording in progress and discards the player, so returning
        // to it starts from the bound views without an active session.
        cleanupRecording();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        // Repeats the onPause cleanup, which is harmless because both methods guard their released
        // state or just re-issue stop requests.
        cleanupRecording();
        releasePlayer();
        // Removes the keep-screen-on flag that initViews added, so the activity stops holding the
        // screen on once this fragment is gone.
        Window window = activity != null ? activity.getWindow() : null;
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroy();
    }

    @Override
    public void onCallStateChanged(final boolean inCall) {
        // The callback may come from a thread other than the UI thread, so the alpha change is
        // posted to the button's message queue. Before initViews the field is null and the event
        // is dropped.
        if (startRecordingFab != null) {
            startRecordingFab.post(new Runnable() {
                @Override
                public void run() {
                    updateButtonAlpha(inCall);
                }
            });
        }
    }

    /**
     * Initiate the components for this screen
     */
    private void initViews() {
        // Returns quietly when the view hierarchy is not available, leaving every view field null.
        View view = getView();
        if (view == null) {
            return;
        }

        hintText = (FontTextView) view.findViewById(R.id.ftv_recorder_hint);
        currentTimeText = (TextView) view.findViewById(R.id.tv_playback_current_time);
        maxTimeText = (TextView) view.findViewById(R.id.tv_playback_max_time);
        backgroundCircle = view.findViewById(R.id.v_background_circle);
        actionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        leftButton = (ImageView) view.findViewById(R.id.iv_left_button);
        progressWrapper = (LinearLayout) view.findViewById(R.id.ll_progress_wrapper);
        seekBar = (SeekBar) view.findViewById(R.id.sb_playback);
        selectFromPhoneFab = (android.support.design.widget.FloatingActionButton) view.findViewById(R.id.fab_select_from_phone);
        startRecordingFab = (android.support.design.widget.FloatingActionButton) view.findViewById(R.id.fab_start_recording);
        middleButtonWrapper = (RelativeLayout) view.findViewById(R.id.rl_middle_button_wrapper);
        startRecordingLayout = (LinearLayout) view.findViewById(R.id.ll_start_recording);
        selectFromPhoneLayout = (LinearLayout) view.findViewById(R.id.ll_select_from_phone);
        startRecordingText = (TextView) view.findViewById(R.id.tv_start_recording);
        buttonWrapper = (RelativeLayout) view.findViewById(R.id.rl_button_wrapper);

        // Centres the custom action button before any state transition uses it.
        actionButton.centerButton();

        seekBar.setOnSeekBarChangeListener(this);
        // An empty path means nothing to play yet, so the user chooses between recording and
        // picking. A given path goes straight to the stop state layout followed by playback
        // preparation.
        if (TextUtils.isEmpty(filePath)) {
            showIdleState();
        } else {
            showStopState();
            preparePlayback();
        }
        // Keeps the screen on for as long as the recorder is shown; onDestroy clears the flag.
        Window window = activity != null ? activity.getWindow() : null;
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Display the initial state of the screen
     */
    private void showIdleState() {
        // Hides the centre record/play control and shows the two choice buttons, both starting
        // from zero scale so they can pop in.
        middleButtonWrapper.setVisibility(View.GONE);
        buttonWrapper.setVisibility(View.VISIBLE);
        selectFromPhoneLayout.setScaleX(0);
        selectFromPhoneLayout.setScaleY(0);

        // Dims the record label while a call is active, matching updateButtonAlpha, which is
        // called again below for the button.
        startRecordingText.setAlpha(CallManager.getInstance().isInCall() ? 0.5f : 1f);
        ViewCompat.animate(selectFromPhoneLayout)
                .scaleY(1).scaleX(1).setDuration(400L)
                .setStartDelay(200).setListener(null).setInterpolator(new OvershootInterpolator()).start();
        // The record option scales from its own centre (pivot 0.5, 0.5) using a view animation
        // with fillAfter, while the pick option uses a property animation; both pop in with
        // overshoot after 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f,
                1f,
                0f,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnimation.setDuration(400L);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        scaleAnimation.setStartOffset(200);
        startRecordingLayout.startAnimation(scaleAnimation);

        // The hint starts transparent and fades in 400 ms later, also clearing any upward offset
        // left by showStopState.
        hintText.setAlpha(0f);
        ViewCompat.animate(hintText).alpha(1f).translationY(0).setStartDelay(400l).setDuration(400L).start();

        updateButtonAlpha(CallManager.getInstance().isInCall());

        startRecordingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call state is checked on each tap, not cached, so a call that begins after
                // the screen opens still blocks recording with a toast.
                boolean isInCall = CallManager.getInstance().isInCall();
                if (isInCall) {
                    Toast.makeText(view.getContext(), R.string.in_call_audio_recording_not_supported_during_call, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Without microphone permission the tap either closes the screen and shows a
                    // snackbar pointing to settings (permission explicitly denied) or asks the
                    // system for it with request code 31. Only when permission is already held
                    // does the recording animation start.
                    if (!PermissionHelper.hasPermission(activity,
                            PermissionHelper.PermissionType.PERMISSION_MICROPHONE)) {
                        // Don't have the necessary permission
                        if (PermissionHelper.isPermissionExplicitlyDisabled(activity,
                                PermissionHelper.PermissionType.PERMISSION_MICROPHONE)) {
                            // User explicitly denied this permission before
                            if (callback != null) {
                                callback.close();
                            }
                            PermissionHelper.showBottomSnackbar(activity,
                                    activity.findViewById(R.id.cl_root), PermissionHelper.PermissionType.PERMISSION_MICROPHONE);
                        } else {
                            // No need to show app settings, request native permission dialog
                            PermissionHelper.requestPermission(activity,
                                    PermissionHelper.PermissionType.PERMISSION_MICROPHONE, 31);
                        }
                    } else {
                        animateButtonToCenter();
                    }
                }
            }
        });

        // Launches the platform audio picker with request code 5 from the activity, so the result
        // goes to the activity, not to this fragment.
        selectFromPhoneFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signal the SDK that an activity is about to be started for a result
                COMLibImpl.getCPlusCommonApp().getAppAPIInterface().signalStartActivityForResult(activity);
                activity.startActivityForResult(IntentUtils.startAudioPick(activity), 5);
            }
        });

        // Back in idle or recording mode, progressUpdater uses its recording branch, and the owner
        // is told that no clip is ready.
        isPlaybackMode = true;
        if (callback != null) {
            callback.recordingNotReady();
        }

        // Removes the delete action. If the delete button was showing it shrinks away and the
        // background circle returns to full scale; otherwise it stays invisible but keeps its
        // layout space.
        leftButton.setOnClickListener(null);
        if (leftButton.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(leftButton).scaleX(0).scaleY(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400L).start();
            ViewCompat.animate(backgroundCircle).scaleX(1).scaleY(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(400L).start();
        } else {
            leftButton.setVisibility(View.INVISIBLE);
        }

        // When coming back from playback, the progress bar slides down by its own height. At first
        // launch it is not visible and nothing animates.
        if (progressWrapper.getVisibility() == View.VISIBLE) {
            hintText.setVisibility(View.VISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(progressWrapper, View.TRANSLATION_Y, 0, progressWrapper.getHeight()));

            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setDuration(500L);
            animatorSet.start();
        }
        seekBar.setSecondaryProgress(0);
        // During recording the seek bar counts milliseconds up to the limit; for example maxTime
        // 60 gives a maximum of 60000. preparePlayback later replaces this with the clip duration.
        seekBar.setMax(maxTime * 1000);
    }

    /**
     * Half opacity during a call, full otherwise. It returns early when the views are not bound
     * yet.
     */
    private void updateButtonAlpha(boolean inCall) {
        if (startRecordingFab == null || startRecordingText == null) {
            return;
        }
        float alpha = inCall ? 0.5f : 1f;
        startRecordingFab.setAlpha(alpha);
        startRecordingText.setAlpha(alpha);
    }

    /**
     * Animate the left button (used to start recording) to the center and display the recording state of the screen
     */
    private void animateButtonToCenter() {
        // The record option moves to an X equal to half the distance between the two options' X
        // positions; for example X values 600 and 200 give a target X of 200.
        float centerOffset = (startRecordingLayout.getX() - selectFromPhoneLayout.getX()) / 2;
        // The original X is captured only once, so later calls compare against the same start
        // position.
        if (centerX == -1) {
            centerX = startRecordingLayout.getX();
        }
        // Runs only while the option is at its original spot, so a second tap during or after the
        // move starts nothing more.
        if (startRecordingLayout.getX() == centerX) {
            ViewCompat.animate(startRecordingText).alpha(0f).setDuration(200).start();
            ViewCompat.animate(selectFromPhoneLayout).scaleY(0).scaleX(0).setDuration(200).setInterpolator(null).setListener(null).start();
            // Recording starts only after the move ends. If the screen was left meanwhile it does
            // nothing; otherwise any running recording is stopped before a new one is requested.
            ViewCompat.animate(startRecordingLayout).x(centerOffset).setDuration(200).setInterpolator(null).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    if (!isViewVisible) {
                        Logger.debug(AudioRecorderFragment.class.getSimpleName(), "animateButtonToCenter | recorder view not visible");
                        return;
                    }

                    if (isRecording) {
                        stopRecording();
                    }
                    isStarting = true;
                    startRecording();
                }
            }).start();
        }
    }

    /**
     * This is called when the recording is starting/started. It displays the recording state.
     */
    private void showStopState() {
        // Returns without changes when the view is gone, for example when a status event arrives
        // after the view was destroyed.
        View view = getView();
        if (view == null) {
            return;
        }
        middleButtonWrapper.setVisibility(View.VISIBLE);
        backgroundCircle.setBackgroundResource(R.drawable.vf_grey_circle);
        buttonWrapper.setVisibility(View.GONE);
        // Puts the record option back at its original X so the next return to idle starts from the
        // right place and animateButtonToCenter's position check passes again.
        if (centerX != -1) {
            startRecordingLayout.setX(centerX);
        }

        // The centre button and background circle both grow from zero with overshoot, the button
        // 200 ms later than the circle, while the hint fades in with them.
        actionButton.getFloatingButton().setScaleX(0);
        actionButton.getFloatingButton().setScaleY(0);
        backgroundCircle.setScaleX(0);
        backgroundCircle.setScaleY(0);
        AnimatorSet fabAnimatorSet = new AnimatorSet();
        fabAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(actionButton.getFloatingButton(), View.SCALE_X, 0, 1),
                ObjectAnimator.ofFloat(actionButton.getFloatingButton(), View.SCALE_Y, 0, 1));
        fabAnimatorSet.setStartDelay(200L);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(fabAnimatorSet,
                ObjectAnimator.ofFloat(backgroundCircle, View.SCALE_X, 0, 1),
                ObjectAnimator.ofFloat(backgroundCircle, View.SCALE_Y, 0, 1),
                ObjectAnimator.ofFloat(hintText, View.ALPHA, 0, 1));

        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.setDuration(500);
        animatorSet.start();

        actionButton.setIconResource(WmcApplication.getAttributeId(R.attr.imageAudioRecorderStopButton));
        actionButton.setIconBgResource(R.drawable.vf_floating_action_button_no_shadow);
        // In this state the centre button toggles recording: it stops an active recording or
        // starts a new one over the current path.
        actionButton.setPressListener(new FloatingActionButton.PressListener() {
            @Override
            public void onPressed() {
                if (isRecording) {
                    stopRecording();
                } else {
                    isStarting = true;
                    startRecording();
                }
            }
        });

        // The hint slides up by its height and fades out while the progress bar slides up from
        // below and fades in, all with anticipate-overshoot over 500 ms.
        AnimatorSet animatorSet2 = new AnimatorSet();
        progressWrapper.setVisibility(View.VISIBLE);
        animatorSet2.playTogether(ObjectAnimator.ofFloat(hintText, View.TRANSLATION_Y, 0, -hintText.getHeight()),
                ObjectAnimator.ofFloat(progressWrapper, View.TRANSLATION_Y, progressWrapper.getHeight(), 0),
                ObjectAnimator.ofFloat(hintText, View.ALPHA, 1, 0),
                ObjectAnimator.ofFloat(progressWrapper, View.ALPHA, 0, 1));
        animatorSet2.setInterpolator(new AnticipateOvershootInterpolator());
        animatorSet2.setDuration(500);
        animatorSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hintText.setVisibility(View.GONE);
            }
        });
        animatorSet2.start();
        // The hint is set gone at once, and again when the animation ends.
        hintText.setVisibility(View.GONE);
    }

    /**
     * This is called when the recording is finished and the user is listening the recorded content
     */
    private void showPlaybackState() {
        // Switches progressUpdater to its playback branch and lets the completion listener reset
        // the player.
        isPlaybackMode = false;

        maxTimeText.setTextColor(ContextCompat.getColor(activity, R.color.vf_dark_black));
        if (callback != null) {
            // The owner gets the finished path here, and a local broadcast below carries the same
            // path, so both are informed whenever playback is prepared.
            callback.recordingReady(filePath);
        }

        backgroundCircle.setBackgroundResource(R.drawable.vf_grey_circle);

        seekBar.setEnabled(true);
        seekBar.setProgress(0);

        actionButton.setIconResource(WmcApplication.getAttributeId(R.attr.imageAudioRecorderPlayButton));
        actionButton.setIconBgResource(R.drawable.vf_grey_floating_action_button_no_shadow);
        // In this state the centre button toggles between pausing and starting the player.
        actionButton.setPressListener(new FloatingActionButton.PressListener() {
            @Override
            public void onPressed() {
                if (isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

        leftButton.setVisibility(View.VISIBLE);
        leftButton.setScaleX(0);
        leftButton.setScaleY(0);
        ViewCompat.animate(leftButton).scaleX(1).scaleY(1).setInterpolator(new AnticipateOvershootInterpolator()).setDuration(400L).start();
        // Deleting removes the file and returns to idle without clearing filePath, so the next
        // recording writes to the same path again.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete and go back to start
                new File(filePath).delete();
                resetPlayback();
                showIdleState();
            }
        });

        // App-wide local broadcast; any local receiver for "audio_recorded" gets the file path in
        // the FILE_PATH extra.
        LocalBroadcastManager.getInstance(WmcApplication.getContext())
                .sendBroadcast(new Intent("audio_recorded")
                        .putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", filePath));
    }

    /**
     * Refresh the time label
     *
     * @param textView {@link TextView}
     */
    private void updateTimeText(TextView textView, int duration) {
        // Formats whole seconds as mm:ss with zero padding; for example 125 gives minutes 2 and
        // seconds 5, shown as "02:05". Minutes are not capped, so 6000 shows "100:00".
        int minutes = duration / 60;
        int seconds = duration % 60;
        textView.setText((minutes > 9 ? minutes + "" : "0" + minutes) + ":" + (seconds > 9 ? seconds + "" : "0" + seconds));
    }

    /**
     * Stop the recording process and display the player content
     */
    private void stopRecording() {
        Logger.debug(AudioRecorderFragment.class.getSimpleName(), "stopRecorder | mIsRecording = " + isRecording);
        // Does nothing unless the started status was already received. The stop request only asks
        // the library to stop; the stopped status event later triggers playback preparation.
        if (isRecording) {
            // Stop the audio recording
            // The audio recording status callback will handle the following steps (e.g timer and animations)
            COMLibApp.comLibInstance().apis().media().stopAudioRecording();
            stopTimer();
        }
    }

    /**
     * Start the audio recording
     */
    private void startRecording() {
        Logger.debug(AudioRecorderFragment.class.getSimpleName(), "startRecorder");
        // Stops here if the screen was paused, so no recording begins on a screen that is no
        // longer shown.
        if (!isViewVisible) {
            Logger.debug(AudioRecorderFragment.class.getSimpleName(), "startRecorder | recorder view not visible");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            Logger.debug(AudioRecorderFragment.class.getSimpleName(), "startRecorder | creating new file");
            filePath = StorageManager.getInstance().getNewAudioFilePath("audio", ".ogg");
        }

        // Checked again because StorageManager may also return an empty path; in that case no
        // recording is requested and the starting flag is cleared.
        if (filePath.isEmpty()) {
            Logger.error(AudioRecorderFragment.class.getSimpleName(), "startRecorder | filepath is empty");
            isStarting = false;
        } else {
            // Subscribes to status events before starting, so the started and stopped statuses
            // reach onEventAudioRecording. The start call's own callback is empty, and all state
            // changes are driven by those events instead.
            COMLibApp.comLibInstance().apis().media().subscribeEventAudioRecordingState(this);
            COMLibApp.comLibInstance().apis().media().startAudioRecording(new MediaAPI.AudioRecordingCallback() {
                @Override
                public void onAudioRecordingCallback(MediaDefinitions.RecordingStatus recordingStatus) {
                }
            }, new FileStorePath(filePath), MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG, maxTime, maxSize);
        }
    }

    @Override
    public void onEventAudioRecording(MediaDefinitions.RecordingStatus recordingStatus) {
        // Status events are marshalled to the UI thread below before touching any views or the
        // recording flag.
        Logger.debug(AudioRecorderFragment.class.getSimpleName(), "Recording status: " + recordingStatus);
        switch (recordingStatus) {
            case RECORDING_STATUS_STARTED:
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters: the stop state layout is shown first, then the timer
                        // starts and isRecording is set, so a tap on the centre button now stops
                        // the recording.
                        showStopState();
                        //Start the audio recording timer
                        startTimer();
                        // Mark the recording as running
                        isRecording = true;

                        hintText.setVisibility(View.GONE);
                        // Change max time text color to red
                        maxTimeText.setTextColor(ContextCompat.getColor(activity, R.color.vf_red_live));
                        // Change record button image
                        actionButton.setIconResource(WmcApplication.getAttributeId(R.attr.imageAudioRecorderStopButton));
                        isStarting = false;

                        // The circle scales between full size and minPulseScale, reversing each
                        // 500 ms cycle without end, until a stopped status or cleanup cancels it.
                        pulseAnimator = new AnimatorSet();
                        ObjectAnimator pulseX = ObjectAnimator
                                .ofFloat(backgroundCircle, View.SCALE_X, 1, minPulseScale);
                        pulseX.setRepeatMode(ObjectAnimator.REVERSE);
                        pulseX.setRepeatCount(ObjectAnimator.INFINITE);

                        ObjectAnimator pulseY = ObjectAnimator
                                .ofFloat(backgroundCircle, View.SCALE_Y, 1, minPulseScale);
                        pulseY.setRepeatMode(ObjectAnimator.REVERSE);
                        pulseY.setRepeatCount(ObjectAnimator.INFINITE);
                        pulseAnimator.playTogether(pulseX, pulseY);

                        pulseAnimator.setDuration(500L);
                        pulseAnimator.start();

                        backgroundCircle.setBackgroundResource(R.drawable.vf_red_circle);
                    }
                });
                break;

            // Hitting the time limit, the size limit or a user stop all end the same way: the clip
            // is prepared for playback and this fragment unsubscribes.
            case RECORDING_STATUS_STOPPED_MAX_DURATION:
            case RECORDING_STATUS_STOPPED_MAX_FILE_SIZE:
            case RECORDING_STATUS_STOPPED_USER:
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        isRecording = false;
                        // When the activity is finishing, only the flag is cleared, so no player
                        // is created for a closing screen.
                        if (!activity.isFinishing()) {
                            if (pulseAnimator != null) {
                                pulseAnimator.cancel();
                            }
                            preparePlayback();
                            COMLibApp.comLibInstance().apis().media().unsubscribeEventAudioRecordingState(AudioRecorderFragment.this);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Start the timer for the recording
     */
    private void startTimer() {
        // The seek bar shows recording progress and cannot be dragged until showPlaybackState
        // enables it.
        seekBar.setEnabled(false);

        updateTimeText(maxTimeText, maxTime);

        // Uptime is used because it is monotonic and not changed by wall-clock adjustments, so the
        // elapsed delta in progressUpdater stays consistent.
        recordStartTime = SystemClock.uptimeMillis();

        // Removing first keeps only one updater chain running when the timer is restarted.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Stop the timer
     */
    private void stopTimer() {
        handler.removeCallbacks(progressUpdater);
        // Uses maxTime as the stopped marker checked in progressUpdater, so a tick still in flight
        // does nothing.
        recordStartTime = maxTime;
    }

    /**
     * Stop any handler from running and stop the recording
     */
    private void cleanupRecording() {
        // Stops the progress ticks and unsubscribes from status events before asking the library
        // to stop, then clears the recording flag and the pulse whether or not a recording was
        // running.
        handler.removeCallbacks(progressUpdater);
        COMLibApp.comLibInstance().apis().media().unsubscribeEventAudioRecordingState(this);
        COMLibApp.comLibInstance().apis().media().stopAudioRecording();
        isRecording = false;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    /**
     * Open the player with the previous recorded content
     */
    private void preparePlayback() {
        // The playback UI and the ready callback and broadcast happen before the player is
        // prepared, so they occur even if preparation later fails.
        showPlaybackState();

        // Any earlier player and visualizer are released before a new player is built, so only one
        // is ever held.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The visualizer taps the player's audio session with the largest allowed capture
                // size and reports FFT data only, at the highest capture rate.
                visualizer = new Visualizer(AudioRecorderFragment.this.mediaPlayer.getAudioSessionId());
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                    @Override
                    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    }

                    @Override
                    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                        // Returns when the visualizer was released or disabled, so the circle
                        // reacts only while playback runs.
                        if (AudioRecorderFragment.this.visualizer == null || !AudioRecorderFragment.this.visualizer.getEnabled()) {
                            return;
                        }
                        int max = 0;
                        // The FFT bytes come in real and imaginary pairs; the loop keeps the
                        // largest squared magnitude across all pairs.
                        for (int i = 0; i < fft.length; i += 2) {
                            byte real = fft[i];
                            byte imaginary = fft[i + 1];
                            int magnitude = (real * real) + (imaginary * imaginary);
                            max = Math.max(max, magnitude);
                        }
                        // Maps the peak onto a scale between minPulseScale and 1. Each byte part
                        // is at most 128 in size, so 32768 is the largest possible sum; a peak of
                        // 16384 gives 16384 × 0.55 / 32768 + 0.45 = 0.725.
                        float newScale = Math.min(1.0f, max * (1.0f - minPulseScale) / 32768.0f + minPulseScale);
                        ViewCompat.animate(backgroundCircle)
                                .scaleX(newScale).scaleY(newScale)
                                .setInterpolator(new LinearInterpolator())
                                .setDuration(42).start();
                    }
                }, Visualizer.getMaxCaptureRate(), false, true);

                // Once prepared, the seek bar spans the clip in milliseconds and the labels show
                // 00:00 and the clip length in whole seconds.
                seekBar.setProgress(0);
                seekBar.setMax(AudioRecorderFragment.this.mediaPlayer.getDuration());
                updateTimeText(maxTimeText, AudioRecorderFragment.this.mediaPlayer.getDuration() / 1000);
                updateTimeText(currentTimeText, 0);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Only in playback mode does reaching the end pause the player, zero the seek bar
                // and reset the time label.
                if (!isPlaybackMode) {
                    resetPlayback();
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a player error the visualizer is disabled and both are released, so
                // startPlayback returns early until a new preparation.
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                }
                releasePlayer();
                return false;
            }
        });

        // Preparation is asynchronous and finishes in onPrepared; any exception while setting up
        // the source releases the player, leaving playback unavailable.
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(new File(filePath).getAbsolutePath());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.debug(AudioRecorderFragment.class.getSimpleName(), "Unable to start playback. " + e.toString());
            releasePlayer();
        }
    }

    /**
     * Updates the seekBar progress and the time while recording or while the user is listening
     * to the content in the player.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs every 100 ms while the timer or playback is active. True here means recording:
            // for example a start at 1000 and now 3500 gives a delta of 2500 ms, shown as progress
            // 2500 and "00:02".
            if (isPlaybackMode) {
                // Recording mode
                if (recordStartTime != maxTime) {
                    long delta = SystemClock.uptimeMillis() - recordStartTime;
                    long duration = delta / 1000;

                    // When the elapsed whole seconds equal the limit, the recording is stopped
                    // instead of scheduling another tick.
                    if (duration == maxTime) {
                        stopRecording();
                    } else {
                        seekBar.setProgress((int) delta);
                        updateTimeText(currentTimeText, (int) duration);
                        handler.postDelayed(this, 100);
                    }
                }
            } else {
                // Playback mode
                if (isPlaying()) {
                    // In playback the tick continues only while the player is playing; pausing or
                    // finishing stops the chain because nothing reposts it.
                    int position = mediaPlayer.getCurrentPosition();
                    if (position != -1) {
                        if (!isTrackingTouch) {
                            seekBar.setProgress(position);
                        } else {
                            seekBar.setSecondaryProgress(position);
                        }
                        updateTimeText(currentTimeText, Math.max(0, position / 1000));
                    }

                    handler.postDelayed(this, 100);
                }
            }
        }
    };

    /**
     * Release the {@link MediaPlayer} and stop the {@link Visualizer}
     */
    private void releasePlayer() {
        // Stopping the ticks first keeps progressUpdater from reading a released player. The
        // visualizer's listener is detached before release so no capture callback uses it
        // afterwards.
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (visualizer != null) {
            visualizer.setDataCaptureListener(null, 0, false, false);
            visualizer.release();
            visualizer = null;
        }
    }

    /**
     * Pause the playback and reset the seek bar progress and the current time
     */
    private void resetPlayback() {
        // Disabling the visualizer makes the FFT callback return early, so the circle stops
        // reacting once the player is reset.
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
        pausePlayback();

        seekBar.setProgress(0);
        updateTimeText(currentTimeText, 0);
    }

    /**
     * Start audio recording playback
     */
    private void startPlayback() {
        // No player exists when preparation failed or the player was released, and the button then
        // does nothing.
        if (mediaPlayer == null) {
            return;
        }
        if (visualizer != null) {
            visualizer.setEnabled(true);
        }
        mediaPlayer.start();

        // The progress ticks start 100 ms after playback starts and continue for as long as
        // isPlaying is true.
        handler.postDelayed(progressUpdater, 100);

        // Change the action button image to the pause icon
        actionButton.setIconResource(WmcApplication.getAttributeId(R.attr.imageAudioRecorderPauseButton));
    }

    /**
     * Pause the audio playback
     */
    private void pausePlayback() {
        // Pausing is safe when nothing plays; in every case the progress ticks stop and the button
        // shows the play icon.
        if (isPlaying()) {
            mediaPlayer.pause();
        }

        handler.removeCallbacks(progressUpdater);

        // Change the action button image to the play icon
        actionButton.setIconResource(WmcApplication.getAttributeId(R.attr.imageAudioRecorderPlayButton));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user matter here. While paused the time label follows the thumb, and
        // while playing progressUpdater keeps it in step.
        if (fromUser) {
            seekBar.setProgress(progress);

            if (!isPlaying()) {
                updateTimeText(currentTimeText, Math.max(0, progress / 1000));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks the drag so progressUpdater writes the live position to secondary progress and
        // shows where playback actually is.
        isTrackingTouch = true;
        this.seekBar.setSecondaryProgress(seekBar.getProgress());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek bar maximum is the clip duration in milliseconds, so its progress can be passed
        // to seekTo unchanged; the secondary marker is cleared and normal tracking resumes.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(seekBar.getProgress());
        }
        updateTimeText(currentTimeText, Math.max(0, seekBar.getProgress() / 1000));
        seekBar.setSecondaryProgress(0);
        isTrackingTouch = false;
    }

    /**
     * Check if media player is playing or not
     *
     * @return  true if audio is playing, false otherwise
     */
    private boolean isPlaying() {
        // False when no player exists, so callers need no separate null check.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Lower bound for the background circle's scale, shared by the recording pulse and the
     * playback visualizer mapping.
     */
    private float minPulseScale = 0.45f;

    /**
     * Serializable so it can travel in the fragment arguments. close runs when microphone
     * permission was explicitly denied, recordingNotReady on each return to idle, and
     * recordingReady with the path each time playback is prepared.
     */
    public interface RecorderCallback extends Serializable {

        void close();

        void recordingNotReady();

        void recordingReady(String filePath);
    }
}
