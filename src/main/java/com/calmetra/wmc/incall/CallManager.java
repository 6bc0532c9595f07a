package com.calmetra.wmc.incall;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoza.common_library.callplus.incall.ExternalInCallEventsListener;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.uxreport.ApdexReportManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds the state of the call.
 *
 */
public class CallManager {

    /**
     * Eagerly created singleton. Listener lists, and dispatch over them, are guarded by the
     * CallManager.class lock.
     */
    private static final String TAG = "CallManager";

    // Singleton instance.
    private static final CallManager instance = new CallManager();

    // Listener that will receive the call events and forward them to the UI.
    private CallEventsHandler externalListener;

    // The call state change listeners.
    private List<CallStateListener> callStateListeners;

    // Callbacks that are interested in knowing the status of the call.
    private List<CallEventListener> callCallbacks;

    // The status of the call.
    private boolean inCall;

    // Information regarding the number of the peer that we're in call with.
    private ExternalInCallEventsListener.CallInfo callInfo;

    // Whether to finish when returning to the call.
    private boolean finishOnReturnToCall;

    // Status for the hangup button.
    private int hangupStatus = -1;

    // Status for the answer button.
    private int answerStatus = -1;

    private CallManager() {
    }

    /**
     * Gets the instance of the class.
     */
    public static CallManager getInstance() {
        return instance;
    }

    /**
     * Starts the call manager and its events handler.
     */
    public void start(Context context) {
        // Registering before requesting an update lets the refreshed call state arrive through
        // this handler. Each call replaces the previous handler.
        externalListener = new CallEventsHandler();
        externalListener.register(context);
        externalListener.requestUpdate(context);
    }

    /**
     * Adds a new call state change listener.
     */
    public void addCallStateChangedCallback(CallStateListener callback) {
        // Lists are created lazily. A callback must not add or remove listeners during dispatch:
        // the lock is reentrant, so the list would change mid-iteration on the same thread.
        synchronized (CallManager.class) {
            if (callStateListeners == null) {
                callStateListeners = new ArrayList<>();
            }
            if (!callStateListeners.contains(callback)) {
                callStateListeners.add(callback);
            }
        }
    }

    /**
     * Removes a call state change listener.
     */
    public void removeCallStateChangedCallback(CallStateListener callback) {
        synchronized (CallManager.class) {
            if (callStateListeners != null) {
                callStateListeners.remove(callback);
            }
        }
    }

    /**
     * Adds a new call event callback.
     */
    public void addCallCallback(CallEventListener callback) {
        synchronized (CallManager.class) {
            if (callCallbacks == null) {
                callCallbacks = new ArrayList<>();
            }
            if (!callCallbacks.contains(callback)) {
                callCallbacks.add(callback);
            }
        }
    }

    /**
     * Removes a call event callback.
     */
    public void removeCallCallback(CallEventListener callback) {
        synchronized (CallManager.class) {
            if (callCallbacks != null) {
                callCallbacks.remove(callback);
            }
        }
    }

    /**
     * Checks if the user is in call.
     */
    public boolean isInCall() {
        return inCall;
    }

    /**
     * Gets the start time of the on going call.
     */
    public long getStartTime() {
        // Returns 0 when there is no call info, including after the call ends.
        return callInfo == null ? 0 : callInfo.startTime;
    }

    /**
     * Checks if the user is in call with the specified uri.
     */
    public boolean isInCallWith(URI data) {
        // Returns false when not in a call, when data is null, when the call has no number, or
        // when the number cannot be built into a valid URI.
        boolean isFromCall = false;
        if (inCall) {
            if (data != null) {
                if (callInfo != null && !TextUtils.isEmpty(callInfo.number)) {
                    // The call number is converted to international format with the SIM's country
                    // code before comparing, so local and international forms of the same number
                    // match.
                    String countryCode = COMLibApp.comLibInstance()
                                                  .apis()
                                                  .simManager()
                                                  .getUtilsConfiguration()
                                                  .getCountryCode();
                    URI.Builder builder = COMLibApp.uri()
                                                   .builder(COMLibApp.phoneUtils()
                                                                     .toInternationalFormat(callInfo.number,
                                                                                            countryCode));
                    isFromCall = builder.isValid() && data.equals(builder.build());
                }
            }
        }
        return isFromCall;
    }

    /**
     * Gets the call direction.
     */
    public int getCallDirection() {
        // Returns -1 without call info. VideoShareManager reads 0 as outgoing and 1 as incoming.
        return callInfo == null ? -1 : callInfo.callDirection;
    }

    /**
     * Requests a refresh on all buttons of the call.
     */
    public void requestUpdate(Context context) {
        // Like the other actions below, this is a no-op before start() or when the context is
        // null.
        if (externalListener != null && context != null) {
            externalListener.requestUpdate(context);
        }
    }

    /**
     * Toggles the state of the speaker.
     */
    public void toggleSpeaker(Context context) {
        if (externalListener != null && context != null) {
            externalListener.toggleSpeaker(context);
        }
    }

    /**
     * Toggles the state of the muted button.
     */
    public void toggleMute(Context context) {
        if (externalListener != null && context != null) {
            externalListener.toggleMute(context);
        }
    }

    /**
     * Starts the video share service.
     */
    public void openVideoShare(Context context) {
        if (externalListener != null && context != null) {
            externalListener.openVideoShare(context);
        }
    }

    /**
     * Requests to return to the call.
     */
    public void returnToCall(Context context) {
        if (externalListener != null && context != null) {
            externalListener.returnToCall(context);
        }
    }

    /**
     * Hangs up the on going call.
     */
    public void hangUpOngoingCall(Context context) {
        if (externalListener != null && context != null) {
            externalListener.hangUpOngoingCall(context);
        }
    }

    /**
     * Answers the incoming call.
     */
    public void answerIncomingCall(Context context) {
        if (externalListener != null && context != null) {
            externalListener.answerIncomingCall(context);
        }
    }

    /**
     * Notify all the listeners regarding the state of the call.
     */
    private void notifyCallStateListeners() {
        synchronized (CallManager.class) {
            if (callStateListeners != null) {
                for (CallStateListener callback : callStateListeners) {
                    callback.onCallStateChanged(inCall);
                }
            }
        }
    }

    /**
     * Gets the current call information.
     *
     * @return The call information.
     */
    public ExternalInCallEventsListener.CallInfo getCurrentCallInfo() {
        return callInfo;
    }

    /**
     * Sets the state of the finish on return to call variable.
     *
     * @param finishOnReturnToCall Flag indicating if it should finish when returning to the call.
     */
    public void setFinishOnReturnToCall(boolean finishOnReturnToCall) {
        this.finishOnReturnToCall = finishOnReturnToCall;
    }

    /**
     * Checks if it should finish when returning to the call.
     */
    public boolean shouldFinishOnReturnToCall() {
        return finishOnReturnToCall;
    }

    /**
     * Checks if the user can hang up the call.
     */
    public boolean canHangUp() {
        // hangupStatus starts at -1 and changes only when onHangupChanged reports a value.
        return hangupStatus != -1;
    }

    /**
     * Checks if the user can answer an incoming call.
     */
    public boolean canAnswer() {
        // answerStatus starts at -1 and changes only through onAnswerChanged.
        return answerStatus != -1;
    }

    /**
     * Class responsible for handling all the call events fired from the SDK.
     */
    private class CallEventsHandler extends ExternalInCallEventsListener {

        @Override
        public void onSpeakerChanged(int speakerStatus) {
            Logger.debug(TAG, "onSpeakerChanged | speakerStatus=" + speakerStatus);
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onSpeakerChanged(speakerStatus);
                    }
                }
            }
        }

        @Override
        public void onMuteChanged(int mutedStatus) {
            Logger.debug(TAG, "onMuteChanged | mutedStatus=" + mutedStatus);
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onMuteChanged(mutedStatus);
                    }
                }
            }
        }

        @Override
        public void onDialpadChanged(int dialpadStatus) {
            Logger.debug(TAG, "onDialpadChanged | dialpadStatus=" + dialpadStatus);
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onDialpadChanged(dialpadStatus);
                    }
                }
            }
        }

        @Override
        public void onHangupChanged(int hangupStatus) {
            Logger.debug(TAG, "onHangupChanged | hangupStatus=" + hangupStatus);
            // Stored before dispatch so callbacks calling canHangUp() see the new value.
            CallManager.this.hangupStatus = hangupStatus;
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onHangupChanged(hangupStatus);
                    }
                }
            }
        }

        @Override
        public void onAnswerChanged(int answerStatus) {
            Logger.debug(TAG, "onAnswerChanged | answerStatus=" + answerStatus);
            // Stored before dispatch so callbacks calling canAnswer() see the new value.
            CallManager.this.answerStatus = answerStatus;
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onAnswerChanged(answerStatus);
                    }
                }
            }
        }

        @Override
        public void onVideoShareChanged(int videoShareStatus) {
            Logger.debug(TAG, "onVideoShareChanged | videoShareStatus=" + videoShareStatus);
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onVideoShareChanged(videoShareStatus);
                    }
                }
            }
        }

        @Override
        public void onVideoSharePreciseStatusChanged(VideoSharePreciseStatus videoSharePreciseStatus,
                                                     boolean videoSessionUp) {
            Logger.debug(TAG,
                         "onVideoSharePreciseStatusChanged | videoSharePreciseStatus=" + videoSharePreciseStatus + " | videoSessionUp=" + videoSessionUp);
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onVideoSharePreciseStatusChanged(videoSharePreciseStatus, videoSessionUp);
                    }
                }
                // Ends the measurement begun in onCallStatusChanged. This happens only when video
                // becomes enabled during a call with a known number.
                if (videoSharePreciseStatus == VideoSharePreciseStatus.VIDEO_ENABLED
                        && callInfo != null && isInCall() && callInfo.number != null) {
                    ApdexReportManager.getInstance().endVideoShareButtonAvailable(callInfo.number);
                }
            }
        }

        @Override
        public void onReturnToCallChanged(int returnToCallStatus) {
            Logger.debug(TAG, "onReturnToCallChanged | returnToCallStatus=" + returnToCallStatus);
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onReturnToCallChanged(returnToCallStatus);
                    }
                }
            }
        }

        @Override
        public void onCallInfoChanged(ExternalInCallEventsListener.CallInfo info) {
            Logger.debug(TAG, "onCallInfoChanged | number="
                    + info.number
                    + " | startTime="
                    + info.startTime);
            // Set before any notification so listeners reading getCurrentCallInfo() see the new
            // info. State listeners receive the unchanged inCall value.
            CallManager.this.callInfo = info;
            notifyCallStateListeners();
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onCallInfoChanged(info);
                    }
                }
            }
        }

        @Override
        public void onCallStatusChanged(boolean inCall) {
            Logger.debug(TAG, "onCallStatusChanged | inCall=" + inCall);
            // On call end, the info and the finish flag are cleared, so getStartTime() returns 0
            // and getCallDirection() returns -1 afterwards.
            if (!inCall) {
                callInfo = null;
                finishOnReturnToCall = false;
            } else if (callInfo != null && callInfo.number != null) {
                // Uses call info from an earlier onCallInfoChanged. If the info arrives after the
                // status, no measurement is started.
                ApdexReportManager.getInstance().startVideoShareButtonAvailable(callInfo.number);
            }
            // Updated before notifying, so isInCall() already reflects the new status inside
            // callbacks.
            CallManager.this.inCall = inCall;
            notifyCallStateListeners();
            synchronized (CallManager.class) {
                if (callCallbacks != null) {
                    for (CallEventListener callback : callCallbacks) {
                        callback.onCallStatusChanged(inCall);
                    }
                }
            }
        }
    }
}
