/*
 * Runs a long-lived background service that follows the phone's call lifecycle and drives the
 * in-call RCS features: the overlay window and icon, call composer data, video share, missed-call
 * notifications, icon badges and analytics events. Local broadcasts for call start, pick, end and
 * unanswered events reach mPhoneServiceBroadcastReceiver. It formats numbers to E.164, keeps the
 * current in-call user in shared fields, and at call end updates the call log and runs the
 * call-ended actions. Stack listeners are registered only after RCS stack setup completes and the
 * SIM manager reports ENABLED with network and feature allowed; any other state removes them. When
 * a call with a second party appears during an ongoing call, panic mode starts: it closes the
 * per-call features and replaces the current user until the call count drops.
 */
package com.ixvoza.callplus.communication;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.ixvoza.callplus.OverlayManager;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.external.ExternalInCallEventsManager;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.callplus.notifications.CallPlusNotifications;
import com.ixvoza.callplus.notifications.MissedCallNotifications;
import com.ixvoza.callplus.notifications.NotificationsHelper;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.EnableOverlayPopupActivity;
import com.ixvoza.callplus.phone.activity.TutorialActivity;
import com.ixvoza.callplus.phone.activity.UnansweredPopupActivity;
import com.ixvoza.callplus.phone.activity.VideoShareActivity;
import com.ixvoza.callplus.phone.service.NotificationService;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.shortcutbadger.IconBadgeHelper;
import com.ixvoza.callplus.smapi.EventCall;
import com.ixvoza.callplus.smapi.EventInCallShareMenuDisplayed;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.CapabilitiesUtils;
import com.ixvoza.callplus.utils.CheckCallPlusCaps;
import com.ixvoza.callplus.utils.ConnectionUtils;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.StackAndRcsState;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.listeners.CallComposerEventListener;
import com.ixvoza.callplus.utils.listeners.VideoShareChangedStateEventListener;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.CallComposerEventReceiver;
import com.ixvoza.callplus.utils.stack.HistoryAPIUtils;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.stack.UnansweredEventReceiver;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.stack.VideoShareEventReceiver;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.clientsettings.ClientSettingsChangedEventCallback;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.ixvoza.common_library.messageplus.call.InCallHistoryMonitor;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.api.SIMManagerAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.api.SessionAPI;
import com.dortatra.wcl.util.KitKatHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The service itself is the subscriber for stack config, SIM state, file transfer, session
 * registration, connectivity helper and client settings callbacks, so every subscribe and
 * unsubscribe call passes this.
 */
public class RCSService extends Service implements ConfigAPI.ConfigChangedEventCallback, SIMManagerAPI.StateChangedEventCallback, GenericFileTransferAPI.StateChangedCallback, SharedPreferences.OnSharedPreferenceChangeListener, GenericFileTransferAPI.ProgressCallback, RCSConnectionStateHelper.ConnectivityStatusChangeCallback, SessionAPI.EventRegistrationCallback,
                                                                                               ClientSettingsChangedEventCallback {
  private static final String LOGTAG = RCSService.class.getName();
  public static final String ACTION_SHOW_OVERLAY_ICON = "ACTION_SHOW_OVERLAY_ICON";
  public static final String ACTION_REMOVE_OVERLAY_ICON = "ACTION_REMOVE_OVERLAY_ICON";
  public static final String ACTION_HIDE_OVERLAY_ICON = "ACTION_HIDE_OVERLAY_ICON";
  public static final String ACTION_OPEN_IN_CALL_SHARING = "ACTION_OPEN_IN_CALL_SHARING";
  public static final String ACTION_REQUEST_UPDATE_IN_CALL_SHARING_BADGE = "ACTION_REQUEST_UPDATE_IN_CALL_SHARING_BADGE";
  public static final String ACTION_SHOW_END_CALL_TUTORIAL = "ACTION_SHOW_END_CALL_TUTORIAL";
  public static final String ACTION_SHOW_END_CALL_POPUP = "ACTION_SHOW_END_CALL_POPUP";
  public static final String ACTION_SHOW_OVERLAY_ON_PAUSE = "ACTION_SHOW_OVERLAY_ON_PAUSE";
  public static final String SHOW_ICON_ON_PAUSE = "SHOW_ICON_ON_PAUSE";
  public static final String ACTION_SHOW_IN_CALL_NOTIFICATION = "ACTION_SHOW_IN_CALL_NOTIFICATION";
  public static final String ACTION_VS_REOPEN_VIDEO_SHARE = "ACTION_VS_REOPEN_VIDEO_SHARE";
  public static final String ACTION_VS_TOGGLE_MIC = "ACTION_VS_TOGGLE_MIC";
  public static final String ACTION_VS_TOGGLE_SPEAKER = "ACTION_VS_TOGGLE_SPEAKER";
  public static final String EXTRA_CARDS = "extra_cards";
  public static final String EXTRA_VIDEO_ID = "extra_video_id";
  public static final String ACTION_SPEAKER_CHANGED = "RCSSERVICE.ACTION_SPEAKER_CHANGED";
  public static final String ACTION_MIC_CHANGED = "ACTION_MIC_CHANGED";
  public static final String EXTRA_USER = "extra_user";
  public static final String PANIC_MODE_ACTION = "ACTION_PANIC_MODE";
  /**
   * Assigned to mCurrentInCallUser when panic mode starts, so lookups keyed on the current user no
   * longer match either real party of the calls.
   */
  public static final String PANIC_MODE_FAKE_USER = "012345678901234567890123456789";
  public static final String ACTION_DATA_CONNECTION_STATE_CHANGED = "ACTION_DATA_CONNECTION_STATE_CHANGED";
  public static final String EXTRA_LAUNCH_VS_ACTIVITY = "EXTRA_LAUNCH_VS_ACTIVITY";
  public static final String EVENT_INCOMING_CALL_END = "EVENT_INCOMING_CALL_END";
  public static final String EVENT_INCOMING_CALL_PICKED = "EVENT_INCOMING_CALL_PICKED";
  public static final String EVENT_INCOMING_CALL_START = "EVENT_INCOMING_CALL_START";
  public static final String EVENT_OUTGOING_CALL_END = "EVENT_OUTGOING_CALL_END";
  public static final String EVENT_OUTGOING_CALL_PICKED = "EVENT_OUTGOING_CALL_PICKED";
  public static final String EVENT_OUTGOING_CALL_START = "EVENT_OUTGOING_CALL_START";
  public static final String EVENT_UNANSWERED_CALL = "EVENT_UNANSWERED_CALL";
  /**
   * These three extras come with call end broadcasts and are read in
   * mPhoneServiceBroadcastReceiver only to be passed to manageCallEnd.
   */
  public static final String EXTRA_LAST_MAN_STANDING_INCOMING = "EXTRA_LAST_MAN_STANDING_INCOMING";
  public static final String EXTRA_LAST_MAN_STANDING_NUMBER = "EXTRA_LAST_MAN_STANDING_NUMBER";
  public static final String EXTRA_REMAINING_USERS_COUNT = "EXTRA_REMAINING_USERS_COUNT";
  /**
   * Configuration path read in onConfigChangedEvent; its URI username becomes the configured own
   * number.
   */
  public static final String IMS_PHONECONTEXT_LIST_PUBLIC_USER_IDENTITY = "/application/phonecontext_list/public_user_identity";
  /**
   * Kept so the exact subscriptions can be handed back to the stack on unsubscribe; the SIM state
   * one is created in onStackSetupCompleted, the config one in registerListeners.
   */
  private EventSubscription mStateChangeEventSubscription;
  private EventSubscription mConfingChangedEventSubscription;
  private AudioManager mAudioManager;
  private OverlayManager mOverlayManager;
  private boolean mIsIncomingCall;

  /**
   * Keyed by file transfer id; entries are removed when onStartCommand stops a transfer and
   * cleared in onDestroy.
   */
  private HashMap<Integer,Notification> notificationQueue;
  /**
   * One-shot timer that removes the outgoing-call overlay after 5 s; null whenever no timer is
   * running.
   */
  private CountDownTimer mOverlayCountdownTimer;

  private BroadcastReceiver mMicActionReceiver;
  private BroadcastReceiver mSpeakerActionReceiver;
  private CallComposerEventReceiver mCallComposerEventReceiver;
  private UnansweredEventReceiver mUnansweredEventReceiver;
  private VideoShareEventReceiver mVideoShareEventReceiver;
  private BroadcastReceiver mCallComposerActionsReceiver;
  /**
   * Last result of ConnectionUtils.checkConnectionState, refreshed on system connectivity
   * broadcasts and on ACTION_DATA_CONNECTION_STATE_CHANGED.
   */
  private ConnectionUtils.NetworkConnectedType mNetworkConnectionState;
  private BroadcastReceiver mConnectivityBroadcastReceiver;
  /**
   * The generic helper answers cached capability lookups for any user, while the in-call helper is
   * pointed at the current party through setUserNumber at each call start and cleared at call end.
   */
  private RCSConnectionStateHelper mGenericRCSConnectionStateHelper;
  private RCSConnectionStateHelper mInCallRCSConnectionStateHelper;
  /**
   * E.164 form of the current call's other party; null between calls and PANIC_MODE_FAKE_USER
   * during panic mode.
   */
  private String mCurrentInCallUser;
  /**
   * The in-call user number as received in the call broadcast, before it is formatted to E.164.
   */
  private String mCurrentInCallOriginalUser;
  /**
   * Set when an incoming call is answered or an outgoing call starts, cleared in
   * performCallEndedActions; passed to the foreground notification.
   */
  private boolean mIsCallPicked;
  private SharedPreferences mPrefs;
  /**
   * Wall-clock start of the current call, used as the time base of the overlay icon.
   */
  private long mCurrentCallStartTime;
  /**
   * Set true at every call start that does not enter panic mode, and stays true until
   * setAutodownloadSnackbarSeen clears it.
   */
  private boolean mShowAutodownloadSnackbar;
  private BroadcastReceiver mOrientationChangeReceiver;
  /**
   * ACTION_CONFIGURATION_CHANGED fires for any configuration change, so the last orientation is
   * kept to react only when it really differs.
   */
  private int mLastOrientation;
  /**
   * Gate for ACTION_SHOW_OVERLAY_ICON received through mOverlayIconBroadcastReceiver: the icon is
   * re-added only while this is true.
   */
  private boolean mShowIconOnPause;
  /**
   * Soft references keep registering components from being held alive by the service; every access
   * synchronizes on the list itself.
   */
  private final LinkedList<SoftReference<OnCallEndListener>> mCallEndListeners = new LinkedList<>();
  /**
   * Subscribed when an incoming call is picked or an outgoing call starts, and unsubscribed in
   * performCallEndedActions.
   */
  InCallHistoryMonitor inCallHistoryMonitor;

  public boolean getShowIconOnPause() {
    return mShowIconOnPause;
  }

  public void setShowIconOnPause(boolean showIconOnPause) {
    mShowIconOnPause = showIconOnPause;
  }

  @Override
  public void onConfigurationChangedEvent() {
    // Each stack configuration change refreshes the video share capabilities and rebuilds the
    // device whitelist and blacklist rules.
    Logger.d(LOGTAG, "----> onConfigurationChangedEvent!");
    mVideoShareEventReceiver.refreshCaps();
    ICPlusInitImpl.getDeviceCapsUtils().initWhitelistAndBlacklistRule(getApplicationContext());
  }

  /**
   * True from every new non-panic call start until a caller marks the snackbar as seen.
   */
  public boolean showAutodownloadSnackbar() {
    return mShowAutodownloadSnackbar;
  }

  public void setAutodownloadSnackbarSeen() {
    mShowAutodownloadSnackbar = false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Private preferences holding the SMAPI call type, start time and composer-used flag written
    // during a call and read back at its end.
    mPrefs = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);

    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    // The notification listener service is only started from API 18, where notification listeners
    // exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      Logger.d(LOGTAG, "Starts the Notification Service");
      Intent intentService = new Intent(getApplicationContext(), NotificationService.class);
      getApplicationContext().startService(intentService);
    }
    // Both helpers report back through onConnectivityStatusChanged; they are created and set up
    // here but only resumed in registerListeners.
    mGenericRCSConnectionStateHelper = new RCSConnectionStateHelper(LOGTAG + ".generic", this, true, this);
    mGenericRCSConnectionStateHelper.onCreate();
    mInCallRCSConnectionStateHelper = new RCSConnectionStateHelper(LOGTAG + ".service", this, false, this);
    mInCallRCSConnectionStateHelper.setCapsCheckForcedRefresh(false);
    mInCallRCSConnectionStateHelper.onCreate();
    mCallComposerEventReceiver = new CallComposerEventReceiver(this);
    mUnansweredEventReceiver = new UnansweredEventReceiver(this);
    mVideoShareEventReceiver = new VideoShareEventReceiver(this);

    // Baseline for the orientation receiver below, taken before the receiver is registered.
    mLastOrientation = getResources().getConfiguration().orientation;
    mOrientationChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int newOrientation = context.getResources().getConfiguration().orientation;
        if (newOrientation != mLastOrientation) {
          mLastOrientation = newOrientation;
          // The receiver is registered before mOverlayManager is created further down, so it may
          // run while the manager is still null.
          if (mOverlayManager != null)
            mOverlayManager.onOrientationChange(getApplicationContext());
        }
      }
    };
    registerReceiver(mOrientationChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

    // Call lifecycle events and badge requests arrive as local broadcasts within the app process.
    IntentFilter filter = new IntentFilter();
    filter.addAction(EVENT_INCOMING_CALL_END);
    filter.addAction(EVENT_INCOMING_CALL_PICKED);
    filter.addAction(EVENT_INCOMING_CALL_START);
    filter.addAction(EVENT_OUTGOING_CALL_END);
    filter.addAction(EVENT_OUTGOING_CALL_START);
    filter.addAction(EVENT_OUTGOING_CALL_PICKED);
    filter.addAction(EVENT_UNANSWERED_CALL);
    filter.addAction(ACTION_DATA_CONNECTION_STATE_CHANGED);
    filter.addAction(ACTION_REQUEST_UPDATE_IN_CALL_SHARING_BADGE);
    LocalBroadcastManager.getInstance(this)
                         .registerReceiver(mPhoneServiceBroadcastReceiver, filter);

    // Overlay icon, tutorial, popup and notification requests are routed to
    // mOverlayIconBroadcastReceiver.
    filter = new IntentFilter();
    filter.addAction(ACTION_REMOVE_OVERLAY_ICON);
    filter.addAction(ACTION_HIDE_OVERLAY_ICON);
    filter.addAction(ACTION_OPEN_IN_CALL_SHARING);
    filter.addAction(ACTION_SHOW_OVERLAY_ICON);
    filter.addAction(ACTION_SHOW_END_CALL_TUTORIAL);
    filter.addAction(ACTION_SHOW_END_CALL_POPUP);
    filter.addAction(ACTION_SHOW_OVERLAY_ON_PAUSE);
    filter.addAction(ACTION_SHOW_IN_CALL_NOTIFICATION);
    LocalBroadcastManager.getInstance(this)
                         .registerReceiver(mOverlayIconBroadcastReceiver, filter);

    mOverlayManager = new OverlayManager(this);

    // Any connectivity change re-runs initialize, because network allowance decides whether
    // listeners stay registered, then refreshes the cached connection state and the video share
    // UI.
    mConnectivityBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        initialize();
        mNetworkConnectionState = ConnectionUtils.checkConnectionState(getApplicationContext());
        VideoShareChangedStateEventListener.sendRefresh(null);
      }
    };

    // Registering and then calling the listener with a null key runs initialize once right now,
    // since onSharedPreferenceChanged ignores the key.
    SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
    sp.registerOnSharedPreferenceChangeListener(this);
    onSharedPreferenceChanged(sp, null);
    registerReceiver(mConnectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    mNetworkConnectionState = ConnectionUtils.checkConnectionState(getApplicationContext());

    // When the stack is ready the SIM subscription starts at once; otherwise a setup callback
    // waits, unsubscribes itself and clears mStackSetupCallback so onDestroy does not unsubscribe
    // it again.
    if (StackUtils.isStackSetupCompleted()) {
      onStackSetupCompleted();
    } else {
      Logger.d(LOGTAG, "Stack setup not yet completed. Subscribing to the Callback");
      final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
      final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
      mMPLusApi.subscribeCOMLibSetupState(mStackSetupCallback = new COMLibImpl.ICOMBLibInitializationCallback() {
        @Override
        public void onCOMLibSetupComplete() {
          Logger.d(LOGTAG, "Stack setup complete!");
          mMPLusApi.unsubscribeCOMLibSetupState(this);
          mStackSetupCallback = null;
          onStackSetupCompleted();
        }
      });
    }

    notificationQueue = new HashMap<>();
    // Handles composer refresh, composer image download and capability requests sent by in-call
    // screens.
    mCallComposerActionsReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Logger.d(LOGTAG, "Composer " + intent.getAction() + " intent received");
        if ("call_composer_refresh".equals(intent.getAction())) {
          mCallComposerEventReceiver.sendUpdatedComposerData();
        } else if ("call_composer_image_downlod".equals(intent.getAction())) {
          // The image download needs composer info with a file id for the current user; the
          // download listener is subscribed before the stack is told to accept the transfer.
          CallComposerInfo currentUserHelper = mCallComposerEventReceiver.getCallComposerInfo(mCurrentInCallUser);
          if (currentUserHelper != null && currentUserHelper.fileInfo != null && currentUserHelper.fileInfo.fileId != null) {
            mCallComposerEventReceiver.subscribeComposerImageDownloadListener(currentUserHelper);
            COMLibApp.comLibInstance()
                     .apis()
                     .genericFileTransfer()
                     .accept(currentUserHelper.fileInfo.fileId);
            Logger.d(LOGTAG, "Composer picture: download triggered fo image: " + currentUserHelper.fileInfo);
          } else {
            Logger.d(LOGTAG, "Composer picture: currentUserHelper is null. Cannot trigger the image download");
          }
        } else if ("capabilities_request".equals(intent.getAction())) {
          // Capability requests with no user are dropped; otherwise the user's state is looked up
          // and broadcast through sendCapabilities.
          String user = intent.getStringExtra("user");
          if (!TextUtils.isEmpty(user)) {
            StackAndRcsState state = getStackAndRcsState(user);
            sendCapabilities(state);
          }
        }
      }
    };

    filter = new IntentFilter();
    filter.addAction("call_composer_refresh");
    filter.addAction("call_composer_image_downlod");
    filter.addAction("capabilities_request");
    LocalBroadcastManager.getInstance(this)
                         .registerReceiver(mCallComposerActionsReceiver, filter);

    // The mic and speaker receivers flip the current audio state, so each broadcast toggles rather
    // than sets a value.
    mMicActionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        toggleMic();
      }
    };
    filter = new IntentFilter();
    filter.addAction(ACTION_VS_TOGGLE_MIC);
    LocalBroadcastManager.getInstance(this)
                         .registerReceiver(mMicActionReceiver, filter);

    mSpeakerActionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        toggleSpeaker();
      }
    };
    filter = new IntentFilter();
    filter.addAction(ACTION_VS_TOGGLE_SPEAKER);
    LocalBroadcastManager.getInstance(this)
                         .registerReceiver(mSpeakerActionReceiver, filter);

    // Started last in onCreate and stopped first in onDestroy.
    externalInCallEventsManager = new ExternalInCallEventsManager(this);
    externalInCallEventsManager.start();
  }

  /**
   * Subscribes to SIM manager state changes, then applies the current state at once with a null
   * reason, so registration does not wait for the next change.
   */
  private void onStackSetupCompleted() {
    mStateChangeEventSubscription = COMLibApp.comLibInstance()
                                             .apis()
                                             .simManager()
                                             .subscribeStateChangedEvent(this);
    onStateChanged(COMLibApp.comLibInstance()
                            .apis()
                            .simManager()
                            .getState(), null);

    // initialize re-checks network allowance and the feature flag on top of the state handling
    // above.
    initialize();
  }

  /**
   * Does nothing until stack setup has completed; then it acts only on the current SIM state,
   * which makes it safe to call from preference and connectivity changes at any time.
   */
  public void initialize() {
    if (StackUtils.isStackSetupCompleted()) {
      SIMManagerDefinitions.State state = COMLibApp.comLibInstance()
                                                   .apis()
                                                   .simManager()
                                                   .getState();
      switch (state) {
        case ENABLED:
          // ENABLED with network and feature allowed registers listeners through onStateChanged;
          // ENABLED without them removes listeners.
          if (TelephonyUtils.isNetworkAllowed(this) && Utility.isCallPlusFeatureEnabled(getApplicationContext())) {
            onStateChanged(state, null);
          } else {
            unregisterListeners();
          }
          break;

        // CONFIGURING reaches the default branch of onStateChanged, which unregisters the
        // listeners.
        case CONFIGURING:
          Logger.d(LOGTAG, "Initialize called but state = " + state.name());
          onStateChanged(state, null);
          break;
        // Other states are handled only when the SIM state subscription reports them to
        // onStateChanged.
        default:
          Logger.d(LOGTAG, "Initialize called and state = " + state.name() + ", start init");
          break;
      }
    } else {
      Logger.d(LOGTAG, "Initialize called but Stack setup is not yet completed");
    }
  }

  /**
   * Synchronized and guarded by isListenerRegistered, so repeated calls subscribe only once; the
   * web access refresh at the end is sent on every call.
   */
  private synchronized void registerListeners() {
    if (!isListenerRegistered) {
      Logger.d(LOGTAG, "Registering listeners");
      mGenericRCSConnectionStateHelper.onResume();
      mInCallRCSConnectionStateHelper.onResume();

      mConfingChangedEventSubscription = COMLibApp.comLibInstance()
                                                  .apis()
                                                  .config()
                                                  .subscribeConfigChangedEvent(this);
      mVideoShareEventReceiver.subscribe();
      // Video share stays off until the loaded configuration reports vsauth above zero in
      // onConfigChangedEvent.
      ICPlusInitImpl.setVideoShareEnabled(false);
      // The loaded configuration is handed to CallbackManager.runCallback and applied as a local
      // change through the same handler used for later config events.
      COMLibApp.comLibInstance()
               .apis()
               .config()
               .loadConfig(new ConfigAPI.ConfigLoadedCallback() {
                 @Override
                 public void onConfigLoaded(final Configuration config) {
                   CallbackManager.runCallback(new Runnable() {
                     @Override
                     public void run() {
                       onConfigChangedEvent(config, true);
                     }
                   });
                 }
               });

      mCallComposerEventReceiver.subscribe();
      mUnansweredEventReceiver.subscribe();
      COMLibApp.comLibInstance()
               .apis()
               .genericFileTransfer()
               .subscribeProgressEvent(this);

      Utility.getClientSettingsAPI()
             .subscribeClientSettingsChangedEvent(this);

      COMLibApp.comLibInstance()
               .apis()
               .session()
               .subscribeRegistrationEvent(this);

      // Set only after every subscription above, and read only inside the synchronized register
      // and unregister methods.
      isListenerRegistered = true;
    }
    refreshWebAccessEntryPoint();
  }

  /**
   * Undoes registerListeners under the same lock and flag; video share is switched off and the
   * connection helpers are paused last.
   */
  private synchronized void unregisterListeners() {
    if (isListenerRegistered) {
      Logger.d(LOGTAG, "Unregistering listeners");
      mUnansweredEventReceiver.unsubscribe();
      mCallComposerEventReceiver.unsubscribe();

      // The config subscription is only created by registerListeners, so it can still be null
      // here.
      if (mConfingChangedEventSubscription != null)
        COMLibApp.comLibInstance()
                 .apis()
                 .config()
                 .unsubscribe(mConfingChangedEventSubscription);

      mVideoShareEventReceiver.unsubscribe();
      ICPlusInitImpl.setVideoShareEnabled(false);
      COMLibApp.comLibInstance()
               .apis()
               .genericFileTransfer()
               .unsubscribeProgressEvent(this);

      Utility.getClientSettingsAPI()
             .unsubscribeClientSettingsChangedEvent(this);

      COMLibApp.comLibInstance()
               .apis()
               .session()
               .unsubscribeRegistrationEvent(this);

      mGenericRCSConnectionStateHelper.onPause();
      mInCallRCSConnectionStateHelper.onPause();
      isListenerRegistered = false;
    }
    refreshWebAccessEntryPoint();
  }

  /**
   * True between a successful registerListeners and the matching unregisterListeners.
   */
  private boolean isListenerRegistered = false;

  private ExternalInCallEventsManager externalInCallEventsManager;

  /**
   * Non-null only while onCreate is still waiting for the stack setup callback.
   */
  private COMLibImpl.ICOMBLibInitializationCallback mStackSetupCallback;

  @Override
  public void onDestroy() {
    super.onDestroy();

    //Stop registration of InCall Events
    externalInCallEventsManager.stop();

    // Every local receiver registered in onCreate is removed here, before the stack listeners and
    // overlays are torn down.
    LocalBroadcastManager.getInstance(this)
                         .unregisterReceiver(mCallComposerActionsReceiver);
    LocalBroadcastManager.getInstance(this)
                         .unregisterReceiver(mSpeakerActionReceiver);
    LocalBroadcastManager.getInstance(this)
                         .unregisterReceiver(mMicActionReceiver);
    LocalBroadcastManager.getInstance(this)
                         .unregisterReceiver(mPhoneServiceBroadcastReceiver);
    LocalBroadcastManager.getInstance(this)
                         .unregisterReceiver(mOverlayIconBroadcastReceiver);

    // Stack listeners are removed before the overlay views, the file transfer notifications map
    // and the system receivers.
    unregisterListeners();
    notificationQueue.clear();
    mOverlayManager.removeOverlayView();
    mOverlayManager.removeCameraView();
    mOverlayManager.removeOverlayIconView();
    unregisterReceiver(mConnectivityBroadcastReceiver);
    unregisterReceiver(mOrientationChangeReceiver);
    SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
    sp.unregisterOnSharedPreferenceChangeListener(this);
    // Null when stack setup never completed during this service's life, since the SIM subscription
    // is only made in onStackSetupCompleted.
    if (mStateChangeEventSubscription != null)
      COMLibApp.comLibInstance()
               .apis()
               .simManager()
               .unsubscribe(mStateChangeEventSubscription);
    if (mStackSetupCallback != null)
      COMLibImpl.getMPlusCommonApp()
                .getAppAPIInterface()
                .unsubscribeCOMLibSetupState(mStackSetupCallback);
  }

  /**
   * Each bind gets a new LocalBinder; clients call getService on it for direct access to this
   * instance.
   */
  public IBinder onBind(Intent arg0) {
    return new LocalBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        // Adds the overlay icon for the current in-call user; sent by this service itself when a
        // call is picked or six seconds after an outgoing call starts.
        if (ACTION_SHOW_OVERLAY_ICON.equals(action)) {
          showIncallIcon(mCurrentInCallUser);
        } else if (ACTION_VS_REOPEN_VIDEO_SHARE.equals(action)) {
          Logger.d(LOGTAG, "ACTION_VS_REOPEN_VIDEO_SHARE");
          // Reopening video share first stops the icon from coming back on pause, then starts the
          // activity in a fresh task with the outgoing video id.
          setShowIconOnPause(false);
          startActivity(new Intent(getApplicationContext(), VideoShareActivity.class)
                            .putExtra("extra_user", mCurrentInCallUser)
                            .putExtra("extra_videoshare_id", mVideoShareEventReceiver.mOutgoingVideoId)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                          Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
      }
      // A stop request carries a positive file transfer id; the default of -1 and zero are
      // ignored, otherwise the transfer is terminated, its notification cancelled and its map
      // entry dropped.
      int ftIdToStop = intent.getIntExtra("NOTIFICATION_STOP_FILE_TRANSFER", -1);
      if (ftIdToStop > 0) {
        COMLibApp.comLibInstance()
                 .apis()
                 .genericFileTransfer()
                 .terminate(ftIdToStop);
        NotificationsHelper.cancelNotification(getApplicationContext(), ftIdToStop);
        notificationQueue.remove(ftIdToStop);
      }
    }
    // Runs for every start command, including a null intent from a restart.
    mVideoShareEventReceiver.refreshCaps();
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Decides whether to offer adding a reason after an unanswered outgoing call, first by platform
   * and default-app checks, then by user settings and the number.
   */
  private boolean shouldShowUnansweredPopup(Context context) {
    final boolean shouldShowUnansweredPopup;
    // Before Android N another enabled RCS client blocks the popup; otherwise being default dialer
    // or having a REGISTERED session allows it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
      final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
      if (mMPLusApi.isAnotherRcsClientEnabled(context)) {
        Logger.v(LOGTAG, "Not showing unanswered popup (android pre-N and another RCS Client enabled");
        shouldShowUnansweredPopup = false;
      } else if (PhoneCapabilitiesUtils.getInstance(this)
                                       .amItheDefaultDialer(this)
                     || RCSConnectionStateHelper.getSessionState() == RCSConnectionStateHelper.SessionState.REGISTERED) {
        Logger.v(LOGTAG, "Showing unanswered popup (android pre-N and no other RCS Client enabled)");
        shouldShowUnansweredPopup = true;
      } else {
        Logger.v(LOGTAG, "NOT Showing unanswered popup (no default phone app and no RCS enabled)");
        shouldShowUnansweredPopup = false;
      }
    } else {
      // From Android N the app must also be the default SMS app, and then needs the default dialer
      // role or a REGISTERED session.
      if (KitKatHelper.isDefaultSmsApp(context)) {
        if (PhoneCapabilitiesUtils.getInstance(this)
                                  .amItheDefaultDialer(this)
            || RCSConnectionStateHelper.getSessionState() == RCSConnectionStateHelper.SessionState.REGISTERED) {
          Logger.v(LOGTAG, "Showing unanswered popup (android N or newer and default SMS app");
          shouldShowUnansweredPopup = true;
        } else {
          Logger.v(LOGTAG, "NOT Showing unanswered popup (no default phone app and no RCS enabled)");
          shouldShowUnansweredPopup = false;
        }
      } else {
        Logger.v(LOGTAG, "Not showing unanswered popup (android N or newer and not default SMS app");
        shouldShowUnansweredPopup = false;
      }
    }

    // Example: before N, with no other RCS client and a REGISTERED session, the platform check
    // passes, but a landline mCurrentInCallUser still makes the result false. The setting defaults
    // to enabled when never stored.
    boolean isAddCallReasonEnabled = mPrefs.getBoolean("SETTINGS_CALL_ADD_A_REASON", true);
    boolean hasCurrentUserSMSRestriction = Utility.hasCurrentUserSMSRestriction(context);
    boolean isEmptyOrLandLine = PhoneNumberUtilsWrapper.isEmptyOrLandline(context, mCurrentInCallUser, false);
    return shouldShowUnansweredPopup && isAddCallReasonEnabled && !isEmptyOrLandLine && !hasCurrentUserSMSRestriction;
  }

  /**
   * Runnable scheduled two seconds after an incoming call ends, which raises missed-call
   * notifications, sets the launcher badge and sends an analytics event for the newest missed
   * call.
   */
  private class UnansweredCallNotificationVersionControl implements Runnable {
    private String user;

    public UnansweredCallNotificationVersionControl(String user) {
      this.user = user;
    }

    @Override
    public void run() {
      // A last-seen time of zero or less skips the query, leaving the cursor null so only
      // closeCursor runs.
      long lastSeen = DBUtils.getLastSeen(getApplicationContext());
      if (lastSeen > 0) {
        Date date = new Date(lastSeen);
        Logger.d(LOGTAG, "Notification counter -> last seen:"+date.toString()+" lastSeen millins: "+lastSeen);
      } else {
        Logger.d(LOGTAG, "Notification counter -> last seen not initialized");
      }

      String[] PROJECTION = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE};
      Cursor callLogCursor = null;
      if (lastSeen > 0) {
        try {
          // Reads missed calls from the last-seen time onwards, newest first; a SecurityException
          // leaves the cursor null and the whole runnable does nothing.
          callLogCursor = getApplicationContext().getContentResolver()
                                                 .query(CallLog.Calls.CONTENT_URI,
                                                        PROJECTION,
                                                        CallLog.Calls.DATE + " >= ? AND "
                                                            + CallLog.Calls.TYPE + " = "
                                                            + CallLog.Calls.MISSED_TYPE,
                                                        new String[]{String.valueOf(lastSeen)},
                                                        CallLog.Calls._ID + " DESC");
        } catch (SecurityException ignore) {
        }
      }
      if (callLogCursor != null && callLogCursor.moveToFirst()) {

        //Missed Call Notifications to tray bar
        int callTypeIndex = callLogCursor.getColumnIndex(CallLog.Calls.TYPE);
        // The type is read from the newest row; the query already restricts rows to missed calls.
        int callType = callLogCursor.getInt(callTypeIndex);

        if (callType == CallLog.Calls.MISSED_TYPE) {
          // Notifications are only posted when the app is default dialer or has notification
          // access, but the badge below is set either way.
          if (Utility.weAreDefaultDialerOrEnabledToAccessAtNotifications(getApplicationContext())) {
            Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>>
                notificationCounters = DBUtils.getMissedCallsNotificationCounters(getApplicationContext(),
                                                                                  callLogCursor);
            // The first three entries of the counter list are read as total, important and room
            // counts.
            int callCount = notificationCounters.first.get(0);
            int importantCount = notificationCounters.first.get(1);
            int roomCount = notificationCounters.first.get(2);

            Logger.d(LOGTAG, "Call count: " + callCount);
            Notification notification;
            // Example: three missed calls since last seen give callCount 3 and one group
            // notification with the counts; a single call gives a notification for this runnable's
            // user with its display name.
            if (callCount > 1) {
              notification = MissedCallNotifications.createGroupNotification(getApplicationContext(),
                                                                             callCount,
                                                                             importantCount,
                                                                             roomCount,
                                                                             R.drawable.cp_icon_statusbar_missed_call,
                                                                             System.currentTimeMillis(),
                                                                             notificationCounters.second);
            } else {
              notification = MissedCallNotifications.createMissedCallNotification(getApplicationContext(),
                                                                                  user,
                                                                                  getDisplayName(user),
                                                                                  R.drawable.cp_icon_statusbar_missed_call,
                                                                                  System.currentTimeMillis());
            }
            NotificationsHelper.showNotification(getApplicationContext(),
                                                 65550,
                                                 notification);
          } else {
            Logger.d(LOGTAG,
                     "We aren't the default phone app and we don't have access to the Missed call Notifications");
          }
          // The badge shows the number of missed rows since last seen.
          int missedCallsCount = callLogCursor.getCount();
          IconBadgeHelper.set(getApplicationContext(), missedCallsCount);
        }

        // The analytics event uses the date and duration of the newest missed row and the current
        // video share counter.
        if (callLogCursor.moveToFirst()) {
          EventCall smapiEvent = new EventCall(getApplicationContext(), user);
          int dateIndex = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
          long startDate = callLogCursor.getLong(dateIndex);

          int durationColumnIndex = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);
          int duration = callLogCursor.getInt(durationColumnIndex);

          smapiEvent.setIncomingNoCallComposerParametersAndSend(duration,
                                                                startDate,
                                                                mVideoShareEventReceiver.getVideoShareCounter());
        }

      }
      DBUtils.closeCursor(callLogCursor);
    }
  }

  /**
   * Starts panic mode when a call for a different user arrives while another call is ongoing.
   *
   * @param newCallUser     incoming user or outgoing user
   * @param isIncomingCall  to avoid collision with {@code this.isIncomingCall}
   * @return true if panic mode was started
   */
  private boolean startPanicIfNeeded(String newCallUser, boolean isIncomingCall) {
    boolean panicMode = false;
    // Both numbers must be non-empty, and the new number is compared with the current one in both
    // E.164 and raw form, so a repeated broadcast for the same party in either form does not start
    // panic mode.
    if (!TextUtils.isEmpty(newCallUser) && !TextUtils.isEmpty(mCurrentInCallUser) &&
            !newCallUser.equals(mCurrentInCallUser) && !newCallUser.equals(mCurrentInCallOriginalUser)) {
      Logger.v(LOGTAG, "Panic mode starting, user " + newCallUser + " and current " +
          mCurrentInCallUser + " ("+mCurrentInCallOriginalUser+")") ;
      onPanicModeStart(newCallUser, isIncomingCall);
      panicMode = true;
    }
    return panicMode;
  }

  private boolean isCallComposerCapable(final String user) {
    final StackAndRcsState connectionState = getStackAndRcsState(user);
    // A missing state or missing capabilities count as not capable.
    final boolean isCallComposerCapable = connectionState != null &&
                                          connectionState.mCaps != null &&
                                          connectionState.mCaps.callComposer;
    Logger.v(LOGTAG, "User " + user + " is " + (isCallComposerCapable ? "" : "NOT ") + "call composer capable");
    return isCallComposerCapable;
  }
  /**
   * Chooses what a call end means for the remaining calls, using the counts and last-remaining
   * number sent with the end broadcast.
   */
  private void manageCallEnd(Context context,
                             String lastManStandingNumber,
                             boolean lastManStandingIncoming,
                             int remainingUsersCount) {
    Logger.d(LOGTAG, "PANIC MODE check: lastManStandingNumber[" + lastManStandingNumber + "] remainingUsersCount[" +
        remainingUsersCount + "]");
    if (PhoneCapabilitiesUtils.getInstance(context)
                              .amItheDefaultDialer(context)) {
      // As default dialer, a count below 2, including -1 when the extra was absent, ends the call
      // features; exactly 2 makes the last remaining number current again; larger counts change
      // nothing.
      if (remainingUsersCount < 2) {
        performCallEndedActions(true);
        onPanicModeEnd();
      } else if (remainingUsersCount == 2) {
        // The restored number is formatted with the remaining call's direction, stored with its
        // raw form, and the in-call helper is pointed at it again after panic mode ends.
        String user = PhoneNumberUtilsWrapper.formatNumberToE164(this, lastManStandingNumber, null, lastManStandingIncoming);
        mCurrentInCallUser = user;
        mIsIncomingCall = lastManStandingIncoming;
        mCurrentInCallOriginalUser = lastManStandingNumber;
        onPanicModeEnd();
        mInCallRCSConnectionStateHelper.setUserNumber(user, null, this, true, true);
      }
    } else {
      // Without the default dialer role every call end closes the call features and ends panic
      // mode.
      performCallEndedActions(true);
      onPanicModeEnd();
    }
  }
  /**
   * Same test as startPanicIfNeeded, limited to the default dialer and without side effects;
   * incoming call start uses it to leave the current user in place so the later pick can detect
   * panic mode.
   */
  private boolean checkCouldBePanicMode(String newCallUser) {
    return PhoneCapabilitiesUtils.getInstance(this)
                                 .amItheDefaultDialer(this)
           && !TextUtils.isEmpty(newCallUser)
           && !TextUtils.isEmpty(mCurrentInCallUser)
           && !newCallUser.equals(mCurrentInCallUser)
           && !newCallUser.equals(mCurrentInCallOriginalUser);
  }

  /**
   * Acts only when setPanicMode(true) returns true: checks capabilities for both parties, closes
   * videos, runs the call-ended actions, broadcasts PANIC_MODE_ACTION and replaces the current
   * user.
   */
  private void onPanicModeStart(String newCallUser, boolean isIncomingCall) {
    final ICPlusSettingsImpl settings = (ICPlusSettingsImpl) COMLibImpl.getCPlusCommonApp()
                                                                       .getAppSettingsInterface();
    if (settings.setPanicMode(true)) {
      Logger.d(LOGTAG, "PANIC MODE STARTED");
      new CheckCallPlusCaps(this, null, mCurrentInCallUser, null, true, isIncomingCall);
      new CheckCallPlusCaps(this, null, newCallUser, null, true, isIncomingCall);
      mVideoShareEventReceiver.closeVideos();
      performCallEndedActions(false);
      LocalBroadcastManager.getInstance(this)
                           .sendBroadcast(new Intent(PANIC_MODE_ACTION));
      mCurrentInCallUser = PANIC_MODE_FAKE_USER;
      mIsIncomingCall = false;
      // Without the default dialer role the foreground notification switches to its panic mode
      // form.
      if(!PhoneCapabilitiesUtils.getInstance(getApplicationContext()).amItheDefaultDialer(getApplicationContext())) {
        CallPlusNotifications.showForeGroundServicePanicModeNotification(getApplicationContext());
      }
    }
  }
  /**
   * Only logs when setPanicMode(false) returns true; the current user is not restored here,
   * manageCallEnd sets it before calling this.
   */
  private void onPanicModeEnd() {
    final ICPlusSettingsImpl settings = (ICPlusSettingsImpl) COMLibImpl.getCPlusCommonApp()
                                                                       .getAppSettingsInterface();
    if (settings.setPanicMode(false)) {
      Logger.d(LOGTAG,
               "PANIC MODE ENDED. Current user: " + mCurrentInCallUser + " isIncoming: " + mIsIncomingCall);
    }
  }
  /**
   * Clears all per-call state: overlays, picked flag, icon-on-pause flag, the in-call
   * notification, the SMAPI trigger key, the history monitor and both user fields, then notifies
   * end listeners.
   */
  private void performCallEndedActions(boolean triggerSmapi) {
    mOverlayManager.removeOverlayView();
    mOverlayManager.removeOverlayIconView();
    mOverlayManager.resetUser(null);
    mIsCallPicked = false;
    setShowIconOnPause(false);
    NotificationsHelper.cancelNotification(getApplicationContext(), 65546);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // This key lives in the default shared preferences, not in mPrefs.
    prefs.edit()
         .remove("SMAPI_CALL_TRIGGER")
         .commit();

    HistoryAPIUtils.unsubscribeInCallHistoryMonitor(inCallHistoryMonitor);

    mCurrentInCallUser = null;
    mCurrentInCallOriginalUser = null;
    // Each live listener is called once per call end and a throwing listener cannot stop the rest;
    // the list is then cleared, so listeners must register again for the next call.
    synchronized (mCallEndListeners) {
      for (SoftReference<OnCallEndListener> callEndListenerReference : mCallEndListeners) {
        OnCallEndListener callEndListener = callEndListenerReference.get();
        if (callEndListener != null) {
          try {
            callEndListener.onCallEnd();
          } catch (Throwable t /* avoid crashes */) {
          }
        }
      }
      mCallEndListeners.clear();
    }
  }

  /**
   * Cancelling and nulling the timer stops a pending onFinish from removing the overlay after the
   * call has ended.
   */
  private void stopOverlayCountdownTimer() {
    if (mOverlayCountdownTimer != null) {
      mOverlayCountdownTimer.cancel();
      mOverlayCountdownTimer = null;
    }
  }

  /**
   * Links composer rows saved for the call with the system call log entry and sends the outgoing
   * call analytics event.
   */
  private void updateCallLog(Context context,
                             final String originalUser,
                             final String normalizedUser,
                             final String callDirection) {
    // Stays -2 with zero date and duration when call log permission is missing or no call log row
    // matches.
    int callLogId = -2;
    long date = 0;
    int duration = 0;
    if (NewPermissionModelUtils.checkReadCallLogPermission(getApplicationContext())) {
      // The raw number is matched anywhere inside the stored number with LIKE, and the newest row
      // by id is taken.
      Cursor callLogCursor = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                                                                       null,
                                                                       CallLog.Calls.NUMBER + " LIKE ?",
                                                                       new String[]{"%" + originalUser + "%"},
                                                                       CallLog.Calls._ID + " DESC");

      if (callLogCursor != null && callLogCursor.moveToFirst()) {
        int idIndex = callLogCursor.getColumnIndex(CallLog.Calls._ID);
        callLogId = callLogCursor.getInt(idIndex);

        int dateIndex = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
        date = callLogCursor.getLong(dateIndex);

        int durationColumnIndex = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);
        duration = callLogCursor.getInt(durationColumnIndex);
      }
      DBUtils.closeCursor(callLogCursor);
    }
    // Call type written at call start, defaulting to "cs" when absent.
    String callType = mPrefs.getString("SMAPI_CALL_TYPE", "cs");

    String callSetup = callDirection.equals(EVENT_UNANSWERED_CALL) ? "no-answer" : "success";
    // Composer rows not yet linked to the call log carry call_log_id -1 and are matched by the
    // E.164 number.
    Cursor callplusLogCursor = context.getApplicationContext().getContentResolver().query(CallPlusProvider.CALLPLUS_URI,
                                                                             null,
                                                                             "contact_number = ? " +
                                                                                 "AND call_log_id = ? ",
                                                                             new String[]{normalizedUser, String.valueOf(-1)},
                                                                             null
    );

    // The composer flags come from the first pending row; with no pending row all four are false.
    final boolean hasSubject,hasLocation,hasImportance, hasPicture;
    if (callplusLogCursor.moveToFirst()) {

      int subjectIdx = callplusLogCursor.getColumnIndex("subject");
      String subject = callplusLogCursor.getString(subjectIdx);
      hasSubject = !TextUtils.isEmpty(subject);

      int latIdx = callplusLogCursor.getColumnIndex("location_latitude");
      int lonIdx = callplusLogCursor.getColumnIndex("location_longitude");
      double latitude = callplusLogCursor.getDouble(latIdx);
      double longitude = callplusLogCursor.getDouble(lonIdx);
      hasLocation = DBUtils.isValidLocation(latitude, longitude);

      int importanceIdx = callplusLogCursor.getColumnIndex("importance_level");
      int importance = callplusLogCursor.getInt(importanceIdx);
      hasImportance = importance > 0;

      int picturePathIdx = callplusLogCursor.getColumnIndex("picture_path");
      // A picture counts when either a stored path or an inline blob is present.
      if (!TextUtils.isEmpty(callplusLogCursor.getString(picturePathIdx))
                || callplusLogCursor.getBlob(callplusLogCursor.getColumnIndex("picture")) != null) {
        hasPicture = true;
      } else {
        hasPicture = false;
      }
    } else {
      hasSubject = hasLocation = hasImportance = hasPicture = false;
    }

    // The composer-used flag is read and then removed, so it only applies to this one call.
    boolean callComposerUsed = mPrefs.getBoolean("SMAPI_CALL_COMPOSER_USED", false);
    mPrefs.edit()
          .remove("SMAPI_CALL_COMPOSER_USED")
          .commit();
    // The event is built with the "outgoing" direction for both the call end and unanswered paths,
    // which differ only in callSetup.
    EventCall smapiEvent = new EventCall(getApplicationContext(), "outgoing", callType, callSetup,duration);
    smapiEvent.setCallComposerParameters(hasPicture,
                                         hasLocation,
                                         hasImportance,
                                         hasSubject,
                                         callComposerUsed);

    smapiEvent.setInCallSharingParametersAndSendAsync(normalizedUser, date, mVideoShareEventReceiver.getVideoShareCounter());

    DBUtils.closeCursor(callplusLogCursor);
    // Example: a call log hit with id 57 turns the pending rows for this number into rows with
    // call_log_id 57 and the call date; without a hit they get -2 and date 0.
    ContentValues cv = new ContentValues();
    cv.put("call_log_id", callLogId);
    cv.put("call_date", date);
    int count = getContentResolver().update(CallPlusProvider.CALLPLUS_URI,
                                            cv,
                                            "contact_number = ? " +
                                            "AND call_log_id = ? ",
                                            new String[]{normalizedUser, String.valueOf(-1)});
    Date date1=new Date(date);
    if (count > 0) {
      Logger.d(LOGTAG,
               "Update Row for user: " + normalizedUser+" count:"+count+" date: "+date1.toString());
    } else {
      Logger.e(LOGTAG,
               "Don't found a row for user: " + normalizedUser+" count:"+count+" date: "+date1.toString());
    }
    // Removes every row still at -1 for any number, so pending rows left by other numbers are
    // dropped here too.
    getContentResolver().delete(CallPlusProvider.CALLPLUS_URI,
                                "call_log_id = ? ",
                                new String[]{String.valueOf(-1)});
    // Notifies call log observers so views of the call log refresh.
    getApplicationContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);

  }
  public void createSyncAdapter() {
  }
  @Override
  public void onStateChanged(SIMManagerDefinitions.State state, SIMManagerDefinitions.Reason reason) {
    Logger.d(LOGTAG, "Service manager state changed to " + state.name());
    switch (state) {

      // ENABLED without network allowance or the feature enabled only logs and leaves listeners as
      // they are.
      case ENABLED:
        if (TelephonyUtils.isNetworkAllowed(this) && Utility.isCallPlusFeatureEnabled(getApplicationContext())) {
          Logger.d(LOGTAG, "RCS Stack enabled, initiliazing call composer and sync account");
          registerListeners();
          createSyncAdapter();
        } else {
          Logger.d(LOGTAG, "RCS Stack enabled, but wizard not complete or not a vodafone sim");
        }
        break;
      // Every other SIM state removes the listeners.
      default:
        unregisterListeners();
        break;
    }
  }
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Every preference change, for any key, re-evaluates registration.
    initialize();
  }
  @Override
  public void onEventRegistration(Session.SessionState sessionState,
                                  Session.SessionRegistrationError sessionRegistrationError,
                                  int reasonCause,
                                  int sipStatusCode) {
    Logger.d(LOGTAG, "onEventRegistration!!! state:" + sessionState+" sipStatusCode: "+sipStatusCode+" reasonCause: " +
        reasonCause +
        (sessionRegistrationError != null
                                      ? " error: " + sessionRegistrationError.name()
                                     : ""));
    // Refreshes the foreground notification only without the default dialer role, outside panic
    // mode, during a call and once registration is no longer pending.
    if(!PhoneCapabilitiesUtils.getInstance(getApplicationContext()).amItheDefaultDialer(getApplicationContext())
       && !ICPlusSettingsImpl.isInPanicMode()
       && ! TextUtils.isEmpty(getCurrentInCallUser())
       && sessionState!= Session.SessionState.REG_STATE_PENDING) {
      CallPlusNotifications.showForegroundServiceNotification(getApplicationContext(),
                                                              getCurrentInCallUser(),
                                                              PhoneNumberUtilsWrapper.isEmptyOrLandline(
                                                                  getApplicationContext(), getCurrentInCallUser(), isIncomingCall()),
                                                              false,
                                                              mIsCallPicked);
      Logger.d(LOGTAG,"onEventRegistration: updated the foreground notification! state:" + sessionState);
    }
    refreshWebAccessEntryPoint();
  }
  /**
   * Central handler of call lifecycle broadcasts; every branch formats the number itself and keeps
   * the current user fields consistent.
   */
  private BroadcastReceiver mPhoneServiceBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String user = intent.getStringExtra(EXTRA_USER);
      String lastManStandingNumber = intent.getStringExtra(EXTRA_LAST_MAN_STANDING_NUMBER);
      boolean lastManStandingIncoming = intent.getBooleanExtra(EXTRA_LAST_MAN_STANDING_INCOMING, false);
      // Defaults to -1 when the broadcast carries no count, which manageCallEnd treats as the last
      // call ending.
      int remainingUsersCount = intent.getIntExtra(EXTRA_REMAINING_USERS_COUNT, -1);
      Logger.d(LOGTAG, "Broadcast arrived with action[" + action + "] from user[" + user + "] remainingUsersCount[" + remainingUsersCount + "] lastManStandingNumber[" + lastManStandingNumber + "]");
      // The raw number is kept because the call log match and the popup use it, and the E.164 form
      // can differ.
      final String originalUser = user;
      // Becomes true when overlays are not supported, so the final foreground notification is
      // created instead of only updated.
      boolean createNotification = false;
      Logger.d(LOGTAG, "Broadcast arrived with action = " + action + " from user " + user);
      if (action != null) {
        if (EVENT_INCOMING_CALL_START.equals(action)) {

          if (!TextUtils.isEmpty(user))
            user = PhoneNumberUtilsWrapper.formatNumberToE164(RCSService.this, user, null, true);
          mVideoShareEventReceiver.resetVideoShareCounter();

          showDebugToast("Incoming call from user " + originalUser + " -> " + user);
          // Without the default dialer role panic mode is checked at ring time; as default dialer
          // it is checked when the call is picked.
          if (!PhoneCapabilitiesUtils.getInstance(context)
                                     .amItheDefaultDialer(context) && startPanicIfNeeded(user, true)) {
            Logger.v(LOGTAG, "Panic mode started, incoming call start and not default phone app");
          } else {
            mShowAutodownloadSnackbar = true;
            mInCallRCSConnectionStateHelper.setUserNumber(user, null, RCSService.this, false);
            // Example: as default dialer in a call with A while B rings, the current user stays A;
            // when B is picked, startPanicIfNeeded sees a different number and starts panic mode.
            if(! checkCouldBePanicMode(user)) {
              mCurrentInCallUser = user;
              mCurrentInCallOriginalUser = originalUser;
            }
            mIsIncomingCall = true;
            mIsCallPicked = false;
            mCurrentCallStartTime = System.currentTimeMillis();
            mVideoShareEventReceiver.closeVideos();
            //If we aren't the default phonecall app show OverlayWindow
            if (!PhoneCapabilitiesUtils.getInstance(context)
                                       .amItheDefaultDialer(context)) {
              //if user is null we have to remove it from the OverlayWindowView
              if (user == null) {
                Logger.d(LOGTAG, "No number in incoming call start broadcast???");
                mOverlayManager.resetUser(null);
              } else {
                mCallComposerEventReceiver.showIncomingOverlay(user);
              }
            }
          }
        } else if (EVENT_INCOMING_CALL_PICKED.equals(action)) {
          // The number is formatted without an empty check here, unlike the other branches.
          user = PhoneNumberUtilsWrapper.formatNumberToE164(RCSService.this, user, null, true);
          if (PhoneCapabilitiesUtils.getInstance(context)
                                    .amItheDefaultDialer(context) && startPanicIfNeeded(user, true)) {
            Logger.v(LOGTAG, "Panic mode started, incoming call picked and default phone app");
          } else {
            // As default dialer the current user is set at pick; otherwise the service starts
            // itself to add the overlay icon, with a data URI that differs for each request.
            if (PhoneCapabilitiesUtils.getInstance(context)
                                      .amItheDefaultDialer(context)) {
              mCurrentInCallUser = user;
              mCurrentInCallOriginalUser = originalUser;
            } else {
              // if we aren't the default application we show the OverlayIcon
              Intent showIcon = new Intent(getApplicationContext(), RCSService.class);
              showIcon.setAction(ACTION_SHOW_OVERLAY_ICON);
              showIcon.setData(Uri.parse("callplus://" + System.currentTimeMillis()));
              startService(showIcon);
            }
            if (!NewPermissionModelUtils.isOverlaySupported(context)) {
              createNotification = true;
            }
            // The mic is unmuted at pick.
            ICPlusInitImpl.getDeviceCapsUtils().setMicMute(false);
            mIsCallPicked = true;
            Logger.d(LOGTAG, "---> EVENT_INCOMING_CALL_PICKED USER: " + mCurrentInCallUser);
            mOverlayManager.removeOverlayView();
            mOverlayManager.resetUser(null);
            // The call type and start time stored here are read back by updateCallLog and
            // showIncallIcon.
            if (Utility.isLteConnected(getApplicationContext())) {
              mPrefs.edit()
                    .putString("SMAPI_CALL_TYPE", "volte")
                    .commit();
            } else {
              mPrefs.edit()
                    .putString("SMAPI_CALL_TYPE", "cs")
                    .commit();
            }
            mPrefs.edit()
                  .putLong("SMAPI_CALL_START_TIME", System.currentTimeMillis())
                  .commit();
            if (!TextUtils.isEmpty(mCurrentInCallUser)) {
              inCallHistoryMonitor = HistoryAPIUtils.subscribeAnInCallHistoryMonitor(getApplicationContext(), mCurrentInCallUser,true);

            }
          }
        } else if (EVENT_INCOMING_CALL_END.equals(action)) {
          if (!TextUtils.isEmpty(user))
            user = PhoneNumberUtilsWrapper.formatNumberToE164(RCSService.this, user, null, true);
          Logger.d(LOGTAG, "---> EVENT_INCOMING_CALL_END USER: " + (user == null ? "NULL" : user));
          // The in-call helper stops following any user as soon as the call ends.
          mInCallRCSConnectionStateHelper.setUserNumber(null, null, RCSService.this, true);
          //If the broadcast has no user we use the current user
          String callplusEndedUser = TextUtils.isEmpty(user) ? mCurrentInCallUser : user;
          // With no number in the broadcast or stored, the missed-call runnable is still
          // scheduled; it works from the call log, not from this user.
          if (callplusEndedUser == null) {
            Logger.w(LOGTAG, "No number in incoming call end???");
            showNormalMissedCallNotificationAndUpdateBadge(callplusEndedUser);
          } else {
            // Without call log permission nothing is saved or notified here. When composer info
            // was received for the caller it is saved; otherwise the missed-call runnable runs,
            // and it reports only missed rows.
            if (NewPermissionModelUtils.checkReadCallLogPermission(getApplicationContext())) {
              CallComposerInfo info = mCallComposerEventReceiver.removeCallComposerInfo(callplusEndedUser);
              if (info != null) {
                // callComposerInfo associated to this user and the time to save in the call provider
                info.save(context, mVideoShareEventReceiver.getVideoShareCounter(), getCurrentInCallUserDisplayName());
              } else {
                showNormalMissedCallNotificationAndUpdateBadge(callplusEndedUser);
              }
            }
          }
          mVideoShareEventReceiver.closeVideos();
          // manageCallEnd decides from the remaining call count whether the call features are torn
          // down or handed to the remaining call.
          manageCallEnd(context, lastManStandingNumber, lastManStandingIncoming, remainingUsersCount);
        } else if (EVENT_OUTGOING_CALL_START.equals(action)) {
          if (!NewPermissionModelUtils.isOverlaySupported(context)) {
            createNotification = true;
          }
          if (!TextUtils.isEmpty(user))
            user = PhoneNumberUtilsWrapper.formatNumberToE164(RCSService.this, user, null, false);
          mVideoShareEventReceiver.resetVideoShareCounter();
          ICPlusInitImpl.getDeviceCapsUtils().setMicMute(false);
          // Outgoing calls check panic mode whatever the dialer role.
          if (startPanicIfNeeded(user, false)) {
            Logger.v(LOGTAG, "Panic mode starting on new outgoing call");
          } else {
            mShowAutodownloadSnackbar = true;
            mCurrentInCallUser = user;
            mCurrentInCallOriginalUser = originalUser;
            mInCallRCSConnectionStateHelper.setUserNumber(user, null, RCSService.this, false);
            mIsCallPicked = true;
            mIsIncomingCall = false;
            mVideoShareEventReceiver.closeVideos();
            mCurrentCallStartTime = System.currentTimeMillis();
            mOverlayManager.removeOverlayView();
            mOverlayManager.resetUser(user);
            showDebugToast("Outgoing call to user " + originalUser + " -> " + user);
            // Composer info left from an earlier incoming call for this number is dropped before
            // the outgoing composer info is loaded.
            mCallComposerEventReceiver.removeCallComposerInfo(user);
            Logger.d(LOGTAG, "Showing OUTGOING overlay for user = " + user);
            final CallComposerInfo info = DBUtils.getOutgoingComposerInfo(context, user, false);
            if (!PhoneCapabilitiesUtils.getInstance(context)
                                       .amItheDefaultDialer(context)) {
              // Six seconds later the overlay icon is requested, but only if a call is still
              // current by then.
              CallbackManager.runOnUi(new Runnable() {
                @Override
                public void run() {
                  if (!TextUtils.isEmpty(mCurrentInCallUser)) {
                    Intent showIcon = new Intent(getApplicationContext(), RCSService.class);
                    showIcon.setAction(ACTION_SHOW_OVERLAY_ICON);
                    showIcon.setData(Uri.parse("callplus://" + System.currentTimeMillis()));
                    startService(showIcon);
                  }
                }
              }, 6 * 1000);

              // The outgoing overlay is shown now; the posted runnable starts a 5 s timer whose
              // onFinish removes it, and onTick stays empty because the interval equals the whole
              // duration.
              mOverlayManager.updateView(context, user, info);
              new Handler().post(new Runnable() {
                @Override
                public void run() {
                  mOverlayCountdownTimer = new CountDownTimer(5000, 5000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                      Logger.d(LOGTAG, "OverlayCountdownTimer FINISHED");
                      if (mOverlayManager != null) {
                        mOverlayManager.removeOverlayView();
                      }
                      mOverlayCountdownTimer = null;
                    }
                  }.start();
                  Logger.d(LOGTAG, "OverlayCountdownTimer STARTED");
                }
              });
            }
            StackAndRcsState connectionState = getStackAndRcsState(user);
            Logger.d(LOGTAG,
                     "EVENT_OUTGOING_CALL_START-> " + "connectionState.mConnectionState: " + connectionState.mConnectionState +
                         " IsCallComposerCapable: " +
                         RCSConnectionStateHelper.ConnectionState.RCS_ONLINE.equals(connectionState.mConnectionState));
            boolean isCallComposerCapable = isCallComposerCapable(user);
            // A capable user with no stored composer info gets an empty info object; otherwise the
            // stored info, possibly null, is sent.
            if (info == null && isCallComposerCapable) {
              // empty composer info for a call composer capable user
              CallComposerInfo emptyInfo = new CallComposerInfo(User.createWitUser(user), null, null, false, null, null, false);
              CallComposerEventListener.sendComposerHelper(context, mCurrentInCallUser, emptyInfo);
            } else {
              CallComposerEventListener.sendComposerHelper(context, mCurrentInCallUser, info);
            }

            // The history monitor is subscribed for outgoing calls here, and for incoming calls
            // when picked.
            if (!TextUtils.isEmpty(mCurrentInCallUser)) {
              inCallHistoryMonitor = HistoryAPIUtils.subscribeAnInCallHistoryMonitor(getApplicationContext(), mCurrentInCallUser,false);
            }
            if (Utility.isLteConnected(getApplicationContext())) {
              mPrefs.edit()
                    .putString("SMAPI_CALL_TYPE", "volte")
                    .commit();
            } else {
              mPrefs.edit()
                    .putString("SMAPI_CALL_TYPE", "cs")
                    .commit();
            }
            mPrefs.edit()
                  .putLong("SMAPI_CALL_START_TIME", System.currentTimeMillis())
                  .commit();

          }
        } else if (EVENT_OUTGOING_CALL_PICKED.equals(action)) {

        } else if (EVENT_OUTGOING_CALL_END.equals(action)) {
          if (!TextUtils.isEmpty(user))
            user = PhoneNumberUtilsWrapper.formatNumberToE164(RCSService.this, user, null, false);
          Logger.d(LOGTAG, "Outgoing call ENDED. Stopping OverlayCountdownTimer if ongoing");
          mInCallRCSConnectionStateHelper.setUserNumber(null, null, RCSService.this, true);
          // The overlay timer is only started without the default dialer role, so it is only
          // stopped in that case.
          if (!PhoneCapabilitiesUtils.getInstance(context)
                                     .amItheDefaultDialer(context)) {
            stopOverlayCountdownTimer();
          }
          Logger.d(LOGTAG, "Outgoing callplus end: user:" + user+ " mCurrentInCallUser: "+mCurrentInCallUser+" mCurrentInCallOriginalUser: "+mCurrentInCallOriginalUser);
          // Without a raw number the call log cannot be matched, so only cleanup runs.
          if (originalUser == null) {
            Logger.w(LOGTAG, "No user in OUTGOING CALL END broadcast");
          } else {
            updateCallLog(context, originalUser, user, EVENT_OUTGOING_CALL_END);
          }
          mVideoShareEventReceiver.closeVideos();
          manageCallEnd(context, lastManStandingNumber, lastManStandingIncoming, remainingUsersCount);
        } else if (EVENT_UNANSWERED_CALL.equals(action)) {
          if (!TextUtils.isEmpty(user))
            user = PhoneNumberUtilsWrapper.formatNumberToE164(RCSService.this, user, null, false);
          Logger.d(LOGTAG, "Outgoing call UNANSWERED. Stopping OverlayCountdownTimer if ongoing");
          mInCallRCSConnectionStateHelper.setUserNumber(null, null, RCSService.this, true);
          if (!PhoneCapabilitiesUtils.getInstance(context)
                                     .amItheDefaultDialer(context)) {
            stopOverlayCountdownTimer();
          }
          Logger.d(LOGTAG, "Unanswered callplus: user: " + user + " originalUser: " + originalUser +
              " mCurrentInCallUser: " + mCurrentInCallUser);
          if (originalUser == null) {
            Logger.w(LOGTAG, "No user in UNANSWERED CALL broadcast");
          } else {
            // The attach request gets the raw number. LocalBroadcastManager.sendBroadcast returns
            // false when no receiver matches, and then the popup activity opens with the E.164
            // number instead.
            if (shouldShowUnansweredPopup(context)) {
              Intent unansweredIntent = new Intent();
              unansweredIntent.setAction("ACTION_ATTACH_UNANSWERED_FRAGMENT");
              unansweredIntent.putExtra(EXTRA_USER, originalUser);
              boolean shouldATTACH_UNANSWERED_FRAGMENT = LocalBroadcastManager.getInstance(getApplicationContext())
                                                                              .sendBroadcast(unansweredIntent);
              if(! shouldATTACH_UNANSWERED_FRAGMENT) {
                UnansweredPopupActivity.showUnansweredPopup(context, user);
              }
            } else {
              // When no popup is wanted, listeners are told so explicitly.
              Intent unansweredIntent = new Intent();
              unansweredIntent.setAction("ACTION_NO_NEED_TO_SHOW_UNANSWERED");
              LocalBroadcastManager.getInstance(getApplicationContext())
                                   .sendBroadcast(unansweredIntent);
            }
            // Recorded with the "no-answer" setup value through the same path as a normal outgoing
            // end.
            updateCallLog(context, originalUser, user, EVENT_UNANSWERED_CALL);
          }
          mVideoShareEventReceiver.closeVideos();
          manageCallEnd(context, lastManStandingNumber, lastManStandingIncoming, remainingUsersCount);
        } else if (ACTION_DATA_CONNECTION_STATE_CHANGED.equals(action)) {
          Logger.d(LOGTAG, "ACTION_DATA_CONNECTION_STATE_CHANGED received. Checking connection state");
          mNetworkConnectionState = ConnectionUtils.checkConnectionState(context);
        } else if (RCSService.ACTION_REQUEST_UPDATE_IN_CALL_SHARING_BADGE.equals(action)) {
          // As default dialer the badge update goes to the dialer screens; otherwise the overlay
          // icon badge shows the in-call sharing count for the user.
          if (PhoneCapabilitiesUtils.getInstance(getApplicationContext())
                                    .amItheDefaultDialer(getApplicationContext())) {
            Intent badgeIntent = new Intent("ACTION_UPDATE_BADGE");
            badgeIntent.putExtra("USER", user);
            LocalBroadcastManager.getInstance(context)
                                 .sendBroadcast(badgeIntent);
          } else {
            updateIconBadgeCount(HistoryAPIUtils.getInCallSharingCounter(user));
          }
        } else {
          Logger.d(LOGTAG, "Broadcast arrived with unrecognized action " + action + " from user " + user);
        }
        // Runs after each recognized or unrecognized action; performCallEndedActions clears
        // mCurrentInCallOriginalUser, so after a call end or a panic mode start no notification is
        // refreshed.
        if(!PhoneCapabilitiesUtils.getInstance(getApplicationContext())
                                 .amItheDefaultDialer(getApplicationContext())
           && RCSService.this.mCurrentInCallOriginalUser!=null) {
            CallPlusNotifications.showForegroundServiceNotification(context,
                                                                    RCSService.this.getCurrentInCallUser(),
                                                                    PhoneNumberUtilsWrapper.isEmptyOrLandline(
                                                                        getApplicationContext(),
                                                                        RCSService.this.getCurrentInCallUser(),
                                                                        RCSService.this.isIncomingCall()),
                                                                    createNotification,
                                                                    RCSService.this.mIsCallPicked);
        }
      } else {
        Logger.d(LOGTAG, "Broadcast arrived with action = NULL from user " + user);
      }
    }
  };
  /**
   * This receiver handles the overlay icon, end call tutorial/popup and in-call notification actions
   */
  private BroadcastReceiver mOverlayIconBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String receivedUser = intent.getStringExtra(EXTRA_USER);
      String user = null;
      if (receivedUser != null) {
        // The number is formatted using the current call's direction, but the remove branch
        // compares the raw extra instead.
        user = PhoneNumberUtilsWrapper.formatNumberToE164(context, receivedUser, null, mIsIncomingCall);
      }
      int videoshare_id = intent.getIntExtra(EXTRA_VIDEO_ID, -1);
      String action = intent.getAction();
      Logger.d(LOGTAG, action + " broadcast received from " + user + " with video id = " + videoshare_id);

      // Every overlay broadcast refreshes video share state before its action runs.
      VideoShareChangedStateEventListener.sendRefresh(null);

      if (ACTION_REMOVE_OVERLAY_ICON.equals(action)) {
        if (mOverlayManager != null) {
          // The icon may come back on pause even when the number below does not match and nothing
          // is removed.
          setShowIconOnPause(true);
          String user_callingtoIntentFilter = intent.getStringExtra(EXTRA_USER);
          if (getCurrentInCallUser() != null && getCurrentInCallUser().equals(user_callingtoIntentFilter)) {
            mOverlayManager.removeOverlayIconView();
          }
        }
      } else if (ACTION_HIDE_OVERLAY_ICON.equals(action)) {
        // Hiding swaps the overlay icon for a notification for the current user.
        mOverlayManager.removeOverlayIconView();
        CallPlusNotifications.showOverlayIconNotification(getApplicationContext(), getCurrentInCallUser());
      } else if (ACTION_OPEN_IN_CALL_SHARING.equals(action)) {
        Utility.openMessagePlusChatThread(getApplicationContext(), getCurrentInCallUser());
        mOverlayManager.removeOverlayIconView();
      } else if (ACTION_SHOW_OVERLAY_ICON.equals(action)) {
        // Shown only when the icon-on-pause flag is set; showIncallIcon makes its own checks.
        if (getShowIconOnPause()) {
          showIncallIcon(getCurrentInCallUser());
        }
      } else if (ACTION_SHOW_END_CALL_TUTORIAL.equals(action)) {
        // The end-call tutorial is only offered once the setup wizard is complete.
        if (COMLibImpl.getMPlusCommonApp()
                      .getAppAPIInterface()
                      .isWizardComplete(context)) {
          Intent tutorialIntent = new Intent(context, TutorialActivity.class);
          tutorialIntent.putExtra("TUTORIAL_LAYOUT_ID", TutorialActivity.TUTORIAL_END_CALL);
          tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(tutorialIntent);
        }
      } else if (ACTION_SHOW_END_CALL_POPUP.equals(action)) {
        // The overlay permission popup needs the device check to pass, no default dialer role and
        // a REGISTERED session.
        if (ICPlusInitImpl.getDeviceCapsUtils()
                          .canShowOverlayPermissionStickybarAndTutorial()) {
          if (!PhoneCapabilitiesUtils.getInstance(context)
                                     .amItheDefaultDialer(context)) {
            if (RCSConnectionStateHelper.getSessionState() ==
                    RCSConnectionStateHelper.SessionState.REGISTERED) {
              EnableOverlayPopupActivity.showEnableOverlayPopup(context);
            } else {
              Logger.d(LOGTAG,
                       "EnableOverlayPopupActivity not shown: no default phone app, and RCS is not enabled");
            }
          }
        }
      } else if (ACTION_SHOW_OVERLAY_ON_PAUSE.equals(action)) {
        // A missing extra counts as true.
        setShowIconOnPause(intent.getBooleanExtra(SHOW_ICON_ON_PAUSE, true));
      } else if (ACTION_SHOW_IN_CALL_NOTIFICATION.equals(action)) {
        if(!TextUtils.isEmpty(getCurrentInCallUser())) {
          // Shows the in-call notification with the picked flag set.
          CallPlusNotifications.showForegroundServiceNotification(getApplicationContext(),
                                                                  getCurrentInCallUser(),
                                                                  false,
                                                                  false,
                                                                  true);
        }
      }
    }
  };

  private void showNormalMissedCallNotificationAndUpdateBadge(final String user) {
    if (NewPermissionModelUtils.checkReadCallLogPermission(getApplicationContext())) {
      // Runs two seconds later, presumably after the call log row is written, through
      // UnansweredCallNotificationVersionControl.
      CallbackManager.runCallback(new UnansweredCallNotificationVersionControl(user), null, 2 * 1000);
    } else {
      Logger.d(LOGTAG, "WE HAVEN'T A PERMISSION TO READ THE CALL LOG, THEN NOTHING MISSED CALLS NOTIFICATIONS AND BADGE (AND SMAPI EVENT)");
    }
  }

  public void showIncallIcon(final String currentInCallUser) {
    // Nothing happens without a number, an overlay manager, or when an icon view already exists,
    // so repeat requests do not stack icons.
    if (!TextUtils.isEmpty(currentInCallUser)
            && mOverlayManager != null && mOverlayManager.mOverlayIconView == null) {
      final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
      final IMPlusAPI mMplusAPI = mMessagePlus.getAppAPIInterface();

      // The icon also needs the RCS service enabled, the wizard complete and a number that is
      // neither empty nor landline; each icon shown also logs a share menu analytics event.
      if (mMplusAPI.isRcsServiceEnabled(this)
              && mMplusAPI.isWizardComplete(this)
              && !PhoneNumberUtilsWrapper.isEmptyOrLandline(this, currentInCallUser, mIsIncomingCall)) {

        mOverlayManager.addOverlayIcon(this, currentInCallUser, mCurrentCallStartTime);
        String typeOfTheCall = mPrefs.getString("SMAPI_CALL_TYPE", "cs");
        EventInCallShareMenuDisplayed smapiEvent = new EventInCallShareMenuDisplayed(typeOfTheCall,
                                                                                     isIncomingCall() ? "incoming"
                                                                                         : "outgoing",
                                                                                     0L);
        SmapiManager.addEventAsync(smapiEvent);
      }
    }
  }

  /**
   * Gives bound clients in the same process direct access to this service instance.
   */
  public class LocalBinder extends Binder {
    public RCSService getService() {
      return RCSService.this;
    }
  }

  public OverlayManager getOverlayManager() {
    return mOverlayManager;
  }

  public void toggleSpeaker() {
    // Reads the current speaker state and asks for the opposite.
    enableSpeaker(!mAudioManager.isSpeakerphoneOn());
  }

  public void toggleMic() {
    muteMic(!mAudioManager.isMicrophoneMute());
  }

  public boolean isIncomingCall() {
    return mIsIncomingCall;
  }

  private void enableSpeaker(boolean enabled) {
    // Turning the speaker on sets MODE_IN_CALL, turning it off sets MODE_NORMAL, and listeners are
    // then told through ACTION_SPEAKER_CHANGED.
    if (enabled)
      mAudioManager.setMode(AudioManager.MODE_IN_CALL);
    else
      mAudioManager.setMode(AudioManager.MODE_NORMAL);
    mAudioManager.setSpeakerphoneOn(enabled);
    LocalBroadcastManager.getInstance(this)
                         .sendBroadcast(new Intent(ACTION_SPEAKER_CHANGED));
  }

  private void muteMic(boolean enabled) {
    // Muting sets MODE_IN_CALL, unmuting MODE_NORMAL, then ACTION_MIC_CHANGED is broadcast.
    if (enabled) {
      mAudioManager.setMode(AudioManager.MODE_IN_CALL);
      mAudioManager.setMicrophoneMute(true);
    } else {
      mAudioManager.setMode(AudioManager.MODE_NORMAL);
      mAudioManager.setMicrophoneMute(false);
    }

    LocalBroadcastManager.getInstance(this)
                         .sendBroadcast(new Intent(ACTION_MIC_CHANGED));
  }

  @Override
  public void onFileTransferStateChanged(FileTransferInfo ftInfo) {
    Logger.d(LOGTAG,
             "Filetransfer " + ftInfo.getFileName() + " state changed to " + ftInfo.getState()
                                                                                   .name()
                 + " meta data " + ftInfo.getMetaData());
  }

  public void showDebugToast(String str) {
  }

  private static final boolean TOAST_ENABLED = false;

  @Override
  public void onConfigChangedEvent(Configuration config, boolean isLocal) {
    // RCS capabilities
    String user = null;
    boolean vsEnabled = false;
    try {
      // A missing vsauth key keeps video share off; any value above zero turns it on.
      if (config.getInt("/application/services/vsauth") > 0) {
        vsEnabled = true;
      } else {
        vsEnabled = false;
      }
    } catch (Configuration.ConfigNotFound ignore) {
    }

    String myNumber = null;
    // The own number is the username part of the public user identity URI; any failure leaves it
    // null.
    try {
      user = config.getString(IMS_PHONECONTEXT_LIST_PUBLIC_USER_IDENTITY);
      myNumber = COMLibApp.uri()
                          .builder(user)
                          .build()
                          .getUsername();
    } catch (Throwable t) {
      Logger.d(LOGTAG, "Cannot read username " + user, t);
    }

    String myGroupCallNumber = null;
    // A missing teleconference key leaves the group call number null.
    try {
      myGroupCallNumber = config.getString("/application/serviceproviderext/callplus/teleconferenceAccessNumber");
    } catch (Configuration.ConfigNotFound ignore) {
    }
    
    String rcsIdentityNumber = "";
    // Both a missing key and a NullPointerException while parsing the identity are ignored,
    // keeping the initial value.
    try {
        String rcsIdentity = config.getString("/application/public_user_identity_list/public_user_identity");
        rcsIdentityNumber = COMLibApp.uri().builder(rcsIdentity).build().getUsername();
        Logger.d(LOGTAG, "rcsIdentity:"+rcsIdentity+" rcsIdentityNumber:"+rcsIdentityNumber);
    } catch (NullPointerException | Configuration.ConfigNotFound ignore) {
    }

    ICPlusInitImpl.setVideoShareEnabled(vsEnabled);
    ICPlusInitImpl.setConfiguredUsername(getApplicationContext(), myNumber);
    ICPlusInitImpl.setConfiguredGroupCallNumber(myGroupCallNumber);
    ICPlusInitImpl.setRcsIdentity(rcsIdentityNumber);
  }

  @Override
  public void onFileTransferProgress(int id, long transferred, long total) {
    Logger.d(LOGTAG, "onFileTransferProgress-> transferred: " + transferred + " total:" + total);
  }

  public long getCurrentCallStartTime() {
    return mCurrentCallStartTime;
  }

  /**
   * @return the current in call user, or the original in call user number when there is none.
   */
  public String getCurrentInCallUser() {
    return mCurrentInCallUser == null ? mCurrentInCallOriginalUser : mCurrentInCallUser;
  }
  public String getCurrentInCallUserDisplayName() {
    return getDisplayName(getCurrentInCallUser());
  }

  /**
   * Returns null for a null user; otherwise the user itself unless the contact search finds a row,
   * whose display name then wins.
   */
  public String getDisplayName(String user) {
    String mName = null;
    if (user != null) {
      Cursor cursor = null;
      try {
        // An IllegalArgumentException from the query also falls back to the user.
        cursor = getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, user), null, null, null, "search_display_name_sorted");
        mName = user;
        if (cursor != null && cursor.moveToFirst()) {
          mName = cursor.getString(cursor.getColumnIndex("search_display_name"));
        }
      } catch (IllegalArgumentException ex) {
        Logger.e(LOGTAG, "getDisplayName ->", ex);
        mName = user;
      }
      DBUtils.closeCursor(cursor);
    }
    return mName;
  }

  public void updateIconBadgeCount(long newCount) {
    Logger.d(LOGTAG, "updateIconBadgeCount -> " + newCount);
    // Ignored until the overlay manager exists.
    if (mOverlayManager != null) {
      mOverlayManager.updateIconBadgeCount(newCount);
    }
  }

  /**
   * Same value as getCurrentCallStartTime.
   */
  public long getCallTime() {

    return mCurrentCallStartTime;

  }

  @Override
  public void onConnectivityStatusChanged(final StackAndRcsState state) {
    // Runs on the callback thread: as default dialer it broadcasts capabilities, and it refreshes
    // video share when the update has no capabilities or concerns the current in-call user.
    CallbackManager.runCallback(new Runnable() {
      @Override
      public void run() {
        if (PhoneCapabilitiesUtils.getInstance(getApplicationContext())
                                  .amItheDefaultDialer(getApplicationContext())) {
          sendCapabilities(state);
        }
        if (!TextUtils.isEmpty(mCurrentInCallUser) && (state ==null || state.mCaps==null || mCurrentInCallUser.equals(state.mCaps.user))) {
          VideoShareChangedStateEventListener.sendRefresh(null);
          Logger.d(LOGTAG, "onEventCapabilitiesUpdated. " + (state == null ? "no state" : (state.mCaps == null ? "no caps" : ("user: " + state.mCaps.user + " "))) + "videoshare = " + (state != null && state.mCaps != null && state.mCaps.videoShare) + " videosharedisabledsettings = " + (state == null || state.mCaps == null || !state.mCaps.videoShareDisabledBySettings ? false : true));

        }
      }
    });
  }

  /**
   * Broadcasts only when the state has capabilities with a non-empty user, and sends just the call
   * composer flag.
   */
  private void sendCapabilities(StackAndRcsState state) {
    Logger.v(LOGTAG, "Trying to broadcast capabilities " + state);
    CapabilitiesUtils.CapabilitiesResult caps = state == null ? null : state.mCaps;
    String user = caps == null ? null : caps.user;
    if(!TextUtils.isEmpty(user) && caps!=null) {
      CallComposerEventListener.sendCapabilities(getApplicationContext(),
                                                 user,
                                                 caps.callComposer);
    }
  }

  /**
   * Returns the in call state when the given user is the current in call user, otherwise the cached caps of the user.
   *
   * @param e164User user number in E.164 format
   * @return the stack and RCS state for the user
   */
  public StackAndRcsState getStackAndRcsState(String e164User) {
    Logger.d(LOGTAG, "getStackAndRcsState-> e164User: " + e164User + " mCurrentInCallUser: " + mCurrentInCallUser);
    // In panic mode the current user is PANIC_MODE_FAKE_USER, so lookups for real numbers fall
    // through to the generic cache.
    return !TextUtils.isEmpty(mCurrentInCallUser) && mCurrentInCallUser.equals(e164User)
           ? mInCallRCSConnectionStateHelper.getCurrentStackAndRcsState()
           : mGenericRCSConnectionStateHelper.getUserCachedCaps(e164User);
  }

  public StackAndRcsState getInCallStackAndRcsState() {
    return mInCallRCSConnectionStateHelper.getCurrentStackAndRcsState();
  }
  /**
   * Both overloads post the toast to the UI thread so callers on any thread can use them.
   */
  public void showToastOnUiThread(final int s) {
    CallbackManager.runOnUi(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT)
             .show();
      }
    });
  }
  public void showToastOnUiThread(final String s) {
    CallbackManager.runOnUi(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT)
             .show();
      }
    });
  }
  /**
   * Nulls are ignored and duplicates are not checked, so a listener registered twice is called
   * twice at the next call end.
   */
  public void registerOnCallEndListener(OnCallEndListener onCallEndListener) {
    if(onCallEndListener != null) {
      synchronized (mCallEndListeners) {
        mCallEndListeners.add(new SoftReference<OnCallEndListener>(onCallEndListener));
      }
    }
  }
  /**
   * Matches by identity and removes every entry holding this listener; entries whose referent was
   * already cleared stay until the next call end clears the list.
   */
  public void unregisterOnCallEndListener(OnCallEndListener onCallEndListener) {
    if(onCallEndListener != null) {
      synchronized (mCallEndListeners) {
        Iterator<SoftReference<OnCallEndListener>> iterator = mCallEndListeners.iterator();
        while(iterator.hasNext()) {
          SoftReference<OnCallEndListener> callEndListenerReference = iterator.next();
          OnCallEndListener callEndListener = callEndListenerReference.get();
          if(callEndListener == onCallEndListener) {
            iterator.remove();
          }
        }
      }
    }
  }

  /**
   * Sent after every register and unregister attempt and after each registration event.
   */
  private void refreshWebAccessEntryPoint() {
      LocalBroadcastManager.getInstance(this)
              .sendBroadcast(new Intent("REFRESH_WEBACCESS_ENTRY_POINT"));
  }

  public void updateOverlayView(String user, CallComposerInfo callComposerInfo) {
      mOverlayManager.updateView(getApplicationContext(), user, callComposerInfo);
  }

  public void resetOverlayUser(String user) {
    mOverlayManager.resetUser(user);
  }
  public ConnectionUtils.NetworkConnectedType getNetworkConnectionState() {
    return mNetworkConnectionState;
  }

  public boolean hasValidOutgoingVideoShare() {
    return mVideoShareEventReceiver.hasValidOutgoingVideoShare();
  }
  public boolean hasValidIncomingVideoShare() {
    return mVideoShareEventReceiver.hasValidIncomingVideoShare();
  }
  /**
   * Called from performCallEndedActions once per call end for each listener still reachable.
   */
  public interface OnCallEndListener {
    void onCallEnd();
  }
}
