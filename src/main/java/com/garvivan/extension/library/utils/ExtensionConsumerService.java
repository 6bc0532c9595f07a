/*
 * Base IntentService for an extension consumer: it routes extension broadcasts and wrapped action
 * intents on its worker thread. onHandleIntent first asks getWrappedIntent to check a wrapped
 * intent and re-target it at the extension's own component. On the way out user extras are
 * anonymized, and results coming back are deanonymized. Any other intent is parsed in turn as a
 * refresh, object or message, show-message, session or package broadcast; the service updates
 * RequestAndViewCache and the session provider, then passes each event to the subclass's helper.
 * Subclasses supply that helper, fetched in onCreate before any intent is handled, and the
 * configuration, kept in one static field shared by all instances.
 */
package com.garvivan.extension.library.utils;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garvivan.extension.library.broadcast.BroadcastUtils;
import com.garvivan.extension.library.broadcast.MessageBroadcast;
import com.garvivan.extension.library.broadcast.ObjectBroadcast;
import com.garvivan.extension.library.broadcast.RefreshViewsBroadcast;
import com.garvivan.extension.library.broadcast.SessionBroadcast;
import com.garvivan.extension.library.broadcast.ShowMessageBroadcast;
import com.garvivan.extension.library.configuration.ExtensionConsumerConfiguration;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Subclasses pass a worker name to the constructor and implement
 * createExtensionConsumerConfiguration and getExtensionConsumerServiceHelper.
 */
public abstract class ExtensionConsumerService extends IntentService {

    private final static String LOGTAG = ExtensionConsumerService.class.getName();

    /**
     * getWrappedIntent unwraps an intent only when its action equals this value and the four wrap
     * extras below are all non-empty.
     */
    public static final String ACTION_WRAP = "ACTION_WRAP";

    /**
     * Class name of the target component; it is combined with EXTRA_PACKAGE_NAME into the
     * ComponentName of the unwrapped intent.
     */
    public final static String EXTRA_COMPONENT_NAME = "wrap_component_name";

    /**
     * This action replaces ACTION_WRAP on the unwrapped intent.
     */
    public final static String EXTRA_ORIGINAL_ACTION = "wrap_original_action";

    /**
     * Must name the package that ExtensionsManager has registered for EXTRA_MIMETYPE, or the
     * wrapped intent is rejected.
     */
    public final static String EXTRA_PACKAGE_NAME = "wrap_package_name";

    /**
     * Keys the registration check and the anonymization. Unlike the other three wrap extras, it
     * stays on the forwarded intent.
     */
    public final static String EXTRA_MIMETYPE = "wrap_mimetype";

    /**
     * Shared by every instance in the process and null until checkExtensionConsumerConfiguration
     * first runs.
     */
    private static ExtensionConsumerConfiguration sConfiguration;

    /**
     * Guards both the read and the lazy creation of sConfiguration, so a concurrent first creation
     * is seen by all readers.
     */
    private static final Object CONFIGURATION_LOCK = new Object();

    /**
     * Set in onCreate and used for every event callback in onHandleIntent.
     */
    private ExtensionConsumerServiceHelper mExtensionConsumerServiceHelper;

    /**
     * IntentService uses this name for its worker thread.
     */
    public ExtensionConsumerService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance; onHandleIntent calls methods on it for refresh,
        // object, message, show-message and session events without a null check.
        mExtensionConsumerServiceHelper = getExtensionConsumerServiceHelper();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // On Android 8 and later, intents flagged by CommunicationHelper put the service in the
        // foreground before the intent is queued, using the subclass's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CommunicationHelper.shouldStartAsForeground(intent)) {
            String channelId = this.getNotificationChannelId();
            // 6662 is the notification id given to startForeground; stopForeground(true) below
            // removes the same notification.
            startForeground(6662, NotificationUtils.createForegroundNotification(this, null,channelId));
        }
        // IntentService's onStartCommand queues the intent for the worker thread and returns its
        // redelivery mode, which is passed back unchanged.
        int ret = super.onStartCommand(intent, flags, startId);
        // The foreground state is dropped as soon as the intent is queued, not after
        // onHandleIntent finishes; the same condition is re-evaluated so only calls that started
        // it stop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CommunicationHelper.shouldStartAsForeground(intent)) {
            stopForeground(true);
        }
        return ret;
    }

    /**
     * Returns null until some instance has called checkExtensionConsumerConfiguration.
     */
    public static ExtensionConsumerConfiguration getExtensionConsumerConfiguration(Context context) {
        synchronized (CONFIGURATION_LOCK) {
            return sConfiguration;
        }
    }

    /**
     * Lazily creates the shared configuration; only the first caller's
     * createExtensionConsumerConfiguration result is kept, and later calls from any instance leave
     * it unchanged.
     */
    public void checkExtensionConsumerConfiguration(Context context) {
        synchronized (CONFIGURATION_LOCK) {
            if (sConfiguration == null) {
                sConfiguration = createExtensionConsumerConfiguration(context);
            }
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        // Delegating to IntentService keeps the intent queued for onHandleIntent; an override that
        // skipped super would drop the request.
        super.onStart(intent, startId);
    }

    /**
     * Creates the consumer configuration object.
     * 
     * @param context the context.
     * @return the consumer configuration
     */
    public abstract ExtensionConsumerConfiguration createExtensionConsumerConfiguration(
            Context context);

    /**
     * Called once from onCreate; the returned helper receives every event this service dispatches.
     */
    public abstract ExtensionConsumerServiceHelper getExtensionConsumerServiceHelper();

    /**
     * Returns the notification channel id used when the service is started in the
     * foreground on Android 8+.
     *
     * @return the notification channel id.
     */
    public String getNotificationChannelId(){ return null; }

    /**
     * Runs on the worker thread, one intent at a time. Order matters: a wrapped intent is
     * forwarded and nothing else runs. Otherwise each parser is tried in turn (refresh, object or
     * message, show-message, session), and package events and the unknown-broadcast toast come
     * last. An ACTION_WRAP intent that fails validation gets a null result from getWrappedIntent,
     * so it falls through to broadcast parsing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        /*
         * Unwrap wrapped actions here
         */
        Intent wrappedIntent = getWrappedIntent(intent);
        if (wrappedIntent != null) {
            Log.v(LOGTAG, "Found wrapped intent "
                    + wrappedIntent.getAction()
                    + " to "
                    + (wrappedIntent.getComponent() == null ? "null" : wrappedIntent.getComponent()
                            .toShortString()));
            // Sends the re-targeted intent through CommunicationHelper; its action and component
            // come from the wrap extras.
            CommunicationHelper.sendIntent(this, wrappedIntent, false);
        } else {

            if (intent != null)
            {
                // A refresh broadcast only updates cache and views, then returns before object
                // parsing is tried.
                RefreshViewsBroadcast rvb = BroadcastUtils.createRefreshViewsBroadcastFromIntent(intent);
                if (rvb != null)
                {
                    // A null mimetype means all extensions, so the whole cache is cleared;
                    // otherwise only that extension's entries are dropped.
                    if (rvb.mimetype == null)
                    {
                        RequestAndViewCache.getInstance().clear();
                    }
                    else
                    {
                        RequestAndViewCache.getInstance().removeExtension(rvb.mimetype);
                    }
                    mExtensionConsumerServiceHelper.refreshViews(this,rvb.mimetype);
                    return;
                }

                // May return a MessageBroadcast, another ObjectBroadcast or null; a null result
                // leads to the show-message and session parsers.
                ObjectBroadcast obj = BroadcastUtils.createFromBroadcastIntent(intent);
                // Sender and receiver are deanonymized before the enabled check, and a failed
                // deanonymization sets them to null rather than keeping the anonymized value.
                if (obj instanceof MessageBroadcast)
                {
                    ((MessageBroadcast)obj).msgSender = this.deanonymizeInBroadcast(obj.mimetype,obj.senderPackagename,((MessageBroadcast)obj).msgSender);
                    ((MessageBroadcast)obj).msgReceiver = this.deanonymizeInBroadcast(obj.mimetype,obj.senderPackagename,((MessageBroadcast)obj).msgReceiver);
                    if (ExtensionsManager.getInstance(this).isExtensionEnabled(obj.mimetype))
                    {
                        // Each id in ids is handled on its own. Null or empty ids, or an action
                        // other than new, modified or deleted, produce no callback.
                        if (obj.ids != null && obj.ids.length > 0)
                        {
                            for (String id : obj.ids)
                            {
                                if ("com.garvivan.extensions.message.new".equals(intent.getAction()))
                                {

                                    String consumerId = null;
                                    // Marking the cached view expired before the callback means
                                    // views rebuilt by the helper do not reuse the stale one.
                                    RequestAndViewCache.getInstance().markObjectRemoteViewExpired(id,obj.mimetype);
                                    consumerId = mExtensionConsumerServiceHelper.newMessageReceived(this, id, 
                                            ((MessageBroadcast)obj).msgSender, 
                                            ((MessageBroadcast)obj).msgReceiver,
                                            obj.senderPackagename, 
                                            obj.title, 
                                            obj.preview, 
                                            obj.iconId, 
                                            obj.uri, 
                                            obj.mimetype,
                                            obj.extensionFetchUrl,
                                            ((MessageBroadcast)obj).userNotified,
                                            obj.extraInfos                                            
                                            );
                                    // The consumer id links the helper's own record to this
                                    // broadcast; without one nothing is mapped and views are not
                                    // refreshed.
                                    if (TextUtils.isEmpty(consumerId)) {
                                        Log.w(LOGTAG, "New message received event returned no consumer Id");
                                    } else
                                    {
                                        // Mapping and refresh happen once per id, so a broadcast
                                        // with three ids refreshes this mimetype's views three
                                        // times.
                                        ExtensionsManager.getInstance(this).mapConsumerIdToObjectBroadcast(this, consumerId, obj);
                                        mExtensionConsumerServiceHelper.refreshViews(this,obj.mimetype);
                                    }
                                }
                                else if ("com.garvivan.extensions.message.modified".equals(intent.getAction()))
                                {
                                    // A modified message only expires the cached view; unlike new
                                    // messages, no mapping or refresh is done here.
                                    RequestAndViewCache.getInstance().markObjectRemoteViewExpired(id,obj.mimetype);
                                    mExtensionConsumerServiceHelper.modifiedMessageReceived(this, id, 
                                            ((MessageBroadcast)obj).msgSender, 
                                            ((MessageBroadcast)obj).msgReceiver,
                                            obj.senderPackagename, 
                                            obj.title, 
                                            obj.preview, 
                                            obj.iconId, 
                                            obj.uri, 
                                            obj.mimetype,
                                            obj.extensionFetchUrl,
                                            obj.extraInfos
                                            );
                                }
                                else if ("com.garvivan.extensions.message.deleted".equals(intent.getAction()))
                                {
                                    // Deleted entries are removed from the cache outright rather
                                    // than marked expired.
                                    RequestAndViewCache.getInstance().removeObjectRemoteView(id, obj.mimetype);
                                    mExtensionConsumerServiceHelper.deletedMessageReceived(this, id, 
                                            ((MessageBroadcast)obj).msgSender, 
                                            ((MessageBroadcast)obj).msgReceiver,
                                            obj.senderPackagename, 
                                            obj.title, 
                                            obj.preview, 
                                            obj.iconId, 
                                            obj.uri, 
                                            obj.mimetype,
                                            obj.extensionFetchUrl,
                                            obj.extraInfos
                                            );
                                }
                            }
                        }
                    }
                }
                else if (obj != null)
                {
                    // Non-message objects follow the same per-id pattern as messages, without
                    // sender and receiver fields and without deanonymization.
                    if (ExtensionsManager.getInstance(this).isExtensionEnabled(obj.mimetype))
                        { 
                        if (obj.ids != null && obj.ids.length > 0)
                        {
                            for (String id : obj.ids)
                            {
                                if ("com.garvivan.extensions.object.new".equals(intent.getAction()))
                                {
                                    String consumerId = null;
                                    // Expired before newObjectReceived so any view the helper
                                    // builds is fresh.
                                    RequestAndViewCache.getInstance().markObjectRemoteViewExpired(id,obj.mimetype);
                                    consumerId = mExtensionConsumerServiceHelper.newObjectReceived(this, id, 
                                            obj.senderPackagename, 
                                            obj.title, 
                                            obj.preview, 
                                            obj.iconId, 
                                            obj.uri, 
                                            obj.mimetype,
                                            obj.extensionFetchUrl,
                                            obj.extraInfos);
                                    if (TextUtils.isEmpty(consumerId)) {
                                        Log.w(LOGTAG, "New message received event returned no consumer Id");
                                    } else
                                    {
                                        // As with messages, a non-empty consumer id is mapped to
                                        // the broadcast and the mimetype's views are refreshed.
                                        ExtensionsManager.getInstance(this).mapConsumerIdToObjectBroadcast(this, consumerId, obj);
                                        mExtensionConsumerServiceHelper.refreshViews(this,obj.mimetype);
                                    }
                                }
                                else if ("com.garvivan.extensions.object.modified".equals(intent.getAction()))
                                {
                                    RequestAndViewCache.getInstance().markObjectRemoteViewExpired(id,obj.mimetype);
                                    mExtensionConsumerServiceHelper.modifiedObjectReceived(this, id, 
                                            obj.senderPackagename, 
                                            obj.title, 
                                            obj.preview, 
                                            obj.iconId, 
                                            obj.uri, 
                                            obj.mimetype,
                                            obj.extensionFetchUrl,
                                            obj.extraInfos
                                            );
                                }
                                else if ("com.garvivan.extensions.object.deleted".equals(intent.getAction()))
                                {
                                    // Removed rather than expired, matching the deleted-message
                                    // path.
                                    RequestAndViewCache.getInstance().removeObjectRemoteView(id,obj.mimetype);
                                    mExtensionConsumerServiceHelper.deletedObjectReceived(this, id, 
                                            obj.senderPackagename, 
                                            obj.title, 
                                            obj.preview, 
                                            obj.iconId, 
                                            obj.uri, 
                                            obj.mimetype,
                                            obj.extensionFetchUrl,
                                            obj.extraInfos
                                            );
                                }
                            }
                        }
                    }
                }
                else 
                {
                    // Only reached when the intent is neither a refresh nor an object broadcast.
                    ShowMessageBroadcast smb = BroadcastUtils.createShowMessageBroadcastFromIntent(intent);
                    if (smb != null)
                    {
                        // No package name is passed, so the extension is looked up by mimetype
                        // alone; a failure sets sender to null.
                        smb.sender = this.deanonymizeInBroadcast(smb.mimetype,null,smb.sender);
                        if (ExtensionsManager.getInstance(this).isExtensionEnabled(smb.mimetype))
                             mExtensionConsumerServiceHelper.showMessageReceived(this,smb.id,smb.mimetype,smb.sender);
                    }
                    else
                    {
                        // Session broadcasts are tried after show-message; a null result means the
                        // intent is treated as a package event or as unknown.
                        SessionBroadcast sesb = BroadcastUtils.createSessionBroadcastFromIntent(intent);
                        if (sesb != null)
                        {
                            if (ExtensionsManager.getInstance(this).isExtensionEnabled(sesb.mimetype))
                            {
                                // Unlike the message path, the user id is only deanonymized once
                                // the extension is known to be enabled.
                                sesb.userId = this.deanonymizeInBroadcast(sesb.mimetype,null,sesb.userId);
                                switch (sesb.myAction)
                                {
                                case OPEN:
                                    // OPEN writes the session provider row as an upsert keyed by
                                    // mimetype and session id; it updates first and inserts only
                                    // when no row matched.
                                    RequestAndViewCache.getInstance().markSessionRemoteViewExpired(sesb.sessionId,sesb.mimetype);
                                    ContentValues values = new ContentValues();
                                    // Null fields are left out, so on update an OPEN never clears
                                    // a stored column to null.
                                    if (sesb.mimetype != null) values.put("session_mimetype", sesb.mimetype);
                                    if (sesb.icon != null) values.put("session_icon", sesb.icon);
                                    if (sesb.sessionId != null) values.put("session_id", sesb.sessionId);
                                    if (sesb.subtitle != null) values.put("session_subtitle", sesb.subtitle);
                                    if (sesb.title != null) values.put("session_title", sesb.title);
                                    if (sesb.userId != null) values.put("session_user", sesb.userId);
                                    // update returns the number of rows changed; fewer than one
                                    // means the session is new.
                                    if (this.getContentResolver().update(
                                                   ExtensionsManager.getInstance(this).getSessionProviderUri(),
                                                   values, 
                                                   "session_mimetype=? and session_id=?", 
                                                   new String[] { sesb.mimetype, sesb.sessionId }) < 1)
                                    {
                                        Log.d(LOGTAG, "Inserting session " + sesb.sessionId + " with user " + sesb.userId);
                                        this.getContentResolver().insert(
                                                ExtensionsManager.getInstance(this).getSessionProviderUri(),
                                                values);
                                    }
                                    else Log.d(LOGTAG, "Modified session " + sesb.sessionId + " with user " + sesb.userId);
                                    mExtensionConsumerServiceHelper.newSessionReceived(this,sesb.sessionId,sesb.userId,sesb.title,sesb.subtitle,sesb.icon, sesb.mimetype);
                                    break;
                                case MODIFIED:
                                    // MODIFIED writes only icon, subtitle and title, so the stored
                                    // user id and key columns keep their values.
                                    RequestAndViewCache.getInstance().markSessionRemoteViewExpired(sesb.sessionId,sesb.mimetype);
                                    ContentValues modifiedValues = new ContentValues();
                                    if (sesb.icon != null) modifiedValues.put("session_icon", sesb.icon);
                                    if (sesb.subtitle != null) modifiedValues.put("session_subtitle", sesb.subtitle);
                                    if (sesb.title != null) modifiedValues.put("session_title", sesb.title);
                                    // A modify for an unknown session logs a warning and inserts
                                    // nothing, yet modifiedSessionReceived is still called below.
                                    if (this.getContentResolver().update(
                                            ExtensionsManager.getInstance(this).getSessionProviderUri(),
                                            modifiedValues, 
                                            "session_mimetype=? and session_id=?", 
                                            new String[] { sesb.mimetype, sesb.sessionId }) < 1)
                                    {
                                        Log.w(LOGTAG, "Session not found on modified event: " + sesb.mimetype + ", " + sesb.sessionId + ", " + sesb.userId);
                                    } else Log.d(LOGTAG, "Modified session " + sesb.sessionId + " with user " + sesb.userId);
                                    mExtensionConsumerServiceHelper.modifiedSessionReceived(this,sesb.sessionId,sesb.userId,sesb.title,sesb.subtitle,sesb.icon, sesb.mimetype);
                                    break;
                                case CLOSE:
                                    // CLOSE drops the cached view and deletes the provider row
                                    // before notifying the helper, which still receives the
                                    // broadcast's fields.
                                    RequestAndViewCache.getInstance().removeSessionRemoteView(sesb.sessionId,sesb.mimetype);
                                    getContentResolver().delete(ExtensionsManager.getInstance(this).getSessionProviderUri(),
                                            "session_mimetype=? and session_id=?", 
                                            new String[] { sesb.mimetype, sesb.sessionId });
                                    Log.d(LOGTAG, "Removed session " + sesb.sessionId + " from extension " + sesb.mimetype);
                                    mExtensionConsumerServiceHelper.closedSessionReceived(this,sesb.sessionId,sesb.userId,sesb.title,sesb.subtitle,sesb.icon, sesb.mimetype);
                                }
                            }
                        }
                        else //Otherwise the broadcast was unknown.
                        {
                            // Set only when one of the three package actions is handled; otherwise
                            // the toast below reports the intent.
                            Boolean handled = false;
                            String dataString = intent.getDataString();
                            // Package events carry a data URI such as "package:com.example.ext",
                            // which the next line reduces to "com.example.ext".
                            if (dataString != null && dataString.startsWith("package:"))
                            {
                                String packageName = dataString.replace("package:", "");
                                // Events about this app's own package are ignored and end up
                                // reported as unknown.
                                if (!TextUtils.isEmpty(packageName) && 
                                        !(packageName.equals(this.getPackageName())))
                                    {
                                    if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) 
                                    {
                                        ExtensionsManager.getInstance(this.getApplicationContext()).onPackageAdded(this.getApplicationContext(), packageName);
                                        handled = true;
                                    }
                                    else if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction()))
                                    {
                                        ExtensionsManager.getInstance(this.getApplicationContext()).onPackageRemoved(this.getApplicationContext(), packageName);
                                        handled = true;
                                    }
                                    else if ("com.garvivan.extensions.init.finished".equals(intent.getAction())) {
                                        // Marks the extension from that package as initialized;
                                        // the null argument stands in for the mimetype.
                                        ExtensionsManager.getInstance(this.getApplicationContext()).setInitialized(this, packageName, null, true);
                                        handled = true;
                                    }
                                }
                            }
                            // Reached for any intent no parser accepted, including package intents
                            // with another action or this app's own package.
                            if (!handled)
                            {
                                Log.w(LOGTAG, "Unknown broadcast received!!!");
                                NotificationUtils.showToast(this, "Unknown broadcast received " + intent.getAction(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                 }

           }
            else 
            {
                // A null intent can reach onHandleIntent; it is only logged.
                Log.w(LOGTAG, "Empty intent received");
            }
        }
    }

    /**
     * Retrieves wrapped intent
     * 
     * @param intent the intent from the service
     * @return the wrapped intent if it exists
     */
    private Intent getWrappedIntent(Intent intent) {
        // Stays null unless every check below passes, so callers treat null as "not a usable
        // wrap".
        Intent wrappedIntent = null;
        if (intent != null && ACTION_WRAP.equals(intent.getAction())) {
            String componentName = intent.getStringExtra(EXTRA_COMPONENT_NAME);
            String originalAction = intent.getStringExtra(EXTRA_ORIGINAL_ACTION);
            final String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            final String mimetype = intent.getStringExtra(EXTRA_MIMETYPE);

            // Read before the clone so the proxy below can forward results to the caller's
            // receiver.
            final Parcelable resultReceiver = intent
                    .getParcelableExtra("action_extra_result_receiver");

            // All four extras must be non-empty and the package must own the extension for the
            // mimetype; an intent aimed at another package's component is rejected here.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(componentName)
                    && !TextUtils.isEmpty(originalAction) && !TextUtils.isEmpty(mimetype)
                    && isRegisteredExtension(mimetype, packageName)) {
                // Cloned so the original intent is left unchanged while extras are removed and
                // replaced.
                wrappedIntent = (Intent) intent.clone();
                // The routing extras are dropped so the target component only sees its own
                // payload.
                wrappedIntent.removeExtra(EXTRA_COMPONENT_NAME);
                wrappedIntent.removeExtra(EXTRA_ORIGINAL_ACTION);
                wrappedIntent.removeExtra(EXTRA_PACKAGE_NAME);

                /*
                 * Swap out any addresses that may have been used
                 */

                try {
                    // User id, sender and receiver are replaced with their anonymized form for
                    // this mimetype and package; absent or empty extras are left as they are.
                    anonymizeExtra(wrappedIntent, "action_extra_user_id",
                            mimetype, packageName);
                    anonymizeExtra(wrappedIntent, "action_extra_sender", mimetype,
                            packageName);
                    anonymizeExtra(wrappedIntent, "action_extra_receiver",
                            mimetype, packageName);
                } catch (UnsupportedEncodingException e) {
                    // Encoding and hashing failures from anonymization are rethrown unchecked,
                    // which aborts handling of this intent.
                    throw new RuntimeException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }

                /*
                 * Deanonymize the addresses in the result before passing it on to the original receiver
                 */
                if (resultReceiver instanceof ResultReceiver) {
                    // The caller's receiver is replaced by a proxy that deanonymizes the same
                    // three keys in the result bundle before forwarding it, so the extension only
                    // ever sees anonymized values and the caller gets the real ones. With a null
                    // handler, onReceiveResult runs on whichever thread calls send.
                    wrappedIntent.putExtra("action_extra_result_receiver", new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            try {
                                deanonymizeExtra(resultData, "action_extra_user_id",
                                        mimetype, packageName);
                                deanonymizeExtra(resultData, "action_extra_sender",
                                        mimetype, packageName);
                                deanonymizeExtra(resultData, "action_extra_receiver",
                                        mimetype, packageName);
                                ((ResultReceiver) resultReceiver).send(resultCode, resultData);
                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            } catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
                // For example, extras original action "X", package "P" and component "C" yield an
                // intent with action X addressed to P/C.
                wrappedIntent.setAction(originalAction);
                wrappedIntent.setComponent(new ComponentName(packageName, componentName));
            } else {
                // A rejected wrap still returns null, and onHandleIntent then tries to parse it as
                // a broadcast.
                Log.v(LOGTAG, "Cannot find a suitable service or action to redirect a wrapped action to...");
            }
        }
        return wrappedIntent;
    }

    /*
     * Returns true if the given package provides the extension for the given mimetype.
     */
    private boolean isRegisteredExtension(String mimetype, String packageName) {
        // Any failure during lookup, including runtime errors, counts as not registered.
        try {
            ExtensionInfo info = ExtensionsManager.getInstance(this).getExtensionInfo(mimetype, packageName);
            // The resolved info must name exactly this package, so a mimetype registered to
            // another package does not match.
            return info != null && packageName.equals(info.packageName);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Replaces the extra in place and returns its original value; callers rely only on the side
     * effect.
     */
    private String anonymizeExtra(Intent intent, String extra, String mimetype, String packageName)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String string = intent.getStringExtra(extra);
        // Missing or empty extras are not anonymized, so an empty value passes through unchanged.
        if (!TextUtils.isEmpty(string)) {
            intent.putExtra(extra,
                    ExtensionsManager.getInstance(this).anonymizeUser(mimetype, packageName, string));
        }
        return string;
    }

    /**
     * Mirror of anonymizeExtra for result bundles; a null bundle or a missing key leaves
     * everything untouched.
     */
    private String deanonymizeExtra(Bundle bundle, String extra, String mimetype, String packageName)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String string = bundle == null ? null : bundle.getString(extra);
        if (!TextUtils.isEmpty(string)) {
            bundle.putString(extra,
                    ExtensionsManager.getInstance(this).deanonymizeUser(mimetype, packageName, string));
        }
        return string;
    }

    /*
     * Deanonymize addresses contained in broadcasts.
     * Returns null if the extension info cannot be resolved or deanonymization fails.
     */
    private String deanonymizeInBroadcast(String mimetype, String packageName, String anonymized) {
        // Looks up the extension by mimetype and, where given, package; a null package is passed
        // through for show-message and session broadcasts.
        try {
            ExtensionInfo info = ExtensionsManager.getInstance(this).getExtensionInfo(mimetype,packageName);

            // Extensions flagged with clear addresses send real values, so the input is returned
            // unchanged.
            if (!info.isClearAddresses()) {
                // The resolved info.packageName is used rather than the argument, which may be
                // null.
                anonymized = ExtensionsManager.getInstance(this).deanonymizeUser(mimetype, info.packageName,
                        anonymized);
            }
        } catch (Throwable e) {
            // Any failure, including a null info from the lookup, replaces the value with null
            // instead of returning the anonymized string.
            anonymized = null;
        }
        return anonymized;
    }
}
