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

/**
 * MessageEntryGroupFileTransferSticker
 * <p>
 * Sticker entry shown in a group chat.
 * <p>
 * The chat bubble is the same as the sticker message.
 */
public class MessageEntryGroupFileTransferSticker extends MessageEntryFileTransferSticker {

    /**
     * Sender of this entry, used for the group sender info and the status bar background.
     */
    private URI mContact;

    /**
     * Constructor
     *
     * @param activity  Chat activity
     * @param fragment  Chat fragment
     * @param message   Entry type message
     * @param contact   FileTransfer Entry contact
     */
    public MessageEntryGroupFileTransferSticker(Activity activity, BaseChatFragment fragment, Entry message,
                                                URI contact) {
        super(activity, fragment, message);
        this.mContact = contact;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {
        EntryWrapper messageWrapper = mMessageWrapper;
        // The parent builds the bubble, so it looks the same as in a one-to-one chat. The group
        // sender info and the status bar background are then applied over it.
        View view = getViewSticker(position, convertView, parent, inflater, messageWrapper);
        setGroupChatContactInfo(mActivity, messageWrapper.getEntry(), mContact, view);
        RelativeLayout statusBar = (RelativeLayout) view.findViewById(R.id.rl_status_bar);
        setBackgroundStatus(statusBar, messageWrapper.getEntry().isIncoming(), mContact);
        // Visibility is set last, after the background has been applied to the same status bar.
        setStatusBarVisibility(statusBar);
        return view;
    }

    @Override
    public int getViewType() {
        // The bubble is built by the parent sticker view, so the parent's sticker view type applies.
        return super.getViewType();
    }
}
