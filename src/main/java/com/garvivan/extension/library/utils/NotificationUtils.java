package com.garvivan.extension.library.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garvivan.extension.library.R;

/**
 * Notification utils
 *
 */
public abstract class NotificationUtils {

    /**
     * Default channel ID
     */
    public static final String CHANNEL_ID = "GSMA Extension Library";


    /**
     * Create foreground notification
     *
     * @param context
     * @param pluginName plugin name
     * @param channelId channel ID
     * @return Notification
     */
    static Notification createForegroundNotification(
            Context context,
            String pluginName,
            String channelId) {
        String title;
        String text;
        // A null or empty plugin name selects the generic strings; otherwise the name is formatted
        // into both title and text.
        if (TextUtils.isEmpty(pluginName)) {
            title = context.getString(R.string.notification_no_extension_name_title);
            text = context.getString(R.string.notification_no_extension_name_text);
        } else {
            title = context.getString(R.string.notification_with_extension_name_title, pluginName);
            text = context.getString(R.string.notification_with_extension_name_text, pluginName);
        }
        
        // Falls back to the default channel when no channel ID is given
        String usedChannelId = TextUtils.isEmpty(channelId) ? CHANNEL_ID : channelId;
        // Notification channels exist only from Android 8.0, and there a notification posted to a
        // channel that does not exist is not shown, so the channel is ensured first. The ID
        // doubles as the channel name, with IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           checkOrCreateNotificationChannel(context, usedChannelId, usedChannelId, NotificationManager.IMPORTANCE_NONE);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, usedChannelId)
            .setSmallIcon(R.drawable.ext_vf_status_notification_icon)
            .setContentTitle(title)
            .setContentText(text);

        return mBuilder.build();
    }

    /**
     * Checks if the specified Id exists otherwise it creates a new channel with the (context, channelID, channelName, channelImportance) parameters.
     *
     * @param context
     * @param channelId channel identifier
	 * @param channelName channel name
	 * @param channelImportance channel importance
     */
    @TargetApi(Build.VERSION_CODES.O)
	private static void checkOrCreateNotificationChannel(
           Context context,
		   String channelId,
           String channelName,
           int channelImportance) {

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        NotificationChannel channel = null;
        try {
            // A failed lookup is treated like a missing channel, so creation is attempted.
            channel = notificationManager.getNotificationChannel(channelId);
        } catch (Throwable t) {
            // Just swallow
        }

        // An existing channel is left as it is, so its name and importance are not changed here.
        if (channel == null) {
            NotificationChannel newChannel = new NotificationChannel(channelId, channelName, channelImportance);

            notificationManager.createNotificationChannel(newChannel);
        }
	}

    public static void showToast(final Context context, final String string, final int duration) {
        // Toasts need a Looper thread; posting to the main looper lets this be called from any
        // thread. The method returns before the toast is shown.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            public void run() {
                android.widget.Toast toast = android.widget.Toast.makeText(context, string, duration );
                toast.show();
            }
        });
    }


}
