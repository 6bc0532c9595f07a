/*
 * Renders a file-transfer message of a group conversation. It first builds the inherited
 * file-transfer view with the sender's URI, then adds the group details: the participant contact
 * info, a group bubble background chosen by direction and sender, and the status bar visibility.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

public class MessageEntryGroupFileTransfer extends MessageEntryFileTransfer
{
    /**
     * Sender of the transfer, used for the contact info and the background.
     */
    private URI mContact;

    /**
     * MessageEntryGroupFileTransfer is used to display a file transfer message
     * of a group conversation
     * 
     * @param activity activity that launched the fragment
     * @param chatFragment the chat fragment
     * @param entry the entry
     * @param contact contact URI of the participant sender
     */
    public MessageEntryGroupFileTransfer(Activity activity, BaseChatFragment chatFragment, Entry entry, URI contact)
    {
        super(activity, chatFragment, entry);
        mContact = contact;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter chatAdapter)
    {
        EntryWrapper entryWrapper = mMessageWrapper;
        // The base view is built first because the group calls below look up views inside the
        // returned bubble.
        View returnView = getFileTransferView(position, convertView, parent, inflater, entryWrapper, mContact);

        setGroupChatContactInfo(mActivity, entryWrapper.getEntry(), mContact, returnView);

        // The background is picked by message direction, with the group flag set to true and the
        // sender URI.
        setBackgroundResourceFT(returnView.findViewById(R.id.rl_message_container),
                                returnView.findViewById(R.id.ll_message_wrapper),
                                entryWrapper.getEntry().isIncoming(),
                                true,
                                mContact);

        setStatusBarVisibility((RelativeLayout) returnView.findViewById(R.id.rl_status_bar));

        return returnView;
    }

    @Override
    public int getViewType()
    {
        // Group transfers get their own view type ordinals, separate from one-to-one transfers and
        // split by direction.
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_INCOMING.ordinal()
                        : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_OUTGOING.ordinal());
    }
}
