/*
 * Fills and styles the custom heads-up layout for an ongoing or incoming call, and builds the
 * notification that asks the user to make this app the default phone app.
 * createHeadsUpInCallLayoutRemoteView inflates the layout and sets the title and timer.
 * createHeadsUpIncallLayout then fills the same RemoteViews with the caller picture, subtitle,
 * subject or address, and the action bar for the call's current state. Each action button sends a
 * broadcast-style PendingIntent built by StatusBarNotifier with a fixed in-call action string.
 * Nothing is held between calls, so the view must be rebuilt whenever the call state or mute state
 * changes.
 */
package com.ixvoza.callplus.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.incallui.CallList;
import com.android.incallui.StatusBarNotifier;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.incallui.CallPlusCall;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.incall.TelephonyManagerUtils;

public class PhoneAppNotifications {
    private static final String LOGTAG = PhoneAppNotifications.class.getName();


    /**
     * When callState is 3, CallList must hold a first call, because its connect time starts the
     * chronometer. Any other state shows the current clock time instead of a running timer.
     */
    public static RemoteViews createHeadsUpInCallLayoutRemoteView(Context context, String title, int callState) {
        RemoteViews cusomView = new RemoteViews(context.getPackageName(), R.layout.c_incall_notification_headsup_layout);
        cusomView.setTextViewText(R.id.incall_notification_title, title);
        // state 3: active call
        if (callState == 3)
            cusomView.setChronometer(R.id.incall_notification_chronometer, SystemClock.elapsedRealtime()+
                    (CallList.getInstance().getFirstCall().getConnectTimeMillis() - java.lang.System.currentTimeMillis()), null, true);
        else
            cusomView.setTextViewText(R.id.incall_notification_chronometer, DateUtils.formatDateTime(
                    context, java.lang.System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        if (Utility.isHuaweiDevice()) {
            // On devices that pass the Utility check, a white background is shown. The title and
            // action texts turn black and the secondary texts grey, covering both the body and the
            // bottom bar.
            cusomView.setViewVisibility(R.id.incall_notification_white_background, View.VISIBLE);
            cusomView.setTextColor(R.id.incall_notification_title, context.getResources().getColor(R.color.c_black));
            cusomView.setTextColor(R.id.incall_notification_subtitle,
                    context.getResources().getColor(R.color.c_notification_secondary_huawei));
            cusomView.setTextColor(R.id.incall_notification_subject,
                    context.getResources().getColor(R.color.c_notification_secondary_huawei));
            cusomView.setTextColor(R.id.incall_notification_chronometer,
                    context.getResources().getColor(R.color.c_notification_secondary_huawei));

            // bottom bar
            cusomView.setTextColor(R.id.notification_incall_bottom_bar_left_text,
                    context.getResources().getColor(R.color.c_black));
            cusomView.setTextColor(R.id.notification_incall_bottom_bar_mute,
                    context.getResources().getColor(R.color.c_black));
            cusomView.setTextColor(R.id.notification_incall_bottom_bar_answer,
                    context.getResources().getColor(R.color.c_black));
            cusomView.setTextColor(R.id.missed_call_bottom_bar_subject,
                    context.getResources().getColor(R.color.c_notification_secondary_huawei));

        }
        return cusomView;
    }

    /**
     * Completes a view made by createHeadsUpInCallLayoutRemoteView, so it expects that layout's
     * view ids. It sets the subtitle and important marker, the picture, the subject or address
     * line, and the action buttons chosen from the call's state.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void createHeadsUpIncallLayout(Context contex, RemoteViews cusomView, String subtitle,
                                                 CallPlusCall callPlusCall, Bitmap contactPhoto) {

        if (callPlusCall.mImportant) {
            // A trailing comma separates the subtitle from the important-call label shown right
            // after it.
            cusomView.setTextViewText(R.id.incall_notification_subtitle, subtitle + ", ");
            cusomView.setViewVisibility(R.id.incall_notification_subtitle_important_call, View.VISIBLE);
        }
        else {
            cusomView.setTextViewText(R.id.incall_notification_subtitle, subtitle);
            cusomView.setViewVisibility(R.id.incall_notification_subtitle_important_call, View.GONE);
        }


            // The picture is chosen in order: the call's own picture made round, then the same
            // picture unrounded from its path if rounding fails, then the contact photo, then the
            // default avatar.
            if (!TextUtils.isEmpty(callPlusCall.mPicturePath)) {
                Bitmap bound = BitmapUtils.createRoundedImage(contex,
                        callPlusCall.mPicturePath);
                if (bound != null) {
                    Logger.d(LOGTAG, "set call composer photo rounded");
                    cusomView.setImageViewBitmap(R.id.incall_notification_icon, bound);
                } else {
                    // if is null set the picture non border
                    Logger.d(LOGTAG, "The rounded bitmap is null, set call composer photo squared");
                    cusomView.setImageViewUri(R.id.incall_notification_icon,
                            Uri.parse(callPlusCall.mPicturePath));
                }
            } else if (contactPhoto != null) {
                Logger.d(LOGTAG, "set contact avatar");
                cusomView.setImageViewBitmap(R.id.incall_notification_icon, contactPhoto);
            } else {

                Logger.d(LOGTAG, "set default contact avatar");
                cusomView.setImageViewResource(R.id.incall_notification_icon,
                                R.drawable.c_cp_profile_pic_small);
            }

        // A location counts only when both coordinates are present and pass
        // DBUtils.isValidLocation. The location icon follows this test even when no address text
        // is shown.
        boolean haveLocation = (callPlusCall.mLocation != null &&
                DBUtils.isValidLocation(callPlusCall.mLocation.first, callPlusCall.mLocation.second));

        cusomView.setViewVisibility(R.id.incall_notification_location_icon,
                haveLocation ? View.VISIBLE : View.GONE);


        Logger.d(LOGTAG, "HeadsUpIncall -> subject:" + callPlusCall.mSubject);

        // A subject always wins over the address for the single subject line.
        if (!TextUtils.isEmpty(callPlusCall.mSubject)) {
            cusomView.setViewVisibility(R.id.incall_notification_subject, View.VISIBLE);
            cusomView.setTextViewText(R.id.incall_notification_subject, callPlusCall.mSubject);
        }
        else {
            Logger.d(LOGTAG, "HeadsUpIncall -> haveLocation:" + haveLocation +
                    " address:" + (TextUtils.isEmpty(callPlusCall.mLocationAddressStreet) ? "empty" : callPlusCall.mLocationAddressStreet));

            // The address falls back step by step. A street with a locality gives "Main St,
            // Springfield", and a street alone gives "Main St". With no street, a locality is
            // used, and with neither, the country or an empty string.
            if (haveLocation) {
                String address = "";
                //show strett
                if (!TextUtils.isEmpty(callPlusCall.mLocationAddressStreet)) {
                    address = callPlusCall.mLocationAddressStreet;
                    //add (if exist) locality too
                    if (!TextUtils.isEmpty(callPlusCall.mLocationAddressLocality))
                        address = address.concat(", " + callPlusCall.mLocationAddressLocality);
                }
                else if (TextUtils.isEmpty(callPlusCall.mLocationAddressLocality)){
                    //if exist country other wise set empty address
                    address = !TextUtils.isEmpty(callPlusCall.mLocationAddressCountry) ?
                            callPlusCall.mLocationAddressCountry : "";
                }
                else {
                    address = callPlusCall.mLocationAddressLocality;
                }

                cusomView.setTextViewText(R.id.incall_notification_subject, address);
                cusomView.setViewVisibility(R.id.incall_notification_subject, View.VISIBLE);
            }
            else {
                cusomView.setViewVisibility(R.id.incall_notification_subject, View.GONE);
            }
        }

        // if call status is Active (3) or onhold (8) we have end call and mute
        if (callPlusCall.getState() == 3 || callPlusCall.getState() == 8) {
            cusomView.setTextViewText(R.id.notification_incall_bottom_bar_left_text,
                    contex.getString(R.string.c_notification_action_end_call));
            // Wi-Fi calls get their own hang-up icon. The tap target is the icon container, not
            // the text.
            cusomView.setTextViewCompoundDrawables(R.id.notification_incall_bottom_bar_left_text,
                    (TelephonyManagerUtils.isWifiCall(callPlusCall) ?
                            R.drawable.cp_native_wifi_end_call_headsup :
                            R.drawable.c_incall_notification_hangup_icon),
                    0, 0, 0);
            cusomView.setOnClickPendingIntent(R.id.notification_incall_bottom_bar_left_icon_container,
                    StatusBarNotifier.createNotificationPendingIntent(contex,
                            "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL"));
            cusomView.setViewVisibility(R.id.notification_incall_bottom_bar_answer, View.GONE);

            // The mute icon shows the microphone state at build time. After the mute request is
            // handled, the view has to be rebuilt for the icon to change.
            final AudioManager mAudioManager = (AudioManager)contex.getSystemService(Context.AUDIO_SERVICE);
            cusomView.setViewVisibility(R.id.notification_incall_bottom_bar_mute,  View.VISIBLE);
            cusomView.setTextViewCompoundDrawables(R.id.notification_incall_bottom_bar_mute,
                    (mAudioManager.isMicrophoneMute() ?
                            R.drawable.c_incall_notification_mute_active_icon :
                            R.drawable.c_incall_notification_mute_inactive_icon),
                    0, 0, 0);
            // Active and held calls reuse the right-hand container for mute, with the answer label
            // hidden.
            cusomView.setOnClickPendingIntent(R.id.notification_incall_bottom_bar_right_icon_container,
                    StatusBarNotifier.createNotificationPendingIntent(contex,
                            "com.android.incallui.ACTION_MUTE_REQUEST"));
            cusomView.setViewVisibility(R.id.notification_incall_bottom_bar_right_icon_container,  View.VISIBLE);
        }
        else if (callPlusCall.isIncomingCall()) {
            // incoming call: decline and answer
            cusomView.setTextViewText(R.id.notification_incall_bottom_bar_left_text,
                    contex.getString(R.string.c_notification_action_dismiss));
            cusomView.setTextViewCompoundDrawables(R.id.notification_incall_bottom_bar_left_text,
                    R.drawable.c_incall_notification_dismiss_icon, 0, 0, 0);
            // The decline and answer intents use the same in-call action strings that
            // StatusBarNotifier handles.
            cusomView.setOnClickPendingIntent(R.id.notification_incall_bottom_bar_left_icon_container,
                    StatusBarNotifier.createNotificationPendingIntent(contex,
                            "com.android.incallui.ACTION_DECLINE_INCOMING_CALL"));
            cusomView.setViewVisibility(R.id.notification_incall_bottom_bar_right_icon_container,  View.VISIBLE);
            cusomView.setViewVisibility(R.id.notification_incall_bottom_bar_answer, View.VISIBLE);
            cusomView.setOnClickPendingIntent(R.id.notification_incall_bottom_bar_right_icon_container,
                    StatusBarNotifier.createNotificationPendingIntent(contex,
                            "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL"));
        }
        else {
            // Any other state, such as an outgoing call still dialing, offers only hang-up, and
            // the right-hand container is hidden.
            cusomView.setTextViewText(R.id.notification_incall_bottom_bar_left_text,
                    contex.getString(R.string.c_notification_action_end_call));
            cusomView.setTextViewCompoundDrawables(R.id.notification_incall_bottom_bar_left_text,
                    R.drawable.c_incall_notification_hangup_icon, 0, 0, 0);
            cusomView.setOnClickPendingIntent(R.id.notification_incall_bottom_bar_left_icon_container,
                    StatusBarNotifier.createNotificationPendingIntent(contex,
                            "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL"));
            cusomView.setViewVisibility(R.id.notification_incall_bottom_bar_right_icon_container,  View.GONE);
        }
    }


    /**
     * ACTION_CHANGE_DEFAULT_DIALER and its package extra exist from API 23, hence the target
     * level. Callers must only build this on API 23 and above.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Notification createSetAsDefaultPhoneAppNotification (Context context) {

        // intent for requesting to set our app as default phone app
        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package extra names this app, so the system dialog offers to switch the default
        // dialer to it.
        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier matching PendingIntent, so the
        // package name stays current.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        // This uses the platform builder rather than NotificationCompat. The text is repeated in
        // BigTextStyle so the full message shows when expanded, instead of being cut to one line.
        Notification notif = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.c_app_name))
                .setContentText(context.getString(R.string.c_set_as_default_phone_app_notification_text))
                .setSmallIcon(R.drawable.cp_icon_notification_logo_white)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.c_set_as_default_phone_app_notification_text)))
                .build();

        return notif;
    }

}
