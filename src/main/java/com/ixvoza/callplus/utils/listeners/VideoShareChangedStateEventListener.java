/*
 * Broadcasts video share status changes within the process over LocalBroadcastManager.
 * setVideoShareStatus packs a VideoSharePreciseStatus and a session-up flag into an intent, and a
 * registered subclass instance receives it in onReceive and forwards both to
 * onVideoShareStateChanged. Registration is synchronized and guarded by a flag, just like the call
 * composer listener.
 */
package com.ixvoza.callplus.utils.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;

public abstract class VideoShareChangedStateEventListener extends BroadcastReceiver {

    public static final String VIDEO_SHARE_ACTION = "video_share_action";
    /**
     * This action has no common prefix with VIDEO_SHARE_ACTION and is not in the filter used by
     * register.
     */
    public static final String VIDEO_SHARE_REFRESH_ACTION = "video_share_refresh";
    public static final String EXTRA_VIDEO_SHARE_STATUS = "video_share_status";
    public static final String EXTRA_VIDEO_SHARE_SESSION_UP = "video_share_session_up";

    private static final String LOGTAG = VideoShareChangedStateEventListener.class.getName();

    private boolean registered;

    public synchronized void register(Context context) {
        if (!registered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(VIDEO_SHARE_ACTION);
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
        return overrideContext == null ? COMLibImpl.getContext() : overrideContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive does not check the action because the filter admits only VIDEO_SHARE_ACTION. A
        // missing status extra yields null, and a missing session flag yields false.
        final VideoSharePreciseStatus videoShareStatus = (VideoSharePreciseStatus) intent.getSerializableExtra(EXTRA_VIDEO_SHARE_STATUS);
        final boolean videoSessionUp = intent.getBooleanExtra(EXTRA_VIDEO_SHARE_SESSION_UP, false);

        onVideoShareStateChanged(videoShareStatus, videoSessionUp);
    }

    public abstract void onVideoShareStateChanged(VideoSharePreciseStatus videoShareStatus, boolean videoSessionUp);

    public static void setVideoShareStatus(Context context, VideoSharePreciseStatus videoShareStatus, boolean videoSessionUp) {
        final Intent intent = new Intent(VIDEO_SHARE_ACTION);
        // The status is sent as a Serializable extra, which matches the cast in onReceive.
        intent.putExtra(EXTRA_VIDEO_SHARE_STATUS, videoShareStatus);
        intent.putExtra(EXTRA_VIDEO_SHARE_SESSION_UP, videoSessionUp);
        Logger.e(LOGTAG, "Broadcasting video share data " + intent);
        LocalBroadcastManager.getInstance(getContext(context)).sendBroadcast(intent);
    }

    /**
     * Refreshes the UI
     */
    public static void sendRefresh(final Context context) {
        // Unlike the call composer refresh, this one is sent immediately rather than through
        // CallbackManager.
        LocalBroadcastManager.getInstance(getContext(context)).sendBroadcast(new Intent(VIDEO_SHARE_REFRESH_ACTION));
    }
}
