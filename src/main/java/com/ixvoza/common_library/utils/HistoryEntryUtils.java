/*
 * Reads common fields from history entries whose payload class depends on the type code returned
 * by getHistoryId().getEntryType(). Each accessor switches on that code, casts the payload to the
 * matching class, and reads it through HistoryChatListEntryData when the entry is a
 * HistoryChatListEntry and through HistoryEntryData otherwise. Message text comes from getMessage,
 * which splits on isGC into group and single paths. A type 256 entry's text is taken from a
 * separate content entry, found among its enriched entries or, failing that, fetched from the
 * history API while the calling thread waits on a latch.
 */
package com.ixvoza.common_library.utils;

import android.support.annotation.NonNull;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAction;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryContextData;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryEntryDraft;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposerFT;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.EnrichedCallingSharedModuleData;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import wit.com.google.android.mms.ContentType;

/**
 * HistoryEntry helper utility
 */
public class HistoryEntryUtils {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "HistoryEntryUtils";

    /**
     * Holds only static members, so instances are never created.
     */
    private HistoryEntryUtils() {
    }

    /**
     * Util method that provides the isIncoming status based on a history entry
     */
    public static boolean isIncoming(HistoryEntry entry) {
        // Starts false, so a null entry and any type code without a case below (for example 512,
        // 1024 or 32768) are reported as not incoming.
        boolean incoming = false;
        if (entry != null) {
            switch (entry.getHistoryId().getEntryType()) {
                case 1: {
                    // For type 1, isGC picks the payload class; if the payload is not the class
                    // chosen here, the cast throws ClassCastException.
                    if (entry.isGC()) {
                        GroupChatMessage chat;
                        // The test is on HistoryChatListEntry but the read goes through
                        // HistoryChatListEntryData, so a chat-list entry must implement both for
                        // this cast to succeed; the same pairing recurs in every branch below.
                        if (entry instanceof HistoryChatListEntry) {
                            chat = (GroupChatMessage) ((HistoryChatListEntryData) entry).getData();
                        } else {
                            chat = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                        }
                        incoming = chat.getIncoming();
                    } else {
                        ChatMessage chat;
                        if (entry instanceof HistoryChatListEntry) {
                            chat = (ChatMessage) ((HistoryChatListEntryData) entry).getData();
                        } else {
                            chat = (ChatMessage) ((HistoryEntryData) entry).getData();
                        }
                        incoming = chat.getIncoming();
                    }
                    break;
                }
                // Type 256 is reported as incoming without reading its payload at all.
                case 256: {
                    incoming = true;
                    break;
                }
                // Codes 2 and 2048 share a case because both carry a FileTransferInfo payload.
                case 2:
                case 2048: {
                    FileTransferInfo ft;
                    if (entry instanceof HistoryChatListEntry) {
                        ft = (FileTransferInfo) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        ft = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                    }
                    incoming = ft.isIncoming();
                    break;
                }
                // Codes 8, 16 and 32 all carry a Call payload and are read the same way.
                case 8:
                case 16:
                case 32: {
                    Call call;
                    if (entry instanceof HistoryChatListEntry) {
                        call = (Call) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        call = (Call) ((HistoryEntryData) entry).getData();
                    }
                    incoming = call.getIncoming();
                    break;
                }
                case 4096: {
                    VideoShare videoShare;
                    if (entry instanceof HistoryChatListEntry) {
                        videoShare = (VideoShare) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        videoShare = (VideoShare) ((HistoryEntryData) entry).getData();
                    }
                    incoming = videoShare.getIncoming();
                    break;
                }
                case 16384: {
                    Location location;
                    if (entry instanceof HistoryChatListEntry) {
                        location = (Location) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        location = (Location) ((HistoryEntryData) entry).getData();
                    }
                    incoming = location.isIncoming();
                    break;
                }
                // Codes 262144 and 524288 both carry EnrichedCallingSharedModuleData.
                case 262144:
                case 524288: {
                    EnrichedCallingSharedModuleData eccSharedData;
                    if (entry instanceof HistoryChatListEntry) {
                        eccSharedData = (EnrichedCallingSharedModuleData) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        eccSharedData = (EnrichedCallingSharedModuleData) ((HistoryEntryData) entry).getData();
                    }
                    incoming = eccSharedData.isIncoming();
                    break;
                }
                case 131072: {
                    EnrichedCallingPostCallFT postCallFT;
                    if (entry instanceof HistoryChatListEntry) {
                        postCallFT = (EnrichedCallingPostCallFT) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        postCallFT = (EnrichedCallingPostCallFT) ((HistoryEntryData) entry).getData();
                    }
                    incoming = postCallFT.isIncoming();
                    break;
                }
                case 65536: {
                    EnrichedCallingCallComposerFT callComposerFT;
                    if (entry instanceof HistoryChatListEntry) {
                        callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryEntryData) entry).getData();
                    }
                    incoming = callComposerFT.isIncoming();
                    break;
                }
            }
        }
        return incoming;
    }

    /**
     * Util method that provides the status displayed based on a history entry
     */
    public static boolean isDisplayed(HistoryEntry entry) {
        // Starts true, so a null entry and any type code without a case below count as displayed;
        // for example 2048, 8 or 4096 return true without touching the payload.
        boolean displayed = true;
        if (entry != null) {
            switch (entry.getHistoryId().getEntryType()) {
                case 1: {
                    if (entry.isGC()) {
                        GroupChatMessage chat;
                        if (entry instanceof HistoryChatListEntry) {
                            chat = (GroupChatMessage) ((HistoryChatListEntryData) entry).getData();
                        } else {
                            chat = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                        }
                        displayed = chat.getDisplayed();
                    } else {
                        ChatMessage chat;
                        if (entry instanceof HistoryChatListEntry) {
                            chat = (ChatMessage) ((HistoryChatListEntryData) entry).getData();
                        } else {
                            chat = (ChatMessage) ((HistoryEntryData) entry).getData();
                        }
                        displayed = chat.getDisplayed();
                    }
                    break;
                }
                // Only code 2 is handled here, unlike isIncoming and getTimestamp where 2048
                // shares this branch, so a 2048 entry falls to the default of true.
                case 2: {
                    FileTransferInfo ft;
                    if (entry instanceof HistoryChatListEntry) {
                        ft = (FileTransferInfo) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        ft = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                    }
                    displayed = ft.isDisplayed();
                    break;
                }
                // Here the type 256 payload is read as a ChatbotMessage, the same class
                // getChatbotMessageContent expects.
                case 256: {
                    ChatbotMessage chatbot;
                    if (entry instanceof HistoryChatListEntry) {
                        chatbot = (ChatbotMessage) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        chatbot = (ChatbotMessage) ((HistoryEntryData) entry).getData();
                    }
                    displayed = chatbot.getDisplayed();
                    break;
                }
                case 16384: {
                    Location location;
                    if (entry instanceof HistoryChatListEntry) {
                        location = (Location) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        location = (Location) ((HistoryEntryData) entry).getData();
                    }
                    displayed = location.isDisplayed();
                    break;
                }
                case 131072: {
                    EnrichedCallingPostCallFT postCallFT;
                    if (entry instanceof HistoryChatListEntry) {
                        postCallFT = (EnrichedCallingPostCallFT) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        postCallFT = (EnrichedCallingPostCallFT) ((HistoryEntryData) entry).getData();
                    }
                    displayed = postCallFT.isDisplayed();
                    break;
                }
                case 65536: {
                    EnrichedCallingCallComposerFT callComposerFT;
                    if (entry instanceof HistoryChatListEntry) {
                        callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryEntryData) entry).getData();
                    }
                    displayed = callComposerFT.isDisplayed();
                    break;
                }
            }
        }
        return displayed;
    }

    /**
     * Util method that provides the timestamp for a history entry
     */
    public static Date getTimestamp(HistoryEntry entry) {
        // A null entry and every type code without a case, such as 256 or 32768, yield new
        // Date(0), the epoch, rather than null from this method itself.
        Date timestamp = null;
        if (entry == null) {
            timestamp = new Date(0);
        } else {
            switch (entry.getHistoryId().getEntryType()) {
                case 1: {
                    if (entry.isGC()) {
                        GroupChatMessage chat;
                        if (entry instanceof HistoryChatListEntry) {
                            chat = (GroupChatMessage) ((HistoryChatListEntryData) entry).getData();
                        } else {
                            chat = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                        }
                        timestamp = chat.getTimestamp();
                    } else {
                        ChatMessage chat;
                        if (entry instanceof HistoryChatListEntry) {
                            chat = (ChatMessage) ((HistoryChatListEntryData) entry).getData();
                        } else {
                            chat = (ChatMessage) ((HistoryEntryData) entry).getData();
                        }
                        timestamp = chat.getTimestamp();
                    }
                    break;
                }
                case 2:
                case 2048: {
                    FileTransferInfo ft;
                    if (entry instanceof HistoryChatListEntry) {
                        ft = (FileTransferInfo) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        ft = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = ft.getTimestamp();
                    break;
                }
                case 8:
                case 16:
                case 32: {
                    Call call;
                    if (entry instanceof HistoryChatListEntry) {
                        call = (Call) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        call = (Call) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = call.getTimestamp();
                    break;
                }
                case 4096: {
                    VideoShare videoShare;
                    if (entry instanceof HistoryChatListEntry) {
                        videoShare = (VideoShare) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        videoShare = (VideoShare) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = videoShare.getTimestamp();
                    break;
                }
                case 16384: {
                    Location location;
                    if (entry instanceof HistoryChatListEntry) {
                        location = (Location) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        location = (Location) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = location.getTimestamp();
                    break;
                }
                case 262144:
                case 524288: {
                    EnrichedCallingSharedModuleData eccSharedData;
                    if (entry instanceof HistoryChatListEntry) {
                        eccSharedData = (EnrichedCallingSharedModuleData) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        eccSharedData = (EnrichedCallingSharedModuleData) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = eccSharedData.getTimestamp();
                    break;
                }
                case 131072: {
                    EnrichedCallingPostCallFT postCallFT;
                    if (entry instanceof HistoryChatListEntry) {
                        postCallFT = (EnrichedCallingPostCallFT) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        postCallFT = (EnrichedCallingPostCallFT) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = postCallFT.getTimestamp();
                    break;
                }
                case 65536: {
                    EnrichedCallingCallComposerFT callComposerFT;
                    if (entry instanceof HistoryChatListEntry) {
                        callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = callComposerFT.getTimestamp();
                    break;
                }
                // Codes 1024 and 512 read getHistoryTimestamp rather than getTimestamp from their
                // payloads.
                case 1024: {
                    GroupChatAction groupChatAction;
                    if (entry instanceof HistoryChatListEntry) {
                        groupChatAction = (GroupChatAction) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        groupChatAction = (GroupChatAction) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = groupChatAction.getHistoryTimestamp();
                    break;
                }
                case 512: {
                    GroupChatInfo groupChatInfo;
                    if (entry instanceof HistoryChatListEntry) {
                        groupChatInfo = (GroupChatInfo) ((HistoryChatListEntryData) entry).getData();
                    } else {
                        groupChatInfo = (GroupChatInfo) ((HistoryEntryData) entry).getData();
                    }
                    timestamp = groupChatInfo.getHistoryTimestamp();
                    break;
                }
                default:
                    timestamp = new Date(0);
                    break;
            }
        }
        return timestamp;
    }

    /**
     * Overloads are chosen at compile time by the declared type of the argument; neither checks
     * for null, so a null entry throws NullPointerException on isGC.
     */
    public static String getMessage(HistoryChatListEntry entry) {
        return entry.isGC() ? getGroupMessage(entry) : getSingleMessage(entry);
    }

    /**
     * Reached when the declared type is HistoryEntry; the helpers it calls recheck the runtime
     * class and route chat-list entries to the chat-list helpers.
     */
    public static String getMessage(HistoryEntry entry) {
        return entry.isGC() ? getGroupMessage(entry) : getSingleMessage(entry);
    }

    /**
     * Handles only type 1, reading through HistoryChatListEntryContextData; every other code
     * returns null, while a type 1 message with a non-text content type returns an empty string,
     * so callers can tell the two apart.
     */
    private static String getGroupMessage(HistoryChatListEntry entry) {
        String message = null;
        switch (entry.getHistoryId().getEntryType()) {
            case 1: {
                GroupChatMessage chatMessage = (GroupChatMessage) ((HistoryChatListEntryContextData) entry).getData();
                // The content type is converted with toString before the ContentType check, so
                // getContenttype must not return null.
                message = ContentType.isTextType(chatMessage.getContenttype().toString()) ?
                        chatMessage.getContent() :
                        "";
                break;
            }
        }
        return message;
    }

    private static String getGroupMessage(HistoryEntry entry) {
        String message = null;
        // A chat-list entry passed under its HistoryEntry type lands here by static dispatch, so
        // the instanceof check sends it to the chat-list overload instead.
        if (entry instanceof HistoryChatListEntry) {
            message = getGroupMessage((HistoryChatListEntry) entry);
        } else {
            switch (entry.getHistoryId().getEntryType()) {
                case 1: {
                    GroupChatMessage chatMessage = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                    message = ContentType.isTextType(chatMessage.getContenttype().toString()) ?
                            chatMessage.getContent() :
                            "";
                    break;
                }
                // Type 32768 carries a HistoryEntryDraft whose content is returned as is, with no
                // content type check.
                case 32768: {
                    message = ((HistoryEntryDraft) ((HistoryEntryData) entry).getData()).getContent();
                    break;
                }

            }
        }
        return message;
    }

    /**
     * Handles types 1 and 256; a chat-list entry of type 32768 is not listed here and yields null,
     * while the HistoryEntry variant below does read draft content.
     */
    private static String getSingleMessage(HistoryChatListEntry entry) {
        String message = null;
        switch (entry.getHistoryId().getEntryType()) {
            case 1:
                ChatMessage chatMessage = (ChatMessage) ((HistoryChatListEntryData) entry).getData();
                message = ContentType.isTextType(chatMessage.getContenttype().toString()) ?
                        chatMessage.getContent() :
                        "";
                break;
            case 256:
                // Trace for a type 256 entry: getChatbotMessageContent returns the linked content
                // entry, then getMessage(HistoryEntry) is called on it and switches again on that
                // entry's own isGC flag and type code.
                message = getMessage(getChatbotMessageContent(entry));
                break;
        }
        return message;
    }

    private static String getSingleMessage(HistoryEntry entry) {
        String message = null;

        // Same runtime routing as getGroupMessage(HistoryEntry), for the single-chat path.
        if (entry instanceof HistoryChatListEntry) {
            message = getSingleMessage((HistoryChatListEntry) entry);
        } else {
            switch (entry.getHistoryId().getEntryType()) {
                case 1:
                    ChatMessage chatMessage = (ChatMessage) ((HistoryEntryData) entry).getData();
                    message = ContentType.isTextType(chatMessage.getContenttype().toString()) ?
                            chatMessage.getContent() :
                            "";
                    break;
                case 256:
                    // Same chatbot resolution as in the chat-list variant; this may block the
                    // caller if the entry has no enriched entries.
                    message = getMessage(getChatbotMessageContent(entry));
                    break;
                case 32768: {
                    message = ((HistoryEntryDraft) ((HistoryEntryData) entry).getData()).getContent();
                    break;
                }

            }
        }

        return message;
    }

    /**
     * Return true if the message has been timedOut or if it is ignored
     */
    public static boolean isTimedOut(HistoryEntry phoneData) {
        // Stays false for a null entry and for any type code other than 1, 2, 2048 and 16384.
        boolean isTimedOut = false;
        if (phoneData != null) {
            switch (phoneData.getHistoryId().getEntryType()) {
                case 1: {
                    ChatMessage.TimeoutState mStatus;

                    if (phoneData.isGC()) {
                        if (phoneData instanceof HistoryChatListEntry) {
                            mStatus = ((GroupChatMessage) ((HistoryChatListEntryData) phoneData).getData()).getTimeoutState();
                        } else {
                            mStatus = ((GroupChatMessage) ((HistoryEntryData) phoneData).getData()).getTimeoutState();
                        }
                    } else {
                        if (phoneData instanceof HistoryChatListEntry) {
                            mStatus = ((ChatMessage) ((HistoryChatListEntryData) phoneData).getData()).getTimeoutState();
                        } else {
                            mStatus = ((ChatMessage) ((HistoryEntryData) phoneData).getData()).getTimeoutState();
                        }
                    }

                    // Both the timeout state and the ignore state count as timed out.
                    isTimedOut = mStatus == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT ||
                                 mStatus == ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE;
                    break;
                }

                case 2:
                case 2048: {
                    FileTransferInfo.TimeoutState mStatus;

                    if (phoneData instanceof HistoryChatListEntry) {
                        mStatus = ((FileTransferInfo) ((HistoryChatListEntryData) phoneData).getData()).getTimeoutState();
                    } else {
                        mStatus = ((FileTransferInfo) ((HistoryEntryData) phoneData).getData()).getTimeoutState();
                    }

                    // Same rule for file transfers: the timeout state or the ignore state sets the
                    // result to true.
                    if (mStatus == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_TIMEOUT ||
                        mStatus == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_IGNORE) {
                        isTimedOut = true;
                    }
                    break;
                }

                // Location's timeout state is held as a FileTransferInfo.TimeoutState and compared
                // against the file transfer constants.
                case 16384: {
                    FileTransferInfo.TimeoutState mStatus;

                    if (phoneData instanceof HistoryChatListEntry) {
                        mStatus = ((Location) ((HistoryChatListEntryData) phoneData).getData()).getTimeoutState();
                    } else {
                        mStatus = ((Location) ((HistoryEntryData) phoneData).getData()).getTimeoutState();
                    }

                    if (mStatus == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_TIMEOUT ||
                        mStatus == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_IGNORE) {
                        isTimedOut = true;
                    }
                    break;
                }
            }
        }
        return isTimedOut;
    }

    /**
     * The entry must carry a ChatbotMessage payload, whose getContent gives the HistoryID of the
     * entry holding the actual content; the enriched entries are searched first and the history
     * API is used only when that list is null or empty.
     */
    @NonNull
    public static HistoryEntry getChatbotMessageContent(@NonNull HistoryEntry entry) {
        ChatbotMessage chatbotMessage;
        if (entry instanceof HistoryChatListEntry) {
            chatbotMessage = (ChatbotMessage) ((HistoryChatListEntryData) entry).getData();
        } else {
            chatbotMessage = (ChatbotMessage) ((HistoryEntryData) entry).getData();
        }

        List<HistoryEntry> related = entry.getEnrichedEntries();
        if (related != null && !related.isEmpty()) {
            // If the list is non-empty but holds no entry with that id, the lookup throws rather
            // than falling back to loading.
            return getChatbotMessageContent(chatbotMessage.getContent(), related);
        } else {
            // Missing enriched entries are logged as a warning and then loaded synchronously, so
            // this path blocks the calling thread.
            Logger.warn(TAG, "getChatbotMessageContent. Chatbot message needs to have a related entry");
            return loadChatbotMessageContent(chatbotMessage);
        }
    }

    @NonNull
    public static HistoryEntry loadChatbotMessageContent(@NonNull ChatbotMessage message) {
        // The request asks for exactly one id, taken from the message itself, under type code 256.
        List<Integer> historyIds = Collections.singletonList(message.getId());

        // The holder exists because the anonymous callback can only capture effectively final
        // locals; the latch starts at 1, so a single callback releases the waiting thread.
        final StrongReference<HistoryEntry> contentWrapper = new StrongReference<>();
        final CountDownLatch locker = new CountDownLatch(1);

        HistoryAPI.ChatLoadedCallback callback = new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> list) {
                // Any result releases the latch, and only the first entry of a non-empty one is kept.
                if (list != null && !list.isEmpty()) {
                    contentWrapper.set(list.get(0));
                    Logger.trace(TAG, "loadChatbotMessageWithContent. Unlocking the execution");
                    locker.countDown();
                } else {
                    // The latch is released before throwing so the waiting thread wakes up; the
                    // exception goes to whoever invoked the callback, and the waiting thread then
                    // finds the holder empty and throws its own exception.
                    locker.countDown();
                    throw new IllegalArgumentException("loadChatbotMessageWithContent. Invalid retrieved history entry");
                }
            }
        };

        // The request is issued before waiting; if the callback runs inside loadEntries itself,
        // the latch is already at zero and await returns at once.
        COMLibApp.comLibCoreInstance().apis().history()
                .loadEntries(callback, 256, historyIds);

        // Blocks the calling thread until the history API delivers the entry
        try {
            Logger.trace(TAG, "loadChatbotMessageWithContent. Locking the execution");
            // await has no timeout, so this thread stays blocked until the callback counts down or
            // the thread is interrupted.
            locker.await();
        } catch (InterruptedException ex) {
            Logger.error(TAG, "loadChatbotMessageWithContent. Failed locking the execution: " + ex.getMessage());
            // The interrupt flag is restored before the checked exception is wrapped in an
            // unchecked IllegalStateException, so code further up the stack still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("loadChatbotMessageWithContent. Interrupted while loading", ex);
        }
        Logger.trace(TAG, "loadChatbotMessageWithContent. Thread unlocked");

        // Countdown in the callback happens before await returns, so a value stored in the holder
        // is visible here; an empty holder means the callback received a null or empty list.
        if (contentWrapper.get() == null) {
            throw new IllegalArgumentException("loadChatbotMessageWithContent. Invalid retrieved history entry");
        }

        return contentWrapper.get();
    }

    /**
     * Linear search by HistoryID equality that returns the first match. For example, with three
     * related entries where only the second has the wanted id, the second is returned; with no
     * match, it throws instead of returning null.
     */
    @NonNull
    private static HistoryEntry getChatbotMessageContent(@NonNull HistoryID chatbotMessageId, @NonNull List<HistoryEntry> related) {
        for (HistoryEntry entry : related) {
            if (entry.getHistoryId().equals(chatbotMessageId)) {
                return entry;
            }
        }

        throw new IllegalArgumentException("getChatbotMessageContent. Content related entry not found");
    }

}
