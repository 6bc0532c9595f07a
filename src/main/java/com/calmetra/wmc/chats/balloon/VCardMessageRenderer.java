/*
 * Builds a vCard bubble by delegating to the base vCard view with the peer URI from construction,
 * then adds the group sender line.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

public class VCardMessageRenderer extends MessageEntryVCard {
    private URI peerUri;

    /**
     * Instantiates a new Vcard message renderer.
     *
     * @param activity the activity
     * @param adapter  the adapter
     * @param entry    the entry
     * @param peerUri  the peer uri
     */
    public VCardMessageRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, URI peerUri) {
        super(activity, adapter, entry);
        this.peerUri = peerUri;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        HistoryEntryPreview entry = this.chatEntry;
        // The base class handles inflation, reuse and content; this method only adds the sender
        // line afterwards.
        View view = getVCardView(position, convertView, parent, inflater, entry, peerUri);

        bindGroupSender(activity, entry.getEntry(), peerUri, view);

        return view;
    }

    @Override
    public int getViewType() {
        // The direction selects one of two view type values.
        return isIncoming() ? 21 : 22;
    }
}
