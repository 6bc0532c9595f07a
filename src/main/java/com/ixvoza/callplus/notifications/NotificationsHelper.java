/*
 * Builds the Android notifications and custom notification layouts used for calls, and posts or
 * removes them through the system NotificationManager. The protected factory methods each wrap a
 * NotificationCompat.Builder and return a finished Notification, which callers then pass to
 * showNotification under an id such as the constants below. Passing the same id to
 * cancelNotification removes it. Most notifications are marked private and carry a generic public
 * version from createPublicVersion, so the lock screen hides caller details. The RemoteViews
 * factories inflate layouts, recolour them on devices that pass a Utility check, and fill one row
 * per grouped missed-call item.
 */
package com.ixvoza.callplus.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.phone.ContactInfo;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;

public class NotificationsHelper {
	/**
	 * Fixed notification ids: posting again with the same id replaces the notification already
	 * shown, and cancelNotification needs the same id to remove it.
	 */
	public final static int INCALL_ID = 65546;
	public final static int SET_AS_DEFAULT_PHONE_APP_ID = 65547;
	public final static int UNANSWERED_CALLPLUS_ID = 65550;
	private static final String LOGTAG = NotificationsHelper.class.getName();

	/**
	 * Create a simple notification (title, text, ticker )
	 *
	 * @param context
	 * @param icon_id
	 * @param title
	 * @param context_text
	 * @param tickerText
	 * @return
	 */
	protected static Notification createSimpleNotification(Context context, int icon_id,
			String title, String context_text, String tickerText,
			PendingIntent pendingIntent) {

		// Default sound, lights and vibration play on every post, and auto-cancel removes the
		// notification once it is tapped.
		NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setSmallIcon(icon_id)
				.setContentTitle(title)
				.setContentText(context_text)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setDefaults(
						Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_VIBRATE)
				.setTicker(tickerText)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
				.setAutoCancel(true);

		// A null intent leaves the notification with no tap action, though it is still shown and
		// still auto-cancels.
		if (pendingIntent != null) {
            b.setContentIntent(pendingIntent);
		}
		return b.build();

	}

	/**
	 * Create a custom view notification with title and text
	 *
	 * @param context
	 * @param customView
	 * @param contentIntent
	 * @param iconId
	 * @param tickerText
	 * @param title
	 * @param text
	 * @return
	 */
	protected static Notification createCustomSimpleNotification(Context context,
			RemoteViews customView, PendingIntent contentIntent, int iconId,
			String tickerText, String title, String text) {

		// The title and text are set alongside the custom view so the public version and any views
		// that ignore the custom content still have readable text.
		NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setContent(customView)
				.setContentIntent(contentIntent)
				.setContentTitle(title)
                .setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true)
				.setSmallIcon(iconId)
				.setTicker(tickerText)
				.setDefaults(
						Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_VIBRATE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(NotificationsHelper.createPublicVersion(context, iconId))
				.setAutoCancel(true);

		return b.build();

	}

	/**
	 * Create a silent notification with custom view
	 *
	 * @param context
	 * @param customView
	 * @param pendingIntent
	 * @param iconId
	 * @return
	 */
	protected static Notification createSilentCustomSimpleNotification(Context context,
			RemoteViews customView, PendingIntent pendingIntent, int iconId, boolean headsUp) {
		// No defaults are set, so this notification makes no sound. It is ongoing and not
		// auto-cancelled, so the user cannot swipe it away and tapping it does not remove it; only
		// cancelNotification does.
		NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setContent(customView).setSmallIcon(iconId)
				.setAutoCancel(false).setOngoing(true);

        if(pendingIntent!=null){
            b.setContentIntent(pendingIntent);
        }

		// Priority 2 is the maximum priority in NotificationCompat, and the vibration pattern of a
		// single zero delay gives it a vibration that takes no time. The check keeps these
		// settings to API 16 and above.
		if (headsUp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            long[] vibratePattern = {0};
            b.setVibrate(vibratePattern);
            b.setPriority(2);
            Logger.d(LOGTAG, "HEADS UP NOTIFICATIONS!!");
		}
		return b.build();

	}

	/**
	 * Create an expandable notification with custom views, title and text
	 *
	 * @param context
	 * @param simpleContentView
	 * @param bigContentView
	 * @param pendingIntent
	 * @param tickerText
	 * @param iconId
	 * @param title
	 * @param text
	 * @return
	 */
    @SuppressLint("NewApi")
    protected static Notification createCustomExpandableNotification(Context context,
                                                                     RemoteViews simpleContentView, RemoteViews bigContentView,
                                                                     PendingIntent pendingIntent, String tickerText, int iconId, String title, String text) {

        // Built the same way as createCustomSimpleNotification, but the expanded layout is
        // attached afterwards.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContent(simpleContentView)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(pendingIntent)
                .setDefaults(
                        Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
                                | Notification.DEFAULT_VIBRATE)
                .setTicker(tickerText)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(NotificationsHelper.createPublicVersion(context, iconId))
                .setAutoCancel(true);
        Notification notif = b.build();
        // The expanded view is assigned directly on the built Notification's public field.
        // Whatever the builder set for the expanded state is replaced.
        notif.bigContentView = bigContentView;

        return notif;


    }

    /**
     * Simple method for showing a notification
     * @param context
     * @param id
     * @param notification
     */
    public static int showNotification(Context context, int id, Notification notification) {
        // The null check means a failed build upstream is logged but never reaches
        // NotificationManager.
        Logger.d(LOGTAG, "show notification with id: " + id);
        if (notification != null) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(id, notification);
        }
        else {
            // A return of -1 tells the caller that nothing was posted. Otherwise the caller gets
            // back the same id it passed in.
            id = -1;
        }

        return id;
    }

    /**
     * Simple method for canceling a notification
     * @param context
     * @param id
     */
    public static void cancelNotification(Context context, int id) {
        Logger.d(LOGTAG, "cancel notification with id: " + id);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling an id with nothing showing has no effect in NotificationManager, so this can
        // be called without checking first.
        mNotificationManager.cancel(id);
    }

    /**
     * Create a public version of notification for lock screen without won data
     * @param context
     * @param iconId
     * @return
     */
    private static Notification createPublicVersion(Context context, int iconId) {
        // notification for lock screen
        NotificationCompat.Builder builderPublic = new NotificationCompat.Builder(context).
                setSmallIcon(iconId)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(context.getString(R.string.c_public_notification_view_title))
                .setContentText(context.getString(R.string.c_public_notification_view_text));

        // Only the icon, the time and two fixed strings appear here, so the lock screen shows no
        // contact or call data for private notifications.
        return builderPublic.build();
    }

    /**
     * Create a public version of in call notification for lock screen without won data
     * @param context
     * @param iconId
     * @param callStatus
     * @return
     */
    public static Notification createPublicInCallNotification(Context context, int iconId, String callStatus) {

        // notification for lock screen
        NotificationCompat.Builder builderPublic = new NotificationCompat.Builder(context).
                setSmallIcon(iconId)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(callStatus);

        // Only the call status text is shown as the title, so the lock screen reveals the call
        // state but not who is calling.
        return builderPublic.build();
    }

	/**
	 * Creates a pending intent for message plus thread
	 * @param context
	 * @param unique - data used for the message plus thread (for example phone number)
	 * @return
	 */
	public static PendingIntent createMessagePlusPendingIntent(Context context, String unique) {
		IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		mMessagePlus.getAppAPIInterface();

		// The data Uri holds the current time, so each intent differs under Intent.filterEquals.
		// With request code 0 and no flags, an identical intent would otherwise get back an
		// earlier PendingIntent that still holds the old thread target.
		Intent messagePlusIntent = Utility.createIntentForOpenMessagePlusThread(context, unique);
		messagePlusIntent.setData(Uri.parse("cplus://" + System.currentTimeMillis()));
		// NEW_TASK is needed because the activity is started from a notification, outside any
		// existing activity task.
		messagePlusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, 0, messagePlusIntent, 0);
	}

    /**
     * Creates a simple layout remote view
     * @param context
     * @return
     */
    public static RemoteViews createSimpleLayoutRemoteView(Context context) {

        // The returned view is unfilled. Callers set the title, date and subtitle texts on the ids
        // recoloured below.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.c_notification_simple_layout );

        if (Utility.isHuaweiDevice()) {
            // On devices that pass the Utility check, a white background is shown and the text
            // colours are switched to black and a secondary grey so they stay readable on it.
            remoteView.setViewVisibility(R.id.c_notification_white_background, View.VISIBLE);

            // texts
            remoteView.setTextColor(R.id.notification_title, context.getResources().getColor(R.color.c_black));
            remoteView.setTextColor(R.id.notification_date, context.getResources().getColor(R.color.c_notification_secondary_huawei));
            remoteView.setTextColor(R.id.notification_subtitle_contact_name, context.getResources().getColor(R.color.c_notification_secondary_huawei));
            remoteView.setTextColor(R.id.notification_subtitle_text, context.getResources().getColor(R.color.c_notification_secondary_huawei));
        }

        return remoteView;
    }

    /**
     * Creates an expandable layout remote view
     * @param context
     * @return
     */
    public static RemoteViews createExpandableLayoutRemoteView(Context context) {

        // Returns the expanded missed-call layout with the same recolouring as the simple layout.
        // The call and message actions in the bottom bar are included in that recolouring.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.c_missed_call_notification_expanded_layout );

        if (Utility.isHuaweiDevice()) {
            remoteView.setViewVisibility(R.id.c_notification_expanded_layout_white_background, View.VISIBLE);

            // action bottom bar
            remoteView.setTextColor(R.id.c_notification_bottom_bar_call, context.getResources().getColor(R.color.c_black));
            remoteView.setTextColor(R.id.c_notification_bottom_bar_message, context.getResources().getColor(R.color.c_black));
            remoteView.setTextColor(R.id.missed_call_bottom_bar_subject, context.getResources().getColor(R.color.c_notification_secondary_huawei));

            // texts
            remoteView.setTextColor(R.id.notification_title, context.getResources().getColor(R.color.c_black));
            remoteView.setTextColor(R.id.notification_date, context.getResources().getColor(R.color.c_notification_secondary_huawei));
            remoteView.setTextColor(R.id.notification_subtitle_text, context.getResources().getColor(R.color.c_notification_secondary_huawei));
        }

        return remoteView;
    }

    /**
     * Creates expandable layout (Wrapper for group notifications)
     * @param context
     * @return
     */
    public static RemoteViews createGroupExpandableLayoutRemoteView(Context context) {
        // Returns the outer container for grouped missed calls. The rows built by
        // createGroupItemRemoteView are meant to be added into it.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.c_missed_call_notification_group_calls_layout);

        if (Utility.isHuaweiDevice()) {}

        return remoteView;
    }

    /**
     * Creates a missed call remote view
     * @param context
     * @param number
     * @param item
     * @return
     */
    public static RemoteViews createGroupItemRemoteView(Context context, String number, GroupCallNotificationItem item) {

        RemoteViews remoteView =  new RemoteViews(context.getPackageName(), R.layout.c_missed_call_notification_group_calls_item);

        if (Utility.isHuaweiDevice()) {

        }

        //set data

        if (TextUtils.isEmpty(item.getCachedName())) {
            // The contact lookup runs only while the item has no cached name. The name found is
            // stored on the item itself, so later rebuilds of the same group skip the database
            // query.
            ContactInfo contactInfo = DBUtils.getContactInfo(context, number, null, true);
            if (contactInfo != null) {
                Logger.d(LOGTAG, "createGroupNotification -> new cached name: " + contactInfo.displayName);
                item.setCachedName(contactInfo.displayName);
            }
            else {
                // When there is no contact, the number becomes the name, and an empty number falls
                // back to the localized unknown label.
                item.setCachedName(!TextUtils.isEmpty(number) ? number : context.getString(R.string.c_unknown));
                Logger.d(LOGTAG, "createGroupNotification -> contact info not found, set number: " + number);
            }

        }

        //set name. If is more than 1 add number in brackets
        remoteView.setTextViewText(R.id.notification_group_item_contact_name, item.getCachedName()
                + (item.getCount() > 1 ? " (" + item.getCount() +")" : ""));

        //set content and subject

        //if is important
        if (item.isImportant()) {
            remoteView.setTextViewText(R.id.notification_group_item_content_text,
                    ": " + context.getString(R.string.c_important_call));
            // For important calls the extra message view appears if either a subject or a reason
            // exists, since neither has been shown in the content text.
            remoteView.setViewVisibility(R.id.notification_group_item_message,
                    (TextUtils.isEmpty(item.getSubject()) && TextUtils.isEmpty(item.getReason())) ? View.GONE : View.VISIBLE);
        }
        // if call is reject
        else if (!TextUtils.isEmpty(item.getReason())) {
            remoteView.setTextViewText(R.id.notification_group_item_content_text, ": " + item.getReason());
            // Here the reason already fills the content text, so the message view is kept only for
            // a subject.
            remoteView.setViewVisibility(R.id.notification_group_item_message,
                    TextUtils.isEmpty(item.getSubject()) ? View.GONE : View.VISIBLE);
        }
        //if have location
        else if (item.haveLocation() && !TextUtils.isEmpty(item.getLocationAddress())) {
            remoteView.setTextViewText(R.id.notification_group_item_content_text, ": " + item.getLocationAddress());
            remoteView.setViewVisibility(R.id.notification_group_item_message,
                    TextUtils.isEmpty(item.getSubject()) ? View.GONE : View.VISIBLE);
        }
        else if (!TextUtils.isEmpty(item.getSubject())) {
            remoteView.setTextViewText(R.id.notification_group_item_content_text, ": " + item.getSubject());

        }

        //show icon for location
        remoteView.setViewVisibility(R.id.notification_group_item_location, item.haveLocation() ? View.VISIBLE : View.GONE);

        //show icon for picture
        remoteView.setViewVisibility(R.id.notification_group_item_picture, item.havePicture() ? View.VISIBLE : View.GONE);

        //show icon for voice
        remoteView.setViewVisibility(R.id.notification_group_item_voice, item.haveVoiceMessage() ? View.VISIBLE : View.GONE);

        return remoteView;
    }

}
