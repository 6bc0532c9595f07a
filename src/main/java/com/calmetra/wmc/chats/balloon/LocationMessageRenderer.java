/*
 * Builds the chat bubble for a location message in a conversation with a known peer URI, reusing a
 * recycled row when it already holds a location holder for the same direction. Outgoing entries
 * get the right-side layout and incoming ones the group left-side layout. The shared base class
 * then fills the map thumbnail, status icons and label. After that, the sender line, bubble
 * background and status bar are applied using the stored peer URI.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;

public class LocationMessageRenderer extends LocationRenderer {
    /**
     * Peer of the conversation, passed to the base binding, the group sender line and the bubble
     * background; it stays as given at construction.
     */
    private URI peerUri;

    /**
     * Instantiates a new Location message renderer.
     *
     * @param activity the activity
     * @param adapter  the adapter
     * @param entry    the entry
     * @param peerUri  the peer uri
     */
    public LocationMessageRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, URI peerUri) {
        super(activity, adapter, entry);
        this.peerUri = peerUri;
    }

    @Override
    public View getLocationView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        HistoryEntryPreview entry = this.chatEntry;

        LocationHolder locationHolder;
        View convertViewTmp = convertView;
        // A recycled row is reused only if its tag is a LocationHolder whose flagged value equals
        // this entry's incoming state, because incoming and outgoing rows come from different
        // layouts. A null view, a missing tag, a foreign holder or a direction mismatch forces a
        // fresh inflate.
        if (convertViewTmp == null || convertViewTmp.getTag() == null || !(convertViewTmp.getTag() instanceof LocationHolder) ||
                HistoryEntryUtils.isIncoming(entry.getEntry()) != ((LocationHolder) convertViewTmp.getTag()).flagged) {
            convertViewTmp = (!HistoryEntryUtils.isIncoming(entry.getEntry())) ? inflater.inflate(R.layout.chat_balloon_right_location, parent, false) : inflater.inflate(R.layout.group_chat_balloon_location_left, parent, false);
            locationHolder = new LocationHolder();
            locationHolder.messageContainer = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_message_container);
            locationHolder.locationLabel2 = (TextView) convertViewTmp.findViewById(R.id.tv_location_label);
            locationHolder.participantName = (TextView) convertViewTmp.findViewById(R.id.tv_message_status);
            locationHolder.mapImage = (RoundedImageView) convertViewTmp.findViewById(R.id.iv_map);
            locationHolder.messageWrapper = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_message_wrapper);
            locationHolder.sendingIcon = (ImageView) convertViewTmp.findViewById(R.id.iv_message_status);
            locationHolder.deliveryIcon = (ImageView) convertViewTmp.findViewById(R.id.iv_message_status_failed);
            locationHolder.statusIcon = (ImageView) convertViewTmp.findViewById(R.id.iv_sending_animation);
            locationHolder.messageWrapperInner = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_message_wrapper);
            locationHolder.selectBox = (CheckBox) convertViewTmp.findViewById(R.id.cb_delete);
            locationHolder.statusBar = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_status_bar);
            // Records the direction the layout was inflated for, so the reuse check above can
            // compare the next entry against it.
            locationHolder.flagged = HistoryEntryUtils.isIncoming(entry.getEntry());
            locationHolder.mapImage.setRoundedEnabled(true);
            locationHolder.mapImage.setRadius(activity.getResources().getDimension(R.dimen.chat_bubble_radius));
            // Storing the holder on the view lets the next call skip all the findViewById lookups.
            convertViewTmp.setTag(locationHolder);
        } else {
            locationHolder = (LocationHolder) convertViewTmp.getTag();
        }

        // Runs before the sender, background and status bar steps; it starts by clearing the
        // recycled row's listeners, images and width.
        setLocationViewComponents(locationHolder, entry, position, convertViewTmp, peerUri);

        bindGroupSender(activity, entry.getEntry(), peerUri, convertViewTmp);

        setBubbleBackground(locationHolder.messageContainer, locationHolder.messageWrapperInner, HistoryEntryUtils.isIncoming(entry.getEntry()), true, peerUri);
        setStatusBarVisibility(locationHolder.statusBar);

        return convertViewTmp;
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing rows return separate view type values, so the list can keep the
        // two layouts apart when recycling.
        return isIncoming() ? 19 : 20;
    }
}
