package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatAction;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.List;

/**
 * Row of a group chat that tells who joined or left the group, with the time.
 */
public class GroupEventSeparator extends MessageItem2 {

    private final Activity activity;

    public GroupEventSeparator(Activity activity, BaseChatFragment chatFragment, HistoryEntry entry) {
        super(entry);
        this.activity = activity;
        this.adapter = chatFragment;
    }

    /**
     * The group action of this row, or null when the entry carries none.
     */
    public GroupChatAction getGroupChatAction() {
        HistoryEntry entry = getEntry();
        Object data = entry instanceof HistoryChatListEntry ? ((HistoryChatListEntryData) entry).getData()
                : entry instanceof HistoryEntryData ? ((HistoryEntryData) entry).getData() : null;
        return data instanceof GroupChatAction ? (GroupChatAction) data : null;
    }

    /**
     * "A, B and C joined the group" or "A left the group".
     */
    String getEventText() {
        GroupChatAction action = getGroupChatAction();
        if (action == null) {
            return "";
        }
        StringBuilder names = new StringBuilder();
        List<String> params = action.getActionParams();
        for (int i = 0; params != null && i < params.size(); i++) {
            if (i > 0) {
                names.append(i == params.size() - 1 ? " " + activity.getString(R.string.chat_typing_and) + " " : ", ");
            }
            names.append(ContactUtils.getContactName(COMLibApp.comLibInstance().uri().builder(params.get(i)).build()));
        }
        int text = action.getActionType() == GroupChatAction.ActionType.PARTICIPANT_LEFT
                ? R.string.group_chat_notification_left : R.string.group_chat_notification_joined;
        return (names.length() > 0 ? names + " " : "") + activity.getString(text);
    }

    private static class EventHolder {
        FontTextView separatorText;
        LinearLayout participantWrapper;
        FontTextView participantMessage;
        FontTextView participantTimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        EventHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof EventHolder)) {
            convertView = inflater.inflate(R.layout.chat_separator, parent, false);
            holder = new EventHolder();
            holder.separatorText = (FontTextView) convertView.findViewById(R.id.tv_chat_separator);
            holder.participantWrapper = (LinearLayout) convertView.findViewById(R.id.ll_chat_participant_wrapper);
            holder.participantMessage = (FontTextView) convertView.findViewById(R.id.tv_participant_message);
            holder.participantTimestamp = (FontTextView) convertView.findViewById(R.id.tv_participant_timestamp);
            convertView.setTag(holder);
        } else {
            holder = (EventHolder) convertView.getTag();
        }
        holder.separatorText.setVisibility(View.GONE);
        holder.participantWrapper.setVisibility(View.VISIBLE);
        holder.participantMessage.setText(getEventText());
        GroupChatAction action = getGroupChatAction();
        holder.participantTimestamp.setText(action != null ? AppUtils.getFormattedTime(action.getHistoryTimestamp()) : "");
        return convertView;
    }

    @Override
    public int getViewType() {
        return 15;
    }
}
