package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.ParticipantsEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

/**
 * Custom separator specific for group chats. It is used to keep track of the participants that
 * joined or left the group chat.
 */
public class MessageEntryParticipant extends MessageEntry {

    // Store Activity
    private Activity mActivity;

    /**
     * Default constructor
     *
     * @param activity    Activity
     * @param chatFragment Chat Fragment
     * @param entry       Participant Entry
     */
    public MessageEntryParticipant(Activity activity, BaseChatFragment chatFragment,
                                   Entry entry) {
        super(entry);

        mActivity = activity;
        this.mChatFragment = chatFragment;
    }

    /**
     * Gets the {@link ParticipantsEntry} associated with this message
     *
     * @return {@link ParticipantsEntry} associated with this message
     */
    public ParticipantsEntry getParticipantsEntry() {
        Entry messageEntry = mMessageWrapper.getEntry();
        // This cast assumes the constructor was given a ParticipantsEntry. Any other entry type
        // throws ClassCastException.
        return (ParticipantsEntry) messageEntry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {

        ParticipantHolder holder;

        ParticipantsEntry participantsEntry = (ParticipantsEntry) mMessageWrapper.getEntry();

        // instanceof is false for a null tag, so a view without a tag is also inflated again.
        if (convertView == null || !(convertView.getTag() instanceof ParticipantHolder)) {

            // No view available for the current position, so we're creating a new one
            convertView = inflater.inflate(R.layout.chat_separator, parent, false);

            holder = new ParticipantHolder();
            holder.isTypingText = (FontTextView) convertView.findViewById(R.id.tv_chat_separator);
            holder.participantWrapper = (LinearLayout) convertView.findViewById(R.id.ll_chat_participant_wrapper);
            holder.participantMessage = (FontTextView) convertView.findViewById(R.id.tv_participant_message);
            holder.participantTimestamp = (FontTextView) convertView.findViewById(R.id.tv_participant_timestamp);

            convertView.setTag(holder);
        } else {
            holder = (ParticipantHolder) convertView.getTag();
        }

        // Reset all the variables
        holder.isTypingText.setVisibility(View.GONE);
        holder.participantWrapper.setVisibility(View.VISIBLE);
        holder.participantTimestamp.setVisibility(View.VISIBLE);
        // Starts empty, so a state not handled below keeps an empty message unless the local-user
        // branch replaces it.
        String message = "";

        /**
         * 1 - Joined
         * 2 - Left
         * 3 - Started a group chat
         */
        GroupChatParticipant.GroupChatParticipantState state = GroupChatParticipant.GroupChatParticipantState
                .values()[participantsEntry.getState()];

        // The state is looked up by its position in the enum. Reordering GroupChatParticipantState
        // changes how stored values map.
        switch (state) {

            // The invited state is shown with the "joined" text.
            case GCP_STATE_INVITED:
                message = mChatFragment.getString(R.string.group_chat_notification_joined);
                break;

            case GCP_STATE_LEFT:
                message = mChatFragment.getString(R.string.group_chat_notification_left);
                break;

            case GCP_STATE_ADDED:
                List<URI> peers = participantsEntry.getPeers();
                // Peer names are joined as a list. With peers A, B, C this gives "A, B and C"; one
                // peer gives just "A"; none gives only the started text.
                for (int i = 0; i < peers.size(); i++) {

                    if (i > 0) {
                        if ((i == peers.size() - 1)) {
                            message += " " + mChatFragment.getString(R.string.chat_typing_and) + " ";
                        } else {
                            message += ", ";
                        }
                    }

                    String name = ContactUtils.getContactName(peers.get(i));
                    message += TextUtils.htmlEncode(name);
                }

                message += " " + mChatFragment.getString(R.string.group_chat_started);
                // The started-group line hides the timestamp. Other states keep the one made
                // visible above.
                holder.participantTimestamp.setVisibility(View.GONE);
                break;

            default:
                break;

        }

        URI myNumber = Utils.getMyPhoneNumber();
        // Only usernames are compared. When the peer is the local user and the state is left,
        // this text replaces whatever the switch built.
        if (state == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT
                && myNumber.getUsername().equals(participantsEntry.getPeer().getUsername())) {
            message = mChatFragment.getString(R.string.group_chat_user_left);
        } else {
            // The contact name goes into the %1$s placeholder wrapped in bold tags. Html.fromHtml
            // below renders them.
            String contactName = ContactUtils.getContactName(participantsEntry.getPeer());

            // Replace template args on the string
            message = message.replace("%1$s", "<b>" + TextUtils.htmlEncode(contactName) + "</b>");
        }

        holder.participantMessage.setText(Html.fromHtml(message));
        holder.participantTimestamp.setText(Utils.getFullFormattedTime(mActivity, participantsEntry.getTimestamp()));

        // Forced visible because a recycled view may have been hidden.
        convertView.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_PARTICIPANT.ordinal();
    }

    @Override
    public boolean isMessage() {
        return false;
    }

    private class ParticipantHolder {
        FontTextView isTypingText;
        LinearLayout participantWrapper;
        FontTextView participantMessage;
        FontTextView participantTimestamp;
    }
}
