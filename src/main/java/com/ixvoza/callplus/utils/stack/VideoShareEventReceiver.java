/*
 * Connects the in-call UI with the video share API for the current call. UI actions arrive as
 * local broadcasts in mVideoCallBroadcastReceiver, which calls the API and opens
 * VideoShareActivity. API events for incoming shares and state changes update the shared
 * mIncomingVideoId and mOutgoingVideoId and relay each state to the activity. Both ids use -1 for
 * no session and VIDEO_CONNECTING_ID for an outgoing start that has no real id yet, and
 * setRightVSLayout derives the renderer layout from them. checkAllVideoshareConditions gates
 * starting and accepting, using the call user, network type, configuration, the cached 3G
 * preference and the remote party's capabilities; subscribe wires everything up and unsubscribe
 * releases it.
 */
package com.ixvoza.callplus.utils.stack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.callplus.notifications.CallPlusNotifications;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.phone.activity.IncomingVideoShareActivity;
import com.ixvoza.callplus.phone.activity.VideoShareActivity;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.ConnectionUtils;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StackAndRcsState;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.VideoShareUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.listeners.VideoShareChangedStateEventListener;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.api.VideoShareAPI;
import com.dortatra.wcl.jni.LocalStringRef;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;

/**
 * Acts as the callback handed to the video share API for incoming and state-changed events, and as
 * the shared preference listener that keeps the 3G flag current.
 */
public class VideoShareEventReceiver extends RCSServiceReceiver implements VideoShareAPI.EventIncomingVideoShareCallback, VideoShareAPI.EventVideoShareStateChangedCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * All twelve ACTION_ constants are registered in subscribe and travel only through
     * LocalBroadcastManager, so they are plain in-process action strings.
     */
    public static final String ACTION_VIDEOSHARE_ICON_CLICK = "ACTION_VIDEOSHARE_ICON_CLICK";

    public static final String ACTION_VS_START = "ACTION_VS_START";
    public static final String ACTION_VS_ACCEPT = "ACTION_VS_ACCEPT";
    public static final String ACTION_VS_ACCEPT_WITH_VIDEO = "ACTION_VS_ACCEPT_WITH_VIDEO";
    public static final String ACTION_VS_REJECT = "ACTION_VS_REJECT";
    public static final String ACTION_VS_CLOSE = "ACTION_VS_CLOSE";
    public static final String ACTION_VS_TOGGLE_MY_CAMERA = "ACTION_VS_TOGGLE_MY_CAMERA";
    public static final String ACTION_VS_CAMERA_SWITCH = "ACTION_VS_CAMERA_SWITCH";
    public static final String ACTION_VS_OPEN_CAMERA_OVERLAY = "ACTION_VS_OPEN_CAMERA_OVERLAY";
    public static final String ACTION_VS_CLOSE_CAMERA_OVERLAY = "ACTION_VS_CLOSE_CAMERA_OVERLAY";
    public static final String ACTION_INCOMING_VS_STARTED = "ACTION_INCOMING_VS_STARTED";
    public static final String ACTION_INCOMING_VS_STOPPED = "ACTION_INCOMING_VS_STOPPED";

    /**
     * Boolean extra read with ACTION_VS_ACCEPT and forwarded unchanged to VideoShareActivity; it
     * defaults to false when absent.
     */
    public static final String OPEN_VIDEO_SHARING_WITH_SNACKBAR = "OPEN_VIDEO_SHARING_WITH_SNACKBAR";

    /**
     * Placeholder outgoing id for a start that was requested before onVideoShareStateChanged
     * reported the real id. Because it differs from -1, isVideoSessionUp,
     * hasValidOutgoingVideoShare and setRightVSLayout treat it as active. closeVideos neither
     * terminates it nor resets it.
     */
    public static final int VIDEO_CONNECTING_ID = -2;

    private static final String LOGTAG = VideoShareEventReceiver.class.getName();

    /**
     * Dispatches every action registered in subscribe by comparing the intent action with each
     * constant in turn; only one branch runs per broadcast.
     */
    private BroadcastReceiver mVideoCallBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String user = null;
            // The user is normalised to E.164 so it can be matched against getCurrentInCallUser
            // with plain equals. Without the extra, user stays null, and both start branches below
            // then fail that match.
            if (intent.getStringExtra("extra_user") != null) {
                user = PhoneNumberUtilsWrapper.formatNumberToE164(context, intent.getStringExtra("extra_user"), null, mRcsService.isIncomingCall());
            }
            // A missing id defaults to -1, the same value the id fields use for no session.
            int videoId = intent.getIntExtra("extra_video_id", -1);
            String action = intent.getAction();
            Logger.d(LOGTAG, action + " broadcast received from " + user + " with video id = " + videoId);

            // A status refresh is requested before the action is handled, so it reflects the state
            // before this broadcast's changes.
            VideoShareChangedStateEventListener.sendRefresh(null);

            if (ACTION_VS_START.equals(action)){
                // Counts every start request, including those refused just below.
                videoShareRequestsCounter++;
                if (checkAllVideoshareConditions() == VideoSharePreciseStatus.VIDEO_ENABLED) {
                    // While IncomingVideoShareActivity has reported itself up, a start request
                    // turns into accepting the stored mIncomingVideoId and sending video back,
                    // ignoring the intent's video id.
                    if (mIncomingVSActivityUp) {
                        acceptWithVideo(mIncomingVideoId, user);
                    } else {
                        String currentUser = mRcsService.getCurrentInCallUser();
                        if (currentUser != null && currentUser.equals(user)) {
                            // starting outgoing videoshare
                            mOutgoingVideoId = VIDEO_CONNECTING_ID;
                            // The placeholder id set just above makes ACTION_VS_TOGGLE_MY_CAMERA
                            // show the retry toast instead of starting a second share while this
                            // one is pending.
                            final String targetUser = user;
                            // VideoShareActivity is opened only after the API reports success. On
                            // failure the placeholder is reset to -1 so a later request can start
                            // again. The peer URI is built from the stripped number, not the E.164
                            // form.
                            COMLibApp.comLibInstance().apis().videoShare().startVideoShare(new VideoShareAPI.VideoShareActionCallback() {
                                @Override
                                public void onVideoShareActionResult(boolean result) {
                                    Logger.d(LOGTAG, "VideoShareAPI.startVideoShare result = " + result);
                                    if (result) {
                                        CallbackManager.runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                // VIDEOSHARE_EXTRA_STARTING_INTENT marks this launch
                                                // as the outgoing start; the id sent is whatever
                                                // mOutgoingVideoId holds when the UI runnable
                                                // executes.
                                                startActivity(new Intent(getContext(), VideoShareActivity.class)
                                                        .putExtra("VIDEOSHARE_EXTRA_STARTING_INTENT", true)
                                                        .putExtra("extra_user", targetUser)
                                                        .putExtra("extra_videoshare_id", mOutgoingVideoId)
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                            }
                                        });
                                    } else {
                                        mOutgoingVideoId = -1;
                                        showToastOnUiThread(R.string.c_vs_unable_to_estabilish);
                                    }
                                }
                            }, COMLibApp.uri().builder(PhoneNumberUtilsWrapper.stripNumber(user)).build());
                        } else {
                            // Reached when no call user is known or the requested user differs
                            // from it, for example a stale notification for an earlier call.
                            Logger.d(LOGTAG, "Unable to start video share, current in call user = \"" + mRcsService.getCurrentInCallUser() + "\", requested user = \"" + user + "\"");
                            showToastOnUiThread(R.string.c_vs_unable_to_estabilish);
                        }
                    }
                } else {
                    // No toast here, unlike the user-mismatch case; the refusal is only logged.
                    Logger.d(LOGTAG, "Unable to start video share, videoshare is not enabled");
                }
            }
            else if (ACTION_VS_ACCEPT.equals(action)){
                // The intent's id is accepted and recorded as the incoming session, so closeVideos
                // and setRightVSLayout will account for it.
                COMLibApp.comLibInstance().apis().videoShare().acceptVideoShare(videoId);
                mIncomingVideoId = videoId;
                boolean openVideoSharingWithSnackbar = intent.getBooleanExtra(OPEN_VIDEO_SHARING_WITH_SNACKBAR, false);
                // The activity gets the current outgoing id, which stays -1 when nothing is being
                // sent back.
                startActivity(new Intent(getContext(), VideoShareActivity.class)
                        .putExtra("extra_user", user)
                        .putExtra("extra_videoshare_id", mOutgoingVideoId)
                        .putExtra(OPEN_VIDEO_SHARING_WITH_SNACKBAR, openVideoSharingWithSnackbar)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                // Cleared here and when the incoming screen starts; only
                // ACTION_INCOMING_VS_STOPPED sets it back to true.
                mRcsService.setShowIconOnPause(false);
            }
            else if (ACTION_VS_ACCEPT_WITH_VIDEO.equals(action)) {
                // Accepts the incoming share and starts sending local video in the same step.
                acceptWithVideo(videoId, user);
                mRcsService.setShowIconOnPause(false);
            }
            else if (ACTION_VS_REJECT.equals(action)){
                // Only rejects through the API; neither id field changes, since this path never
                // stored the id.
                COMLibApp.comLibInstance().apis().videoShare().rejectVideoShare(videoId);
            }
            else if (ACTION_VS_CLOSE.equals(action)) {
                // Tears down both directions and the camera overlay.
                closeVideos();
            }
            else if (ACTION_VS_CAMERA_SWITCH.equals(action)) {
                Logger.d(LOGTAG, "Switch camera. Current camera is " + VideoCaptureAPI.getCurrentCamera());

                // Toggles between the two facings: BackCamera becomes FrontCamera and FrontCamera
                // becomes BackCamera. InvalidCamera only logs, and any other value is ignored.
                switch (VideoCaptureAPI.getCurrentCamera()) {
                    case BackCamera:
                        switchCamera(VideoCaptureAPI.CameraFacing.FrontCamera);
                        break;
                    case FrontCamera:
                        switchCamera(VideoCaptureAPI.CameraFacing.BackCamera);
                        break;
                    case InvalidCamera:
                        Logger.d(LOGTAG, "Current camera is InvalidCamera. Abort switch");
                        break;
                    default:
                        break;
                }
            }
            else if (ACTION_VS_OPEN_CAMERA_OVERLAY.equals(action)) {
                // Adding the overlay changes isCameraOverlayOn, so the layout must be recomputed
                // right after.
                mRcsService.getOverlayManager().addCameraOverlay(context, mRcsService.getCurrentInCallUser());
                setRightVSLayout();
            }
            else if (ACTION_VS_CLOSE_CAMERA_OVERLAY.equals(action)) {
                // The overlay view is removed, but the layout is not recomputed here.
                mRcsService.getOverlayManager().removeCameraView();

                // Optionally hands the session to the full-screen activity with the current
                // in-call user and outgoing id.
                if (intent.getBooleanExtra("EXTRA_LAUNCH_VS_ACTIVITY", false)) {
                    // Start videoshare activity
                    startActivity(new Intent(getContext(), VideoShareActivity.class)
                            .putExtra("extra_user", mRcsService.getCurrentInCallUser())
                            .putExtra("extra_videoshare_id", mOutgoingVideoId)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            }
            else if (ACTION_VS_TOGGLE_MY_CAMERA.equals(action)) {
                // Three outcomes: a pending start shows a retry toast, an active outgoing share is
                // stopped, and no outgoing share starts one.
                if (mOutgoingVideoId == VIDEO_CONNECTING_ID){
                    showToastOnUiThread(R.string.c_conneccting_retry_later);
                }
                else if (mOutgoingVideoId != -1) {
                    // The layout switches to LAYOUT_MAIN before the terminate call;
                    // onVideoShareStateChanged clears mOutgoingVideoId once the share disconnects.
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_MAIN);
                    COMLibApp.comLibInstance().apis().videoShare().terminateVideoShare(mOutgoingVideoId);
                }
                else {
                    // This start only proceeds for the user currently in the call, as in
                    // ACTION_VS_START.
                    String currentUser = mRcsService.getCurrentInCallUser();
                    if (currentUser != null && currentUser.equals(user)){
                        // staring outgoing videoshare
                        mOutgoingVideoId = VIDEO_CONNECTING_ID;
                        // Unlike ACTION_VS_START, no activity is opened; the renderer switches to
                        // LAYOUT_BOTH before the start result is known.
                        VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH);
                        COMLibApp.comLibInstance().apis().videoShare().startVideoShare(new VideoShareAPI.VideoShareActionCallback() {
                            @Override
                            public void onVideoShareActionResult(boolean result) {
                                Logger.d(LOGTAG, "VideoShareAPI.startVideoShare result = " + result);
                                // Only a failure is handled here; on success the real id arrives
                                // later through onVideoShareStateChanged.
                                if (!result) {
                                    mOutgoingVideoId = -1;
                                    showToastOnUiThread(R.string.c_vs_unable_to_estabilish);
                                }
                            }
                        }, COMLibApp.uri().builder(PhoneNumberUtilsWrapper.stripNumber(user)).build());
                    }
                    else {
                        Logger.d(LOGTAG, "Unable to start videoshare with user " + user + ", incalluser " + mRcsService.getCurrentInCallUser());
                        showToastOnUiThread(R.string.c_vs_unable_to_estabilish);
                    }
                }
            }

            else if (ACTION_INCOMING_VS_STARTED.equals(action)) {
                // Lets a later ACTION_VS_START accept the pending incoming share with video
                // instead of starting a separate one.
                mIncomingVSActivityUp = true;

                // hide the overlay icon only if we are not the default dialer
                PhoneCapabilitiesUtils phoneCapsUtils = PhoneCapabilitiesUtils.getInstance(getContext());
                // sendBroadcastSync runs the receivers before returning, so the icon is hidden
                // before setShowIconOnPause below.
                boolean isTheDefaultDialer = phoneCapsUtils.amItheDefaultDialer(getContext());
                if (!isTheDefaultDialer) {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
                    manager.sendBroadcastSync(new Intent(getContext(), RCSService.class)
                            .setAction("ACTION_HIDE_OVERLAY_ICON"));
                }

                mRcsService.setShowIconOnPause(false);
            }
            else if (ACTION_INCOMING_VS_STOPPED.equals(action)) {
                // Paired with ACTION_INCOMING_VS_STARTED; once the incoming screen is gone, the
                // icon may show again on pause.
                mIncomingVSActivityUp = false;
                mRcsService.setShowIconOnPause(true);
            }
            else if (ACTION_VIDEOSHARE_ICON_CLICK.equals(action)){
                    // Passes the freshly computed status so the flow can react to the reason video
                    // share is unavailable.
                    VideoShareUtils.startAddVideoshareFlow(getContext(),
                            checkAllVideoshareConditions(),
                            mRcsService.getCurrentInCallUser(),
                            mRcsService.getCurrentInCallUserDisplayName());
            }
        }

        // The camera change is queued on the PIPELINED queue rather than run inline, and it is
        // applied only when the device has the requested camera.
        private void switchCamera(final VideoCaptureAPI.CameraFacing camera) {
            CallbackManager.runCallback(new Runnable() {
                @Override
                public void run() {
                    if (VideoCaptureAPI.hasCamera(camera)) {
                        VideoCaptureAPI.setCamera(camera);
                    }
                }
            }, CallbackManager.QueueType.PIPELINED);
        }
    };

    /**
     * Answers "video_share_refresh" broadcasts by publishing the current precise status and
     * whether any session id is set.
     */
    BroadcastReceiver mVideoShareRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            VideoShareChangedStateEventListener.setVideoShareStatus(context, checkAllVideoshareConditions(), isVideoSessionUp());
        }
    };

    /**
     * Incoming session id: -1 when none, otherwise the id accepted or offered. It is set by accept
     * paths and onIncomingVideoShare and cleared on disconnect or closeVideos.
     */
    public int mIncomingVideoId = -1;
    /**
     * Outgoing session id: -1 when none, VIDEO_CONNECTING_ID while a start is pending, then the
     * real id from onVideoShareStateChanged.
     */
    public int mOutgoingVideoId = -1;

    /**
     * Used only to require an off-hook call before an incoming share is offered.
     */
    private final TelephonyManager mTelephonyManager;

    /**
     * Kept so unsubscribe can release both API event subscriptions.
     */
    private EventSubscription mIncomingVideoShareEventSubscription;
    private EventSubscription mVideoShareStateChangedEventSubscription;

    /**
     * Counts start requests and incoming shares; callers read it with getVideoShareCounter and
     * reset it with resetVideoShareCounter.
     */
    private int videoShareRequestsCounter;

    private SharedPreferences mSharedPrefs;
    /**
     * Not read anywhere in this class except the incoming-share log line.
     */
    private boolean mIsVideoShareDataEnabled;

    /**
     * Cached "SETTINGS_CALL_VIDEOCALL_DATA" preference that decides whether 3G and 3G-plus
     * networks may carry video share.
     */
    private boolean mIsVideoShareEnabledOn3G;
    /**
     * Fallback for that preference, true only when the client setting "videoShareOver3gEnabled"
     * equals 1; it keeps its previous value, initially false, if the setting cannot be read.
     */
    private boolean mIsVideoShareEnabledOn3GDefault;

    /**
     * Set and cleared by ACTION_INCOMING_VS_STARTED and ACTION_INCOMING_VS_STOPPED.
     */
    private boolean mIncomingVSActivityUp;

    /**
     * Only stores references; nothing is registered until subscribe is called.
     */
    public VideoShareEventReceiver(RCSService rcsservice) {

        super(rcsservice);

        mTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        mSharedPrefs = mRcsService.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void subscribe() {
        // One filter covers all twelve UI actions handled by mVideoCallBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_VS_START);
        intentFilter.addAction(ACTION_VS_REJECT);
        intentFilter.addAction(ACTION_VS_ACCEPT);
        intentFilter.addAction(ACTION_VS_ACCEPT_WITH_VIDEO);
        intentFilter.addAction(ACTION_VS_CLOSE);
        intentFilter.addAction(ACTION_VS_CAMERA_SWITCH);
        intentFilter.addAction(ACTION_VS_OPEN_CAMERA_OVERLAY);
        intentFilter.addAction(ACTION_VS_CLOSE_CAMERA_OVERLAY);
        intentFilter.addAction(ACTION_VS_TOGGLE_MY_CAMERA);
        intentFilter.addAction(ACTION_INCOMING_VS_STARTED);
        intentFilter.addAction(ACTION_INCOMING_VS_STOPPED);
        intentFilter.addAction(ACTION_VIDEOSHARE_ICON_CLICK);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoCallBroadcastReceiver, intentFilter);

        IntentFilter videoShareRefreshFilter = new IntentFilter();
        videoShareRefreshFilter.addAction("video_share_refresh");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mVideoShareRefreshReceiver, videoShareRefreshFilter);

        // The returned subscriptions are stored for unsubscribe; this object is the callback for
        // both events.
        mIncomingVideoShareEventSubscription = COMLibApp.comLibInstance().apis().videoShare().subscribeEventIncomingVideoShare(this);

        mVideoShareStateChangedEventSubscription = COMLibApp.comLibInstance().apis().videoShare().subscribeEventVideoShareStateChanged(this);

        // Registered before refreshCaps so a preference change after the initial read is not
        // missed.
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Loads the 3G default and preference so checkAllVideoshareConditions has current values
        // from the first event.
        refreshCaps();
    }

    @Override
    public void unsubscribe() {
        // Undoes subscribe; the null checks below cover a receiver that was never subscribed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVideoCallBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mVideoShareRefreshReceiver);
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        if (mIncomingVideoShareEventSubscription != null) {
            COMLibApp.comLibInstance().apis().videoShare().unsubscribe(mIncomingVideoShareEventSubscription);
        }

        if (mVideoShareStateChangedEventSubscription != null) {
            COMLibApp.comLibInstance().apis().videoShare().unsubscribe(mVideoShareStateChangedEventSubscription);
        }
    }

    @Override
    public void onIncomingVideoShare(final VideoShare videoShare, final LocalStringRef localStringRef) {

        // All handling is queued through CallbackManager.runCallback instead of running in the API
        // callback itself.
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                URI uri = videoShare.getPeer();
                final String user = uri.getUsername();
                final int videoId = videoShare.getId();

                // Every incoming offer is counted, including those rejected automatically below.
                videoShareRequestsCounter++;

                Logger.d(LOGTAG, "Incoming video share from " + user + " with id " + videoId + ", current call user = " + mRcsService.getCurrentInCallUser() + ", my outgoing vidid = " + mOutgoingVideoId + " enabled = " + ICPlusInitImpl.isVideoShareEnabledInConfig() + " wifi = " + Utility.isWifiConnected(getContext()));
                Logger.d(LOGTAG, "isVideoShareEnabledInConfig: " + ICPlusInitImpl.isVideoShareEnabledInConfig() + "isWifiConnected: " + Utility.isWifiConnected(getContext()) + " isDataConnected:" + Utility.isDataConnected(getContext()) + "isVideoShareDataEnable: " + mIsVideoShareDataEnabled + " isLteConnected: "  + Utility.isLteConnected(getContext()) );

                VideoShareChangedStateEventListener.sendRefresh(null);

                // The share is offered only when conditions allow video, a call user is known, the
                // phone is off-hook and the caller is that user; every other case is rejected at
                // once.
                if (checkAllVideoshareConditions() == VideoSharePreciseStatus.VIDEO_ENABLED) {
                    String currentInCallUser = mRcsService.getCurrentInCallUser();
                    if (currentInCallUser != null && mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (currentInCallUser.equals(user)) {
                            // With no outgoing share, the user is asked through
                            // IncomingVideoShareActivity. If we are already sending or starting,
                            // the share is accepted without asking.
                            if (mOutgoingVideoId == -1) {
                                try {
                                    // Failure to play the default notification sound is logged and
                                    // does not stop the incoming screen from opening.
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                                    r.play();
                                } catch (Exception e) {
                                    Logger.e(LOGTAG, "", e);
                                }

                                // The activity start and icon flag are posted to the UI thread
                                // through runOnUi.
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRcsService.setShowIconOnPause(false);
                                        getContext().startActivity(new Intent(getContext(), IncomingVideoShareActivity.class)
                                                .putExtra("extra_user", user)
                                                .putExtra("extra_video_id", videoId)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                });
                            } else {
                                // don't accept automatically while web access video sharing is active
                                if (!COMLibImpl.getMPlusCommonApp().getAppAPIInterface().isWebAccessVideoSharing()) {
                                    COMLibApp.comLibInstance().apis().videoShare().acceptVideoShare(videoId);
                                }
                            }

                            // Recorded in both branches, so a share left pending while web access
                            // video sharing is active still counts as a session.
                            mIncomingVideoId = videoId;
                        } else {
                            // The caller differs from the in-call user.
                            COMLibApp.comLibInstance().apis().videoShare().rejectVideoShare(videoId);
                        }
                    } else {
                        // No known call user, or the phone is not off-hook.
                        COMLibApp.comLibInstance().apis().videoShare().rejectVideoShare(videoId);
                    }
                }
                else {
                    COMLibApp.comLibInstance().apis().videoShare().rejectVideoShare(videoId);
                    Logger.d(LOGTAG, "----> Automatic reject!");
                }
            }
        });
    }

    @Override
    public void onVideoShareStateChanged(final VideoShare videoShare, final LocalStringRef localStringRef) {

        // Each state change updates the id fields and layout, then is relayed to
        // VideoShareActivity.
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOGTAG, "VideoShare state changed " + videoShare.getState().name() + (videoShare.getIncoming() ? " incoming id = " : " outgoing id = " )+ videoShare.getId());
                switch (videoShare.getState()) {
                    // Early outgoing states replace the VIDEO_CONNECTING_ID placeholder with the
                    // real id; incoming ids come from onIncomingVideoShare instead.
                    case STATE_CALLING:
                    case STATE_RINGING:
                    case STATE_CONNECTING:
                        if (!videoShare.getIncoming()) {
                            mOutgoingVideoId = videoShare.getId();
                        }
                        break;
                    // Connecting may change which ids are set, so the layout is recomputed.
                    case STATE_CONNECTED:
                        setRightVSLayout();
                        break;
                    case STATE_DISCONNECTED:
                        Logger.d(LOGTAG, "STATE_DISCONNECTED reason: " + videoShare.getStateDisconnectedReason());
                        // Only the id for this share's direction is cleared; the other direction
                        // may still be running.
                        if (videoShare.getIncoming()) {
                            mIncomingVideoId = -1;
                        } else {
                            mOutgoingVideoId = -1;

                            // For outgoing shares a decline gets its own toast. Otherwise a 3G
                            // network takes precedence over the connection-lost and
                            // connection-error toast, and other reasons show nothing.
                            if (videoShare.getStateDisconnectedReason() == Call.DisconnectedStateReason.REASON_DECLINED) {
                                showToastOnUiThread(R.string.c_vs_rejected);
                            } else {
                                if (mRcsService.getNetworkConnectionState() == ConnectionUtils.NetworkConnectedType.TYPE_3G) {
                                    showToastOnUiThread(R.string.c_video_share_fail_on_3g);
                                } else if (videoShare.getStateDisconnectedReason() == Call.DisconnectedStateReason.REASON_CONNECTION_LOST || videoShare.getStateDisconnectedReason() == Call.DisconnectedStateReason.REASON_CONNECTION_ERROR) {
                                    showToastOnUiThread(getString(R.string.c_video_share_disconnected_connection_error, mRcsService.getCurrentInCallUserDisplayName()));
                                }
                            }
                        }

                        // When both directions are gone the session is torn down. For example, an
                        // outgoing id of 7 that disconnects while mIncomingVideoId is -1 leads to
                        // closeVideos; if an incoming share remains, only the layout is
                        // recomputed.
                        if (mOutgoingVideoId == -1 && mIncomingVideoId == -1) {
                            // The in-call icon is restored only when a camera overlay view
                            // existed, and this check happens before closeVideos removes it.
                            if (mRcsService.getOverlayManager().mCameraView != null) {
                                CallbackManager.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRcsService.showIncallIcon(mRcsService.getCurrentInCallUser());
                                    }
                                });

                            }

                            closeVideos();

                            // Without overlay support, the notification handling depends on
                            // whether this app is the default dialer.
                            if (!NewPermissionModelUtils.isOverlaySupported(getContext())) {

                                PhoneCapabilitiesUtils phoneCapsUtils = PhoneCapabilitiesUtils.getInstance(getContext());
                                boolean isTheDefaultDialer = phoneCapsUtils.amItheDefaultDialer(getContext());

                                if (isTheDefaultDialer) {
                                    // We are the dialer, cancel the "video share ongoing" notification and move on
                                    NotificationsHelper.cancelNotification(getContext(), 65546);
                                }
                                else {
                                    // Overlay not supported and we are not the dialer, show a foreground service notification with the same purpose
                                    if (mRcsService.getCurrentInCallUser() != null) {
                                        // Shown only while a call user is still known.
                                        CallPlusNotifications.showForegroundServiceNotification(getContext(),
                                                mRcsService.getCurrentInCallUser(), false, false, true);
                                    }
                                }
                            }

                        } else {
                            setRightVSLayout();
                        }
                        break;
                    default:
                        break;
                }

                // Sent for every state, including those handled only by default; receivers get the
                // direction and raw state.
                Intent intent = new Intent(getContext(), VideoShareActivity.class);
                intent.setAction("ACTION_VIDEOSHARE_EVENT");
                intent.putExtra("VIDEOSHARE_EXTRA_IS_INCOMING", videoShare.getIncoming());
                intent.putExtra("VIDEOSHARE_EXTRA_STATE", videoShare.getState());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * Checks whether all stars have lined
     * up and a video session can be established.
     * If it is not possible gives some useful hints
     *
     * @return VIDEO_ENABLED, or the reason why video share is disabled
     */
    public VideoSharePreciseStatus checkAllVideoshareConditions() {

        // Checks run in a fixed priority order and the first failing one supplies the reason.
        VideoSharePreciseStatus preciseStatus;

        String currentUser = mRcsService.getCurrentInCallUser();
        StackAndRcsState rcsAndStackState = mRcsService.getInCallStackAndRcsState();
        // ICPlusSettingsImpl.isInPanicMode is checked first and reported as
        // VIDEO_DISABLED_REASON_MULTI_CALL.
        if (ICPlusSettingsImpl.isInPanicMode()){
            preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_MULTI_CALL;
        }
        else if (TextUtils.isEmpty(currentUser) || PhoneNumberUtilsWrapper.isEmptyOrLandline(getContext(), currentUser, mRcsService.isIncomingCall())) {
            preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_NO_MOBILE_NUMBER;
        }
        else if (ICPlusInitImpl.isVideoShareEnabledInConfig()) {
            // The network type picks the outcome: 2G and other mobile types are refused, no
            // connection has its own reason, 3G types depend on the cached preference, and 4G,
            // Wi-Fi and any other value go straight to the RCS and capability check.
            switch (mRcsService.getNetworkConnectionState()) {
                case TYPE_2G:
                    preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_A_PARTY_NETWORK_NOT_SUPPORTED;
                    break;
                case TYPE_3G:
                case TYPE_3G_PLUS:
                    if (mIsVideoShareEnabledOn3G){
                        preciseStatus = VideoSharePreciseStatus.VIDEO_ENABLED;
                    }
                    else {
                        // Chooses which disabled reason to report when the 3G preference is off.
                        // For example, with the preference false and the setting equal to 2 the
                        // result is VIDEO_DISABLED_REASON_COUNTRY_SETTINGS; any other value gives
                        // VIDEO_DISABLED_REASON_CALLPLUS_SETTINGS.
                        int videoShareOver3genabled = Utility.getClientSettingsParam("settings/features/videoShareOver3gEnabled");
                        if (videoShareOver3genabled == 2){
                            preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_COUNTRY_SETTINGS;
                        }
                        else {
                            preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_CALLPLUS_SETTINGS;
                        }
                    }
                    // On 3G, a passing preference still has to pass the same RCS and
                    // remote-capability check as 4G and Wi-Fi.
                    if (preciseStatus == VideoSharePreciseStatus.VIDEO_ENABLED){
                        preciseStatus = checkRCSStatusAndBpartyCapabilities(rcsAndStackState);
                    }
                    break;
                case TYPE_MOBILE_OTHER:
                    preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_A_PARTY_NETWORK_NOT_SUPPORTED;
                    break;
                case NOT_CONNECTED:
                    preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_A_PARTY_NO_CONNECTION;
                    break;
                case TYPE_4G:
                case TYPE_WIFI:
                default:
                    preciseStatus = checkRCSStatusAndBpartyCapabilities(rcsAndStackState);
                    break;
            }
        }
        else {
            // Video share switched off in configuration overrides every network case.
            preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_A_PARTY_CONFIGURATION;
        }

        // The log evaluates getNetworkConnectionState and isVideoSessionUp again, so it shows
        // their values at logging time.
        Logger.d(LOGTAG, "checkAllVideoshareConditions " + preciseStatus.name() + ": " +
                        "vsInConfig=" + ICPlusInitImpl.isVideoShareEnabledInConfig() +
                        " isVsUp=" + isVideoSessionUp() +
                        " networkConnState=" + (mRcsService.getNetworkConnectionState() == null ? null : mRcsService.getNetworkConnectionState().name()) +
                        " vsEnabled3g=" + mIsVideoShareEnabledOn3G +
                        " caps= " + ((rcsAndStackState == null || rcsAndStackState.mCaps == null) ? null : rcsAndStackState.mCaps.toString())
        );

        return preciseStatus;
    }

    /**
     * Requires our RCS connection to be RCS_ONLINE, then uses the remote party's capabilities.
     * Missing caps or no video share support gives VIDEO_DISABLED_REASON_B_PARTY, support disabled
     * by their settings gives VIDEO_DISABLED_REASON_B_PARTY_SETTINGS, and otherwise VIDEO_ENABLED.
     */
    private VideoSharePreciseStatus checkRCSStatusAndBpartyCapabilities(StackAndRcsState rcsState) {
        VideoSharePreciseStatus preciseStatus;

        if (rcsState != null && rcsState.mConnectionState != null && rcsState.mConnectionState == RCSConnectionStateHelper.ConnectionState.RCS_ONLINE) {
            if (rcsState.mCaps == null) {
                preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_B_PARTY;
            } else if (rcsState.mCaps.videoShare){
                if (rcsState.mCaps.videoShareDisabledBySettings){
                    preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_B_PARTY_SETTINGS;
                }
                else {
                    preciseStatus = VideoSharePreciseStatus.VIDEO_ENABLED;
                }
            }
            else {
                preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_B_PARTY;
            }
        } else {
            // Also covers a null state or a null connection state.
            preciseStatus = VideoSharePreciseStatus.VIDEO_DISABLED_REASON_A_PARTY_RCS;
        }
        return preciseStatus;
    }

    /**
     * True while either id is not -1, so a pending outgoing start with VIDEO_CONNECTING_ID counts
     * as up.
     */
    public boolean isVideoSessionUp(){
        return mIncomingVideoId != -1 || mOutgoingVideoId != -1;
    }

    public void resetVideoShareCounter () {
        videoShareRequestsCounter = 0;
    }

    public int getVideoShareCounter() {
        return videoShareRequestsCounter;
    }

    /**
     * Accepts the remote share and starts ours to the same user. The outgoing id is set to the
     * placeholder before the start call, so the activity launched below normally receives
     * VIDEO_CONNECTING_ID and the real id follows through onVideoShareStateChanged.
     */
    private void acceptWithVideo(final int videoId, final String user) {
        COMLibApp.comLibInstance().apis().videoShare().acceptVideoShare(videoId);
        mIncomingVideoId = videoId;
        mOutgoingVideoId = VIDEO_CONNECTING_ID;

        COMLibApp.comLibInstance().apis().videoShare().startVideoShare(new VideoShareAPI.VideoShareActionCallback() {
            @Override
            public void onVideoShareActionResult(boolean result) {
                if (!result) {
                    mOutgoingVideoId = -1;
                    showToastOnUiThread(R.string.c_videoshare_unable_to_send);
                }
            }
        }, COMLibApp.uri().builder(PhoneNumberUtilsWrapper.stripNumber(user)).build());
        // Unlike ACTION_VS_START, the activity opens without waiting for the start result; a
        // failure only resets the id and shows a toast.
        startActivity(new Intent(getContext(), VideoShareActivity.class)
                .putExtra("extra_user", user)
                .putExtra("extra_videoshare_id", mOutgoingVideoId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Maps the overlay state and the two ids to a renderer layout. With the camera overlay on, an
     * incoming share gives LAYOUT_MAIN and anything else gives LAYOUT_PREVIEW. With it off, both
     * ids give LAYOUT_BOTH, incoming only gives LAYOUT_MAIN, outgoing only gives LAYOUT_PREVIEW,
     * and neither leaves the layout unchanged.
     */
    private void setRightVSLayout() {
        if (mRcsService.getOverlayManager().isCameraOverlayOn()) {
            if (mIncomingVideoId != -1) {
                VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_MAIN);
            } else {
                VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_PREVIEW);
            }
        } else {
            if (mIncomingVideoId != -1) {
                if (mOutgoingVideoId != -1) {
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH);
                } else {
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_MAIN);
                }
            } else {
                if (mOutgoingVideoId != -1) {
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_PREVIEW);
                }
            }
        }
    }

    /**
     * Removes the camera view, then terminates and clears each direction with a real id.
     * Termination errors are swallowed so the id is still reset to -1.
     */
    public void closeVideos(){
        mRcsService.getOverlayManager().removeCameraView();

        if (mIncomingVideoId != -1 && mIncomingVideoId != VIDEO_CONNECTING_ID) {
            try{
                COMLibApp.comLibInstance().apis().videoShare().terminateVideoShare(mIncomingVideoId);
            }
            catch (Throwable t){

            }
            mIncomingVideoId = -1;
        }
        // A VIDEO_CONNECTING_ID outgoing id is left as it is, so isVideoSessionUp stays true until
        // the pending start resolves.
        if (mOutgoingVideoId != -1 && mOutgoingVideoId != VIDEO_CONNECTING_ID) {
            try{
                COMLibApp.comLibInstance().apis().videoShare().terminateVideoShare(mOutgoingVideoId);
            }
            catch (Throwable t){

            }
            mOutgoingVideoId = -1;
        }
    }

    private void refreshVideoShareEnabledOn3G(SharedPreferences sp) {
        // Falls back to mIsVideoShareEnabledOn3GDefault when the user has never set the
        // preference.
        mIsVideoShareEnabledOn3G = sp.getBoolean("SETTINGS_CALL_VIDEOCALL_DATA", mIsVideoShareEnabledOn3GDefault);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // A null key is treated like a change to the 3G key and also triggers a reload.
        if (key == null || "SETTINGS_CALL_VIDEOCALL_DATA".equals(key)) {
            refreshVideoShareEnabledOn3G(sp);
        }
    }

    /**
     * Recomputes the 3G default from client settings, then re-reads the preference with that
     * default; it runs from subscribe and can be called again when settings change.
     */
    public void refreshCaps() {
        try {
            // If reading the setting throws, the error is logged and the previous default is kept.
            mIsVideoShareEnabledOn3GDefault = Utility.getClientSettingsParam("settings/features/videoShareOver3gEnabled") == 1;
        } catch (Throwable e) {
            Logger.d(LOGTAG, "Cannot check configuration values at this time", e);
        }

        refreshVideoShareEnabledOn3G(mSharedPrefs);
    }

    /**
     * Also true for a pending start, VIDEO_CONNECTING_ID.
     */
    public boolean hasValidOutgoingVideoShare() {
        return mOutgoingVideoId != -1;
    }

    /**
     * Does not check mIncomingVSActivityUp; only whether an incoming id is recorded.
     */
    public boolean hasValidIncomingVideoShare() {
        return mIncomingVideoId != -1;
    }
}
