/*
 * Builds the chat-list row for a call history entry, rendered as an incoming call start (view type
 * 0), an outgoing call start (1) or a call end (23). The constructor fixes the view type and
 * precomputes the timestamp text, and setSeparatorType recomputes that text only when the
 * separator changes. getView reuses or inflates the row, then styles a call start from the message
 * that follows it and a call end from the message before it, both taken from the adapter's
 * conversation list. viewType must be set before formatting, because getFormattedTimestamp
 * branches on it.
 */
package com.calmetra.wmc.chats.balloon;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents a call entry in the history list and conversation. It
 * can be an incoming call, an outgoing call, or the end of a call.
 * 
 */
public class CallBubble extends MessageItem2 {

    /*
     * View that will be used to render this entry
     */
    private int viewType;

    /*
     * Timestamp of the call
     */
    private String timestamp;

    /*
     * Defines the type of separator (date or time) that should be shown in the call entry
     */
    private int separatorType;

    /*
     * Importance of the call
     */
    private boolean important;

    /*
     * Context
     */
    private Context context;

    /**
     * Holder stored in the row's tag so a recycled row skips the findViewById lookups; selectBox
     * is inherited from ViewHolder.
     */
    private class CallHolder extends ViewHolder {

        View wrapperView;

        View containerView;

        FontTextView separatorView;
    }

    /**
     * viewType is assigned before getFormattedTimestamp runs because the formatting reads it. A
     * messageCount of exactly 32 selects the call-end type (23) whatever the entry's direction;
     * otherwise the entry's direction picks 0 or 1.
     */
    public CallBubble(Context context, BaseChatFragment adapter, HistoryEntry entry, int messageCount) {
        super(entry);

        this.context = context;
        this.adapter = adapter;

        if (messageCount == 32) {
            viewType = 23;
        } else if (HistoryEntryUtils.isIncoming(entry)) {
            viewType = 0;
        } else {
            viewType = 1;
        }

        // separatorType is still 0 here, and 0 formats like every value except 1, so this text
        // matches the value 2 assigned next.
        timestamp = getFormattedTimestamp(context, entry);

        separatorType = 2;
    }

    /**
     * Set the type of separator shown in this call entry
     * 
     * @param type Type of separator to be shown in this call
     */
    public void setSeparatorType(int type) {
        // Reformatting happens only on a real change. Type 1 adds a day header to the text, and
        // any other type leaves it out.
        if (separatorType != type) {
            separatorType = type;
            timestamp = getFormattedTimestamp(context, chatEntry.getEntry());
        }
    }

    /**
     * Defines if call entry is important or not
     * 
     * @param important Importance of the call
     */
    public void setImportance(boolean important) {
        this.important = important;
    }

    /**
     * Get formatted timestamp
     * 
     * @param entry Entry to be used as source to get timestamp
     * @return String with formatted timestamp
     */
    public String getFormattedTimestamp(Context context, HistoryEntry entry) {

        // A call end uses only AppUtils.getFormattedTime, with no day header and no duration.
        String timestamp = "";
        String datePattern = "";

        if (viewType == 23) {
            timestamp = AppUtils.getFormattedTime(entry.getHistoryTimestamp());
        } else {
            String header = "";

            // Only separatorType 1 adds a day prefix. A compare result of 0 gives the "today"
            // string, -1 gives "yesterday", and anything else puts the full date in the pattern.
            // For example, an older day in 24-hour mode gives "E, d MMM yyyy HH:mm".
            if (separatorType == 1) {

                Date now = new Date();

                if (AppUtils.compare(entry.getHistoryTimestamp(), now) == 0) {
                    // Today
                    header = this.context.getString(R.string.chat_timestamp_today) + " ";
                } else if (AppUtils.compare(entry.getHistoryTimestamp(), now) == -1) {
                    // Yesterday
                    header = this.context.getString(R.string.chat_timestamp_yesterday) + " ";
                } else {
                    // Other day
                    datePattern = "E, d MMM yyyy ";
                }
            }

            String format = "";
            if (DateFormat.is24HourFormat(context)) {
                format = datePattern + "HH:mm";
            } else {
                format = datePattern + "h:mm aa";
            }

            // Formats with the device's default locale and time zone, so the same entry can read
            // differently after either setting changes.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());

            // Add timestamp
            timestamp = header + sdf.format(entry.getHistoryTimestamp());

            // The cast assumes the entry is a HistoryEntryData holding a Call; any other entry
            // throws ClassCastException.
            final Call data = (Call) ((HistoryEntryData) entry).getData();

            // Only disconnected calls with a positive duration show their length
            if (data.getState() == Call.State.STATE_DISCONNECTED && data.getDuration() > 0) {
                // The duration is split as seconds. For example, 3725 gives hours 1, leaving 125,
                // then minutes 2, leaving 5 seconds, so the text ends in " - 1 <hours> 2 <minutes>
                // 5 <seconds>". A zero part is left out, so 3600 shows only " - 1 <hours>".
                int duration = data.getDuration();

                timestamp += " -";
                int hours = duration / 3600;
                duration -= hours * 3600;
                int minutes = duration / 60;
                duration -= minutes * 60;
                int seconds = duration;

                if (hours > 0) {
                    timestamp += " " + hours + " " + this.context.getResources().getString(R.string.call_duration_hours);
                }

                if (minutes > 0) {
                    timestamp += " " + minutes + " " + this.context.getResources().getString(R.string.call_duration_minutes);
                }

                if (seconds > 0) {
                    timestamp += " " + seconds + " " + this.context.getResources().getString(R.string.call_duration_seconds);
                }
            }
        }
        return timestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatListAdapter) {
        View view = convertView;

        CallHolder holder;
        // A recycled row whose tag is a different holder class comes from another bubble type, so
        // it is inflated again instead of being cast.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof CallHolder)) {
            // Inflate layout for current item
            view = inflater.inflate(R.layout.chat_balloon_call, parent, false);

            // Create holder for current view
            holder = new CallHolder();
            holder.wrapperView = view.findViewById(R.id.rl_wrapper);
            holder.containerView = view.findViewById(R.id.rl_container);
            holder.separatorView = (FontTextView) view.findViewById(R.id.tv_call_separator);
            holder.selectBox = (CheckBox) view.findViewById(R.id.cb_delete);

            // Save holder in view
            view.setTag(holder);
        } else {
            // Get holder
            holder = (CallHolder) view.getTag();
        }

        // Set text
        if (timestamp != null) {
            holder.separatorView.setText(timestamp);
            holder.separatorView.setVisibility(View.VISIBLE);
        } else {
            holder.separatorView.setVisibility(View.GONE);
        }

        // A call row never shows its delete checkbox, even in delete mode.
        if (holder.selectBox != null) {
            holder.selectBox.setVisibility(View.GONE);
        }

        // Reapplied on every bind because recycled rows may carry other padding.
        holder.separatorView.setCompoundDrawablePadding((int) (context.getResources().getDimension(R.dimen.vf_dim_half)));

        // Bubble type
        MessageItem2 cb = null;
        // A call start looks ahead one row and a call end looks back one row, so their looks
        // depend on list order.
        switch (viewType) {
        // Incoming call
            case 0:
                // On the last row no next message exists and cb stays null, so the plain
                // background branch is used.
                if (chatListAdapter.getConversationMessages().size() > (position + 1)) {
                    cb = chatListAdapter.getConversationMessages().get(position + 1);
                }

                holder.wrapperView.setVisibility(View.VISIBLE);
                // When the next row is an empty, important composer that is not itself followed by
                // a call end, this row gets a rounded background. Its long-click, checkbox and
                // wrapper state then use position + 1, so selecting it acts on the composer entry.
                if (cb != null && cb instanceof CallComposerBubble && ((CallComposerBubble) cb).isCallComposerEmpty() && ((CallComposerBubble) cb).isImportant()
                        && !((CallComposerBubble) cb).hasSharedContentDuringCall(chatListAdapter, position + 1)) {
                    if (adapter.isInDeleteMode()) {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start_delete_mode_rounded);
                    } else {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start_rounded);
                    }
                    holder.wrapperView.setOnLongClickListener(createLongClickListener(adapter, position + 1, view));
                    applySelectBoxState(cb, holder, holder.selectBox);
                    applyWrapperState(cb, holder, holder.wrapperView);
                } else if (cb instanceof CallBubble && cb.getViewType() == 23 || cb instanceof TypingIndicatorRenderer) {
                    holder.wrapperView.setVisibility(View.GONE);
                } else {
                    if (adapter.isInDeleteMode()) {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start_delete_mode);
                    } else {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start);
                    }
                }

                // Set drawable and margin
                holder.separatorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vf_icon_incoming_call_white, 0, important ? R.drawable.vf_icon_prio_high_white : 0, 0);
                // A call start has a quarter top margin and no bottom margin; the call end uses
                // the reverse.
                AppUtils.setTopMargin(holder.containerView, (int) (context.getResources().getDimension(R.dimen.vf_dim_quarter)));
                AppUtils.setBottomMargin(holder.containerView, 0);

                // The accessibility text is a fixed English string built from direction and
                // importance.
                holder.separatorView.setContentDescription("Incoming" + (important ? " important" : "") + " call");
                break;

            // Outgoing call
            case 1:

                // Same look-ahead rules as the incoming case; only the icon and the content
                // description differ.
                if (chatListAdapter.getConversationMessages().size() > (position + 1)) {
                    cb = chatListAdapter.getConversationMessages().get(position + 1);
                }

                holder.wrapperView.setVisibility(View.VISIBLE);
                if (cb != null && cb instanceof CallComposerBubble && ((CallComposerBubble) cb).isCallComposerEmpty() && ((CallComposerBubble) cb).isImportant()
                        && !((CallComposerBubble) cb).hasSharedContentDuringCall(chatListAdapter, position + 1)) {
                    if (adapter.isInDeleteMode()) {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start_delete_mode_rounded);
                    } else {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start_rounded);
                    }
                    holder.wrapperView.setOnLongClickListener(createLongClickListener(adapter, position + 1, view));
                    applySelectBoxState(cb, holder, holder.selectBox);
                    applyWrapperState(cb, holder, holder.wrapperView);
                } else if (cb instanceof CallBubble && cb.getViewType() == 23 || cb instanceof TypingIndicatorRenderer) {
                    holder.wrapperView.setVisibility(View.GONE);
                } else {
                    if (adapter.isInDeleteMode()) {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start_delete_mode);
                    } else {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_start);
                    }
                }

                // Set drawable and margin
                holder.separatorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vf_icon_outgoing_call_white, 0, important ? R.drawable.vf_icon_prio_high_white : 0, 0);

                AppUtils.setTopMargin(holder.containerView, (int) (context.getResources().getDimension(R.dimen.vf_dim_quarter)));
                AppUtils.setBottomMargin(holder.containerView, 0);

                holder.separatorView.setContentDescription("Outgoing" + (important ? " important" : "") + " call");
                break;

            // End of call
            case 23:
                // For the first row or an empty list there is no previous message, so the call end
                // is shown.
                if (chatListAdapter.getConversationMessages().size() <= 0 || position <= 0) {
                    cb = null;
                } else {
                    cb = chatListAdapter.getConversationMessages().get(position - 1);
                }

                // Call composer empty bubble
                if (cb != null && cb instanceof CallComposerBubble && ((CallComposerBubble) cb).isCallComposerEmpty() && ((CallComposerBubble) cb).isImportant()) {
                    // A call end that follows an empty, important composer is hidden.
                    holder.wrapperView.setVisibility(View.GONE);
                } else if (cb instanceof CallBubble) {
                    // Any CallBubble before it hides the call end. Together with the look-ahead at
                    // call starts, a start directly followed by an end hides both wrappers.
                    holder.wrapperView.setVisibility(View.GONE);
                } else {
                    holder.wrapperView.setVisibility(View.VISIBLE);

                    // Set drawable and margin
                    holder.separatorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vf_icon_call_end_white, 0, 0, 0);

                    holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_end);

                    if (adapter.isInDeleteMode()) {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_end_delete_mode);
                    } else {
                        holder.wrapperView.setBackgroundResource(R.drawable.vf_chat_bubble_call_end);
                    }
                }

                // Zero top margin with a quarter bottom margin closes the call group visually.
                AppUtils.setTopMargin(holder.containerView, 0);
                AppUtils.setBottomMargin(holder.containerView, (int) (context.getResources().getDimension(R.dimen.vf_dim_quarter)));

                holder.separatorView.setContentDescription("Call end");
                break;
        }

        return view;
    }

    /**
     * Neighbouring rows and CallComposerBubble.hasSharedContentDuringCall compare this value with
     * 23 to detect a call end.
     */
    @Override
    public int getViewType() {
        return viewType;
    }

    /**
     * Same test as getViewType() == 23, as used by neighbouring rows.
     */
    public boolean isCallEnd() {
        return viewType == 23;
    }

    public int getSeparatorType() {
        return separatorType;
    }
}
