/*
 * Builds the chat list row for a call event. The constructor formats the entry's history timestamp
 * once and picks one of five call entry types from the type argument and the message direction.
 * getView then reuses or inflates the call balloon layout, shows the timestamp, and sets the icon
 * and the connector lines for that type. mContext is kept from construction only for dimension
 * lookups during getView, and getViewType exposes the chosen type to the adapter.
 */
package com.calmetra.wmc.chats.object;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class of the call related to the chat.
 *
 */
public class MessageEntryCall extends MessageEntry {

    /**
     * String of the call timestamp
     */
    private String mTimestamp;
    /**
     * MESSAGE_ENTRY_TYPE of the call
     */
    private MESSAGE_ENTRY_TYPE mType;
    /**
     * Context to get the resources
     */
    private Context mContext;

    /**
     * Constructor
     *
     * @param context Context to get the resources
     * @param message Message object associated to the call
     * @param typeArg Type of the call
     */
    public MessageEntryCall(final Context context, final Entry message, final int typeArg) {
        super(message);
        mContext = context;

        // The timestamp is formatted once, here, so a later change to the device's 24-hour setting
        // or locale reaches this entry only when a new one is built.
        mTimestamp = getFormattedTimestamp(context, message.getHistoryTimestamp());

        // 8192: call composer entry, 65536: call end entry
        if (typeArg == 8192) {
            // Composer entries (typeArg 8192) split by direction, but call end entries (65536)
            // ignore it. Any other value, for example 0, falls through to the plain incoming or
            // outgoing branch.
            if (message.isIncoming()) {
                this.mType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_INCOMING_COMPOSER;
            } else {
                this.mType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_OUTGOING_COMPOSER;
            }
        } else if (typeArg == 65536) {
            this.mType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_END;
        } else if (message.isIncoming()) {
            this.mType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_INCOMING;
        } else {
            this.mType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_OUTGOING;
        }
    }

    /**
     * Formats the timestamp hour using the 12h or 24h format depending on device settings
     *
     * @param context Application context to be used to get verify the 24h time format
     * @param time Time to format
     * @return Time formatted
     */
    public static String getFormattedTimestamp(final Context context,
                                               final Date time) {
        // The date part is always the same, and the time part depends on the setting: " - HH:mm"
        // for 24-hour clocks, or " - hh:mm aa" for 12-hour clocks with an AM/PM marker.
        String format = "E dd MMMM yyyy";
        if (DateFormat.is24HourFormat(context)) {
            format += " - HH:mm";
        } else {
            format += " - hh:mm aa";
        }

        // A new formatter is built on every call, using the device's default locale for day and
        // month names and its default time zone for the displayed hour.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(time);
    }

    /**
     * Gets the call date and time
     *
     * @return String with date and time of the call
     */
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Get the call view
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent, final LayoutInflater inflater, final ChatAdapter chatAdapter) {
        MessageEntryCallHolder holder;
        View view = convertView;
        // A recycled row is reused only if its tag holds this class's holder. A null or foreign
        // view is inflated fresh and gets a new holder stored as its tag, so later reuse skips the
        // findViewById lookups.
        if (view != null && view.getTag() != null && view.getTag() instanceof MessageEntryCallHolder) {
            holder = (MessageEntryCallHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.chat_balloon_call, parent, false);
            holder = new MessageEntryCallHolder();
            holder.timestamp = (FontTextView) view.findViewById(R.id.tv_chat_separator);
            holder.icon = (ImageView) view.findViewById(R.id.iv_call_icon);
            holder.topLine = view.findViewById(R.id.v_top_line);
            holder.bottomLine = view.findViewById(R.id.v_bottom_line);
            view.setTag(holder);
        }

        // Set timestamp
        if (mTimestamp != null) {
            // Visibility is set in both branches because a recycled row keeps whatever state its
            // previous entry left.
            holder.timestamp.setText(mTimestamp);
            holder.timestamp.setVisibility(View.VISIBLE);
        } else {
            holder.timestamp.setVisibility(View.GONE);
        }

        // Verify the type of the call
        switch (this.mType) {
            case MESSAGE_ENTRY_CALL_INCOMING:
                holder.icon.setImageResource(WmcApplication.getAttributeId(R.attr.imageIncomingCall));
                // Each case sets the height and visibility of both lines, since recycled rows keep
                // old values. INVISIBLE, unlike GONE, still takes up layout space. For all four
                // call and composer types, the top line is hidden and the half-height bottom line
                // is shown.
                holder.topLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.topLine.setVisibility(View.INVISIBLE);
                holder.bottomLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.bottomLine.setVisibility(View.VISIBLE);
                break;
            case MESSAGE_ENTRY_CALL_OUTGOING:
                holder.icon.setImageResource(WmcApplication.getAttributeId(R.attr.imageOutgoingCall));
                holder.topLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.topLine.setVisibility(View.INVISIBLE);
                holder.bottomLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.bottomLine.setVisibility(View.VISIBLE);
                break;
            case MESSAGE_ENTRY_CALL_INCOMING_COMPOSER:
                holder.icon.setImageResource(WmcApplication.getAttributeId(R.attr.imageIncomingCallComposer));
                holder.topLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.topLine.setVisibility(View.INVISIBLE);
                holder.bottomLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.bottomLine.setVisibility(View.VISIBLE);
                break;
            case MESSAGE_ENTRY_CALL_OUTGOING_COMPOSER:
                holder.icon.setImageResource(WmcApplication.getAttributeId(R.attr.imageOutgoingCallComposer));
                holder.topLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.topLine.setVisibility(View.INVISIBLE);
                holder.bottomLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.bottomLine.setVisibility(View.VISIBLE);
                break;
            case MESSAGE_ENTRY_CALL_END:
                holder.icon.setImageResource(WmcApplication.getAttributeId(R.attr.imageEndCall));
                // The end entry mirrors the other types: a visible top line, and an invisible
                // bottom line whose height is quarter plus half. Each dimension is truncated to
                // int separately before the sum, which leaves extra blank space below the row.
                holder.topLine.getLayoutParams().height = (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.topLine.setVisibility(View.VISIBLE);
                holder.bottomLine.getLayoutParams().height =
                        (int) mContext.getResources().getDimension(R.dimen.vf_dim_quarter) + (int) mContext.getResources().getDimension(R.dimen.vf_dim_half);
                holder.bottomLine.setVisibility(View.INVISIBLE);
                break;
            // The constructor assigns only the five types above, so entries built through it never
            // reach this branch.
            default:
                break;
        }

        return view;
    }

    /**
     * @see com.calmetra.wmc.chats.object.MessageEntry#getViewType()
     */
    @Override
    public int getViewType() {
        // The ordinal serves as the adapter's view type. MessageEntryCallComposer returns the same
        // composer ordinals, so a recycled view for one of these types may come from either class,
        // which is why getView checks the tag's class before reusing a holder.
        return this.mType.ordinal();
    }

    /**
     * @see com.calmetra.wmc.chats.object.MessageEntry#isMessage()
     */
    @Override
    public boolean isMessage() {
        // Returning false marks call rows as non-message entries for callers that check isMessage.
        return false;
    }

    /**
     * MessageEntryCallHolder holder class
     */
    private class MessageEntryCallHolder {
        /**
         * TextView with the call timestamp
         */
        FontTextView timestamp;
        /**
         * ImageView with the respective icon to the call type
         */
        ImageView icon;
        /**
         * Call top line
         */
        View topLine;
        /**
         * Call bottom line
         */
        View bottomLine;
    }
}
