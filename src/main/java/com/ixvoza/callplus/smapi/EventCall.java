/*
 * Builds the SMAPI "call" analytics event: call direction, type, setup result and duration, call
 * composer usage, and counts of content shared during the call. The full constructor reads the
 * trigger, picture source and used device from default shared preferences and removes the one-shot
 * keys so they apply to a single call. Callers set composer flags with setCallComposerParameters
 * and then run setInCallSharingParametersAndSend, usually through its async wrapper. When the
 * stack is ready, that method loads chat history since the call started, counts the entries and
 * passes to setInCallParametersAndSendAfterCallEnd. That method queues the event with SmapiManager
 * and may broadcast an end-call tutorial or popup action. getPayloadMap turns the collected fields
 * into strings.
 */
package com.ixvoza.callplus.smapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * EventCall for SMAPI messages.
 */
public class EventCall extends BaseEvent {
    private static final String LOGTAG = EventCall.class.getName();
    private static final long serialVersionUID = -7645825351340521410L;
    private static final String SMAPI_ACTION_CALL = "call";

    /**
     * The trigger values below are the strings sent in the payload. convertTriggerForCallEvents
     * maps stored names such as "TRIGGER_DIALER" to these values.
     */
    private static final String TRIGGER_DIALER = "dialer";

    private static final String TRIGGER_CONTACTS = "contacts";
    private static final String TRIGGER_MESSAGE_PLUS = "mplus";
    private static final String TRIGGER_CALL_LOG = "call-log";
    private static final String TRIGGER_WEB_INTERFACE = "web-interface";
    private static final String TRIGGER_OTHER_APP = "other-app";
    private static final String TRIGGER_INCOMING = "incoming";

    private static final String TRIGGER_FAVORITES = "favourites";
    private static final String TRIGGER_CALL_DETAILS = "call-details";
    private static final String PAYLOAD_CALL_DIRECTION = "call-direction";

    private static final String PAYLOAD_CALL_TYPE = "call-type";
    private static final String PAYLOAD_TRIGGER = "trigger";
    private static final String PAYLOAD_CALL_COMPOSER = "call-composer-used";
    private static final String PAYLOAD_CALL_COMPOSER_FT_USED = "call-composer-ft-used";
    private static final String PAYLOAD_CALL_COMPOSER_FT_TYPE = "call-composer-ft-type";
    private static final String PAYLOAD_CALL_COMPOSER_FT_MEDIA_SOURCE = "call-composer-ft-media-source";
    private static final String PAYLOAD_CALL_COMPOSER_LOCATION_USED = "call-composer-location-used";
    private static final String PAYLOAD_CALL_COMPOSER_IMPORTANCE_USED = "call-composer-importance-used";
    private static final String PAYLOAD_CALL_COMPOSER_IMPORTANCE = "call-composer-importance";
    private static final String PAYLOAD_CALL_COMPOSER_SUBJECT_USED = "call-composer-subject-used";
    private static final String PAYLOAD_CALL_COMPOSER_SUBJECT = "call-composer-subject";
    private static final String PAYLOAD_CALL_SETUP = "call-setup";
    private static final String PAYLOAD_CALL_END = "call-end";
    private static final String PAYLOAD_CALL_DURATION = "call-duration";
    private static final String PAYLOAD_CALL_INCALL_CONTENT_LOCATION = "in-call-content-location";
    private static final String PAYLOAD_CALL_INCALL_CONTENT_FT = "in-call-content-ft";
    private static final String PAYLOAD_CALL_INCALL_CONTENT_ALL = "in-call-content-all";
    private static final String PAYLOAD_CALL_INCALL_CONTENT_VIDEO_SHARE = "in-call-content-video-share";
    private static final String PAYLOAD_CALL_USED_DEVICE = "used-device";

    /**
     * Public values that callers and this class store in the composer fields, which are sent as
     * they are in the payload.
     */
    public static final String CALL_COMPOSER_FT_TYPE_IMAGE = "image";
    public static final String CALL_COMPOSER_FT_TYPE_NOT_SET = "not-set";

    public static final String CALL_COMPOSER_IMPORTANCE_HIGH = "high";
    public static final String CALL_COMPOSER_IMPORTANCE_NOT_SET = "not-set";

    public static final String CALL_COMPOSER_SUBJECT_PRESET = "preset";
    public static final String CALL_COMPOSER_SUBJECT_CUSTOM = "custom";
    public static final String CALL_COMPOSER_SUBJECT_INCOMING = "incoming";
    public static final String CALL_COMPOSER_SUBJECT_NOT_SET = "not-set";

    public static final String CALL_COMPOSER_FT_MEDIA_SOURCE_CAMERA = "client-camera";
    public static final String CALL_COMPOSER_FT_MEDIA_SOURCE_NOT_SET = "not-set";
    public static final String CALL_COMPOSER_FT_MEDIA_SOURCE_INCOMING = "incoming";
    public static final String CALL_COMPOSER_FT_MEDIA_SOURCE_DEVICE_GALLERY = "device-gallery";
    /**
     * Values for the call-setup field. setIncomingNoCallComposerParametersAndSend chooses between
     * success and no-answer, and any "no-answer" value suppresses the end-call popup.
     */
    public static final String CALL_SETUP_SUCCESS = "success";
    public static final String CALL_SETUP_NO_ANSWERED = "no-answer";
    public static final String CALL_SETUP_REJECTED = "rejected";
    public static final String CALL_SETUP_CANCELED = "canceled";
    public static final String CALL_SETUP_FAILED = "failed";
    public static final String CALL_SETUP_NO_SERVICE = "no-service";
    public static final String CALL_SETUP_INVALID_NUMBER = "invalid-number";
    public static final String CALL_END_LOCAL = "local";
    public static final String CALL_END_FAR_END = "far-end";
    public static final String CALL_END_NETWORK = "network";

    /**
     * Used later to read preferences, check permissions and send broadcasts, so it must be set
     * before any setter that sends.
     */
    private Context mContext;
    /**
     * Phone number passed on by setIncomingNoCallComposerParametersAndSend. The two-argument
     * constructor turns null into an empty string.
     */
    private String mUser;

    private String callDirection;
    private String callType;
    private String trigger;
    private String ftType;
    private String usedDevice;
    private String callSetup;
    private String importance;

    private String mediaSource;
    private int callDuration;
    private String subjectSource;
    private boolean isCallComposerUsed;
    private boolean havePicture;
    private boolean haveLocation;
    private boolean haveImportance;
    private boolean haveSubject;

    /**
     * These four counts are kept as strings and stay null until the sharing step runs, so a
     * payload built earlier holds null values for them.
     */
    private String totalVideoShare;
    private String totalFileTransferredCount;
    private String totalLocationCount;
    private String totalContents;

    /**
     * Builds a new Event Call for SMAPI.
     */
    public EventCall(Context context, String callDirection, String callType, String callSetup, int duration) {
        super(SMAPI_ACTION_CALL);
        Logger.d(LOGTAG, "Smapi EventCall created -> callDirection:" + callDirection + " callType:" + callType + " callSetup:" + callSetup + " callDuration:"
            + duration);
        mContext = context;
        // init parameters
        this.callDirection = callDirection;
        this.callType = callType;
        this.callSetup = callSetup;
        this.callDuration = duration;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Incoming calls always use "incoming" for both trigger and media source, and the stored
        // preferences are neither read nor cleared.
        if (TRIGGER_INCOMING.equals(callDirection)) {
            this.trigger = TRIGGER_INCOMING;
            this.mediaSource = CALL_COMPOSER_FT_MEDIA_SOURCE_INCOMING;
            Logger.d(LOGTAG, "Smapi set param -> trigger:" + trigger + " mediaSource:" + mediaSource);
        } else {
            if (pref != null) {
                // A stored name such as "TRIGGER_DIALER" becomes "dialer". The default "other-app"
                // matches none of the names and is returned as it is.
                this.trigger = convertTriggerForCallEvents(pref.getString("SMAPI_CALL_TRIGGER", TRIGGER_OTHER_APP));
                this.mediaSource = pref.getString("SMAPI_CALL_PICTURE_SOURCE", CALL_COMPOSER_FT_MEDIA_SOURCE_NOT_SET);
                Logger.d(LOGTAG, "Smapi set param from share preference -> trigger:" + trigger + " mediaSource:" + mediaSource);
                // Only the picture source is removed here. The trigger key stays and applies to
                // later outgoing calls until it is overwritten.
                pref.edit().remove("SMAPI_CALL_PICTURE_SOURCE").commit();
            }
        }
        if (pref != null) {
            // "none" is the default when no device was recorded for this call.
            this.usedDevice = pref.getString("SMAPI_DEVICE_USED_FOR_CALL", "none");
        } else {
            this.usedDevice = "none";
        }
        // Removed on every path so the next call does not inherit this device value.
        pref.edit().remove("SMAPI_DEVICE_USED_FOR_CALL").commit();
    }

    /**
     * Compares the input against each stored name in turn. Input that matches no name is returned
     * unchanged, so values already in wire form pass straight through.
     */
    private String convertTriggerForCallEvents(String originOfTheCall) {
        if (originOfTheCall.equals("TRIGGER_CALL_DETAILS")) {
            originOfTheCall = TRIGGER_CALL_DETAILS;
        } else if (originOfTheCall.equals("TRIGGER_CONTACTS")) {
            originOfTheCall = TRIGGER_CONTACTS;
        } else if (originOfTheCall.equals("TRIGGER_CALL_LOG")) {
            originOfTheCall = TRIGGER_CALL_LOG;
        } else if (originOfTheCall.equals("TRIGGER_DIALER")) {
            originOfTheCall = TRIGGER_DIALER;
        } else if (originOfTheCall.equals("TRIGGER_FAVORITES")) {
            originOfTheCall = TRIGGER_FAVORITES;
        } else if (originOfTheCall.equals("TRIGGER_OTHER_APP")) {
            originOfTheCall = TRIGGER_OTHER_APP;
        } else if (originOfTheCall.equals("TRIGGER_MESSAGE_PLUS")) {
            originOfTheCall = TRIGGER_MESSAGE_PLUS;
        } else if (originOfTheCall.equals("TRIGGER_INCOMING")) {
            originOfTheCall = TRIGGER_INCOMING;
        } else if (originOfTheCall.equals("TRIGGER_WEB_INTERFACE")) {
            originOfTheCall = TRIGGER_WEB_INTERFACE;
        }
        return originOfTheCall;
    }

    /**
     * Builds the SMAPI event with the user phone number.
     * @param context
     *            the context
     * @param user
     *            the msisdn
     */
    public EventCall(Context context, String user) {
        super(SMAPI_ACTION_CALL);
        mContext = context;
        // A null number becomes an empty string. The emptiness check in
        // setInCallSharingParametersAndSend then logs an error, and no event is queued.
        mUser = (user == null) ? "" : user;
    }

    /**
     * Sets the phone number used for the conversation.
     * @param user
     *            the user to set
     */
    public void setUser(String user) {
        mUser = user;
    }

    /**
     * Gets the phone number used for the conversation.
     * @return the user
     */
    public String getUser() {
        return mUser;
    }

    /**
     * Fills an incoming-call event that uses no composer features and then starts the asynchronous
     * sharing count and send. It is meant for instances built with the two-argument constructor,
     * whose call fields are otherwise unset.
     */
    public void setIncomingNoCallComposerParametersAndSend(int duration, long callStartTime, int totalVideoShareRequests) {
        this.trigger = TRIGGER_INCOMING;
        this.callDirection = TRIGGER_INCOMING;
        this.callDuration = duration;
        // The call counts as answered only when it lasted. A duration of 45 gives "success" and 0
        // gives "no-answer".
        if (callDuration != 0) {
            this.callSetup = CALL_SETUP_SUCCESS;
        } else {
            this.callSetup = CALL_SETUP_NO_ANSWERED;
        }
        // Read from the app-private preferences file instead of the default preferences, with "cs"
        // as the default.
        this.callType = mContext.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE).getString("SMAPI_CALL_TYPE", "cs");
        // Must come after callDirection is set to incoming above, so that the subject source
        // resolves to "incoming" and no stored subject key is read or removed.
        setCallComposerParameters(false, false, false, false, false);
        setInCallSharingParametersAndSendAsync(mUser, callStartTime, totalVideoShareRequests);

    }

    /**
     * Records which composer features were used and derives the strings sent for file type,
     * importance and subject source from those flags.
     */
    public void setCallComposerParameters(boolean havePicture, boolean haveLocation, boolean haveImportance, boolean haveSubject, boolean useCallComposer) {
        this.isCallComposerUsed = useCallComposer;
        this.havePicture = havePicture;
        this.ftType = this.havePicture ? EventCall.CALL_COMPOSER_FT_TYPE_IMAGE : EventCall.CALL_COMPOSER_FT_TYPE_NOT_SET;
        this.haveLocation = haveLocation;
        this.haveImportance = haveImportance;
        this.importance = this.haveImportance ? EventCall.CALL_COMPOSER_IMPORTANCE_HIGH : EventCall.CALL_COMPOSER_IMPORTANCE_NOT_SET;
        this.haveSubject = haveSubject;
        // Incoming calls always report the subject source as "incoming".
        if (TRIGGER_INCOMING.equals(this.callDirection)) {
            this.subjectSource = EventCall.CALL_COMPOSER_SUBJECT_INCOMING;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // A stored source wins. Otherwise haveSubject true gives "custom" and false gives
            // "not-set". The key is removed next, so it applies to one call.
            this.subjectSource = pref.getString("SMAPI_CALL_SUBJECT_SOURCE", (haveSubject ? EventCall.CALL_COMPOSER_SUBJECT_CUSTOM : EventCall.CALL_COMPOSER_SUBJECT_NOT_SET));
            pref.edit().remove("SMAPI_CALL_SUBJECT_SOURCE").commit();
        }
        Logger.d(LOGTAG, "Smapi EventCall setCallComposerParameters -> havePicture: " + havePicture + " havelocation: " + haveLocation + " haveImportance: "
            + haveImportance + " haveSubject: " + haveSubject + " subject source: " + subjectSource);
    }

    public void setInCallSharingParametersAndSend(final String user, long callStartTime, int totalVideoShareRequests) {
        // Stored before the guard, so the video share count is set even when the event is not
        // sent.
        this.totalVideoShare = String.valueOf(totalVideoShareRequests);

        // An empty or unknown number, or a start time of 0 or less, is logged and returns without
        // queueing the event.
        if (TextUtils.isEmpty(user) || (callStartTime <= 0) || TelephonyUtils.isUnknownNumber(user)) {
            Logger.e(LOGTAG, "Smapi EventCall " + (user == null ? "user is null!" : " startTime is <=0"));
        } else {
            try {
                // History is only queried when the stack setup is complete and the SIM manager is
                // enabled. Otherwise the event is sent at once with all counts at 0.
                if (StackUtils.isStackSetupCompleted()
                    && COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED) {
                    HistoryFilter filter = new HistoryFilter();
                    // Only history from the call start time onward is loaded, so content shared
                    // during this call is what gets counted.
                    filter.setStartTime(new Date(callStartTime));
                    filter.setTypes(2031367);

                    COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {
                        @Override
                        public void onChatLoaded(final List<HistoryEntry> list) {
                            // The callback's list is counted inside CallbackManager.runCallback,
                            // not directly in the history callback.
                            CallbackManager.runCallback(new Runnable() {
                                @Override
                                public void run() {
                                    int fileTransferCount = 0;
                                    int locationCount = 0;
                                    Logger.d(LOGTAG, "smapi list size: " + list.size());
                                    // Entries of type 2 count as file transfers and type 16384 as
                                    // locations. Other types are only logged but still count
                                    // toward the total. For example, types 2, 2 and 16384 give 2
                                    // file transfers, 1 location and 3 total.
                                    for (HistoryEntry entry : list) {
                                        switch (entry.getHistoryId().getEntryType()) {
                                            case 2:
                                                fileTransferCount++;
                                                break;
                                            case 16384:
                                                locationCount++;
                                                break;
                                            default:
                                                Logger.d(LOGTAG, "smapi entry.getType():" + entry.getHistoryId().getEntryType());
                                        }
                                    }
                                    setInCallParametersAndSendAfterCallEnd(fileTransferCount, locationCount, list.size());
                                }
                            });
                        }
                    }, COMLibApp.uri().builder(PhoneNumberUtilsWrapper.stripNumber(user)).build(), filter);
                } else {
                    setInCallParametersAndSendAfterCallEnd(0, 0, 0);
                }
            } catch (Exception e) {
                // An exception here is logged, and the event is then not queued.
                Logger.d(LOGTAG, "", e);
            }
        }
    }

    /**
     * The last step: stores the counts, queues the event, then decides whether to broadcast the
     * end-call tutorial or popup to RCSService.
     */
    private void setInCallParametersAndSendAfterCallEnd(int fileTransferCount, int locationCount, int totalContentCount) {
        boolean showTipsIfNeeded;
        this.totalFileTransferredCount = String.valueOf(fileTransferCount);
        this.totalLocationCount = String.valueOf(locationCount);
        this.totalContents = String.valueOf(totalContentCount);

        // The event is queued before the popup check, so it is recorded whatever the outcome of
        // that check.
        SmapiManager.addEvent(this);

        Logger.d(LOGTAG, "Starting end_call tutorial check: haveSubject:" + this.haveSubject + " haveImportance:" + this.haveImportance + " haveLocation:"
            + this.haveLocation + " havePicture:" + this.havePicture + " list.size:" + totalContentCount);
        // A broadcast goes out only when the call was not unanswered, the app is not the default
        // dialer, overlays are not supported, and the contacts, SMS, phone and storage permissions
        // are all granted.
        if (!EventCall.CALL_SETUP_NO_ANSWERED.equals(callSetup) && !
            PhoneCapabilitiesUtils.getInstance(mContext).amItheDefaultDialer(mContext) && !
            NewPermissionModelUtils.isOverlaySupported(mContext) && NewPermissionModelUtils.checkReadContactsPermission(mContext) && NewPermissionModelUtils.checkSendSMSPermission(mContext) && NewPermissionModelUtils.checkPhoneCallPermission(
            mContext) && NewPermissionModelUtils.checkReadStoragePermission(mContext)) {
            // The tutorial needs tooltips enabled and at least one composer feature or one history
            // entry. With tooltips enabled and only one shared entry, the tutorial action is sent.
            // Without either condition, the plain popup action is sent instead.
            showTipsIfNeeded = ICPlusInitImpl.getDeviceCapsUtils().isTutorialsTooltipsEnabled() && (haveSubject || haveImportance || haveLocation || havePicture
                || totalContentCount > 0);
            if (showTipsIfNeeded) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent(mContext, RCSService.class).setAction("ACTION_SHOW_END_CALL_TUTORIAL"));
            } else {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent(mContext, RCSService.class).setAction("ACTION_SHOW_END_CALL_POPUP"));

            }
        }
    }

    /**
     * Wraps setInCallSharingParametersAndSend in CallbackManager.runCallback so that the history
     * query and the send do not run inline in the caller.
     */
    public void setInCallSharingParametersAndSendAsync(final String user, final long callStartTime, final int totalVideoShareRequests) {
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                setInCallSharingParametersAndSend(user, callStartTime, totalVideoShareRequests);
            }
        });
    }

    /**
     * Gets the payload as a map.
     * @return the payload map
     */
    @Override
    public Map<String, String> getPayloadMap() {
        Logger.d(LOGTAG, "Smapi EventCall getPayloadMap");
        // Starts from the empty map the base class returns, then adds each field under its payload
        // key.
        Map<String, String> payloadMap = super.getPayloadMap();
        payloadMap.put(PAYLOAD_CALL_DIRECTION, this.callDirection);
        payloadMap.put(PAYLOAD_CALL_TYPE, this.callType);
        payloadMap.put(PAYLOAD_TRIGGER, this.trigger);
        // Booleans become the strings "true" or "false", and the duration becomes a decimal
        // string.
        payloadMap.put(PAYLOAD_CALL_COMPOSER, format(this.isCallComposerUsed));
        payloadMap.put(PAYLOAD_CALL_COMPOSER_FT_USED, format(this.havePicture));
        payloadMap.put(PAYLOAD_CALL_COMPOSER_FT_TYPE, this.ftType);
        payloadMap.put(PAYLOAD_CALL_COMPOSER_LOCATION_USED, format(this.haveLocation));
        payloadMap.put(PAYLOAD_CALL_COMPOSER_IMPORTANCE_USED, format(this.haveImportance));
        payloadMap.put(PAYLOAD_CALL_COMPOSER_IMPORTANCE, this.importance);
        payloadMap.put(PAYLOAD_CALL_COMPOSER_SUBJECT_USED, format(this.haveSubject));
        payloadMap.put(PAYLOAD_CALL_COMPOSER_SUBJECT, this.subjectSource);
        payloadMap.put(PAYLOAD_CALL_COMPOSER_FT_MEDIA_SOURCE, this.mediaSource);
        payloadMap.put(PAYLOAD_CALL_SETUP, this.callSetup);
        // call-end is always sent as an empty string.
        payloadMap.put(PAYLOAD_CALL_END, "");
        payloadMap.put(PAYLOAD_CALL_DURATION, format(this.callDuration));
        payloadMap.put(PAYLOAD_CALL_INCALL_CONTENT_LOCATION, this.totalLocationCount);
        payloadMap.put(PAYLOAD_CALL_INCALL_CONTENT_FT, this.totalFileTransferredCount);
        payloadMap.put(PAYLOAD_CALL_INCALL_CONTENT_ALL, this.totalContents);
        payloadMap.put(PAYLOAD_CALL_INCALL_CONTENT_VIDEO_SHARE, this.totalVideoShare);
        payloadMap.put(PAYLOAD_CALL_USED_DEVICE, this.usedDevice);
        payloadMap.put(MODULE, "ux-cplus");
        // rcs-identity is added only when an identity is available, otherwise the key is left out.
        if (ICPlusInitImpl.getRcsIdentity() != null) {
            payloadMap.put(BaseEvent.RCS_IDENTITY, ICPlusInitImpl.getRcsIdentity());
        }
        return payloadMap;
    }
}
