package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

/**
 * Custom separator for missed messages, used to distinguish the old messages from unread ones
 */
public class MessageEntryMissedMessagesSeparator extends MessageEntry {

    // Store Activity
    private Activity mActivity;

    // Number of missed messages
    private int mCounter = 0;

    /**
     * Default constructor
     *
     * @param activity Activity
     * @param count    counter
     */
    public MessageEntryMissedMessagesSeparator(Activity activity, int count) {
        // The count is shown exactly as given. Values of 1 or less get the singular label.
        this.mActivity = activity;
        this.mCounter = count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {

        MissedMessagesSeparatorHolder holder;

        // Rows are recycled across entry types, so a view is reused only when it carries this
        // separator's holder. Any other view is inflated again.
        if (convertView == null || (convertView.getTag() == null) ||
                !(convertView.getTag() instanceof MissedMessagesSeparatorHolder)) {

            convertView = inflater.inflate(R.layout.group_chat_missed_messages_separator, parent, false);

            holder = new MissedMessagesSeparatorHolder();
            holder.counter = (FontTextView) convertView.findViewById(R.id.tv_number);
            holder.counterText = (FontTextView) convertView.findViewById(R.id.tv_counter_text);

            convertView.setTag(holder);
        } else {
            holder = (MissedMessagesSeparatorHolder) convertView.getTag();
        }

        holder.counter.setText(Integer.toString(mCounter));

        // Only counts above one take the plural string, so 0 and 1 both read as singular.
        String newMessageTag = mCounter > 1 ? mActivity.getString(R.string.group_chat_new_messages) :
                mActivity.getString(R.string.group_chat_new_message);
        // The number and the label are separate views, so the leading space keeps them apart on
        // screen.
        holder.counterText.setText(" " + newMessageTag);

        return convertView;
    }

    @Override
    public int getViewType() {
        // The adapter uses this ordinal as the view type. Reordering the enum changes which rows
        // can share views.
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_MISSED_MESSAGES_SEPARATOR.ordinal();
    }

    @Override
    public boolean isMessage() {
        return false;
    }

    private class MissedMessagesSeparatorHolder {
        FontTextView counter;
        FontTextView counterText;
    }
}
