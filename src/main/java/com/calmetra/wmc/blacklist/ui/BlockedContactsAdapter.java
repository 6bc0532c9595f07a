package com.calmetra.wmc.blacklist.ui;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.GroupChatListEntry;
import com.calmetra.wmc.chatlist.RecentEntryBuilder;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.chatlist.RecentChatItem;
import com.calmetra.wmc.chatlist.RecentLoadMoreItem;
import com.calmetra.wmc.chatlist.RecentLocationItem;
import com.calmetra.wmc.chats.ChatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adapter for the list of blocked contacts.
 */
public class BlockedContactsAdapter extends RecyclerView.Adapter<ChatListEntry.EntryViewHolder> {
    private LayoutInflater inflater;
    private FragmentActivity activity;
    private List<ChatListEntry> entries;
    private RecentEntryClickListener itemClickListener;
    private List<URI> selectedContacts;
    private BlackListFragment blackListFragment;
    private boolean editMode;

    /**
     * Constructor method for {@link BlockedContactsAdapter}
     *
     * @param activity Activity
     */
    public BlockedContactsAdapter(FragmentActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.entries = new ArrayList<>();
        // CopyOnWriteArrayList means a loop over the list returned by getSelectedContacts sees a
        // snapshot. A toggle during that loop does not throw.
        this.selectedContacts = new CopyOnWriteArrayList<>();
    }

    /**
     * Transforms history entries into adapter entries, skipping those that cannot be converted.
     *
     * @param historyEntries The history entries.
     * @param activity       Activity
     * @param filter         Passed on to the entry builder
     * @return The transformed list of entries for the adapter.
     */
    public static List<ChatListEntry> createRecents(List<HistoryChatListEntry> historyEntries, Activity activity, String filter) {
        List<ChatListEntry> recents = new ArrayList<>();

        for (HistoryChatListEntry conversationEntry : historyEntries) {
            ChatListEntry recent = RecentEntryBuilder.createRecentEntry(conversationEntry, activity, filter);
            if (recent != null) {
                recents.add(recent);
            }
        }

        return recents;
    }

    public void setOnItemClickListener(RecentEntryClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Creates the view holder for the given view type.
     *
     * @param viewGroup The parent ViewGroup, into which a new item will be created.
     * @param viewType  Item view type.
     * @return The created holder.
     */
    @Override
    public ChatListEntry.EntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View types 3 and 5 share the group holder. Any type not listed gets a blank View, so an
        // unknown entry type shows as an empty row instead of failing.
        ChatListEntry.EntryViewHolder holder;
        // Supply the appropriate layout according to view type
        switch (viewType) {
            case 0: {
                holder = RecentChatItem.getViewHolder(viewGroup, viewType, inflater, activity, blackListFragment, this);
                break;
            }
            case 4: {
                holder = RecentLocationItem.getViewHolder(viewGroup, viewType, inflater, activity, blackListFragment, this);
                break;
            }
            case 3:
            case 5: {
                holder = GroupChatListEntry.getViewHolder(viewGroup, viewType, inflater);
                break;
            }
            case 6: {
                holder = RecentLoadMoreItem.getViewHolder(viewGroup, inflater);
                break;
            }
            default: {
                holder = new ChatListEntry.EntryViewHolder(new View(activity));
                break;
            }
        }
        return holder;
    }

    /**
     * Binds the entry at the given position and attaches the click listeners.
     *
     * @param holder   The view holder.
     * @param position item position.
     */
    @Override
    public void onBindViewHolder(ChatListEntry.EntryViewHolder holder, int position) {
        // Listeners are set on every bind because holders are recycled. Each closure captures the
        // entry at this position.
        if (holder != null) {
            final ChatListEntry entry = entries.get(position);
            // With no click listener set, a recycled row keeps the listeners from its previous
            // bind.
            if (holder.rowWrapper != null && itemClickListener != null) {
                holder.rowWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.onClickListener(entry);
                    }
                });

                holder.rowWrapper.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so a plain click does not also
                        // fire.
                        itemClickListener.onLongClickListener(v, entry);
                        return true;
                    }
                });
            }
            entry.onBindViewHolder(holder, inflater, activity, blackListFragment, this, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An out-of-range position throws from entries.get. A null entry falls back to view type
        // 0.
        ChatListEntry recentItem = getItem(position);
        if (recentItem != null) {
            return recentItem.getViewType();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public ChatListEntry getItem(int position) {
        return entries.get(position);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isInEditMode() {
        return editMode;
    }

    public boolean isEmpty() {
        // Null is checked because setEntries stores whatever list it is given.
        return entries == null || entries.isEmpty();
    }

    /**
     * Clears the selected contacts.
     */
    public void clearSelectedContacts() {
        selectedContacts.clear();
        notifyDataSetChanged();
    }

    public void removeAllContacts() {
        entries.clear();
        selectedContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Only entries are changed. The selection is left as is, and no change notification is sent.
     */
    public void removeContacts(List<URI> contacts) {
        for (URI contact : contacts) {
            removeContactEntry(contact);
        }
    }

    /**
     * Removes the entry corresponding to the given contact.
     *
     * @param contact The contact.
     */
    private void removeContactEntry(URI contact) {
        // Removes every entry whose peer equals the contact, not just the first. An entry with a
        // null peer is kept.
        Iterator<ChatListEntry> currentEntries = entries.iterator();
        while (currentEntries.hasNext()) {
            ChatListEntry entry = currentEntries.next();
            if (entry.getPeer() != null && entry.getPeer().equals(contact)) {
                currentEntries.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy. Changes made by callers affect the adapter's selection.
     */
    public List<URI> getSelectedContacts() {
        return selectedContacts;
    }

    /**
     * @return The list with the blocked contacts.
     */
    public List<ChatListEntry> getBlockedContacts() {
        // Returns the live entries list; removals through the adapter show up in it.
        return entries;
    }

    public void toggleSelectedContact(URI contact) {
        // remove() returns false when the contact is absent, so one call flips membership. A
        // contact is never added twice this way.
        boolean removed = selectedContacts.remove(contact);
        if (!removed) {
            selectedContacts.add(contact);
        }
        notifyDataSetChanged();
    }

    public void setEntries(List<ChatListEntry> entries) {
        // The list is stored as given, not copied. Later removals change the caller's list.
        this.entries = entries;

        ChatUtils.checkDistinctConversationsWithSameContact(this.entries);

        notifyDataSetChanged();
    }

    public void setBlackListFragment(BlackListFragment blackListFragment) {
        this.blackListFragment = blackListFragment;
    }
}
