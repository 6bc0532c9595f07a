package com.calmetra.wmc.chatlist;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One row of the chat list: a conversation with its last message, time, unread count and typing
 * state. Rows sort newest first by history position (then history time); the load more row sorts
 * last.
 */
public abstract class ChatListEntry implements Comparable<ChatListEntry> {

    /**
     * Views shared by the chat list rows. A view whose id the inflated layout lacks stays null.
     */
    public static class EntryViewHolder extends RecyclerView.ViewHolder {
        public View rowWrapper;
        public ImageView avatarView;
        public TextView nameView;
        public TextView lastMessageView;
        public TextView timestampView;
        public TextView notificationCountView;
        public ImageView notificationIcon;
        public ImageView readStatusView;
        public ImageView fileIcon;
        public CheckBox selectionView;
        public View disabledOverlay;
        public View separator;

        public EntryViewHolder(View itemView) {
            super(itemView);
            rowWrapper = itemView.findViewById(R.id.rl_wrapper);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_contact_picture);
            nameView = (TextView) itemView.findViewById(R.id.tv_contact_name);
            lastMessageView = (TextView) itemView.findViewById(R.id.tv_last_message);
            timestampView = (TextView) itemView.findViewById(R.id.tv_message_time);
            notificationCountView = (TextView) itemView.findViewById(R.id.tv_badge);
            notificationIcon = (ImageView) itemView.findViewById(R.id.iv_notification_icon);
            readStatusView = (ImageView) itemView.findViewById(R.id.iv_message_status);
            fileIcon = (ImageView) itemView.findViewById(R.id.iv_file_icon);
            selectionView = (CheckBox) itemView.findViewById(R.id.cb_selection);
            disabledOverlay = itemView.findViewById(R.id.v_disabled_overlay);
            separator = itemView.findViewById(R.id.v_separator);
        }
    }

    protected Activity context;
    protected Activity activity;

    public HistoryEntry lastEntry;
    protected int entryId;
    protected int lastEntryId;
    protected URI peer;
    protected Date lastMessageHistoryTimestamp;
    protected String lastMessageHistoryPosition;
    protected Date lastMessageTimestamp;
    protected String lastMessageTimeText;
    protected String highlightQuery;
    protected long unreadCount;
    /** A draft is shown: the row keeps the unread style and shows no time. */
    protected boolean forceUnreadStyle;
    /** The last message failed: no status icon. */
    protected boolean hideNotificationIcon;
    /** Outgoing last messages show their delivery state. */
    protected boolean showDeliveryStatus;
    protected List<URI> typingUris = new CopyOnWriteArrayList<>();
    protected EntryViewHolder viewHolder;

    private Drawable iconDrawable;
    private boolean isTyping;
    private boolean isMovingEntry;
    private boolean isContactDistinct = true;
    private float startAlpha = 1f;

    protected ChatListEntry(Activity activity) {
        this.context = activity;
        this.activity = activity;
    }

    public abstract void updateEntry(HistoryChatListEntry historyEntry, boolean loadUnreadCount, String highlightQuery);

    public abstract void updateEntry(HistoryEntry historyEntry, boolean loadUnreadCount, String highlightQuery);

    public abstract void updateDraft(String draft, MediaType mediaType);

    public abstract void onBindViewHolder(EntryViewHolder holder, LayoutInflater inflater, Activity activity,
                                          BaseFragment fragment, RecyclerView.Adapter adapter, int position);

    /**
     * 0 one-to-one chat, 3 group chat, 4 location, 5 broadcast, 6 load more.
     */
    public abstract int getViewType();

    public abstract void onItemAction(BaseFragment fragment, RecyclerView.Adapter adapter);

    public URI getPeer() {
        return peer;
    }

    public int getEntryID() {
        return entryId;
    }

    public void setEntryLastID(int entryId) {
        this.lastEntryId = entryId;
    }

    public Date getLastMessageHistoryTimestamp() {
        return lastMessageHistoryTimestamp;
    }

    public Date getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public String getLastMessageHistoryPosition() {
        return lastMessageHistoryPosition;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setIsMovingEntry(boolean isMovingEntry) {
        this.isMovingEntry = isMovingEntry;
    }

    public void setIsContactDistinct(boolean isContactDistinct) {
        this.isContactDistinct = isContactDistinct;
    }

    public boolean isContactDistinct() {
        return isContactDistinct;
    }

    /**
     * The contact name, or the number when the peer is no contact. Two conversations with numbers
     * of one contact add the number to tell them apart.
     */
    public SpannableString getContactName() {
        if (peer == null) {
            return new SpannableString("");
        }
        String name = ContactUtils.getContactName(peer);
        if (!isContactDistinct && !TextUtils.equals(name, peer.getUsername())) {
            name = name + " (" + peer.getUsername() + ")";
        }
        return new SpannableString(name);
    }

    public void setIsTyping(boolean isTyping) {
        this.isTyping = isTyping;
    }

    public void setIsTyping(URI remoteContact, boolean isTyping) {
        if (isTyping) {
            if (!typingUris.contains(remoteContact)) {
                typingUris.add(remoteContact);
            }
        } else {
            typingUris.remove(remoteContact);
        }
        this.isTyping = !typingUris.isEmpty();
    }

    public void clearIsTyping() {
        typingUris.clear();
        isTyping = false;
    }

    public String getIsTypingText() {
        String name = peer != null ? ContactUtils.getContactName(peer) : "";
        return name + " " + activity.getString(R.string.chat_is_typing);
    }

    /**
     * The draft of a history list entry as "Draft" text, or null when there is none.
     */
    protected SpannableString getDraftMessage(HistoryChatListEntry entry) {
        return getDraftMessage(entry.getDraftMessage());
    }

    protected SpannableString getDraftMessage(String draft) {
        if (TextUtils.isEmpty(draft)) {
            return null;
        }
        String label = activity.getString(R.string.chat_list_draft);
        SpannableString text = new SpannableString(label + " " + draft);
        text.setSpan(new StyleSpan(Typeface.ITALIC), 0, label.length(), 0);
        return text;
    }

    protected void setIconDrawable(Drawable drawable) {
        iconDrawable = drawable;
    }

    /**
     * A row that moved starts faded in; others show at once.
     */
    protected void updateStartAnimationValues() {
        startAlpha = isMovingEntry ? 0f : 1f;
        if (viewHolder != null) {
            viewHolder.itemView.setAlpha(startAlpha);
            if (isMovingEntry) {
                viewHolder.itemView.animate().alpha(1f).setDuration(250).start();
            }
        }
        isMovingEntry = false;
    }

    protected void setLastTimestamp(EntryViewHolder holder) {
        if (holder.timestampView != null) {
            holder.timestampView.setText(lastMessageTimeText);
        }
    }

    /**
     * Shows the unread count of the bound row; 0 hides it.
     */
    protected void setUnreadCount() {
        if (viewHolder == null || viewHolder.notificationCountView == null) {
            return;
        }
        if (unreadCount > 0) {
            viewHolder.notificationCountView.setText(String.valueOf(unreadCount));
            viewHolder.notificationCountView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.notificationCountView.setVisibility(View.GONE);
        }
        if (viewHolder.lastMessageView != null) {
            viewHolder.lastMessageView.setTypeface(null, unreadCount > 0 || forceUnreadStyle ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * The notification icon marks rows with unread messages or a draft.
     */
    protected void setIconNotification(EntryViewHolder holder, boolean forceUnreadStyle) {
        if (holder.notificationIcon == null) {
            return;
        }
        if (forceUnreadStyle) {
            holder.notificationIcon.setImageResource(android.R.drawable.ic_menu_edit);
            holder.notificationIcon.setVisibility(View.VISIBLE);
        } else if (unreadCount > 0 && !hideNotificationIcon) {
            holder.notificationIcon.setImageResource(android.R.drawable.stat_notify_chat);
            holder.notificationIcon.setVisibility(View.VISIBLE);
        } else {
            holder.notificationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Outgoing last messages show sent, delivered, read or failed.
     */
    protected void updateLastMessageStatus(EntryViewHolder holder, HistoryEntry entry) {
        if (holder.readStatusView == null) {
            return;
        }
        if (!showDeliveryStatus || entry == null || forceUnreadStyle || HistoryEntryUtils.isIncoming(entry)) {
            holder.readStatusView.setVisibility(View.GONE);
            return;
        }
        int attr;
        if (hideNotificationIcon) {
            attr = R.attr.imageViewChatErrorIcon;
        } else if (HistoryEntryUtils.isDisplayed(entry)) {
            attr = R.attr.imageViewChatReadIcon;
        } else if (entry instanceof HistoryEntryData && ((HistoryEntryData) entry).getData() instanceof ChatMessage
                && ((ChatMessage) ((HistoryEntryData) entry).getData()).getState() == ChatMessage.State.STATE_DELIVERED) {
            attr = R.attr.imageViewChatDeliveredIcon;
        } else {
            attr = R.attr.imageViewChatSentIcon;
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        holder.readStatusView.setImageResource(value.resourceId);
        holder.readStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * While someone types, the typing text replaces the last message.
     */
    protected void updateIsTyping() {
        if (viewHolder != null && viewHolder.lastMessageView != null && isTyping) {
            viewHolder.lastMessageView.setText(getIsTypingText());
        }
    }

    protected void updateIconFile(EntryViewHolder holder) {
        if (holder.fileIcon == null) {
            return;
        }
        if (iconDrawable != null && !isTyping && !forceUnreadStyle) {
            holder.fileIcon.setImageDrawable(iconDrawable);
            holder.fileIcon.setVisibility(View.VISIBLE);
        } else {
            holder.fileIcon.setVisibility(View.GONE);
        }
    }

    /**
     * In the chat list's delete mode every row shows its selection box.
     */
    protected void setEditModeLayout(EntryViewHolder holder, BaseFragment fragment) {
        if (holder.selectionView == null) {
            return;
        }
        if (fragment instanceof ChatListFragment && ((ChatListFragment) fragment).isDeleteMultipleActive()) {
            holder.selectionView.setVisibility(View.VISIBLE);
            holder.selectionView.setChecked(((ChatListFragment) fragment).isElementSelected(peer));
            holder.selectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.selectionView.setClickable(false);
        } else {
            holder.selectionView.setVisibility(View.GONE);
        }
    }

    /**
     * The last row shows no separator.
     */
    protected void updateSeparator(EntryViewHolder holder, RecyclerView.Adapter adapter, int position) {
        if (holder.separator != null) {
            holder.separator.setVisibility(adapter != null && position == adapter.getItemCount() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Name and avatar of a one-to-one row: the contact photo, else initials or a default photo in
     * the contact's colour. A photo that loads later replaces it while the row still shows this
     * peer.
     */
    protected void setContactDetails(final EntryViewHolder holder) {
        if (holder.nameView != null) {
            holder.nameView.setText(getContactName());
        }
        if (holder.avatarView == null || peer == null) {
            return;
        }
        final URI rowPeer = peer;
        holder.avatarView.setTag(rowPeer);
        Contact contact = ContactUtils.getCachedContact(peer.getUsername());
        ContactPhotoBitmap photo = null;
        if (contact != null) {
            photo = ContactManager.getInstanceInternal().getContactPhoto(contact.getId(), true,
                    new IContactLoadedCallback() {
                        @Override
                        public void onPhotoLoaded(long id, final ContactPhotoBitmap loaded) {
                            if (loaded == null || loaded.isDefault()) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rowPeer.equals(holder.avatarView.getTag())) {
                                        holder.avatarView.setImageBitmap(loaded.getAvatar());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDetailsLoaded(Contact contact) {
                        }
                    }, false, false);
        }
        if (photo == null || photo.isDefault()) {
            int color = ChatUtils.getContactBackgroundColor(peer);
            photo = ContactManager.getInstanceInternal().getInitialsPhotoRendered(activity, peer, color);
            if (photo == null) {
                photo = ContactManager.getInstanceInternal().getDefaultPhotoRendered(activity, color);
            }
        }
        if (photo != null) {
            holder.avatarView.setImageBitmap(photo.getAvatar());
        }
    }

    @Override
    public int compareTo(ChatListEntry other) {
        if (getViewType() == 6 || other.getViewType() == 6) {
            return (getViewType() == 6 ? 1 : 0) - (other.getViewType() == 6 ? 1 : 0);
        }
        String position = lastMessageHistoryPosition;
        String otherPosition = other.lastMessageHistoryPosition;
        if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(otherPosition) && !position.equals(otherPosition)) {
            return otherPosition.compareTo(position);
        }
        long time = lastMessageHistoryTimestamp != null ? lastMessageHistoryTimestamp.getTime() : 0;
        long otherTime = other.lastMessageHistoryTimestamp != null ? other.lastMessageHistoryTimestamp.getTime() : 0;
        return otherTime < time ? -1 : (otherTime == time ? 0 : 1);
    }
}
