/*
 * Renders text message balloons. A recycled row is reused only when its holder matches the entry's
 * direction; otherwise a direction-specific layout is inflated and its children cached in a
 * MessageItem2.ViewHolder. Binding then goes through the incoming or outgoing helper, and only
 * incoming rows get the background set here. Finally the status icons are aligned with the last
 * line of text.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

/** Instant message balloon view */
public class InstantMessageView extends BaseMessageItem {

    /**
     * URI
     */
    private URI uri;

    /**
     * Constructor
     *
     * @param activity    Activity
     * @param fragment    Fragment
     * @param entry       Entry
     * @param uri         Given URI
     */
    public InstantMessageView(Activity activity, BaseChatFragment fragment, HistoryEntry entry,
        URI uri) {
        super(activity, fragment, entry);
        this.uri = uri;
    }

    @Override
    public View getChatView(int position, View convertView, ViewGroup parent,
        LayoutInflater inflater,
        ChatAdapter adapter) {
        HistoryEntryPreview chatEntry = this.chatEntry;

        View view;
        MessageItem2.ViewHolder holder;

        // A recycled view is reused only if its tag is a MessageItem2.ViewHolder for the same
        // direction; otherwise the left and right layouts would mix.
        if (convertView == null
            || (convertView.getTag() == null || !(convertView.getTag() instanceof MessageItem2.ViewHolder))
            || HistoryEntryUtils
            .isIncoming(chatEntry.getEntry()) != ((MessageItem2.ViewHolder) convertView.getTag()).flagged) {
            // Can't reuse view. Inflate and set view components
            holder = new MessageItem2.ViewHolder();
            if (HistoryEntryUtils.isIncoming(chatEntry.getEntry())) {
                // Incoming messages always use the group-chat left layout, whether or not the chat
                // is a group.
                view = inflateBalloon(true, parent, inflater);
            } else {
                view = inflateBalloon(false, parent, inflater);
                // Only the outgoing layout has the sending animation icon, so incoming holders
                // keep statusIcon null.
                holder.statusIcon = (ImageView) view.findViewById(R.id.iv_sending_animation);
            }

            holder.sendingIcon = (ImageView) view.findViewById(R.id.iv_message_status);
            holder.deliveryIcon = (ImageView) view.findViewById(R.id.iv_message_status_failed);
            holder.participantName = (TextView) view.findViewById(R.id.tv_message_status);
            // locationLabel holds the message text view in this layout.
            holder.locationLabel = (TextView) view.findViewById(R.id.tv_message);
            holder.progressWrapper = (LinearLayout) view.findViewById(R.id.ll_status_container);
            holder.selectBox = (CheckBox) view.findViewById(R.id.cb_delete);
            holder.flagged = HistoryEntryUtils.isIncoming(chatEntry.getEntry());
            view.setTag(holder);
        } else {
            // Reuse view
            view = convertView;
            holder = (MessageItem2.ViewHolder) view.getTag();
        }

        if (HistoryEntryUtils.isIncoming(chatEntry.getEntry())) {
            setIncomingInstantMessageViewComponents(view, holder, chatEntry, position, uri);
            // The background is applied only to incoming balloons, using the URI given at
            // construction.
            setBackgroundResource((RelativeLayout) view.findViewById(R.id.rl_message_container),
                (LinearLayout) view.findViewById(R.id.ll_message_container), true, true, uri);
        } else {
            setOutgoingInstantMessageViewComponents(view, holder, chatEntry, position);
        }

        // adjust status according to the location of the last line of text
        alignBalloonStatus(view, holder);

        return view;
    }

    /**
     * Align status icons with text
     *
     * @param view    Balloon view
     * @param holder  Holder
     */
    private void alignBalloonStatus(View view, MessageItem2.ViewHolder holder) {
        // Incoming rows use the participant name from a group holder stored under
        // tag_key_group_chat_holder if there is one. Otherwise they use the layout's own
        // tv_participant_name.
        if (holder.flagged) {
            Object tag = view.getTag(R.id.tag_key_group_chat_holder);
            alignStatusWithLastLineIncoming(holder, tag != null && tag instanceof MessageItem2.GroupHolder
                ? ((MessageItem2.GroupHolder) tag).participantName
                : (TextView) view.findViewById(R.id.tv_participant_name));
        } else {
            alignStatusWithLastLineOutgoing(holder);
        }
    }

    /**
     * Inflate current balloon
     *
     * @param incoming  Incoming entry item
     * @param parent    Parent view
     * @param inflater  Inflate instance
     * @return Balloon view
     */
    private View inflateBalloon(boolean incoming, ViewGroup parent, LayoutInflater inflater) {
        return incoming ? inflater
            .inflate(R.layout.group_chat_balloon_message_left, parent, false)
            : inflater.inflate(R.layout.chat_balloon_right_message, parent, false);
    }

    @Override
    public int getViewType() {
        // Return instant message type
        return isIncoming() ? 4 : 5;
    }
}
