/*
 * Shows an in-call header with the other party's name or number, a rounded avatar, a running
 * call-duration text and six call-control buttons. Call state arrives through an
 * ExternalInCallEventsListener that is registered in onStart and unregistered in onStop. Its
 * onCallInfoChanged callback drives onActiveCallUpdated, which fills in the name and avatar,
 * restarts the timer from the call's start time and shows or hides the whole view. Button presses
 * go the other way: the click handlers only forward a request to the listener and set no state
 * themselves, while the enabled, selected and visible states are set by the status callbacks.
 * Views are looked up in onCreateView, which the fragment lifecycle runs before onStart can
 * trigger any callback.
 */
package com.ixvoza.callplus.component;

import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.incallui.CallTimer;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.common_library.callplus.incall.ExternalInCallEventsListener;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;

import java.util.concurrent.TimeUnit;

public class IncallHeader extends Fragment {

    private static final String LOGATAG = IncallHeader.class.getName();
    /**
     * Root of the inflated layout; hiding it hides the whole header at once.
     */
    private View mFragmentView;
    private TextView mTimePassed;
    private CallTimer mCallTimer;
    /**
     * Call start in System.currentTimeMillis() milliseconds, taken from CallInfo.startTime. 0
     * means there is no start time, so the duration text is hidden; onStop resets it to 0.
     */
    private long connectTime = 0L;
    private ImageView mAvatarView;
    private TextView mContactName;

    //buttons
    private ToggleButton mSpeakerBtn;
    private ToggleButton mMuteBtn;
    private ToggleButton mDialpadBtn;
    private ToggleButton mVideoShareBtn;
    private ToggleButton mReturnToCall;
    private View mHangupBtn;

    /**
     * The same object receives the call-state callbacks below and also carries out the button
     * requests made in initButtonClickListeners.
     */
    private ExternalInCallEventsListener mExternalInCallEventsListener = new ExternalInCallEventsListener() {
        @Override
        public void onCallStatusChanged(boolean inCall) {

        }

        @Override
        public void onCallInfoChanged(CallInfo callInfo) {
            // Every call-info update is routed through onActiveCallUpdated, where a null CallInfo
            // hides the header.
            onActiveCallUpdated(callInfo);
        }

        @Override
        public void onSpeakerChanged(int speakerStatus) {
            Logger.d(LOGATAG, "onSpeakerChanged: " + speakerStatus);
            // -1 disables the button, 0 enables it unselected and 1 enables it selected; the
            // switch is in setButtonDrawable.
            setButtonDrawable(mSpeakerBtn, speakerStatus);
        }

        @Override
        public void onMuteChanged(int mutedStatus) {
            Logger.d(LOGATAG, "onMuteChanged: " + mutedStatus);
            setButtonDrawable(mMuteBtn, mutedStatus);
        }

        @Override
        public void onVideoShareChanged(int videoShareStatus) {
            Logger.d(LOGATAG, "onVideoShareChanged: " + videoShareStatus);
            // Unlike speaker and mute, any status re-enables this button and only 1 marks it
            // selected, so 0 and -1 both leave it enabled and unselected.
            mVideoShareBtn.setEnabled(true);
            mVideoShareBtn.setSelected(videoShareStatus == 1);

        }

        @Override
        public void onVideoSharePreciseStatusChanged(VideoSharePreciseStatus videoSharePreciseStatus, boolean isVideoSessionUp) {
            Logger.d(LOGATAG, "onVideoSharePreciseStatusChanged: " + videoSharePreciseStatus + " videoSessionUp? " + isVideoSessionUp);

        }

        @Override
        public void onReturnToCallChanged(int returnToCallStatus) {
            Logger.d(LOGATAG, "onReturnToCallChanged: " + returnToCallStatus);
            // Only -1 removes the button from the layout; every other value shows it, not just 0
            // or 1.
            mReturnToCall.setVisibility(-1 == returnToCallStatus ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onDialpadChanged(int dialpadStatus) {
            Logger.d(LOGATAG, "onDialpadChanged: " + dialpadStatus);
            mDialpadBtn.setVisibility(-1 == dialpadStatus ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onHangupChanged(int hangupStatus) {
            Logger.d(LOGATAG, "onHangupChanged: " + hangupStatus);
            mHangupBtn.setVisibility(-1 == hangupStatus ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onAnswerChanged(int answerStatus) {
            Logger.d(LOGATAG, "onAnswerChanged: " + answerStatus);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(R.layout.c_incall_header, container, false);
        mTimePassed = (TextView) mFragmentView.findViewById(R.id.incall_header_time_passed);
        mAvatarView = (ImageView) mFragmentView.findViewById(R.id.incall_header_avatar);
        mContactName = (TextView) mFragmentView.findViewById(R.id.incall_header_contact_name);

        mSpeakerBtn = (ToggleButton) mFragmentView.findViewById(R.id.incall_header_speaker_button);
        mHangupBtn = mFragmentView.findViewById(R.id.incall_header_hangup_btn);
        // The speaker background is a layer list. Only the speakerphone layer is made opaque
        // (255), and the more-indicator, bluetooth and handset layers are made fully transparent
        // (0), so the button shows the speakerphone icon.
        LayerDrawable speakerLd = (LayerDrawable) mSpeakerBtn.getBackground();
        speakerLd.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(255);
        speakerLd.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(0);
        speakerLd.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(0);
        speakerLd.findDrawableByLayerId(R.id.handsetItem).setAlpha(0);
        mMuteBtn = (ToggleButton) mFragmentView.findViewById(R.id.incall_header_mute_button);
        mDialpadBtn = (ToggleButton) mFragmentView.findViewById(R.id.incall_header_dialpad_button);
        mVideoShareBtn = (ToggleButton) mFragmentView.findViewById(R.id.incall_header_videoshare_button);
        mReturnToCall = (ToggleButton) mFragmentView.findViewById(R.id.incall_header_returntocall_button);

        // Called after every button lookup, since it dereferences each button field.
        initButtonClickListeners();

        // creating a timer
        mCallTimer = new CallTimer(new Runnable() {
            @Override
            public void run() {
                updateElapsedTimeField();
            }
        });
        return mFragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mExternalInCallEventsListener.register(getContext());
        // Right after registering, the listener is asked for the current state; if requestUpdate
        // returns false, the header is hidden until a later call-info callback shows it.
        if (!mExternalInCallEventsListener.requestUpdate(getContext())) {
            changeIncallHeaderVisibility(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering, cancelling the timer and clearing connectTime mean a stopped fragment no
        // longer reacts to events or updates the duration, and the next onStart begins with no
        // start time.
        mExternalInCallEventsListener.unregister(getContext());
        mCallTimer.cancel();
        connectTime = 0L;
    }

    private void onActiveCallUpdated(ExternalInCallEventsListener.CallInfo callInfo) {
        // With null, only the visibility changes; the timer is left as it was.
        if (callInfo == null) {
            changeIncallHeaderVisibility(false);
        } else {
            String user = callInfo.number;
            String userName = callInfo.name;
            Uri imagePath = callInfo.photoUri;
            // connectTime must be stored before updateCallTimer runs, because that method reads it
            // to decide whether to show and start the duration.
            connectTime = callInfo.startTime;

            Logger.d(LOGATAG, "onStatusChanged. User:" + user + " Name:" + userName + " imagePath:" + imagePath);

            updateContactName(user, userName);
            updateContactImage(imagePath, userName);

            updateCallTimer();
            // Name, avatar and timer are updated even when shouldShowHeader is false; in that case
            // the header stays hidden.
            boolean shouldShowHeader = callInfo.shouldShowHeader;
            changeIncallHeaderVisibility(shouldShowHeader);
        }
    }

    /**
     * Example: an empty name with a non-empty number shows the number. TextUtils.isEmpty treats
     * null as empty, so null fields fall through the same way.
     */
    private void updateContactName(String number, String userName) {
        // show the user name if it is not empty, otherwise the number,
        // and leave the field blank if both are empty
        if (!TextUtils.isEmpty(userName)) {
            mContactName.setText(userName);
        } else if (!TextUtils.isEmpty(number)) {
            mContactName.setText(number);
        } else {
            mContactName.setText("");
        }
    }

    private void updateContactImage(Uri imagePath, String userName) {
        BitmapUtils.setRoundedCornerAvatar(getContext(), imagePath, null, mAvatarView, userName);
    }

    private void updateCallTimer() {
        // Any earlier run is cancelled first, including when the new call info has no start time.
        mCallTimer.cancel();
        if (connectTime != 0) {
            mTimePassed.setVisibility(View.VISIBLE);
            // The timer is started with a 1000 ms interval. The text changes only when the timer's
            // Runnable runs, so it keeps its old value until the first run.
            mCallTimer.start(TimeUnit.SECONDS.toMillis(1));
        } else {
            // there is no start time so nothing to display
            mTimePassed.setVisibility(View.GONE);
        }
    }

    private void updateElapsedTimeField() {
        // Worked example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as ", 02:05".
        // Minutes are not carried into hours, so 3700000 ms shows ", 61:40".
        long duration = System.currentTimeMillis() - connectTime;
        String durationDescription = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        // The text starts with a comma and a space before the duration.
        mTimePassed.setText(", " + durationDescription);
    }

    //buttons
    private void initButtonClickListeners() {
        mSpeakerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalInCallEventsListener.toggleSpeaker(getContext());
            }
        });

        mMuteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalInCallEventsListener.toggleMute(getContext());
            }
        });

        mDialpadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalInCallEventsListener.showDialpad(getContext());
            }
        });

        mVideoShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalInCallEventsListener.openVideoShare(getContext());
            }
        });

        mReturnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalInCallEventsListener.returnToCall(getContext());
            }
        });

        mHangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalInCallEventsListener.hangUpOngoingCall(getContext());
            }
        });
    }

    /**
     * Sets the visibility of the fragment's whole root view; GONE also frees the space it takes in
     * the layout.
     */
    private void changeIncallHeaderVisibility(boolean visible) {
        mFragmentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only enabled and selected state are set here. -1 disables the button without touching
     * selection, so it keeps its last selected look; 0 and 1 enable it with selected false or
     * true; any other value changes nothing.
     */
    private void setButtonDrawable(View buttonView, int status) {
        switch (status) {
            case -1:
                buttonView.setEnabled(false);
                break;
            case 0:
                buttonView.setEnabled(true);
                buttonView.setSelected(false);
                break;
            case 1:
                buttonView.setEnabled(true);
                buttonView.setSelected(true);
                break;
            default:
                break;
        }

    }
}
