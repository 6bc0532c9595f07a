/*
 * Turns the app's Notification objects into Android status-bar notifications, picking a path by
 * type in createNotification. Chat, location and file-transfer entries are merged per contact into
 * the shared mNotifications list, and may get a recent-history transcript loaded asynchronously.
 * showNotifications then reposts every listed entry, plus a group summary when two or more are
 * listed. Failed and undelivered message notices are folded into single accumulating notifications
 * kept in static fields, while other types configure the shared mBuilder and are posted by
 * launchNotification. Most helpers read the static mContext, so createNotification must have run
 * before them.
 */
package com.calmetra.wmc.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chatheads.ChatHeadService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.tellafriend.BatchInvitesBroadcastReceiver;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status/notification bar notifications manager technical class
 */
public class StatusNotificationManager {

    /**
     * addHistoryAndShow asks for one entry more than this. Getting back exactly 21 entries signals
     * that older history exists, so the first entry is dropped and an ellipsis line is shown in
     * its place.
     */
    private static final int NOTIFICATION_HISTORY_COUNT = 20;
    /**
     * LED timing in milliseconds (1000 on, 9000 off), passed to setLights on entry, summary and
     * file-transfer notifications.
     */
    private static final int LIGHT_ON_TIME = 1000, LIGHT_OFF_TIME = 9000;
    /**
     * Throttle window in milliseconds. shouldPlayNotificationSound returns false when its previous
     * call was less than 3000 ms ago.
     */
    private static final int TIME_BETWEEN_NOTIFICATIONS = 3000;
    /**
     * Group key that ties per-contact notifications to the summary posted under
     * Values.NOTIFICATION_CLUSTERED.
     */
    private static final String NOTIFICATION_GROUP_MESSAGE = "MESSAGE";
    /**
     * Asset path opened with AssetManager.openFd in playInChatNotificationSound.
     */
    private static final String inChatNotificationSoundPath = "sound/in-chat.ogg";

    /**
     * Set only by createNotification, but read by setPrivacyMode, showNotifications, the builders
     * and cancelAllMessageNotifications. Those paths depend on createNotification having been
     * called at least once beforehand.
     */
    private static Context mContext;
    private static final String TAG = "StatusNotificationManager";

    /**
     * Shared builder that each type handler either replaces or reuses. getExpandableNotification
     * and launchNotification build from whatever it holds at that moment, so it must be configured
     * right before those calls, with no other path running in between.
     */
    private static NotificationCompat.Builder mBuilder;
    /**
     * Time of the last shouldPlayNotificationSound call. It is updated on every call, whether or
     * not sound was allowed, and starts at 0 so the first call always allows sound.
     */
    private static long mLastTimeNotification;
    /**
     * Accumulated failed-message notification. It is null until the first failure and is cleared
     * again by the cancelFailedNotification overloads.
     */
    private static Notification mFailedNotification;
    /**
     * Accumulated undelivered-message notification, built the same way as mFailedNotification and
     * cleared by the cancelUndeliveredNotification overloads.
     */
    private static Notification mUndeliveredNotification;
    /**
     * Guards compound list operations (indexOf, then get, remove and add) that must not interleave
     * between threads. Single operations on the copy-on-write list need no lock.
     */
    private static final Object mNotificationsLock = new Object();
    /**
     * Message-like notifications currently shown, kept in update order: an entry is moved to the
     * end each time it is refreshed. Copy-on-write matters because showNotifications calls
     * clusterSameContactNotification while iterating. Iterators see a snapshot, so removing and
     * re-adding during the loop cannot throw ConcurrentModificationException.
     */
    private static List<Notification> mNotifications = new CopyOnWriteArrayList<>();

    /**
     * Creates a new notification
     *
     * @param context      Context
     * @param notification Notification to be created
     */
    public static void createNotification(final Context context, final Notification notification) {
        // Passing addOnly false lets the type handlers play sound and vibration, subject to the
        // throttle and the user's preferences.
        createNotification(context, notification, false);
    }

    /**
     * Creates a new notification
     *
     * @param context      Context
     * @param notification Notification to be created
     * @param addOnly      If the notification should be shown without sound or vibration
     */
    public static void createNotification(final Context context, Notification notification, boolean addOnly) {
        ReportManagerAPI
                .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Create notification | type=" + notification.getType().name());
        // Stored statically because the asynchronous history callback and all helpers read
        // mContext rather than taking a context parameter.
        mContext = context;

        boolean shouldPlayNotificationSound;
        // Three routes. IM and location always go through the history load and return early. File
        // transfer either joins that route or silently updates the list and reposts. Every other
        // type configures mBuilder and falls through to launchNotification.
        switch (notification.getType()) {
            case NOTIFICATION_IM:
            case NOTIFICATION_LOCATION:
                // Privacy masking is applied before merging, so the texts concatenated into the
                // contact's entry are already masked.
                notification = setPrivacyMode(notification);
                // concat true puts the new text above the previous entry's big text. inList false
                // leaves the entry out of the list, because addHistoryAndShow adds it once history
                // has loaded.
                clusterSameContactNotification2(notification, true, false);
                // The return skips launchNotification; posting happens later, inside the history
                // callback.
                addHistoryAndShow(notification, addOnly);
                return;
            case NOTIFICATION_FT:
                // With addOnly the throttle is not consulted, so mLastTimeNotification is left
                // unchanged.
                if (!addOnly) {
                    shouldPlayNotificationSound = shouldPlayNotificationSound();
                } else {
                    shouldPlayNotificationSound = false;
                }

                notification = setPrivacyMode(notification);
                // Example: a file transfer arriving 1500 ms after the last alert gets false here.
                // It takes the else branch, keeps the old big text, is listed immediately and is
                // reposted silently, with no history reload.
                if (shouldPlayNotificationSound) {
                    clusterSameContactNotification2(notification, true, false);
                    addHistoryAndShow(notification, false);
                    return;
                } else {
                    // concat false copies the previous entry's big text and keeps its text list
                    // unchanged. inList true lists the entry now, since no history callback will
                    // add it.
                    clusterSameContactNotification2(notification, false, true);
                }
                // true means every entry is rebuilt without sound, and setOnlyAlertOnce keeps
                // reposts quiet.
                showNotifications(true);
                return;
            case NOTIFICATION_REGISTER:
                // Only the builder side effect is used here. launchNotification takes the intent
                // from the notification itself.
                notificationRegister(notification);
                break;
            case NOTIFICATION_FAILED_MESSAGE:
                // The incoming object is swapped for the accumulated one, so the post below uses
                // its id, merged texts and intent.
                notification = notificationFailedMessage(notification);
                break;
            case NOTIFICATION_UNDELIVERED_MESSAGE:
                notification = notificationUndeliveredMessage(notification);
                break;
            default:
                // Sound depends only on addOnly here; the 3000 ms throttle is not applied to these
                // types.
                notificationDefault(notification, !addOnly);
                break;
        }
        launchNotification(context, notification);
    }

    /**
     * Loads up to 21 recent entries of the notification's chat and turns them into a styled
     * transcript stored under EXTRA_HISTORY for a wearable page. It then moves the notification to
     * the end of the list and reposts everything. Every step after the load runs inside the
     * callback.
     */
    private static void addHistoryAndShow(final Notification notification, final boolean addOnly) {
        HistoryFilter filter = new HistoryFilter();
        // Set the uri (the chat) to where the notification comes from
        filter.setUri(notification.getUri());
        // Types of messages (im, ft, location)
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false, false, false, false));
        // Add pagination
        filter.setOffset(0);
        // One entry more than shown, so the callback can tell whether history was cut off.
        filter.setCount(NOTIFICATION_HISTORY_COUNT + 1);

        final long initTime = System.currentTimeMillis();
        HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> history) {
                ReportManagerAPI
                        .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "loadHistory | Notification | callback time=" + (System.currentTimeMillis() - initTime));

                // When history is null no transcript is built, but the notification is still
                // listed and shown.
                if (history != null) {
                    ReportManagerAPI
                            .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onHistoryLoaded message count=" + history.size());
                    SpannableStringBuilder historyText = new SpannableStringBuilder();
                    int count = history.size();
                    int start = 0;
                    // Example: 21 entries come back, so start is 1, index 0 is skipped, and the
                    // transcript opens with an ellipsis line. With 20 or fewer, every entry is
                    // shown starting at index 0.
                    if (count == NOTIFICATION_HISTORY_COUNT + 1) {
                        start++;
                        historyText.append("\u2026\n");
                    }

                    // With zero entries no extra is set. An EXTRA_HISTORY already copied from an
                    // earlier entry by clusterSameContactNotification2 is kept.
                    if (count > 0) {
                        for (int i = start; i < count; i++) {
                            Entry entry = history.get(i);
                            // A blank line separates entries; none is added before the first shown
                            // entry.
                            if (i != start) {
                                historyText.append("\n\n");
                            }
                            // The bold sender label is the contact's name for incoming entries and
                            // the localized "you" string for outgoing ones.
                            if (entry.isIncoming()) {
                                appendStyled(historyText, ContactUtils.getContactName(entry.getPeer()) + " ",
                                        new StyleSpan(Typeface.BOLD));
                            } else {
                                appendStyled(historyText,
                                        mContext.getString(R.string.android_wear_contact_you) + " ",
                                        new StyleSpan(Typeface.BOLD));
                            }
                            historyText.append(entry.getTextPreview());
                        }

                        // Add history to notification
                        notification.addExtra("EXTRA_HISTORY", historyText);
                    }
                }

                // remove followed by add moves the entry to the end of the list, so it comes last
                // in the repost loop and in the summary lines. Both calls rely on Notification's
                // equals. remove on a missing entry just returns false.
                synchronized (mNotificationsLock) {
                    // Remove the entry from the list so it can be added again
                    mNotifications.remove(notification);
                    mNotifications.add(notification);
                }
                // addOnly is passed through. When false, showNotifications consults the throttle
                // once for the whole pass.
                showNotifications(addOnly);
            }
        }, filter, false);
    }

    /**
     * Appends str, then applies each span to exactly the range just appended. Example: a builder
     * holding "ab" plus "Cd " gives length 5, so the spans cover 2 to 5. Flags 0 use the
     * platform's default span behaviour.
     */
    private static void appendStyled(SpannableStringBuilder builder, String str, Object... spans) {
        builder.append(str);
        for (Object span : spans) {
            builder.setSpan(span, builder.length() - str.length(), builder.length(), 0);
        }
    }

    /**
     * One system notification is posted per listed entry, keyed by its id. When two or more
     * entries exist, a group summary with id NOTIFICATION_CLUSTERED is added. The whole pass runs
     * under mNotificationsLock.
     */
    private static void showNotifications(boolean addOnly) {
        synchronized (mNotificationsLock) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

            // Cancel old summary if it no longer is needed
            if (mNotifications.size() < 2) {
                // A lone notification or none needs no group summary. Id NOTIFICATION_CLUSTERED
                // is the summary id that is also posted below and cancelled in
                // cancelAllMessageNotifications.
                notificationManager.cancel(Values.NOTIFICATION_CLUSTERED);
            }

            // The throttle is checked once per pass, so every entry and the summary share one
            // decision. With addOnly the timestamp is not touched.
            boolean shouldPlayNotificationSound = false;
            if (!addOnly) {
                shouldPlayNotificationSound = shouldPlayNotificationSound();
            }

            // Resolves a theme attribute to the colour resource used for the LED.
            // getColor(typedValue.resourceId) requires the attribute to point at a colour
            // resource.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = mContext.getTheme();
            theme.resolveAttribute(R.attr.messageNotificationLightColor, typedValue, true);

            // Messages for the summary
            List<CharSequence> clusteredLines = new ArrayList<>();
            // Texts for the summary
            String clusteredSummary = "";
            // Total number of messages for the summary
            int newMessages = 0;
            // The loop iterates over a snapshot of the copy-on-write list, so
            // clusterSameContactNotification removing and re-adding entries inside the loop does
            // not change what is visited.
            for (Notification notification : mNotifications) {
                // A cluster entry contributes one summary line per stored text; any other entry
                // contributes one line of title plus current text. newMessages counts lines.
                // Example: one cluster with 3 texts and one single entry give 4.
                if (notification.isCluster()) {
                    List<String> allTexts = notification.getAllTexts();
                    for (String text : allTexts) {
                        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                        // With a single listed entry no summary is posted, so the title prefix
                        // only matters when several exist.
                        if (mNotifications.size() > 1) {
                            appendStyled(stringBuilder, notification.getTitle() + " ",
                                    new StyleSpan(Typeface.BOLD));
                        }
                        stringBuilder.append(text);

                        clusteredLines.add(stringBuilder);
                        newMessages++;
                    }
                } else {
                    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                    appendStyled(stringBuilder, notification.getTitle() + " ", new StyleSpan(Typeface.BOLD));
                    stringBuilder.append(notification.getText());

                    clusteredLines.add(stringBuilder);
                    newMessages++;
                }

                // Joins titles with commas for the summary's summary text, for example "Title1,
                // Title2".
                if (!TextUtils.isEmpty(clusteredSummary)) {
                    clusteredSummary += ", ";
                }
                clusteredSummary += notification.getTitle();

                // The file-transfer branch bases sound on addOnly alone, not on the pass-wide
                // throttle result. The builder is reused only when silent and one already exists.
                if (notification.getType() == Notification.NotificationType.NOTIFICATION_FT) {
                    if (!addOnly || mBuilder == null) {
                        mBuilder = new NotificationCompat.Builder(mContext);
                    }
                    // setOnlyAlertOnce(addOnly) stops a silent repost under the same id from
                    // alerting again.
                    mBuilder.setOnlyAlertOnce(addOnly)
                            .setLights(mContext.getResources().getColor(typedValue.resourceId), LIGHT_ON_TIME, LIGHT_OFF_TIME)
                            .setSound(Preferences.hasNotificationSound(mContext) && !addOnly ? getRingtone(mContext) : null)
                            .setVibrate(
                                    Preferences.hasNotificationVibration(mContext) && !addOnly ? Utils.getCustomVibratePattern()
                                            : Utils.getSilentVibratePattern())
                            .setTicker(notification.getTicker());
                    addNotificationActions(notification);

                    // A silent file-transfer update is re-merged with concat false and moved to
                    // the end of the list. The snapshot being iterated is unaffected.
                    if (addOnly) {
                        clusterSameContactNotification(notification, false);
                    }

                    // A progress bar is shown only strictly between 0 and 100. Example: 45 gives
                    // max 100 and current 45. Both 0 and 100 give setProgress(0, 0), which shows
                    // no bar.
                    boolean showProgress = notification.getProgress() != 100 && notification.getProgress() != 0;
                    mBuilder.setAutoCancel(true)
                            .setSmallIcon(notification.getIcon())
                            .setLargeIcon(notification.getLargeIcon() != null ? Bitmap.createScaledBitmap(notification.getLargeIcon(),
                                    (int) mContext.getResources().getDimension(R.dimen.status_notification_large_icon_size),
                                    (int) mContext.getResources().getDimension(R.dimen.status_notification_large_icon_size), false) : null)
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getText())
                            .setProgress(showProgress ? 100 : 0, showProgress ? notification.getProgress() : 0, false)
                            .setNumber(notification.getNumber());
                } else {
                    // For every other type, sound and vibration follow the throttle decision made
                    // at the top of the pass.
                    if (!addOnly || mBuilder == null) {
                        mBuilder = new NotificationCompat.Builder(mContext);
                    }

                    mBuilder.setAutoCancel(true)
                            .setSmallIcon(notification.getIcon())
                            .setLargeIcon(notification.getLargeIcon() != null ? Bitmap.createScaledBitmap(notification.getLargeIcon(),
                                    (int) mContext.getResources().getDimension(R.dimen.status_notification_large_icon_size),
                                    (int) mContext.getResources().getDimension(R.dimen.status_notification_large_icon_size), false) : null)
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getText())
                            .setTicker(notification.getTicker())
                            .setLights(mContext.getResources().getColor(typedValue.resourceId), LIGHT_ON_TIME, LIGHT_OFF_TIME)
                            .setSound(Preferences.hasNotificationSound(mContext) && shouldPlayNotificationSound ? getRingtone(mContext) : null)
                            .setVibrate(
                                    Preferences.hasNotificationVibration(mContext) && shouldPlayNotificationSound ? Utils.getCustomVibratePattern()
                                            : Utils.getSilentVibratePattern())
                            .setNumber(notification.getNumber());
                    // Applied after the chain so a reused builder always gets the current addOnly
                    // value.
                    mBuilder.setOnlyAlertOnce(addOnly);
                }

                //region Wear
                NotificationCompat.WearableExtender wearableOptions = new NotificationCompat.WearableExtender();

                // Big picture extender (new page)
                if (notification.getBigPicture() != null) {
                    NotificationCompat.BigPictureStyle picturePageStyle = new NotificationCompat.BigPictureStyle();
                    picturePageStyle.bigPicture(notification.getBigPicture());

                    android.app.Notification picturePageNotification = new NotificationCompat.Builder(mContext).setStyle(picturePageStyle)
                            .extend(new NotificationCompat.WearableExtender().setHintShowBackgroundOnly(true)).build();

                    wearableOptions.addPage(picturePageNotification);
                }

                // History extender (new page)
                if (notification.hasExtra("EXTRA_HISTORY")) {
                    NotificationCompat.Builder historyPageBuilder = new NotificationCompat.Builder(mContext);
                    historyPageBuilder.setContentText((CharSequence) notification.getExtra("EXTRA_HISTORY"));
                    historyPageBuilder.extend(new NotificationCompat.WearableExtender().setStartScrollBottom(true));
                    wearableOptions.addPage(historyPageBuilder.build());
                }

                // Wearable actions (reply, maps, record)
                getWearActionsExtender(notification, wearableOptions);

                // Show pending intent with waiting activity
                PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, notification.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                // Attach wearable options to mBuilder
                mBuilder.extend(wearableOptions);
                //endregion

                if (mNotifications.size() > 1) {
                    mBuilder.setGroup(NOTIFICATION_GROUP_MESSAGE);
                }

                // Here the entry comes from the list itself, so indexOf finds it and the old and
                // new objects are the same. The builder is therefore not replaced, and actions are
                // added only when the entry is not a cluster.
                addNotificationActions(notification);

                android.app.Notification androidNotification = getExpandableNotification(notification);

                // Posting under the entry's id replaces any notification already shown with that
                // id.
                notificationManager.notify(notification.getId(), androidNotification);
            }

            // Show the summary if necessary
            if (mNotifications.size() > 1) {
                // region Android 4.1
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // Lines appear in list order, the most recently refreshed contact last.
                for (CharSequence charSequence : clusteredLines) {
                    inboxStyle.addLine(charSequence);
                }
                // The "[1]" placeholder becomes the line count. Example: 4 lines give a title
                // containing 4.
                inboxStyle.setBigContentTitle(mContext.getString(R.string.notification_new_messages).replace("[1]", newMessages + ""))
                        .setSummaryText(clusteredSummary);
                //endregion

                PendingIntent resultPendingIntent = PendingIntent
                        .getActivity(mContext, 0, IntentCreator.openChatListNotification(mContext), PendingIntent.FLAG_CANCEL_CURRENT);

                // The summary uses the same sound decision as the entries, so one pass alerts at
                // most with one shared setting.
                android.app.Notification summaryNotification = new NotificationCompat.Builder(mContext)
                        .setAutoCancel(true)
                        .setContentTitle(mContext.getString(R.string.notification_new_messages).replace("[1]", newMessages + ""))
                        .setContentText(mContext.getString(R.string.notification_received_new_messages))
                        .setSmallIcon(WmcApplication.getAttributeId(R.attr.applicationNotificationIcon))
                        .setLargeIcon(null)
                        .setStyle(inboxStyle)
                        .setGroup(NOTIFICATION_GROUP_MESSAGE)
                        .setGroupSummary(true)
                        .setLights(mContext.getResources().getColor(typedValue.resourceId), LIGHT_ON_TIME, LIGHT_OFF_TIME)
                        .setSound(Preferences.hasNotificationSound(mContext) && shouldPlayNotificationSound ? getRingtone(mContext) : null)
                        .setVibrate(
                                Preferences.hasNotificationVibration(mContext) && shouldPlayNotificationSound ? Utils.getCustomVibratePattern()
                                        : Utils.getSilentVibratePattern())
                        .setNumber((int) HistoryAPI.getUnreadEntriesCount(HistoryDefinitions.UnreadCountType.ALL))
                        .setContentIntent(resultPendingIntent).build();
                // The summary shares the group key with the entries and is marked as the group
                // summary.
                notificationManager.notify(Values.NOTIFICATION_CLUSTERED, summaryNotification);
            }
        }
    }

    /**
     * Adds wearable actions to the given extender in this order: navigation (location only), reply
     * with free text and canned choices, and record. It returns the same extender. Both broadcasts
     * go to NotificationIntentReceiver and carry the notification's uri.
     */
    private static NotificationCompat.Extender getWearActionsExtender(Notification notification, NotificationCompat.WearableExtender extender) {
        // Key for the string that's delivered in the action's intent
        String replyLabel = mContext.getResources().getString(R.string.reply_label);
        String[] replyChoices = mContext.getResources().getStringArray(R.array.reply_choices);
        // The reply text comes back in the broadcast's RemoteInput results under this key.
        RemoteInput remoteInput =
                new RemoteInput.Builder("com.ixvoza.messaging.wearable.notifications.REPLY").setLabel(replyLabel).setChoices(replyChoices).build();

        Intent replyIntent =
                new Intent("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT").setClass(mContext, NotificationIntentReceiver.class);
        // Setup contact uri extra
        replyIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", notification.getUri());

        // The request code is the notification id, so the broadcasts created for different
        // notifications get separate slots. Without that, FLAG_UPDATE_CURRENT would overwrite the
        // previous contact's extras.
        PendingIntent replyPendingIntent =
                PendingIntent.getBroadcast(mContext, notification.getId(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(R.drawable.ic_full_reply, mContext.getString(R.string.reply_label), replyPendingIntent)
                        .addRemoteInput(remoteInput).build();

        // Maps
        if (notification.getType() == Notification.NotificationType.NOTIFICATION_LOCATION) {
            Intent mapIntent = new Intent(Intent.ACTION_VIEW);

            double latitude = (Double) notification.getExtra("EXTRA_LATITUDE");
            double longitude = (Double) notification.getExtra("EXTRA_LONGITUDE");

            // Example: latitude 1.5 and longitude 2.25 give "google.navigation:q=1.5,2.25".
            Uri geoUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
            mapIntent.setData(geoUri);
            // The data uri is part of Intent.filterEquals, so different coordinates give distinct
            // PendingIntents even with request code 0 and no flags.
            PendingIntent mapPendingIntent = PendingIntent.getActivity(mContext, 0, mapIntent, 0);
            NotificationCompat.Action mapAction = new NotificationCompat.Action.Builder(R.drawable.ic_navigate,
                    mContext.getString(R.string.location_navigate_to), mapPendingIntent).build();

            extender.addAction(mapAction);
        }

        extender.addAction(action);

        // Record
        Intent recordIntent =
                new Intent("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_START_RECORD").setClass(mContext, NotificationIntentReceiver.class);
        // Setup contact uri extra
        recordIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", notification.getUri());

        // This shares the reply's request code, but its different action keeps the two
        // PendingIntents apart.
        PendingIntent recordPendingIntent =
                PendingIntent.getBroadcast(mContext, notification.getId(), recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action recordAction =
                new NotificationCompat.Action.Builder(R.drawable.vf_ic_record, mContext.getString(R.string.android_wear_record_action),
                        recordPendingIntent).build();

        extender.addAction(recordAction);

        return extender;
    }

    /**
     * Merges a new notification with an equal listed one. The inline comment calls this the same
     * contact; equality comes from Notification.equals. With concat, the new big text goes above
     * the old: old "hi" and new "yo" give "yo\nhi", and "yo" is appended to the text list. Without
     * concat, the old big text and texts are kept. inList decides whether the result is listed;
     * the old entry is removed either way.
     */
    private synchronized static void clusterSameContactNotification2(Notification notification, boolean concat, boolean inList) {
        synchronized (mNotificationsLock) {
            int oldNotificationIndex = mNotifications.indexOf(notification);

            if (oldNotificationIndex != -1) {
                // This means there is already a notification on screen for the same contact number
                // Let's concatenate both
                Notification oldNotification = mNotifications.get(oldNotificationIndex);

                // Copies the list so the old notification's text list is not modified.
                List<String> allTexts = new ArrayList<>(oldNotification.getAllTexts());
                if (concat) {
                    notification.setBigText(new SpannableStringBuilder(notification.getBigText()).append('\n')
                            .append(oldNotification.getBigText()));
                    // Add to all messages list
                    allTexts.add(notification.getText());
                } else {
                    notification.setBigText(oldNotification.getBigText());
                }

                // Carries the transcript over so the wearable history page survives until a new
                // history load replaces it.
                if (oldNotification.hasExtra("EXTRA_HISTORY")) {
                    notification.addExtra("EXTRA_HISTORY", oldNotification.getExtra("EXTRA_HISTORY"));
                }

                notification.setAllTexts(allTexts);

                // Remove the old and add the new one
                mNotifications.remove(oldNotificationIndex);
                // If there's more the one message, set cluster = true
                notification.setCluster(allTexts.size() > 1);
            } else {
                // For a contact's first listed message, the text list holds just its own text and
                // the entry is not a cluster.
                List<String> allTexts = new ArrayList<>();
                allTexts.add(notification.getText());
                notification.setAllTexts(allTexts);
                notification.setCluster(false);
            }

            if (inList) {
                // Add to list
                mNotifications.add(notification);
            }
        }
    }

    /**
     * Posts a non-message notification using the mBuilder prepared by the type handler. It does
     * nothing when context or notification is null.
     */
    private static void launchNotification(Context context, Notification notification) {
        if (context != null && notification != null) {
            // Show pending intent with waiting activity
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, notification.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
            // Request code 0 with FLAG_CANCEL_CURRENT, as for message entries.
            mBuilder.setContentIntent(resultPendingIntent);

            // A delete intent is attached only when supplied, for example the batch-invite dismiss
            // broadcast.
            if (notification.getDeleteIntent() != null) {
                mBuilder.setDeleteIntent(notification.getDeleteIntent());
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The style applied here depends on the type; see getExpandableNotification.
            android.app.Notification androidNotification = getExpandableNotification(notification);

            notificationManager.notify(notification.getId(), androidNotification);
        }
    }

    /**
     * Example: the last call was at 10000 ms and now is 12000 ms, a gap of 2000 below 3000, so it
     * returns false and the stamp becomes 12000. Because every call resets the window, calls
     * arriving every 2 s stay silent for as long as they continue.
     */
    private static boolean shouldPlayNotificationSound() {
        boolean shouldPlayNotificationSound;
        if (System.currentTimeMillis() - mLastTimeNotification < TIME_BETWEEN_NOTIFICATIONS) {
            shouldPlayNotificationSound = false;
        } else {
            shouldPlayNotificationSound = true;
        }
        mLastTimeNotification = System.currentTimeMillis();

        return shouldPlayNotificationSound;
    }

    /**
     * Wraps mBuilder in a style. A file transfer that is not a cluster gets BigPictureStyle when
     * it has a picture and the plain build otherwise. A file-transfer cluster and every other type
     * get BigTextStyle with the merged big text. That style shows a summary line only when the
     * number is above 1: the subtext if non-empty, otherwise the title.
     */
    private static android.app.Notification getExpandableNotification(Notification notification) {
        // Check the type of the notification to load the appropriate layout
        switch (notification.getType()) {
            case NOTIFICATION_FT:
                if (!notification.isCluster()) {
                    if (notification.getBigPicture() != null) {
                        // Load a big picture notification
                        NotificationCompat.BigPictureStyle bigPictureStyle =
                                new NotificationCompat.BigPictureStyle(mBuilder).bigPicture(notification.getBigPicture());

                        // The file-transfer text is shown as the caption under the big picture.
                        bigPictureStyle.setSummaryText(notification.getText());

                        return bigPictureStyle.build();
                    }
                    return mBuilder.build();
                } else {
                    NotificationCompat.BigTextStyle bigTextStyle =
                            new NotificationCompat.BigTextStyle(mBuilder).bigText(notification.getBigText());
                    if (notification.getNumber() > 1) {
                        // TextUtils.isEmpty already covers null; the fallback is the title.
                        bigTextStyle.setSummaryText((notification.getSubText() == null || TextUtils.isEmpty(notification.getSubText()))
                                ? notification.getTitle() : notification.getSubText());
                    }
                    return bigTextStyle.build();
                }
            default:
                NotificationCompat.BigTextStyle bigTextStyle =
                        new NotificationCompat.BigTextStyle(mBuilder).bigText(notification.getBigText());
                if (notification.getNumber() > 1) {
                    bigTextStyle.setSummaryText((notification.getSubText() == null || TextUtils.isEmpty(notification.getSubText()))
                            ? notification.getTitle() : notification.getSubText());
                }
                return bigTextStyle.build();
        }
    }

    /**
     * Add or update chat head
     *
     * @param context  Context
     * @param chatHead {@link ChatHead}
     */
    public static void addChatHead(Context context, ChatHead chatHead) {
        // Acts only when chat heads are enabled and the chat-head UI is already expanded, showing,
        // or set to show.
        if (Preferences.hasNotificationChatHeads(context) &&
                (Utils.isTopActivity(context, ChatHeadExpandedActivity.class.getName()) || ChatHeadService.isShowing()
                        || ChatHeadService.isShowingPreference(context))) {

            // A message count of 0 means the caller left it unset, so it is filled with the
            // contact's unread count from history.
            if (chatHead.getMessageCount() == 0) {
                int unreadCount =
                        (int) HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.ALL, chatHead.getContactUri());
                chatHead.setMessageCount(unreadCount);
            }

            // The chat-head service gets the add or update request through an intent.
            Intent intent = IntentCreator.addChatHead(context, chatHead);
            context.startService(intent);
        }
    }

    /**
     * Remove chat head
     *
     * @param context  Context
     * @param chatHead {@link ChatHead}
     */
    public static void removeChatHead(Context context, ChatHead chatHead) {
        // Gated only by the chat-heads preference; the visibility checks used when adding are not
        // applied.
        if (Preferences.hasNotificationChatHeads(context)) {
            Intent intent = IntentCreator.removeChatHead(context, chatHead);
            context.startService(intent);
        }
    }

    /**
     * Mutates and returns the same object. When privacy mode is on, IM text becomes a generic
     * new-message string, and location text becomes a generic location string with the picture
     * dropped. For a file transfer the ticker is set to its text and the picture is dropped. Every
     * type also gets the app name as title and no large icon.
     */
    private static Notification setPrivacyMode(final Notification notification) {
        // Privacy mode
        if (Preferences.getNotificationPrivacy(mContext)) {
            switch (notification.getType()) {
                case NOTIFICATION_IM:
                    notification.setBigText(mContext.getString(R.string.notification_privacy_new_message));
                    notification.setText(mContext.getString(R.string.notification_privacy_new_message));
                    notification.setTicker(mContext.getString(R.string.notification_privacy_new_message));
                    break;

                case NOTIFICATION_LOCATION:
                    notification.setBigText(mContext.getString(R.string.notification_unread_new_location));
                    notification.setText(mContext.getString(R.string.notification_unread_new_location));
                    notification.setTicker(mContext.getString(R.string.notification_unread_new_location));
                    notification.setBigPicture(null);
                    break;
                case NOTIFICATION_FT:
                    notification.setTicker(notification.getText());
                    notification.setBigPicture(null);
                    break;
                default:
                    break;
            }
            notification.setTitle(mContext.getString(R.string.app_name));
            notification.setLargeIcon(null);
        }
        return notification;
    }

    /**
     * Creates an ongoing, non-auto-cancel builder. Sound and vibration follow the preferences
     * only, with no throttle.
     */
    private static Intent notificationRegister(Notification notification) {
        mBuilder = new NotificationCompat.Builder(mContext).setOngoing(true)
                .setSmallIcon(notification.getIcon())
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getText())
                .setTicker(notification.getTicker())
                .setSound(Preferences.hasNotificationSound(mContext) ? getRingtone(mContext) : null)
                .setVibrate(Preferences.hasNotificationVibration(mContext) ? Utils.getCustomVibratePattern()
                        : Utils.getSilentVibratePattern());

        return notification.getIntent();
    }

    /**
     * Returns its input unchanged. When shouldPlayNotificationSound is false, no sound or
     * vibration is set on the builder.
     */
    private static Notification notificationDefault(Notification notification, boolean shouldPlayNotificationSound) {
        mBuilder = new NotificationCompat.Builder(mContext).setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(notification.getIcon())
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getText())
                .setTicker(notification.getTicker());
        if (shouldPlayNotificationSound) {
            mBuilder.setSound(Preferences.hasNotificationSound(mContext) ? getRingtone(mContext) : null)
                    .setVibrate(Preferences.hasNotificationVibration(mContext) ? Utils.getCustomVibratePattern()
                            : Utils.getSilentVibratePattern());
        }

        return notification;
    }

    /**
     * Finds the equal listed entry. It starts a new mBuilder when none is listed, or when the
     * listed one is not a cluster and the new one is a cluster or has a different action count.
     * Actions are added only when neither object is a cluster. Example: both non-cluster with 2
     * actions each keeps the builder and appends 2 actions. Runs without taking the lock.
     */
    private static void addNotificationActions(Notification notification) {
        int indexOf = mNotifications.indexOf(notification);
        Notification oldNotification = null;
        if (indexOf != -1) {
            oldNotification = mNotifications.get(indexOf);
            if (!oldNotification.isCluster() && (notification.isCluster()
                    || oldNotification.getActions().size() != notification.getActions().size())) {
                // If the new one became a cluster or the number of actions are different, start from a new builder to prevent from having actions repetition
                mBuilder = new NotificationCompat.Builder(mContext);
            }
        } else {
            // If notification ins't on list, start from a new builder to prevent from having actions repetition
            mBuilder = new NotificationCompat.Builder(mContext);
        }

        if (notification.getActions().size() > 0 && (!notification.isCluster() && (oldNotification == null || !oldNotification.isCluster()))) {
            for (Notification.Action action : notification.getActions()) {
                // Icon 0 shows actions with text only.
                mBuilder.addAction(0, action.getName(), action.getPendingIntent());
            }
        }
    }

    /**
     * The same merge as clusterSameContactNotification2 without locking, and it always lists the
     * result. Its one caller, showNotifications, already holds mNotificationsLock.
     */
    private static void clusterSameContactNotification(Notification notification, boolean concat) {
        int oldNotificationIndex = mNotifications.indexOf(notification);

        if (oldNotificationIndex != -1) {
            // This means there is already a notification on screen for the same contact number
            // Let's concatenate both
            Notification oldNotification = mNotifications.get(oldNotificationIndex);

            List<String> allTexts = new ArrayList<>(oldNotification.getAllTexts());
            if (concat) {
                notification.setBigText(new SpannableStringBuilder(notification.getBigText()).append('\n')
                        .append(oldNotification.getBigText()));
                // Add to all messages list
                allTexts.add(notification.getText());
            } else {
                notification.setBigText(oldNotification.getBigText());
            }

            notification.setAllTexts(allTexts);

            // Remove the old and add the new one
            mNotifications.remove(oldNotificationIndex);
            // If there's more the one message, set cluster = true
            notification.setCluster(allTexts.size() > 1);
        } else {
            List<String> allTexts = new ArrayList<>();
            allTexts.add(notification.getText());
            notification.setAllTexts(allTexts);
            notification.setCluster(false);
        }

        // Add to list
        mNotifications.add(notification);
    }

    /**
     * The first failure is kept as is, with number 1 and its text as big text. Each later failure
     * puts a bold coloured "subtext text" line on top. On the second failure the original big text
     * is also labelled with the first subtext. Example: A/x then B/y gives "B y\nA x" with number
     * 2; a third, C/z, gives "C z\nB y\nA x".
     */
    private static Notification notificationFailedMessage(Notification notification) {
        if (mFailedNotification == null) {
            mFailedNotification = notification;
            mFailedNotification.setNumber(1);
            mFailedNotification.setBigText(mFailedNotification.getText());
        } else {
            mFailedNotification.setTitle(mContext.getString(R.string.chat_unsent_messages));
            SpannableStringBuilder bigText = new SpannableStringBuilder(notification.getSubText() + " ");
            bigText.setSpan(new StyleSpan(Typeface.BOLD), 0, bigText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bigText.setSpan(new ForegroundColorSpan(getNotificationTitleColor()), 0, bigText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bigText.append(notification.getText());
            bigText.append('\n');
            // The number is 1 only on the second failure, so the first entry's label is added
            // exactly once.
            if (mFailedNotification.getNumber() == 1) {
                SpannableStringBuilder bigTextOld = new SpannableStringBuilder(mFailedNotification.getSubText() + " ");
                bigTextOld.setSpan(new StyleSpan(Typeface.BOLD), 0, bigTextOld.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bigTextOld.setSpan(new ForegroundColorSpan(getNotificationTitleColor()), 0, bigTextOld.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bigText.append(bigTextOld);
            }
            bigText.append(mFailedNotification.getBigText());
            mFailedNotification.setBigText(bigText);
            mFailedNotification.setNumber(mFailedNotification.getNumber() + 1);
            // "[1]" becomes the running count, for example 2 after the second failure.
            mFailedNotification.setText(mContext.getString(R.string.notification_messages_could_not_be_sent)
                    .replace("[1]", "" + mFailedNotification.getNumber()));

            // filterEquals compares action, data, type, class and categories, not extras. A
            // failure for a different target switches to the generic subtext and chat-list intent,
            // the state that cancelFailedNotification(Context) matches.
            if (!notification.getIntent().filterEquals(mFailedNotification.getIntent())) {
                // More than one type of notification, setting default sub text and intent values
                mFailedNotification.setSubText(mContext.getString(R.string.app_name));
                mFailedNotification.setIntent(IntentCreator.openChatListNotification(mContext));
            }
        }

        // The builder is rebuilt from the accumulated state each time. It always plays sound or
        // vibration per the preferences, with no throttle.
        mBuilder = new NotificationCompat.Builder(mContext).setAutoCancel(true)
                .setSmallIcon(mFailedNotification.getIcon())
                .setTicker(mFailedNotification.getTicker())
                .setSubText(mFailedNotification.getSubText())
                .setContentTitle(mFailedNotification.getTitle())
                .setContentText(mFailedNotification.getText())
                .setSound(Preferences.hasNotificationSound(mContext) ? getRingtone(mContext) : null)
                .setVibrate(Preferences.hasNotificationVibration(mContext) ? Utils.getCustomVibratePattern()
                        : Utils.getSilentVibratePattern())
                .setNumber(mFailedNotification.getNumber())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vf_ic_chat_error));

        return mFailedNotification;
    }

    /**
     * Mirrors notificationFailedMessage for undelivered messages, with its own title and count
     * string and the pending icon.
     */
    private static Notification notificationUndeliveredMessage(Notification notification) {
        if (mUndeliveredNotification == null) {
            mUndeliveredNotification = notification;
            mUndeliveredNotification.setNumber(1);
            mUndeliveredNotification.setBigText(mUndeliveredNotification.getText());
        } else {
            mUndeliveredNotification.setTitle(mContext.getString(R.string.notification_undelivered_messages));
            SpannableStringBuilder bigText = new SpannableStringBuilder(notification.getSubText() + " ");
            bigText.setSpan(new StyleSpan(Typeface.BOLD), 0, bigText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bigText.setSpan(new ForegroundColorSpan(getNotificationTitleColor()), 0, bigText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bigText.append(notification.getText());
            bigText.append('\n');
            // The number is 1 only on the second undelivered message, so the first entry's label
            // is added exactly once.
            if (mUndeliveredNotification.getNumber() == 1) {
                SpannableStringBuilder bigTextOld = new SpannableStringBuilder(mUndeliveredNotification.getSubText() + " ");
                bigTextOld.setSpan(new StyleSpan(Typeface.BOLD), 0, bigTextOld.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bigTextOld.setSpan(new ForegroundColorSpan(getNotificationTitleColor()), 0, bigTextOld.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bigText.append(bigTextOld);
            }
            bigText.append(mUndeliveredNotification.getBigText());
            mUndeliveredNotification.setBigText(bigText);
            mUndeliveredNotification.setNumber(mUndeliveredNotification.getNumber() + 1);
            mUndeliveredNotification.setText(mContext.getString(R.string.notification_messages_could_not_be_delivered)
                    .replace("[1]", "" + mUndeliveredNotification.getNumber()));

            // Switches to the generic subtext and chat-list intent once undelivered messages come
            // from more than one target.
            if (!notification.getIntent().filterEquals(mUndeliveredNotification.getIntent())) {
                // More than one type of notification, setting default sub text and intent values
                mUndeliveredNotification.setSubText(mContext.getString(R.string.app_name));
                mUndeliveredNotification.setIntent(IntentCreator.openChatListNotification(mContext));
            }
        }

        mBuilder = new NotificationCompat.Builder(mContext).setAutoCancel(true)
                .setSmallIcon(mUndeliveredNotification.getIcon())
                .setTicker(mUndeliveredNotification.getTicker())
                .setSubText(mUndeliveredNotification.getSubText())
                .setContentTitle(mUndeliveredNotification.getTitle())
                .setContentText(mUndeliveredNotification.getText())
                .setSound(Preferences.hasNotificationSound(mContext) ? getRingtone(mContext) : null)
                .setVibrate(Preferences.hasNotificationVibration(mContext) ? Utils.getCustomVibratePattern()
                        : Utils.getSilentVibratePattern())
                .setNumber(mUndeliveredNotification.getNumber())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vf_ic_chat_pending));

        return mUndeliveredNotification;
    }

    /**
     * Get the sms ringtone
     *
     * @param context Context
     * @return sms ringtone
     */
    public static Uri getRingtone(Context context) {
        // Uses the stored system notification sound uri when there is one. Otherwise it maps the
        // custom sound name to a raw resource id and builds an android.resource uri from the
        // package name and that id.
        Uri sound;
        // Check if there's a valid system notification sound in use
        if (Preferences.hasSystemNofiticationSound(context)) {
            sound = Uri.parse(Preferences.getSystemNofiticationSound(context));
        } else {
            // Get the custom notification sound
            String soundName = Preferences.getCustomNofiticationSound(context);

            int res_id = NotificationSoundUtils.getSoundId(soundName);
            sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + res_id);
        }
        return sound;
    }

    /**
     * Cancel all the message notifications and optionally clear the notifications list
     *
     * @param context    Context
     * @param clearCache If it should clear the notifications current by this point
     */
    public static void cancelAllMessageNotifications(Context context, boolean clearCache) {

        // Iterates a snapshot, so removing entries inside cancelNotification is safe. Per-entry
        // cancels use mContext, while the summary cancel uses the parameter.
        for (Notification notification : mNotifications) {
            cancelNotification(mContext, notification.getId(), clearCache);
        }

        // Cancel summary if any
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Values.NOTIFICATION_CLUSTERED);
    }

    /**
     * Cancel a specific notification and remove it from the list
     *
     * @param context The application context
     * @param id      The notification id
     */
    public static void cancelNotification(Context context, int id) {
        // new Notification(id) serves as a probe that relies on equals matching by id. When an
        // entry was removed, a silent repost refreshes the remaining entries, and the summary is
        // cancelled if fewer than two remain.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);

        // Remove from internal list
        if (mNotifications.remove(new Notification(id))) {
            showNotifications(true);
        }
    }

    /**
     * Cancel a notification and optionally remove it from the notifications list
     *
     * @param context    The application context
     * @param id         The notification id
     * @param removeFromList If it should remove the notification from the list
     */
    public static void cancelNotification(Context context, int id, boolean removeFromList) {
        // With removeFromList false the entry stays listed, so the next showNotifications pass
        // posts it again.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);

        // Remove from internal list
        if (removeFromList) {
            mNotifications.remove(new Notification(id));
        }
    }

    /**
     * Cancel the failed messages notification
     *
     * @param context The application context
     */
    public static void cancelFailedNotification(Context context) {
        // Clears the accumulator only once it has switched to the chat-list intent, that is after
        // failures from more than one target.
        if ((mFailedNotification != null)
                && (mFailedNotification.getIntent().filterEquals(IntentCreator.openChatListNotification(context)))) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Values.NOTIFICATION_FAILED_MESSAGE);
            mFailedNotification = null;
        }
    }

    /**
     * Cancel the failed messages notification
     *
     * @param context The application context
     * @param uri     The notification contact
     */
    public static void cancelFailedNotification(Context context, URI uri) {
        // Matches when the accumulator still points at this one chat. The expected intent is the
        // group-chat or one-to-one form depending on the uri.
        if ((mFailedNotification != null)
                && (mFailedNotification.getIntent()
                .filterEquals(GroupChatUtils.isGroupChatURI(uri) ? IntentCreator.openGroupChatNotification(context, uri)
                        : IntentCreator.openChatNotification(context, uri)))) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Values.NOTIFICATION_FAILED_MESSAGE);
            mFailedNotification = null;
        }
    }

    /**
     * Cancel the undelivered messages notification
     *
     * @param context The application context
     */
    public static void cancelUndeliveredNotification(Context context) {
        // Clears the undelivered accumulator only once it has switched to the chat-list intent.
        if ((mUndeliveredNotification != null) && (mUndeliveredNotification.getIntent()
                .filterEquals(IntentCreator.openChatListNotification(context)))) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Values.NOTIFICATION_FAILED_MESSAGE);
            mUndeliveredNotification = null;
        }
    }

    /**
     * Cancel the undelivered messages notification
     *
     * @param context The application context
     * @param uri     The notification contact
     */
    public static void cancelUndeliveredNotification(Context context, URI uri) {
        // Matches only the one-to-one chat intent for this uri.
        if ((mUndeliveredNotification != null) && (mUndeliveredNotification.getIntent().filterEquals(IntentCreator.openChatNotification(context, uri)))) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Values.NOTIFICATION_FAILED_MESSAGE);
            mUndeliveredNotification = null;
        }
    }

    /**
     * Play the notification sound when a message is sent or received in chat
     *
     * @param context The application context
     */
    public static void playInChatNotificationSound(final Context context) {
        // Creates a new MediaPlayer on each call, released when playback completes. Any exception
        // is logged and swallowed, so the caller never sees a failure.
        if (Preferences.hasNotificationSoundInChat(context)) {
            try {
                MediaPlayer mp = new MediaPlayer();
                AssetFileDescriptor afd = context.getAssets().openFd(inChatNotificationSoundPath);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource has
                // returned.
                afd.close();
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mp.prepare();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error playing in chat notification sound.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows notification when provisioning process has been successful
     *
     * @param context Context
     */
    public static void addSuccessfulProvisioningNotification(final Context context) {
        // A one-shot guard: the flag and splash state are saved even when no notification is
        // shown. By operator precedence the condition is: backgrounded, or wizard shown and
        // provisioning screen not on top.
        if (!Preferences.getBoolean(context, "successful_provisioning_notification", false)) {
            if (Utils.isApplicationSentToBackground(context) || Preferences.hasWizardBeenShown(context) && !Utils.isTopActivity(context,
                    ProvisioningActivity.class.getName())) {
                Notification notification =
                        new Notification(Values.NOTIFICATION_REGISTER_SUCCESSFUL, Notification.NotificationType.NOTIFICATION_REGISTER_SUCCESSFUL,
                                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.app_name),
                                context.getString(R.string.actionbar_rollout_chat_enabled),
                                context.getString(R.string.actionbar_rollout_chat_enabled), 0, IntentCreator.openChatListNotification(context), -1,
                                null);
                createNotification(context, notification);
            }
            Preferences.setSplashScreenShown(context);
            Preferences.putBoolean(context, "successful_provisioning_notification", true);
        }
    }

    /**
     * Shows first time welcome notification
     *
     * @param context Context
     */
    public static void addWelcomeNotification(final Context context) {
        // Posted through the default path with sound allowed, because the one-argument
        // createNotification passes addOnly false.
        Notification notification =
                new Notification(Values.NOTIFICATION_FIRST_TIME_WELCOME, Notification.NotificationType.NOTIFICATION_FIRST_TIME_WELCOME,
                        WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                        context.getString(R.string.first_time_welcome_title), context.getString(R.string.first_time_welcome_message),
                        context.getString(R.string.first_time_welcome_title), 0, IntentCreator.createHomeIntentNotification(context), -1, null);
        createNotification(context, notification);
    }

    /**
     * Removes first time welcome notification
     *
     * @param context Context
     */
    public static void removeWelcomeNotification(final Context context) {
        // Cancels only by id; nothing in this class tracks the welcome notification.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Values.NOTIFICATION_FIRST_TIME_WELCOME);
    }

    /**
     * Shows notification when we are in kitkat running device and the user needs
     * to be reminded of setting RCS as default SMS app
     *
     * @param context Context
     */
    public static void addKitKatDefaultSmsAppNotification(final Context context) {
        // Uses the default path, so it is posted under NOTIFICATION_KITKAT_DEFAULT_SMS with sound
        // allowed.
        Notification notification = new Notification(Values.NOTIFICATION_KITKAT_DEFAULT_SMS,
                Notification.NotificationType.NOTIFICATION_KITKAT_DEFAULT_SMS,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.app_name),
                context.getString(R.string.notification_default_sms_reminder), context.getString(R.string.notification_default_sms_reminder), 0,
                IntentCreator.openKitKatDefaultDialog(context, false), -1, null);
        createNotification(context, notification);
    }

    /**
     * Remove the notification when we are in kitkat running device and the user needs
     * to be reminded of setting RCS as default SMS app
     *
     * @param context Context
     */
    public static void removeKitKatDefaultSmsAppNotification(final Context context) {
        // Cancels by the same id used when posting.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Values.NOTIFICATION_KITKAT_DEFAULT_SMS);
    }

    /**
     * Add a notification to inform the user that new packages are available in the store
     *
     * @param context Context
     */
    public static void addStickerStoreUpdateAvailableNotification(final Context context) {
        // The update-available flag is cleared right after posting, so the notice shows once per
        // flag set.
        Notification notification = new Notification(Values.NOTIFICATION_STICKER_STORE_UPDATE_AVAILABLE,
                Notification.NotificationType.NOTIFICATION_STORE_UPDATE_AVAILABLE,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                context.getString(R.string.notification_sticker_store_update_available_title),
                context.getString(R.string.notification_sticker_store_update_available_message),
                context.getString(R.string.notification_sticker_store_update_available_message), 0, IntentCreator.openStickersStore(context), -1,
                null);
        createNotification(context, notification);
        Preferences.setStickerStoreUpdateAvailable(context, false);
    }

    /**
     * Add a notification to inform user new contacts have been added to message plus
     *
     * @param context Context
     */
    public static void addNewMessagePlusContactsNotification(final Context context, int currCount) {
        // The "%1$d" placeholder is replaced as plain text rather than through format. Example: a
        // count of 3 replaces it with "3".
        String message = context.getString(R.string.message_plus_new_contacts_message).replace("%1$d", "" + currCount);
        Notification notification = new Notification(Values.NOTIFICATION_MESSAGE_PLUS_FRIENDS_COUNT,
                Notification.NotificationType.NOTIFICATION_NEW_MESSAGE_PLUS_CONTACTS_COUNT,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                context.getString(R.string.app_name), message, message, 0,
                IntentCreator.openChatListNewContactsDialog(context, currCount), -1, null);
        createNotification(context, notification);
    }

    /**
     * Add a notification for batch invite
     * @param context Context
     */
    public static void addBatchInviteNotification(final Context context) {
        // Dismissing the notification sends this broadcast with the dismiss extra set to true.
        Intent deleteIntent = new Intent(context, BatchInvitesBroadcastReceiver.class);
        deleteIntent.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION_DISMISS", true);

        Notification notification = new Notification(Values.NOTIFICATION_BATCH_INVITES,
                Notification.NotificationType.NOTIFICATION_BATCH_INVITES,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                context.getString(R.string.batch_invite_notification_title), context.getString(R.string.batch_invite_notification_message),
                context.getString(R.string.batch_invite_notification_message), 0,
                IntentCreator.openChatListBatchNotificationDialog(context), -1,
                PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT), null);
        // With addOnly true the default path posts without sound or vibration.
        createNotification(context, notification, true);
    }

    /**
     * Add a notification for beta recruitment
     * @param context Context
     */
    public static void addBetaRecruitmentInviteNotification(final Context context) {

        // Title and body come from BetaRecruitmentManager; posted silently.
        Notification notification = new Notification(Values.NOTIFICATION_BETA_RECRUITMENT_INVITE,
                Notification.NotificationType.NOTIFICATION_BETA_RECRUITMENT,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                BetaRecruitmentManager.getInstance().getNotificationTitle(), BetaRecruitmentManager.getInstance().getNotificationBody(),
                BetaRecruitmentManager.getInstance().getNotificationBody(), 0,
                IntentCreator.openChatListBetaInviteNotificationDialog(context, true), -1, null);
        createNotification(context, notification, true);
    }

    /**
     * Add a notification for beta recruitment user selected yes
     * @param context Context
     */
    public static void addBetaRecruitmentInviteConfirmationNotification(final Context context) {

        // Posted silently, with the confirmation subtitle as text.
        Notification notification = new Notification(Values.NOTIFICATION_BETA_CONFIRMATION_RECRUITMENT_INVITE,
                Notification.NotificationType.NOTIFICATION_BETA_RECRUITMENT,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                BetaRecruitmentManager.getInstance().getNotificationTitle(), context.getString(R.string.beta_join_group_notification_subtitle),
                context.getString(R.string.beta_join_group_notification_subtitle), 0,
                IntentCreator.openChatListBetaConfirmationNotificationDialog(context, true), -1, null);
        createNotification(context, notification, true);
    }

    /**
     * Above KitKat (API 19) the labels use the vf_dark_black colour; on KitKat and below they use
     * white.
     */
    private static int getNotificationTitleColor() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? mContext.getResources().getColor(R.color.vf_dark_black) : Color.WHITE;
    }
}
