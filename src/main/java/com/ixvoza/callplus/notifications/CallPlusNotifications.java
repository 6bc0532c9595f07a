/*
 * Builds and posts the app's call-time status-bar notifications: a reminder that brings the
 * overlay menu back, a video share entry, a panic-mode notice and the in-call foreground service
 * notification. Each one fills the simple-layout RemoteViews from NotificationsHelper with a
 * title, a subtitle and a small rounded avatar looked up by number. It then wraps the result with
 * a PendingIntent and posts it under id 65546, the id every show method here passes. The
 * foreground notification has two variants, empty and detailed. The detailed one reads the RCS
 * session state to choose both its texts and its tap target.
 */
package com.ixvoza.callplus.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.RemoteViews;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.SettingsCallActivity;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;

public class CallPlusNotifications {
	/**
	 * Fully qualified class name, used as the tag for every log line written here.
	 */
	private static final String LOGTAG = CallPlusNotifications.class.getName();
	
	/**
	 * Shows a notification that flags the existence of an overlay menu
	 * @param context
	 */
	public static void showOverlayIconNotification(Context context, String number) {
		RemoteViews contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
		contentView.setTextViewText(R.id.notification_title, context.getString(R.string.c_app_name));
		contentView.setTextViewText(R.id.notification_subtitle_text, context.getString(R.string.c_bring_back_callplus_menu));

        Bitmap avatar = DBUtils.getSmallRoundedAvatarByNumber(context, number);

        contentView.setImageViewBitmap(R.id.notification_icon, avatar);
		
		// Tapping opens the messaging thread for the number; when the helper returns null nothing
		// is posted at all and the method silently returns.
		Intent notificationIntent = Utility.createIntentForOpenMessagePlusThread(context, number);
        if (notificationIntent != null) {
            // CLEAR_TASK only takes effect together with NEW_TASK; the pair starts the thread in a
            // fresh task with the earlier activities of that task removed.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The timestamp data URI makes this intent differ from earlier ones under
            // Intent.filterEquals, so it is not matched to an older PendingIntent;
            // FLAG_CANCEL_CURRENT cancels any match that does exist.
            notificationIntent.setData(Uri.parse("callplus://" + System.currentTimeMillis()));
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification notification = NotificationsHelper.createCustomSimpleNotification(context, contentView, notificationPendingIntent, R.drawable.cp_icon_status_bar_notif, context.getString(R.string.c_notification_tickertext), context.getString(R.string.c_app_name), context.getString(R.string.c_bring_back_callplus_menu));
            NotificationsHelper.showNotification(context, 65546, notification);
        }
	}

    /**
     * Shows the video share notification, or the foreground service notification when no user is given
     * @param context
     */
    public static void showVideoShareNotification(Context context, String user) {
        // A non-empty user gets the video share entry; null or "" falls through to the foreground
        // service path with isEmptyOrLandline true, which yields the empty variant, but only if
        // that path's dialer and registration checks pass.
        if(!TextUtils.isEmpty(user)) {
            RemoteViews contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
            contentView.setTextViewText(R.id.notification_title, context.getString(R.string.c_video_share_notification_title));
            contentView.setTextViewText(R.id.notification_subtitle_text, context.getString(R.string.c_video_share_notification_text));

            Bitmap avatar = DBUtils.getSmallRoundedAvatarByNumber(context, user);

            contentView.setImageViewBitmap(R.id.notification_icon, avatar);

            // Tapping delivers the reopen action to RCSService as a service start rather than
            // opening an activity.
            Intent notificationIntent = new Intent(context, RCSService.class).setAction("ACTION_VS_REOPEN_VIDEO_SHARE");

            notificationIntent.setData(Uri.parse("cplus://" + System.currentTimeMillis()));
            PendingIntent contentIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The final true is the headsUp flag, so this entry is allowed to appear as heads-up.
            Notification notification = NotificationsHelper.createSilentCustomSimpleNotification(context, contentView, contentIntent, R.drawable.cp_icon_status_bar_notif, true);
            NotificationsHelper.showNotification(context, 65546, notification);
        } else {
            showForegroundServiceNotification(context, user, true, false, true);
        }
    }
	
	/**
	 * Shows the incall foreground notification in case of panic mode
	 * @param context
	 */
	public static void showForeGroundServicePanicModeNotification(Context context) {
		final RemoteViews contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
		contentView.setTextViewText(R.id.notification_title, context.getString(R.string.c_incall_notification_not_available));
		contentView.setTextViewText(R.id.notification_subtitle_text, context.getString(R.string.c_incall_notification_subtitle_go_back));
 
		try {
            // No number is known here, so null is passed; any Throwable from the lookup or from
            // setting the bitmap is swallowed so the notification is still posted.
            Bitmap avatar = DBUtils.getSmallRoundedAvatarByNumber(context, null);

            contentView.setImageViewBitmap(R.id.notification_icon, avatar);
		} catch (Throwable e) {
		}
		
		// The tap target is the system ACTION_CLOSE_SYSTEM_DIALOGS intent wrapped as an activity
		// PendingIntent, kept distinct from earlier ones by the timestamp URI.
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intent.setData(Uri.parse("callplus://" + System.currentTimeMillis()));
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);		

		Notification notification = NotificationsHelper.createSilentCustomSimpleNotification(context, contentView, contentIntent, R.drawable.cp_icon_status_bar_notif, false);
		NotificationsHelper.showNotification(context, 65546, notification);
	}
	
	/**
	 * Shows the dialer in-call foreground notification
	 * @param context Context
	 * @param user User to show
	 * @param headsUp Allow the notification to be heads up
	 */
	public static void showForegroundServiceNotification(Context context, String user, Boolean isEmptyOrLandline, boolean headsUp, boolean callIsPicked) {
        // Posted only when the app is not the default dialer and the RCS session is REGISTERED; in
        // every other case nothing is shown and one debug line is logged. Example: as default
        // dialer with a registered session, the else branch runs.
        if (!PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context) && (RCSConnectionStateHelper.getSessionState() == RCSConnectionStateHelper.SessionState.REGISTERED)) {
            Notification notification = createForegroundServiceNotification(context, user, isEmptyOrLandline, headsUp, callIsPicked);
            NotificationsHelper.showNotification(context, 65546, notification);
        } else {
            Logger.d(LOGTAG, "Foreground service notification not shown: RCS service is not enabled");
        }
	}
	
	/**
	 * Create the dialer in_call foreground notification
	 * @param context Context
	 * @param user User to show in title
	 * @param headsUp Allow the notification to be heads-up
	 */
	public static Notification createForegroundServiceNotification(Context context, String user, Boolean isEmptyOrLandline, boolean headsUp, boolean callIsPicked) {
        Notification not;
        // Null is tested first so unboxing in the next condition cannot throw; null, true, or a
        // number TelephonyUtils reports as unknown all give the empty variant, and only false with
        // a known number builds the detailed one.
        if (isEmptyOrLandline == null) {
            not = createEmptyForeGroundServiceNotification(context, headsUp);
        } else if (isEmptyOrLandline || TelephonyUtils.isUnknownNumber(user)) {
            not = createEmptyForeGroundServiceNotification(context, headsUp);
        } else {
            not = createForegroundServiceNotification(context, user, headsUp, callIsPicked);
            Logger.d(LOGTAG, "createForegroundServiceNotification -> callIsPicked: " + callIsPicked);
        }
        return not;
	}

    /**
     * Create a Foreground notification Empty
     * @param context Context
     * @param headsUp Allow the notification to be heads-up
     * @return Notification
     */
    private static Notification createEmptyForeGroundServiceNotification(Context context, boolean headsUp) {
        // The empty variant sets only a title and passes a null content intent, so it carries no
        // tap target of its own.
        final RemoteViews contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
        contentView.setTextViewText(R.id.notification_title, context.getString(R.string.c_callplus_service_inactive));
        try {
            Bitmap avatar = DBUtils.getSmallRoundedAvatarByNumber(context, null);
            contentView.setImageViewBitmap(R.id.notification_icon, avatar);
        } catch (Throwable e) {
        }
        return NotificationsHelper.createSilentCustomSimpleNotification(context, contentView, null, R.drawable.cp_icon_status_bar_notif, headsUp);
    }

    /**
     * Create the dialer in_call foreground notification
     * @param context Context
     * @param user User to show in title
     * @param headsUp Allow the notification to be heads-up
     */
    private static Notification createForegroundServiceNotification(Context context, String user, boolean headsUp, boolean callIsPicked) {
        PendingIntent contentIntent = null;

        // The session state is read again here, independently of the check in
        // showForegroundServiceNotification, and it decides both the texts and the tap target.
        Pair<Boolean, Pair<Integer, Integer>> result = getForegroundStatusResources();
        // Without a picked call no intent is built and the content intent stays null.
        if(callIsPicked) {
            Intent intent;
            if (result.first) {
                // Registered: open the user's messaging thread, falling back to the common
                // library's chat list intent when no thread intent can be made.
                intent = Utility.createIntentForOpenMessagePlusThread(context, user);

                if(intent == null) {
                    Logger.w(LOGTAG, "Null intent returned for user: " + user + ". Adding a generic intent");
                    IMPlus mpinterface = COMLibImpl.getMPlusCommonApp();
                    IMPlusAPI mConMPI = mpinterface.getAppAPIInterface();
                    intent = mConMPI.getOpenChatListNotificationIntent(context);
                }

            } else {
                // Not registered: open call settings with the extra that asks for the service
                // options.
                intent = new Intent(context, SettingsCallActivity.class);
                intent.putExtra("OPEN_SERVICE_OPTION_SETTINGS", true);
            }
            // SINGLE_TOP reuses the activity when it is already on top; the timestamp data keeps
            // this PendingIntent distinct, so FLAG_CANCEL_CURRENT replaces only an exact earlier
            // match.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setData(Uri.parse("cplus://" + System.currentTimeMillis()));
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // first is the title string id and second the subtitle string id, as paired by
        // getForegroundStatusResources.
        Pair<Integer, Integer> resources = result.second;
        final RemoteViews contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
        contentView.setTextViewText(R.id.notification_title, context.getString(resources.first));
        contentView.setTextViewText(R.id.notification_subtitle_text, context.getString(resources.second));
        // Avatar failures are logged and ignored so the notification is still returned with its
        // texts.
        try {
            Bitmap avatar = DBUtils.getSmallRoundedAvatarByNumber(context, user);
            contentView.setImageViewBitmap(R.id.notification_icon, avatar);
        } catch (Throwable t) {
            Logger.d(LOGTAG, "Cannot load bitmap for user " + user, t);
        }
        return NotificationsHelper.createSilentCustomSimpleNotification(context, contentView, contentIntent, R.drawable.cp_icon_status_bar_notif, headsUp);
    }

    /**
     * Get the resources needed to be shown in Notification.
     * @return Pair<Boolean, Pair<Integer,Integer>>
     */
    private static Pair<Boolean, Pair<Integer,Integer>> getForegroundStatusResources() {
        // Returns (registered, (title id, subtitle id)); any Throwable while reading the session
        // state counts as not registered. Example: REGISTERED gives (true, (service active,
        // in-call text)), any other state gives (false, (inactive, inactive subtitle)).
        boolean active = false;
        try {
            active = RCSConnectionStateHelper.getSessionState() == RCSConnectionStateHelper.SessionState.REGISTERED;
        } catch (Throwable ignored) {
        }

        return (active) ?
                new Pair<>(true, new Pair<>(R.string.c_callplus_service_active, R.string.c_incall_notification_text)):
                new Pair<>(false, new Pair<>(R.string.c_callplus_service_inactive, R.string.c_callplus_service_inactive_subtitle));
    }

}
