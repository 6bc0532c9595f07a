/*
 * Supplies rows for the group list dialog, one per ChatEntryHeader, each showing a name, date,
 * time and delivery status. addOption and clear change the data without notifying the list, so
 * callers must call notifyDataSetChanged themselves. setContext must run before getView, because
 * both the row inflater and the status strings come from that context. Every row is bound as
 * disabled and not clickable, so it is for display only.
 */
package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.balloon.ChatEntryHeader;

import java.util.ArrayList;

/**
 * View adapter for list items in a Group Item Dialog.
 */
public class GroupItemAdapter extends BaseAdapter {

    /**
     * Class members
     */
    private Context context;
    /**
     * Set only by setContext and null until then; getView inflates each new row with it.
     */
    private LayoutInflater inflater;
    /**
     * Keeps the order rows were added in; clear replaces it with a new list.
     */
    private ArrayList<ChatEntryHeader> options = new ArrayList<>();

    /**
     * Add option to the adapter data set.
     *
     * @param item item to be added to the option adapter list
     */
    public void addOption(ChatEntryHeader item) {
        options.add(item);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public ChatEntryHeader getItem(int position) {
        // No bounds check: a position outside the list makes ArrayList.get throw.
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is fully refilled below, so every text and icon is overwritten on each
        // bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_dialog_group_item, parent, false);
        }

        ChatEntryHeader item = getItem(position);

        TextView name = (TextView) convertView.findViewById(R.id.tv_name);
        TextView date = (TextView) convertView.findViewById(R.id.tv_date);

        TextView statusView = (TextView) convertView.findViewById(R.id.tv_status);
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
        TextView time = (TextView) convertView.findViewById(R.id.tv_time);

        name.setText(item.getName());
        date.setText(item.getDate());
        time.setText(item.getTime());

        // Update group item row state
        if (item.getState() == null) {
            // When the message state is null, the file transfer state chooses the text and icon
            // instead.
            switch (item.getFtState()) {
                // Displayed and delivered share the read icon and differ only in their text; any
                // other value shows the sent text with the delivered icon.
                case DISPOSITION_STATE_DISPLAYED:
                    statusView.setText(context.getString(R.string.chat_message_read_status));
                    statusIcon.setImageResource(R.drawable.vf_ic_chat_read);
                    break;
                case DISPOSITION_STATE_DELIVERED:
                    statusView.setText(context.getString(R.string.chat_message_delivered));
                    statusIcon.setImageResource(R.drawable.vf_ic_chat_read);
                    break;
                default:
                    statusView.setText(context.getString(R.string.chat_message_sent));
                    statusIcon.setImageResource(R.drawable.vf_ic_chat_delivered);
                    break;
            }

        } else {
            // Same mapping as the file transfer branch, applied to the message state.
            switch (item.getState()) {
                case STATE_DISPLAYED:
                    statusView.setText(context.getString(R.string.chat_message_read_status));
                    statusIcon.setImageResource(R.drawable.vf_ic_chat_read);
                    break;
                case STATE_DELIVERED:
                    statusView.setText(context.getString(R.string.chat_message_delivered));
                    statusIcon.setImageResource(R.drawable.vf_ic_chat_read);
                    break;
                default:
                    statusView.setText(context.getString(R.string.chat_message_sent));
                    statusIcon.setImageResource(R.drawable.vf_ic_chat_delivered);
                    break;
            }
        }

        // Reset item click behaviour
        convertView.setOnClickListener(null);
        // The listener is removed and the row disabled on every bind, so a recycled row never
        // responds to taps.
        convertView.setClickable(false);
        convertView.setEnabled(false);

        return convertView;
    }

    /**
     * Clear the dialog option list
     */
    public void clear() {
        // No notification is sent; getCount returns 0 from the next refresh onward.
        options = new ArrayList<>();
    }

    /**
     * Set context for the adapter
     *
     * @param context current context for the adapter
     */
    public void setContext(Context context) {
        this.context = context;
        // Stored together so getView inflates rows and loads strings from the same context.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
