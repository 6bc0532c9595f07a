/*
 * Bridges an in-call screen and the host app through local broadcasts within one process. Once
 * register is called, onReceive turns each of ten state-change actions into a typed callback,
 * reading its extra and falling back to UNKNOWN, false, 0 or null when the extra is absent. In the
 * other direction, the command methods each send a bare Intent carrying one command action. None
 * of those actions is in INTENT_FILTER, so this receiver never gets its own commands.
 */
package com.ixvoza.common_library.callplus.incall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Must be extended and have its abstract methods implemented.
 * 1. Override the desired setter methods.
 * 2. Use the toggleX() methods to trigger the features from COM Lib.
 * 3. Use requestUpdate() to receive the current values of all possible settings.
 * 4. Use register and unregister to notify each observer.
 */
public abstract class ExternalInCallEventsListener extends BroadcastReceiver {

    /**
     * Events this receiver listens for; each is added to INTENT_FILTER and handled by one case of
     * onReceive.
     */
    public static final String ACTION_SPEAKER_MODE_CHANGED = "ACTION_SPEAKER_MODE_CHANGED";
    public static final String ACTION_MUTE_CHANGED = "ACTION_MUTE_CHANGED";
    public static final String ACTION_DIALPAD_CHANGED = "ACTION_DIALPAD_CHANGED";
    public static final String ACTION_HANGUP_CHANGED = "ACTION_HANGUP_CHANGED";
    public static final String ACTION_ANSWER_CHANGED = "ACTION_ANSWER_CHANGED";
    public static final String ACTION_CALL_STATUS_CHANGED = "ACTION_CALL_STATUS_CHANGED";
    public static final String ACTION_CALL_INFO_CHANGED = "ACTION_CALL_INFO_CHANGED";
    public static final String ACTION_VIDEOSHARE_CHANGED = "ACTION_VIDEOSHARE_CHANGED";
    public static final String ACTION_VIDEOSHARE_PRECISE_STATE_CHANGED = "ACTION_VIDEOSHARE_PRECISE_STATE_CHANGED";
    public static final String ACTION_RETURN_TO_CALL_CHANGED = "ACTION_RETURN_TO_CALL_CHANGED";

    /**
     * Commands sent by the methods at the end of this class; they are not in INTENT_FILTER, so
     * only other receivers registered for them on the same manager get them.
     */
    public static final String ACTION_UPDATE_STATUS = "ACTION_UPDATE_STATUS";
    public static final String ACTION_CHANGE_SPEAKER = "ACTION_CHANGE_SPEAKER";
    public static final String ACTION_CHANGE_MUTE = "ACTION_CHANGE_MUTE";
    public static final String ACTION_SHOW_DIALPAD = "ACTION_SHOW_DIALPAD";
    public static final String ACTION_ANSWER_INCOMING_CALL = "ACTION_ANSWER_INCOMING_CALL";
    public static final String ACTION_HANGUP_ONGOING_CALL = "ACTION_HANGUP_ONGOING_CALL";
    public static final String ACTION_RETURN_TO_CALL = "ACTION_RETURN_TO_CALL";
    public static final String ACTION_OPEN_VIDEOSHARE = "ACTION_OPEN_VIDEOSHARE";

    /**
     * Extra keys read by onReceive: the status keys carry a Status int, EXTRA_INCALL and
     * EXTRA_VIDEOSHARE_SESSION_UP carry a boolean, and EXTRA_VIDEOSHARE_PRECISE_STATE carries a
     * serialized VideoSharePreciseStatus.
     */
    public static final String EXTRA_INCALL = "EXTRA_INCALL";
    public static final String EXTRA_HANGUP = "EXTRA_HANGUP";
    public static final String EXTRA_ANSWER = "EXTRA_ANSWER";
    public static final String EXTRA_MUTE = "EXTRA_MUTE";
    public static final String EXTRA_SPEAKER = "EXTRA_SPEAKER";
    public static final String EXTRA_DIALPAD = "EXTRA_DIALPAD";
    public static final String EXTRA_VIDEOSHARE = "EXTRA_VIDEOSHARE";
    public static final String EXTRA_VIDEOSHARE_PRECISE_STATE = "EXTRA_VIDEOSHARE_PRECISE_STATE";
    public static final String EXTRA_VIDEOSHARE_SESSION_UP = "EXTRA_VIDEOSHARE_SESSION_UP";
    public static final String EXTRA_RETURN_TO_CALL = "EXTRA_RETURN_TO_CALL";

    /**
     * Keys that onReceive copies one by one into the matching CallInfo field.
     */
    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_PHOTO_URI = "EXTRA_PHOTO_URI";
    public static final String EXTRA_CONTACT_URI = "EXTRA_CONTACT_URI";
    public static final String EXTRA_LOOKUP_KEY = "EXTRA_LOOKUP_KEY";
    public static final String EXTRA_START_TIME = "EXTRA_START_TIME";
    public static final String EXTRA_SHOULD_SHOW_HEADER = "EXTRA_SHOULD_SHOW_HEADER";
    public static final String EXTRA_CALL_DIRECTION = "EXTRA_CALL_DIRECTION";

    /**
     * UNKNOWN and UNAVAILABLE share the value -1, so a callback cannot tell them apart, and
     * onReceive also uses -1 as the default for a missing status extra.
     */
    public static final int UNKNOWN = -1;
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int UNAVAILABLE = -1;

    /**
     * A missing direction extra yields UNKNOWN (-1), which is neither of these two values.
     */
    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;
    /**
     * Source-only annotations: lint checks the int values at build time, and nothing is kept at
     * run time.
     */
    @IntDef({UNKNOWN, OFF, ON, UNAVAILABLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }
    @IntDef({OUTGOING, INCOMING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallDirection {
    }

    /**
     * Built once in the static block and shared by every instance; it decides which actions
     * register subscribes to.
     */
    private static final IntentFilter INTENT_FILTER;

    static {
        // An action left out of this list would never reach its case in onReceive.
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction(ACTION_SPEAKER_MODE_CHANGED);
        INTENT_FILTER.addAction(ACTION_MUTE_CHANGED);
        INTENT_FILTER.addAction(ACTION_DIALPAD_CHANGED);
        INTENT_FILTER.addAction(ACTION_HANGUP_CHANGED);
        INTENT_FILTER.addAction(ACTION_CALL_STATUS_CHANGED);
        INTENT_FILTER.addAction(ACTION_CALL_INFO_CHANGED);
        INTENT_FILTER.addAction(ACTION_VIDEOSHARE_CHANGED);
        INTENT_FILTER.addAction(ACTION_VIDEOSHARE_PRECISE_STATE_CHANGED);
        INTENT_FILTER.addAction(ACTION_RETURN_TO_CALL_CHANGED);
        INTENT_FILTER.addAction(ACTION_ANSWER_CHANGED);
    }

    /**
     * Each status callback receives OFF, ON or -1, the last covering unknown, unavailable and a
     * missing extra.
     */
    public abstract void onSpeakerChanged(@Status int status);

    public abstract void onMuteChanged(@Status int status);

    public abstract void onDialpadChanged(@Status int status);

    public abstract void onHangupChanged(@Status int status);

    public abstract void onAnswerChanged(@Status int status);

    public abstract void onCallStatusChanged(boolean onGoingCall);

    public abstract void onCallInfoChanged(CallInfo callInfo);

    public abstract void onVideoShareChanged(@Status int status);

    /**
     * preciseStatus is null when the intent lacks the extra, and isSessionUp then defaults to
     * false.
     */
    public abstract void onVideoSharePreciseStatusChanged(VideoSharePreciseStatus preciseStatus, boolean isSessionUp);

    public abstract void onReturnToCallChanged(@Status int status);

    /**
     * Non-static inner class, so each instance holds a reference to the listener that created it;
     * onReceive builds a fresh one for every info event.
     */
    public class CallInfo {
        public String number;
        public String name;
        public Uri photoUri;
        public Uri contactUri;
        public String lookupKey;
        public long startTime;
        public boolean shouldShowHeader;
        public @CallDirection
        int callDirection;
    }

    /**
     * Uses the process-local LocalBroadcastManager, so only broadcasts sent through that manager
     * in this app arrive; call unregister with the same instance to stop delivery.
     */
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, INTENT_FILTER);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * The SuppressWarnings lets the -1 defaults and the raw int reads pass lint's Status and
     * CallDirection checks.
     */
    @Override
    @SuppressWarnings("ResourceType")
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // An action with no case here is ignored.
        switch (action) {
            case ACTION_SPEAKER_MODE_CHANGED: {
                final @Status
                int speaker = intent.getIntExtra(EXTRA_SPEAKER, UNKNOWN);
                onSpeakerChanged(speaker);
                break;
            }
            case ACTION_MUTE_CHANGED: {
                final @Status
                int muted = intent.getIntExtra(EXTRA_MUTE, UNKNOWN);
                onMuteChanged(muted);
                break;
            }
            case ACTION_DIALPAD_CHANGED: {
                final @Status
                int dialpad = intent.getIntExtra(EXTRA_DIALPAD, UNKNOWN);
                onDialpadChanged(dialpad);
                break;
            }
            case ACTION_HANGUP_CHANGED: {
                final @Status
                int hangup = intent.getIntExtra(EXTRA_HANGUP, UNKNOWN);
                onHangupChanged(hangup);
                break;
            }
            case ACTION_ANSWER_CHANGED: {
                final @Status
                int answer = intent.getIntExtra(EXTRA_ANSWER, UNKNOWN);
                onAnswerChanged(answer);
                break;
            }
            case ACTION_VIDEOSHARE_CHANGED: {
                final @Status
                int videoShare = intent.getIntExtra(EXTRA_VIDEOSHARE, UNKNOWN);
                onVideoShareChanged(videoShare);
                break;
            }
            case ACTION_VIDEOSHARE_PRECISE_STATE_CHANGED: {
                // The cast is unchecked at compile time: an extra of another Serializable type
                // throws ClassCastException, and a missing one gives null.
                final VideoSharePreciseStatus videoPreciseStatus = (VideoSharePreciseStatus) intent.getSerializableExtra(EXTRA_VIDEOSHARE_PRECISE_STATE);
                final boolean videoSesionUp = intent.getBooleanExtra(EXTRA_VIDEOSHARE_SESSION_UP, false);
                onVideoSharePreciseStatusChanged(videoPreciseStatus, videoSesionUp);
                break;
            }
            case ACTION_RETURN_TO_CALL_CHANGED: {
                final @Status
                int returnToCall = intent.getIntExtra(EXTRA_RETURN_TO_CALL, UNKNOWN);
                onReturnToCallChanged(returnToCall);
                break;
            }
            case ACTION_CALL_STATUS_CHANGED:
                // A missing EXTRA_INCALL reads as false, meaning no ongoing call.
                final boolean inCall = intent.getBooleanExtra(EXTRA_INCALL, false);
                onCallStatusChanged(inCall);
                break;
            case ACTION_CALL_INFO_CHANGED:
                // Every field is read on each event: absent strings and URIs stay null, startTime
                // defaults to 0 and shouldShowHeader to false.
                final CallInfo callInfo = new CallInfo();
                callInfo.number = intent.getStringExtra(EXTRA_NUMBER);
                callInfo.name = intent.getStringExtra(EXTRA_NAME);
                callInfo.photoUri = intent.getParcelableExtra(EXTRA_PHOTO_URI);
                callInfo.contactUri = intent.getParcelableExtra(EXTRA_CONTACT_URI);
                callInfo.lookupKey = intent.getStringExtra(EXTRA_LOOKUP_KEY);
                callInfo.startTime = intent.getLongExtra(EXTRA_START_TIME, 0);
                callInfo.shouldShowHeader = intent.getBooleanExtra(EXTRA_SHOULD_SHOW_HEADER, false);
                callInfo.callDirection = intent.getIntExtra(EXTRA_CALL_DIRECTION, UNKNOWN);
                onCallInfoChanged(callInfo);
                break;
        }
    }

    /**
     * The Intent carries no extras and nothing is returned, so any new state has to come back as
     * an ACTION_MUTE_CHANGED or ACTION_SPEAKER_MODE_CHANGED broadcast.
     */
    public void toggleMute(Context context) {
        final Intent intent = new Intent(ACTION_CHANGE_MUTE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void toggleSpeaker(Context context) {
        final Intent intent = new Intent(ACTION_CHANGE_SPEAKER);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns true only if at least one registered receiver matched ACTION_UPDATE_STATUS; the
     * current values themselves arrive later through the callbacks.
     */
    public boolean requestUpdate(Context context) {
        final Intent intent = new Intent(ACTION_UPDATE_STATUS);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Like the toggles, these send a command Intent with no extras and return nothing.
     */
    public void hangUpOngoingCall(Context context) {
        final Intent intent = new Intent(ACTION_HANGUP_ONGOING_CALL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void answerIncomingCall(Context context) {
        final Intent intent = new Intent(ACTION_ANSWER_INCOMING_CALL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void openVideoShare(Context context) {
        final Intent intent = new Intent(ACTION_OPEN_VIDEOSHARE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void showDialpad(Context context) {
        final Intent intent = new Intent(ACTION_SHOW_DIALPAD);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void returnToCall(Context context) {
        final Intent intent = new Intent(ACTION_RETURN_TO_CALL);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
