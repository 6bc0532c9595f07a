/*
 * Bridges the phone's call state to the app's other components over local broadcasts, and carries
 * their button actions back to the call. A PhoneStateListener tracks each call-state change. It
 * records the start time and the direction for each number, decides once per call whether the app
 * is the default dialer, and then broadcasts a full status snapshot. When the app is the default
 * dialer, it also follows the InCallPresenter and AudioModeProvider, so caller info, speaker and
 * mute changes come from the in-call UI. Otherwise it falls back to TelephonyManager, AudioManager
 * and the Contacts provider. start() must run before stop(), because stop() unregisters everything
 * that start() registers.
 */
package com.ixvoza.callplus.external;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.incallui.AudioModeProvider;
import com.android.incallui.Call;
import com.android.incallui.CallList;
import com.android.incallui.CallerInfo;
import com.android.incallui.CallerInfoAsyncQuery;
import com.android.incallui.CallerInfoUtils;
import com.android.incallui.InCallPresenter;
import com.android.incallui.Log;
import com.android.incallui.TelecomAdapter;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.incallui.CallPlusCall;
import com.ixvoza.callplus.incallui.CallPlusCallButtonPresenter;
import com.ixvoza.callplus.incallui.CallPlusCallerInfo;
import com.ixvoza.callplus.incallui.CallPlusInCallPresenter;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.incall.PhoneNumberHelper;
import com.ixvoza.callplus.utils.listeners.VideoShareChangedStateEventListener;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance acts as the receiver for two registrations, a local one and a system-wide one, so
 * onReceive handles the actions of both filters in a single switch.
 */
public class ExternalInCallEventsManager extends BroadcastReceiver implements AudioModeProvider.AudioModeListener, InCallPresenter.InCallStateListener {

    private static final String LOGTAG = ExternalInCallEventsManager.class.getSimpleName();

    /**
     * Registered through LocalBroadcastManager in start(), so only in-process senders can reach
     * these actions.
     */
    private static final IntentFilter LOCAL_INTENT_FILTER = new IntentFilter();
    /**
     * Registered on the application context in start(). It receives the system's outgoing-call
     * broadcast, which supplies the dialed number that call-state callbacks may leave empty.
     */
    private static final IntentFilter GLOBAL_INTENT_FILTER = new IntentFilter();

    static {
        LOCAL_INTENT_FILTER.addAction("ACTION_UPDATE_STATUS");
        LOCAL_INTENT_FILTER.addAction("ACTION_CHANGE_MUTE");
        LOCAL_INTENT_FILTER.addAction("ACTION_CHANGE_SPEAKER");
        LOCAL_INTENT_FILTER.addAction("ACTION_HANGUP_ONGOING_CALL");
        LOCAL_INTENT_FILTER.addAction("ACTION_SHOW_DIALPAD");
        LOCAL_INTENT_FILTER.addAction("ACTION_OPEN_VIDEOSHARE");
        LOCAL_INTENT_FILTER.addAction("ACTION_RETURN_TO_CALL");
        LOCAL_INTENT_FILTER.addAction("ACTION_ANSWER_INCOMING_CALL");
        // The speaker and mic change actions carry no state that this class reads; onReceive
        // re-reads AudioManager and rebroadcasts the current value.
        LOCAL_INTENT_FILTER.addAction("RCSSERVICE.ACTION_SPEAKER_CHANGED");
        LOCAL_INTENT_FILTER.addAction("ACTION_MIC_CHANGED");
        GLOBAL_INTENT_FILTER.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
    }

    /**
     * Sentinel for "no call has gone off-hook yet"; manageCallStartTime only overwrites
     * callStartTime while it still holds this value.
     */
    private static final int INVALID_START_TIME = -1;
    /**
     * initial capacity of the phone number map used to detect {@link #isPanicMode}
     */
    private static final int TYPICAL_PARALLEL_CALLS = 3;

    private final Context context;
    private LocalBroadcastManager localBroadcastManager;
    private AudioManager audioManager;
    private VideoShareChangedStateEventListener videoShareStateListener;
    private PhoneStateListener phoneStateListener;
    /**
     * Cached result of the READ_PHONE_STATE check. reinitializeReceiver re-checks it after each
     * call-state change until it becomes true, and after that it is never re-checked.
     */
    private boolean hasReadPhoneStatusPermission;
    private TelephonyManager telephony;
    /**
     * Recomputed only on an idle-to-active transition, so it stays fixed for the whole call. This
     * lets checkListeners pair each add with a matching remove.
     */
    private boolean defaultPhoneApp = false;
    /**
     * TelephonyManager call-state values; 0 is CALL_STATE_IDLE, so both fields start as "no call".
     * oldState always lags one callback behind currentCallState.
     */
    private int oldState = 0;
    private int currentCallState = 0;
    private long callStartTime = INVALID_START_TIME;
    /**
     * Last values pushed by videoShareStateListener; updateVideoShareStatus and openVideoShare
     * read them later without querying again.
     */
    private VideoSharePreciseStatus savedVideoShareStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_A_PARTY_NO_CONNECTION;
    private boolean savedIsVideoSessionUp = false;
    private TelecomManager telecomManager;
    // key: phone number, value: 1 if incoming call, 0 if outgoing
    private Map<String, Integer> phoneNumbers;
    /**
     * Set by the outgoing-call broadcast and cleared at idle. manageCallDirection uses it when a
     * state change reports no number.
     */
    private String mOutgoingPhoneNumber;

    public ExternalInCallEventsManager(Context context) {
        // Keeps the application context, which outlives any Activity. start() and stop() register
        // and unregister the global receiver on this same context object, which unregisterReceiver
        // requires.
        this.context = context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Captured once here; if the permission is granted later, reinitializeReceiver notices it
        // after the next call-state change.
        hasReadPhoneStatusPermission = hasReadPhonePermission();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // start with an average parallel calls number
        phoneNumbers = new HashMap<>(TYPICAL_PARALLEL_CALLS);

        // TelecomManager exists only from Lollipop on, so the field stays null on older devices;
        // returnToCall touches it only behind the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        }

        videoShareStateListener = new VideoShareChangedStateEventListener() {
            @Override
            public void onVideoShareStateChanged(VideoSharePreciseStatus videoShareStatus, boolean isVideoSessionUp) {
                savedVideoShareStatus = videoShareStatus;
                savedIsVideoSessionUp = isVideoSessionUp;
                updateVideoShareStatus();
                updateVideoSharePreciseStatus();
            }
        };
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int newState, String number) {
                Logger.d(LOGTAG, "callStateChange, newState: "+newState+" number:"+number);
                manageCallStartTime(newState);
                manageCallDirection(newState, number);
                currentCallState = newState;
                checkDefaultPhoneApp(oldState, newState);
                checkListeners(oldState, newState);
                updateStatus();
                oldState = newState;
                // Runs last, so a re-listen caused by a newly granted permission cannot disturb
                // the handling of the current change.
                reinitializeReceiver();
            }
        };
    }

    /**
     * Example: OFFHOOK at 1000 ms stores 1000, and a second OFFHOOK keeps 1000. RINGING leaves the
     * value at -1, so partial info sent while ringing carries a start time of -1. IDLE resets it
     * to -1.
     */
    private void manageCallStartTime(int newState) {
        if (newState == TelephonyManager.CALL_STATE_IDLE) {
            // once the call state is IDLE, the stored call start time is no longer valid
            callStartTime = INVALID_START_TIME;
        } else if (newState == TelephonyManager.CALL_STATE_OFFHOOK && INVALID_START_TIME == callStartTime) {
            // the timer starts when the phone goes offhook.
            // entering OFFHOOK twice should not reset counter
            callStartTime = System.currentTimeMillis();
        }
        Logger.d(LOGTAG, "callStartTime: "+callStartTime);
    }

    /**
     * Records the first direction seen per number; the containsKey guard keeps it from being
     * overwritten. For example, RINGING with "456" stores 1, and the OFFHOOK that follows for
     * "456" keeps 1. An outgoing call gets an empty number on OFFHOOK, falls back to the broadcast
     * number and stores 0. The map is cleared only at IDLE, which means after every call has
     * ended.
     */
    private void manageCallDirection(int newState, String number) {
        if (newState == TelephonyManager.CALL_STATE_IDLE) {
            mOutgoingPhoneNumber = null;
            phoneNumbers.clear();
            Logger.d(LOGTAG, "call state idle -> phoneNumbers cleared ");
        } else {
            // newState is RINGING or OFFHOOK
            // take the incoming phone number, or if no phone number present, take the number from the outgoing call which has been reported from the broadcast receiver.
            // if no number is present from the broadcast either, then do not store it, to calculate a correct corresponding call direction.
            if(TextUtils.isEmpty(number)) {
                number = mOutgoingPhoneNumber;
            }

            if (!TextUtils.isEmpty(number) && !phoneNumbers.containsKey(number)) {
                if (TelephonyManager.CALL_STATE_RINGING == newState) {
                    // 1 means incoming call
                    phoneNumbers.put(number, 1);
                    Logger.d(LOGTAG, number +" is incoming");
                } else {
                    // 0 means outgoing call
                    phoneNumbers.put(number, 0);
                    Logger.d(LOGTAG, number +" is outgoing");
                }
            }
        }
    }

    /**
     * True once two distinct numbers have been seen since the last idle. A number stays counted
     * even after its call ends, as long as another call keeps the state non-idle.
     */
    private boolean isPanicMode() {
        return phoneNumbers.size() > 1;
    }

    /**
     * Does nothing once the permission flag is true. On the first check that finds the permission
     * granted, it drops the listener and registers it again for call-state events.
     */
    private void reinitializeReceiver() {
        if (!hasReadPhoneStatusPermission) {
            hasReadPhoneStatusPermission = hasReadPhonePermission();
            if (hasReadPhoneStatusPermission) {
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Asks PhoneCapabilitiesUtils only at the start of a call. A default-dialer change during a
     * call takes effect at the next idle-to-active transition.
     */
    private void checkDefaultPhoneApp(int oldState, int newState) {
        if (oldState == TelephonyManager.CALL_STATE_IDLE && newState != TelephonyManager.CALL_STATE_IDLE) {
            defaultPhoneApp = PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context);
            Logger.d(LOGTAG, "defaultPhoneApp changed in " + defaultPhoneApp);
        }
    }

    private boolean isDefaultPhoneApp() {
        return defaultPhoneApp;
    }

    /**
     * Adds this instance as an audio and in-call listener at call start and removes it at call
     * end, only while the app is the default dialer. Because defaultPhoneApp cannot change in
     * between, every add has a matching remove.
     */
    private void checkListeners(int oldState, int newState) {
        if (isDefaultPhoneApp()) {
            if (oldState == TelephonyManager.CALL_STATE_IDLE && newState != TelephonyManager.CALL_STATE_IDLE) {
                Logger.d(LOGTAG, "Registering audio and incall listeners");
                AudioModeProvider.getInstance().addListener(this);
                InCallPresenter.getInstance().addListener(this);
            }
            if (oldState != TelephonyManager.CALL_STATE_IDLE && newState == TelephonyManager.CALL_STATE_IDLE) {
                Logger.d(LOGTAG, "Unregistering audio and incall listeners");
                InCallPresenter.getInstance().removeListener(this);
                AudioModeProvider.getInstance().removeListener(this);
            }
        }
    }

    /**
     * The video-share listener is registered before sendRefresh, so the refreshed state it
     * triggers can reach this instance. The global receiver is registered last. Calling stop()
     * without start() makes the context's unregisterReceiver throw IllegalArgumentException.
     */
    public void start() {
        Logger.d(LOGTAG, "Starting ExternalInCallEventsManager");
        localBroadcastManager.registerReceiver(this, LOCAL_INTENT_FILTER);
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        videoShareStateListener.register(context);
        VideoShareChangedStateEventListener.sendRefresh(context);
        context.registerReceiver(this, GLOBAL_INTENT_FILTER);
    }

    /**
     * Undoes each registration made by start(). The telephony listener is detached with
     * LISTEN_NONE rather than removed.
     */
    public void stop() {
        Logger.d(LOGTAG, "Stopping ExternalInCallEventsManager");
        context.unregisterReceiver(this);
        videoShareStateListener.unregister(context);
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        localBroadcastManager.unregisterReceiver(this);
    }

    @Override
    public void onAudioMode(int newMode) {
        // 8 is the speaker route
        onAudioMode((newMode & 8) != 0);
    }

    /**
     * Sends 1 or 0 in EXTRA_SPEAKER. The int variant from AudioModeProvider, updateSpeakerStatus
     * and the AudioManager path all end here, so listeners see one format.
     */
    public void onAudioMode(boolean speakerOn) {
        Logger.d(LOGTAG, "AudioMode changed, speakerOn: " + speakerOn);
        final int speakerValue = speakerOn ? 1 : 0;
        final Intent intent = new Intent("ACTION_SPEAKER_MODE_CHANGED");
        intent.putExtra("EXTRA_SPEAKER", speakerValue);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onSupportedAudioMode(int modeMask) {
    }

    @Override
    public void onMute(boolean muted) {
        Logger.d(LOGTAG, "Mute changed, muted: " + muted);
        final int mutedValue = muted ? 1 : 0;
        final Intent intent = new Intent("ACTION_MUTE_CHANGED");
        intent.putExtra("EXTRA_MUTE", mutedValue);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        updatePrimaryDisplayInfo(newState, callList);
    }

    /**
     * A null call sends empty info and a conference sends fixed conference info. Any other call is
     * looked up asynchronously, so its caller info is broadcast later from the query callback,
     * possibly after the rest of the status snapshot.
     */
    private void updatePrimaryDisplayInfo(InCallPresenter.InCallState newState, CallList callList) {
        final Call call = getCallToDisplay(newState, callList);
        if(call == null) {
            sendEmptyInfo();
        } else if(call.isConferenceCall()) {
            sendConferenceInfo(call);
        } else {
            CallerInfoUtils.getCallerInfoForCall(context, call, new CallerInfoAsyncQuery.OnQueryCompleteListener() {
                @Override
                public void onQueryComplete(int token, Object cookie, CallerInfo ci) {
                    sendQueryInfo(ci, call, call.getNumber());
                }
            });
        }
    }

    /**
     * Maps the in-call state to a call. States not handled here, and states whose lookup finds
     * nothing, return null, which updatePrimaryDisplayInfo turns into empty info.
     */
    private Call getCallToDisplay(InCallPresenter.InCallState newState, CallList callList) {

        Call primary = null;
        if (newState == InCallPresenter.InCallState.INCOMING) {
            primary = callList.getIncomingCall();
        } else if (newState == InCallPresenter.InCallState.PENDING_OUTGOING ||
                newState == InCallPresenter.InCallState.OUTGOING) {
            primary = callList.getOutgoingCall();
            if (primary == null) {
                primary = callList.getPendingOutgoingCall();
            }
        } else if (newState == InCallPresenter.InCallState.INCALL) {
            // Passing false means the disconnecting and disconnected calls are checked after the
            // active call.
            primary = getCallToDisplay(callList, null, false);
        }

        return primary;
    }

    /**
     * Get a call for displaying. The priority order is: active call, then disconnecting and disconnected
     * call (unless skipped), then background call, then second background call.
     */
    private Call getCallToDisplay(CallList callList, Call excludeCall, boolean includeDisconnectedCallh) {
        // Example: with no active call, no disconnecting call and a disconnected call X (with
        // false passed), X is returned. With only a held call present, the held call is returned.
        Call retval = callList.getActiveCall();
        if (retval == null || retval == excludeCall) {
            if (!includeDisconnectedCallh) {
                retval = callList.getDisconnectingCall();
                if (retval != null && retval != excludeCall) {
                    return retval;
                }
                retval = callList.getDisconnectedCall();
                if (retval != null && retval != excludeCall) {
                    return retval;
                }
            }
            retval = callList.getBackgroundCall();
            if (retval == null || retval == excludeCall) {
                // The second background call is returned as found, even when it is null.
                retval = callList.getSecondBackgroundCall();
            }

        }
        return retval;
    }

    /**
     * callInfo must be non-null because its fields are read at once. With a call, the start time
     * comes from the call's connect time and the direction from the call. Without one (the
     * non-default path), the tracked callStartTime and the number map are used. EXTRA_NUMBER takes
     * the phoneNumber argument, not callInfo's number.
     */
    private void sendQueryInfo(CallerInfo callInfo, @Nullable Call call, @Nullable String phoneNumber) {
        Logger.d(LOGTAG, "Sending query call info, call is null? " + (call == null));
        final String number = callInfo.phoneNumber;
        final String name = callInfo.name;
        final Uri photoUri = callInfo.contactDisplayPhotoUri;
        final Uri contactUri = callInfo.contactRefUri;
        final String lookupKey = callInfo.lookupKeyOrNull;
        final Intent intent = new Intent("ACTION_CALL_INFO_CHANGED");
        intent.putExtra("EXTRA_NAME", name);
        intent.putExtra("EXTRA_PHOTO_URI", photoUri);
        intent.putExtra("EXTRA_CONTACT_URI", contactUri);
        intent.putExtra("EXTRA_LOOKUP_KEY", lookupKey);
        // The header is shown for any non-idle call state.
        intent.putExtra("EXTRA_SHOULD_SHOW_HEADER", isInCall());
        if (call != null) {
            final long startTime = call.getConnectTimeMillis();
            intent.putExtra("EXTRA_START_TIME", startTime);
            fillIntentWithCallDirection(intent, phoneNumber, call);
        } else {
            intent.putExtra("EXTRA_START_TIME", callStartTime);
            fillIntentWithCallDirection(intent, phoneNumber);
        }
        intent.putExtra("EXTRA_NUMBER", phoneNumber);
        Logger.d(LOGTAG, "Sending call info broadcast: " + Utility.intentToString(intent));
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Conference info carries no number or direction, and the header flag is always false.
     */
    private void sendConferenceInfo(Call call) {
        Logger.d(LOGTAG, "Sending conference call info");
        final Intent intent = new Intent("ACTION_CALL_INFO_CHANGED");
        intent.putExtra("EXTRA_NAME", getConferenceString(call));
        intent.putExtra("EXTRA_PHOTO_URI", getConferencePhoto(call));
        intent.putExtra("EXTRA_START_TIME", call.getConnectTimeMillis());
        intent.putExtra("EXTRA_SHOULD_SHOW_HEADER", false);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * this method is called if the user has not granted the contacts permission, so the contacts provider refuses to look up an URI to get the contact pic
     * However, we do have the phonenumber and can put it into the intent so that the header may show at least the number
     */
    private void sendPartialInfo(String phonenumber) {
        // Sends no name, photo or contact extras; the receiver gets only the number, the tracked
        // start time and the direction from the map.
        Logger.d(LOGTAG, "Sending partial call info");
        final Intent intent = new Intent("ACTION_CALL_INFO_CHANGED");
        intent.putExtra("EXTRA_NUMBER", phonenumber);
        intent.putExtra("EXTRA_START_TIME", callStartTime);
        intent.putExtra("EXTRA_SHOULD_SHOW_HEADER", isInCall());
        fillIntentWithCallDirection(intent, phonenumber);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the header flag set to false, which is how both idle and undecidable cases are
     * reported.
     */
    private void sendEmptyInfo() {
        Logger.d(LOGTAG, "Sending empty call info");
        final Intent intent = new Intent("ACTION_CALL_INFO_CHANGED");
        intent.putExtra("EXTRA_SHOULD_SHOW_HEADER", false);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A CallPlusCall reports its own direction as 1 or 0; any other call type uses the number map.
     */
    private void fillIntentWithCallDirection(@NonNull Intent intent, @Nullable String phoneNumber, @Nullable Call call) {
        if(call instanceof CallPlusCall) {
            boolean isIncomingCall = ((CallPlusCall) call).hasBeenIncomingCall();
            intent.putExtra("EXTRA_CALL_DIRECTION", isIncomingCall ? 1 : 0);
        } else {
            // this is the fallback method if the given call is of an unknown type
            fillIntentWithCallDirection(intent, phoneNumber);
        }
    }

    /**
     * Sends 1 (incoming) or 0 (outgoing) from the map, or -1 when the number is empty or was never
     * recorded. The containsKey check guarantees that the unboxing get never sees null.
     */
    private void fillIntentWithCallDirection(Intent intent, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumbers.containsKey(phoneNumber)) {
            final int value = phoneNumbers.get(phoneNumber);
            intent.putExtra("EXTRA_CALL_DIRECTION", value);
        } else {
            intent.putExtra("EXTRA_CALL_DIRECTION", -1);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each button action from the UI maps to one handler. Several handlers end by
        // rebroadcasting the affected status, so the sender gets feedback without sending
        // ACTION_UPDATE_STATUS.
        final String action = intent.getAction();
        Logger.d(LOGTAG,"Received intent: "+ Utility.intentToString(intent));
        switch (action) {
            case "ACTION_UPDATE_STATUS":
                updateStatus();
                break;
            case "ACTION_CHANGE_MUTE":
                toggleMute();
                break;
            case "ACTION_CHANGE_SPEAKER":
                toggleSpeaker();
                break;
            case "ACTION_HANGUP_ONGOING_CALL":
                hangupOngoingCall();
                break;
            case "ACTION_ANSWER_INCOMING_CALL":
                answerIncomingCall();
                break;
            case "ACTION_SHOW_DIALPAD":
                returnToCall(true);
                break;
            case "ACTION_RETURN_TO_CALL":
                returnToCall(false);
                break;
            case "ACTION_OPEN_VIDEOSHARE":
                openVideoShare();
                break;
            case "RCSSERVICE.ACTION_SPEAKER_CHANGED":
                // Re-reads the live AudioManager state instead of trusting the sender, then
                // rebroadcasts it in this class's format.
                onAudioMode(audioManager.isSpeakerphoneOn());
                break;
            case "ACTION_MIC_CHANGED":
                onMute(audioManager.isMicrophoneMute());
                break;
            case Intent.ACTION_NEW_OUTGOING_CALL:
                // remember the phone number to which the phone call has been made to be able to get the call direction on later updates
                mOutgoingPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                break;
        }
    }

    /**
     * As the dialer, it inverts the presenter's current mute. Otherwise it asks RCSService through
     * sendBroadcastSync, which runs any matching local receiver before returning. The status
     * broadcast at the end then reads AudioManager in either case.
     */
    private void toggleMute() {
        if(isDefaultPhoneApp()) {
            boolean isMuted = AudioModeProvider.getInstance().getMute();
            CallPlusCallButtonPresenter.getInstance().muteClicked(!isMuted);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ACTION_VS_TOGGLE_MIC", null, context, RCSService.class));
        }
        updateMuteStatus();
    }

    @TargetApi(23)
    private void toggleSpeaker() {
        if(isDefaultPhoneApp()) {
            // 2 is the wired headset route
            if (!((AudioModeProvider.getInstance().getSupportedModes() & 2) == 0)) {
                return;
            }
            // 8 is the speaker route, 5 the wired headset or earpiece route
            int newMode = 8;
            if (AudioModeProvider.getInstance().getAudioMode() == 8) {
                newMode = 5;
            }
            TelecomAdapter.getInstance().setAudioRoute(newMode);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("ACTION_VS_TOGGLE_SPEAKER", null, context, RCSService.class));
        }
        updateSpeakerStatus();
    }

    /**
     * As the dialer, a ringing state declines the call and any other state hangs up. Otherwise,
     * devices without end-call capability ignore the request silently, matching the -1 that
     * updateHangupStatus reports for them.
     */
    private void hangupOngoingCall() {
        if(isDefaultPhoneApp()) {
            if(currentCallState == TelephonyManager.CALL_STATE_RINGING) {
                // decline an incoming call
                CallPlusInCallPresenter.getInstance().declineIncomingCall(context);
            } else {
                // end an ongoing call
                CallPlusInCallPresenter.getInstance().hangUpOngoingCall(context);
            }
        } else {
            // if we are not the default phone app, but the device supports ending calls for non-default phone apps. we can end calls, too
            if(ICPlusInitImpl.getDeviceCapsUtils().isEndCallCapable()) {
                ICPlusInitImpl.getDeviceCapsUtils().endCall();
            }
        }
    }

    /**
     * Answers only as the default dialer and only while ringing. Any other case does nothing and
     * sends no broadcast; updateAnswerStatus reports -1 to non-dialers.
     */
    private void answerIncomingCall() {
        if(isDefaultPhoneApp()) {
            if (currentCallState == TelephonyManager.CALL_STATE_RINGING) {
                // 0 answers as audio only
                CallPlusInCallPresenter.getInstance().answerIncomingCall(context, 0);
            } // else: no incoming call
        }
    }

    private void returnToCall(boolean showDialpad) {
        // the dialpad is only shown if it has been requested AND the user has already granted the permission for it.
        // without the permission the dialpad-button is disabled

        if(isDefaultPhoneApp()) {
            CallPlusInCallPresenter.getInstance().bringToForeground(showDialpad);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasReadPhonePermission()) {
            try {
                telecomManager.showInCallScreen(showDialpad);
            } catch (SecurityException ex) {
                // disable the dialpad button if showing the in-call screen is refused
                Logger.w(LOGTAG, "Can't show dialpad, disabling feature");
                updateDialpadStatus();
            }
        } else {
            // In this branch, updateDialpadStatus hits its last case and sends -1.
            updateDialpadStatus();
        }
    }

    /**
     * Works as a toggle: while a session is up the request closes it, and otherwise it acts like a
     * tap on the video-share icon.
     */
    private void openVideoShare() {
        Intent intent;
        if(savedIsVideoSessionUp) {
            intent = new Intent("ACTION_VS_CLOSE");
        } else {
            intent = new Intent("ACTION_VIDEOSHARE_ICON_CLICK");
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a full snapshot. It runs after every call-state change and on
     * ACTION_UPDATE_STATUS, so a newly started UI can ask for the current state at any time.
     */
    private void updateStatus() {
        printLogs();
        updateCallInfo();
        updateSpeakerStatus();
        updateMuteStatus();
        updateDialpadStatus();
        updateHangupStatus();
        updateReturnToCall();
        updateVideoShareStatus();
        updateVideoSharePreciseStatus();
        updateCallStatus();
        updateAnswerStatus();
    }

    private void printLogs() {
        Logger.d(LOGTAG, "oldState = " + oldState + " newState = " + currentCallState);
        Logger.d(LOGTAG, "isDefaultPhoneApp = " + isDefaultPhoneApp());
        Logger.d(LOGTAG, "hasReadPhonePermission = " + hasReadPhonePermission());
        Logger.d(LOGTAG, "hasContactsPermission = " + hasContactsPermission());
        Logger.d(LOGTAG, "isInPanicMode = " + isPanicMode());
    }

    /**
     * Idle, the non-dialer cases with no numbers, and panic mode all send empty info. The dialer
     * uses the in-call presenter. A non-dialer with one known number looks it up in Contacts
     * synchronously. Example: the map is {"555": 0} and contacts permission is granted, so a
     * PhoneLookup URI for "555" is queried and the info is sent with direction 0.
     */
    private void updateCallInfo() {
        Logger.d(LOGTAG, "updateCallInfo(): TelephonyManager.CALL_STATE_IDLE="+(currentCallState == TelephonyManager.CALL_STATE_IDLE)+" isDefaultPhoneApp()="+isDefaultPhoneApp() +
                " phoneNumbers="+phoneNumbers+" isPanicMode()="+isPanicMode());
        if (currentCallState == TelephonyManager.CALL_STATE_IDLE) {
            sendEmptyInfo();
        } else if (isDefaultPhoneApp()) {
            updatePrimaryDisplayInfo(InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
        } else if (phoneNumbers.isEmpty()) {
            sendEmptyInfo();
        } else if (!isPanicMode()) {
            // starting from here, handle the case that we are NOT the default phone app

            // get the first phonenumber from the phoneNumbers hashmap
            String number = getFirstPhoneNumber();

            if (hasContactsPermission()) {
                // If we do have contact permission, we can get the contact information
                final String trimmedPhoneNumber = PhoneNumberHelper.getUsernameFromUriNumber(number);
                // The number is URI-encoded before it is appended, so characters such as '+' or
                // '#' stay part of the path segment.
                final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(trimmedPhoneNumber));
                final CallerInfo callerInfo = CallPlusCallerInfo.getCallerInfo(context, lookupUri);
                sendQueryInfo(callerInfo, null, number);
            } else {
                // Without granted contacts permission, we can only set the phonenumber itself
                sendPartialInfo(number);
            }
        } else {
            // starting from here, handle the case that we are NOT the default phone app and we are in panic mode (more than one call)
            sendEmptyInfo();
        }
    }

    /**
     * HashMap iteration order is unspecified, but updateCallInfo calls this only when the map has
     * exactly one entry. The initial value is returned only when the map is empty.
     */
    private String getFirstPhoneNumber() {
        String phoneNumber = "";
        Iterator<String> iterator = phoneNumbers.keySet().iterator();
        if (iterator.hasNext()) {
            phoneNumber = iterator.next();
        }
        return phoneNumber;
    }

    /**
     * The dialer uses the route mask from AudioModeProvider; other apps read the speakerphone flag
     * from AudioManager.
     */
    private void updateSpeakerStatus() {
        if(isDefaultPhoneApp()) {
            int audioMode = AudioModeProvider.getInstance().getAudioMode();
            onAudioMode(audioMode);
        } else {
            // fall back to default android audio manager if we are not the default phone app
            onAudioMode(audioManager.isSpeakerphoneOn());
        }
    }

    private void updateMuteStatus() {
        // the mic status is always taken from the default android audio manager
        onMute(audioManager.isMicrophoneMute());
    }

    /**
     * call this method only if it is determined that there is absolutely no way to determine the mute status
     */
    private void muteUnavailable() {
        Intent intent = new Intent("ACTION_MUTE_CHANGED");
        intent.putExtra("EXTRA_MUTE", -1);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends 0 when returnToCall can show the dialpad and -1 otherwise. The conditions mirror
     * returnToCall's branches.
     */
    private void updateDialpadStatus() {
        Intent intent = new Intent("ACTION_DIALPAD_CHANGED");
        if(isDefaultPhoneApp()) {
            intent.putExtra("EXTRA_DIALPAD", 0);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasReadPhonePermission()) {
            intent.putExtra("EXTRA_DIALPAD", 0);
        } else {
            intent.putExtra("EXTRA_DIALPAD", -1);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The conditions mirror hangupOngoingCall: 0 when a hang-up request can act, -1 when it would
     * be ignored.
     */
    private void updateHangupStatus() {
        Intent intent = new Intent("ACTION_HANGUP_CHANGED");
        if(isDefaultPhoneApp()) {
            intent.putExtra("EXTRA_HANGUP", 0);
        } else if(ICPlusInitImpl.getDeviceCapsUtils().isEndCallCapable()) {
            intent.putExtra("EXTRA_HANGUP", 0);
        } else {
            intent.putExtra("EXTRA_HANGUP", -1);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the default dialer can answer, mirroring answerIncomingCall.
     */
    private void updateAnswerStatus() {
        Intent intent = new Intent("ACTION_ANSWER_CHANGED");
        if(isDefaultPhoneApp()) {
            intent.putExtra("EXTRA_ANSWER", 0);
        } else {
            intent.putExtra("EXTRA_ANSWER", -1);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same conditions as the dialpad status, since both actions go through returnToCall.
     */
    private void updateReturnToCall() {
        Intent intent = new Intent("ACTION_RETURN_TO_CALL_CHANGED");
        if(isDefaultPhoneApp()) {
            intent.putExtra("EXTRA_RETURN_TO_CALL", 0);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasReadPhonePermission()) {
            intent.putExtra("EXTRA_RETURN_TO_CALL", 0);
        } else {
            intent.putExtra("EXTRA_RETURN_TO_CALL", -1);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A running session takes precedence and sends 1. Otherwise an enabled status sends 0 and any
     * other status sends -1.
     */
    private void updateVideoShareStatus() {
        Intent intent = new Intent("ACTION_VIDEOSHARE_CHANGED");
        if(savedIsVideoSessionUp) {
            intent.putExtra("EXTRA_VIDEOSHARE", 1);
        } else if (savedVideoShareStatus == VideoSharePreciseStatus.VIDEO_ENABLED) {
            intent.putExtra("EXTRA_VIDEOSHARE", 0);
        } else {
            intent.putExtra("EXTRA_VIDEOSHARE", -1);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The enum goes in as a Serializable extra, so receivers get the full precise reason, not only
     * the three-way value.
     */
    private void updateVideoSharePreciseStatus() {
        Intent intent = new Intent("ACTION_VIDEOSHARE_PRECISE_STATE_CHANGED");
        intent.putExtra("EXTRA_VIDEOSHARE_PRECISE_STATE", savedVideoShareStatus);
        intent.putExtra("EXTRA_VIDEOSHARE_SESSION_UP", savedIsVideoSessionUp);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same non-idle test that controls the header flag in the call-info broadcasts.
     */
    private void updateCallStatus() {
        Intent intent = new Intent("ACTION_CALL_STATUS_CHANGED");
        intent.putExtra("EXTRA_INCALL", isInCall());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A call with the generic property is titled like a normal in-call card; any other conference
     * gets the conference title.
     */
    private String getConferenceString(Call call) {
        // 2 is the generic conference property
        final boolean isGenericConference = call.hasProperty(2);
        Log.v(this, "getConferenceString: " + isGenericConference);

        int resId;
        if (isGenericConference) {
            resId = R.string.card_title_in_call;
        } else {
            resId = R.string.card_title_conf_call;
        }

        return context.getResources().getString(resId);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Uri getConferencePhoto(Call call) {
        // 2 is the generic conference property
        final boolean isGenericConference = call.hasProperty(2);
        Log.v(this, "getConferencePhoto: " + isGenericConference);

        int resId;
        if (isGenericConference) {
            resId = R.drawable.img_phone;
        } else {
            resId = R.drawable.img_conference;
        }

        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Checked on each call, unlike the cached hasReadPhoneStatusPermission field, so the dialpad
     * and return-to-call branches see a grant right away.
     */
    private boolean hasReadPhonePermission() {
        return NewPermissionModelUtils.checkReadPhoneStatePermission(context);
    }

    private boolean hasContactsPermission() {
        return NewPermissionModelUtils.checkReadContactsPermission(context);
    }

    /**
     * Any ringing or off-hook state counts as in a call.
     */
    private boolean isInCall() {
        return currentCallState != TelephonyManager.CALL_STATE_IDLE;
    }

    private void showNotSupportedToast() {
        Toast.makeText(context, "PLACEHOLDER:sorry option not supported", Toast.LENGTH_SHORT).show();
    }

}
