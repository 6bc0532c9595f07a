/*
 * Shows chat entries for picking a conversation: each ChatListEntry binds its own row, then the
 * adapter hides status details and dims rows that may not be picked. Holders are chosen by the
 * entry's view type, and click and long-click go to a RecentEntryClickListener. Two intent extras
 * read at construction, together with the session state for group chats, decide which group rows
 * are dimmed. The entry list is shared with the caller and changed in place by the add and delete
 * methods, which redraw the whole list after a change.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.Session;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.GroupChatListEntry;
import com.calmetra.wmc.chatlist.RecentChatItem;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.chatlist.RecentLoadMoreItem;
import com.calmetra.wmc.chatlist.RecentLocationItem;
import com.calmetra.wmc.utils.NamekUtils;

import java.util.List;

public class ConversationPickerAdapter extends RecyclerView.Adapter<ChatListEntry.EntryViewHolder> {

    private Activity activity;

    private LayoutInflater layoutInflater;

    private List<ChatListEntry> entries;

    private RecentEntryClickListener itemClickListener;

    private BaseFragment host;

    /**
     * Both flags default to true when the starting intent lacks the extra, and they are read only
     * once.
     */
    private boolean includeGroupChats;

    private boolean includeBroadcasts;

    public ConversationPickerAdapter(Activity act, BaseFragment fragment) {
        activity = act;
        layoutInflater = LayoutInflater.from(activity);
        host = fragment;
        includeGroupChats = activity.getIntent().getBooleanExtra(
                "com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_GROUP_CHATS",
                true);
        includeBroadcasts = activity.getIntent().getBooleanExtra(
                "com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_BROADCASTS", true);
    }

    public void setOnItemClickListener(RecentEntryClickListener clickListener) {
        itemClickListener = clickListener;
    }

    @Override public ChatListEntry.EntryViewHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {
        ChatListEntry.EntryViewHolder viewHolder;
        // Types 3 and 5 share the group holder; the type is kept on the holder and checked again
        // at bind time to tell broadcasts apart. Any other type gets a bare View whose optional
        // child views are null, so the null checks in binding skip them.
        switch (viewType) {
            case 0:
                viewHolder = RecentChatItem
                    .getViewHolder(parent, viewType, layoutInflater, activity, host, this);
                break;
            case 3:
            case 5:
                viewHolder = GroupChatListEntry.getViewHolder(parent, viewType, layoutInflater);
                break;
            case 4:
                viewHolder = RecentLocationItem
                    .getViewHolder(parent, viewType, layoutInflater, activity, host, this);
                break;
            case 6:
                viewHolder = RecentLoadMoreItem.getViewHolder(parent, layoutInflater);
                break;
            default:
                viewHolder = new ChatListEntry.EntryViewHolder(new View(activity));
                break;
        }

        return viewHolder;
    }

    @Override public void onBindViewHolder(ChatListEntry.EntryViewHolder holder, final int position) {

        if (holder == null) {
            return;
        }

        final ChatListEntry entry = entries.get(position);

        // Listeners are attached only if a listener is already set when the row binds, so set it
        // before the data; the long click returns true to consume the event.
        if (holder.rowWrapper != null && itemClickListener != null) {
            holder.rowWrapper.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    itemClickListener.onClickListener(entry);
                }
            });
            holder.rowWrapper.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    itemClickListener.onLongClickListener(v, entry);
                    return true;
                }
            });
        }

        entry.onBindViewHolder(holder, layoutInflater, activity, host, this, position);


        // These resets run after entry.onBindViewHolder so they override it: the picker never
        // shows unread counts, notification icons or read status, and paints the last message in
        // the read color.
        if (holder.notificationCountView != null) {
            holder.notificationCountView.setVisibility(View.GONE);
        }
        if (holder.notificationIcon != null) {
            holder.notificationIcon.setVisibility(View.GONE);
        }
        if (holder.readStatusView != null) {
            holder.readStatusView.setVisibility(View.GONE);
        }
        if (holder.lastMessageView != null) {
            holder.lastMessageView.setTextColor(
                    ActivityCompat.getColor(activity,
                            WmcApplication.getAttributeId(R.attr.textColorChatListLastMessageRead)));
        }
        if ((holder instanceof GroupChatListEntry.ViewHolder) &&
                ((GroupChatListEntry.ViewHolder) holder).muteIcon != null) {
            ((GroupChatListEntry.ViewHolder) holder).muteIcon.setVisibility(View.GONE);
        }

        // The overlay is only shown or hidden here; the click listeners stay attached either way.
        if (holder.disabledOverlay != null) {
            if (holder instanceof GroupChatListEntry.ViewHolder) {
                // view type 5 is a broadcast, the other group rows are group chats
                if (holder.getItemViewType() == 5) {
                    if (includeBroadcasts) {
                        holder.disabledOverlay.setVisibility(View.GONE);
                    } else {
                        holder.disabledOverlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Group chats are dimmed while the session is not registered or when the
                    // intent excludes them; broadcasts depend only on their flag.
                    if (COMLibApp.comLibInstance().apis().session().getSessionState() !=
                            Session.SessionState.REG_STATE_REGISTERED ||
                            !includeGroupChats) {
                        holder.disabledOverlay.setVisibility(View.VISIBLE);
                    } else {
                        holder.disabledOverlay.setVisibility(View.GONE);
                    }
                }
            } else {
                // One-to-one rows are dimmed for Namek peers and for peers whose username
                // PhoneNumberUtils does not accept as a valid number.
                if (NamekUtils.isNamekContact(entry.getPeer())) {
                    holder.disabledOverlay.setVisibility(View.VISIBLE);
                } else if (!PhoneNumberUtils.isValidNumber(entry.getPeer().getUsername())) {
                    holder.disabledOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.disabledOverlay.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override public int getItemViewType(int position) {
        // Only an empty adapter yields null here, giving type 0.
        ChatListEntry entry = getItem(position);
        if (entry != null) {
            return entry.getViewType();
        } else {
            return 0;
        }
    }

    @Override public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setEntries.
        return isEmpty() ? 0 : entries.size();
    }

    public ChatListEntry getItem(int position) {
        return isEmpty() ? null : entries.get(position);
    }

    public boolean isEmpty() {
        return entries == null || entries.isEmpty();
    }

    /**
     * The list is kept by reference, and checkDistinctConversationsWithSameContact runs on it
     * before the redraw; addEntryBottom does not run that check.
     */
    public void setEntries(List<ChatListEntry> list) {
        entries = list;
        ChatUtils.checkDistinctConversationsWithSameContact(entries);
        notifyDataSetChanged();
    }

    public void addEntryBottom(ChatListEntry entry) {
        // Needs setEntries to have set a list first, since entries is appended to directly.
        entries.add(entry);
        notifyDataSetChanged();
    }

    public void addEntriesBottom(List<ChatListEntry> list) {
        entries.addAll(list);
        ChatUtils.checkDistinctConversationsWithSameContact(entries);
        notifyDataSetChanged();
    }

    public void deleteEntry(int position) {
        // Out-of-range positions are logged and ignored, without a redraw.
        if (position < 0 || entries.size() <= position) {
            Logger.info("ConversationPickerAdapter", "deleteEntry | No entry at that position");
            return;
        }
        entries.remove(position);
        ChatUtils.checkDistinctConversationsWithSameContact(entries);
        notifyDataSetChanged();
    }
}
