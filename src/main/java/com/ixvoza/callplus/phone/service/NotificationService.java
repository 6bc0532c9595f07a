/*
 * Watches posted status-bar notifications and cancels the clearable ones from the system telephony
 * packages, which are the missed-call notifications. It does this only when the app is not the
 * default dialer, holds call-log read permission, and has a last-seen value above zero. When the
 * listener connects, it shows a toast once if a preference flag requests it, then clears that
 * flag.
 */
package com.ixvoza.callplus.phone.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    private final static String LOGTAG = NotificationService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(LOGTAG, "Notification Service started!");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            // Any Throwable from the base class is swallowed so the filtering below still runs.
            super.onNotificationPosted(sbn);
        } catch (Throwable e) {
        }

        Logger.d(LOGTAG, "Notification posted!! package name: " + sbn.getPackageName() +
            " id = " + sbn.getId() + " clearable = " + sbn.isClearable() + " ongoing = " + sbn.isOngoing());
        // The three guard branches log the same message even though each stops for a different
        // reason.
        if (PhoneCapabilitiesUtils.getInstance(getApplicationContext()).amItheDefaultDialer(getApplicationContext())) {
            //as the default dialer, there are no system missed call notifications to be closed
            Logger.d(LOGTAG, "We don't have the permission to read the call log!!");
        } else if (!NewPermissionModelUtils.checkReadCallLogPermission(getApplicationContext())) {
            //if the user didn't accept at least dangerous, we shouldn't do anything
            Logger.d(LOGTAG, "We don't have the permission to read the call log!!");
        } else if (DBUtils.getLastSeen(getApplicationContext()) <= 0) {
            //if the user didn't do the initial sync, there are no missed calls to close
            Logger.d(LOGTAG, "We don't have the permission to read the call log!!");
        } else {
            // Non-clearable notifications, such as ongoing call notifications, are left alone even
            // when they come from the telephony packages.
            if (sbn.isClearable() && 
                    (sbn.getPackageName().equals("com.android.server.telecom") || sbn.getPackageName().equals("com.android.phone"))) {
                //cancel the missed call notification that is cancelable
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Cancellation by key is used on API 21 and above, and the package, tag and id
                    // form is used below that.
                    cancelNotification(sbn.getKey());
                } else {
                    cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            super.onNotificationRemoved(sbn);
        } catch(Throwable e) {

        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        try {
            super.onListenerConnected();
        } catch (Throwable e) {

        }
        Logger.d(LOGTAG, "onListenerConnected!");
        //show the message once, if requested, after the notification access was granted
        CallbackManager.runOnUi(new Runnable() {
            @Override
            public void run() {
                // The flag must be set elsewhere before access is granted; otherwise nothing is
                // shown.
                SharedPreferences preferences = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
                boolean showNow = preferences.getBoolean("SHOW_ACCESS_NOTIFICATIONS_SNACKBAR", false);
                if (showNow) {
                    Toast.makeText(getApplicationContext(), R.string.c_access_notifications_go_back_message, Toast.LENGTH_LONG).show();
                    // commit writes synchronously, so the flag is already false if the listener
                    // reconnects, which makes the toast a one-time message.
                    preferences.edit().putBoolean("SHOW_ACCESS_NOTIFICATIONS_SNACKBAR", false).commit();
                }
            }
        });
    }
}
