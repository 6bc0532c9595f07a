package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.ChatListEntry.EntryViewHolder;
import com.calmetra.wmc.chatlist.GroupChatListEntry;
import com.calmetra.wmc.chatlist.RecentChatItem;
import com.calmetra.wmc.chatlist.RecentEntryBuilder;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.chatlist.RecentLoadMoreItem;
import com.calmetra.wmc.chatlist.RecentLocationItem;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backs the chat list RecyclerView. Rows follow the natural ordering of ChatListEntry, and the
 * peer URI identifies a row: lookups, moves and deletes all find the first entry whose peer equals
 * the given URI.
 */
public class ChatListAdapter extends RecyclerView.Adapter<EntryViewHolder> {

    /**
     * Static, so one lock is shared by every adapter instance. It guards the counting pass and the
     * copy, sort and refill sequences; the other mutators do not take it.
     */
    private static final Object LOCK = new Object();

    private Activity activity;
    private ChatListFragment chatListFragment;
    private RecentEntryClickListener clickListener;
    private RecyclerView recyclerView;

    private final LayoutInflater layoutInflater;
    private List<ChatListEntry> entries;

    /**
     * Chat list adapter constructor
     *
     * @param activity activity instance
     * @param recyclerView recycler view
     */
    public ChatListAdapter(final Activity activity, final RecyclerView recyclerView) {
        // A copy-on-write list lets peer lookups iterate while another write happens without a
        // ConcurrentModificationException. Each write copies the backing array.
        entries = new CopyOnWriteArrayList<>();
        this.activity = activity;
        this.recyclerView = recyclerView;
        layoutInflater = LayoutInflater.from(this.activity);
    }

    /**
     * Create and populate the list of recents
     *
     * @param data the history entries available
     * @return a populated list of recents
     */
    public static List<ChatListEntry> createRecents(List<HistoryChatListEntry> data, final Activity activity,
                                                    final String searchText) {
        // Keeps the input order with no sorting. Entries the builder returns null for are dropped,
        // so an empty or fully rejected input gives an empty list.
        List<ChatListEntry> items = new CopyOnWriteArrayList<>();

        for (HistoryChatListEntry entry : data) {
            ChatListEntry recentEntry = RecentEntryBuilder.createRecentEntry(entry, activity, searchText);
            if (recentEntry != null) {
                items.add(recentEntry);
            }
        }

        return items;
    }

    /**
     * Set chat list fragment instance as a field of the chat list adapter
     *
     * @param chatListFragment chat list fragment instance
     */
    public void setChatListFragment(ChatListFragment chatListFragment) {
        this.chatListFragment = chatListFragment;
    }

    /**
     * Set entry click listener
     *
     * @param clickListener click listener
     */
    public void setOnItemClickListener(RecentEntryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public EntryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        EntryViewHolder holder;
        // View type mapping: 0 is a chat row, 4 a location row, 3 and 5 group rows, 6 the load
        // more row. Any other value gets a bare View, so an unknown type does not crash inflation.
        switch (viewType) {
            case 0:
                holder = RecentChatItem.getViewHolder(parent, viewType, layoutInflater, activity,
                        chatListFragment, this);
                break;
            case 4:
                holder = RecentLocationItem.getViewHolder(parent, viewType, layoutInflater, activity,
                        chatListFragment, this);
                break;
            case 3:
            case 5:
                holder = GroupChatListEntry.getViewHolder(parent, viewType, layoutInflater);
                break;
            case 6:
                holder = RecentLoadMoreItem.getViewHolder(parent, layoutInflater);
                break;
            default:
                holder = new EntryViewHolder(new View(activity));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final EntryViewHolder holder, final int position) {
        if (holder != null) {
            final ChatListEntry entry = entries.get(position);

            // Listeners are reassigned on every bind so a recycled row reports the entry now bound
            // to it. They capture the entry object itself, not the position.
            if (holder.rowWrapper != null && clickListener != null) {
                holder.rowWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onClickListener(entry);
                    }
                });

                holder.rowWrapper.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        clickListener.onLongClickListener(v, entry);
                        // Returning true consumes the long press, so a plain click is not also
                        // delivered.
                        return true;
                    }
                });
            }

            entry.onBindViewHolder(holder, layoutInflater, activity, chatListFragment, this,
                    position);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final ChatListEntry entry = getItem(position);
        // A position past the end reports type 0, the plain chat row.
        return entry != null ? entry.getViewType() : 0;
    }

    /**
     * Get total number of items, excluding "Load more" item
     *
     * @return number of entries in list, excluding if needed the "Load more" item
     */
    public int getItemCountNoLoadMore() {
        int count = 0;

        synchronized (LOCK) {
            if (entries != null) {
                for (ChatListEntry entry : entries) {
                    if (!(entry instanceof RecentLoadMoreItem)) {
                        count++;
                    }
                }
            }

            return count;
        }
    }

    /**
     * Retrieve entry at specified position
     *
     * @param position position
     * @return the chat list entry, null if not found
     */
    public ChatListEntry getItem(final int position) {
        // Positions at or beyond the current size give null instead of throwing.
        return position < entries.size() ? entries.get(position) : null;
    }

    /**
     * Set new list of entries, overwriting the previous list
     *
     * @param entries the new list of entries
     */
    public void setEntries(final List<ChatListEntry> entries) {
        // Keeps the caller's list reference rather than a copy. Later adds and removes go into
        // that list, and its type decides how it behaves under concurrent use.
        this.entries = entries;
        ChatUtils.checkDistinctConversationsWithSameContact(this.entries);
        notifyDataSetChanged();
    }

    /**
     * Retrieve the current list of entries
     *
     * @return The list of entries
     */
    public List<ChatListEntry> getItems() {
        return entries;
    }

    /**
     * Add an entry to the list
     *
     * @param entry The entry information
     */
    private void addEntry(final ChatListEntry entry) {
        if (entry != null) {
            // The index comes from sorting a copy. With [A, B, C] and a new D sorting between A
            // and B, the copy is [A, D, B, C], so D is inserted at 1 and the rest shift down.
            final int insertIndex = findInsertPosition(entry);
            entries.add(insertIndex, entry);
            ChatUtils.checkDistinctConversationsWithSameContact(entries);

            // Only keeps the list pinned to the top when the user was already there, so a new top
            // row comes into view without moving a scrolled list.
            if (isFirstPositionVisible()) {
                recyclerView.scrollToPosition(0);
            }

            // The flag is set before the insert notification so the bind that follows sees it.
            entry.setIsMovingEntry(true);
            notifyItemInserted(insertIndex);
        }
    }

    private int findInsertPosition(ChatListEntry entry) {
        List<ChatListEntry> newArray = new ArrayList<>(entries);
        newArray.add(entry);
        Collections.sort(newArray);

        // Finds the first entry with the same peer, so an existing row for that peer that sorts
        // earlier yields that row's index.
        return indexOfPeerIn(newArray, entry.getPeer());
    }

    /**
     * Adds a new entry to the end of the list
     *
     * @param entry the new entry
     */
    public void addEntryBottom(final ChatListEntry entry) {
        // Appends with no sorting and no duplicate check, then redraws everything.
        entries.add(entry);
        notifyDataSetChanged();
    }

    /**
     * Adds a list of new entries to the end of the list
     *
     * @param list a list of new entries
     */
    public void addEntriesBottom(final List<ChatListEntry> list) {
        entries.addAll(list);
        ChatUtils.checkDistinctConversationsWithSameContact(entries);
        notifyDataSetChanged();
    }

    /**
     * Update an entry in the list, verifies if the entry data is newer than the current entry
     *
     * @param entry The entry information
     * @param updateAllFields set true to update the entry even if its data is not newer
     */
    public void updateEntry(final HistoryChatListEntry entry, final boolean updateAllFields) {
        ChatListEntry recentEntry = null;

        if (isGroupChatEntry(entry)) {
            // The cast follows the entry type: type 1 carries a GroupChatMessage keyed by its
            // group URI, type 2 a FileTransferInfo and type 16384 a Location, both keyed by their
            // peer.
            if (entry.isGC() && entry.getHistoryId().getEntryType() == 1) {
                HistoryChatListEntryData data = (HistoryChatListEntryData) entry;
                recentEntry = getItem(((GroupChatMessage) data.getData()).getGroupChatURI());
            } else if (entry.getHistoryId().getEntryType() == 2) {
                HistoryChatListEntryData data = (HistoryChatListEntryData) entry;
                recentEntry = getItem(((FileTransferInfo) data.getData()).getPeer());
            } else if (entry.getHistoryId().getEntryType() == 16384) {
                HistoryChatListEntryData data = (HistoryChatListEntryData) entry;
                recentEntry = getItem(((Location) data.getData()).getPeer());
            }

        } else {
            recentEntry = getItem(entry.getURI());
        }

        updateRecentEntry(entry, recentEntry, updateAllFields);
    }

    /**
     * Update an history entry in the list, verifies if the entry data is newer than the current entry
     *
     * @param entry The entry information
     * @param updateAllFields set true to update the entry even if its data is not newer
     */
    public void updateEntry(final HistoryEntry entry, final boolean updateAllFields) {
        ChatListEntry recentEntry = null;

        if (isGroupChatEntry(entry)) {
            if (entry.isGC() && entry.getHistoryId().getEntryType() == 1) {
                HistoryEntryData data = (HistoryEntryData) entry;
                recentEntry = getItem(((GroupChatMessage) data.getData()).getGroupChatURI());
            } else if (entry.getHistoryId().getEntryType() == 2) {
                HistoryEntryData data = (HistoryEntryData) entry;
                recentEntry = getItem(((FileTransferInfo) data.getData()).getPeer());
            } else if (entry.getHistoryId().getEntryType() == 16384) {
                HistoryEntryData data = (HistoryEntryData) entry;
                recentEntry = getItem(((Location) data.getData()).getPeer());
            }

        } else {
            recentEntry = getItem(entry.getURI());
        }

        updateHistoryEntry(entry, recentEntry, updateAllFields);
    }

    /**
     * Update a message entry in the list
     *
     * @param message The message information
     * @param updateAllFields the entry is only updated when set to true
     */
    public void updateMessage(final ChatMessage message, final boolean updateAllFields) {
        updateMessageEntry(message, getItem(message.getPeer()), updateAllFields);
    }

    /**
     * Update a file transfer entry in the list
     *
     * @param fileTransferInfo The file transfer information
     * @param updateAllFields the entry is only updated when set to true
     */
    public void updateFT(final FileTransferInfo fileTransferInfo, final boolean updateAllFields) {
        updateFileTransferEntry(fileTransferInfo, getItem(fileTransferInfo.getPeer()), updateAllFields);
    }

    /**
     * Update a chat draft
     *
     * @param uri conversation uri
     * @param draft the new draft
     * @param mediaType draft mime type
     */
    public void updateDraft(final URI uri, final String draft, final MediaType mediaType) {
        final ChatListEntry entry = getItem(uri);
        if (entry != null) {
            entry.updateDraft(draft, mediaType);
            notifyItemChanged(indexOfPeer(uri));
        }
    }

    /**
     * Set is typing entry data
     *
     * @param peerURI the URI of the entry whose status is being updated
     * @param isTyping flag indicating if the remote contact is currently typing
     */
    public void updateIsTyping(URI peerURI, boolean isTyping) {
        ChatListEntry entry = getItem(peerURI);
        if (entry != null) {
            entry.setIsTyping(isTyping);
            notifyItemChanged(indexOfPeer(peerURI));
        }
    }

    /**
     * Set is typing entry data
     *
     * @param peerURI the URI of the entry whose status is being updated
     * @param remoteContact URI of the remote contact whose status is being updated
     * @param isTyping flag indicating if the remote contact is currently typing
     */
    public void updateIsTyping(URI peerURI, URI remoteContact, boolean isTyping) {
        ChatListEntry entry = getItem(peerURI);
        if (entry != null) {
            entry.setIsTyping(remoteContact, isTyping);
            notifyItemChanged(indexOfPeer(peerURI));
        }
    }

    private void updateRecentEntry(final HistoryChatListEntry message, ChatListEntry recentEntry, final boolean updateAllFields) {
        // Group rows are only ever created from GroupChatInfo. A group history event for a group
        // with no row is dropped.
        if (recentEntry == null && isGroupChatEntry(message)) {
            return;

        } else if (recentEntry == null) {
            ChatListEntry entry = RecentEntryBuilder.createRecentEntry(message, activity, chatListFragment.getSearchText());
            addEntry(entry);

        } else if (updateAllFields || isEntryNewer(message, recentEntry)) {
            int entryId = recentEntry.getEntryID();

            /*
             * Determine entry type and check if it should be an instance of a different subclass
             */
            if (isGroupChatEntry(message)) {
                recentEntry.updateEntry(message, true, chatListFragment.getSearchText());

            } else {
                // The builder picks the row subclass for this data. If it differs from the current
                // row's class, the row is replaced in place rather than updated.
                ChatListEntry typeCorrectEntry = RecentEntryBuilder.createRecentEntry(message, activity, chatListFragment.getSearchText());
                if (typeCorrectEntry == null) {
                    return;
                }
                if (recentEntry.getClass().getName().equals(typeCorrectEntry.getClass().getName())) {
                    recentEntry.updateEntry(message, true, chatListFragment.getSearchText());

                } else {
                    entries.set(indexOfPeer(message.getURI()), typeCorrectEntry);
                }

                /*
                 * Set entry id on new entry
                 */
                typeCorrectEntry.setEntryLastID(entryId);
            }

            /*
             * Set entry id on current entry
             */
            recentEntry.setEntryLastID(entryId);

            // The list is re-sorted after every accepted update. Old and new indices are both
            // looked up by peer, which works even when the row object was swapped.
            synchronized (LOCK) {
                final int oldPositionInList = indexOfPeer(recentEntry.getPeer());
                List<ChatListEntry> newArray = new ArrayList<>(entries);
                Collections.sort(newArray);

                final int newPositionInList = indexOfPeerIn(newArray, recentEntry.getPeer());
                entries.clear();
                entries.addAll(newArray);
                // Running animations are finished before new change notifications are issued.
                recyclerView.getItemAnimator().endAnimations();

                if (oldPositionInList != newPositionInList) {
                    recentEntry.setIsMovingEntry(true);
                    move(oldPositionInList, newPositionInList);
                } else {
                    recentEntry.setIsMovingEntry(false);
                    notifyItemChanged(newPositionInList);
                }
            }
        }
    }

    private void updateHistoryEntry(final HistoryEntry message, ChatListEntry recentEntry, final boolean updateAllFields) {
        if (recentEntry == null && isGroupChatEntry(message)) {
            return;

        } else if (recentEntry == null) {
            ChatListEntry entry = RecentEntryBuilder.createRecentEntry(message, activity, chatListFragment.getSearchText());
            addEntry(entry);

        } else if (updateAllFields || isEntryNewer(message, recentEntry)) {
            int entryId = recentEntry.getEntryID();

            /*
             * Determine entry type and check if it should be an instance of a different subclass
             */
            if (isGroupChatEntry(message)) {
                recentEntry.updateEntry(message, true, chatListFragment.getSearchText());

            } else {
                ChatListEntry typeCorrectEntry = RecentEntryBuilder.createRecentEntry(message, activity, chatListFragment.getSearchText());
                // When the builder yields nothing, the row is left as it was, with no id change
                // and no re-sort.
                if (typeCorrectEntry == null) {
                    return;
                }

                if (recentEntry.getClass().getName().equals(typeCorrectEntry.getClass().getName())) {
                    recentEntry.updateEntry(message, true, chatListFragment.getSearchText());

                } else {
                    entries.set(indexOfPeer(message.getURI()), typeCorrectEntry);
                }

                /*
                 * Set entry id on new entry
                 */
                typeCorrectEntry.setEntryLastID(entryId);
            }

            /*
             * Set entry id on current entry
             */
            recentEntry.setEntryLastID(entryId);

            synchronized (LOCK) {
                final int oldPositionInList = indexOfPeer(recentEntry.getPeer());
                List<ChatListEntry> newArray = new ArrayList<>(entries);
                Collections.sort(newArray);

                final int newPositionInList = indexOfPeerIn(newArray, recentEntry.getPeer());
                entries.clear();
                entries.addAll(newArray);
                recyclerView.getItemAnimator().endAnimations();

                if (oldPositionInList != newPositionInList) {
                    recentEntry.setIsMovingEntry(true);
                    move(oldPositionInList, newPositionInList);
                } else {
                    recentEntry.setIsMovingEntry(false);
                    notifyItemChanged(newPositionInList);
                }
            }
        }
    }

    private void updateMessageEntry(final ChatMessage message, final ChatListEntry chatListEntry,
                                    final boolean updateAllFields) {
        // Applies only when forced and when the row's last entry is a chat message (type 1). The
        // new message is wrapped around the existing last entry.
        if (chatListEntry != null && updateAllFields && chatListEntry.lastEntry.getHistoryId().getEntryType() == 1) {
            chatListEntry.lastEntry = new HistoryEntryData<ChatMessage>(chatListEntry.lastEntry, message);
            entries.set(indexOfPeer(message.getPeer()), chatListEntry);

            synchronized (LOCK) {
                final int oldPositionInList = indexOfPeer(chatListEntry.getPeer());
                List<ChatListEntry> newArray = new ArrayList<>(entries);
                Collections.sort(newArray);

                final int newPositionInList = indexOfPeerIn(newArray, chatListEntry.getPeer());
                entries.clear();
                entries.addAll(newArray);
                recyclerView.getItemAnimator().endAnimations();
                if (oldPositionInList != newPositionInList) {
                    chatListEntry.setIsMovingEntry(true);
                    move(oldPositionInList, newPositionInList);
                } else {
                    chatListEntry.setIsMovingEntry(false);
                    notifyItemChanged(newPositionInList);
                }
            }
        }
    }

    private void updateFileTransferEntry(final FileTransferInfo fileInfo, final ChatListEntry chatListEntry,
                                         final boolean updateAllFields) {
        // Same as updateMessageEntry, but for rows whose last entry is type 2 or 16384.
        if (chatListEntry != null && updateAllFields && (chatListEntry.lastEntry.getHistoryId().getEntryType() == 2 || chatListEntry.lastEntry.getHistoryId().getEntryType() == 16384)) {
            chatListEntry.lastEntry = new HistoryEntryData<FileTransferInfo>(chatListEntry.lastEntry, fileInfo);
            entries.set(indexOfPeer(fileInfo.getPeer()), chatListEntry);

            synchronized (LOCK) {
                final int oldPositionInList = indexOfPeer(chatListEntry.getPeer());
                List<ChatListEntry> newArray = new ArrayList<>(entries);
                Collections.sort(newArray);

                final int newPositionInList = indexOfPeerIn(newArray, chatListEntry.getPeer());
                entries.clear();
                entries.addAll(newArray);
                recyclerView.getItemAnimator().endAnimations();
                if (oldPositionInList != newPositionInList) {
                    chatListEntry.setIsMovingEntry(true);
                    move(oldPositionInList, newPositionInList);
                } else {
                    chatListEntry.setIsMovingEntry(false);
                    notifyItemChanged(newPositionInList);
                }
            }
        }
    }

    private boolean isEntryNewer(HistoryChatListEntry newEntry, ChatListEntry oldEntry) {
        boolean isNew = true;
        // Any missing timestamp on either side counts as newer, so the update is applied.
        if (HistoryEntryUtils.getTimestamp(newEntry) == null || newEntry.getHistoryTimestamp() == null
                || oldEntry.getLastMessageHistoryTimestamp() == null
                || oldEntry.getLastMessageTimestamp() == null) {
            return true;
        }

        // Differing history positions decide by compareTo alone: a new position ordering at or
        // before the old one is rejected. Only equal positions fall back to the timestamps.
        if (TextUtils.isEmpty(oldEntry.getLastMessageHistoryPosition())
                || !newEntry.getHistoryPosition().equals(oldEntry.getLastMessageHistoryPosition())) {
            if (newEntry.getHistoryPosition().compareTo(oldEntry.getLastMessageHistoryPosition()) <= 0) {
                isNew = false;
            }
        } else if (newEntry.getHistoryTimestamp().getTime() < oldEntry.getLastMessageHistoryTimestamp().getTime()) {
            isNew = false;
        }

        return isNew;
    }

    private boolean isEntryNewer(HistoryEntry newEntry, ChatListEntry oldEntry) {
        boolean isNew = true;
        if (HistoryEntryUtils.getTimestamp(newEntry) == null || newEntry.getHistoryTimestamp() == null
                || oldEntry.getLastMessageHistoryTimestamp() == null
                || oldEntry.getLastMessageTimestamp() == null) {
            return true;
        }

        if (TextUtils.isEmpty(oldEntry.getLastMessageHistoryPosition())
                || !newEntry.getHistoryPosition().equals(oldEntry.getLastMessageHistoryPosition())) {
            if (newEntry.getHistoryPosition().compareTo(oldEntry.getLastMessageHistoryPosition()) <= 0) {
                isNew = false;
            }
        } else if (newEntry.getHistoryTimestamp().getTime() < oldEntry.getLastMessageHistoryTimestamp().getTime()) {
            isNew = false;
        }

        return isNew;
    }

    private boolean isPositionVisible(final int position) {
        // Requires a LinearLayoutManager; any other layout manager fails the cast.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastItemPosition = layoutManager.findLastVisibleItemPosition();

        // Both bounds are inclusive. With rows 3 to 9 on screen, positions 3 and 9 are visible and
        // 10 is not.
        return position >= firstItemPosition && position <= lastItemPosition;
    }

    /**
     * Verify if first position of the list is currently visible
     *
     * @return true if first position of the list is currently visible, otherwise false
     */
    public boolean isFirstPositionVisible() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
        return firstItemPosition == 0;
    }

    /**
     * Move an item from one position to another
     *
     * @param oldPosition old position
     * @param newPosition new position
     */
    public void move(final int oldPosition, final int newPosition) {
        // Move item only if the old position is visible
        if (isPositionVisible(oldPosition)) {
            // A visible move is signalled as a removal plus an insertion. An off-screen source
            // gets a full refresh instead.
            notifyItemRemoved(oldPosition);
            notifyItemInserted(newPosition);

            if (isFirstPositionVisible()) {
                recyclerView.scrollToPosition(0);
            }

        } else {
            notifyDataSetChanged();
        }
    }

    private boolean isGroupChatEntry(HistoryChatListEntry message) {
        // Group rows are chat messages flagged as group, or file transfers and locations (types 2
        // and 16384) addressed to a group URI.
        return (message.isGC() && message.getHistoryId().getEntryType() == 1) ||
                (GroupChatUtils.isGroupChatURI(message.getURI()) && (message.getHistoryId().getEntryType() == 2 ||
                        message.getHistoryId().getEntryType() == 16384));
    }

    private boolean isGroupChatEntry(HistoryEntry message) {
        return (message.isGC() && message.getHistoryId().getEntryType() == 1) ||
                (GroupChatUtils.isGroupChatURI(message.getURI()) && (message.getHistoryId().getEntryType() == 2 ||
                        message.getHistoryId().getEntryType() == 16384));
    }

    /**
     * Update the Group chat entry
     *
     * @param info the group chat info
     * @param context the context
     */
    public void updateEntry(GroupChatInfo info, Context context) {
        ChatListEntry chatListEntry = getItem(info.getUri());

        // A closed group with no existing row is not added back to the list.
        if (chatListEntry == null && info.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
            return;
        }

        if (chatListEntry == null) {
            ChatListEntry entry = RecentEntryBuilder.createRecentEntry(info, activity, chatListFragment.getSearchText());
            addEntry(entry);
        } else {
            // The index is taken before any replacement. This path updates the row where it stands
            // and never re-sorts the list.
            final int positionInList = indexOfPeer(chatListEntry.getPeer());

            /*
             * Update entry. If its the same instance type, update the current instance. Otherwise, replace
             */
            if (chatListEntry instanceof GroupChatListEntry) {
                ((GroupChatListEntry) chatListEntry).updateEntry(info, chatListFragment.getSearchText());
            } else {
                ChatListEntry entry = RecentEntryBuilder.createRecentEntry(info, activity, chatListFragment.getSearchText());
                entries.set(positionInList, entry);
            }

            /*
             * Notify data set change
             */
            notifyItemChanged(positionInList);
        }
    }

    /**
     * Delete an entry from the list
     *
     * @param peer The peer of the entry to be deleted
     *
     * @return the index of the removed entry, -1 if the entry doesn't exist
     */
    public int deleteEntry(final URI peer) {
        // Removes without notifying the view. The returned index lets the caller issue the
        // matching notification; -1 means no row had that peer.
        synchronized (LOCK) {
            final int positionInList = indexOfPeer(peer);

            if (positionInList >= 0 && entries.size() > positionInList) {
                entries.remove(positionInList);
                ChatUtils.checkDistinctConversationsWithSameContact(entries);

            } else {
                Logger.info("ChatListAdapter", "deleteEntry | No entry at that position");
            }

            return positionInList;
        }
    }

    /**
     * Remove an entry at a specific index
     *
     * @param positionInList the index of the entry
     */
    public void deleteEntry(int positionInList) {
        // Out-of-range indices, negative ones included, are only logged.
        if (positionInList >= 0 && entries.size() > positionInList) {
            entries.remove(positionInList);
            ChatUtils.checkDistinctConversationsWithSameContact(entries);
            notifyDataSetChanged();

        } else {
            Logger.info("ChatListAdapter", "deleteEntry | No entry at that position");
        }
    }

    private int indexOfPeer(URI peer) {
        return indexOfPeerIn(entries, peer);
    }

    private int indexOfPeerIn(List<ChatListEntry> newEntries, URI peer) {
        for (ChatListEntry recent : newEntries) {
            // Entries with a null peer never match, so a null or unknown peer gives -1.
            if (recent.getPeer() != null && recent.getPeer().equals(peer)) {
                return newEntries.indexOf(recent);
            }
        }
        return -1;
    }

    /**
     * Get item by uri
     *
     * @param uri uri
     * @return chat list entry
     */
    public ChatListEntry getItem(final URI uri) {
        // Returns the first match. Entries without a peer are skipped, so a null URI finds
        // nothing.
        for (ChatListEntry item : entries) {
            if (item.getPeer() != null && item.getPeer().equals(uri)) {
                return item;
            }
        }
        return null;
    }

}
