/*
 * Builds, posts, groups and cancels the app's status bar notifications, all through static state:
 * one shared NotificationCompat builder, a copy-on-write list of tracked message notifications,
 * and one running entry each for unsent and undelivered messages. Public add and show methods wrap
 * a NotificationInfo and call createNotification, which leads to dispatchNotification and then
 * buildAndShow, where the type code picks the path. Message types load recent chat history
 * asynchronously, merge with any tracked entry for the same chat, and let updateNotifications
 * repost every tracked entry plus an inbox-style group summary. Other types fill the shared
 * builder and showNotification posts it, so the builder must be filled just before it is shown.
 * Promotional notifications are posted only inside a daily time window; otherwise a preference
 * flag is set and an alarm reschedules them.
 */
package com.calmetra.wmc.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chatheads.ChatHeadService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.tellafriend.BatchInvitesBroadcastReceiver;
import com.calmetra.wmc.utils.GenericReceiver;
import com.calmetra.wmc.utils.UserInputUtils;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that handles all notification creation in the app.
 */
public class NotificationHelper
{

    /**
     * List of active notifications.
     */
    private static final Object notificationLock = new Object();
    /**
     * Tracked message notifications, oldest first and newest last; updateNotifications reposts
     * them in this order, and the summary takes its alert decision from the last one. Removal goes
     * through objects built from an id alone, so lookups here rely on NotificationInfo equality
     * rather than identity.
     */
    private static List<NotificationInfo> notifications = new CopyOnWriteArrayList<>();
    /**
     * Running aggregate for unsent messages (type 6). Null means no such notification is active,
     * and the next failure then starts a fresh count at 1.
     */
    private static NotificationInfo failedNotification;
    /**
     * Running aggregate for undelivered messages (type 5), with the same null-means-fresh rule as
     * failedNotification.
     */
    private static NotificationInfo undeliveredNotification;
    /**
     * Shared builder filled by the type-specific create methods and by updateNotifications, then
     * read by showNotification, buildNotification and updateActions. The step that fills it
     * therefore has to run just before the one that builds from it.
     */
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Epoch millis of the last isAfterThrottleWindow call. It starts at 0, so the first check
     * always counts as outside the window.
     */
    private static long lastNotificationTime;

    /**
     * Creates and shows the notification.
     *
     * @param info Notification information.
     */
    public static void createNotification(Context context, NotificationInfo info)
    {
        // Alerts normally: neither onlyAlertOnce nor vibrateOnly is set.
        dispatchNotification(context, info, false, false);
    }

    /**
     * Creates and shows the notification.
     *
     * @param info           Notification information.
     * @param onlyAlertOnce  Set to true if the sound/vibrate should not be played again if the notification is
     *                       already showing
     */
    public static void createNotification(Context context, NotificationInfo info, boolean onlyAlertOnce)
    {
        // Forwards the caller's onlyAlertOnce and never asks for vibrate-only.
        dispatchNotification(context, info, onlyAlertOnce, false);
    }

    /**
     * Creates and shows the silent notification.
     *
     * @param info Notification information.
     */
    private static void createSilentNotification(Context context, NotificationInfo info)
    {
        // Silent here means onlyAlertOnce is true, so the standard and ongoing builders skip both
        // setSound and setVibrate.
        dispatchNotification(context, info, true, false);
    }

    /**
     * Calls buildAndShow to build the notification information and display
     * it on the quick settings panel.
     *
     * @param info           Notification information.
     * @param onlyAlertOnce  Set to true if the sound/vibrate should not be played again if the notification is
     *                       already showing
     * @param vibrateOnly    Set to true if you want only vibrate if notification not sound is being played
     */
    private static void dispatchNotification(final Context context, final NotificationInfo info, final boolean onlyAlertOnce, final boolean vibrateOnly)
    {
        // An empty URI comes back when web access has no active chat, so the comparison below
        // fails and the notification goes ahead.
        URI activeChatUri = getActiveChatUri();
        // A notification without a URI always passes. One for the chat currently open in web
        // access is dropped outright, not deferred.
        if ((info.getUri() == null) || !activeChatUri.equals(info.getUri()))
        {
            long delay = 0;
            // Boot delay for a system-app build that has been initialized at most once:
            // notifications are held until two minutes after boot. For example, 30 s after boot
            // the delay is 120 000 - 30 000 = 90 000 ms, and from the two-minute mark on it stays
            // 0.
            if (AppUtils.isSystemApp(context) && PreferencesHelper.getAppInitializeCount() <= 1)
            {
                long time = SystemClock.elapsedRealtime();
                if (time > 0 && time < 2 * DateUtils.MINUTE_IN_MILLIS)
                {
                    delay = 2 * DateUtils.MINUTE_IN_MILLIS - time;
                }
            }

            // The delay can only be positive for a system app, so this second isSystemApp check
            // changes nothing when delay > 0.
            if (AppUtils.isSystemApp(context) && delay > 0)
            {
                final long d = delay;
                // A plain background thread sleeps so the caller is not blocked; buildAndShow then
                // runs on that thread instead of the caller's.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(d);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupted sleep is only logged, and the notification is still
                            // shown straight away.
                            Logger.error("StatusNotificationManager", "Sleep error", e);
                        }
                        buildAndShow(context, info, onlyAlertOnce, vibrateOnly);
                    }
                }).start();
            }
            else
            {
                buildAndShow(context, info, onlyAlertOnce, vibrateOnly);
            }
        }
    }

    private static URI getActiveChatUri()
    {
        // Id of the chat that web access reports as active, or empty when none is active.
        String id = WebAccessManager.getInstance().getCurrentActiveChatWeb();
        URI activeChatUri = new URI();
        if (!TextUtils.isEmpty(id))
        {
            // Numbers and strings starting with "<sip" are parsed by the library's URI builder.
            // Any other id becomes the username of an "sms" scheme URI, so the result can be
            // compared with NotificationInfo URIs.
            if (PhoneNumberUtils.isValidNumber(id) || id.startsWith("<sip"))
            {
                activeChatUri = COMLibApp.comLibInstance().uri().builder(id).build();
            }
            else
            {
                activeChatUri = new URI.Builder().setUsername(id).setScheme("sms").build();
            }
        }
        return activeChatUri;
    }

    /**
     * Builds the notification information and displays
     * it on the quick settings panel.
     *
     * @param info           Notification information.
     * @param onlyAlertOnce  Set to true if the sound/vibrate should not be played again if the notification is
     *                       already showing
     * @param vibrateOnly    Set to true if you want only vibrate if notification not sound is being played
     */
    private static void buildAndShow(final Context context, NotificationInfo info, final boolean onlyAlertOnce, boolean vibrateOnly)
    {
        Logger.debug("StatusNotificationManager", "Create notification | type=" + info.getType());
        // Type codes pick the path. Types 1, 2 and 3 return early because they post through
        // updateNotifications. Every other type fills notificationBuilder (ongoing, aggregated or
        // standard) and falls through to showNotification below.
        switch (info.getType())
        {
            // ongoing
            case 0:
                // createOngoingNotification replaces the shared builder; its returned intent is
                // not used here.
                createOngoingNotification(context, info, onlyAlertOnce, vibrateOnly);
                break;

            // message and location
            case 1:
            case 2:
                // Privacy is applied before merging, so every text that is clustered or tracked is
                // already masked.
                info = applyPrivacy(context, info);

                // Merges the new text into an equal tracked entry and removes that entry without
                // re-adding it; the history callback adds the entry back at the end of the list.
                clusterAndTrack(info, true, false);

                // Posting happens later, inside the history callback, not on this call stack.
                loadHistoryNotification(context, info, onlyAlertOnce);

                return;

            // grouped message
            case 3:

                // isAfterThrottleWindow is only evaluated when onlyAlertOnce is false, because the
                // call also resets the throttle clock. For example, two grouped messages 1 s apart
                // make the second one a silent update.
                boolean silentUpdate = !onlyAlertOnce ? !isAfterThrottleWindow() : true;

                info = applyPrivacy(context, info);

                if (!silentUpdate)
                {
                    clusterAndTrack(info, true, false);
                    loadHistoryNotification(context, info, false);
                    return;
                }
                else
                {
                    // Keep the existing texts, track the notification
                    // and refresh all notifications without alerting
                    clusterAndTrack(info, false, true);
                    // Reposts every tracked entry with onlyAlertOnce true, so nothing sounds or
                    // vibrates.
                    updateNotifications(context, true);
                    return;
                }

            // undelivered messages
            case 5:
                // Returns the shared undelivered aggregate, so showNotification posts under that
                // aggregate's id and intent rather than the incoming ones.
                info = createUndeliveredNotification(context, info);
                break;

            // unsent messages
            case 6:
                // Returns the shared unsent aggregate, which may be the very object passed in when
                // it is the first failure.
                info = createUnsentNotification(context, info);
                break;

            case 15:
                // Type 15 is always posted as ongoing, whatever isPersistent says.
                info = createStandardNotification(context, info, onlyAlertOnce, vibrateOnly, true);
                break;

            // battery optimizations
            case 16:
                info = createStandardNotification(context, info, onlyAlertOnce, vibrateOnly, info.isPersistent());
                // Sets the flag that hasNonClickedBatteryOptimizationNotification reads and
                // clears.
                PreferencesHelper.setNonClickedNotification(context, true);
                break;

            default:
                info = createStandardNotification(context, info, onlyAlertOnce, vibrateOnly, info.isPersistent());

        }

        // Runs after every non-message path has replaced the builder, and forces the silent
        // vibration pattern for Namek contacts; the sound setting is left as the create method set
        // it.
        if (NamekUtils.isNamekContact(info.getUri()))
        {
            notificationBuilder.setVibrate(AppUtils.getSilentVibratePattern());
        }

        // Posts the builder filled by the case above, with the info's intent and delete intent
        // attached.
        showNotification(context, info);
    }

    /**
     * Loads history notification to be shown upon receiving a new message.
     *
     * @param info           Notification information.
     * @param onlyAlertOnce  Set to true if the sound/vibrate should not be played again if the notification is
     *                       already showing
     */
    private static void loadHistoryNotification(final Context context, final NotificationInfo info, final boolean onlyAlertOnce)
    {
        // Retrieve message history
        final HistoryFilter filter = new HistoryFilter();

        // Entry types come from ChatManager with all five of its flags false.
        filter.setTypes(ChatManager.getInstanceInternal()
                .getHistoryFilter(false, false, false, false, false));
        filter.setOffset(0L);
        // Asks for one more entry than is shown: 21 results mean there are more, so the callback
        // skips index 0 and writes an ellipsis line instead.
        filter.setCount(21L);

        final long startTime = System.currentTimeMillis();
        // The history API calls back asynchronously with the entries for info's URI. All merging
        // and posting for message types happens in that callback.
        COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback()
        {
            @Override
            public void onChatLoaded(List<HistoryEntry> history)
            {
                Logger.debug("StatusNotificationManager", "loadHistory | Notification | callback time=" + (System.currentTimeMillis() - startTime));
                // A null history still re-tracks the entry and reposts, just without the history
                // extra.
                if (history != null)
                {
                    // Build history text
                    Logger.debug("StatusNotificationManager", "onHistoryLoaded message count=" + history.size());
                    SpannableStringBuilder builder = new SpannableStringBuilder();

                    int total = history.size();
                    int i = 0;
                    // Example: 21 entries give "…" followed by entries 1 through 20, while 5
                    // entries give all five with no ellipsis.
                    if (total == 21)
                    {
                        builder.append("\u2026\n");
                        i = 1;
                    }
                    // start is the first index that is appended, so the separator below goes
                    // between entries and never before the first one.
                    final int start = i;
                    // An empty list attaches no history extra, so any extra carried over by
                    // clusterAndTrack stays.
                    if (total > 0)
                    {
                        for (; i < total; i++)
                        {
                            HistoryEntry entry = history.get(i);
                            // Entries are separated by a blank line.
                            if (i != start)
                            {
                                builder.append("\n\n");
                            }
                            // Incoming entries get the sender's contact name in bold, and outgoing
                            // ones get the localized "you" string.
                            if (HistoryEntryUtils.isIncoming(entry))
                            {
                                // entry types 2 and 16384 carry file transfer data with the sender
                                String author = ContactUtils.getContactName(entry.getHistoryId().getEntryType() == 2
                                        || entry.getHistoryId().getEntryType() == 16384 ?
                                        ((FileTransferInfo) ((HistoryEntryData) entry).getData()).getFrom()
                                        : entry.getURI());
                                appendStyled(builder, author + " ",
                                        new StyleSpan(android.graphics.Typeface.BOLD));
                            }
                            else
                            {
                                appendStyled(builder, context.getString(R.string.android_wear_contact_you) + " ",
                                        new StyleSpan(android.graphics.Typeface.BOLD));
                            }

                            String message;
                            // Type 2 is described from its file transfer data, type 16384 gets a
                            // fixed location string, and all others use the entry's message text.
                            if (entry.getHistoryId().getEntryType() == 2)
                            {
                                message = FileTransferUtils2.getNotificationMessageFromFile(context, (FileTransferInfo) ((HistoryEntryData) entry).getData(), false);
                            }
                            else if (entry.getHistoryId().getEntryType() == 16384)
                            {
                                message = context.getString(R.string.notification_new_location);
                            }
                            else
                            {
                                message = HistoryEntryUtils.getMessage(entry);
                            }

                            // An empty message leaves just the bold author prefix on that line.
                            if (!TextUtils.isEmpty(message))
                            {
                                builder.append(message);
                            }
                        }
                        // Stored as a SpannableStringBuilder; updateNotifications turns it into a
                        // scrolling wearable page, and clusterAndTrack copies it to the next entry
                        // for the same chat.
                        info.addExtra("EXTRA_HISTORY", builder);
                    }
                }

                synchronized (notificationLock)
                {
                    // Removing then adding moves the entry to the end of the list, where
                    // updateNotifications treats it as the newest, and it replaces any equal entry
                    // still tracked.
                    notifications.remove(info);
                    notifications.add(info);
                }
                // The repost honours the caller's onlyAlertOnce.
                updateNotifications(context, onlyAlertOnce);
            }
        }, info.getUri(), filter);
    }

    /**
     * Appends text and lays every given span over exactly the appended range, with flags 0. For
     * example, with builder "ab" and text "Ann ", each span covers offsets 2 to 6.
     */
    private static void appendStyled(SpannableStringBuilder builder, String text, Object... spans)
    {
        builder.append(text);
        for (Object span : spans)
        {
            builder.setSpan(span, builder.length() - text.length(),
                    builder.length(), 0);
        }
    }

    /**
     * Updates the status notification area with all available
     * status notifications.
     *
     * @param onlyAlertOnce  Set to true if the sound/vibrate should not be played again if the notification is
     *                       already showing
     */
    private static void updateNotifications(final Context context, boolean onlyAlertOnce)
    {
        // Runs entirely under notificationLock, the lock that clusterAndTrack and the history
        // callback also take before they change the list.
        synchronized (notificationLock)
        {
            NotificationManagerCompat mgr = NotificationManagerCompat.from(context);

            // NOTIFICATION_CLUSTERED is the id of the group summary posted at the end of this
            // method. With fewer than two tracked notifications no summary is posted, so any
            // earlier one is removed.
            if (notifications.size() < 2)
            {
                // cancel grouped notification if less than two other notifications are active
                mgr.cancel(Values.NOTIFICATION_CLUSTERED);
            }

            // After the loop this holds the value from the last iteration only, and the group
            // summary uses that value.
            boolean forceAlert = false;
            // When web access has focus, sound and custom vibration are suppressed for every entry
            // and for the summary.
            boolean webHasFocus = WebAccessManager.getInstance().getWebHasFocus();
            List<CharSequence> items = new ArrayList<>();
            int lineCount = 0;
            String summary = "";
            // Builds one inbox line per text while reposting each entry under its own id, in list
            // order.
            for (int i = 0; i < notifications.size(); i++)
            {
                // Each call resets the throttle clock, so in a single pass only the first entry
                // can get true. For example, with three entries and the last alert 10 s ago, i=0
                // gets true, and i=1 and i=2 get false because they come well within 3 s of the
                // call just made.
                forceAlert = !onlyAlertOnce ? isAfterThrottleWindow() : false;
                NotificationInfo info = notifications.get(i);
                // A cluster adds one inbox line per merged text. The title prefix is added only
                // when more than one entry is tracked, because a single entry's title already
                // heads the notification.
                if (info.isCluster())
                {
                    for (String text : info.getAllTexts())
                    {
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        if (notifications.size() > 1)
                        {
                            appendStyled(builder, info.getTitle() + " ",
                                    new StyleSpan(android.graphics.Typeface.BOLD));
                        }
                        builder.append(text);
                        items.add(builder);
                        lineCount++;
                    }
                }
                else
                {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    appendStyled(builder, info.getTitle() + " ",
                            new StyleSpan(android.graphics.Typeface.BOLD));
                    builder.append(info.getText());
                    items.add(builder);
                    lineCount++;
                }
                // Titles are joined with commas in list order, for example "Ann, Bob", to form the
                // summary text.
                if (!TextUtils.isEmpty(summary))
                {
                    summary += ", ";
                }
                summary += info.getTitle();

                // grouped message
                if (info.getType() == 3)
                {
                    if ((notificationBuilder == null) || onlyAlertOnce)
                    {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }

                    // Clears the style, content intent and subtext that a previous entry left on a
                    // reused builder. The custom vibration is used only when vibration is enabled,
                    // web access lacks focus, onlyAlertOnce is false and the contact is not Namek.
                    notificationBuilder.setOnlyAlertOnce(onlyAlertOnce)
                            .setStyle(null)
                            .setContentIntent(null)
                            .setSubText(null)
                            .setVibrate((PreferencesHelper.hasNotificationVibration(context) && !webHasFocus) && (!onlyAlertOnce)
                                    && !NamekUtils.isNamekContact(info.getUri())
                                    ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern())
                            .setTicker(info.getTicker());
                    // A stored LED color of 0 means no light; otherwise the LED is on for 1000 ms
                    // and off for 9000 ms.
                    int led = PreferencesHelper.getNotificationLedColor();
                    if (led != 0)
                    {
                        notificationBuilder.setLights(led, 1000, 9000);
                    }

                    // setSound is not called for Namek contacts.
                    if (!NamekUtils.isNamekContact(info.getUri()))
                    {
                        notificationBuilder.setSound(PreferencesHelper.hasNotificationSound(context)
                                && !webHasFocus && !onlyAlertOnce ? getNotificationSoundUri(context) : null);

                    }

                    // Re-merges this entry with itself in place. clusterWithExisting removes and
                    // re-inserts at the same index, so the list size and the loop index stay
                    // valid.
                    if (onlyAlertOnce)
                    {
                        clusterWithExisting(info, false);
                    }

                    // A progress bar is shown only for values strictly between 0 and 100. For
                    // example, 40 gives a bar at 40 of 100, while 0 or 100 clear the bar.
                    boolean hasProgress = info.getProgress() != 100 && info.getProgress() != 0;

                    // The large icon is scaled, without filtering, to a square of the
                    // status_notification_large_icon_size dimension on each side.
                    notificationBuilder.setAutoCancel(true)
                            .setSmallIcon(info.getIcon())
                            .setLargeIcon(info.getLargeIcon() != null ?
                                    Bitmap.createScaledBitmap(info.getLargeIcon(),
                                            (int) context.getResources().getDimension(R.dimen.status_notification_large_icon_size),
                                            (int) context.getResources().getDimension(R.dimen.status_notification_large_icon_size),
                                            false) : null)
                            .setContentTitle(info.getTitle())
                            .setContentText(info.getText())
                            .setProgress(hasProgress ? 100 : 0, hasProgress ? info.getProgress() : 0, false)
                            .setNumber(info.getNumber());
                }
                else
                {
                    // All other types: a new builder unless onlyAlertOnce is set and a builder
                    // already exists.
                    if (!onlyAlertOnce || notificationBuilder == null)
                    {
                        notificationBuilder = new NotificationCompat.Builder(context);
                    }

                    notificationBuilder.setAutoCancel(true)
                            .setSmallIcon(info.getIcon())
                            .setLargeIcon(info.getLargeIcon() != null ?
                                    Bitmap.createScaledBitmap(info.getLargeIcon(),
                                            (int) context.getResources().getDimension(R.dimen.status_notification_large_icon_size),
                                            (int) context.getResources().getDimension(R.dimen.status_notification_large_icon_size),
                                            false) : null)
                            .setContentTitle(info.getTitle())
                            .setContentText(info.getText())
                            .setTicker(info.getTicker())
                            .setStyle(null)
                            .setContentIntent(null)
                            .setSubText(null)
                            .setVibrate((PreferencesHelper.hasNotificationVibration(context) && !webHasFocus) && forceAlert
                                    && !NamekUtils.isNamekContact(info.getUri())
                                    ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern())
                            .setNumber(info.getNumber());
                    int led = PreferencesHelper.getNotificationLedColor();
                    if (led != 0)
                    {
                        notificationBuilder.setLights(led, 1000, 9000);
                    }

                    if (!NamekUtils.isNamekContact(info.getUri()))
                    {
                        notificationBuilder.setSound(PreferencesHelper.hasNotificationSound(context)
                                && !webHasFocus && forceAlert ? getNotificationSoundUri(context) : null);
                    }

                    // Set last, so a reused builder does not keep an older value.
                    notificationBuilder.setOnlyAlertOnce(onlyAlertOnce);
                }

                // Each entry gets a fresh wearable extender holding an optional picture page, an
                // optional history page and the reply and other actions.
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                // The picture becomes a separate wearable page that shows only the background
                // image.
                if (info.getBigPicture() != null)
                {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(info.getBigPicture());
                    Notification bigPictureNotification =
                            new NotificationCompat.Builder(context)
                                    .setStyle(bigPictureStyle)
                                    .extend(new NotificationCompat.WearableExtender()
                                            .setHintShowBackgroundOnly(true))
                                    .build();
                    wearableExtender.addPage(bigPictureNotification);
                }

                // The history page opens scrolled to the bottom.
                if (info.hasExtra("EXTRA_HISTORY"))
                {
                    NotificationCompat.Builder historyBuilder = new NotificationCompat.Builder(context);
                    historyBuilder.setContentText((CharSequence) info.getExtra("EXTRA_HISTORY"));
                    historyBuilder.extend(new NotificationCompat.WearableExtender().setStartScrollBottom(true));
                    wearableExtender.addPage(historyBuilder.build());
                }

                addWearableActions(context, info, wearableExtender);

                // The entry id is the request code, and FLAG_CANCEL_CURRENT replaces any earlier
                // PendingIntent for that id, so the extras of the current intent are used.
                PendingIntent openPi = PendingIntent.getActivity(context, info.getId(), info.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(openPi);
                notificationBuilder.extend(wearableExtender);

                // The "MESSAGE" group key is set only when the summary below will also be posted.
                if (notifications.size() > 1)
                {
                    notificationBuilder.setGroup("MESSAGE");
                }

                // The entry passed in comes from the list, so indexOf finds it. When the match is
                // this same object, cluster flags and action counts agree and the builder is kept;
                // updateActions then only adjusts the action list.
                updateActions(context, info);

                // Applies the style for this type to the builder filled above.
                Notification notification = buildNotification(info);

                // A failure posting one entry is swallowed, so the remaining entries and the
                // summary are still posted.
                try
                {
                    mgr.notify(info.getId(), notification);
                }
                catch (RuntimeException e)
                {
                    // ignore failures while posting the notification
                }
            }
            // The summary is posted only when two or more entries are tracked, matching the cancel
            // at the top of this method.
            if (notifications.size() > 1)
            {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (CharSequence line : items)
                {
                    inboxStyle.addLine(line);
                }
                // "[1]" in the string is replaced by the number of inbox lines. For example, a
                // cluster of 3 texts plus one single entry gives 4.
                inboxStyle.setBigContentTitle(context.getString(R.string.notification_new_messages).replace("[1]", "" + lineCount));
                inboxStyle.setSummaryText(summary);

                // Tapping the summary opens the chat list, with request code 0.
                PendingIntent openPi = PendingIntent.getActivity(context, 0, IntentUtils.openChatListNotification(context), PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationInfo info = null;

                // Always true inside this branch; the last entry is the newest, and its contact
                // decides whether the summary may sound or vibrate.
                if (notifications.size() > 0)
                {
                    info = notifications.get(notifications.size() - 1);
                }

                // The summary alerts only when forceAlert from the final iteration is true. Its
                // number is the unread counter from the history API, not the inbox line count.
                NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.notification_new_messages).replace("[1]", "" + lineCount))
                        .setContentText(context.getString(R.string.notification_received_new_messages))
                        .setSmallIcon(WmcApplication.getAttributeId(R.attr.applicationNotificationIcon))
                        .setLargeIcon(null)
                        .setStyle(inboxStyle)
                        .setGroup("MESSAGE")
                        .setGroupSummary(true)
                        .setVibrate((PreferencesHelper.hasNotificationVibration(context) && !webHasFocus) && forceAlert
                                && info != null && !NamekUtils.isNamekContact(info.getUri())
                                ? AppUtils.getCustomVibratePattern()
                                : AppUtils.getSilentVibratePattern())
                        .setNumber(COMLibApp.comLibCoreInstance().apis().history().getEntryTypeUnreadCounter(AppUtils.getEntryFilterUnreadCount()))
                        .setContentIntent(openPi);
                // Same LED rule as for the single entries.
                int led = PreferencesHelper.getNotificationLedColor();
                if (led != 0)
                {
                    groupBuilder.setLights(led, 1000, 9000);
                }

                // As with single entries, setSound is not called for a Namek contact.
                if (info != null && !NamekUtils.isNamekContact(info.getUri()))
                {
                    groupBuilder.setSound(PreferencesHelper.hasNotificationSound(context) && !webHasFocus && forceAlert
                            ? getNotificationSoundUri(context) : null);
                }

                Notification groupNotification = groupBuilder.build();
                try
                {
                    // Posted under the fixed id NOTIFICATION_CLUSTERED, which the cancel methods
                    // also clear.
                    mgr.notify(Values.NOTIFICATION_CLUSTERED, groupNotification);
                }
                catch (RuntimeException e)
                {
                    // ignore failures while posting the notification
                }
            }
        }
    }

    /**
     * Adds a voice reply action with canned choices, a navigate action for location messages and,
     * with storage permission, a record action. It mutates and returns the same extender, and the
     * caller ignores the returned value.
     */
    private static NotificationCompat.Extender addWearableActions(final Context context, final NotificationInfo info, final NotificationCompat.WearableExtender wearableExtender)
    {
        String replyLabel = context.getResources().getString(R.string.reply_label);
        String[] replyChoices = context.getResources().getStringArray(R.array.reply_choices);

        // Voice reply action
        RemoteInput replyAction = new RemoteInput.Builder("com.ixvoza.messaging.wearable.notifications.REPLY")
                .setLabel(replyLabel)
                .setChoices(replyChoices).build();

        // Create the reply action and add the remote input
        Intent sendIntent = new Intent("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT")
                .setClass(context, NotificationIntentReceiver.class);
        // The chat URI travels as an extra so NotificationIntentReceiver knows which chat to reply
        // to.
        sendIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", info.getUri());
        // The request code comes from the clock cut to an int, so PendingIntents made with
        // different codes stay apart; FLAG_UPDATE_CURRENT only matters when two codes coincide.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action actionReply = new NotificationCompat.Action.Builder(R.drawable.ic_full_reply,
                context.getString(R.string.reply_label), replyPendingIntent).addRemoteInput(replyAction).build();

        // location
        if (info.getType() == 2)
        {
            // Navigate action
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // Type 2 entries must carry Double extras EXTRA_LATITUDE and EXTRA_LONGITUDE; a
            // missing one throws on the unboxing. For example, 52.5 and 13.4 give
            // "google.navigation:q=52.5,13.4".
            String uriData = "google.navigation:q=" + ((Double) info.getExtra("EXTRA_LATITUDE")).doubleValue() + "," + ((Double) info.getExtra("EXTRA_LONGITUDE")).doubleValue();
            viewIntent.setData(Uri.parse(uriData));
            // Uses the entry id as request code with no flags, so an existing PendingIntent for
            // that id is reused.
            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, info.getId(), viewIntent, 0);
            NotificationCompat.Action actionNavigate = new NotificationCompat.Action.Builder(R.drawable.ic_navigate,
                    context.getString(R.string.location_navigate_to), viewPendingIntent).build();

            wearableExtender.addAction(actionNavigate);
        }
        // Added after the navigate action, so on location messages navigate comes first.
        wearableExtender.addAction(actionReply);

        // Create audio record action
        if (PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.PERMISSION_STORAGE))
        {
            // Same URI extra and clock-based request code as the reply action.
            Intent recordIntent = new Intent("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_START_RECORD")
                    .setClass(context, NotificationIntentReceiver.class);
            recordIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", info.getUri());
            PendingIntent recordPendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                    recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionRecord = new NotificationCompat.Action.Builder(R.drawable.vf_ic_record,
                    context.getString(R.string.android_wear_record_action), recordPendingIntent).build();

            wearableExtender.addAction(actionRecord);
        }

        return wearableExtender;
    }

    /**
     * Merges a new info with an equal tracked entry. The new text is appended to a copy of the old
     * text list. With addFirst, the new big text goes above the old one; without it, the old big
     * text is kept. The cluster flag is true once two or more texts exist. For example, old ["hi"]
     * plus new "yo" with addFirst gives ["hi","yo"], big text "yo\nhi" and a cluster.
     */
    private static synchronized void clusterAndTrack(NotificationInfo info, boolean addFirst, boolean track)
    {
        synchronized (notificationLock)
        {
            int index = notifications.indexOf(info);
            if (index != -1)
            {
                NotificationInfo oldInfo = notifications.get(index);

                // A copy, so the old entry's list is not changed.
                List<String> items = new ArrayList<>(oldInfo.getAllTexts());
                if (addFirst)
                {
                    SpannableStringBuilder builder = new SpannableStringBuilder(info.getBigText())
                            .append('\n')
                            .append(oldInfo.getBigText());

                    info.setBigText(builder);

                    // Appended at the end, so inbox lines stay in arrival order even though the
                    // big text shows the newest first.
                    items.add(info.getText());
                }
                else
                {
                    info.setBigText(oldInfo.getBigText());
                }

                // Carries the loaded history over so the wearable page survives until the next
                // load.
                if (oldInfo.hasExtra("EXTRA_HISTORY"))
                {
                    info.addExtra("EXTRA_HISTORY", oldInfo.getExtra("EXTRA_HISTORY"));
                }

                info.setAllTexts(items);
                // The old entry is removed even when track is false; the caller then has to add
                // the new entry back.
                notifications.remove(index);
                info.setCluster(items.size() > 1);
            }
            else
            {
                // A first message for this chat starts a single-text list and is not a cluster.
                List<String> items = new ArrayList<>();
                items.add(info.getText());
                info.setAllTexts(items);
                info.setCluster(false);
            }

            // track adds the entry at the end of the list.
            if (track)
            {
                notifications.add(info);
            }
        }
    }

    /**
     * Shows the created notification
     */
    private static void showNotification(Context context, NotificationInfo info)
    {
        // Null context or info posts nothing.
        if (context == null || info == null)
        {
            return;
        }

        PendingIntent openPi;
        // The info decides whether tapping sends a broadcast or starts an activity; both use the
        // id as request code and replace earlier intents.
        if (info.isBroadcastIntent())
        {
            openPi = PendingIntent.getBroadcast(context, info.getId(), info.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else
        {
            openPi = PendingIntent.getActivity(context, info.getId(), info.getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Needs notificationBuilder already filled by the create step in buildAndShow.
        notificationBuilder.setContentIntent(openPi);

        // A delete intent is attached only when the info carries one.
        if (info.getDeleteIntent() != null)
        {
            notificationBuilder.setDeleteIntent(info.getDeleteIntent());
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = buildNotification(info);

        // Unlike updateNotifications, this notify call is not wrapped in a try.
        nm.notify(info.getId(), notification);
    }

    /**
     * Returns true when at least 3000 ms have passed since the previous call, and always stamps
     * the current time. For example, calls at 0, 2000 and 6000 ms give true (first ever), false,
     * then true (4000 ms after 2000). A burst with gaps under 3 s stays false, because every call
     * moves the stamp.
     */
    private static boolean isAfterThrottleWindow()
    {
        boolean createNotification;
        if ((System.currentTimeMillis() - lastNotificationTime) < 3000)
        {
            lastNotificationTime = System.currentTimeMillis();
            createNotification = false;
        }
        else
        {
            lastNotificationTime = System.currentTimeMillis();
            createNotification = true;
        }
        return createNotification;
    }

    private static Notification buildNotification(NotificationInfo info)
    {
        Notification notification;
        // Unclustered grouped messages choose their own style. Clustered ones and all other types
        // use the big text style.
        switch (info.getType())
        {
            // grouped message; a clustered one falls through to the big text style
            case 3:
                // Picture first, then non-empty big text, and otherwise a plain notification.
                if (!info.isCluster())
                {
                    if (info.getBigPicture() != null)
                    {
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(notificationBuilder)
                                .bigPicture(info.getBigPicture());

                        // The message text becomes the summary line under the picture.
                        style.setSummaryText(info.getText());

                        notification = style.build();
                    }
                    else if (!TextUtils.isEmpty(info.getBigText()))
                    {
                        notification = new NotificationCompat.BigTextStyle(notificationBuilder)
                                .bigText(info.getBigText())
                                .build();
                    }
                    else
                    {
                        notification = notificationBuilder.build();
                    }
                    break;
                }

            default:
                // A null or empty big text still goes through this style.
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(notificationBuilder)
                        .bigText(info.getBigText());

                // Counts above 1, such as an aggregated failure count of 2, add a summary line:
                // the subtext when present, otherwise the title.
                if (info.getNumber() > 1)
                {
                    style.setSummaryText(TextUtils.isEmpty(info.getSubText()) ? info.getTitle() : info.getSubText());
                }
                notification = style.build();
        }
        return notification;
    }

    /**
     * Shows a chat head only when chat heads are enabled, the contact is not the chat open in web
     * access, and either the expanded activity is on top, the service is showing, or the service's
     * show preference is set.
     */
    public static void addChatHead(Context context, ChatHead chatHead)
    {
        // Only add the chat head if this same chat is not being viewed
        URI activeChatUri = getActiveChatUri();
        if (PreferencesHelper.hasNotificationChatHeads(context) && !activeChatUri.equals(chatHead.getContactUri())
                && (AppUtils.isTopActivity(context, ChatHeadExpandedActivity.class.getName())
                || (ChatHeadService.isShowing())
                || ChatHeadService.isShowingPreference(context)))
        {
            // A count of 0 is replaced with the unread count for that contact from the history
            // API.
            if (chatHead.getMessageCount() == 0)
            {
                chatHead.setMessageCount(COMLibApp.comLibCoreInstance().apis().history()
                        .getURIEntryTypeUnreadCount(chatHead.getContactUri(), AppUtils.getEntryFilterUnreadCount()));
            }

            Intent startIntent = IntentUtils.addChatHead(context, chatHead);
            // The chat head service does the drawing; this only sends it the add intent.
            context.startService(startIntent);
        }
    }

    public static void removeChatHead(Context context, ChatHead chatHead)
    {
        // Only the preference is checked, so a remove intent is sent even when no head is showing.
        if (PreferencesHelper.hasNotificationChatHeads(context))
        {
            Intent stopIntent = IntentUtils.removeChatHead(context, chatHead);
            context.startService(stopIntent);
        }
    }

    /**
     * Mutates info in place and returns the same object. Types 1 and 2 get generic text, big text
     * and ticker; type 3 copies its text into the ticker. Types 2 and 3 lose the picture. Every
     * type gets the app name as title and no large icon.
     */
    private static NotificationInfo applyPrivacy(Context context, NotificationInfo info)
    {
        if (PreferencesHelper.getNotificationPrivacy(context))
        {
            // apply private notification
            switch (info.getType())
            {
                // message
                case 1:
                    info.setBigText(context.getString(R.string.notification_privacy_new_message));
                    info.setText(context.getString(R.string.notification_privacy_new_message));
                    info.setTicker(context.getString(R.string.notification_privacy_new_message));
                    break;

                // location
                case 2:
                    info.setBigText(context.getString(R.string.notification_unread_new_location));
                    info.setText(context.getString(R.string.notification_unread_new_location));
                    info.setTicker(context.getString(R.string.notification_unread_new_location));
                    info.setBigPicture(null);
                    break;

                // grouped message
                case 3:
                    info.setTicker(info.getText());
                    info.setBigPicture(null);
                    break;
            }
            // Runs for every type, including those without a case above.
            info.setTitle(context.getString(R.string.m_app_name));
            info.setLargeIcon(null);
        }
        return info;
    }

    /**
     * Ongoing notifications cannot be swiped away and are not auto-cancelled. Its result is not
     * used by buildAndShow.
     */
    private static Intent createOngoingNotification(Context context, NotificationInfo info, boolean onlyAlertOnce, boolean vibrateOnly)
    {
        notificationBuilder = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setSmallIcon(info.getIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setTicker(info.getTicker());

        // vibrateOnly sets just the vibration. Otherwise, without onlyAlertOnce, both sound and
        // vibration are set, and with onlyAlertOnce neither is.
        if (vibrateOnly)
        {
            notificationBuilder.setVibrate(PreferencesHelper.hasNotificationVibration(context)
                    ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern());
        }
        else if (!onlyAlertOnce)
        {
            notificationBuilder.setSound(PreferencesHelper.hasNotificationSound(context) ? getNotificationSoundUri(context) : null)
                    .setVibrate(PreferencesHelper.hasNotificationVibration(context)
                            ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern());
        }

        return info.getIntent();
    }

    /**
     * The same alert rules as createOngoingNotification, except that in vibrate-only mode Namek
     * contacts get the silent pattern. isOngoing comes from the caller, and the info's color is
     * applied.
     */
    private static NotificationInfo createStandardNotification(Context context, NotificationInfo info, boolean onlyAlertOnce, boolean vibrateOnly, boolean isOngoing)
    {
        notificationBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setOngoing(isOngoing)
                .setSmallIcon(info.getIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setTicker(info.getTicker())
                .setColor(info.getColor());

        if (vibrateOnly)
        {
            notificationBuilder.setVibrate((PreferencesHelper.hasNotificationVibration(context) && !NamekUtils.isNamekContact(info.getUri()))
                    ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern());
        }
        else if (!onlyAlertOnce)
        {
            notificationBuilder.setSound(PreferencesHelper.hasNotificationSound(context) ? getNotificationSoundUri(context) : null)
                    .setVibrate(PreferencesHelper.hasNotificationVibration(context)
                            ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern());
        }

        // Each action keeps its icon here, unlike updateActions, which posts actions with icon 0.
        for (NotificationInfo.Action action : info.getActions())
        {
            notificationBuilder.addAction(action.getIcon(), action.getName(), action.getPendingIntent());
        }

        return info;
    }

    /**
     * Keeps the shared builder when the old entry is a cluster, or when neither is a cluster and
     * their action counts match; otherwise it starts a fresh builder. It then reconciles the
     * builder's actions with the info's.
     */
    private static void updateActions(final Context context, final NotificationInfo info)
    {
        int index = notifications.indexOf(info);
        NotificationInfo oldInfo = null;
        if (index != -1)
        {
            oldInfo = notifications.get(index);
            if (oldInfo.isCluster() || (!info.isCluster()
                    && oldInfo.getActions().size() == info.getActions().size()))
            {
                // do nothing
            }
            else
            {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

        }
        else
        {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        // mActions is the support builder's public action list. It is cleared when the info has no
        // actions, and any exception is only logged.
        if (info.getActions().size() == 0
                && notificationBuilder.mActions.size() != 0)
        {
            try
            {
                notificationBuilder.mActions.clear();
            }
            catch (Exception e)
            {
                Logger.debug("StatusNotificationManager", "error clearing actions (1)");
            }
        }

        // Actions are rebuilt only for entries where neither the new nor the old one is a cluster,
        // so clusters keep whatever actions the builder holds.
        if (info.getActions().size() > 0
                && !info.isCluster()
                && (oldInfo == null || !oldInfo.isCluster()))
        {
            try
            {
                notificationBuilder.mActions.clear();
            }
            catch (Exception e)
            {
                Logger.debug("StatusNotificationManager", "error clearing actions");
            }
            for (NotificationInfo.Action action : info.getActions())
            {
                // Actions are added with icon 0.
                notificationBuilder.addAction(0, action.getName(), action.getPendingIntent());
            }
        }
    }

    /**
     * The same merge as clusterAndTrack, minus copying the history extra. It takes no lock of its
     * own; updateNotifications calls it while holding notificationLock.
     */
    private static void clusterWithExisting(NotificationInfo info, boolean addFirst)
    {
        int index = notifications.indexOf(info);
        if (index != -1)
        {
            NotificationInfo oldInfo = notifications.get(index);

            List<String> items = new ArrayList<>(oldInfo.getAllTexts());
            if (addFirst)
            {
                SpannableStringBuilder builder = new SpannableStringBuilder(info.getBigText())
                        .append('\n')
                        .append(oldInfo.getBigText());

                info.setBigText(builder);
                items.add(info.getText());
            }
            else
            {
                info.setBigText(oldInfo.getBigText());
            }

            info.setAllTexts(items);
            notifications.remove(index);
            info.setCluster(items.size() > 1);
        }
        else
        {
            List<String> items = new ArrayList<>();
            items.add(info.getText());
            info.setAllTexts(items);
            info.setCluster(false);
        }
        // A merged entry goes back to its old index, so list order is unchanged during
        // updateNotifications' loop; a new entry goes to the end.
        if (index != -1)
        {
            notifications.add(index, info);
        }
        else
        {
            notifications.add(info);
        }
    }

    /**
     * Folds each unsent message into one running notification. Duplicate detection is a substring
     * check against the aggregate's big text.
     */
    private static NotificationInfo createUnsentNotification(Context context, NotificationInfo info)
    {
        // Duplicates return the aggregate unchanged, and the builder is not rebuilt.
        if (failedNotification != null
                && failedNotification.getBigText().toString().contains(info.getText()))
        {
            return failedNotification;
        }

        // The first failure becomes the aggregate itself, with count 1 and big text equal to its
        // text.
        if (failedNotification == null)
        {
            failedNotification = info;
            failedNotification.setNumber(1);
            failedNotification.setBigText(failedNotification.getText());
        }
        else
        {
            // Each later failure puts a bold, accent-colored subtext prefix with its own text on
            // top of the existing big text.
            failedNotification.setTitle(context.getString(R.string.chat_unsent_messages));

            SpannableStringBuilder b = new SpannableStringBuilder(info.getSubText() + " ");
            b.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new ForegroundColorSpan(getNotificationAccentColor(context)), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.append(info.getText());
            b.append('\n');

            // When the count is 1, the first failure's big text has no prefix yet, so it gets one
            // now. For example, first "A"/"hi" then "B"/"yo" gives "B yo\nA hi" with count 2 and
            // "[1]" replaced by 2.
            if (failedNotification.getNumber() == 1)
            {
                SpannableStringBuilder b2 = new SpannableStringBuilder(failedNotification.getSubText() + " ");
                b2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, b2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b2.setSpan(new ForegroundColorSpan(getNotificationAccentColor(context)), 0, b2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.append(b2);
            }

            b.append(failedNotification.getBigText());

            failedNotification.setBigText(b);
            failedNotification.setNumber(failedNotification.getNumber() + 1);
            failedNotification.setText(context.getString(R.string.notification_messages_could_not_be_sent).replace("[1]", "" + failedNotification.getNumber()));

            // Once failures come from chats with different intents, the subtext becomes the app
            // name and tapping opens the chat list, which is the state the no-argument
            // cancelFailedNotification clears.
            if (!info.getIntent().filterEquals(failedNotification.getIntent()))
            {
                failedNotification.setSubText(context.getString(R.string.m_app_name));
                failedNotification.setIntent(IntentUtils.openChatListNotification(context));
            }
        }

        // A fresh builder with the error drawable as large icon. The vibration comes from
        // preferences unless the contact is Namek, and the count is shown as the number.
        notificationBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(failedNotification.getIcon())
                .setTicker(failedNotification.getTicker())
                .setSubText(failedNotification.getSubText())
                .setContentTitle(failedNotification.getTitle())
                .setContentText(failedNotification.getText())
                .setVibrate(PreferencesHelper.hasNotificationVibration(context)
                        && !NamekUtils.isNamekContact(info.getUri())
                        ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern())
                .setNumber(failedNotification.getNumber())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.vf_ic_chat_error));

        // Sound follows the preference unless the contact is Namek; alerting is not throttled on
        // this path.
        if (!NamekUtils.isNamekContact(info.getUri()))
        {
            notificationBuilder.setSound(PreferencesHelper.hasNotificationSound(context) ? getNotificationSoundUri(context) : null);
        }

        return failedNotification;
    }

    /**
     * The same aggregation as createUnsentNotification, but without the duplicate check and with
     * the pending drawable and the undelivered strings.
     */
    private static NotificationInfo createUndeliveredNotification(Context context, NotificationInfo info)
    {
        if (undeliveredNotification == null)
        {
            undeliveredNotification = info;
            undeliveredNotification.setNumber(1);
            undeliveredNotification.setBigText(undeliveredNotification.getText());
        }
        else
        {
            undeliveredNotification.setTitle(context.getString(R.string.notification_undelivered_messages));

            SpannableStringBuilder b = new SpannableStringBuilder(info.getSubText() + " ");
            b.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new ForegroundColorSpan(getNotificationAccentColor(context)), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.append(info.getText());
            b.append('\n');

            if (undeliveredNotification.getNumber() == 1)
            {
                SpannableStringBuilder b2 = new SpannableStringBuilder(undeliveredNotification.getSubText() + " ");
                b2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, b2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b2.setSpan(new ForegroundColorSpan(getNotificationAccentColor(context)), 0, b2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.append(b2);
            }

            b.append(undeliveredNotification.getBigText());

            undeliveredNotification.setBigText(b);
            undeliveredNotification.setNumber(undeliveredNotification.getNumber() + 1);
            undeliveredNotification.setText(context.getString(R.string.notification_messages_could_not_be_delivered).replace("[1]", "" + undeliveredNotification.getNumber()));

            if (!info.getIntent().filterEquals(undeliveredNotification.getIntent()))
            {
                undeliveredNotification.setSubText(context.getString(R.string.m_app_name));
                undeliveredNotification.setIntent(IntentUtils.openChatListNotification(context));
            }
        }

        notificationBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(undeliveredNotification.getIcon())
                .setTicker(undeliveredNotification.getTicker())
                .setSubText(undeliveredNotification.getSubText())
                .setContentTitle(undeliveredNotification.getTitle())
                .setContentText(undeliveredNotification.getText())
                .setVibrate(PreferencesHelper.hasNotificationVibration(context)
                        && !NamekUtils.isNamekContact(info.getUri())
                        ? AppUtils.getCustomVibratePattern() : AppUtils.getSilentVibratePattern())
                .setNumber(undeliveredNotification.getNumber())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.vf_ic_chat_pending));

        if (!NamekUtils.isNamekContact(info.getUri()))
        {
            notificationBuilder.setSound(PreferencesHelper.hasNotificationSound(context) ? getNotificationSoundUri(context) : null);
        }

        return undeliveredNotification;
    }

    private static Uri getNotificationSoundUri(Context context)
    {
        Uri soundUri;
        if (PreferencesHelper.hasSystemNofiticationSound(context))
        {
            soundUri = Uri.parse(PreferencesHelper.getSystemNofiticationSound(context));
        }
        else
        {
            int id = NotificationSoundUtils.getSoundId(PreferencesHelper.getCustomNofiticationSound(context));
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
        }
        return soundUri;
    }

    /**
     * Cancels all message notifications.
     */
    public static void cancelAllMessageNotifications(Context context, boolean grouped)
    {
        // The loop runs over a snapshot of the copy-on-write list, so removals inside
        // cancelNotification do not disturb it. With grouped false the entries stay tracked and
        // only the posted notifications go. The summary NOTIFICATION_CLUSTERED is cancelled
        // either way.
        for (NotificationInfo info : notifications)
        {
            // With grouped true the entry also leaves the tracked list, through the id-only
            // NotificationInfo.
            NotificationHelper.cancelNotification(context, info.getId(), grouped);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(Values.NOTIFICATION_CLUSTERED);
    }

    /**
     * Cancels the notification.
     */
    public static void cancelNotification(Context context, int id)
    {
        // Removes the posted notification and, if the id was tracked, reposts the rest silently;
        // with fewer than two left, updateNotifications also cancels the summary.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);

        // Relies on NotificationInfo equality matching an entry built from the id alone.
        if (notifications.remove(new NotificationInfo(id)))
        {
            updateNotifications(context, true);
        }
    }

    /**
     * Cancels the notification.
     */
    public static void cancelNotification(Context context, int id, boolean grouped)
    {
        // No repost here, so the summary and other entries stay as they are until the next update.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);

        if (grouped)
        {
            notifications.remove(new NotificationInfo(id));
        }
    }

    /**
     * Cancels one error notification.
     */
    public static void cancelFailedNotification(Context context)
    {
        // Clears the state only once it points at the chat list, that is, after failures from
        // different chats. A single-chat failure is left to the URI variant. Notification id
        // NOTIFICATION_FAILED_MESSAGE is cancelled here, and the next failure starts a new count.
        if (failedNotification != null
                && failedNotification.getIntent().filterEquals(IntentUtils.openChatListNotification(context)))
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(Values.NOTIFICATION_FAILED_MESSAGE);

            failedNotification = null;
        }
    }

    /**
     * Cancels one error notification.
     */
    public static void cancelFailedNotification(Context context, URI uri)
    {
        // Matches only while the aggregate still opens this single chat: the group chat intent for
        // group URIs, the one-to-one intent otherwise. Once merged across chats it opens the chat
        // list and only the no-argument variant clears it.
        if (failedNotification != null
                && failedNotification.getIntent().filterEquals(GroupChatUtils.isGroupChatURI(uri)
                ? IntentUtils.openGroupChatNotification(context, uri) : IntentUtils.openChatNotification(context, uri)))
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(Values.NOTIFICATION_FAILED_MESSAGE);

            failedNotification = null;
        }
    }

    /**
     * Cancels one undelivered notification.
     */
    public static void cancelUndeliveredNotification(Context context)
    {
        // Clears the undelivered aggregate only after it has been switched to open the chat list,
        // that is, after failures from different chats.
        if (undeliveredNotification != null
                && undeliveredNotification.getIntent().filterEquals(IntentUtils.openChatListNotification(context)))
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(Values.NOTIFICATION_FAILED_MESSAGE);

            undeliveredNotification = null;
        }
    }

    /**
     * Cancels one undelivered notification.
     */
    public static void cancelUndeliveredNotification(Context context, URI uri)
    {
        // Compares with the one-to-one chat intent only, and clears the aggregate so the next
        // undelivered message starts a fresh count.
        if (undeliveredNotification != null
                && undeliveredNotification.getIntent().filterEquals(IntentUtils.openChatNotification(context, uri)))
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(Values.NOTIFICATION_FAILED_MESSAGE);

            undeliveredNotification = null;
        }
    }

    /**
     * Plays in chat notification sound.
     */
    public static void playInChatNotificationSound(Context context)
    {
        // Plays the bundled asset only when in-chat sounds are enabled; errors are logged and
        // swallowed.
        if (PreferencesHelper.hasNotificationSoundInChat(context))
        {
            MediaPlayer mediaPlayer = null;
            AssetFileDescriptor afd = null;
            try
            {
                mediaPlayer = new MediaPlayer();
                afd = context.getAssets().openFd("sound/in-chat.ogg");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
                // Set to null so the catch block does not close it a second time.
                afd = null;

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                // The player releases itself after playback; on failure the catch block releases
                // it.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
                // prepare blocks the calling thread until the asset is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
            catch (Exception e)
            {
                if (mediaPlayer != null)
                {
                    mediaPlayer.release();
                }
                if (afd != null)
                {
                    try
                    {
                        afd.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                Logger.debug("StatusNotificationManager", "Error playing in chat notification sound.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the successful provisioning notification.
     *
     * @param context The current context.
     */
    public static void addSuccessfulProvisioningNotification(Context context)
    {
        // The alarm is restarted on every call, before any early return.
        UserInputUtils.restartProvisioningNotificationAlarm(context);

        // Returns when the notification was already handled and nothing is pending; a pending flag
        // from an earlier deferral lets the call go on.
        if (PreferencesHelper.getBoolean(context, "successful_provisioning_notification", false)
                && !PreferencesHelper.getBoolean(WmcApplication.getContext(), "pending_setup_successful_notification", false))
        {
            return;
        }

        // Inside the allowed hours the notification is shown, if the app is backgrounded or the
        // wizard has been shown and provisioning is not on top, and the pending flag is cleared
        // either way. Outside those hours it is deferred through schedulePendingNotifications.
        if (canTriggerPromotionalNotification())
        {
            if ((AppUtils.isApplicationSentToBackground(context)
                    || (PreferencesHelper.hasWizardBeenShown(context) && !AppUtils
                    .isTopActivity(context, ProvisioningActivity.class.getName()))))
            {
                // Intent opening Call+ or the chat list when the notification is tapped
                Intent openWizard;
                if (PreferencesHelper.wasWizardShownFromCallPlus(context))
                {
                    openWizard = new Intent(context, GenericReceiver.class);
                    openWizard.putExtra("EXTRA_OPEN_CALL_PLUS", true);
                }
                else
                {
                    openWizard = IntentUtils.openChatListNotification(context);
                }

                // Type 7 takes the standard path; the title is the app label or the app name
                // depending on isCallPlusInstalled.
                NotificationInfo info = new NotificationInfo(Values.NOTIFICATION_REGISTER_SUCCESSFUL, 7,
                        AppUtils.isCallPlusInstalled(context) ? WmcApplication.getAttributeId(R.attr.vodafoneNotificationIcon)
                                : WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                        AppUtils.isCallPlusInstalled(context) ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                                : context.getString(R.string.m_app_name),
                        context.getString(R.string.notification_setup_successful_subtitle),
                        context.getString(R.string.notification_setup_successful_subtitle), 0, openWizard, -1, null);
                // Must agree with the intent above: GenericReceiver needs a broadcast
                // PendingIntent.
                info.setBroadcastIntent(PreferencesHelper.wasWizardShownFromCallPlus(context));

                // System-app builds never post it, though the pending flag is still cleared below.
                if (!AppUtils.isSystemApp(context))
                {
                    createSilentNotification(context, info);
                }
            }
            PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_setup_successful_notification", false);
        }
        else
        {
            Logger.debug("StatusNotificationManager", "Schedule setup successful notification for later.");
            PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_setup_successful_notification", true);
            NotificationHelper.schedulePendingNotifications();
        }

        // Both marks are set even when the notification was deferred, and the pending flag is what
        // lets it through later.
        PreferencesHelper.setSplashScreenShown(context);
        PreferencesHelper.putBoolean(context, "successful_provisioning_notification", true);
    }

    public static void addProvisioningOnGoingNotification(Context context, String message, Intent notificationIntent, boolean deferPromotionalNotification)
    {
        // Skipped only when the call may defer, the app is in the background and the time is
        // outside the allowed hours; in that case it is flagged and scheduled.
        if (!(deferPromotionalNotification && (AppUtils.isApplicationSentToBackground(context)
                && !canTriggerPromotionalNotification())))
        {
            // Type 0 takes the ongoing path, so this notification cannot be swiped away.
            NotificationInfo info = new NotificationInfo(Values.NOTIFICATION_REGISTER_ID, 0,
                    WmcApplication.getAttributeId(R.attr.failedNotificationIcon),
                    context.getString(R.string.notification_setup_failed_title),
                    message, context.getString(R.string.dialog_registering), 0, notificationIntent, -1, null);
            // A deferrable call posts silently; otherwise it alerts normally.
            if (deferPromotionalNotification)
            {
                NotificationHelper.createSilentNotification(context, info);
            }
            else
            {
                NotificationHelper.createNotification(context, info);
            }
            PreferencesHelper.putBoolean(context, "pending_tap_to_setup_notification", false);
        }
        else
        {
            Logger.debug("StatusNotificationManager", "Schedule tap to setup notification for later.");
            PreferencesHelper.putBoolean(context, "pending_tap_to_setup_notification", true);
            NotificationHelper.schedulePendingNotifications();
        }
    }

    /**
     * Add the first time welcome notification
     *
     * @param context The current context
     */
    public static void addWelcomeNotification(Context context)
    {
        // Type 8 takes the standard path and alerts; removeWelcomeNotification cancels it by the
        // same fixed id.
        NotificationInfo info =
                new NotificationInfo(Values.NOTIFICATION_FIRST_TIME_WELCOME, 8,
                        AppUtils.isCallPlusInstalled(context) ? WmcApplication.getAttributeId(R.attr.vodafoneNotificationIcon)
                                : WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                        context.getString(R.string.first_time_welcome_title),
                        context.getString(R.string.first_time_welcome_message),
                        context.getString(R.string.first_time_welcome_title), 0,
                        IntentUtils.createHomeIntentNotification(context), -1, null);
        createNotification(context, info);
    }

    /**
     * Remove the first time welcome notification
     *
     * @param context The current context
     */
    public static void removeWelcomeNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Values.NOTIFICATION_FIRST_TIME_WELCOME);
    }

    /**
     * Add Kit Kat default SMS application notification
     *
     * @param context The current context
     */
    public static void addKitKatDefaultSmsAppNotification(Context context)
    {
        // Type 9, posted silently; removeKitKatDefaultSmsAppNotification cancels it by the same
        // fixed id.
        createSilentNotification(context, new NotificationInfo(Values.NOTIFICATION_KITKAT_DEFAULT_SMS, 9,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.m_app_name),
                context.getString(R.string.notification_default_sms_reminder), context.getString(R.string.notification_default_sms_reminder), 0,
                IntentUtils.openKitKatDefaultDialog(context, false), -1, null));
    }

    /**
     * Removes Kit Kat default SMS app notification
     * @param context The current context
     */
    public static void removeKitKatDefaultSmsAppNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Values.NOTIFICATION_KITKAT_DEFAULT_SMS);
    }

    /**
     * Add batch invite notification
     *
     * @param context The current context
     */
    public static void addBatchInviteNotification(Context context, String title)
    {
        // Dismissing the notification sends the flagged broadcast through request code 1011, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        Intent notificationDismissIntent = new Intent(context, BatchInvitesBroadcastReceiver.class);
        notificationDismissIntent.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION_DISMISS", true);
        // Type 12 with onlyAlertOnce, so updating an existing one does not alert again.
        createNotification(context, new NotificationInfo(Values.NOTIFICATION_BATCH_INVITES, 12,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.batch_invite_notification_title),
                title, title, 0, IntentUtils.openChatListBatchNotificationDialog(context), -1,
                PendingIntent.getBroadcast(context, 1011, notificationDismissIntent, PendingIntent.FLAG_UPDATE_CURRENT),
        null), true);
    }

    /**
     * Add Beta Recruitment Invite Notification
     *
     * @param context The current context
     */
    public static void addBetaRecruitmentInviteNotification(Context context)
    {
        // Same window rule as the other promotional notifications: post and clear the pending
        // flag, or flag and schedule.
        if (canTriggerPromotionalNotification())
        {
            createNotification(context, new NotificationInfo(Values.NOTIFICATION_BETA_RECRUITMENT_INVITE,
                    13, WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                    BetaRecruitmentManager.getInstance().getNotificationTitle(),
                    BetaRecruitmentManager.getInstance().getNotificationBody(),
                    BetaRecruitmentManager.getInstance().getNotificationBody(), 0,
                    IntentUtils.openChatListBetaInviteNotificationDialog(context, true), -1, null), true);
            PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_beta_recruitment_notification", false);
        }
        else
        {
            Logger.debug("StatusNotificationManager", "Schedule beta recruitment notification for later.");
            PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_beta_recruitment_notification", true);
            NotificationHelper.schedulePendingNotifications();
        }
    }

    /**
     * Add web access connection started notification
     *
     * @param context The current context
     */
    public static void addWebAccessConnectionNotification(Context context)
    {
        Intent intent = IntentUtils.openSettings(context, "web_access");
        // CLEAR_TOP with SINGLE_TOP brings back an existing settings activity instead of stacking
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Id 1017 with type 17, built through the longer constructor with a null first text
        // argument.
        createNotification(context, new NotificationInfo(1017,
                17, WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                null,
                context.getString(R.string.web_access_connection_notification_title),
                context.getString(R.string.web_access_connection_notification_body),
                context.getString(R.string.web_access_connection_notification_body_expanded),
                null,
                context.getString(R.string.web_access_connection_notification_body_expanded), 0,
                intent, -1, null, null));
    }

    /**
     * Add web access connected notification
     *
     * @param context The current context
     */
    public static void addWebAccessConnectedNotification(Context context)
    {
        // Posted only when connection notifications are enabled in preferences, and with
        // onlyAlertOnce.
        if (PreferencesHelper.isWebAccessConnectionsNotificationEnabled(context))
        {
            Intent intent = IntentUtils.openSettings(context, "web_access");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            createNotification(context, new NotificationInfo(1018,
                    18, AppUtils.isCallPlusInstalled(context) ? WmcApplication.getAttributeId(R.attr.vodafoneNotificationIcon)
                    : WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                    null,
                    context.getString(R.string.web_access_status_connected_notification_title),
                    context.getString(R.string.web_access_status_connected_notification_body),
                    context.getString(R.string.web_access_status_connected_notification_body),
                    null,
                    "", 0, intent, -1,
                    null, null, true, ContextCompat.getColor(context, R.color.vf_red_live)), true);
        }
    }

    /**
     * Remove web access connected notification
     *
     * @param context The current context
     */
    public static void removeWebAccessConnectedNotification(Context context)
    {
        // Goes through cancelNotification, so the id also leaves the tracked list if it is there.
        cancelNotification(context, 1018);
    }

    /**
     * Add web access not available notification
     *
     * @param context The current context
     */
    public static void addWebAccessNotAvailableNotification(Context context)
    {
        Intent intent;
        intent = IntentUtils.openChatListNotification(context);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Id 1019 reuses type 17 and passes the color resource to the constructor.
        createNotification(context, new NotificationInfo(1019,
                17, AppUtils.isCallPlusInstalled(context) ? WmcApplication.getAttributeId(R.attr.vodafoneNotificationIcon)
                : WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                null,
                context.getString(R.string.web_access_not_available_notification_title),
                context.getString(R.string.web_access_not_available_notification_body),
                context.getString(R.string.web_access_not_available_notification_body),
                null,
                context.getString(R.string.web_access_not_available_notification_body), 0,
                intent, -1, null, null, false, ContextCompat.getColor(context, R.color.vf_red_live)), true);
    }

    /**
     * Remove web access not available notification
     *
     * @param context The current context
     */
    public static void removeWebAccessNotAvailableNotification(Context context)
    {
        // Same tracked-list handling as removeWebAccessConnectedNotification.
        cancelNotification(context, 1019);
    }

    /**
     * Above KitKat it uses the dark color resource; otherwise -1, which is opaque white as an ARGB
     * int.
     */
    private static int getNotificationAccentColor(Context context)
    {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? ContextCompat.getColor(context, R.color.vf_dark_black) :
                -1;
    }

    public static void showBatteryOptimizationNotification(Context context)
    {
        // Uses the default title, text and chat list intent.
        showBatteryOptimizationNotification(context, context.getString(R.string.battery_optimisation_notification_title),
                context.getString(R.string.battery_optimisation_notification_text),
            IntentUtils.openChatListBatteryOptimizations(context));
    }

    public static void showBatteryOptimizationNotification(Context context, String title, String message, Intent intent)
    {
        // On Android M and later, returns and clears the pending flag when optimizations are
        // already ignored, when the app is not the default SMS app, or when the network is not
        // allowed for the selected SIM. Earlier versions skip these checks.
        if (AppUtils.hasAndroidM())
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean ignoringOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            boolean mpIsDefaultSMSApp = Telephony.Sms.getDefaultSmsPackage(context) != null && Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName());
            boolean isNetworkAllowed = WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim());
            Logger.debug("StatusNotificationManager", "showBatteryOptimizationNotification | ignoringOptimizations" + ignoringOptimizations
                    + " | mpIsDefaultSMSApp" + mpIsDefaultSMSApp + " | isNetworkAllowed" + isNetworkAllowed);
            if (ignoringOptimizations || !mpIsDefaultSMSApp || !isNetworkAllowed)
            {
                PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_battery_optimization_notification", false);
                return;
            }
        }
        // check if it is necessary to wait to send the notification
        if (canTriggerPromotionalNotification())
        {
            // Id 1015 with type 16: silent, ongoing only if the info is persistent, and it marks
            // the non-clicked flag in buildAndShow.
            createSilentNotification(context, new NotificationInfo(1015, 16,
                    WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), title, message, "",
                    0, intent, -1, null));
            PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_battery_optimization_notification", false);
        }
        else
        {
            Logger.debug("StatusNotificationManager", "Schedule batterry optimizations notification for later.");
            PreferencesHelper.putBoolean(WmcApplication.getContext(), "pending_battery_optimization_notification", true);
            NotificationHelper.schedulePendingNotifications();
        }
    }

    /**
     * Tells that no SIM of the device may use the service; tapping it opens the screen that says
     * so.
     *
     * @param onlyAlertOnce Do not alert again while it is showing
     */
    public static void showNoVodafoneSIMNotification(Context context, boolean onlyAlertOnce)
    {
        // NEW_TASK lets the activity start from a non-activity context.
        Intent intent = new Intent(context, com.calmetra.wmc.utils.NoVodafoneSIMActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Id 1016 with type 19; the caller decides whether a repeat alerts again.
        NotificationInfo info = new NotificationInfo(1016, 19,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.error_code_not_vodafone_title),
                context.getString(R.string.error_code_not_vodafone_text_default_app), "", 0, intent, -1, null);
        createNotification(context, info, onlyAlertOnce);
    }

    public static void showSmsDefaultNotification(Context context)
    {
        // Id 1020 reuses type 19 and alerts normally.
        createNotification(context, new NotificationInfo(1020, 19,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon), context.getString(R.string.default_sms_notification_heading),
                context.getString(R.string.default_sms_notification_body), "", 0,
                IntentUtils.openChatListSmsDefaultDialog(context), -1, null));
    }

    /**
     * Collects every pending flag that is set and schedules one wake-up alarm at the next allowed
     * time, passing the list to StatusNotificationRescheduleReceiver.
     */
    public static void schedulePendingNotifications()
    {
        String[] pendingNotificationStrings = new String[]{"pending_battery_optimization_notification", "pending_beta_recruitment_notification",
                "pending_new_contacts_notification", "pending_new_plugin_available_notification", "pending_setup_successful_notification",
                "pending_tap_to_setup_notification"};
        ArrayList<String> pendingNotifications = new ArrayList<String>();
        for (String notification: pendingNotificationStrings)
        {
            if (PreferencesHelper.getBoolean(WmcApplication.getContext(), notification, false))
            {
                pendingNotifications.add(notification);
            }
        }
        if (!pendingNotifications.isEmpty())
        {
            Calendar currentNotificationTime = Calendar.getInstance();
            // Moves now into the allowed window; for example 21:00 becomes 12:00 the next day.
            NotificationHelper.setBestNotificationSchedule(currentNotificationTime);
            AlarmManager alarmManager = (AlarmManager) WmcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(WmcApplication.getContext(), StatusNotificationRescheduleReceiver.class);
            intent.putStringArrayListExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", pendingNotifications);
            // The fixed request code 1 with FLAG_UPDATE_CURRENT means each call replaces the
            // earlier alarm and refreshes its list of keys.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Logger.debug("StatusNotificationManager", "Schedule pending notifications to " + currentNotificationTime.getTime());
            try
            {
                // A SecurityException from AlarmManager is logged, and the flags stay set.
                alarmManager.set(AlarmManager.RTC_WAKEUP, currentNotificationTime.getTimeInMillis(), pendingIntent);
            }
            catch (SecurityException exception)
            {
                Logger.warn("StatusNotificationManager", "SecurityException - unable to set alarm " + exception.getMessage());
            }
        }
    }

    /**
     * Moves the given time into the window of hours that accepts promotional notifications.
     *
     * @param expectedNotificationTime - the normal schedule time for the notification, if no other notification was displayed
     */
    public static void setBestNotificationSchedule(Calendar expectedNotificationTime)
    {
        // The default window runs from 12:00 to 20:30.
        setBestNotificationSchedule(expectedNotificationTime, 12, 0, 20, 30);
    }

    /**
     * Method to retrieve the best notification schedule based on the time user wishes to be displayed
     * and an interval of hours that accept promotional notification.
     *
     * @param expectedNotificationTime the normal schedule time for the notification, if no other notification was displayed
     * @param startHour                  the interval start hour ( in 24 hour format ) that will accept promotional notifications
     * @param startMinute                the interval start minute that will accept promotional notifications
     * @param endHour                    the interval end hour ( in 24 hour format ) that will accept promotional notifications
     * @param endMinute                  the interval end minute that will accept promotional notifications
     */
    public static void setBestNotificationSchedule(Calendar expectedNotificationTime, int startHour, int startMinute, int endHour, int endMinute)
    {
        // Changes the given Calendar in place; the caller reads the result from it.
        Logger.debug("StatusNotificationManager", "setBestNotificationSchedule expected currentNotificationTime:" + expectedNotificationTime.getTime().toString());

        Calendar now = Calendar.getInstance();
        // Times in the past are moved up to now.
        if (expectedNotificationTime.before(now))
        {
            // just in case someone has defined an earlier time, lets use the current time.
            expectedNotificationTime.setTimeInMillis(now.getTimeInMillis());
        }

        // Window bounds use the target's date with seconds and milliseconds zeroed.
        Calendar startPromotionalTimeWindow = Calendar.getInstance();
        startPromotionalTimeWindow.setTimeInMillis(expectedNotificationTime.getTimeInMillis());
        startPromotionalTimeWindow.set(Calendar.HOUR_OF_DAY, (startHour));
        startPromotionalTimeWindow.set(Calendar.MINUTE, startMinute);
        startPromotionalTimeWindow.set(Calendar.SECOND, 0);
        startPromotionalTimeWindow.set(Calendar.MILLISECOND, 0);

        Calendar endPromotionalTimeWindow = Calendar.getInstance();
        endPromotionalTimeWindow.setTimeInMillis(expectedNotificationTime.getTimeInMillis());
        endPromotionalTimeWindow.set(Calendar.HOUR_OF_DAY, (endHour));
        endPromotionalTimeWindow.set(Calendar.MINUTE, endMinute);
        endPromotionalTimeWindow.set(Calendar.SECOND, 0);
        endPromotionalTimeWindow.set(Calendar.MILLISECOND, 0);

        // Past the end means the next day at the start time. Seconds and milliseconds are not
        // reset, so 21:15:42 becomes 12:00:42 the next day.
        if (expectedNotificationTime.after(endPromotionalTimeWindow))
        {
            // if current time is after the permissible scheduling times for the day, move it to next day
            expectedNotificationTime.set(Calendar.HOUR_OF_DAY, startHour);
            expectedNotificationTime.set(Calendar.MINUTE, startMinute);
            expectedNotificationTime.add(Calendar.DAY_OF_MONTH, 1);
            Logger.debug("StatusNotificationManager", "setBestNotificationSchedule reschedule notification for next day");
        }
        else if (expectedNotificationTime.before(startPromotionalTimeWindow))
        {
            expectedNotificationTime.set(Calendar.HOUR_OF_DAY, startHour);
            expectedNotificationTime.set(Calendar.MINUTE, startMinute);
            Logger.debug("StatusNotificationManager", "setBestNotificationSchedule reschedule notification for later on same day");
        }
        Logger.debug("StatusNotificationManager", "setBestNotificationSchedule final notificationTime = " + expectedNotificationTime.getTime().toString());
    }

    /**
     * Checks if the current time is in between a preset permissible time window
     *
     * @return true if in between 12:00 (noon) and 20:30 local time
     */
    public static boolean canTriggerPromotionalNotification()
    {
        return canTriggerPromotionalNotification(12, 0, 20, 30);
    }

    /**
     * Checks if the current time is in between a preset permissible time window
     *
     * @param startHour   the interval start hour ( in 24 hour format ) that will accept promotional notifications
     * @param startMinute the interval start minute that will accept promotional notifications
     * @param endHour     the interval end hour ( in 24 hour format ) that will accept promotional notifications
     * @param endMinute   the interval end minute that will accept promotional notifications
     * @return true if the time is in the specified time window
     */
    public static boolean canTriggerPromotionalNotification(int startHour, int startMinute, int endHour, int endMinute)
    {
        Calendar timeNow = Calendar.getInstance();

        Calendar startPromotionalTimeWindow = Calendar.getInstance();
        startPromotionalTimeWindow.setTimeInMillis(timeNow.getTimeInMillis());
        startPromotionalTimeWindow.set(Calendar.HOUR_OF_DAY, (startHour));
        startPromotionalTimeWindow.set(Calendar.MINUTE, startMinute);
        startPromotionalTimeWindow.set(Calendar.SECOND, 0);
        startPromotionalTimeWindow.set(Calendar.MILLISECOND, 0);

        Calendar endPromotionalTimeWindow = Calendar.getInstance();
        endPromotionalTimeWindow.setTimeInMillis(timeNow.getTimeInMillis());
        endPromotionalTimeWindow.set(Calendar.HOUR_OF_DAY, (endHour));
        endPromotionalTimeWindow.set(Calendar.MINUTE, endMinute);
        endPromotionalTimeWindow.set(Calendar.SECOND, 0);
        endPromotionalTimeWindow.set(Calendar.MILLISECOND, 0);

        // Both bounds are strict, so exactly 12:00:00.000 or 20:30:00.000 give false. Both bounds
        // fall on today's date, so a window whose end is before its start never returns true.
        return timeNow.after(startPromotionalTimeWindow) && timeNow.before(endPromotionalTimeWindow);

    }

    /**
     * Reads and clears the flag, so it returns true once per battery optimization notification
     * that was built.
     */
    public static boolean hasNonClickedBatteryOptimizationNotification(Context context)
    {
        if (PreferencesHelper.hasNonClickedNotification(context))
        {
            PreferencesHelper.setNonClickedNotification(context, false);
            return true;
        }
        return false;
    }
}
