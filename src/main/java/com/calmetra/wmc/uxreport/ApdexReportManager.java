/*
 * Records when tracked user actions start and finish, for latency statistics. Each start method
 * builds a record with the current time as its start and no end, and hands it to
 * ApdexReportIntentService.createReport. The matching end method builds a record with the same id
 * and key, no start and the current time as its end, and hands it to updateReportEndTime. Ids come
 * from the caller as message or event ids, or are the constant "-1" when the action has none. The
 * first getInstance call also schedules a daily persisted task that triggers flushReports through
 * ApdexReportTaskService.
 */
package com.calmetra.wmc.uxreport;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.database.entities.ApdexReport;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ApdexReportManager {

    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance. The inner check stops two threads that both pass the outer check from building two
     * managers and scheduling the task twice.
     */
    private static volatile ApdexReportManager instance = null;

    public static ApdexReportManager getInstance() {
        if (instance == null) {
            synchronized (ApdexReportManager.class) {
                if (instance == null) instance = new ApdexReportManager();
            }
        }
        return instance;
    }

    private ApdexReportManager() {
        schedulePeriodicFlush();
    }

    /**
     * Package-private so ApdexReportTaskService can call it again. The period is 86,400 seconds,
     * and setPersisted keeps the task across device reboots. The service class given here receives
     * onRunTask each period.
     */
    void schedulePeriodicFlush() {
        final PeriodicTask task = new PeriodicTask.Builder()
                .setService(ApdexReportTaskService.class)
                .setTag("Flush events task")
                .setPeriod(TimeUnit.SECONDS.convert(1, TimeUnit.DAYS))
                .setPersisted(true)
                .build();

        GcmNetworkManager.getInstance(WmcApplication.getContext())
                .schedule(task);
    }

    public void startOpenChatCapabilityCheck(String eventId) {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_1_CAP_CHAT_EXISTING, new Date(), null));
    }

    public void endOpenChatCapabilityCheck(String eventId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_1_CAP_CHAT_EXISTING, null, new Date()));
    }

    public void startNewChatCapabilityCheck(String eventId) {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_2_CAP_CHAT_NEW, new Date(), null));
    }

    public void endNewChatCapabilityCheck(String eventId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_2_CAP_CHAT_NEW, null, new Date()));
    }

    /**
     * Chooses the key by transport: IM messages use the chat-delivered key and XMS messages the
     * SMS-delivered key, and any other tech records nothing. The fifth argument records whether a
     * call with the peer is active at start; the end method does not pass it.
     */
    public void startChatMessageDelivered(ChatMessage message) {
        if (message.getTech() == ChatMessage.Tech.TECH_IM)
            ApdexReportIntentService.createReport(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(message.getId()),
                            ReportDefinitions.ReportKey.RKEY_UX_APDEX_4_CHAT_DELIVERED, new Date(), null, CallManager.getInstance().isInCallWith(message.getPeer())));
        else if (message.getTech() == ChatMessage.Tech.TECH_XMS)
            ApdexReportIntentService.createReport(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(message.getId()),
                            ReportDefinitions.ReportKey.RKEY_UX_APDEX_6_SMS_DELIVERED, new Date(), null, CallManager.getInstance().isInCallWith(message.getPeer())));
    }

    /**
     * Uses the same tech-to-key choice as startChatMessageDelivered, so the end record carries the
     * key the start record was created with.
     */
    public void endChatMessageDelivered(ChatMessage message) {
        if (message.getTech() == ChatMessage.Tech.TECH_IM)
            ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(message.getId()),
                            ReportDefinitions.ReportKey.RKEY_UX_APDEX_4_CHAT_DELIVERED, null, new Date()));
        else if (message.getTech() == ChatMessage.Tech.TECH_XMS)
            ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(message.getId()),
                            ReportDefinitions.ReportKey.RKEY_UX_APDEX_6_SMS_DELIVERED, null, new Date()));
    }

    /**
     * Starts with the id "-1" because the group chat has no id yet. updateCreateGroupChat later
     * passes "-1" as the old id together with the real id, and endCreateGroupChat then uses that
     * real id.
     */
    public void startCreateGroupChat() {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_20_GRCH_CREATE, new Date(), null));
    }

    /**
     * The record passed carries eventId and a fresh start time with no end. The separate "-1"
     * argument names the stored id to be replaced.
     */
    public void updateCreateGroupChat(String eventId) {
        ApdexReportIntentService.updateReportId(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_20_GRCH_CREATE, new Date(), null),
                String.valueOf(-1));
    }

    public void endCreateGroupChat(String eventId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_20_GRCH_CREATE, null, new Date()));
    }

    public void startGroupChatMessageDelivered(final int messageId) {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(messageId), ReportDefinitions.ReportKey.RKEY_UX_APDEX_21_GRCH_DELIVERED, new Date(), null));
    }

    public void endGroupChatMessageDelivered(final int messageId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(messageId), ReportDefinitions.ReportKey.RKEY_UX_APDEX_21_GRCH_DELIVERED, null, new Date()));
    }

    /**
     * Only one-to-one transfers of non-zero size are tracked. Two records share the message id:
     * one for timing under FT_DELIVERED, and one under FT_DELIVERED_SIZES whose extra holds the
     * size. For that second key, sendReports therefore reports the size, such as "2048", instead
     * of a duration.
     */
    public void startFileTransferDelivered(final int messageId, URI chatUri, long size) {
        if (!GroupChatUtils.isGroupChatURI(chatUri) && size > 0) {
            ApdexReportIntentService.createReport(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(messageId), ReportDefinitions.ReportKey.RKEY_UX_APDEX_8_FT_DELIVERED, new Date(), null, CallManager.getInstance().isInCallWith(chatUri)));
            ApdexReportIntentService.createReport(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(messageId), ReportDefinitions.ReportKey.RKEY_UX_APDEX_8_FT_DELIVERED_SIZES, new Date(), null, CallManager.getInstance().isInCallWith(chatUri), String.valueOf(size)));
        }
    }

    /**
     * Sends end times for both file-transfer keys without checking the chat or the size, so it
     * also runs for transfers that startFileTransferDelivered skipped.
     */
    public void endFileTransferDelivered(final int messageId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(messageId), ReportDefinitions.ReportKey.RKEY_UX_APDEX_8_FT_DELIVERED, null, new Date()));
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(messageId), ReportDefinitions.ReportKey.RKEY_UX_APDEX_8_FT_DELIVERED_SIZES, null, new Date()));
    }

    /**
     * Measured only when a call with uri is active; endDetermineLocation does not repeat this
     * check.
     */
    public void startDetermineLocation(final URI uri) {
        if (CallManager.getInstance().isInCallWith(uri)) {
            ApdexReportIntentService.createReport(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_12_LS_IN_CALL, new Date(), null));
        }
    }

    public void endDetermineLocation() {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_12_LS_IN_CALL, null, new Date()));
    }

    public void startVideoShareButtonAvailable(String eventId) {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_14_VS_BUTTON_AVAILABLE, new Date(), null));
    }

    public void endVideoShareButtonAvailable(String eventId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_14_VS_BUTTON_AVAILABLE, null, new Date()));
    }

    /**
     * Recorded only once PreferencesHelper reports the wizard as shown; the end method has no such
     * check.
     */
    public void startOpenMessagePlusFromIcon() {
        if (PreferencesHelper.hasWizardBeenShown(WmcApplication.getContext())) {
            ApdexReportIntentService.createReport(WmcApplication.getContext(),
                    new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_15_APP_OPEN_MP_ICON, new Date(), null));
        }
    }

    public void endOpenMessagePlusFromIcon() {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_15_APP_OPEN_MP_ICON, null, new Date()));
    }

    public void startOpenChatFromChatList(String eventId) {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_17_OPEN_CHAT_HISTORY, new Date(), null));
    }

    public void endOpenChatFromChatList(String eventId) {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(eventId, ReportDefinitions.ReportKey.RKEY_UX_APDEX_17_OPEN_CHAT_HISTORY, null, new Date()));
    }

    public void startReceiveStoreAndForwardAfterReconnect() {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_19_SF_AFTER_RECOVERY, new Date(), null));
    }

    public void endReceiveStoreAndForwardAfterReconnect() {
        ApdexReportIntentService.updateReportEndTime(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(-1), ReportDefinitions.ReportKey.RKEY_UX_APDEX_19_SF_AFTER_RECOVERY, null, new Date()));
    }

    /**
     * Unlike the start methods, this takes start, stop and extra from the caller in one record,
     * with the id "-1". A non-empty extra replaces the duration in the value that is sent.
     */
    public void createEvent(ReportDefinitions.ReportKey key, Date start, Date stop, String extra) {
        ApdexReportIntentService.createReport(WmcApplication.getContext(),
                new ApdexReport(String.valueOf(-1), key, start, stop, extra));
    }

    /**
     * Only enqueues a send request; the send and the deletion happen later on the service's worker
     * thread.
     */
    public void flushReports(final boolean flushSecLib) {
        ApdexReportIntentService.flushReports(WmcApplication.getContext(), flushSecLib);
    }

}
