/*
 * Renders a generic file-transfer balloon. getFileTransferView from the parent class builds and
 * binds the row with the URI given at construction. getView then adds the group sender, the bubble
 * background by direction, and status-bar visibility.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

/**
 * File Transfer View
 */
public class FileTransferView extends MessageEntryFileTransfer {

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
    public FileTransferView(Activity activity, BaseChatFragment fragment, HistoryEntry entry, URI uri) {
        super(activity, fragment, entry);
        // Kept for the lifetime of the item and passed to each helper on every getView call.
        this.uri = uri;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
        ChatAdapter adapter) {
        HistoryEntryPreview chatEntry = this.chatEntry;

        final View view = getFileTransferView(position, convertView, parent, inflater, chatEntry, this.uri);

        bindGroupSender(this.activity, chatEntry.getEntry(), this.uri, view);
        setFileTransferBubbleBackground(view.findViewById(R.id.rl_message_container),
            view.findViewById(R.id.ll_message_wrapper), HistoryEntryUtils.isIncoming(chatEntry.getEntry()), true,
            this.uri);
        setStatusBarVisibility((RelativeLayout) view.findViewById(R.id.rl_status_bar));

        return view;
    }

    @Override
    public int getViewType() {
        // Distinct types for incoming and outgoing balloons, since they use different layouts.
        return isIncoming() ? 16 : 17;
    }
}
