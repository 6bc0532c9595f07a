/*
 * Implements push delivery over GCM: it checks Google Play services availability and stores the
 * sender ID and push types mask from the configuration. It requests tokens through
 * GCMTokenReceiver and forwards tokens and messages to the native callbacks. init applies the
 * config and registers the provider with both receivers, but only when Play services are
 * available, so that queued messages and token refreshes reach it. deinit clears the mask and
 * unregisters from both receivers. Tokens and messages are dropped whenever the mask lacks the
 * PUSH_TYPE_NORMAL bit.
 */
package com.dortatra.wcl.sdk.push.gcm;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.push.PushProvider;
import com.dortatra.wcl.sdk.push.PushProviderConfig;

import java.util.Map;

/**
 * Push provider implementation for GCM
 */
public class GCMPushProvider extends PushProvider implements IGCMTokenCallback {

    private static final String TAG = "COMLib.GCMPushProvider";

    private String mSenderID = "";
    private Integer mPushTypesMask = 0;

    /**
     * The long is the native reference, which the base class keeps as m_native.
     */
    private GCMPushProvider(long ref) {
        super(ref);
    }

    @Override
    protected boolean isEnabled() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(COMLibApp.getContext()) == ConnectionResult.SUCCESS;
    }

    @Override
    protected void init(PushProviderConfig config) {
        // Config is applied before the availability check, so a new sender ID triggers a token
        // request even when Play services are unavailable; in that case GCMTokenReceiver.getToken
        // reports an empty token.
        updateConfig(config);

        boolean enabled = isEnabled();
        ReportManagerAPI.debug(TAG, "Creating GCMPushProvider, isEnabled=" + enabled);

        if (enabled) {
            GCMTokenReceiver.setPushProvider(this);
            GCMMessageReceiver.setPushProvider(this);
        }
    }

    @Override
    protected void deinit() {
        ReportManagerAPI.debug(TAG, "Destroying GCMPushProvider");
        synchronized (mPushTypesMask) {
            // With the mask at PUSH_TYPE_NONE, onToken and onMessage discard any token or message
            // that arrives afterwards.
            mPushTypesMask = PushType.PUSH_TYPE_NONE;
        }

        GCMTokenReceiver.setPushProvider(null);
        GCMMessageReceiver.setPushProvider(null);
    }

    @Override
    protected void requestAppIdentifier(int type) {
        // Only normal-priority tokens are supported; any other type is logged and ignored.
        if (type != PushType.PUSH_TYPE_NORMAL) {
            ReportManagerAPI.error(TAG, "Unsupported type: " + type + "!");
        } else {
            String senderId;
            synchronized (mSenderID) {
                // No sender ID yet means no token can be requested; updateConfig requests one as
                // soon as a non-empty sender ID arrives.
                if (mSenderID.equals("")) {
                    return;
                }
                senderId = mSenderID;
            }
            GCMTokenReceiver.getToken(this, senderId);
        }
    }

    @Override
    protected void updateConfig(PushProviderConfig config) {
        ReportManagerAPI.debug(TAG, "Updating config");

        synchronized (mPushTypesMask) {
            mPushTypesMask = config.getPushTypesMask();
        }

        String senderId = config.getSenderID();

        synchronized (mSenderID) {
            // An empty or unchanged sender ID keeps the stored one and requests no token, so
            // repeated identical configs don't re-fetch, while the mask above is still updated.
            if (senderId.equals("") || senderId.equals(mSenderID)) {
                return;
            }

            ReportManagerAPI.debug(TAG, "New senderId=" + senderId);
            mSenderID = senderId;
        }

        GCMTokenReceiver.getToken(this, senderId);
    }

    @Override
    protected boolean wasLaunchTriggeredByPush() {
        return GCMMessageReceiver.wasLaunchTriggeredByPush();
    }

    @Override
    public void onToken(String token) {
        synchronized (mPushTypesMask) {
            // Example: a mask of 2 (high priority only) gives 2 & 1 == 0, so the token is dropped;
            // a mask of 3 passes it on.
            if ((mPushTypesMask & PushType.PUSH_TYPE_NORMAL) == 0) {
                return;
            }
        }

        onAppIdentifierUpdate(token, PushType.PUSH_TYPE_NORMAL);
    }

    String getSenderID() {
        return mSenderID;
    }

    void onMessage(Map<String, String> message) {
        synchronized (mPushTypesMask) {
            if ((mPushTypesMask & PushType.PUSH_TYPE_NORMAL) == 0) {
                return;
            }
        }

        onPush(message, PushType.PUSH_TYPE_NORMAL);
    }
}
