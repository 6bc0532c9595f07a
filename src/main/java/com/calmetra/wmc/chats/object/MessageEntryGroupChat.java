/*
 * Renders a text message of a group conversation as a chat bubble. Incoming messages use the group
 * left layout and the sender URI given to the constructor, which selects the participant details
 * and the group background. Outgoing messages reuse the one-to-one right layout and setup. After
 * setup, the bottom margin of the message text is adjusted so the status lines up with the text's
 * last line, depending on whether a participant name is shown.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

public class MessageEntryGroupChat extends MessageEntryChat
{
    /**
     * Sender of this message. It is passed to the incoming setup and background calls and is not
     * used for outgoing bubbles.
     */
    private URI mContact;

    /**
     * MessageEntryGroupChat is used to display a chat message of a group
     * conversation
     * 
     * @param activity activity that launched the fragment
     * @param chatFragment chat fragment
     * @param entry the entry
     * @param contact contact URI of the participant sender
     */
    public MessageEntryGroupChat(Activity activity, BaseChatFragment chatFragment, Entry entry, URI contact)
    {
        super(activity, chatFragment, entry);
        mContact = contact;
    }

    @Override
    public View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                            ChatAdapter chatAdapter)
    {
        final EntryWrapper entryWrapper = mMessageWrapper;

        // Rebuilt when the recycled tag holds no holder or one made for the other direction,
        // because incoming and outgoing bubbles inflate different layouts.
        final InstantMessageViewHolder chatHolder;

        // Check if convertView is valid
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof InstantMessageViewHolder)
            || entryWrapper.getEntry().isIncoming() != ((InstantMessageViewHolder) convertView.getTag()).incoming)
        {
            // Inflate new view balloon
            convertView = inflateBalloon(entryWrapper.getEntry().isIncoming(), parent, inflater);

            if (entryWrapper.getEntry().isIncoming())
            {
                // Incoming holder
                chatHolder = new InstantMessageViewHolder();
            }
            else
            {
                // Outgoing holder
                chatHolder = new InstantMessageViewHolder();
                // Only the outgoing layout has a sending animation view; incoming holders leave it
                // null.
                chatHolder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation);
            }

            chatHolder.status = (ImageView) convertView.findViewById(R.id.iv_message_status);
            chatHolder.statusFailed = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
            chatHolder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            chatHolder.message = (TextView) convertView.findViewById(R.id.tv_message);
            chatHolder.statusContainer = (LinearLayout) convertView.findViewById(R.id.ll_status_container);
            chatHolder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);

            // Recorded so the reuse test can spot a direction mismatch on the next bind.
            chatHolder.incoming = entryWrapper.getEntry().isIncoming();
            convertView.setTag(chatHolder);
        }
        else
        {
            chatHolder = (InstantMessageViewHolder) convertView.getTag();
        }

        // Set message view content and make appropriate visualization
        if (entryWrapper.getEntry().isIncoming())
        {
            // Set participant on group name
            setIncomingInstantMessageViewComponents(convertView, chatHolder, entryWrapper, position, mContact);

            // The group background is applied after the incoming setup, to the outer container and
            // the message wrapper, keyed by the sender URI.
            RelativeLayout mainContainerBase = (RelativeLayout) convertView.findViewById(R.id.rl_message_container);
            LinearLayout messageWrapper = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
            setBackgroundResource(mainContainerBase, messageWrapper, true, true, mContact);
        }
        else
        {
            setOutgoingInstantMessageViewComponents(convertView, chatHolder, entryWrapper, position);
        }

        // Runs for both directions after the content is set, because the incoming margin depends
        // on whether the participant name ended up visible.
        alignStatusWithLastLine(convertView, chatHolder);

        return convertView;
    }

    private void alignStatusWithLastLine(View convertView, InstantMessageViewHolder chatHolder)
    {
        if (chatHolder.incoming)
        {
            boolean participantNameVisible = false;
            TextView participantName;
            // Uses the GroupChatContactInfoHolder cached under tag_key_group_chat_holder when
            // present, and otherwise looks the name view up by id.
            Object object = convertView.getTag(R.id.tag_key_group_chat_holder);
            if (object != null && object instanceof GroupChatContactInfoHolder)
            {
                participantName = ((GroupChatContactInfoHolder) object).participantName;
            }
            else
            {
                participantName = (TextView) convertView.findViewById(R.id.tv_participant_name);
            }

            if (participantName != null && participantName.getVisibility() == View.VISIBLE)
            {
                participantNameVisible = true;
            }
            // When the name is visible the text gets no bottom margin. When no name is shown, the
            // margin is the vf_dim_half dimension converted to whole pixels.
            if (participantNameVisible)
            {
                ((LinearLayout.LayoutParams) chatHolder.message.getLayoutParams()).bottomMargin = 0;
            }
            else
            {
                ((LinearLayout.LayoutParams) chatHolder.message.getLayoutParams()).bottomMargin = (int) mChatFragment.getResources()
                                .getDimension(R.dimen.vf_dim_half);
            }
        }
        else
        {
            // Outgoing alignment is handled by the inherited routine.
            alignStatusWithLastLineOutgoing(chatHolder);
        }
    }

    /**
     * Inflate bubble according if message entry is incoming of outgoing.
     * 
     * @param incoming true if is incoming message else false
     * @param parent parent viewgroup
     * @param inflater layout inflater
     * @return inflated view
     */
    private View inflateBalloon(boolean incoming, ViewGroup parent, LayoutInflater inflater)
    {
        // Only the incoming side has a group-specific layout; outgoing group messages share the
        // one-to-one right layout.
        return incoming ? inflater.inflate(R.layout.group_chat_balloon_message_left, parent, false)
                        : inflater.inflate(R.layout.chat_balloon_right_message, parent, false);
    }

    @Override
    public int getViewType()
    {
        // Group chat messages get their own view type ordinals, split by direction.
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_GROUP_INCOMING.ordinal()
                        : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_GROUP_OUTGOING.ordinal());
    }
}
