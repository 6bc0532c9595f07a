/*
 * Shows a vCard message in a group chat: getView lets the inherited getVCardView build or recycle
 * the bubble with the stored contact, then adds the sender's group-chat details to that same view.
 * getViewType returns separate type numbers for incoming and outgoing group vCard rows.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

/**
 * MessageEntryGroupVCard
 * <p>
 * vCard entry shown in a group chat.
 */
public class MessageEntryGroupVCard extends MessageEntryVCard {

    /**
     * Group contact from the constructor, passed to both the bubble builder and the sender-info
     * helper.
     */
    private URI mContact;

    /**
     * Constructor
     *
     * @param activity Chat activity
     * @param fragment Chat fragment
     * @param message  Entry type message
     * @param contact  Entry contact
     */
    public MessageEntryGroupVCard(Activity activity, BaseChatFragment fragment, Entry message, URI contact) {
        super(activity, fragment, message);
        this.mContact = contact;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {
        EntryWrapper messageWrapper = mMessageWrapper;
        View view = getVCardView(position, convertView, parent, inflater, messageWrapper, mContact);
        // Runs after the bubble is built so the sender details land on the returned view.
        setGroupChatContactInfo(mActivity, messageWrapper.getEntry(), mContact, view);

        return view;
    }

    @Override
    public int getViewType() {
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_VCARD_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_VCARD_OUTGOING).ordinal();
    }
}
