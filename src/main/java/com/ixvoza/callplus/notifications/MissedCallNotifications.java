/*
 * Builds the custom RemoteViews notifications for missed calls, and handles the call-back and
 * send-message actions pressed on them. There are four kinds: a plain missed call, a missed call
 * carrying composer content (reason, subject, location, picture), a voice message, and a grouped
 * summary of several callers. Each builder first removes the platform dialer's missed-call
 * notification, then fills a collapsed layout. On Jelly Bean and later it also fills an expanded
 * layout, and it passes both views with a tap PendingIntent to NotificationsHelper, which returns
 * the Notification. Taps open CallInfoActivity through a back stack or open PhoneActivity. The
 * bottom bar buttons send broadcasts with the number to NotificationBroadcastReceiver.
 * callBackButtonClick and sendMessageButtonClick start the dialer or messaging app for a number,
 * cancel notification 65550 and collapse the shade.
 */
package com.ixvoza.callplus.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.incallui.NotificationBroadcastReceiver;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.phone.activity.CallInfoActivity;
import com.ixvoza.callplus.phone.activity.PhoneActivity;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.ContactInfo;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class MissedCallNotifications {


    private static final String LOGTAG = MissedCallNotifications.class.getName();
    /**
     * Extra key put as true on the intents behind a voice message's play button and notification
     * body, marking them as requests to play the recorded audio; it is public so the receiving
     * activity side can read the same key.
     */
    public static final String PLAY_AUDIO = "play_audio";

    /**
     * Removes the missed-call notification shown by the platform so it does not appear beside this
     * app's own. The TelecomManager call is made only when this app is the default dialer; in any
     * other case the method does nothing.
     */
    @TargetApi(21)
    private static void cancelPhoneAppMissedCallNotification(Context context) {
        if (PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context)) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            telecomManager.cancelMissedCallsNotification();

            Logger.d(LOGTAG, "Cancel missed call notification!!");
        }
    }

    /**
     * Builds the notification for a missed call that came with composer content. The collapsed
     * view shows the name or number, then ": " plus the first non-empty of reason, subject and
     * shortened address. The expanded view shows the reason alone when one exists; otherwise it
     * shows a location or photo body plus the subject. A date of zero or less means the current
     * time. Tapping opens CallInfoActivity for this number and callLogID.
     */
    public static Notification createMissedCallPlusNotification(Context context, String number, String contactName, String callLogID, String reason, final int icon, long date, String subject, boolean importance, boolean haveLocation, boolean havePicture, String picturePath, String locationAddress, Uri locationSnapShotUri){

        Logger.d(LOGTAG, "createMissedCallPlusNotification -> number: " + number + ", contactName: " + contactName + ", reason: " + reason + ", subject: " + subject + ", importance: " + importance + ", location: " + haveLocation + ", picture: " + havePicture);
        RemoteViews contentView, bigContentView;
        Notification notification;

        cancelPhoneAppMissedCallNotification(context);

        boolean isSubjectEmpty = TextUtils.isEmpty(subject);
        boolean isReasonEmpty = TextUtils.isEmpty(reason);

        Intent resultIntent = createCallInfoIntent(context, number, callLogID);
        PendingIntent pendingIntent = createCallInfoPendingIntent(context, resultIntent);

        String notificationDate;
        if(date>0)
            notificationDate = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
        else
            notificationDate = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

        //Set the Simple Layout
        contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);

        // The returned title is the plain-text form handed to the helper as the notification
        // title; it can differ from what the layout's title view shows when importance is set.
        String title = setTitleAndDate(context, contentView, number, importance, notificationDate);
        // An empty contactName falls back to the raw number, and this same choice feeds the
        // subtitle, the ticker and the ticker text below.
        String contentText = (TextUtils.isEmpty(contactName)) ? number : contactName;
        contentView.setTextViewText(R.id.notification_subtitle_contact_name, contentText);

        String locationAddressStreet = "";
        String locationAddressLocality = "";
        String locationAddressCountry = "";
        String locationAddressFinal = "";
        // Shortens a comma-separated address to a street plus one place. Parts 0 and 1 are joined
        // by a space as the street, part 2 is the locality and part 3 the country, each of those
        // two with its first character dropped. The locality wins over the country when both
        // exist. With parts A, B, C, D the result is "A B, " followed by C minus its first
        // character; with a single part only the street is used and no ", " suffix is added.
        if(!TextUtils.isEmpty(locationAddress)){
              String[] addressArray = StringUtils.splitCommas(locationAddress);
              // If the split yields no parts, street, locality and country all stay empty, so
              // locationAddressFinal stays empty and no address text appears anywhere.
              if(addressArray!=null && addressArray.length>0){
                locationAddressStreet = addressArray[0] + ((addressArray.length>1) ? " " + addressArray[1] : "");
                locationAddressLocality = (addressArray.length>2) ? addressArray[2].substring(1) : null;
                locationAddressCountry=(addressArray.length>3) ? addressArray[3].substring(1) : null;
              }
              String locationAddressPlace = TextUtils.isEmpty(locationAddressLocality) ? locationAddressCountry : locationAddressLocality;
              locationAddressFinal = locationAddressStreet + (TextUtils.isEmpty(locationAddressPlace) ? "" : ", " + locationAddressPlace);
        }

        String subTextContent = "";
        // Priority order: a non-empty reason hides both subject and address from the collapsed
        // subtitle, and a subject hides the address; with none of the three the subtitle text is
        // empty.
        if (!TextUtils.isEmpty(reason)){//Call Composer Reason
            subTextContent = ": " + reason;
        } else if(!TextUtils.isEmpty(subject)){//Call Composer Subject
            subTextContent = ": " + subject;
        } else if(!TextUtils.isEmpty(locationAddressFinal)){
            //Call Composer Location Address
            subTextContent = ": " + locationAddressFinal;
        }

        contentView.setTextViewText(R.id.notification_subtitle_text, subTextContent);

        // These small header icons only flag that a location or picture came with the call,
        // whichever text was picked above.
        contentView.setViewVisibility(R.id.notification_location,  (haveLocation)  ? View.VISIBLE : View.GONE);
        contentView.setViewVisibility(R.id.notification_picture, (havePicture) ? View.VISIBLE :  View.GONE);

        // For example, contact "Ana" with reason "late" gives the ticker "Ana: late".
        String ticker = contentText + subTextContent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

            //Expandable View.
            bigContentView = NotificationsHelper.createExpandableLayoutRemoteView(context);
            setTitleAndDate(context, bigContentView, number, importance, notificationDate);
            bigContentView.setTextViewText(R.id.notification_subtitle_contact_name, contentText);

            // Without a reason, the body shows one item. If a location exists, it shows the
            // address text with the snapshot image, or a stock image when the snapshot URI is
            // null. Otherwise it shows the photo with a fixed caption, or it hides the body
            // entirely. Location takes the body over a photo; the photo is then signalled only by
            // the header icon.
            if(isReasonEmpty){
                if(haveLocation){
                    bigContentView.setViewVisibility(R.id.notification_picture, (havePicture) ? View.VISIBLE :  View.GONE);
                    bigContentView.setTextViewText(R.id.expanded_notification_body_text, locationAddressFinal);
                    if(locationSnapShotUri!=null){
                        Logger.d(LOGTAG, "locationSnapShotUri: " + locationSnapShotUri);
                        bigContentView.setImageViewUri(R.id.expanded_notification_body_image, locationSnapShotUri);
                    }else{
                        Logger.d(LOGTAG, "locationSnapShotUri is empty!");
                        bigContentView.setImageViewResource(R.id.expanded_notification_body_image, R.drawable.c_in_call_sharing_location_image);
                    }
                }else{
                    if(havePicture){
                        bigContentView.setTextViewText(R.id.expanded_notification_body_text, context.getString(R.string.c_missed_call_notification_photo_added));
                        // An empty picturePath leaves the layout's default image in place;
                        // otherwise the path is parsed as a URI for the image view.
                        if(!TextUtils.isEmpty(picturePath))
                            bigContentView.setImageViewUri(R.id.expanded_notification_body_image, Uri.parse(picturePath));
                    }else{
                        bigContentView.setViewVisibility(R.id.expanded_notification_body_container, View.GONE);
                    }
                }
                // The subject row is shown only when a subject exists, since the body above never
                // includes it.
                if(isSubjectEmpty){
                    bigContentView.setViewVisibility(R.id.expanded_notification_subject_container, View.GONE);
                }else{
                    bigContentView.setTextViewText(R.id.expanded_notification_subject, subject);
                }
            } else{
                // With a reason, only the reason text fills the body. Subject, location and
                // picture move to the bottom bar indicators that setBottomBarCallComposerObjects
                // sets, and the header picture icon is hidden.
                bigContentView.setViewVisibility(R.id.expanded_notification_subject_container, View.GONE);
                bigContentView.setViewVisibility(R.id.expanded_notification_body_image, View.GONE);
                bigContentView.setViewVisibility(R.id.expanded_notification_body_container, View.VISIBLE);
                bigContentView.setTextViewText(R.id.expanded_notification_body_text, reason);
                bigContentView.setViewVisibility(R.id.notification_picture, View.GONE);
                setBottomBarCallComposerObjects(context, bigContentView, subject, haveLocation, havePicture);
            }

            // Both branches get working call-back and message buttons carrying this number.
            setBottomBarPendingIntent(context, bigContentView, number);

            // Important calls use a separate ticker string; both strings take the name, or the
            // number when no name exists, as their format argument.
            int resourceID = (importance) ? R.string.c_missed_call_important_notification_ticker_text : R.string.c_missed_call_notification_ticker_text;
            String tickerText = context.getString(resourceID, (TextUtils.isEmpty(contactName) ? number : contactName));

            notification = NotificationsHelper.createCustomExpandableNotification(context, contentView, bigContentView, pendingIntent, tickerText, icon, title, ticker);


        } else{
            // Older versions have no expanded view, so the subtitle is overwritten with the bare
            // reason, or else the subject, without the ": " prefix and without the address used
            // above.
            contentView.setTextViewText(R.id.notification_subtitle_text, (!TextUtils.isEmpty(reason)) ? reason : subject);
            notification = NotificationsHelper.createCustomSimpleNotification(context, contentView, pendingIntent, icon, context.getString(R.string.c_missed_call_notification_ticker_text, (TextUtils.isEmpty(contactName) ? number : contactName)), title, ticker );
        }

        return notification;
    }

    /**
     * Builds the plain missed-call notification with no composer content. Tapping opens
     * PhoneActivity instead of call info. An empty number is shown as the "unknown" string and
     * hides the whole bottom bar, since there is nothing to call back.
     */
    public static Notification createMissedCallNotification(Context context, String number, String contactName, final int icon, long date) {

        Notification notification;
        RemoteViews contentView, bigContentView;
        String tickerText, contentText, notificationDate;
        // Starts true and is cleared only for an empty number; it decides the bottom bar's
        // visibility at the end of the expanded setup.
        boolean showCallComposerButton = true;

        PendingIntent pIntent = createCallLogPendingIntent(context);

        cancelPhoneAppMissedCallNotification(context);

        Logger.d(LOGTAG, "createMissedCallNotification -> number: " + number + ", contactName: " + contactName );

        // For a non-empty number, a known contact name replaces the number as the displayed text.
        if(TextUtils.isEmpty(number)){
            showCallComposerButton = false;
            contentText = context.getString(R.string.c_unknown);
        }else{
            contentText = number;
            if(!TextUtils.isEmpty(contactName)){
                contentText = contactName;
            }
        }

        contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);

        // A date of zero or less is replaced by the current time, and both formatted dates show
        // the time of day only.
        if(date>0)
            contentView.setTextViewText(R.id.notification_date, DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME));
        else
            contentView.setTextViewText(R.id.notification_date, DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

        contentView.setTextViewText(R.id.notification_title, context.getString(R.string.c_missed_call_notification));
        contentView.setTextViewText(R.id.notification_subtitle_contact_name, contentText);

        tickerText = contentText;
        if(date>0)
            notificationDate = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
        else
            notificationDate = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){


            // Call composer content never exists here, so the composer container is hidden and
            // only the header and bottom bar remain.
            bigContentView = NotificationsHelper.createExpandableLayoutRemoteView(context);

            setBottomBarPendingIntent(context, bigContentView, number);

            bigContentView.setTextViewText(R.id.notification_date, notificationDate);
            bigContentView.setTextViewText(R.id.notification_title, context.getString(R.string.c_missed_call_notification));
            bigContentView.setTextViewText(R.id.notification_subtitle_contact_name, contentText);


            //Hide CallComposer Objects
            bigContentView.setViewVisibility(R.id.expanded_notification_call_composer_container, View.GONE);

            // Numbers the wrapper treats as empty or landline lose only the message button; call
            // back stays visible.
            if(PhoneNumberUtilsWrapper.isEmptyOrLandline(context, number, true)) {
                bigContentView.setViewVisibility(R.id.missed_call_bottom_bar_message, View.GONE);
            }

            // This runs after the landline check, so an empty number hides the entire bar, call
            // back included, whatever that check decided.
            bigContentView.setViewVisibility(R.id.notification_bottom_bar_container, (showCallComposerButton)  ? View.VISIBLE :  View.GONE);

            notification = NotificationsHelper.createCustomExpandableNotification(context, contentView, bigContentView, pIntent, context.getString(R.string.c_missed_call_notification_ticker_text, tickerText), icon, context.getString(R.string.c_missed_call_notification), tickerText);
        }else{

            notification = NotificationsHelper.createCustomSimpleNotification(context, contentView, pIntent, icon, context.getString(R.string.c_missed_call_notification_ticker_text, tickerText), context.getString(R.string.c_missed_call_notification),  tickerText);
        }

        return notification;
    }

    /**
     * Builds the notification for a missed call that left a voice message. pIntent opens call info
     * without playback. resultIntent adds PLAY_AUDIO and call_log_id; it drives the play button
     * and, with a second data URI, the notification body. The collapsed view shows the voice icon
     * and hides the picture, location and message icons.
     */
    public static Notification createVoiceMessageNotification(Context context, String number, String contactName, final int icon, long date, int callLogID, String subject, boolean important, boolean location, boolean picture, String formattedDuration){

        PendingIntent pIntent;
        RemoteViews contentView, bigContentView;
        Notification notification;

        String contentText, title, notificationDate, audioMessageText;
        // All three start as empty strings so none is unset before the branches below fill them.
        contentText = title = notificationDate = "";

        cancelPhoneAppMissedCallNotification(context);

        // Built with no data URI, so this pending intent opens call info for the number without
        // asking for playback.
        pIntent = createCallInfoPendingIntent(context, createCallInfoIntent(context, number, String.valueOf(callLogID)));

        Intent resultIntent = createCallInfoIntent(context, number, String.valueOf(callLogID));

        String dataString = "callplus://"+System.currentTimeMillis();
        resultIntent.putExtra(PLAY_AUDIO, true);
        resultIntent.putExtra("call_log_id", callLogID);
        resultIntent.setData(Uri.parse(dataString));

        //Notification Date
        if(date>0)
            notificationDate = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
        else
            notificationDate = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);

        //Set Simple Layout
        contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
        title = setTitleAndDate(context, contentView, number, important, notificationDate);

        contentText = (TextUtils.isEmpty(contactName)) ? number : contactName;
        contentView.setTextViewText(R.id.notification_subtitle_contact_name, contentText);
        contentView.setViewVisibility(R.id.notification_voice, View.VISIBLE);
        contentView.setViewVisibility(R.id.notification_picture, View.GONE);
        contentView.setViewVisibility(R.id.notification_location, View.GONE);
        contentView.setViewVisibility(R.id.notification_message, View.GONE);
        audioMessageText = context.getString(R.string.c_voice_message);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bigContentView = NotificationsHelper.createExpandableLayoutRemoteView(context);


            //Hide Call Composer Objects
            bigContentView.setViewVisibility(R.id.expanded_notification_call_composer_container, View.GONE);

            setTitleAndDate(context, bigContentView, number, important, notificationDate);
            bigContentView.setViewVisibility(R.id.notification_picture, View.GONE);
            bigContentView.setViewVisibility(R.id.notification_location, View.GONE);

            bigContentView.setTextViewText(R.id.notification_subtitle_contact_name, TextUtils.isEmpty(contactName) ? number : contactName);

            // Tapping the expanded header opens call info without playing audio, unlike the play
            // button and the body.
            bigContentView.setOnClickPendingIntent(R.id.simple_notification_container, pIntent);
            // The bottom bar flags any subject, location or picture that came with the voice
            // message.
            setBottomBarCallComposerObjects(context, bigContentView, subject, location, picture);

            setBottomBarPendingIntent(context, bigContentView, number);


            bigContentView.setViewVisibility(R.id.audio_play_container, View.VISIBLE);
            bigContentView.setTextViewText(R.id.notification_audio_duration, formattedDuration);
            // The play button's pending intent is taken from resultIntent as it stands here, still
            // carrying the first data URI; FLAG_CANCEL_CURRENT replaces any earlier matching one.
            bigContentView.setOnClickPendingIntent(R.id.audio_play_container, PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            // Switching the data to a second "audio" URI afterwards gives the body's pending
            // intent an identity distinct from the play button's, while both keep the PLAY_AUDIO
            // extra.
            dataString = "callplus://audio"+System.currentTimeMillis();
            resultIntent.setData(Uri.parse(dataString));
            PendingIntent basicMessagePIntent = createCallInfoPendingIntent(context, resultIntent);


            // The ticker reads name or number, then ": ", then the voice message string.
            notification = NotificationsHelper.createCustomExpandableNotification(context, contentView, bigContentView , basicMessagePIntent, context.getString(R.string.c_missed_call_notification_ticker_text, (TextUtils.isEmpty(contactName)) ? number : contactName), icon, title,  (!TextUtils.isEmpty(contactName) ? contactName : number) + ": " + audioMessageText);

        } else {

            // Before Jelly Bean there is only the collapsed view, so tapping the whole
            // notification requests playback.
            PendingIntent playPendingIntent = createCallInfoPendingIntent(context, resultIntent);

            notification = NotificationsHelper.createCustomSimpleNotification(context, contentView, playPendingIntent, icon, context.getString(R.string.c_missed_call_notification_ticker_text, (TextUtils.isEmpty(contactName)) ? number : contactName), title, (!TextUtils.isEmpty(contactName) ? contactName : number) + ": " + audioMessageText);
        }

        return notification;

    }

    /**
     * Builds the summary notification for several missed calls, with missedCalls in the title.
     * callsMap keys are the callers' numbers in insertion order. When no call is important and
     * none carries content, the subtitle lists the callers; otherwise it counts important calls
     * and calls with content. The expanded view lists at most six callers. Names resolved here are
     * written back into the map items, so the caller's map is changed.
     */
    public static Notification createGroupNotification(Context context, int missedCalls, int importantCalls, int messagesWithPayload, int icon, long date, LinkedHashMap<String, GroupCallNotificationItem> callsMap){
        RemoteViews contentView, bigContentView;
        String title, tickerText = "";
        Notification notification;

        cancelPhoneAppMissedCallNotification(context);

        contentView = NotificationsHelper.createSimpleLayoutRemoteView(context);
        title = context.getString(R.string.c_group_notification_missed_calls, missedCalls);
        contentView.setTextViewText(R.id.notification_title, title);

        String titlePart1 = "";
        String titlePart2 = "";
        // Plain case: each caller is shown by cached name, else contact display name, else the key
        // itself, with the count appended when above one. Example: {"555": count 2, cached "Ana";
        // "777": count 1, no contact} gives "Ana(2), 777".
        if((importantCalls+messagesWithPayload) == 0){
           if(callsMap.size() > 0){
               Iterator<String> iterator = callsMap.keySet().iterator();
               String key;

               while(iterator.hasNext()){
                    key = iterator.next();
                    // Despite its name this holds display text, the cached name first and the
                    // number only as a fallback.
                    String currentNumber = callsMap.get(key).getCachedName();
                    if(TextUtils.isEmpty(currentNumber)){

                        currentNumber = key;

                        //Retrieve the name of the caller.

                        ContactInfo contactInfo = com.ixvoza.callplus.utils.DBUtils.getContactInfo(context, key, null, true);
                        // A found contact's display name replaces the number; with no contact the
                        // key stays as the shown text.
                        if (contactInfo != null) {
                                currentNumber = contactInfo.displayName;
                        }
                    }
                    // Caching the resolved text lets a later rebuild with the same map skip the
                    // database lookup; the count suffix is added after caching so it never enters
                    // the cache.
                    callsMap.get(key).setCachedName(currentNumber);

                    currentNumber += ((callsMap.get(key).getCount() > 1) ? "(" + callsMap.get(key).getCount() + ")" : "" );
                    if (TextUtils.isEmpty(titlePart1)) {
                        titlePart1 = currentNumber;
                    } else {

                        titlePart1 += ", " + currentNumber;
                    }
               }
           }else{
               // An empty map shows the count string in place of caller names.
               titlePart1 = context.getString(R.string.c_group_notification_missed_calls, missedCalls);
           }

            tickerText = context.getString(R.string.c_missed_call_notification_grouped_ticker_text, missedCalls);
        }else {
            // Important calls put their count in the subtitle, colour it red, and append that
            // count to the grouped ticker text.
            if (importantCalls > 0) {
                titlePart1 = context.getString(R.string.c_missed_call_notification_grouped_important, importantCalls);
                contentView.setTextColor(R.id.notification_subtitle_contact_name, context.getResources().getColor(R.color.c_red_e60000));
                tickerText = context.getString(R.string.c_missed_call_notification_grouped_ticker_text, missedCalls) + "," + context.getString(R.string.c_missed_call_notification_grouped_important, importantCalls);
            }

            // Calls with content add a second part, choosing the singular string only when the
            // count is exactly 1. The ", " prefix is added only when an important part precedes
            // it; for example 2 important and 1 with content gives the important text, then ", "
            // and the singular content text.
            if (messagesWithPayload > 0) {
                if (!TextUtils.isEmpty(titlePart1)) {
                    titlePart2 = ", " + context.getString((messagesWithPayload != 1) ? R.string.c_missed_call_notification_grouped_with_contents : R.string.c_missed_call_notification_grouped_with_content, messagesWithPayload);
                } else {
                    titlePart2 = context.getString((messagesWithPayload != 1) ? R.string.c_missed_call_notification_grouped_with_contents : R.string.c_missed_call_notification_grouped_with_content, messagesWithPayload);
                }

                contentView.setTextViewText(R.id.notification_subtitle_text, " " + titlePart2);
            }
        }
        Logger.d(LOGTAG, "subTitleFirstPart: " + titlePart1);
        // An empty first part, as when only content calls exist, falls back to the generic missed
        // calls label.
        contentView.setTextViewText(R.id.notification_subtitle_contact_name, !TextUtils.isEmpty(titlePart1) ? titlePart1 : context.getString(R.string.c_call_log_filter_missed_calls));

        String notificationDate = "";
        if (date > 0) {
            notificationDate = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
        } else {
            notificationDate = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        }


        contentView.setTextViewText(R.id.notification_date, notificationDate);

        PendingIntent pIntent  = createCallLogPendingIntent(context);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            bigContentView = NotificationsHelper.createGroupExpandableLayoutRemoteView(context);


            bigContentView.setTextViewText(R.id.notification_title, title);
            // The expanded subtitle uses the first part only for important or content calls; in
            // the plain case it shows the generic label, since the item rows below already name
            // each caller.
            bigContentView.setTextViewText(R.id.notification_subtitle_contact_name, ((importantCalls + messagesWithPayload) != 0)  ? !TextUtils.isEmpty(titlePart1) ? titlePart1 : context.getString(R.string.c_call_log_filter_missed_calls) : context.getString(R.string.c_call_log_filter_missed_calls) );
            bigContentView.setTextViewText(R.id.notification_subtitle_text, !TextUtils.isEmpty(titlePart2) ? " " + titlePart2 : "");
            bigContentView.setTextViewText(R.id.notification_date, notificationDate);


            Set<String> setKeys = callsMap.keySet();
            if(setKeys.size() > 0) {
                int count = 0;
                // The container is cleared first so it holds only the rows added below and none of
                // the layout's defaults.
                bigContentView.removeAllViews(R.id.c_notification_group_list_container);


                Iterator<String> iterator = setKeys.iterator();
                String key;
                // At most 6 items are shown in the expanded list
                while(iterator.hasNext()){
                    key = iterator.next();
                    Logger.d(LOGTAG, "createGroupNotification -> key:" + key + " item:" + callsMap.get(key).toString());
                    // Iteration follows the map's insertion order, so the first six inserted
                    // callers are shown and later ones are dropped from the list.
                    if(count < 6) {
                        bigContentView.addView(R.id.c_notification_group_list_container, NotificationsHelper.createGroupItemRemoteView(context, key, callsMap.get(key)));
                        count++;
                    } else {
                        break;
                    }
                }
            }else{
                // With an empty map the list container keeps whatever the layout defines.
                Logger.e(LOGTAG, "The keySet of the calls map is empty!");
            }


            // titlePart1 becomes the content text; in the plain case that is the caller list.
            notification = NotificationsHelper.createCustomExpandableNotification(context, contentView, bigContentView, pIntent, tickerText, icon,  title, titlePart1);
        } else{

            notification = NotificationsHelper.createCustomSimpleNotification(context, contentView, pIntent, icon, tickerText, title, titlePart1);
        }




        return notification;

    }

    /**
     * Builds the call-info intent used by every call-info path here. It carries the number, the
     * current country ISO and a one-element group_ids list holding callLogID, and is flagged to
     * start in a new task.
     */
    static Intent createCallInfoIntent(Context context, String number, String callLogID){
        Intent resultIntent = new Intent(context, CallInfoActivity.class);
        resultIntent.putExtra("view_open_trigger", "TRIGGER_NOTIFICATIONS");

        resultIntent.putExtra("number", number);
        resultIntent.putExtra("countryiso", PhoneNumberUtilsWrapper.getCountryIso(context, true));

        ArrayList<String> groupIds = new ArrayList<String>();
        groupIds.add(callLogID);

        resultIntent.putStringArrayListExtra("group_ids", groupIds);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return resultIntent;

    }

    /**
     * Places CallInfoActivity's declared parent activities beneath it, so Back from the opened
     * screen goes to its parent instead of leaving the app. Every call uses request code 0 with
     * FLAG_UPDATE_CURRENT, so an equal intent under filterEquals has its extras replaced by the
     * newest ones; hence the distinct data URIs in the voice message builder.
     */
    static PendingIntent createCallInfoPendingIntent(Context context, Intent resultIntent){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(CallInfoActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        return pIntent;
    }

     /**
      * Opens PhoneActivity in a fresh task with earlier activities cleared; FLAG_CANCEL_CURRENT
      * drops any existing matching pending intent and makes a new one.
      */
     private static PendingIntent createCallLogPendingIntent(Context context){
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("view_open_trigger", "TRIGGER_NOTIFICATIONS");

        return  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Writes the date and title into the given layout and returns the plain title. For important
     * calls it shows the important marker view and puts part two, with a leading space, in the
     * title view. The returned title joins part one and part two with a space.
     */
    private static String setTitleAndDate(Context context, RemoteViews contentView, String number, boolean important, String notificationDate){

        contentView.setTextViewText(R.id.notification_date, notificationDate);
        String title = "";
        if(important){
            contentView.setViewVisibility(R.id.notification_title_important, View.VISIBLE);
            contentView.setTextViewText(R.id.notification_title, " " + context.getString(R.string.c_missed_call_notification_important_part_two));
            title = context.getString(R.string.c_missed_call_notification_important_part_one) + " " + context.getString(R.string.c_missed_call_notification_important_part_two);
        }else{
            title =  context.getString(R.string.c_missed_call_notification);
            contentView.setTextViewText(R.id.notification_title, title);
        }

        return title;
    }

    /**
     * Acts only when a subject, location or picture exists; otherwise the container keeps the
     * layout's default visibility. Each icon is shown for its own flag. The subject row shows the
     * subject, or a generic content string when only a location or picture came with the call.
     */
    private static void setBottomBarCallComposerObjects(Context context, RemoteViews bigContentView, String subject, boolean location, boolean picture ){
        if((!TextUtils.isEmpty(subject)) || location || picture){
            bigContentView.setViewVisibility(R.id.missed_call_bottom_bar_composer_objects_container, View.VISIBLE);
            bigContentView.setViewVisibility(R.id.missed_call_bottom_bar_location, location ? View.VISIBLE : View.GONE);
            bigContentView.setViewVisibility(R.id.missed_call_bottom_bar_picture, picture ? View.VISIBLE : View.GONE);

            if(TextUtils.isEmpty(subject)){
                bigContentView.setTextViewText(R.id.missed_call_bottom_bar_subject, context.getString(R.string.c_missed_call_notification_content));
            }else{
                bigContentView.setTextViewText(R.id.missed_call_bottom_bar_subject, subject);
            }
        }
    }

    /**
     * Wires the call-back and message buttons to broadcasts for NotificationBroadcastReceiver,
     * each carrying the number as MISSED_CALL_NUMBER. Their different actions keep the two pending
     * intents distinct although both use request code 0. FLAG_UPDATE_CURRENT replaces the number
     * in any existing pending intent with the same action.
     */
    private static void setBottomBarPendingIntent(Context context, RemoteViews bigContentView, String number){
        //Bottom Container
        Intent callBackUrl = new Intent("com.android.incallui.ACTION_CALL_BACK", null,
                context, NotificationBroadcastReceiver.class);
        callBackUrl.putExtra("MISSED_CALL_NUMBER", number);

        PendingIntent callBackPI = PendingIntent.getBroadcast(context, 0, callBackUrl, PendingIntent.FLAG_UPDATE_CURRENT);

        bigContentView.setOnClickPendingIntent(R.id.missed_call_bottom_bar_call_back, callBackPI);

        //Send Message Intent
        Intent sendMessageIntent = new Intent("com.android.incallui.ACTION_SEND_MESSAGE", null, context, NotificationBroadcastReceiver.class);
        sendMessageIntent.putExtra("MISSED_CALL_NUMBER", number);
        PendingIntent messagePI = PendingIntent.getBroadcast(context, 0, sendMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        bigContentView.setOnClickPendingIntent(R.id.missed_call_bottom_bar_message, messagePI);
    }

    /**
     * Starts a direct call to the number, then removes the notification and collapses the shade;
     * an empty or null number only logs an error.
     */
    public static void callBackButtonClick(Context context, String number){
        Intent callBackIntent;
        if(!TextUtils.isEmpty(number)) {

            // Uri.encode escapes characters such as '#' that would otherwise break the tel: URI.
            Uri phoneNumber = Uri.parse("tel:" + Uri.encode(number));

            callBackIntent = new Intent(Intent.ACTION_CALL, phoneNumber);


            callBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The first activity found from another package becomes the explicit target. If every
            // match belongs to this app, the intent stays implicit and the system picks the
            // handler.
            List<ResolveInfo> list1 = context.getPackageManager().queryIntentActivities(callBackIntent, 0);

            // Prefer a dialer from another package
            for (int i = 0; i < list1.size(); i++) {
                ResolveInfo info = list1.get(i);

                if (!context.getPackageName().equals(info.activityInfo.packageName)) {
                    callBackIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                }
            }

            // A SecurityException, such as a missing call permission, is only logged; the
            // notification is still cancelled and the shade closed.
            try {
                context.startActivity(callBackIntent);
            } catch (SecurityException e) {
                Logger.d(LOGTAG, "callBackButtonClick -> ", e);
            }

            // Cancels notification id 65550 through the helper once the call activity has been
            // started.
            NotificationsHelper.cancelNotification(context, 65550);

            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the started activity
            // is visible.
            Intent elseintent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(elseintent);

        }else{
            Logger.e(LOGTAG, "callBackButtonClick -> the number is null or empty");
        }
    }

    /**
     * Opens the messaging app to write an SMS to the number, then runs the same
     * cancel-and-collapse sequence as call back. An empty or null number only logs an error.
     */
    public static void sendMessageButtonClick(Context context, String number){
        if(!TextUtils.isEmpty(number)) {

            Intent sendingSmsIntent = new Intent(Intent.ACTION_SENDTO);
            sendingSmsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendingSmsIntent.setType("vnd.android-dir/mms-sms");
            // The sms: URI names the recipient, so the app opens with the number already filled
            // in.
            sendingSmsIntent.setData(Uri.parse("sms:" + number));
            sendingSmsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(sendingSmsIntent);

            NotificationsHelper.cancelNotification(context, 65550);

            Intent elseintent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(elseintent);

        }else{
            Logger.e(LOGTAG, "sendMessageButtonClick -> the number is null or empty");
        }
    }

}
