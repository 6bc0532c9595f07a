/*
 * Answers web-access client queries about device and account configuration by forwarding each one
 * to the configuration cache, file transfer, permission, preference, call and SIM helpers, while
 * some capabilities are fixed constants. One listener, set by subscribe and cleared by
 * unsubscribe, receives the config and token notifications that other code pushes in through
 * onUpdatedConfig and onUpdatedGcmToken. getGcmToken is the only asynchronous path: it waits for a
 * local broadcast from the registration service and passes the token to the caller's callback.
 */
package com.calmetra.wmc.webaccess.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ixvoza.common_library.CommonActivityUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.gcm.RegistrationIntentService;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessConfig;
import com.calmetra.wmc.webaccess.listeners.WebAccessConfigEventsListener;

/**
 * This class is the implementation of IWebAccessConfig
 *
 * @see IWebAccessConfig
 */
public class WebAccessConfigImpl implements IWebAccessConfig {

    /**
     * Only one listener is kept, so a second subscribe replaces the first; a null value means
     * update notifications are dropped.
     */
    private WebAccessConfigEventsListener listener;

    @Override
    public void subscribe(WebAccessConfigEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public void unsubscribe() {
        listener = null;
    }

    /**
     * Reports the push token through the callback rather than returning it, because the token
     * arrives later as a local broadcast from the registration service. Every failure path reports
     * false with an empty string, never null.
     */
    @Override
    public void getGcmToken(final GcmTokenCallback callback) {
        // Check if device has Google Play Services compatible with GCM
        final Context context = WmcApplication.getContext();
        // Without usable Google Play Services no registration is attempted and the callback fails
        // at once.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // Listen for the registration result and request a GCM token update
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver unregisters itself on its first broadcast, so each request
                    // delivers exactly one result and leaves no receiver behind.
                    LocalBroadcastManager.getInstance(WmcApplication.getContext())
                                         .unregisterReceiver(this);
                    // Only two actions reach this receiver, so any action other than completion is
                    // treated as the failure action.
                    if (intent.getAction().equals("registration_complete")) {
                        callback.onGcmToken(true, intent.getStringExtra("token"));
                    } else {
                        callback.onGcmToken(false, "");
                    }
                }
            };
            // The receiver is registered for both outcomes before the work is enqueued, so a
            // result broadcast sent quickly is not missed.
            IntentFilter filter = new IntentFilter();
            filter.addAction("registration_complete");
            filter.addAction("registration_failed");
            LocalBroadcastManager.getInstance(WmcApplication.getContext()).registerReceiver(receiver, filter);
            // Starts the registration service, which ends by sending one of the two broadcasts
            // above.
            RegistrationIntentService.enqueueWork(context);
        } else {
            // Device does not have Google Play Services compatible with GCM
            callback.onGcmToken(false, "");
        }
    }

    @Override
    public String getDefaultCountryCode() {
        // The country code comes from the SIM manager's configuration, not from device locale
        // settings.
        return COMLibApp.comLibInstance()
                        .apis()
                        .simManager()
                        .getUtilsConfiguration()
                        .getCountryCode();
    }

    @Override
    public int getFileTransferMaxSize() {
        // Both size limits come from the file transfer manager, while chat sizes below come from
        // the configuration cache.
        return FileTransferManager.getInstance().getFileTransferMaxSize();
    }

    @Override
    public int getFileTransferWarningSize() {
        return FileTransferManager.getInstance().getFileTransferWarningSize();
    }

    @Override
    public int getChatMessageMaxSize() {
        return ConfigurationCache2.getInstance().getChatMessageMaxSize();
    }

    @Override
    public int getMaxGroupChatSize() {
        return ConfigurationCache2.getInstance().getMaxGroupChatSize();
    }

    @Override
    public int getGroupChatMessageMaxSize() {
        return ConfigurationCache2.getInstance().getGroupChatMessageMaxSize();
    }

    @Override
    public boolean isDefaultSmsApp() {
        // The check goes through the KitKat helper with the application context, so it does not
        // depend on any activity being alive.
        return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
    }

    @Override
    public boolean isDefaultPhoneApp() {
        return CommonActivityUtils.getCPlusAPI().isDefaultPhoneDialer(WmcApplication.getContext());
    }

    @Override
    public boolean isSmsWithDownloadLinkEnabled() {
        return ConfigurationCache2.getInstance().isSmsWithDownloadLinkAllowed();
    }

    @Override
    public String getFTHTTTPUsername() {
        return ConfigurationCache2.getInstance().getFTHTTTPUsername();
    }

    @Override
    public String getFTHTTTPPassword() {
        return ConfigurationCache2.getInstance().getFTHTTTPPassword();
    }

    @Override
    public String getFTHTTTPUri() {
        return ConfigurationCache2.getInstance().getFTHTTTPUri();
    }

    @Override
    public String getApplicationVersion() {
        return AppUtils.getApplicationVersion(WmcApplication.getContext());
    }

    @Override
    public boolean hasContactsPermission() {
        return PermissionHelper.hasPermission(WmcApplication.getContext(), PermissionHelper.PermissionType.PERMISSION_CONTACTS);
    }

    @Override
    public boolean hasStoragePermission() {
        return PermissionHelper.hasPermission(WmcApplication.getContext(), PermissionHelper.PermissionType.PERMISSION_STORAGE);
    }

    @Override
    public boolean hasSmsPermission() {
        return PermissionHelper.hasPermission(WmcApplication.getContext(), PermissionHelper.PermissionType.PERMISSION_SMS);
    }

    @Override
    public boolean hasPhonePermission() {
        return PermissionHelper.hasPermission(WmcApplication.getContext(), PermissionHelper.PermissionType.PERMISSION_PHONE);
    }

    @Override
    public void enableSmsWithLink() {
        PreferencesHelper.setSmsWithDownloadLinkPreference(WmcApplication.getContext(), true);
    }

    @Override
    public boolean isRegistered() {
        // Both the stored preference and the live control manager state must agree, so a
        // registered session with the feature switched off in preferences still reports false.
        return PreferencesHelper.isRcseEnabled(WmcApplication.getContext()) && ControlManager.getInstance().isRegistered();
    }

    @Override
    public boolean hasFileAuth() {
        // File authentication counts as present only when both username and password are
        // non-empty, and TextUtils.isEmpty treats null as empty.
        return !TextUtils.isEmpty(ConfigurationCache2.getInstance().getFTHTTTPUsername()) && !TextUtils.isEmpty(ConfigurationCache2.getInstance().getFTHTTTPPassword());
    }

    @Override
    public String getOrderType() {
        // Fixed ordering hint for the client, not read from configuration.
        return "long";
    }

    @Override
    public boolean supportsGSMVoiceCalls() {
        // GSM voice support is fixed to true and GSM video to false, unlike the IP call flags that
        // follow the configuration cache.
        return true;
    }

    @Override
    public boolean supportsGSMVideoCalls() {
        return false;
    }

    @Override
    public boolean supportsIPVoiceCalls() {
        // IP voice and video support follow their separate configuration flags.
        return ConfigurationCache2.getInstance().isVOIPAvailable();
    }

    @Override
    public boolean supportsIPVideoCalls() {
        return ConfigurationCache2.getInstance().isVideoOIPAvailable();
    }

    @Override
    public boolean supportsPreCall() {
        return true;
    }

    @Override
    public boolean supportsPreCallSMS() {
        return true;
    }

    @Override
    public boolean supportsPostCall() {
        return true;
    }

    @Override
    public boolean supportsPostCallSMS() {
        return true;
    }

    @Override
    public boolean canHangUpGSMCalls() {
        return CallManager.getInstance().canHangUp();
    }

    @Override
    public boolean canAcceptGSMCalls() {
        return CallManager.getInstance().canAnswer();
    }

    @Override
    public boolean canHangUpIPCalls() {
        // IP calls can never be hung up or accepted from the web client, whatever the
        // configuration says.
        return false;
    }

    @Override
    public boolean canAcceptIPCalls() {
        return false;
    }

    @Override
    public boolean supportsIM() {
        return ConfigurationCache2.getInstance().isChatAvailable();
    }

    @Override
    public boolean supportsGroupChat() {
        return ConfigurationCache2.getInstance().isGroupChatAvailable();
    }

    @Override
    public boolean supportsSMS() {
        return true;
    }

    @Override
    public boolean supportsLocationIM() {
        // Location sharing for IM, SMS and group chat all follow one configuration flag, so they
        // are enabled or disabled together.
        return ConfigurationCache2.getInstance().isLocationPushAvailable();
    }

    @Override
    public boolean supportsLocationSMS() {
        return ConfigurationCache2.getInstance().isLocationPushAvailable();
    }

    @Override
    public boolean supportsLocationGroupChat() {
        return ConfigurationCache2.getInstance().isLocationPushAvailable();
    }

    @Override
    public boolean supportsFileTransferIM() {
        // File transfer for IM, SMS and group chat likewise shares a single flag.
        return ConfigurationCache2.getInstance().isFileTransferAvailable();
    }

    @Override
    public boolean supportsFileTransferSMS() {
        return ConfigurationCache2.getInstance().isFileTransferAvailable();
    }

    @Override
    public boolean supportsFileTransferGroupChat() {
        return ConfigurationCache2.getInstance().isFileTransferAvailable();
    }

    @Override
    public boolean supportsStickersIM() {
        // Stickers are always reported as supported on every channel.
        return true;
    }

    @Override
    public boolean supportsStickersSMS() {
        return true;
    }

    @Override
    public boolean supportsStickersGroupChat() {
        return true;
    }

    @Override
    public boolean imCapAlwaysOn() {
        // Whether chat may be offered toward offline peers comes from the offline-chat setting;
        // file transfer uses its own offline flag below.
        return ConfigurationCache2.getInstance().allowChatWhenOfflineEnabled();
    }

    @Override
    public boolean ftCapAlwaysOn() {
        return ConfigurationCache2.getInstance().isFileTransferToOfflineAvailable();
    }

    @Override
    public String getBotGwUrl() {
        // All three bot getters return null, meaning no bot gateway or content types are
        // configured.
        return null;
    }

    @Override
    public String getBotContentType() {
        return null;
    }

    @Override
    public String getBotInternalContentType() {
        return null;
    }

    /**
     * Entry point for other code to push a configuration change to the web client; it does nothing
     * while nobody is subscribed.
     */
    public void onUpdatedConfig() {
        if (listener != null) {
            listener.onUpdatedConfig();
        }
    }

    /**
     * Forwards a token change the same way, so the client can call getGcmToken again.
     */
    public void onUpdatedGcmToken() {
        if (listener != null) {
            listener.onUpdatedGcmToken();
        }
    }
}
