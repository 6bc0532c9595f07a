package com.calmetra.wmc.chatlist;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.blacklist.ui.BlackListFragment;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;

/**
 * A one-to-one conversation row: contact, last message (text, file or call), time and unread
 * count. A draft replaces the last message until it is sent or cleared.
 */
public class RecentChatItem extends ChatListEntry {

    protected SpannableString lastMessageText;
    private SpannableString messageText;

    public RecentChatItem(Activity activity, HistoryEntry historyEntry, String highlightQuery) {
        super(activity);
        showDeliveryStatus = true;
        if (historyEntry instanceof HistoryChatListEntry) {
            updateEntry((HistoryChatListEntry) historyEntry, true, highlightQuery);
        } else {
            updateEntry(historyEntry, true, highlightQuery);
        }
    }

    public static ChatListEntry.EntryViewHolder getViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater,
                                                               Activity activity, BaseFragment fragment,
                                                               RecyclerView.Adapter adapter) {
        return new ChatListEntry.EntryViewHolder(inflater.inflate(R.layout.recent_chat_list_item, parent, false));
    }

    @Override
    public void updateEntry(HistoryChatListEntry historyEntry, boolean loadUnreadCount, String highlightQuery) {
        updateEntry((HistoryEntry) historyEntry, loadUnreadCount, highlightQuery);
    }

    @Override
    public void updateEntry(HistoryEntry historyEntry, boolean loadUnreadCount, String highlightQuery) {
        if (historyEntry == null) {
            return;
        }
        lastEntry = historyEntry;
        entryId = historyEntry.getHistoryId().getEntryId();
        lastEntryId = entryId;
        peer = historyEntry.getURI();
        lastMessageHistoryTimestamp = historyEntry.getHistoryTimestamp();
        lastMessageHistoryPosition = historyEntry.getHistoryPosition();
        lastMessageTimeText = AppUtils.getSimpleFormattedTime(context, lastMessageHistoryTimestamp);
        lastMessageTimestamp = HistoryEntryUtils.getTimestamp(historyEntry);
        this.highlightQuery = highlightQuery;

        if (loadUnreadCount) {
            if (historyEntry instanceof HistoryChatListEntry) {
                unreadCount = ((HistoryChatListEntry) historyEntry).getUnreadCount();
            } else {
                unreadCount = COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(peer, AppUtils.getEntryFilterUnreadCount());
            }
        }

        SpannableString draftText = historyEntry instanceof HistoryChatListEntry
                ? getDraftMessage((HistoryChatListEntry) historyEntry) : null;
        updateLastMessage(draftText);
    }

    @Override
    public void updateDraft(String draft, MediaType mediaType) {
        updateLastMessage(getDraftMessage(draft));
    }

    /**
     * A draft wins over the last message; a file shows its kind and icon.
     */
    private void updateLastMessage(SpannableString draftText) {
        setIconDrawable(null);
        hideNotificationIcon = false;
        if (draftText != null) {
            messageText = draftText;
            forceUnreadStyle = true;
        } else {
            forceUnreadStyle = false;
            messageText = buildLastMessage();
        }
        lastMessageText = messageText;
    }

    protected SpannableString buildLastMessage() {
        if (lastEntry.getHistoryId().getEntryType() == 2) {
            Object data = lastEntry instanceof HistoryChatListEntry
                    ? ((HistoryChatListEntryData) lastEntry).getData() : ((HistoryEntryData) lastEntry).getData();
            if (data instanceof FileTransferInfo) {
                FileTransferInfo ftInfo = (FileTransferInfo) data;
                setIconDrawable(context.getResources().getDrawable(FileTransferUtils2.getNotificationResourceFromFile(context, ftInfo)));
                hideNotificationIcon = FileTransferUtils2.isFileTransferFailed(ftInfo);
                return new SpannableString(FileTransferUtils2.getNotificationMessageFromFile(context, ftInfo,
                        HistoryEntryUtils.isIncoming(lastEntry) && !HistoryEntryUtils.isDisplayed(lastEntry)));
            }
        }
        return EmoticonsManager.getInstance().replaceEmoticonsWithImages(context,
                HistoryEntryUtils.getMessage(lastEntry), R.dimen.emoticon_default, false);
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, LayoutInflater inflater, Activity activity,
                                 BaseFragment fragment, RecyclerView.Adapter adapter, int position) {
        viewHolder = holder;
        setContactDetails(holder);
        if (holder.lastMessageView != null) {
            holder.lastMessageView.setText(lastMessageText);
        }
        updateStartAnimationValues();
        if (!forceUnreadStyle) {
            setLastTimestamp(holder);
        } else if (holder.timestampView != null) {
            holder.timestampView.setText("");
        }
        setUnreadCount();
        setIconNotification(holder, forceUnreadStyle);
        updateLastMessageStatus(holder, lastEntry);
        updateIsTyping();
        updateIconFile(holder);
        setEditModeLayout(holder, fragment);
        updateSeparator(holder, adapter, position);
        if (holder.disabledOverlay != null) {
            holder.disabledOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public void onItemAction(BaseFragment fragment, RecyclerView.Adapter adapter) {
        // The caller is 1 from the block list, 0 from the chat list and -1 from anywhere else.
        int caller = -1;
        if (fragment instanceof BlackListFragment) {
            caller = 1;
        } else if (fragment instanceof ChatListFragment) {
            caller = 0;
        }
        Intent intent = IntentUtils.openChat(fragment.getActivity(), peer, isContactDistinct(), caller);
        fragment.startActivity(intent);
        ApdexReportManager.getInstance().startOpenChatFromChatList(peer.toString());
        fragment.getActivity().overridePendingTransition(R.anim.activity_open_translate,
                R.anim.activity_close_scale);
    }
}
