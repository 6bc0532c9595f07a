/*
 * Builds a sticker bubble by delegating layout and content to the sticker base view. It then adds
 * the group sender line and styles the status bar using the peer URI given at construction.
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
 * Render a sticker thumbnail into the conversation area.
 */
public class StickerMessageRenderer extends FileTransferStickerView {
    private URI peerUri;

    /**
     * Instantiates a new Sticker message renderer.
     *
     * @param activity the activity
     * @param adapter  the adapter
     * @param entry    the entry
     * @param peerUri  the peer uri
     */
    public StickerMessageRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, URI peerUri) {
        super(activity, adapter, entry);
        this.peerUri = peerUri;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        HistoryEntryPreview entry = this.chatEntry;
        // The base view handles inflation, reuse and content; the status bar is then looked up by
        // id in whatever view it returns.
        View view = getViewSticker(position, convertView, parent, inflater, entry);

        bindGroupSender(activity, entry.getEntry(), peerUri, view);

        RelativeLayout statusBar = (RelativeLayout) view.findViewById(R.id.rl_status_bar);
        // The background is set from direction and peer before the status bar visibility is
        // applied.
        setFileTransferBubbleBackground(statusBar, HistoryEntryUtils.isIncoming(entry.getEntry()), peerUri);
        setStatusBarVisibility(statusBar);

        return view;
    }

    @Override
    public int getViewType() {
        // The direction selects one of two view type values.
        return isIncoming() ? 21 : 22;
    }
}
