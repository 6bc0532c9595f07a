package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

/**
 * Row above the first unread message of a group chat: "3 new messages".
 */
public class UnreadMessagesSeparator extends MessageItem2 {

    private final Activity activity;
    private final int count;

    public UnreadMessagesSeparator(Activity activity, int count) {
        this.activity = activity;
        this.count = count;
    }

    private static class SeparatorHolder {
        FontTextView counter;
        FontTextView counterText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        SeparatorHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof SeparatorHolder)) {
            convertView = inflater.inflate(R.layout.group_chat_missed_messages_separator, parent, false);
            holder = new SeparatorHolder();
            holder.counter = (FontTextView) convertView.findViewById(R.id.tv_number);
            holder.counterText = (FontTextView) convertView.findViewById(R.id.tv_counter_text);
            convertView.setTag(holder);
        } else {
            holder = (SeparatorHolder) convertView.getTag();
        }
        holder.counter.setText(Integer.toString(count));
        // Only counts above one take the plural wording.
        holder.counterText.setText(activity.getString(count > 1 ? R.string.group_chat_new_messages : R.string.group_chat_new_message));
        return convertView;
    }

    @Override
    public int getViewType() {
        return 18;
    }
}
