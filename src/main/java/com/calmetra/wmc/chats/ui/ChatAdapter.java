/*
 * Backs a conversation list view with a list of MessageItem2 rows, placing each chat, group chat,
 * file transfer, location or other history entry at a position found by comparing it with the rows
 * already listed, and keeping date separators, bubble stacking and last delivered or displayed
 * markers in step. Most updaters post their work to the activity's UI thread, and while the
 * fragment's loadingHistory flag is set several upsert paths only buffer entries in its
 * pendingMessages under bufferLock. Rendering an incoming row in getView reports it as displayed
 * through the library APIs, or parks it in pendingEntries until flushPendingEntries runs. The
 * overridden notifyDataSetChanged recomputes receipt flags before each list refresh.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.EntryId;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chatbot.ChatbotMessageFactory;
import com.calmetra.wmc.chatbot.SuggestionsMessage;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.balloon.CallBubble;
import com.calmetra.wmc.chats.balloon.CallComposerBubble;
import com.calmetra.wmc.chats.balloon.ChatbotInfoItem;
import com.calmetra.wmc.chats.balloon.LoadMoreItem;
import com.calmetra.wmc.chats.balloon.MessageEntryFactory;
import com.calmetra.wmc.chats.balloon.MessageItem;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.balloon.MmsMessageItem;
import com.calmetra.wmc.chats.balloon.SeparatorItem;
import com.calmetra.wmc.chats.balloon.SmsMessageItem;
import com.calmetra.wmc.chats.balloon.TypingIndicatorRenderer;
import com.calmetra.wmc.chats.balloon.UnreadMessagesSeparator;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Conversation view adapter that extends BaseAdapter
 */
public class ChatAdapter extends BaseAdapter {

    private static final String TAG = "ChatAdapter";
    /**
     * Built once from the activity and handed to each item's getView, so rows inflate their
     * layouts with the activity's context.
     */
    protected final LayoutInflater layoutInflater;
    /**
     * Empty array used only as a monitor; each addition to conversation.pendingMessages in this
     * class happens inside synchronized (bufferLock).
     */
    private final Object[] bufferLock = {};
    /**
     * Monitor held by getMessagesCount while it walks entries.
     */
    private final Object[] countLock = {};
    /**
     * Owning fragment: read for focus, loadingHistory, delete mode and the stacking tests, told to
     * scroll, and passed to each item the factory builds.
     */
    protected BaseChatFragment conversation;
    /**
     * Public flag written by setFirstItemTopMargin; nothing in this class reads it.
     */
    public boolean firstItemTopMargin;
    private Activity activity;
    /**
     * Backing list of rows, which can hold separators, a load more row, chatbot rows and a
     * trailing typing indicator besides message rows. setMessages swaps in another list object, so
     * outside code that needs the rows should fetch them through getConversationMessages each
     * time.
     */
    private List<MessageItem2> entries;
    /**
     * Row positions, not item references, of the outgoing rows that carry the last delivered and
     * last displayed markers; both start at 0 and keep their old values whenever
     * updateDeliveryIndices finds no matching row.
     */
    private int lastDeliveredIndex, lastDisplayedIndex;
    /**
     * Incoming rows that were rendered while the fragments had no focus, waiting for
     * flushPendingEntries to report them.
     */
    private List<MessageItem2> pendingEntries;

    /**
     * The given list is kept as is, not copied, so the adapter's later inserts and removals change
     * the caller's list too until setMessages replaces it.
     */
    public ChatAdapter(Activity activity, List<MessageItem2> entries, BaseChatFragment conversation) {
        this.activity = activity;
        layoutInflater = LayoutInflater.from(activity);
        this.entries = entries;
        this.conversation = conversation;
        this.pendingEntries = new ArrayList<MessageItem2>();
    }

    @Override
    public int getCount() {
        // Counts every row, separators and helper rows included, not just messages;
        // getMessagesCount gives the message total.
        return entries.size();
    }

    @Override
    public MessageItem2 getItem(int position) {
        // Positions outside 0 to count minus 1 give null rather than throwing, which getView turns
        // into a null view and getItemViewType into view type -1.
        if (position >= 0 && position < getCount()) {
            return entries.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the row's history entry id; rows without an entry, positions past the end
        // and any exception, such as the one a negative position raises, all give 0.
        long id = 0;
        try {
            if (entries.size() > position) {
                final MessageItem2 messageItem2 = entries.get(position);
                if (messageItem2 != null && messageItem2.getEntry() != null) {
                    final HistoryEntry entry = messageItem2.getEntry();
                    if (entry != null) {
                        id = entry.getHistoryId().getEntryId();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString(), e);
        }

        return id;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final MessageItem2 item = getItem(position);
        // Only rows with an incoming entry are reported, and only when their view is built, so
        // showing a row is what marks its entry read.
        if (item != null && item.getEntry() != null && HistoryEntryUtils.isIncoming(item.getEntry())) {
            markDisplayed(item);
        }
        // Each item inflates or recycles its own view and gets this adapter back for callbacks.
        return (item == null) ? null
                : item.getView(position, convertView, parent, layoutInflater, this);
    }

    /**
     * Flushes messages that were pending to be marked as displayed
     */
    void flushPendingEntries() {
        // Each held item goes through markDisplayed again, which reports it now if the fragments
        // have focus and skips entries that are already displayed.
        for (MessageItem2 item : pendingEntries) {
            markDisplayed(item);
        }
        // The list is replaced after the loop instead of being cleared inside it, since the loop
        // is still iterating it.
        pendingEntries = new ArrayList<MessageItem2>();
    }

    /**
     * Marks a message as displayed, or keeps it pending while the fragments have no focus
     *
     * @param item Message item with entry to be marked as displayed
     */
    private void markDisplayed(final MessageItem2 item) {
        // Rows without an entry, outgoing entries and entry types with no case below are ignored.
        // For types 1, 2 and 16384, chatbot-backed rows (isBot) are checked and reported through
        // their bot entry as EntryId(256, id) on the conversation API; other rows go to the API
        // for their own type, once HistoryEntryUtils.isDisplayed shows they are not yet displayed.
        if (item.getEntry() != null) {
            final HistoryEntry entry = item.getEntry();
            if (HistoryEntryUtils.isIncoming(entry)) {
                switch (entry.getHistoryId().getEntryType()) {
                    case 1:
                        if (item.isBot()) {
                            if (!HistoryEntryUtils.isDisplayed(item.getBotEntry())) {
                                Logger.debug(TAG, "setMessageDisplayed(" +
                                        item.getBotEntry().getHistoryId().getEntryId() + ") - " + HistoryEntryUtils.getMessage(item.getBotEntry()));
                                // Reporting waits for focus: without it the row is queued in
                                // pendingEntries and handed to markDisplayed again by
                                // flushPendingEntries.
                                if (conversation.getFragmentsHasFocus()) {
                                    COMLibApp.comLibInstance().apis().conversation()
                                            .setDisplayed(new EntryId(256,
                                                    item.getBotEntry().getHistoryId().getEntryId()));
                                } else {
                                    pendingEntries.add(item);
                                }
                            }
                        } else if (!HistoryEntryUtils.isDisplayed(entry)) {
                            Logger.debug(TAG, "setMessageDisplayed(" +
                                    entry.getHistoryId().getEntryId() + ") - " + HistoryEntryUtils.getMessage(entry));
                            if (conversation.getFragmentsHasFocus()) {
                                // Every non-bot type 1 row, one-to-one or group chat, is reported
                                // by entry id on the chat API.
                                COMLibApp.comLibInstance().apis().chat().setMessageDisplayed(entry.getHistoryId().getEntryId());
                            } else {
                                pendingEntries.add(item);
                            }
                        }
                        break;
                    case 2:
                        if (item.isBot()) {
                            if (!HistoryEntryUtils.isDisplayed(item.getBotEntry())) {
                                if (conversation.getFragmentsHasFocus()) {
                                    COMLibApp.comLibInstance().apis().conversation()
                                            .setDisplayed(new EntryId(256,
                                                    item.getBotEntry().getHistoryId().getEntryId()));
                                } else {
                                    pendingEntries.add(item);
                                }
                            }
                        } else if (!HistoryEntryUtils.isDisplayed(entry)) {
                            if (conversation.getFragmentsHasFocus()) {
                                // Non-bot type 2 rows are reported on the file transfer API.
                                COMLibApp.comLibInstance().apis().fileTransfer()
                                        .setFileTransferDisplayed(entry.getHistoryId().getEntryId());
                            } else {
                                pendingEntries.add(item);
                            }
                        }
                        break;
                    case 256:
                        // Type 256 rows must be HistoryEntryData carrying a ChatbotMessage; their
                        // own getDisplayed flag is checked, and they are reported at once, without
                        // the focus test the other types use.
                        final ChatbotMessage chatbotMessage = (ChatbotMessage) ((HistoryEntryData) entry).getData();
                        if (!chatbotMessage.getDisplayed()) {
                            COMLibApp.comLibInstance().apis().conversation()
                                    .setDisplayed(new EntryId(256,
                                            entry.getHistoryId().getEntryId()));
                        }
                        break;
                    case 16384:
                        if (item.isBot()) {
                            if (!HistoryEntryUtils.isDisplayed(item.getBotEntry())) {

                                Logger.debug(TAG, "setLocationShareDisplayed(" +
                                        item.getBotEntry().getHistoryId().getEntryId() + ") - " + HistoryEntryUtils.getMessage(item.getBotEntry()));
                                if (conversation.getFragmentsHasFocus()) {
                                    COMLibApp.comLibInstance().apis().conversation()
                                            .setDisplayed(new EntryId(256,
                                                    item.getBotEntry().getHistoryId().getEntryId()));
                                } else {
                                    pendingEntries.add(item);
                                }
                            }
                        } else if (!HistoryEntryUtils.isDisplayed(entry)) {

                            Logger.debug(TAG, "setLocationShareDisplayed(" +
                                    entry.getHistoryId().getEntryId() + ") - " + HistoryEntryUtils.getMessage(entry));
                            if (conversation.getFragmentsHasFocus()) {
                                // Non-bot type 16384 rows go to the geolocation API.
                                COMLibApp.comLibInstance().apis().geolocation()
                                        .setLocationShareDisplayed(entry.getHistoryId().getEntryId());
                            } else {
                                pendingEntries.add(item);
                            }
                        }
                        break;
                    // Types 65536 and 131072 have no chatbot branch; they go to the enriched
                    // calling API as call composer and post call entries respectively, with the
                    // same focus rule.
                    case 65536:
                        if (!HistoryEntryUtils.isDisplayed(entry)) {
                            if (conversation.getFragmentsHasFocus()) {
                                COMLibApp.comLibInstance().apis().enrichedCalling()
                                        .setCallComposerDisplayed(entry.getHistoryId().getEntryId());
                            } else {
                                pendingEntries.add(item);
                            }
                        }
                        break;
                    case 131072:
                        if (!HistoryEntryUtils.isDisplayed(entry)) {
                            if (conversation.getFragmentsHasFocus()) {
                                COMLibApp.comLibInstance().apis().enrichedCalling()
                                        .setPostCallDisplayed(entry.getHistoryId().getEntryId());
                            } else {
                                pendingEntries.add(item);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Opens a location in a map
     *
     * @param location  Location to be opened
     * @param name      Location name
     * @param participantUri URI of the other participant
     */
    public void openLocation(Location location, String name, URI participantUri) {
        // IntentUtils builds the map intent from the location, its name and the peer URI, and
        // MapLauncher starts it from the activity.
        MapLauncher.openLocation(activity, IntentUtils.openLocation(activity, location, name, participantUri));
    }

    /**
     * Sets the messages list, optionally adding date separators
     *
     * @param messages       List of message entries
     * @param addSeparations Add separations or not
     */
    public void setMessages(final List<MessageItem2> messages, final boolean addSeparations) {
        // The whole swap runs on the UI thread because it releases old rows, replaces entries and
        // notifies the list view.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversation.isEditingText = true;
                // The suggestions message is carried over before the typing indicator so both land
                // at the end in that order. Example: old list [..., S, T] and new list [a, b] give
                // [a, b, S] and then [a, b, S, T], and the checks below then find S second to last
                // and T last and append nothing.
                ensureSecondToLastItem(messages);
                ensureTrailingItem(messages);
                // Items of the current list that the new one does not carry over are released.
                Set<MessageItem2> kept = Collections.newSetFromMap(new IdentityHashMap<MessageItem2, Boolean>());
                // Identity, not equals, decides what is kept, so a row that merely equals a new
                // one is still released, while instances carried over by the two ensure methods
                // stay alive.
                kept.addAll(messages);
                for (MessageItem2 entry : entries) {
                    if (entry != null && !kept.contains(entry)) {
                        entry.release();
                    }
                }
                // addSeparators returns the list it was given, so from here on entries and
                // messages are the same object and the appends below land in messages too.
                if (addSeparations) {
                    entries = addSeparators(messages);
                } else {
                    entries = messages;
                }
                //adds the chatbot replies if not present
                if (messages.isEmpty() || messages.size() <= 1 || !(messages.get(messages
                        .size() - 2) instanceof SuggestionsMessage)) {
                    entries.add(ChatbotMessageFactory.makeChatbotMessageReplies(conversation));
                }
                //adds the typing indicator if not present
                if (messages.isEmpty() || !messages.isEmpty() && !(messages.get(messages.size() -
                        1) instanceof TypingIndicatorRenderer)) {
                    entries.add(new TypingIndicatorRenderer());
                }
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Carries the current trailing typing indicator over to the given list if that list does not end with one
     *
     * @param messages List of messages
     */
    private void ensureTrailingItem(List<MessageItem2> messages) {
        // Applies when the new list is empty or does not end with a typing indicator; the
        // adapter's current last row is then moved over only if it is a TypingIndicatorRenderer,
        // and as the same instance, so setMessages keeps it instead of releasing it.
        if (messages.isEmpty() || !messages.isEmpty() && !(messages.get(messages.size() -
                1) instanceof TypingIndicatorRenderer)) {
            if (getCount() > 0) {
                MessageItem2 lastChatbotMessage = getItem(getCount() - 1);
                if (lastChatbotMessage instanceof TypingIndicatorRenderer) {
                    messages.add(lastChatbotMessage);
                }
            }
        }
    }

    /**
     * Carries the current second to last suggestions message over to the given list if that list has none there
     *
     * @param messages List of messages
     */
    private void ensureSecondToLastItem(List<MessageItem2> messages) {
        // Same idea one slot earlier: if the new list has fewer than two rows or no
        // SuggestionsMessage second to last, the adapter's current second-to-last row is appended
        // when it is one. It lands at the very end for now; ensureTrailingItem, called after this,
        // may append the typing indicator behind it.
        if (messages.isEmpty() || messages.size() <= 1 || !(messages.get(messages.size() -
                2) instanceof SuggestionsMessage)) {
            if (getCount() > 1) {
                MessageItem2 lastChatbotMessage = getItem(getCount() - 2);
                if (lastChatbotMessage instanceof SuggestionsMessage) {
                    messages.add(lastChatbotMessage);
                }
            }
        }
    }

    /**
     * Updates messages' delivery indices
     */
    private void updateDeliveryIndices() {

        // Walks from the newest row upwards over outgoing entries only. The first chat row in
        // state 0 or 1, type 2 or 16384 row with a sent or delivered disposition, or call composer
        // or post call row in a listed state sets lastDeliveredIndex once; the first chat row in
        // state 2 or row with a displayed disposition sets lastDisplayedIndex and ends the walk,
        // also becoming the delivered index if none was found below it. Example: outgoing rows at
        // 0 (state 2), 1 (state 1) and 2 (state 0) give delivered 2 and displayed 0.
        boolean hasFoundDelivery = false;

        for (int i = entries.size() - 1; i >= 0; i--) {
            final MessageItem2 item2 = entries.get(i);
            if (item2 != null && item2.getEntry() != null) {
                final HistoryEntry entry = item2.getEntry();
                if (!HistoryEntryUtils.isIncoming(entry)) {
                    switch (entry.getHistoryId().getEntryType()) {
                        case 1:
                            MessageItem msg;
                            // A MessageItem is built around the chat data only to read its state;
                            // group chat rows carry GroupChatMessage data, one-to-one rows
                            // ChatMessage.
                            if (!entry.isGC()) {
                                final ChatMessage chatMessage = (ChatMessage) ((HistoryEntryData) entry).getData();
                                msg = new MessageItem(chatMessage);
                            } else {
                                final GroupChatMessage gcMessage = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                                msg = new MessageItem(gcMessage);
                            }
                            if (msg.getState() == 0 || msg.getState() == 1) {
                                if (!hasFoundDelivery) {
                                    lastDeliveredIndex = i;
                                    Logger.debug(TAG, "lastDelivered=" + i);
                                    hasFoundDelivery = true;
                                }
                            } else if (msg.getState() == 2) {
                                lastDisplayedIndex = i;

                                Logger.debug(TAG, "lastDisplayed=" + i);
                                if (!hasFoundDelivery) {
                                    lastDeliveredIndex = i;
                                    Logger.debug(TAG, "lastDelivered=" + i);
                                }

                                return;
                            }
                            break;
                        case 2:
                        case 16384:
                            final FileTransferInfo fileTransferInfo = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                            // Once a delivered row is known, a later sent or delivered disposition
                            // falls through to the displayed test and is otherwise ignored.
                            if (!hasFoundDelivery && (fileTransferInfo.getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_SENT || fileTransferInfo.getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED)) {
                                lastDeliveredIndex = i;
                                Logger.debug(TAG, "lastDelivered=" + i);
                                hasFoundDelivery = true;
                            } else if (fileTransferInfo.getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_DISPLAYED) {
                                lastDisplayedIndex = i;

                                Logger.debug(TAG, "lastDisplayed=" + i);
                                if (!hasFoundDelivery) {
                                    lastDeliveredIndex = i;
                                    Logger.debug(TAG, "lastDelivered=" + i);
                                }
                                return;
                            }
                            break;
                        case 65536:
                            // Call composer and post call rows can only set the delivered index,
                            // so the walk carries on past them looking for a displayed row.
                            final EnrichedCallingCallComposer cc = (EnrichedCallingCallComposer) ((HistoryEntryData) entry).getData();
                            if (!hasFoundDelivery && (cc.getState() == EnrichedCallingCallComposer.State.STATE_READY || cc.getState() == EnrichedCallingCallComposer.State.STATE_RECEIVED || cc.getState() == EnrichedCallingCallComposer.State.STATE_SENT)) {
                                lastDeliveredIndex = i;
                                Logger.debug(TAG, "lastDelivered=" + i);
                                hasFoundDelivery = true;
                            }
                            break;
                        case 131072:
                            final EnrichedCallingPostCall post = (EnrichedCallingPostCall) ((HistoryEntryData) entry).getData();
                            if (!hasFoundDelivery && (post.getState() == EnrichedCallingPostCall.State.STATE_RECEIVED || post.getState() == EnrichedCallingPostCall.State.STATE_SENT)) {
                                lastDeliveredIndex = i;
                                Logger.debug(TAG, "lastDelivered=" + i);
                                hasFoundDelivery = true;
                            }
                            break;
                    }
                }
            }
        }
    }


    /**
     * Refreshes message delivery indices
     */
    private void refreshReceiptFlags() {
        // Old positions are cleared first, then the indices are recomputed and set; the size
        // checks skip a position the list has shrunk below, and an empty list is left untouched.
        // As notifyDataSetChanged calls this, each refresh costs one backward walk over entries.
        if (!entries.isEmpty()) {
            if (entries.size() > lastDeliveredIndex) {
                entries.get(lastDeliveredIndex).setIsLastDeliveredMessage(false);
            }
            if (entries.size() > lastDisplayedIndex) {
                entries.get(lastDisplayedIndex).setIsLastDisplayedMessage(false);
            }
            updateDeliveryIndices();
            if (entries.size() > lastDeliveredIndex) {
                entries.get(lastDeliveredIndex).setIsLastDeliveredMessage(true);
            }
            if (entries.size() > lastDisplayedIndex) {
                entries.get(lastDisplayedIndex).setIsLastDisplayedMessage(true);
            }
        }
    }

    /**
     * Adds a "Load More" button as the first item of the conversation
     */
    public void addLoadMore() {
        // Posted to the UI thread; the row goes to position 0, above any chatbot info header or
        // separator already listed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                entries.add(0, new LoadMoreItem(activity, conversation));
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Get messages count
     *
     * @return Number of messages
     */
    public long getMessagesCount() {
        // Sums item.getMessagesCount() over every row rather than counting rows, so the total can
        // differ from getCount().
        long count = 0;
        synchronized (countLock) {
            for (MessageItem2 item : entries) {
                count += item.getMessagesCount();
            }
        }
        return count;
    }

    /**
     * Add date separators
     */
    public void addSeparators() {
        // Rebuilds separators on the current list in place and refreshes; unlike most mutators
        // here it is not posted to the UI thread.
        entries = addSeparators(entries);
        notifyDataSetChanged();
    }

    /**
     * Adds date separators to a list of entries
     *
     * @param items List of items
     * @return List of items containing separators
     */
    public List<MessageItem2> addSeparators(List<MessageItem2> items) {
        // All work happens only once ChatManager reports sync progress 100; before that the list
        // comes back untouched, old separators included.
        if (ChatManager.getInstance().getSyncMessagesProgress() == 100) {

            //remove all existing separators before inserting them at new positions
            List<MessageItem2> separatorsItems = new ArrayList<MessageItem2>();
            for (MessageItem2 messageItem2 : items) {
                if (messageItem2 instanceof SeparatorItem) {
                    separatorsItems.add(messageItem2);
                }
            }
            items.removeAll(separatorsItems);


            if (items.size() > 0) {
                // The search below skips rows without an entry unless they are an
                // UnreadMessagesSeparator; if nothing qualifies, firstItemPosition stays 0.
                // Example: [LoadMore, Unread, m1] gives 1.
                int firstItemPosition = 0;
                //find the first item with an entry, or the unread separator
                for (int k = 0; k < items.size(); k++) {
                    MessageItem2 tmpMessageItem = items.get(k);
                    if (tmpMessageItem.getEntry() == null || tmpMessageItem.getEntry() == null) {
                        if (!(tmpMessageItem instanceof UnreadMessagesSeparator)) {
                            continue;
                        }
                    }
                    firstItemPosition = k;
                    break;
                }
                //add a date separator before the first item
                if (firstItemPosition > 0 && !(items.get(firstItemPosition - 1) instanceof SeparatorItem) ||
                        (firstItemPosition == 0 &&
                                !(items.get(0) instanceof TypingIndicatorRenderer) && !(items.get(0) instanceof SuggestionsMessage))) {
                    // This block runs when, with Java binding && tighter than ||, the first dated
                    // row has a non-separator above it, or sits at position 0 and is neither a
                    // typing indicator nor a suggestions message.
                    final MessageItem2 firstItemEntry;
                    final Date unreadSeparatorDate;
                    firstItemEntry = items.get(firstItemPosition);

                    // A call bubble gets no separator row; it records separator type 1 on itself
                    // and takes its importance flag from a CallComposerBubble right after it.
                    if (firstItemEntry instanceof CallBubble) {
                        ((CallBubble) firstItemEntry).setSeparatorType(1);
                        if(firstItemPosition+1 < items.size()){
                        MessageItem2 nextHistoryEntry = items.get(firstItemPosition+1);
                        if(nextHistoryEntry instanceof CallComposerBubble){
                            ((CallBubble) firstItemEntry).setImportance(((EnrichedCallingCallComposer)((HistoryEntryData)nextHistoryEntry.getEntry()).getData()).isImportant());
                        }

                    }

                    } else if (firstItemEntry instanceof UnreadMessagesSeparator) {
                        // Before an unread marker the leading separator takes the date and time of
                        // the row after the marker and is inserted at the marker's position, so it
                        // sits above it; nothing is added if that row is missing or has no entry.
                        if (firstItemPosition + 1 < items.size()) {
                            MessageItem2 nextHistoryEntry = items.get(firstItemPosition + 1);
                            if (nextHistoryEntry != null && nextHistoryEntry.getEntry() != null) {
                                unreadSeparatorDate = truncateToSecond(nextHistoryEntry);
                                String formattedDate = formatSeparatorDate(nextHistoryEntry) + " - " +
                                        AppUtils.getFormattedTime(nextHistoryEntry.getEntry().getHistoryTimestamp());
                                items.add(firstItemPosition, new SeparatorItem(conversation, formattedDate,
                                        unreadSeparatorDate, false, 1));
                            }
                        }
                    } else {
                        // Otherwise the label is the separator date and time of the first dated
                        // row, and the separator goes right above it, dated to that row's
                        // timestamp truncated to the second.
                        String formattedDate = formatSeparatorDate(firstItemEntry) + " - " +
                                AppUtils.getFormattedTime(firstItemEntry.getEntry().getHistoryTimestamp());
                        unreadSeparatorDate = truncateToSecond(items.get(firstItemPosition));
                        items.add(firstItemPosition, new SeparatorItem(conversation, formattedDate,
                                unreadSeparatorDate, false, 1));
                    }
                }
            }


            //add separator between messages if needed
            MessageItem2 entryItem1, entryItem2;
            // Adjacent rows that both have entries are compared, and the bound is re-read each
            // pass so inserted separators are counted. A nonzero AppUtils.compare gives a type 1
            // separator labelled with date and time; an equal result outside AppUtils.isHourRange
            // with 300000 passed gives a type 2 separator with the time only; otherwise nothing is
            // added.
            for (int i = 0; i < items.size() - 1; i++) {
                entryItem1 = items.get(i);
                entryItem2 = items.get(i + 1);
                if (entryItem1.getEntry() != null && entryItem2.getEntry() != null) {
                    String formattedDate = "";
                    // The type stays -1 when neither test holds, and a call bubble then receives
                    // -1 as its separator type.
                    int type = -1;
                    final int compare = AppUtils.compare(entryItem1.getEntry().getHistoryTimestamp(),
                            entryItem2.getEntry().getHistoryTimestamp());
                    if (Math.abs(compare) > 0) {
                        formattedDate = formatSeparatorDate(entryItem2) + " - " +
                                AppUtils.getFormattedTime(entryItem2.getEntry().getHistoryTimestamp());
                        type = 1;
                    } else if (!AppUtils.isHourRange(entryItem1.getEntry().getHistoryTimestamp(),
                            entryItem2.getEntry().getHistoryTimestamp(), 300000L)) {
                        type = 2;
                        formattedDate = AppUtils.getFormattedTime(entryItem2.getEntry().getHistoryTimestamp());
                    }
                    // A call bubble takes the separator type on itself instead of getting a
                    // separator row, and its importance from a CallComposerBubble directly after
                    // it.
                    if (entryItem2 instanceof CallBubble) {
                        ((CallBubble) entryItem2).setSeparatorType(type);
                        if(i+2 < items.size()) {
                            MessageItem2 nextCall = items.get(i + 2);
                            if (nextCall instanceof CallComposerBubble) {
                                ((CallBubble) entryItem2).setImportance(((EnrichedCallingCallComposer) ((HistoryEntryData) nextCall.getEntry()).getData()).isImportant());
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(formattedDate)) {
                            items.add(i + 1, new SeparatorItem(conversation, formattedDate,
                                    truncateToSecond(entryItem2), entryItem1.getIsOnCall() && entryItem2.getIsOnCall(), type));
                            // After inserting at i + 1 the new separator is skipped, so the next
                            // pass pairs entryItem2, now at i + 2, with the row after it. The
                            // separator is marked on-call only when both neighbours are.
                            i++;
                        }
                    }
                }
            }

        }
        return items;

    }

    /**
     * Remove a separator from an item
     *
     * @param messageItem Message item that will have separator removed
     */
    public void removeSeparator(MessageItem2 messageItem) {
        // indexOf matches by equals, and only a SeparatorItem found past position 0 is removed.
        int position = entries.indexOf(messageItem);
        if (position > 0) {
            MessageItem2 messageItem2 = entries.get(position);
            if (messageItem2 instanceof SeparatorItem) {
                MessageItem2 previousItem = entries.get(position - 1);
                MessageItem2 nextItem = entries.get(position + 1);
                if (previousItem instanceof SeparatorItem && nextItem instanceof SeparatorItem) {
                    entries.remove(position - 1);
                }
                entries.remove(position);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Truncates a sent date to the second
     *
     * @param entryItem2 Entry item to be truncated
     * @return Truncated date
     */
    private Date truncateToSecond(MessageItem2 entryItem2) {
        // The timestamp is copied into a new Date so the entry's own timestamp object is left
        // unchanged.
        Date truncatedDate = new Date(entryItem2.getEntry().getHistoryTimestamp().getTime());
        // Java's % keeps the sign of the dividend, so negative times get 1000 added to round down
        // rather than towards zero. Example: 1234567 gives millis 567 and 1234000; -1500 gives
        // -500, then 500, and -2000.
        int millis = (int) (truncatedDate.getTime() % 1000);
        if (millis < 0) {
            millis += 1000;
        }
        truncatedDate.setTime(truncatedDate.getTime() - millis);
        return truncatedDate;
    }

    /**
     * Formats the date that will be used on the separator
     *
     * @param entryItem2 Entry item2 to compute the timestamp
     * @return Formatted date
     */
    private String formatSeparatorDate(MessageItem2 entryItem2) {
        // The row must have an entry; the activity serves as the context for formatting.
        return AppUtils.getFormattedDateForSeparators(activity, entryItem2.getEntry().getHistoryTimestamp());
    }


    /**
     * Update or add a group chat message entry
     *
     * @param message GroupChatMessage
     * @param scroll  Flag to indicate if conversation should be smartly scrolled
     */
    public void updateOrAddGroupChatMessage(final GroupChatMessage message, final boolean scroll) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only group chat messages that already have a type 1 row are handled here: the
                // new data is wrapped with that row's entry as header and sent through
                // upsertGroupChatMessage with the caller's scroll flag. A message with no listed
                // row is not added by this method.
                final MessageLookup info = findMessage(message.getId(), 1);
                if (info.isValid()) {
                    upsertGroupChatMessage(new HistoryEntryData(entries.get(info.getEntryIndex()).getEntry(), message), scroll, true);
                }
            }
        });
    }


    /**
     * Update or add a group chat message entry
     *
     * @param entry           History entry with a group chat message
     * @param scrollsmartly   Flag to indicate if conversation should be smartly scrolled
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    private void upsertGroupChatMessage(final HistoryEntry entry, final boolean scrollsmartly,
                                        final boolean isForwardOrSend) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Listed entries are updated in place through setMessage. New ones are placed by a
                // scan from the top that stops at the first row whose compareTo against the entry
                // is zero or negative, or at a SeparatorItem dated after the entry.
                final MessageLookup messageLookup = findMessage(entry.getHistoryId().getEntryId(),
                        1);
                Logger.debug(TAG, "updateOrAddGroupChatMessage info=" + messageLookup);
                if (!messageLookup.isValid()) {

                    //find the correct position
                    int position = getCount();
                    for (int p = 0; p < getCount(); p++) {
                        final MessageItem2 tmpItem = getItem(p);
                        if (tmpItem.getEntry() != null) {
                            final int compare = tmpItem.compareTo(entry);
                            if (compare == 0 || compare < 0) {
                                position = p;
                                break;
                            }
                        } else if (tmpItem instanceof SeparatorItem) {
                            if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp()) &&
                                    entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())
                                    || entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                                position = p;
                                break;
                            }
                        }
                    }
                    // When the scan stops nowhere the entry goes to getCount() - 1, just above the
                    // current last row; on an empty list that is -1, which insertEntryAt maps to
                    // position 0 after adding its placeholder row.
                    insertEntryAt(MessageEntryFactory.createMessageEntry(activity, conversation, entry),
                            position == getCount() ? position - 1 : position, isForwardOrSend);
                    if (scrollsmartly) {
                        // Scrolling follows inserts only, not in-place updates.
                        conversation.scrollConversation(1, true);
                    }
                } else {
                    entries.get(messageLookup.getEntryIndex()).setMessage(entry);
                    notifyDataSetChanged();
                }
            }
        });

    }


    /**
     * Add a Group Chat Participant Event History entry
     *
     * @param entry History entry with Group Chat Participant Event
     */
    public void addGroupChatParticipantEvent(final HistoryEntry entry) {
        // isForwardOrSend is passed as true, so separators are rebuilt after the event is
        // inserted.
        insertParticipantEvent(entry, true);
    }

    /**
     * Participant events are only inserted, never matched against a listed row, and they are not
     * buffered while history loads.
     */
    private void insertParticipantEvent(final HistoryEntry entry, final boolean isForwardOrSend) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scan runs from the bottom and stops at the first row whose compareTo is zero
                // or positive, or at a SeparatorItem the entry is dated after; the event goes
                // right below that row. If nothing stops it, position stays -1 and the event goes
                // to 0. Example: in [S, m1, m2, T], if m2 compares positive, position is 2 and the
                // event is inserted at 3.
                int position = -1;
                for (int p = getCount() - 1; p >= 0; p--) {
                    final MessageItem2 tmpItem = getItem(p);
                    if (tmpItem.getEntry() != null) {
                        final int compare = tmpItem.compareTo(entry);
                        if (compare == 0 || compare > 0) {
                            position = p;
                            break;
                        }
                    } else if (tmpItem instanceof SeparatorItem) {
                        if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp()) &&
                                entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                            position = p;
                            break;
                        } else if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp())) {
                            position = p;
                            break;
                        }
                    }
                }
                insertEntryAt(MessageEntryFactory.createMessageEntry(activity, conversation, entry), position + 1, isForwardOrSend);
            }
        });
    }

    /**
     * Update or add a file transfer entry
     *
     * @param fileTransferInfo File transfer info object
     * @param scroll           Flag to indicate if conversation should be smartly scrolled
     */
    public void updateOrAddFileTransfer(final FileTransferInfo fileTransferInfo, final boolean scroll) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A listed file transfer keeps its entry; a new one gets its own, and is inserted.
                MessageLookup info = findMessage(fileTransferInfo.getId(), 2);
                // A new header is built from the transfer's peer, a HistoryID of type 2 with its
                // id, its history order as a string and its timestamp.
                HistoryEntry header = info.isValid() ? entries.get(info.getEntryIndex()).getEntry()
                        : new HistoryEntryData(fileTransferInfo.getPeer(), new HistoryID(2, fileTransferInfo.getId()), false,
                        String.valueOf(fileTransferInfo.getHistoryOrder()), fileTransferInfo.getHistoryTimestamp());
                // isForwardOrSend is passed as true, so inserting a new transfer also rebuilds
                // every separator.
                upsertFileTransfer(new HistoryEntryData(header, fileTransferInfo), scroll, true);
            }
        });
    }

    /**
     * Adds or updates a file transfer item
     *
     * @param entry           FT History entry with a file transfer
     * @param scrollsmartly   Flag to indicate if conversation should be smartly scrolled
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    private void upsertFileTransfer(final HistoryEntry entry, final boolean scrollsmartly,
                                    final boolean isForwardOrSend) {
        // Nothing happens when activity is null.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While the fragment loads its history, incoming entries are only buffered in
                    // conversation.pendingMessages under bufferLock. The adapter list is not touched.
                    if (conversation.loadingHistory) {
                        synchronized (bufferLock) {
                            conversation.pendingMessages.add(entry);
                        }
                    } else {
                        MessageLookup info = findMessage(entry.getHistoryId().getEntryId(), 2);
                        Logger.debug(TAG, "updateOrAddFileTransfer info=" + info);
                        // Each non-buffered entry is handed to conversation.addMmsCache before it
                        // is positioned.
                        conversation.addMmsCache(entry);
                        // The insert position is computed before isEntryMoved runs, because
                        // isEntryMoved compares the row's current index with it and removes the
                        // row when they differ.
                        Pair<Integer, Integer> computeInfo = computeInsertPosition(info, entry);
                        // New entries, and listed ones isEntryMoved has just removed, get a fresh
                        // item built with the forward flag and inserted at the computed index; the
                        // scroll follows even if the factory returned null.
                        if (!info.isValid() || isEntryMoved(info, entry, computeInfo)) {
                            int newIndex = computeInfo.first;
                            MessageItem2 item = MessageEntryFactory.createMessageEntry(activity, conversation, entry, isForwardOrSend);
                            if (item != null) {
                                item.setIsOnCall(isPrecededByCall(item, newIndex));
                                insertEntryAt(item, newIndex, isForwardOrSend);
                            }
                            conversation.scrollConversation(1, scrollsmartly);
                        } else {
                            // An update keeps the old row's stack mode and deletion selection and
                            // carries them onto the replacement item.
                            MessageItem2 messageItem = entries.get(info.getEntryIndex());
                            int stackMode = messageItem.getStackMode();
                            boolean isSelected = messageItem.isSelectedForDeletion();
                            // this item type is updated in place, other ones are recreated
                            if (messageItem instanceof MmsMessageItem) {
                                messageItem.setMessage(entry);
                            } else {
                                MessageItem2 newItem = MessageEntryFactory.createMessageEntry(activity, conversation, entry);
                                if (newItem != null) {
                                    // A recreated item also keeps the old row's bot entry, so
                                    // markDisplayed still reports it through the chatbot path.
                                    newItem.setBotEntry(messageItem.getBotEntry());
                                }
                                messageItem = newItem;
                            }
                            if (messageItem != null) {
                                // isPrecededByCall looks at the row above the current index, as
                                // the item stays where it is.
                                messageItem.setIsOnCall(isPrecededByCall(messageItem, info.getEntryIndex()));
                                messageItem.setStackMode(stackMode);
                                messageItem.setIsSelectedForDeletion(isSelected);
                            }
                            entries.set(info.getEntryIndex(), messageItem);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns if adding or updating an entry equals to moving the entry to a new location
     *
     * @param info      Message lookup object
     * @param entry     History entry that is changed
     * @param newIndex  Pair with new position and comparison object
     * @return True if the entry is actually a new item, False if it is an update to an existing item
     */
    private boolean isEntryMoved(MessageLookup info, HistoryEntry entry, Pair<Integer, Integer> newIndex) {
        // Only listed entries whose URI scheme is not MMS can count as moved; MMS rows are updated
        // where they stand. A row counts as moved only when its history data differs from the new
        // entry's and its current index differs from the computed one. The check has a side
        // effect: a moved row is removed and the list refreshed, so the caller must insert the
        // entry again.
        boolean couldBeMessage = info.isValid() && URI.Schema.fromString(entry.getURI().getScheme()) != URI.Schema.SCHEMA_MMS;
        if (couldBeMessage) {
            MessageItem2 existingItem = entries.get(info.getEntryIndex());
            if (existingItem != null) {
                HistoryEntry existingEntry = existingItem.getEntry();
                if ((!existingEntry.getHistoryPosition().equals(entry.getHistoryPosition()) ||
                        existingEntry.getHistoryTimestamp() != entry.getHistoryTimestamp()) &&
                        info.getEntryIndex() != newIndex.first) {
                    entries.remove(info.getEntryIndex());
                    notifyDataSetChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Computes the position where a history entry should be placed
     *
     * @param info  Message lookup object
     * @param entry History entry that will be inserted
     * @return Pair containing the position and comparison object
     */
    private Pair<Integer, Integer> computeInsertPosition(MessageLookup info, HistoryEntry entry) {
        // Walks from the bottom, skipping rows whose entry equals the given one so an entry is not
        // placed against itself. The first other row whose compareTo is zero or positive stops the
        // walk, as does a SeparatorItem the entry is dated after; a separator dated later only
        // resets the comparison to -1 and the walk goes on.
        int newIndex = 0;
        int compareValue = -1;
        for (int p = getCount() - 1; p >= 0; p--) {
            final MessageItem2 tmpItem = getItem(p);
            if (tmpItem.getEntry() != null && !tmpItem.getEntry().equals(entry)) {
                compareValue = tmpItem.compareTo(entry);
                if (compareValue == 0) {
                    newIndex = p;
                    break;
                } else if (compareValue > 0) {
                    newIndex = p;
                    break;
                }
            } else if (tmpItem instanceof SeparatorItem) {
                if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp()) &&
                        entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                    newIndex = p;
                    compareValue = 0;
                    break;
                } else if (entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                    compareValue = -1;
                } else if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp())) {
                    compareValue = 1;
                    newIndex = p;
                    break;
                }

            }
        }
        // Only a final comparison of 1 or more places the entry right below the stopping row;
        // zero, negative or a walk over no rows sends it to index 0. Example: in [S, m1, m2, T],
        // if m2 compares positive the result is (3, that value), just above T.
        if (compareValue < 1) {
            newIndex = 0;
        } else {
            newIndex = newIndex + 1;
        }
        // When the entry is already listed and equals its row, and the computed slot holds an
        // UnreadMessagesSeparator, the index steps past the marker.
        if (info.isValid()) {
            MessageItem2 existingItem = entries.get(info.getEntryIndex());
            if (existingItem != null && existingItem.getEntry() != null) {
                HistoryEntry existingEntry = existingItem.getEntry();
                if (existingEntry != null) {
                    if (newIndex < entries.size() && entries.get(newIndex) instanceof UnreadMessagesSeparator) {
                        if (existingEntry.equals(entry)) {
                            newIndex++;
                        }
                    }
                }
            }
        }
        // The second value tells updateOrAddEntry whether the entry was placed below an existing
        // row.
        return new Pair<>(newIndex, compareValue);
    }


    /**
     * Updates the file transfer progress
     *
     * @param ftId     File transfer unique ID
     * @param progress Progress that will be set in the view
     */
    public void updateFileTransferProgress(final int ftId, final int progress) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress is stored on the item, and a row currently on screen has its
                // ProgressBar set directly, without a list refresh.
                MessageLookup info = findMessage(ftId, 2);
                Logger.debug(TAG, "updateFileTransferProgress found at i=" + info.getEntryIndex() + ";j=" + info.getMessageIndex() + ";valid=" + info.isValid());
                if (info.isValid()) {
                    MessageItem2 message = entries.get(info.getEntryIndex());
                    message.setFtProgress(progress);
                    // The row's data must be a FileTransferInfo, as findMessage matched type 2.
                    FileTransferInfo ftInfo = (FileTransferInfo) ((HistoryEntryData) entries.get(info.getEntryIndex()).getEntry()).getData();
                    Logger.debug(TAG, "updateFileTransferProgress progress= " + progress);
                    View listItem = conversation.getViewFromList(info.getEntryIndex());
                    if (listItem != null) {
                        ProgressBar progressBar;
                        if (MediaTypeUtils.isVCardType(ftInfo.getFileName())) {
                            progressBar = (ProgressBar) listItem.findViewById(R.id.pb_progressbar);
                        } else {
                            progressBar = (ProgressBar) listItem.findViewById(R.id.pb_progressbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }
                    }
                } else {
                    Logger.warn(TAG, "Invalid message progress update, info=" + info);
                }
            }
        });


    }


    /**
     * Updates or adds a location item
     *
     * @param location Location object
     * @param scroll   Flag to indicate if conversation should be smartly scrolled
     */
    public void updateOrAddLocation(final Location location, final boolean scroll) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A listed location keeps its entry; a new one gets its own, and is inserted.
                MessageLookup info = findMessage(location.getId(), 16384);
                HistoryEntry header = info.isValid() ? entries.get(info.getEntryIndex()).getEntry()
                        : new HistoryEntryData(location.getPeer(), new HistoryID(16384, location.getId()), false,
                        String.valueOf(location.getHistoryOrder()), location.getHistoryTimestamp());
                // Like file transfers, locations pass isForwardOrSend as true, so a new location
                // rebuilds separators.
                upsertLocation(new HistoryEntryData(header, location), scroll, true);
            }
        });
    }

    /**
     * Adds or updates a location item
     *
     * @param entry           History entry object
     * @param scrollsmartly   Flag to indicate if conversation should be smartly scrolled
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    private void upsertLocation(final HistoryEntry entry, final boolean scrollsmartly,
                                final boolean isForwardOrSend) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Buffered in conversation.pendingMessages while history loads, as in the other
                // upsert paths.
                if (conversation.loadingHistory) {
                    synchronized (bufferLock) {
                        conversation.pendingMessages.add(entry);
                    }
                } else {
                    final MessageLookup retrievedlocation = findMessage(entry.getHistoryId().getEntryId(),
                            16384);
                    Logger.debug(TAG, "updateOrAddLocation info=" + retrievedlocation);
                    // New locations use the same bottom-up scan as computeInsertPosition, except
                    // that no row is skipped for holding an equal entry; only a positive final
                    // comparison puts the location below the stopping row, anything else sends it
                    // to 0.
                    if (!retrievedlocation.isValid()) {
                        int position = 0, compareResult = -1;
                        for (int p = getCount() - 1; p >= 0; p--) {
                            final MessageItem2 tmpItem = getItem(p);
                            if (tmpItem.getEntry() != null) {
                                final int compare = tmpItem.compareTo(entry);
                                if (compare == 0 || compare > 0) {
                                    position = p;
                                    compareResult = compare;
                                    break;
                                }
                            } else if (tmpItem instanceof SeparatorItem) {
                                if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp()) &&
                                        entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                                    position = p;
                                    compareResult = 0;
                                    break;
                                } else if (entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                                    compareResult = -1;
                                } else if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp())) {
                                    position = p;
                                    compareResult = 1;
                                    break;
                                }
                            }
                        }
                        final MessageItem2 newItem = MessageEntryFactory.createMessageEntry(activity,
                                conversation, entry);
                        if (compareResult >= 1) {
                            position++;
                        } else {
                            position = 0;
                        }
                        if (newItem != null) {
                            newItem.setIsOnCall(isPrecededByCall(newItem, position));
                            insertEntryAt(newItem, position, isForwardOrSend);
                        }
                        // The scroll follows even when the factory returned no item.
                        conversation.scrollConversation(1, scrollsmartly);
                    } else {
                        // A listed location is not moved: it is rebuilt at its current index,
                        // keeping bot entry, stack mode and deletion selection, and
                        // isPrecededByCall checks the row above it.
                        MessageItem2 messageItem = entries.get(retrievedlocation.getEntryIndex());
                        int stackMode = messageItem.getStackMode();
                        boolean isSelected = messageItem.isSelectedForDeletion();
                        final MessageItem2 newItem = MessageEntryFactory.createMessageEntry(activity, conversation, entry);
                        if (newItem != null) {
                            newItem.setBotEntry(messageItem.getBotEntry());
                            newItem.setIsOnCall(isPrecededByCall(newItem, retrievedlocation.getEntryIndex()));
                            newItem.setStackMode(stackMode);
                            newItem.setIsSelectedForDeletion(isSelected);
                        }

                        entries.set(retrievedlocation.getEntryIndex(), newItem);
                        notifyDataSetChanged();
                    }
                }
            }
        });


    }


    /**
     * Updates/Adds a message to the History
     *
     * @param newMessage ChatMessage entry to be added or updated
     */
    public synchronized void updateOrAddMessage(ChatMessage newMessage) {

        // The synchronized modifier covers only posting the runnable; the body runs later on the
        // UI thread without holding the adapter's lock.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A listed message keeps its entry; a new one gets its own, and is inserted.
                MessageLookup info = findMessage(newMessage.getId(), 1);
                HistoryEntry header = info.isValid() ? entries.get(info.getEntryIndex()).getEntry()
                        : new HistoryEntryData(newMessage.getPeer(), new HistoryID(1, newMessage.getId()), false,
                        String.valueOf(newMessage.getHistoryOrder()), newMessage.getHistoryTimestamp());
                // isForwardOrSend is passed as true, so a newly inserted message rebuilds
                // separators.
                upsertMessage(new HistoryEntryData(header, newMessage), true);
            }
        });
    }

    /**
     * Inserts or updates a chat entry on the chat
     *
     * @param entry           Entry to be inserted or updated
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    private synchronized void upsertMessage(final HistoryEntry entry, final boolean isForwardOrSend) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Buffered in conversation.pendingMessages while history loads.
                if (conversation.loadingHistory) {
                    synchronized (bufferLock) {
                        conversation.pendingMessages.add(entry);
                    }
                } else {
                    MessageLookup info = findMessage(entry.getHistoryId().getEntryId(), 1);
                    Logger.debug(TAG, "updateOrAddMessage - Adding message with id: " +
                            entry.getHistoryId().getEntryId() + " | messageValid = " + info.isValid());
                    if (!info.isValid()) {
                        Logger.debug(TAG, "updateOrAddMessage - New message added with id: " +
                                entry.getHistoryId().getEntryId());
                        // A message with no type 1 row is placed by insertNewMessage.
                        insertNewMessage(entry, isForwardOrSend);
                    } else {

                        ChatMessage.State messageState;
                        if (entry.isGC()) {
                            messageState = ((GroupChatMessage) ((HistoryEntryData) entry).getData()).getState();
                        } else {
                            messageState = ((ChatMessage) ((HistoryEntryData) entry).getData()).getState();
                        }

                        // Pending and sending updates, and final states for a row that is not a
                        // pending or sending one-to-one row, take the in-place branches below,
                        // which also refresh the on-call flag.
                        if (messageState != ChatMessage.State.STATE_PENDING && messageState != ChatMessage.State.STATE_SENDING) {
                            // an existing pending or sending entry is removed and the message is inserted again
                            HistoryEntry existingEntry = entries.get(info.getEntryIndex()).getEntry();
                            // Group chat rows never take the remove path: the isGC test comes
                            // first, so the ChatMessage casts run only for one-to-one rows.
                            if (!existingEntry.isGC() && (((ChatMessage) ((HistoryEntryData) existingEntry)
                                    .getData()).getState() == ChatMessage.State.STATE_PENDING ||
                                    ((ChatMessage) ((HistoryEntryData) existingEntry).getData())
                                            .getState() == ChatMessage.State.STATE_SENDING)) {
                                entries.remove(info.getEntryIndex());

                                //remove the separator right before the removed entry as well
                                if (info.getEntryIndex() - 1 >= 0 && !entries.isEmpty() &&
                                        entries.get(info.getEntryIndex() - 1) instanceof SeparatorItem) {

                                    entries.remove(info.getEntryIndex() - 1);
                                }

                                Logger.debug(TAG, "updateOrAddMessage - New message added with id: " +
                                        entry.getHistoryId().getEntryId() + " | State.STATE_PENDING or State.STATE_SENDING");
                                insertNewMessage(entry, isForwardOrSend);
                            } else {
                                MessageItem2 item = entries.get(info.getEntryIndex());
                                if (item != null) {
                                    item.setMessage(entry);
                                    item.setIsOnCall(isPrecededByCall(item, info.getEntryIndex()));
                                }
                                ChatAdapter.this.notifyDataSetChanged();
                            }
                        } else {
                            MessageItem2 item = entries.get(info.getEntryIndex());
                            if (item != null) {
                                item.setMessage(entry);
                                item.setIsOnCall(isPrecededByCall(item, info.getEntryIndex()));
                            }
                            ChatAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Confirms if a chat message exists on chat with other state
     *
     * @param chatMessage     Chat message
     * @param existingMessage Existing entry on chat
     * @return True if it is already on the list with other state
     */
    private boolean isPendingDuplicate(final ChatMessage chatMessage, final MessageItem2 existingMessage) {
        boolean result = false;
        // Only a finished outgoing message, neither pending nor sending, can match, and only
        // against an outgoing type 1 row still pending or sending. Ids are not compared, so any
        // such row matches, and insertNewMessage then takes that row's slot.
        if (!chatMessage.getIncoming() && chatMessage.getState() != ChatMessage.State.STATE_PENDING && chatMessage.getState() !=
                ChatMessage.State.STATE_SENDING) {
            if (existingMessage.getEntry() != null) {
                HistoryEntry existingEntry = existingMessage.getEntry();
                if (existingEntry.getHistoryId().getEntryType() == 1) {
                    ChatMessage existingChatMessage = (ChatMessage) ((HistoryEntryData) existingEntry).getData();

                    if (!existingChatMessage.getIncoming() && (existingChatMessage.getState() == ChatMessage.State
                            .STATE_PENDING || existingChatMessage.getState() == ChatMessage.State.STATE_SENDING)) {
                        result = true;
                    }

                }
            }
        }
        return result;
    }


    /**
     * Inserts a new chat message at its position in the conversation
     *
     * @param entry History entry object
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    private void insertNewMessage(final HistoryEntry entry, final boolean isForwardOrSend) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //find the correct position
                int position = getCount();

                // Scans from the top and stops at the first pending duplicate, row whose compareTo
                // is zero or negative, or SeparatorItem dated after the entry. The entry's data
                // must be a ChatMessage, as it is cast on every pass.
                for (int p = 0; p < getCount(); p++) {
                    final MessageItem2 tmpItem = getItem(p);
                    final ChatMessage chatMessage = (ChatMessage) ((HistoryEntryData) entry).getData();

                    if (isPendingDuplicate(chatMessage, tmpItem)) {
                        position = p;
                        break;
                    } else if (tmpItem.getEntry() != null) {
                        final int compare = tmpItem.compareTo(entry);

                        if (compare == 0 || compare < 0) {
                            position = p;
                            break;
                        }
                    } else if (tmpItem instanceof SeparatorItem) {
                        if (entry.getHistoryTimestamp().after(((SeparatorItem) tmpItem).getDateTimestamp()) &&
                                entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())
                                || entry.getHistoryTimestamp().before(((SeparatorItem) tmpItem).getDateTimestamp())) {
                            position = p;
                            break;
                        }
                    }
                }

                final MessageItem2 newItem = MessageEntryFactory.createMessageEntry(activity,
                        conversation, entry);
                // With no stop the message goes two rows above the end, above the suggestions and
                // typing indicator rows that setMessages appends. Example: 6 rows give 4; with 1
                // row the -1 becomes 0 in insertEntryAt, and with none the -2 becomes 0 after the
                // placeholder is added.
                if (position == getCount()) {
                    position -= 2;
                }
                if (newItem != null) {
                    newItem.setIsOnCall(isPrecededByCall(newItem, position));
                    insertEntryAt(newItem, position, isForwardOrSend);
                }
            }
        });
    }


    /**
     * Adds or updates a history entry to the coversation view
     *
     * @param entry           Entry to be added or updated
     * @param scrollsmartly   Flag to indicate if conversation should be smartly scrolled
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    public void updateOrAddEntry(HistoryEntry entry, boolean scrollsmartly,
                                 boolean isForwardOrSend) {
        // Routes by entry type: file transfers, one-to-one and group chat messages, and locations
        // have their own upsert paths; type 1024 is only inserted; types 256, 16, 32, 65536 and
        // 131072 share the two-argument overload. Other types are logged and dropped.
        switch (entry.getHistoryId().getEntryType()) {
            case 2:
                upsertFileTransfer(entry, scrollsmartly, isForwardOrSend);
                break;
            case 1:
                if (entry.isGC()) {
                    upsertGroupChatMessage(entry, scrollsmartly, isForwardOrSend);
                } else {
                    upsertMessage(entry, isForwardOrSend);
                }
                break;
            case 1024:
                insertParticipantEvent(entry,isForwardOrSend);
                break;
            case 16384:
                upsertLocation(entry, scrollsmartly, isForwardOrSend);
                break;
            case 256:
                updateOrAddEntry(entry, isForwardOrSend);
                break;
            case 16:
            case 32:
            case 65536:
            case 131072:
                updateOrAddEntry(entry, isForwardOrSend);
                break;
            default:
                Logger.warn(TAG, "Unsupported message type!");
                break;
        }
    }

    /**
     * Adds or updates a history entry to the coversation view
     *
     * @param entry           History entry
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    public synchronized void updateOrAddEntry(HistoryEntry entry, final boolean isForwardOrSend) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Buffered in conversation.pendingMessages while history loads.
                if (conversation.loadingHistory) {
                    synchronized (bufferLock) {
                        conversation.pendingMessages.add(entry);
                    }
                } else {
                    int entryType = entry.getHistoryId().getEntryType();
                    // The lookup uses the entry's own type, so ids are matched within that type
                    // only.
                    MessageLookup info = findMessage(entry.getHistoryId().getEntryId(), entryType);
                    Logger.debug(TAG, "updateOrAddEntry - Adding message with id: " +
                            entry.getHistoryId().getEntryId() + " | messageValid = " + info
                            .isValid() + " | type = " + entryType);

                    Pair<Integer, Integer> computeInfo = computeInsertPosition(info, entry);

                    if (!info.isValid() || isEntryMoved(info, entry, computeInfo)) {
                        Logger.debug(TAG, "updateOrAddEntry - New message added with id: " +
                                entry.getHistoryId().getEntryId() + " | type = " + entryType);
                        // The factory gets the forward flag only when the final comparison was
                        // positive, that is when the entry goes below an existing row;
                        // insertEntryAt still gets the caller's flag for rebuilding separators.
                        int comparisonObject = computeInfo.second;
                        final MessageItem2 newItem = MessageEntryFactory.createMessageEntry(
                                activity, conversation, entry, comparisonObject > 0 && isForwardOrSend);
                        int newIndex = computeInfo.first;
                        if (newItem != null) {
                            newItem.setIsOnCall(isPrecededByCall(newItem, newIndex));
                            insertEntryAt(newItem, newIndex, isForwardOrSend);
                        }
                    } else {
                        // Updates rebuild the item at its index without copying stack mode,
                        // deletion selection or bot entry from the old one.
                        final MessageItem2 newItem = MessageEntryFactory.createMessageEntry(
                                activity, conversation, entry);
                        if (newItem != null) {
                            newItem.setIsOnCall(isPrecededByCall(newItem, info.getEntryIndex()));
                        }
                        entries.set(info.getEntryIndex(), newItem);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Removes an entry from the adapter
     *
     * @param item entry that should be removed
     */
    public synchronized void removeMessageEntry(final MessageItem2 item) {
        // Runs directly on the calling thread, unlike most mutators here, and calls
        // notifyDataSetChanged itself, so it belongs on the UI thread. A null item is ignored.
        if (item == null) {
            return;
        }

        // look for the item within the adapter list
        int index = -1;
        // Rows with entries are matched by equals from the bottom when the item has an entry;
        // indexOf then covers rows without one, such as separators.
        for (int i = entries.size() - 1; i >= 0; i--) {
            final MessageItem2 messageItem2 = entries.get(i);
            if (messageItem2 != null && messageItem2.getEntry() != null && item.getEntry() != null
                    && messageItem2.equals(item)) {
                index = i;
                break;
            }
        }

        // fall back to the passed instance reference
        if (index == -1) {
            index = entries.indexOf(item);
        }

        // item not present within the adapter list
        if (index == -1) {
            // An item not in the list still triggers a refresh.
            notifyDataSetChanged();
            return;
        }

        // Stack modes follow updateStacking: 1 links a row to the one above, 2 to the one below, 3
        // to both. Removing a row linked downwards cuts the lower neighbour's upward link (3 to 2,
        // 1 to 0); removing one linked upwards cuts the upper neighbour's downward link (3 to 1, 2
        // to 0).
        if (item.getStackMode() == 2) {
            MessageItem2 bottomItem = getItem(index + 1);
            if (bottomItem.getStackMode() == 3) {
                bottomItem.setStackMode(2);
            } else if (bottomItem.getStackMode() == 1) {
                bottomItem.setStackMode(0);
            }
        } else if (item.getStackMode() == 1) {
            MessageItem2 topItem = getItem(index - 1);
            if (topItem.getStackMode() == 3) {
                topItem.setStackMode(1);
            } else if (topItem.getStackMode() == 2) {
                topItem.setStackMode(0);
            }
        }
        //need to check if there are separators to be removed
        if (index > 0 && entries.get(index - 1) instanceof SeparatorItem && index +1 < entries.size() &&
                (entries.get(index + 1) instanceof SeparatorItem || entries.get(index + 1) instanceof
                        TypingIndicatorRenderer ||  entries.get(index + 1) instanceof CallBubble || entries.get(index + 1) instanceof SuggestionsMessage)) {
                // This branch runs when the removed row is the only thing under a separator, with
                // another separator, a typing indicator, a call bubble or a suggestions message
                // below it, so the separator above goes too. If that separator has type 1 and a
                // type 2 separator follows, the follower becomes type 1 and is relabelled with the
                // date and time of the row below it; a call bubble below is promoted from 2 to 1
                // the same way.
                if(((SeparatorItem) entries.get(index - 1)).getSeparatorType() == 1) {
                    MessageItem2 messageItem2 = entries.get(index + 1);
                    if (messageItem2 instanceof SeparatorItem && ((SeparatorItem) messageItem2).getSeparatorType() == 2 && index + 2 < entries.size()) {
                        MessageItem2 tempNextMsg = entries.get(index + 2);
                        if (tempNextMsg.getEntry() != null) {
                            ((SeparatorItem) messageItem2).setSeparatorType(1);
                            ((SeparatorItem) messageItem2).setTimestamp(formatSeparatorDate(tempNextMsg) + " - " +
                                    AppUtils.getFormattedTime(tempNextMsg.getEntry().getHistoryTimestamp()));
                        }
                    } else if (messageItem2 instanceof CallBubble) {
                        if (((CallBubble) messageItem2).getSeparatorType() == 2) {
                            ((CallBubble) messageItem2).setSeparatorType(1);
                        }
                    }
                }
                // Removing index first keeps index - 1 valid for the second removal. An unread
                // marker that then sits right above is removed too, and conversation.chatLoaded is
                // reset.
                entries.remove(index);
                entries.remove(index - 1);
                if (index - 1 > 0) {
                    if (entries.get(index - 2) instanceof UnreadMessagesSeparator) {
                        entries.remove(index - 2);
                        conversation.chatLoaded = false;
                    }
                }
            } else if (index > 0 && entries.get(index - 1) instanceof UnreadMessagesSeparator && index+1 < entries.size() && (entries.get(index+1) instanceof TypingIndicatorRenderer || entries.get(index+1) instanceof SuggestionsMessage)) {
                //remove the unread separator
                entries.remove(index);
                entries.remove(index -1);
                // Here too removing the unread marker resets chatLoaded, and a separator above the
                // marker is removed as well.
                conversation.chatLoaded = false;
                if (index -1 >0 && entries.get(index -2) instanceof SeparatorItem)
                    { entries.remove(index -2);}
            } else if( index > 0 && entries.get(index-1) instanceof CallBubble && index+1 < entries.size() && entries.get(index + 1) instanceof CallBubble && ((CallBubble) entries.get(index + 1)).isCallEnd()){
                // A row between two call bubbles, the lower one ending the call, is removed with
                // both bubbles, highest index first so the lower indices stay valid.
                entries.remove(index + 1);
                entries.remove(index);
                entries.remove(index - 1);
            } else {
                // Any other row is removed alone, leaving its neighbours and separators in place.
                entries.remove(index);
            }
        notifyDataSetChanged();
    }


    /**
     * Removes an entry from the adapter
     *
     * @param entry History entry that should be removed
     */
    public synchronized void removeEntry(final HistoryEntry entry) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matched by id and type; only a row with an entry is removed, without the
                // separator or stacking cleanup removeMessageEntry does, and the list is refreshed
                // even when nothing matched.
                MessageLookup info = findMessage(entry.getHistoryId().getEntryId(), entry.getHistoryId()
                        .getEntryType());
                if (info.isValid() && entries.get(info.getEntryIndex()).getEntry() != null) {
                    entries.remove(info.getEntryIndex());
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes an entry from the adapter
     *
     * @param id        History entry ID that should be removed
     * @param entryType History entry type
     */
    public synchronized void removeEntry(final int id, final int entryType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as the HistoryEntry overload, from a bare id and type.
                MessageLookup info = findMessage(id, entryType);
                if (info.isValid() && entries.get(info.getEntryIndex()).getEntry() != null) {
                    entries.remove(info.getEntryIndex());
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Confirms if there is an entry in the same call as the entry at the index specified
     *
     * @param entryItemToCheck MessageItem2 object to check
     * @param index            Index of the entry item to check
     * @return True if the entry is in the same call as the entry at the index, False otherwise
     */
    private boolean isPrecededByCall(MessageItem2 entryItemToCheck, int index) {
        boolean result = false;
        // An item already on a call stays so. Otherwise the row at index - 1, which sits above the
        // item once it is placed, decides: as && binds tighter than ||, it counts if its entry has
        // type 16 or it is itself on a call, so the flag passes down a run of rows. Index 0 and
        // indices at or past the end give false.
        if (entryItemToCheck != null && entryItemToCheck.getIsOnCall()) {
            result = true;
        } else {
            if (index > 0 && index < entries.size()) {
                MessageItem2 itemBeforeChecked = entries.get(index - 1);
                result = itemBeforeChecked.getEntry() != null &&
                        itemBeforeChecked.getEntry() != null &&
                        itemBeforeChecked.getEntry().getHistoryId().getEntryType() == 16 ||
                        itemBeforeChecked.getIsOnCall();
            }
        }
        return result;
    }

    /**
     * Inserts an entry item at index specified
     *
     * @param item  MessageItem2 object
     * @param index Position where the item will be inserted
     * @param isForwardOrSend flag to share if the entry is a forward or send message
     */
    private void insertEntryAt(final MessageItem2 item, final int index,
                               final boolean isForwardOrSend) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty list first gets a row built by the factory with a null entry.
                if (getCount() == 0) {
                    entries.add(MessageEntryFactory.createMessageEntry(activity, conversation, null));
                }
                int value = index;

                // Negative indices mean just above the last row; indices past the end are logged
                // and the item is dropped, though separators and the refresh still run. Example:
                // with 4 rows, -2 becomes 3 and 6 becomes -1.
                if (index < 0) {
                    value = getCount() - 1;
                } else if (index > getCount()) {
                    Logger.warn(TAG, "Message index out of bound index=" + index + ";count=" + getCount());
                    value = -1;
                }
                // A ChatbotInfoItem at the top stays first: an insert at 0 moves to 1.
                if (value == 0 && getItem(0) instanceof ChatbotInfoItem) {
                    Logger.warn(TAG, "Trying to add message before chatbot info");
                    value++;
                }
                if (value != -1) {
                    // Stacking is worked out before the add, while index - 1 and index still hold
                    // the rows that become the new item's upper and lower neighbours.
                    updateStacking(item, value);
                    entries.add(value, item);
                }
                // Forwarded or sent entries trigger a separator rebuild over the whole list.
                if (isForwardOrSend) {
                    entries = addSeparators(entries);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Updates the stacking for a specific entry item
     *
     * @param item    MessageItem2 to be updated
     * @param index   Position where a message was inserted
     */
    private void updateStacking(MessageItem2 item, int index) {
        // Delete mode and lists of two rows or fewer leave stack modes alone. The new item links
        // up if conversation.isTopStacked accepts the row above and down if isBottomStacked
        // accepts the row below, both with 300000 passed; it gets 3, 1 or 2, and each linked
        // neighbour gains the matching link (0 to 2 or 1 to 3 above, 0 to 1 or 2 to 3 below).
        if (!conversation.isInDeleteMode()) {
            int countTotal = getCount();
            if (countTotal > 2) {
                boolean newItemIsIncoming = HistoryEntryUtils.isIncoming(item.getEntry());
                MessageItem2 topItem = index == 0 ? null : getItem(index - 1);
                MessageItem2 bottomItem = getItem(index);
                boolean isTopStacked = false, isBottomStacked = false;
                if (topItem != null && topItem.getEntry() != null) {
                    isTopStacked = conversation.isTopStacked(item, topItem, 300000);
                }
                if (bottomItem != null && bottomItem.getEntry() != null) {
                    isBottomStacked = conversation.isBottomStacked(item, bottomItem, 300000);
                }
                if (isTopStacked && isBottomStacked) {
                    item.setStackMode(3);
                    if (topItem.getStackMode() == 1) {
                        topItem.setStackMode(3);
                    } else if (topItem.getStackMode() == 0) {
                        topItem.setStackMode(2);
                    }
                    if (bottomItem.getStackMode() == 2) {
                        bottomItem.setStackMode(3);
                    } else if (bottomItem.getStackMode() == 0) {
                        bottomItem.setStackMode(1);
                    }
                } else if (isTopStacked) {
                    item.setStackMode(1);
                    if (topItem.getStackMode() == 1) {
                        topItem.setStackMode(3);
                    } else if (topItem.getStackMode() == 0) {
                        topItem.setStackMode(2);
                    }
                } else if (isBottomStacked) {
                    item.setStackMode(2);
                    if (bottomItem.getStackMode() == 2) {
                        bottomItem.setStackMode(3);
                    } else if (bottomItem.getStackMode() == 0) {
                        bottomItem.setStackMode(1);
                    }
                }
            }
        }
    }

    /**
     * Looks for an entry with specific ID on the messages list
     *
     * @param id   History entry ID
     * @param type History entry type
     * @return Lookup with the entry position, invalid if it is not found
     */
    protected MessageLookup findMessage(int id, int type) {
        // Searches from the bottom, so the newest match wins; a hit has message index 0 and a miss
        // gives (-1, -1), which isValid rejects.
        for (int i = getCount() - 1; i >= 0; i--) {
            HistoryEntry entry = entries.get(i).getEntry();
            if (entry != null && entry.getHistoryId().getEntryId() == id && entry.getHistoryId()
                    .getEntryType() == type) {
                return new MessageLookup(i, 0);
            }
        }
        return new MessageLookup(-1, -1);
    }

    /**
     * Returns the timestamp from the most recent incoming SMS/MMS before a message with given index
     *
     * @param index Index of the message after the SMS
     * @return Timestamp of last SMS, null, if no SMS is found
     */
    public Date getLastIncomingSmsTimestamp(int index) {

        // move up in the history until an incoming SMS/MMS is found
        for (int k = index; k >= 0; k--) {

            // Walks up from index itself, looking only at SmsMessageItem rows and passing over the
            // rest; index must be below getCount(), as it is not clamped here.
            final MessageItem2 item = entries.get(k);

            if (item instanceof SmsMessageItem) {
                // can only consider incoming SMS/MMS
                final HistoryEntry entry = item.getEntry();
                if (!HistoryEntryUtils.isIncoming(entry)) {
                    // stop at the first outgoing one
                    break;
                }
                // An incoming row returns its timestamp when it is an XMS chat or group chat
                // message, a post call entry whose peer has an SMS scheme, or an XMS file
                // transfer; any other incoming row is passed over.
                if (entry.getHistoryId().getEntryType() == 1) {
                    if (entry.isGC()) {
                        final GroupChatMessage gcMessage = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                        if (gcMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
                            return gcMessage.getTimestamp();
                        }
                    } else {
                        final ChatMessage chatMessage = (ChatMessage) ((HistoryEntryData) entry).getData();
                        if (chatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
                            return chatMessage.getTimestamp();
                        }
                    }
                }
                if (entry.getHistoryId().getEntryType() == 131072) {
                    final EnrichedCallingPostCall postCallInfo = (EnrichedCallingPostCall) ((HistoryEntryData) entry).getData();
                    if (URI.Schema.fromString(postCallInfo.getPeer().getScheme()) == URI.Schema.SCHEMA_SMS) {
                        return postCallInfo.getTimestamp();
                    }
                } else if (entry.getHistoryId().getEntryType() == 2) {
                    final FileTransferInfo ftInfo = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                    if (ftInfo.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
                        return ftInfo.getTimestamp();
                    }
                }
            }
        }

        // no SMS found
        return null;
    }

    /**
     * Sets the first item top margin
     *
     * @param condition True if the first item top margin should be a top margin
     */
    public void setFirstItemTopMargin(boolean condition) {
        this.firstItemTopMargin = condition;
    }

    @Override
    public int getViewTypeCount() {
        // Every item's getViewType must fall in 0 to this count minus 1, as ListView requires of
        // adapters.
        return MessageEntryFactory.getMessageTypesCount();
    }

    @Override
    public int getItemViewType(int position) {
        final MessageItem2 item = getItem(position);
        // -1 is Android's ignore view type, so the view built for a missing row is not recycled.
        int viewType = -1;
        if (item != null) {
            viewType = item.getViewType();
        }
        return viewType;
    }

    @Override
    public void notifyDataSetChanged() {
        // Receipt flags are recomputed before observers are told, so rows rebuilt by the refresh
        // already see the new markers.
        refreshReceiptFlags();
        super.notifyDataSetChanged();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // DataSetObservable throws on a null observer, so null is ignored here.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public List<MessageItem2> getConversationMessages() {
        // The live list, not a copy: callers that change it must call notifyDataSetChanged
        // themselves, and a later setMessages may replace it.
        return entries;
    }

    public MessageItem2 getLastEntry() {
        // Trailing typing indicator and suggestions rows are skipped; the result may still be a
        // separator or other helper row, and null comes back when nothing else is listed.
        for (int index = getCount() - 1; index >= 0; index--) {
            MessageItem2 messageItem = entries.get(index);
            if (!(messageItem instanceof TypingIndicatorRenderer) && !(messageItem instanceof
                    SuggestionsMessage)) {
                return messageItem;
            }
        }
        return null;
    }

    public void removeChatbotInfoHeader() {
        // Removes matching rows without refreshing, so the caller has to call
        // notifyDataSetChanged.
        for (int i = 0; i < entries.size(); i++) {
            MessageItem2 item = entries.get(i);
            if (item instanceof ChatbotInfoItem) {
                entries.remove(i);
            }
        }
    }

    /**
     * Result of findMessage: entryIndex is the row position and messageIndex is 0 for a hit; both
     * are -1 for a miss.
     */
    protected class MessageLookup {

        private int entryIndex;
        private int messageIndex;

        public MessageLookup(int entryIndex, int messageIndex) {
            this.entryIndex = entryIndex;
            this.messageIndex = messageIndex;
        }

        public int getEntryIndex() {
            return entryIndex;
        }

        public int getMessageIndex() {
            return messageIndex;
        }

        public boolean isValid() {
            return entryIndex != -1 && messageIndex != -1;
        }

        @Override
        public String toString() {
            // Printed in debug logs as entryIndex;messageIndex.
            return entryIndex + ";" + messageIndex;
        }
    }

    /**
     * Empties the conversation.
     */
    public void clear() {
        // The items leave the list for good, so they release what they hold (a row may have no
        // item, as getItemViewType allows).
        for (MessageItem2 entry : entries) {
            if (entry != null) {
                entry.release();
            }
        }
        // The receipt refresh inside notifyDataSetChanged then does nothing, as the list is empty.
        entries.clear();
        notifyDataSetChanged();
    }

    /**
     * The last incoming SMS at or before a position, or null when an outgoing message or the
     * start of the conversation comes first.
     */
    public ChatMessage getLastIncomingSms(int index) {
        // The start is clamped to the last row, so an index past the end is allowed and an empty
        // list returns null at once. Rows without an entry, non-chat rows and group chat rows are
        // skipped; the first outgoing one-to-one chat row ends the search and the first incoming
        // XMS one is returned. Unlike getLastIncomingSmsTimestamp it does not require
        // SmsMessageItem rows.
        for (int k = Math.min(index, entries.size() - 1); k >= 0; k--) {
            final HistoryEntry entry = entries.get(k).getEntry();
            if (entry == null || entry.getHistoryId().getEntryType() != 1 || entry.isGC()) {
                continue;
            }
            if (!HistoryEntryUtils.isIncoming(entry)) {
                break;
            }
            final ChatMessage chatMessage = (ChatMessage) ((HistoryEntryData) entry).getData();
            if (chatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
                return chatMessage;
            }
        }
        return null;
    }
}
