/*
 * Adds Video Share and CallPlus behaviour to the stock in-call button presenter, shared through
 * one lazily created instance. A VideoShareChangedStateEventListener is registered while the
 * button UI is ready. Each event it receives is stored and decides whether button 3, which the log
 * lines call the Videoshare button, is enabled. updateButtonsState decides whether that button is
 * shown before handing the rest to the parent. The remaining methods handle adding a call through
 * PhoneActivity, hanging up calls through the telecom-call map kept by CallPlusCallList, and
 * toggling the speaker with a broadcast fallback.
 */
package com.ixvoza.callplus.incallui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.incallui.Call;
import com.android.incallui.CallButtonPresenter;
import com.android.incallui.CallList;
import com.android.incallui.InCallPresenter;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.listeners.VideoShareChangedStateEventListener;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Logic for call buttons.
 */
public class CallPlusCallButtonPresenter extends CallButtonPresenter {

    private static final String LOGTAG = CallPlusCallButtonPresenter.class.getName();

    /** The singleton instance of {@link CallPlusCallButtonPresenter}. */
    private static CallPlusCallButtonPresenter sCallPlusCallButtonPresenter;


    // VideoShare Attributes
    private VideoSharePreciseStatus mVideoShareStatus;
    /**
     * The last status and session flag delivered by the listener; setVideoCallStatus overwrites
     * both on every event.
     */
    private boolean mIsVideoSessionUp;

    /**
     * Events reach this listener only between register in onUiReady and unregister in onUiUnready,
     * and each one is passed straight to setVideoCallStatus.
     */
    private final VideoShareChangedStateEventListener mVideoShareChangedStateEventListener = new VideoShareChangedStateEventListener() {
        @Override
        public void onVideoShareStateChanged(
                VideoSharePreciseStatus videoEnabledStatus,
                boolean isVideoSessionUp
        ) {
            Logger.d(LOGTAG, "onVideoShareStateChanged!! status-> " + videoEnabledStatus);
            setVideoCallStatus(videoEnabledStatus, isVideoSessionUp);
        }
    };

    /**
     * Private constructor.
     */
    private CallPlusCallButtonPresenter() {
    }

    /**
     * Get the singleton instance of {@link CallPlusCallButtonPresenter}.
     */
    public synchronized static CallPlusCallButtonPresenter getInstance() {
        // The instance is created on the first call; because the method is synchronized, two
        // threads calling at once cannot create two instances.
        if (sCallPlusCallButtonPresenter == null) {
            sCallPlusCallButtonPresenter = new CallPlusCallButtonPresenter();
        }
        return sCallPlusCallButtonPresenter;
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        super.onStateChange(oldState, newState, callList);

        // Ask for a fresh Video Share state on every call state change
        VideoShareChangedStateEventListener.sendRefresh(null);

    }

    @Override
    public void onUiReady(CallButtonUi ui) {
        super.onUiReady(ui);
        // The listener is registered first and the refresh is sent after it, so the reply reaches
        // this presenter and the button state is set without waiting for the next change.
        mVideoShareChangedStateEventListener.register(ui.getContext());
        VideoShareChangedStateEventListener.sendRefresh(null);
    }

    @Override
    public void onUiUnready(CallButtonUi ui) {
        super.onUiUnready(ui);
        // The listener is unregistered with the same UI context it was registered with in
        // onUiReady.
        mVideoShareChangedStateEventListener.unregister(ui.getContext());
    }

    @Override
    public void muteClicked(boolean checked) {
        super.muteClicked(checked);
        // Refresh the status bar notification to reflect the mute state
        try {
            // Any exception thrown while getting the presenter or refreshing its notifier is only
            // logged; the mute was already applied by super, so only the notification update is
            // skipped.
            CallPlusInCallPresenter cppip = CallPlusInCallPresenter.getInstance();
            cppip.mStatusBarNotifier.refreshNotification();
        } catch (Exception e) {
            Logger.w(LOGTAG, " setUp on the CallPlusInCallPresenter has not been called (set as Default phone app during call?)");
        }
    }

    /**
     * Shows the Videoshare button only for certain call states, then lets the parent update the rest.
     */
    @Override
    protected void updateButtonsState(Call call) {
        final CallButtonUi ui = getUi();
        final int state = call.getState();

        Logger.d(LOGTAG, "Check Videoshare button visibility for call state: " + state);
        // Button 3 is shown only for call states 3, 5, 8 and 11; every other state hides it.
        switch (state) {
            case 3:
            case 5:
            case 8:
            case 11:
                Logger.d(LOGTAG, "Videoshare button visibility: VISIBLE");
                ui.showButton(3, true);
                break;
            default:
                Logger.d(LOGTAG, "Videoshare button visibility: GONE");
                ui.showButton(3, false);
                break;
        }
        // The parent runs after the visibility above has been set, so its own button update starts
        // from that choice.
        super.updateButtonsState(call);
    }

    @Override
    public void addCallClicked() {

        // The custom add-call screen is used only when this app is the default dialer; otherwise
        // the else branch keeps the parent's behaviour.
        if (PhoneCapabilitiesUtils.getInstance(COMLibImpl.getContext()).amItheDefaultDialer(COMLibImpl.getContext())) {
            final Intent intent = new Intent(COMLibImpl.getContext(), PhoneActivity.class);

            // NEW_TASK is needed because the activity is started from an application context, and
            // CLEAR_TASK removes any activities already in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("add_call_mode", true);
            // A locked device gets EXTRA_DISMISS_KEYGUARD. An unlocked device with smart cover
            // lock screen support gets EXTRA_ONLY_DISMISS_KEYGUARD. Otherwise neither extra is
            // added.
            if (Utility.isDeviceLocked(COMLibImpl.getContext())) {
                intent.putExtra("EXTRA_DISMISS_KEYGUARD", true);
            } else if (ICPlusInitImpl.getDeviceCapsUtils().isSmartCoverLockScreenSupported()) {
                intent.putExtra("EXTRA_ONLY_DISMISS_KEYGUARD", true);
            }
            try {
                Logger.d(LOGTAG, "Sending the add Call intent");
                COMLibImpl.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e(LOGTAG, "Activity for adding calls isn't found.", e);
            }
        } else {
            // Not the default dialer: fall back to the native behaviour
            super.addCallClicked();
        }
    }

    @TargetApi(23)
    public void endAllCalls() {
        // The map comes from the shared CallPlusCallList instance and is keyed by telecom call, so
        // each entry is disconnected through its telecom object.
        final HashMap<android.telecom.Call, com.android.incallui.Call> telecommCallsMap = CallPlusCallList.getInstance().getTelecommCalls();

        Set<android.telecom.Call> keys = telecommCallsMap.keySet();
        Iterator<android.telecom.Call> iterator = keys.iterator();
        // The loop runs once per key and moves the iterator one step each pass. The hasNext check
        // keeps next() from throwing if fewer keys remain. Calls are disconnected in HashMap
        // order, which is not defined.
        for (int i = 0; i < keys.size(); i++) {
            if (iterator.hasNext())//just to make sure
            {
                final android.telecom.Call call = iterator.next();
                call.disconnect();
            }
        }
    }

    @TargetApi(23)
    public void endCallsOnHold() {
        final HashMap<android.telecom.Call, com.android.incallui.Call> telecommCallsMap = CallPlusCallList.getInstance().getTelecommCalls();

        Set<android.telecom.Call> keys = telecommCallsMap.keySet();
        Iterator<android.telecom.Call> iterator = keys.iterator();
        for (int i = 0; i < keys.size(); i++) {
            if (iterator.hasNext())//just to make sure
            {
                final android.telecom.Call call = iterator.next();
                Logger.d(LOGTAG, "call.getState(): " + call.getState());
                // Only calls in STATE_HOLDING are disconnected; active, dialing or ringing calls
                // are left connected.
                if (call.getState() == android.telecom.Call.STATE_HOLDING) {
                    call.disconnect();
                }
            }
        }
    }

    /**
     * Update the UI values related to VS feature
     *
     * @param videoEnabledStatus Video Share feature status
     * @param isVideoSessionUp   true if an active video session is present
     */
    private void setVideoCallStatus(VideoSharePreciseStatus videoEnabledStatus, boolean isVideoSessionUp) {
        mVideoShareStatus = videoEnabledStatus;
        mIsVideoSessionUp = isVideoSessionUp;

        boolean isWebAccessVideoSharing = COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWebAccessVideoSharing();
        final CallButtonUi ui = getUi();

        // The button is enabled only when no web-access sharing and no video session is running
        // and the status is VIDEO_ENABLED. For example, VIDEO_ENABLED with isVideoSessionUp true
        // goes to the else branch and stays disabled.
        if (!isWebAccessVideoSharing && !isVideoSessionUp) {
            Logger.d(LOGTAG, "Updating Videoshare status: " + videoEnabledStatus);
            switch (videoEnabledStatus) {
                case VIDEO_ENABLED:
                    ui.enableButton(3, true);
                    break;
                default:
                    ui.enableButton(3, false);
                    break;
            }
        } else {
            Logger.d(LOGTAG, "Updating Videoshare status: WEB or PHONE video session is up. Disabling VS button");
            Logger.d(LOGTAG, "isWebAccessVideoSharing: " + isWebAccessVideoSharing
                    + " isVideoSessionUp: " + isVideoSessionUp);

            ui.enableButton(3, false);
        }
    }

    // If toggling the speaker fails, ask RCSService to toggle it through a broadcast
    public void inCallSharingToggleSpeakerphone() {
        try {
            // Any exception from the parent's toggle triggers the broadcast fallback below.
            super.toggleSpeakerphone();
        } catch (Exception e) {
            // sendBroadcastSync delivers the intent to matching local receivers on the calling
            // thread before it returns.
            LocalBroadcastManager.getInstance(COMLibImpl.getContext())
                    .sendBroadcastSync(new Intent(COMLibImpl.getContext(), RCSService.class)
                            .setAction("ACTION_VS_TOGGLE_SPEAKER"));
        }
    }


}
