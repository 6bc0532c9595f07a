package com.garvivan.extension.library.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;

import java.util.HashMap;

/**
 * Session queries and view cache
 *
 */
public class RequestAndViewCache {

    /**
     * LOG_TAG
     */
    private static final String LOGTAG = RequestAndViewCache.class.getName();

    /**
     * Singleton instance
     */
    private static RequestAndViewCache mInstance;

    /**
     * Cached object views.
     */
    private HashMap<String, HashMap<String, CachedObject<RemoteViews>>> mObjectRemoteViews;

    /**
     * Cached session views.
     */
    private HashMap<String, HashMap<String, CachedObject<Pair<RemoteViews, String>>>> mSessionRemoteViews;

    /**
     * Expiry time of pending view requests. Avoids multiple queries in a short time span.
     */
    private HashMap<String, HashMap<String, Long>> mRemoteViewsLoadingMap;

    /**
     * @return unique instance of cache
     */
    public static synchronized RequestAndViewCache getInstance() {
        // Lazy singleton; the class-level lock makes creation happen once.
        if (mInstance == null) {
            mInstance = new RequestAndViewCache();
        }
        return mInstance;
    }

    /**
     * Instance constructor
     */
    private RequestAndViewCache() {
        mObjectRemoteViews = new HashMap<String, HashMap<String, CachedObject<RemoteViews>>>();
        mSessionRemoteViews = new HashMap<String, HashMap<String, CachedObject<Pair<RemoteViews, String>>>>();
        mRemoteViewsLoadingMap = new HashMap<String, HashMap<String, Long>>();
    }

    /**
     * Retrieves the object view and, eventually, triggers an action to retrieve it
     *
     * @param context        context in use
     * @param id             object id
     * @param mimetype       action id
     * @param resultReceiver receiver to get info back to
     * @return {@link RemoteViews} if available, {@link Boolean} <code>true</code> if a view has been
     * requested but not available yet, and {@link Boolean} <code>false</code> otherwise
     */
    public synchronized Object getObjectRemoteView(Context context, String id, String mimetype,
                                                   final ExtensionConsumerReceiver resultReceiver) {
        Object mReturn = null;
        if ((id != null) && (mimetype != null)) {
            // A cached view is returned even when stale, with a refresh requested alongside it. A
            // negative expiretime never expires, while 0, as set by markObjectRemoteViewExpired,
            // is always past.
            boolean needsRefresh = true;
            HashMap<String, CachedObject<RemoteViews>> map;
            map = mObjectRemoteViews.get(mimetype);
            if (map != null) {
                CachedObject<RemoteViews> v = map.get(id);
                if (v != null) {
                    mReturn = v.object;
                    needsRefresh = ((v.expiretime >= 0) && (v.expiretime < SystemClock.elapsedRealtime()));
                }
            }
            if (needsRefresh) {
                // check if recently retrieved
                Long lastTime;
                HashMap<String, Long> remoteViewsLoadingMap = mRemoteViewsLoadingMap.get(mimetype);
                lastTime = remoteViewsLoadingMap == null ? null : remoteViewsLoadingMap.get(id);
                // Requests are throttled per mimetype and id: after a successful send, no new
                // request goes out for 30 seconds unless setObjectRemoteView or
                // markObjectRemoteViewExpired clears the entry.
                if ((lastTime == null) || (lastTime < SystemClock.elapsedRealtime())) {
                    // check if plugin is available
                    ExtensionInfo ei = ExtensionsManager.getInstance(context).getExtensionInfo(mimetype, null);
                    if ((ei != null) && (ei.enabled)) {
                        // request the remote view
                        Intent intent = ei.getIntentForAction(context,
                                "GET_REMOTE_VIEW",
                                id);
                        if (intent != null) {
                            intent.putExtra("object_id", id);
                            intent.putExtra("action_extra_result_receiver", resultReceiver);
                            try {
                                Log.d(LOGTAG, "Loading remote view with id = " + id);
                                // The throttle entry is recorded only when sendIntent returns
                                // non-null, so after a failed send or an exception the next call
                                // tries again at once. An exception leaves the result as the stale
                                // view or null.
                                if (CommunicationHelper.sendIntent(context, intent, false) != null) {
                                    if (remoteViewsLoadingMap == null) {
                                        remoteViewsLoadingMap = new HashMap<String, Long>();
                                        mRemoteViewsLoadingMap.put(mimetype, remoteViewsLoadingMap);
                                    }
                                    // request pending for 30 seconds
                                    remoteViewsLoadingMap.put(id, SystemClock.elapsedRealtime() + 30000L);

                                    // A stale view stays the result; TRUE is returned only when
                                    // there is nothing to show yet.
                                    if (mReturn == null) {
                                        mReturn = Boolean.TRUE;
                                    }
                                } else {
                                    // fail - no app to load the view.
                                    mReturn = Boolean.FALSE;
                                }
                            } catch (Throwable ex) {
                                Log.e(LOGTAG, "Error loading object view " + id, ex);
                            }
                        } else {
                            // fail, no intent to get the remote view
                            mReturn = Boolean.FALSE;
                        }
                    } else {
                        // Not installed anymore, nor available of any type:
                        mReturn = Boolean.FALSE;
                    }
                } else if (mReturn == null) {
                    // request still pending
                    mReturn = Boolean.TRUE;
                }
            }
        }
        return mReturn;
    }

    /**
     * Retrieves the session view and, eventually, triggers an action to retrieve it
     *
     * @param context        context in use
     * @param id             session id
     * @param mimetype       action id
     * @param resultReceiver receiver to get info back to
     * @return {@link RemoteViews} if available, {@link Boolean} <code>true</code> if a view has been
     * requested but not available yet, and {@link Boolean} <code>false</code> otherwise
     */
    public synchronized Object getSessionRemoteView(final Context context, final String id, final String mimetype,
                                                    final ExtensionConsumerReceiver resultReceiver) {
        Object mReturn = null;
        if ((id != null) && (mimetype != null)) {
            // Sessions have no throttle: every call that finds no fresh view sends a new request.
            boolean needsRefresh = true;
            HashMap<String, CachedObject<Pair<RemoteViews, String>>> map;
            map = mSessionRemoteViews.get(mimetype);
            if (map != null) {
                CachedObject<Pair<RemoteViews, String>> v = map.get(id);
                if (v != null) {
                    mReturn = v.object;
                    needsRefresh = ((v.expiretime >= 0) && (v.expiretime < SystemClock.elapsedRealtime()));
                }
            }
            if (needsRefresh) {
                // check if plugin is available
                ExtensionInfo ei = ExtensionsManager.getInstance(context).getExtensionInfo(mimetype, null);
                // Unlike the object path, an unavailable extension or a missing intent leaves the
                // result null rather than Boolean.FALSE.
                if ((ei != null) && (ei.enabled)) {
                    // request the remote view
                    Intent intent = ei.getIntentForAction(context,
                            "GET_REMOTE_VIEW",
                            "sess_" + id);
                    if (intent != null) {
                        // With a null handler, onReceiveResult runs on whichever thread delivers
                        // the result, not the main thread. A RESULT_CANCELED answer is forwarded
                        // first, then the session is removed.
                        final ResultReceiver receiverWrapper = new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                resultReceiver.send(resultCode, resultData);
                                if (resultCode == Activity.RESULT_CANCELED) {
                                    ExtensionsManager.getInstance(context).removeSession(context, mimetype, id, true);
                                }
                            }
                        };
                        // The raw id goes here, while the action request above uses the "sess_"
                        // prefix to keep session ids apart from object ids.
                        intent.putExtra("session_id", id);
                        intent.putExtra("action_extra_result_receiver", receiverWrapper);
                        // Only ActivityNotFoundException is caught; other exceptions from
                        // sendIntent reach the caller.
                        try {
                            Log.d(LOGTAG, "Loading session remote view with id = " + id);
                            if (CommunicationHelper.sendIntent(context, intent, false) != null) {
                                if (mReturn == null) {
                                    mReturn = Boolean.TRUE;
                                }
                            } else {
                                // fail, no app to load the view.
                                mReturn = Boolean.FALSE;
                            }
                        } catch (ActivityNotFoundException ex) { // Could be not found
                            Log.e(LOGTAG, "Error loading session view " + id, ex);
                        }
                    }
                }
            }
        }
        return mReturn;
    }

    /**
     * Sets object view, just added in the cache
     *
     * @param id
     * @param mimetype
     * @param rv
     */
    synchronized void setObjectRemoteView(String id,
                                          String mimetype,
                                          RemoteViews rv) {
        if ((mimetype != null) && (id != null)) {
            HashMap<String, CachedObject<RemoteViews>> map = mObjectRemoteViews.get(mimetype);
            if (map == null) {
                map = new HashMap<String, CachedObject<RemoteViews>>();
            }
            // cached for 120 seconds
            map.put(id, new CachedObject<RemoteViews>(rv, 120000L));
            // Registers a newly created inner map; for an existing one this just puts the same map
            // back.
            mObjectRemoteViews.put(mimetype, map);

            // Also remove get view flag
            HashMap<String, Long> remoteViewsLoadingMap = mRemoteViewsLoadingMap.get(mimetype);
            if (remoteViewsLoadingMap != null) {
                // Clearing the throttle lets the next expiry trigger a request at once instead of
                // waiting out the 30 seconds.
                remoteViewsLoadingMap.remove(id);
            }
        }
    }

    /**
     * Mark object view as expired, sets timestamp to 0
     *
     * @param id
     * @param mimetype
     */
    synchronized void markObjectRemoteViewExpired(String id,
                                                  String mimetype) {
        if ((mimetype != null) && (id != null)) {
            HashMap<String, CachedObject<RemoteViews>> map = mObjectRemoteViews.get(mimetype);
            if (map != null) {
                CachedObject<RemoteViews> v = map.get(id);
                if (v != null) {
                    // expire info
                    v.timestamp = 0;
                    v.expiretime = 0;
                }
                // Zero expiretime forces a refresh on the next get. The throttle is cleared too,
                // but only when the mimetype already has an object map.
                HashMap<String, Long> remoteViewsLoadingMap = mRemoteViewsLoadingMap.get(mimetype);
                if (remoteViewsLoadingMap != null) {
                    remoteViewsLoadingMap.remove(id);
                }
            }
        }
    }

    /**
     * Removes object view from cache
     *
     * @param id       object id
     * @param mimetype
     */
    synchronized void removeObjectRemoteView(String id,
                                             String mimetype) {
        if ((mimetype != null) && (id != null)) {
            HashMap<String, CachedObject<RemoteViews>> map = mObjectRemoteViews.get(mimetype);
            if (map != null) {
                // A pending throttle entry stays, so until it lapses the next get for this id
                // returns TRUE without sending a request.
                map.remove(id);
            }
        }
    }

    /**
     * Sets session view, just added in the cache
     *
     * @param id
     * @param mimetype
     * @param remoteView
     * @param url
     */
    synchronized void setSessionRemoteView(String id, String mimetype, RemoteViews remoteView, String url) {
        if ((id != null) && (mimetype != null)) {
            HashMap<String, CachedObject<Pair<RemoteViews, String>>> map = mSessionRemoteViews.get(mimetype);
            if (map == null) {
                map = new HashMap<String, CachedObject<Pair<RemoteViews, String>>>();
            }
            // cached for 120 seconds
            map.put(id, new CachedObject<Pair<RemoteViews, String>>(Pair.create(remoteView, url), 120000L));
            mSessionRemoteViews.put(mimetype, map);
        }
    }

    /**
     * Mark session view as expired, sets the timestamp to 0
     *
     * @param id
     * @param mimetype
     */
    synchronized void markSessionRemoteViewExpired(String id,
                                                   String mimetype) {
        if ((id != null) && (mimetype != null)) {
            HashMap<String, CachedObject<Pair<RemoteViews, String>>> map = mSessionRemoteViews.get(mimetype);
            if (map != null) {
                CachedObject<Pair<RemoteViews, String>> v = map.get(id);
                if (v != null) {
                    // expire info
                    v.timestamp = 0;
                    v.expiretime = 0;
                }
            }
        }
    }

    /**
     * Remove from cache
     *
     * @param id
     * @param mimetype
     */
    synchronized void removeSessionRemoteView(String id, String mimetype) {
        if ((id != null) && (mimetype != null)) {
            HashMap<String, CachedObject<Pair<RemoteViews, String>>> map = mSessionRemoteViews.get(mimetype);
            if (map != null) {
                map.remove(id);
            }
        }
    }

    /**
     * Removes the extension from the cache
     *
     * @param mimetype
     */
    public synchronized void removeExtension(String mimetype) {
        // Throttle entries for the mimetype are kept; clear() is the only call that drops them
        // all.
        mObjectRemoteViews.remove(mimetype);
        mSessionRemoteViews.remove(mimetype);
    }

    /**
     * Clears the cache
     */
    public synchronized void clear() {
        mObjectRemoteViews.clear();
        mSessionRemoteViews.clear();
        mRemoteViewsLoadingMap.clear();
    }

    private static class CachedObject<T> {
        public long timestamp;
        public long expiretime;
        public T object;

        public CachedObject(T object, long expiryTime) {
            timestamp = SystemClock.elapsedRealtime();
            // expiryTime is a duration in ms. A positive one becomes an absolute elapsedRealtime
            // deadline, e.g. created at 5000 with 120000 it expires at 125000. Zero or negative is
            // stored as is: 0 counts as expired, a negative value as never expiring.
            expiretime = (expiryTime > 0 ? timestamp + expiryTime : expiryTime);
            this.object = object;
        }
    }
}
