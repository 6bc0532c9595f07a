package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

import java.util.Date;

/**
 * Custom separator, used to separate the messages entries according to the date
 */
public class MessageEntrySeparator extends MessageEntry {

    private String mTimestamp;
    private Date mDateTimestamp;

    /**
     * Default constructor
     *
     * @param timestamp     Timestamp of the MessageEntry in DateFormat format
     * @param dateTimestamp Date of the MessageEntry
     */
    public MessageEntrySeparator(String timestamp, Date dateTimestamp, boolean oncall) {
        // mTimestamp is the text shown in the separator; the Date is only kept for
        // getDateTimestamp.
        mTimestamp = timestamp;
        mDateTimestamp = dateTimestamp;
        mIsOnCall = oncall;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public Date getDateTimestamp() {
        return mDateTimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {

        SeparatorHolder holder;

        // Only a view already holding a SeparatorHolder is reused. Any other view is inflated
        // again.
        if (convertView == null || (convertView.getTag() == null) || !(convertView.getTag() instanceof SeparatorHolder)) {

            // No view available for the current position, so we're creating a new one
            convertView = inflater.inflate(R.layout.chat_separator, parent, false);

            holder = new SeparatorHolder();
            holder.topSpace = convertView.findViewById(R.id.v_top_space);
            holder.isTypingText = (FontTextView) convertView.findViewById(R.id.tv_chat_separator);

            convertView.setTag(holder);
        } else {

            holder = (SeparatorHolder) convertView.getTag();
        }

        // The separator text goes into the isTypingText view of the shared chat_separator layout.
        holder.isTypingText.setText(mTimestamp);
        convertView.setVisibility(View.VISIBLE);

        // To keep some space between the activity top and the first message entry
        // We should have to add some margin
        if (position == 0) {
            // Only the first row can show the top spacer, and only when the adapter enables top
            // margin. Other rows hide it, since a recycled view may have had it shown.
            holder.topSpace.setVisibility(adapter.firstItemTopMargin ? View.VISIBLE : View.GONE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }

        // Applied after binding so the on-call state is set on the final view.
        setOncallMessageStatus(convertView);

        return convertView;
    }

    @Override
    public int getViewType() {
        // The adapter uses this ordinal as the view type for separators.
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_SEPARATOR.ordinal();
    }

    @Override
    public boolean isMessage() {
        return false;
    }

    private class SeparatorHolder {
        FontTextView isTypingText;
        View topSpace;
    }
}
