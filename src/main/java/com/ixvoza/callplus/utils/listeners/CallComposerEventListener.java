/*
 * Carries call composer data and capability flags between parts of the app over
 * LocalBroadcastManager. Static senders pack a user together with subject, importance, location,
 * address, photo path and file id, or with capability flags, into intents. A subclass instance
 * registers itself, and onReceive unpacks those extras and dispatches to onCallComposerEvent or
 * onCapabilitiesEvent. register and unregister are synchronized and guarded by the registered
 * flag, so repeated calls to either one have no further effect.
 */
package com.ixvoza.callplus.utils.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.common_library.COMLibImpl;

public abstract class CallComposerEventListener extends BroadcastReceiver {

    public static final String CALL_COMPOSER_ACTION = "call_composer";
    /**
     * This builds "call_composer_refresh". register does not add it to its filter, so these
     * receivers never get refresh broadcasts.
     */
    public static final String CALL_COMPOSER_REFRESH_ACTION = CALL_COMPOSER_ACTION + "_refresh";

    public static final String CALL_COMPOSER_IMAGE_DOWNLOAD_ACTION =  CALL_COMPOSER_ACTION + "_image_downlod";

    /**
     * Extra keys shared by the senders and onReceive; renaming one needs both sides changed
     * together.
     */
    public static final String EXTRA_USER = "user";
    /**
     * sendCapabilities never sets this extra, so onReceive passes false for it on capability
     * broadcasts from this class.
     */
    public static final String EXTRA_IS_INCALLSHARING_CAPABLE = "is_incallsharing_capable";
    public static final String EXTRA_IS_CALLCOMPOSER_CAPABLE = "is_callcomposer_capable";
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_IMPORTANCE = "importance";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_LOCX = "locx";
    public static final String EXTRA_LOCY = "locy";
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_FTID = "ftId";
    public static final String EXTRA_LOCATION_ADDRESS = "location_address";

    public static final String CAPABILITIES_ACTION = "capabilities";
    /**
     * This builds "capabilities_request", which is also absent from the filter used by register.
     */
    public static final String CAPABILITIES_REQUEST_ACTION = CAPABILITIES_ACTION + "_request";

    private static final String LOGTAG = CallComposerEventListener.class.getName();

    /**
     * Tracks whether this instance is currently registered, so that register and unregister each
     * take effect only once per state change.
     */
    private boolean registered;

    public synchronized void register(Context context) {
        if (!registered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CALL_COMPOSER_ACTION);
            intentFilter.addAction(CAPABILITIES_ACTION);
            // LocalBroadcastManager keeps delivery inside the process. A null context falls back
            // to the library context.
            LocalBroadcastManager.getInstance(getContext(context)).registerReceiver(this, intentFilter);
            registered = true;
        }
    }

    public synchronized void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(getContext(context)).unregisterReceiver(this);
            registered = false;
        }
    }

    public static Context getContext(Context overrideContext) {
        // A null override falls back to COMLibImpl.getContext(); otherwise the given context is
        // used.
        return overrideContext == null ? COMLibImpl.getContext() : overrideContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            if (CALL_COMPOSER_ACTION.equals(action)) {
                // Boxed doubles let "extra absent" be told apart from a real 0.0 coordinate.
                Double x = null;
                Double y = null;
                if (intent.hasExtra(EXTRA_LOCX)) {
                    x = intent.getDoubleExtra(EXTRA_LOCX, 0d);
                }
                if (intent.hasExtra(EXTRA_LOCY)) {
                    y = intent.getDoubleExtra(EXTRA_LOCY, 0d);
                }

                // A location is built only when both coordinates are present. For example, locx
                // 1.5 without locy gives x=1.5 and y=null, so location is null.
                Pair<Double, Double> location = (x == null || y == null) ? null : new Pair<>(x, y);

                // Missing extras become null strings, false flags and an ftId of -1, which is
                // boxed to the Integer parameter.
                onCallComposerEvent(intent.getStringExtra(EXTRA_USER), intent.getBooleanExtra(EXTRA_INCOMING, false), intent.getBooleanExtra(EXTRA_IMPORTANCE, false), intent.getStringExtra(EXTRA_SUBJECT), location, intent.getStringExtra(EXTRA_PHOTO), intent.getIntExtra(EXTRA_FTID, -1), intent.getStringExtra(EXTRA_LOCATION_ADDRESS));
            } else if (CAPABILITIES_ACTION.equals(action)) {
                onCapabilitiesEvent(intent.getStringExtra(EXTRA_USER), intent.getBooleanExtra(EXTRA_IS_CALLCOMPOSER_CAPABLE, false), intent.getBooleanExtra(EXTRA_IS_INCALLSHARING_CAPABLE, false));
            }
        }
    }

    /**
     * Called from onReceive, which LocalBroadcastManager runs on the main thread for broadcasts
     * sent with sendBroadcast.
     */
    public abstract void onCallComposerEvent(String user, boolean incoming, boolean importance, String subject, Pair<Double, Double> location, String photo, Integer ftId, String locationAddress);

    public abstract void onCapabilitiesEvent(String user, boolean isCallComposerCapable, boolean isIncallSharingCapable);

    /**
     * Sends broadcast regarding Call Composer composed elements.
     */
    public static void sendComposerHelper(Context context, String user, CallComposerInfo composerData) {
        // The user is always put. With null composerData, nothing else is added.
        final Intent intent = new Intent(CALL_COMPOSER_ACTION);
        intent.putExtra(EXTRA_USER, user);
        if (composerData != null) {
            intent.putExtra(EXTRA_INCOMING, composerData.incoming);
            // Details are added when the data is not empty, or for incoming data that has a file
            // id other than null or -1. Incoming empty data with fileId 7 is sent in full, but
            // with fileId -1 only the user and incoming flag are sent.
            if (!composerData.isEmpty() || (composerData.incoming && (composerData.fileInfo != null && composerData.fileInfo.fileId != null && composerData.fileInfo.fileId != -1))) {
                final String subject = composerData.subject;
                if (subject != null) {
                    intent.putExtra(EXTRA_SUBJECT, subject);
                }
                // A null importance is sent as false.
                final boolean importance = Boolean.TRUE.equals(composerData.importance);
                intent.putExtra(EXTRA_IMPORTANCE, importance);
                final Pair<Double, Double> location = composerData.location;
                if (location != null && location.first != null && location.second != null) {
                    // Coordinates and the address go out only together, and only when both
                    // coordinates are non-null and DBUtils.isValidLocation accepts them. The
                    // address is never sent alone.
                    if (DBUtils.isValidLocation(location.first, location.second)) {
                        intent.putExtra(EXTRA_LOCX, location.first);
                        intent.putExtra(EXTRA_LOCY, location.second);
                        intent.putExtra(EXTRA_LOCATION_ADDRESS, composerData.locationAddress);
                    }
                }

                // The path and the file id are added independently, so either can be present
                // without the other.
                if (composerData.fileInfo != null) {
                    if (composerData.fileInfo.path != null) {
                        intent.putExtra(EXTRA_PHOTO, composerData.fileInfo.path);
                    }

                    if (composerData.fileInfo.fileId != null) {
                        intent.putExtra(EXTRA_FTID, composerData.fileInfo.fileId);
                    }
                }
            }
        }
        Logger.v(LOGTAG, "Broadcasting composer data " + intent);
        LocalBroadcastManager.getInstance(getContext(context)).sendBroadcast(intent);
    }

    public static void sendCapabilities(Context context, String user, boolean isCallComposerCapable) {
        final Intent intent = new Intent(CAPABILITIES_ACTION);
        intent.putExtra(EXTRA_USER, user);
        intent.putExtra(EXTRA_IS_CALLCOMPOSER_CAPABLE, isCallComposerCapable);
        Logger.v(LOGTAG, "Broadcasting capabilities for user " + user + " callcomposer=" + isCallComposerCapable);
        LocalBroadcastManager.getInstance(getContext(context)).sendBroadcast(intent);
    }

    /**
     * Broadcasts a request to refresh the call composer UI.
     */
    public static void sendRefresh(final Context context) {
        // The broadcast is handed to CallbackManager.runCallback instead of being sent inline, so
        // when it goes out depends on that manager.
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(getContext(context)).sendBroadcast(new Intent(CALL_COMPOSER_REFRESH_ACTION));
            }
        });
    }

    public static void sendCapabilitiesRequest(final Context context, final String user) {
        // The request is also routed through CallbackManager.runCallback and carries only the
        // user.
        CallbackManager.runCallback(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(CAPABILITIES_REQUEST_ACTION);
                intent.putExtra(EXTRA_USER, user);
                LocalBroadcastManager.getInstance(getContext(context)).sendBroadcast(intent);
            }
        });
    }

}
