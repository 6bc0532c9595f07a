/*
 * Runs the screen for leaving a text or recorded voice message for a number after a call. The user
 * types text or picks a recent message from a loader-filled list, or holds the record button to
 * capture audio through QuickShareAudio into mAudioFile. The current connection state decides
 * which controls are shown, the status text and whether sending goes over SMS (after the SEND_SMS
 * permission) or another channel. UnansweredSender performs the send, and the screen finishes
 * without waiting for the result. mCurrentMessage and mAudioFile are shared by the text, record,
 * playback and send paths. initMediaRecorder and initMediaPlayer each release both media objects
 * first, so at most one of them is alive.
 */
package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSConnectionStateFragmentActivity;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.phone.dialog.GenericDialog;
import com.ixvoza.callplus.quickmessages.QuickEditorActivity;
import com.ixvoza.callplus.quickmessages.QuickMessage;
import com.ixvoza.callplus.smapi.EventViewOpen;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.smartcover.SmartCoverBroadcastReceiver;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StackAndRcsState;
import com.ixvoza.callplus.utils.UnansweredSender;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.common_library.messageplus.ui.quickshare.QuickShareAudio;
import com.ixvoza.common_library.messageplus.ui.quickshare.QuickShareAudioCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.TimeUnit;

/**
 * The base class supplies getStackAndRcsState and the onConnectivityStatusChanged callback used
 * below. The loader callbacks fill the list of recent messages.
 */
public class LeaveAMessageActivity extends RCSConnectionStateFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only the presence of this key is checked, never its value. When present, the window shows
     * over the lock screen and the screen closes when the smart cover closes.
     */
    public static final String EXTRA_SHOW_WHEN_LOCKED = "EXTRA_SHOW_WHEN_LOCKED";
    public static final String EXTRA_USER = "EXTRA_USER";
    public static final String EXTRA_USER_NAME = "EXTRA_USER_NAME";
    /**
     * Holds a Serializable File. When it is present, the screen opens straight into the
     * recorded-audio layout, and EXTRA_ELAPSED_RECORDING_TIME (milliseconds, default 0) supplies
     * the shown duration.
     */
    public static final String EXTRA_AUDIO_FILE = "EXTRA_AUDIO_FILE";
    public static final String EXTRA_ELAPSED_RECORDING_TIME = "EXTRA_ELAPSED_RECORDING_TIME";

    /**
     * Recording limit in milliseconds: 120000 ms shows as 02:00. It sets the recorder's max
     * duration, caps the tick counter and becomes 120 seconds for QuickShareAudio.
     */
    public static final int MAX_RECORD_TIME = 120000;

    private static final String LOGTAG = LeaveAMessageActivity.class.getName();
    /**
     * The same id is restarted on every onResume, so one loader instance is reused.
     */
    private static final int POST_CALL_MESSAGES_LOADER_ID = 1;

    private SmartCoverBroadcastReceiver smartCoverBroadcastReceiver = null;

    private boolean mTrash;

    private Handler mHandler;
    private String mCurrentMessage;
    private String mUser;
    private String mUserName;
    /**
     * Milliseconds counted by mRecordTimer ticks, not read from the recorder. It is reset to 0
     * when a recording starts, or taken from the intent extra.
     */
    private int mElapsedRecordingTime;
    /**
     * Title and message resource ids for the status dialog, set by refreshButton. Both are -1 in
     * the states where refreshButton also disables the status view.
     */
    private int mUnansweredMediaTitleResId;
    private int mUnansweredMediaMessageResId;
    private float mStartingX;

    private View mSendBtn;
    private View mRecordBtn;
    private View mDeleteBtn;
    private View mPlayerView;
    private View mBottomLineContainer;
    private View coordinatorLayout;
    private ImageView mCloseLamBtn;
    private TextView mUserNameTitle;
    private TextView mPlayerElapsedTime;
    private TextView mEditTextCharCount;
    private ArrayAdapter<String> mTopicsAdapter;
    private EditText mEditTextView;
    private ImageView mPlayBtn;
    /**
     * Target of recording, source of playback and attachment for sending. Whether this file exists
     * decides if the recorded layout is shown, so deleting it returns the screen to text entry.
     */
    private File mAudioFile;
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    private TextView mStatusMessage;
    /**
     * Drives only the on-screen counter while recording. The recorder's own max duration ends the
     * capture itself.
     */
    private CountDownTimer mRecordTimer;
    private SharedPreferences mPrefs;

    /**
     * Updates the playback position once a second and stops rescheduling itself as soon as the
     * player is missing or not playing.
     */
    private Runnable mElapsedTimeRunnable;
    private Snackbar mSnackBar;

    /**
     * Both flags are cached in onResume and gate whether touches on the record button reach
     * QuickShareAudio.
     */
    private boolean mHasStoragePermission;
    private boolean mHasRecorderPermission;

    private QuickShareAudio mQuickShareAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The smart cover receiver is created only in this branch, which is why onDestroy
        // unregisters it only when it is non-null.
        if (intent != null && intent.hasExtra(EXTRA_SHOW_WHEN_LOCKED)) {
            // WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            int LOCAL_WINDOW_MANAGER_FLAG_KEYGUARD = 0x00080000;
            getWindow().addFlags(LOCAL_WINDOW_MANAGER_FLAG_KEYGUARD);

            smartCoverBroadcastReceiver = new SmartCoverBroadcastReceiver() {

                @Override
                public void smartCoverStateChanged(boolean isSmartCoverClosed) {
                    if (isSmartCoverClosed) {
                        LeaveAMessageActivity.this.finish();
                    }
                }
            };
            smartCoverBroadcastReceiver.register(this);
        }

        setContentView(R.layout.c_leave_a_message_activity);

        coordinatorLayout = findViewById(R.id.c_coordinator_layout);
        mUserNameTitle = (TextView) findViewById(R.id.lam_header_user_name);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // mUser may be null. In that case onSend only logs and nothing is sent.
        mUser = getIntent().getStringExtra(EXTRA_USER);
        mUserName = getIntent().getStringExtra(EXTRA_USER_NAME);

        mRecordBtn = findViewById(R.id.leave_msg_record_btn);
        mPlayerView = findViewById(R.id.leave_msg_player);

        // Shows the contact name, or the raw number when the name is null or empty.
        mUserNameTitle.setText(!TextUtils.isEmpty(mUserName) ? mUserName : mUser);

        // Any touch on the background dismisses a visible permission snackbar. Returning false
        // leaves the event to the normal touch handling.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mSnackBar != null && mSnackBar.isShown()) {
                    mSnackBar.dismiss();
                }

                return false;
            }
        });

        findViewById(R.id.lam_header_open_editor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickEditorActivity.startActivity(LeaveAMessageActivity.this);
            }
        });

        mCloseLamBtn = (ImageView) findViewById(R.id.lam_header_close_btn);
        mCloseLamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPlayBtn = (ImageView) findViewById(R.id.leave_message_player_play_btn);

        // Three states: a playing player is paused; an existing paused player resumes; with no
        // player, a new one is prepared from mAudioFile and started.
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        Logger.d(LOGTAG, "Pause");
                        mPlayBtn.setImageResource(R.drawable.c_audio_play_btn);
                        Logger.d(LOGTAG, "Pause. Duration: " + mMediaPlayer.getDuration() + " Current pos: " + mMediaPlayer.getCurrentPosition());
                        mMediaPlayer.pause();
                    } else {
                        Logger.d(LOGTAG, "Resume");
                        mPlayBtn.setImageResource(R.drawable.c_audio_pause_btn);
                        Logger.d(LOGTAG, "Resume. Duration: " + mMediaPlayer.getDuration() + " Current pos: " + mMediaPlayer.getCurrentPosition());
                        mMediaPlayer.start();
                        // The elapsed-time runnable stops rescheduling while paused, so it must be
                        // posted again on every resume.
                        mHandler.post(mElapsedTimeRunnable);
                    }
                } else {
                    Logger.d(LOGTAG, "Play");
                    mPlayBtn.setImageResource(R.drawable.c_audio_pause_btn);
                    // On an IOException, initMediaPlayer releases the player and leaves
                    // mMediaPlayer null. The check below then restores the play icon and gives up.
                    initMediaPlayer();
                    if (mMediaPlayer == null) {
                        mPlayBtn.setImageResource(R.drawable.c_audio_play_btn);
                        return;
                    }
                    Logger.d(LOGTAG, "Play.  Duration: " + mMediaPlayer.getDuration() + " Current pos: " + mMediaPlayer.getCurrentPosition());
                    mMediaPlayer.start();
                    mHandler.post(mElapsedTimeRunnable);
                }
            }
        });

        mEditTextView = ((EditText) findViewById(R.id.leave_msg_edittext));
        mSendBtn = findViewById(R.id.leave_msg_send_btn);
        mEditTextCharCount = ((TextView) findViewById(R.id.leave_msg_charcount));
        mBottomLineContainer = findViewById(R.id.leave_msg_bottom_line_container);
        mCurrentMessage = "";

        mPlayerElapsedTime = (TextView) findViewById(R.id.leave_message_player_elapsed_time);
        // Counts 2000 ms past the limit so a final tick still arrives after the recorder stops at
        // its maximum. Each tick adds 1000 ms, capped at MAX_RECORD_TIME. After five ticks the
        // display reads 00:05, and however many extra ticks follow 120 of them it stays at 02:00.
        mRecordTimer = new CountDownTimer(MAX_RECORD_TIME + 2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (mElapsedRecordingTime < MAX_RECORD_TIME) {
                    mElapsedRecordingTime += 1000;
                } else {
                    mElapsedRecordingTime = MAX_RECORD_TIME;
                }
                updateElapsedTime();
            }

            @Override
            public void onFinish() {
                updateElapsedTime();
            }
        };

        mDeleteBtn = findViewById(R.id.leave_message_player_delete);

        // Stops playback, deletes the recording and restores the empty text-entry layout with the
        // record button and no send button.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                // Deleting the file matters because checkMessageAndSetControlsVisibility switches
                // back to the recorded layout whenever mAudioFile still exists.
                mAudioFile.delete();

                mPlayBtn.setImageResource(R.drawable.c_audio_play_btn);
                mRecordBtn.setVisibility(View.VISIBLE);
                mCurrentMessage = "";
                mEditTextView.setVisibility(View.VISIBLE);
                // setText fires afterTextChanged, which re-runs the visibility check with an empty
                // message and stores the custom source.
                mEditTextView.setText(mCurrentMessage);

                mEditTextView.requestFocus();

                mEditTextCharCount.setText("");
                mSendBtn.setVisibility(View.GONE);

                mBottomLineContainer.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_666);
                mEditTextCharCount.setVisibility(View.GONE);

                mDeleteBtn.setVisibility(View.GONE);
                mPlayerView.setVisibility(View.GONE);
            }
        });

        // The counter shows how many characters remain. With a limit of 60 and 12 typed characters
        // it shows 48, and it turns negative if the text is longer than the limit.
        final int MAX_SBJ_CHARS = getResources().getInteger(R.integer.c_max_subject_after_call_chars);

        mEditTextView.requestFocus();

        mEditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEditTextCharCount.setText((MAX_SBJ_CHARS - s.length()) + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change recomputes the controls from the latest state and records the
                // source as custom. commit writes synchronously before returning.
                mCurrentMessage = s.toString();
                checkMessageAndSetControlsVisibility(getStackAndRcsState());
                mPrefs.edit().putString("SMAPI_ADD_REASON_SOURCE", "custom").commit();
            }
        });

        // Labels the keyboard action as Done. The listener below turns that action into a send.
        mEditTextView.setImeActionLabel(getString(R.string.c_done), EditorInfo.IME_ACTION_DONE);

        mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // onSend ignores its View argument, so null is passed here. Other editor actions
                // are left unhandled and fall through to the default behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSend(null);
                    handled = true;
                }
                return handled;
            }
        });

        // Created on the main thread in onCreate, so posted runnables run on the UI thread where
        // the label can be changed.
        mHandler = new Handler();

        mElapsedTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // Formats the player position as minutes and leftover seconds. For example,
                    // 75500 ms gives 1 minute and 75 - 60 = 15 seconds, shown as 01:15.
                    String hms = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                            TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()))
                    );

                    mPlayerElapsedTime.setText(hms);
                    // Keeps updating once a second only while playback continues. A pause,
                    // completion or killPlayer ends the loop at the next check.
                    mHandler.postDelayed(mElapsedTimeRunnable, 1000);
                }
            }
        };

        // Starts empty and is filled by onLoadFinished from the "message" column.
        mTopicsAdapter = new ArrayAdapter<String>(this, R.layout.c_composer_topic_list_item);

        ListView listView = (ListView) findViewById(R.id.leave_msg_listview);
        listView.setAdapter(mTopicsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen text goes into the field with the caret at its end. The player is
                // hidden, but the recorded file is not deleted here.
                String topic = mTopicsAdapter.getItem(position);
                mEditTextView.setText(topic);
                mEditTextView.setSelection(topic.length());
                mEditTextView.setVisibility(View.VISIBLE);
                mPlayerView.setVisibility(View.GONE);

                // The setText above has already fired afterTextChanged, which stored "custom".
                // Writing "preset" after it is what leaves "preset" as the stored source.
                mPrefs.edit().putString("SMAPI_ADD_REASON_SOURCE", "preset").commit();
            }
        });

        mStatusMessage = ((TextView) findViewById(R.id.lam_header_sending_via));

        mStatusMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the resource ids last stored by refreshButton, together with the contact
                // name and number.
                final GenericDialog dialog = GenericDialog.newInstanceNoButtonsDimmed(
                        mUnansweredMediaTitleResId,
                        mUnansweredMediaMessageResId,
                        mUserName,
                        mUser);
                dialog.show(getSupportFragmentManager(), LeaveAMessageActivity.class.getName() + mUnansweredMediaTitleResId);
            }
        });

        setUserNumber(mUser, null);

        // Sets the status line from the current state before any connectivity callback arrives.
        statusUpdate(getStackAndRcsState());

        // Reports the screen opening asynchronously, tagged "after-call-sharing".
        final EventViewOpen smapiEvent = new EventViewOpen("after-call-sharing", "");
        SmapiManager.addEventAsync(smapiEvent);

        // Wires the record button to QuickShareAudio. It needs mRecordBtn, which was found earlier
        // in onCreate.
        initQuickShareAudioView();

        // mAudioFile is assigned only here, at the end of onCreate. The listeners above that read
        // it depend on user actions, which can only happen later.
        if (intent != null && intent.hasExtra(EXTRA_AUDIO_FILE)) {
            mAudioFile = (File) intent.getSerializableExtra(EXTRA_AUDIO_FILE);
            mElapsedRecordingTime = intent.getIntExtra(EXTRA_ELAPSED_RECORDING_TIME, 0);
            audioRecorded();
        } else {
            // Without a passed recording, Utility provides the file the next recording is written
            // to.
            mAudioFile = Utility.getAudioFile(this);
        }
    }

    /**
     * Picks the bottom-bar layout. Under SMS_ONLY or RCS_ONLINE, typed text shows send mode,
     * otherwise an existing audio file shows the recorded layout, and otherwise record mode. A
     * null state or any other state takes the send-mode branch. It shares the activity lock with
     * statusUpdate, killRecorder and killPlayer.
     */
    private synchronized void checkMessageAndSetControlsVisibility(StackAndRcsState currentState) {
        if (currentState != null && currentState.mConnectionState != null && (
                currentState.mConnectionState == RCSConnectionStateHelper.ConnectionState.SMS_ONLY ||
                        currentState.mConnectionState == RCSConnectionStateHelper.ConnectionState.RCS_ONLINE)) {
            // Typed text takes priority over a recording: with both present, the text send layout
            // is shown.
            if (!TextUtils.isEmpty(mCurrentMessage)) {
                mRecordBtn.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
                mBottomLineContainer.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_e6);
                mEditTextCharCount.setVisibility(View.VISIBLE);
            } else if (mAudioFile.exists()) {
                audioRecorded();
            } else {
                mRecordBtn.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
                mBottomLineContainer.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_666);
                mEditTextCharCount.setVisibility(View.GONE);
            }
        } else {
            // any other state (e.g. landline): always show the send button
            mRecordBtn.setVisibility(View.GONE);
            mSendBtn.setVisibility(View.VISIBLE);
            mBottomLineContainer.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_e6);
            mEditTextCharCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removes a permission snackbar left over from before the screen went to the background.
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the recent-message list on each resume, so changes made while away, for example
        // in the editor opened from the header, show up.
        getSupportLoaderManager().restartLoader(POST_CALL_MESSAGES_LOADER_ID, null, this);
        // Permissions are read again on each resume because they may have been granted or revoked
        // while the screen was paused, including through the permission dialog itself.
        mHasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        mHasRecorderPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        // Hides the keyboard, then releases both media objects so recording and playback end when
        // the screen loses focus. The recorded file itself is kept.
        Logger.d(LOGTAG, "onPause");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);

        killRecorder();
        killPlayer();

        // With the player released, the icon has to go back to play, and the next tap builds a new
        // player.
        mPlayBtn.setImageResource(R.drawable.c_audio_play_btn);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (smartCoverBroadcastReceiver != null) {
            smartCoverBroadcastReceiver.unregister(this);
        }
    }

    /**
     * Assumes initMediaRecorder ran first. If prepare failed, mMediaRecorder is null and nothing
     * starts, including the timer.
     */
    private void startRecording() {
        Logger.d(LOGTAG, "startRecording");
        if (mMediaRecorder == null) {
            return;
        }
        mRecordTimer.start();
        mMediaRecorder.start();
        // Reset after start; the timer's first tick is delivered later through its handler, so the
        // count begins at zero.
        mElapsedRecordingTime = 0;
    }

    /**
     * Stops capture and, when trash is true or the stop failed for lack of data, deletes
     * mAudioFile. Without a recorder it does nothing, and the file is not deleted either.
     */
    private void stopRecording(boolean trash) {
        Logger.d(LOGTAG, "stopRecording");
        if (mMediaRecorder != null) {
            // The counter stops first so the display freezes at the last shown value.
            mRecordTimer.cancel();

            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured,
                // such as after a very short press, so the clip is discarded. A repeated stop, e.g.
                // after the maximum duration was reached, throws IllegalStateException and is
                // ignored. The recorder is not released here; that happens in killRecorder.
                mMediaRecorder.stop();
            } catch (IllegalStateException alreadyStopped) {
            } catch (RuntimeException stopException) {
                trash = true;
            }

            if (trash) {
                mAudioFile.delete();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array for these request codes means the request was interrupted.
        // Returning early avoids indexing into it and skips the grant report below.
        if (grantResults.length == 0 && (requestCode == 80 || requestCode == 85 || requestCode == 88 || requestCode == 82)) {
            return;
        }
        switch (requestCode) {
            // Code 80 comes from onSend for SEND_SMS and RECEIVE_SMS. A grant sends at once. A
            // denial shows the settings snackbar only when the system will no longer ask.
            case 80:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendMessage();
                } else {
                    if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), permissions[0])) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this), coordinatorLayout, R.string.c_snackbar_sms_permission);
                    }
                }
                break;
            // Code 85 asks for microphone and storage together. Only one snackbar is shown, and
            // the microphone takes precedence.
            case 85:
                // Nothing more is done on a full grant: onResume re-reads the flags, and the user
                // presses the record button again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                            && NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), permissions[0])) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this), coordinatorLayout, R.string.c_snackbar_microphone_permission);
                    } else if (grantResults[1] != PackageManager.PERMISSION_GRANTED
                            && NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), permissions[1])) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this), coordinatorLayout, R.string.c_snackbar_storage_permission);
                    }
                }

                break;
            // Code 88 asks for the microphone only. A grant needs no action beyond the flag
            // refresh in onResume.
            case 88:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), permissions[0])) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this), coordinatorLayout, R.string.c_snackbar_microphone_permission);
                    }
                }
                break;
            // Code 82 asks for write and read storage. Only the first result, write storage, is
            // checked.
            case 82:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), permissions[0])) {
                        mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this), coordinatorLayout, R.string.c_snackbar_storage_permission);
                    }
                }
                break;
            default:
                // Codes not issued by this screen go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reports the granted permissions with the source "add-reason-popup", for every code that
        // got past the early return.
        SmapiManager.sendAllPermissionGrantedEvents(getApplicationContext(), permissions, grantResults, "add-reason-popup");
    }

    /**
     * Also bound as a click handler and called from the keyboard Done action.
     */
    @SuppressWarnings("unused")
    public void onSend(View v) {
        Logger.d(LOGTAG, "onSend---> " + mCurrentMessage);

        // The message is stored as recently used before any check, even when it is empty or the
        // send does not happen.
        QuickMessage.saveRecentlyUsed(this, mCurrentMessage);

        if (mUser != null) {
            if (getStackAndRcsState() != null && getStackAndRcsState().mConnectionState != null) {
                RCSConnectionStateHelper.ConnectionState connState = getStackAndRcsState().mConnectionState;
                // Because && binds tighter than ||, SMS is used for SMS_ONLY, or for RCS_ONLINE
                // when caps are null or lack both callUnanswered and rcsIm. For example,
                // RCS_ONLINE with rcsIm true and callUnanswered false sends directly.
                if (connState == RCSConnectionStateHelper.ConnectionState.SMS_ONLY ||
                        (connState == RCSConnectionStateHelper.ConnectionState.RCS_ONLINE && (getStackAndRcsState().mCaps == null
                                || !getStackAndRcsState().mCaps.callUnanswered && !getStackAndRcsState().mCaps.rcsIm))) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        sendMessage();
                    } else {
                        // RECEIVE_SMS is requested along with SEND_SMS. The result arrives as code
                        // 80, and a grant there calls sendMessage.
                        NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(this), new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                                80, "full-screen");
                    }
                } else {
                    // All other connection states, including landline, send without an SMS
                    // permission check.
                    sendMessage();
                }
            } else {
                // With no known connection state, nothing is sent and the screen stays open.
                Logger.d(LOGTAG, "Problem with CallUnanswered API: connection state is null!!!");
            }
        } else {
            Logger.d(LOGTAG, "Problem with CallUnanswered API: user is null!!!");
        }
    }

    public void sendMessage() {
        Logger.d(LOGTAG, "sending message...");

        // Captures the current text, the audio file and the connection state at this moment. The
        // sender decides the transfer method and reports back through the callbacks.
        final UnansweredSender unanswSender = new UnansweredSender(getApplicationContext(), mUser, mCurrentMessage, mAudioFile, getStackAndRcsState(), new UnansweredSender.UnansweredSenderResult() {

            @Override
            public void onSuccess(String text, File file, String audioFileUrl, UnansweredSender.TransferMethod method) {
                Logger.d(LOGTAG, "Unanswered sending succesful via " + method.name());
                // Toasts are posted to the UI thread because the result callbacks are not
                // guaranteed to run on it. The application context stays valid after this screen
                // has finished.
                LeaveAMessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.c_message_sent), Toast.LENGTH_SHORT).show();
                    }
                });

                // audioDur is -1 only when there is no audio URL and the method is not RCS_FT.
                // Every other case stores the fixed value 666.
                int audioDur;
                if (audioFileUrl == null) {
                    if (method.equals(UnansweredSender.TransferMethod.RCS_FT)) {
                        audioDur = 666;
                    } else {
                        audioDur = -1;
                    }
                } else {
                    audioDur = 666;
                }

                // Records the sent message locally with the file path, or null when no file came
                // back.
                DBUtils.saveCallUnanswered(getApplicationContext(), mUser, text, audioDur, file == null ? null : file.getAbsolutePath());
            }

            @Override
            public void onError(String text, File file, UnansweredSender.TransferMethod method) {
                Logger.d(LOGTAG, "Unanswered sending error via " + method.name());
                LeaveAMessageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.c_error_sending, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        CallbackManager.runCallback(unanswSender);

        // Finishes right after dispatching, without waiting for the result. Only the toast reports
        // success or failure.
        finish();
    }

    /**
     * May be called off the UI thread, so all view work is posted to it.
     */
    @Override
    public void onConnectivityStatusChanged(final StackAndRcsState stackAndRcsState) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Controls follow the state passed in. The status line is refreshed a second later
                // from getStackAndRcsState, not from this argument.
                checkMessageAndSetControlsVisibility(stackAndRcsState);

                // This Handler is created inside a runnable on the UI thread, so the delayed
                // refresh also runs there.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        statusUpdate(getStackAndRcsState());
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Releases any recorder and player first, so no other media object holds the file that is
     * about to be overwritten.
     */
    private void initMediaRecorder() {
        Logger.d(LOGTAG, "initMediaRecorder");
        killRecorder();
        killPlayer();

        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, all before prepare.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
        // When 120000 ms is reached, the recorder reports MAX_DURATION_REACHED through the info
        // listener below.
        mMediaRecorder.setMaxDuration(MAX_RECORD_TIME);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Logger.d(LOGTAG, "What: " + what);

                // Reaching the limit freezes the counter and shows 02:00 directly: 120000 ms is 2
                // minutes and 120 - 120 = 0 seconds. The clip is kept because trash is false.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    mRecordTimer.cancel();
                    Logger.d(LOGTAG, "Maximum Duration Reached");

                    String hms = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(MAX_RECORD_TIME),
                            TimeUnit.MILLISECONDS.toSeconds(MAX_RECORD_TIME) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MAX_RECORD_TIME))
                    );

                    mPlayerElapsedTime.setText(hms);
                    stopRecording(false);
                }
            }
        });
        // 96000 bit/s mono AAC. These must be set before prepare.
        mMediaRecorder.setAudioEncodingBitRate(96000);
        mMediaRecorder.setAudioChannels(1);

        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            // If prepare fails, the recorder is released and only a log entry is written; there is
            // no user-visible error.
            Logger.e(LOGTAG, "Problem initializing media recorder. Audio message disabled", e);
            killRecorder();
        }
    }

    /**
     * Releases both media objects, then prepares a player synchronously from mAudioFile. When it
     * returns, mMediaPlayer is either ready to start or null.
     */
    private void initMediaPlayer() {
        Logger.d(LOGTAG, "initMediaPlayer");
        killRecorder();
        killPlayer();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.reset();
        // Returning true marks the error as handled, so the player does not go on to call its
        // completion listener. The player is released here instead.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.d(LOGTAG, "Error in the MediaPlayer init");
                killPlayer();
                return true;
            }
        });

        try {
            mMediaPlayer.setDataSource(mAudioFile.getAbsolutePath());
            mMediaPlayer.prepare();

            // The completion listener is set only after prepare succeeds.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.d(LOGTAG, "onCompletion");
                    mPlayBtn.setImageResource(R.drawable.c_audio_play_btn);
                    // Releasing on completion means the next play tap builds a new player and
                    // starts from the beginning.
                    killPlayer();
                }
            });
        } catch (IOException e) {
            Logger.e(LOGTAG, "Error initializingg MediaPlayer", e);
            killPlayer();
        }
    }


    /**
     * Each teardown step has its own try block, so a failed stop still lets reset and release run.
     * Calling it again with no recorder does nothing.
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
            // Nulling the field is what startRecording and stopRecording check to tell that no
            // recorder is active.
            mMediaRecorder = null;
        }
    }

    /**
     * Same pattern as killRecorder, without reset. It also ends the elapsed-time loop, because
     * that loop checks mMediaPlayer for null.
     */
    private synchronized void killPlayer() {
        if (mMediaPlayer != null) {
            try {
                Logger.d(LOGTAG, "Stopping player");
                mMediaPlayer.stop();
            } catch (Throwable t) {
                Logger.d(LOGTAG, "Error stopping player", t);
            }

            try {
                Logger.d(LOGTAG, "Releasing player");
                mMediaPlayer.release();
            } catch (Throwable t) {
                Logger.d(LOGTAG, "Error releasing player", t);
            }
            mMediaPlayer = null;
        }
    }

    /**
     * Sets the status line and the enabled state of the controls. Null state, landline, and
     * RCS_ONLINE without caps give a blank, disabled status. Call-unanswered support gives the
     * call status, plain chat the chat status, and all remaining cases the SMS status.
     */
    private synchronized void statusUpdate(StackAndRcsState currentState) {

        Logger.d(LOGTAG, "Status update: " + currentState);
        if (currentState != null && currentState.mConnectionState != null) {
            switch (currentState.mConnectionState) {
                case RCS_ONLINE:
                    // With no capabilities known yet, all controls are disabled, including send.
                    if (currentState.mCaps == null) {
                        refreshButton(null, R.color.c_grey_666, -1, -1, false);
                        return;
                    }
                    // callUnanswered is checked before isSmsMode, so a contact with both reported
                    // shows the call status.
                    if (currentState.mCaps.callUnanswered) {
                        refreshButton(R.string.c_unanswered_status_callplus, R.color.c_call_composer_status_message_blu, R.string.c_unanswered_media_callplus_title, R.string.c_unanswered_media_callplus_msg, true);
                        return;
                    } else if (UnansweredSender.isSmsMode(currentState)) {
                        // falls through to the SMS status
                    } else {
                        // Chat status, with the chat-specific dialog texts.
                        refreshButton(R.string.c_unanswered_status_chat, R.color.c_grey_666, R.string.c_unanswered_media_chat_title, R.string.c_unanswered_media_chat_msg, true);
                        return;
                    }
                // Reached both directly and by falling through from RCS_ONLINE when isSmsMode is
                // true.
                case SMS_ONLY:
                    refreshButton(R.string.c_unanswered_status_sms, R.color.c_grey_666, R.string.c_unanswered_media_legacy_title, R.string.c_unanswered_media_legacy_msg, true);
                    return;
                // Landline blanks and disables the status and controls, even though
                // checkMessageAndSetControlsVisibility shows the send button for this state.
                case LANDLINE:
                    refreshButton(null, R.color.c_grey_666, -1, -1, false);
                    return;
                // Any connection state not named above leaves the switch and reaches the SMS
                // status call at the end.
                default:
                    // handled below with the SMS status
            }
        } else {
            // A missing state disables the controls the same way as a landline.
            refreshButton(null, R.color.c_grey_666, -1, -1, false);
            return;
        }

        refreshButton(R.string.c_unanswered_status_sms, R.color.c_grey_666, R.string.c_unanswered_media_legacy_title, R.string.c_unanswered_media_legacy_msg, true);
    }

    /**
     * statusTextResId is an Integer so that null can mean no status text. The other two ids are -1
     * whenever there is nothing to show in the dialog.
     */
    private void refreshButton(Integer statusTextResId, int statusColorResId, int unansweredMediaTitleResId, int unansweredMediaMessageResId, boolean active) {
        // Three spaces instead of an empty string leave the line with blank text.
        if (statusTextResId == null) {
            mStatusMessage.setText("   ");
        } else {
            String preText = getString(R.string.c_sending);
            String statusText = getString(statusTextResId);

            String fullText = preText + " " + statusText;

            int statusColor = getResources().getColor(statusColorResId);

            SpannableString content = new SpannableString(fullText);
            // Colours from the end of the prefix to the end, so the joining space and the status
            // word are tinted. With a 7-character prefix and a 3-character status, the span covers
            // indices 7 to 11.
            content.setSpan(new ForegroundColorSpan(statusColor), preText.length(), fullText.length(), 0);
            mStatusMessage.setText(content);
        }

        // Stored for the status click listener, which passes them to the dialog.
        mUnansweredMediaTitleResId = unansweredMediaTitleResId;
        mUnansweredMediaMessageResId = unansweredMediaMessageResId;

        // Enables or disables the five controls together with the status line.
        mStatusMessage.setEnabled(active);
        mPlayBtn.setEnabled(active);
        mRecordBtn.setEnabled(active);
        mDeleteBtn.setEnabled(active);
        mSendBtn.setEnabled(active);
    }

    /**
     * Hands press-and-hold handling on the record button to QuickShareAudio. Its callbacks start
     * the recorder when the overlay appears and choose, when it hides, between the recorded layout
     * and the empty text layout.
     */
    private void initQuickShareAudioView() {
        mQuickShareAudio = new QuickShareAudio();

        mQuickShareAudio.init(this, mRecordBtn, new QuickShareAudioCallback() {
            // The outcome of the last cancel or send. It is read when the overlay hides and keeps
            // its value from one recording to the next.
            private boolean cancelled;

            @Override
            public void onCancelAudioRecording() {
                // Cancelling deletes whatever was captured.
                cancelled = true;
                stopRecording(true);
            }

            @Override
            public void onSendAudioRecording() {
                stopRecording(false);
                // stopRecording deletes the file when the stop fails, for example after a very
                // short hold, so a missing file counts as cancelled.
                cancelled = !mAudioFile.exists();
            }

            @Override
            public void onVisibilityChange(boolean visible) {
                // The order matters: the recorder must be prepared before startRecording, which
                // does nothing while mMediaRecorder is null.
                if (visible) {
                    mBottomLineContainer.setVisibility(View.INVISIBLE);
                    mEditTextView.requestFocus();
                    initMediaRecorder();
                    mQuickShareAudio.start();
                    startRecording();
                } else if (cancelled) {
                    // After a cancel, the screen returns to empty text entry. setText also re-runs
                    // the visibility check through afterTextChanged.
                    mCurrentMessage = "";
                    mEditTextView.setVisibility(View.VISIBLE);
                    mEditTextView.setText(mCurrentMessage);

                    mEditTextView.requestFocus();

                    mEditTextCharCount.setText("");
                    mEditTextCharCount.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.GONE);

                    mBottomLineContainer.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_666);
                    mBottomLineContainer.setVisibility(View.VISIBLE);
                    mDeleteBtn.setVisibility(View.GONE);
                    mPlayerView.setVisibility(View.GONE);
                } else {
                    // A kept recording switches to the player layout, showing the duration counted
                    // by the timer.
                    audioRecorded();
                }
            }

            @Override
            public void onSingleTap() {
                // A short tap does not record. It only reminds the user to hold the button.
                Toast.makeText(LeaveAMessageActivity.this, getString(R.string.c_hold_mic), Toast.LENGTH_SHORT).show();
            }
        });

        // QuickShareAudio takes seconds: 120000 / 1000 = 120.
        mQuickShareAudio.setMaxTime(MAX_RECORD_TIME / 1000);

        mQuickShareAudio.setSlideToCancelText(this.getString(R.string.c_audio_record_slide_to_cancel));

        // With both permissions, every touch event is forwarded to QuickShareAudio. Otherwise only
        // ACTION_DOWN triggers a request for the missing ones, and the touch is not consumed.
        mRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (mHasStoragePermission && mHasRecorderPermission) {
                    result = mQuickShareAudio.dispatchTouchEvent(event);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        try {
                            // Both missing uses code 85, only the microphone missing uses 88, and
                            // only storage missing uses 82, which also asks for read storage.
                            if (!mHasRecorderPermission && !mHasStoragePermission) {
                                NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(LeaveAMessageActivity.this), new String[]{
                                                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        85, "full-screen");
                            } else {
                                if (!mHasRecorderPermission) {
                                    NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(LeaveAMessageActivity.this), new String[]{
                                                    Manifest.permission.RECORD_AUDIO},
                                            88, "full-screen");
                                } else {
                                    NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(LeaveAMessageActivity.this), new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                            82, "full-screen");
                                }
                            }

                        } catch (Exception e) {
                            Logger.e(LOGTAG, "mRecordBtn.setOnLongClickListener: ", e);
                        }
                    }
                }

                // false when the events were not forwarded, so other handlers still see the touch.
                return result;
            }
        });

    }

    /**
     * The id and args are ignored, so the same recent-messages loader is built for any id.
     * QuickMessage receives the fixed arguments 0 and 6.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return QuickMessage.buildNewCursorLoader(
                this,
                0,
                6);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor messages) {
        // Clearing first keeps rows from an earlier load from piling up on each onResume restart.
        mTopicsAdapter.clear();
        // A null or empty cursor leaves the list empty. Otherwise each row adds its "message"
        // column in cursor order.
        if (messages != null && messages.moveToFirst()) {
            // The strings are copied into the adapter; the cursor itself stays owned by the loader.
            do {
                mTopicsAdapter.add(messages.getString(messages.getColumnIndex("message")));
            } while (messages.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The cursor is no longer valid here, so the list is emptied rather than kept.
        mTopicsAdapter.clear();
    }

    /**
     * Switches to the recorded layout: the text field and counter are hidden, and send, delete and
     * the player are shown with the recorded duration.
     */
    private void audioRecorded() {
        mEditTextView.setVisibility(View.GONE);
        mEditTextCharCount.setText("");
        mEditTextCharCount.setVisibility(View.GONE);

        mRecordBtn.setVisibility(View.GONE);
        mSendBtn.setVisibility(View.VISIBLE);
        mBottomLineContainer.setBackgroundResource(R.drawable.c_leave_a_message_bottom_line_e6);

        mBottomLineContainer.setVisibility(View.VISIBLE);
        mDeleteBtn.setVisibility(View.VISIBLE);
        mPlayerView.setVisibility(View.VISIBLE);

        // Shows mElapsedRecordingTime, which comes either from the timer ticks or from the intent
        // extra.
        updateElapsedTime();
    }

    /**
     * Formats mElapsedRecordingTime as mm:ss. For example, 95000 ms gives 1 minute and 95 - 60 =
     * 35 seconds, shown as 01:35, and the cap of 120000 ms gives 02:00.
     */
    private void updateElapsedTime() {
        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mElapsedRecordingTime),
                TimeUnit.MILLISECONDS.toSeconds(mElapsedRecordingTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedRecordingTime))
        );

        Logger.d(LOGTAG, "mElapsedRecordingTime [" + mElapsedRecordingTime + "] time string [" + hms + "] MAX_RECORD_TIME [" + MAX_RECORD_TIME + "]");
        mPlayerElapsedTime.setText(hms);
    }
}
