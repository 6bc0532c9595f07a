/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The ongoing-call notification. The plug-in posts its own call notifications; this one clears
 * them once no call is left.
 */
public class StatusBarNotifier {

    /** The notification id of the ongoing call. */
    public static final int NOTIFICATION_IN_CALL = 1;
    public static final int NOTIFICATION_INCOMING_CALL = 2;

    private final Context mContext;

    public StatusBarNotifier(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Removes the call notifications when no call is left. */
    public void refreshNotification() {
        CallList callList = InCallPresenter.getInstance().getCallList();
        if (callList == null || callList.getFirstCall() == null) {
            clearAllCallNotifications(mContext);
        }
    }

    public static void clearAllCallNotifications(Context backupContext) {
        NotificationManager nm = (NotificationManager) backupContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_IN_CALL);
            nm.cancel(NOTIFICATION_INCOMING_CALL);
        }
    }

    /** A broadcast to NotificationBroadcastReceiver with the given action. */
    public static PendingIntent createNotificationPendingIntent(Context context, String action) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
