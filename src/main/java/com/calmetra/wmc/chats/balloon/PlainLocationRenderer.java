/*
 * Builds a location bubble without a peer URI. Incoming entries get the left layout and outgoing
 * ones the right layout, and a recycled row is reused only when it already holds a LocationHolder
 * of the same direction. After the child views are cached in the holder, the base class binds the
 * map, status icons and label. Then the bubble background, status bar and on-call status are
 * applied. Unlike the peer-based renderer, it passes null as the peer and binds no group sender
 * line.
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
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;

/**
 * Render a location thumbnail into the conversation area.
 */
public class PlainLocationRenderer extends LocationRenderer {

    /**
     * Instantiates a new Location renderer.
     *
     * @param activity the activity
     * @param adapter  the adapter
     * @param entry    the entry
     */
    public PlainLocationRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry) {
        super(activity, adapter, entry);
    }

    /**
     * Instantiates a new Location renderer.
     *
     * @param activity        the activity
     * @param adapter         the adapter
     * @param entry           the entry
     * @param messageToRemove the message to remove
     */
    public PlainLocationRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, HistoryEntry messageToRemove) {
        super(activity, adapter, entry, messageToRemove);
    }

    @Override
    public View getLocationView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        HistoryEntryPreview entry = this.chatEntry;

        LocationHolder locationHolder;
        View convertViewTmp = convertView;
        // Direction is part of the reuse test because the two directions use different layouts. A
        // null view, a missing or foreign tag, or a direction change produces a new row.
        if (convertViewTmp == null || convertViewTmp.getTag() == null || !(convertViewTmp.getTag() instanceof LocationHolder)
                || HistoryEntryUtils.isIncoming(entry.getEntry()) != ((LocationHolder) convertViewTmp.getTag()).flagged) {
            convertViewTmp = (HistoryEntryUtils.isIncoming(entry.getEntry())) ? inflater.inflate(R.layout.chat_balloon_left_location, parent, false) : inflater.inflate(R.layout.chat_balloon_right_location, parent, false);
            locationHolder = new LocationHolder();
            locationHolder.messageContainer = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_message_container);
            locationHolder.locationLabel2 = (TextView) convertViewTmp.findViewById(R.id.tv_location_label);
            locationHolder.participantName = (TextView) convertViewTmp.findViewById(R.id.tv_message_status);
            locationHolder.mapImage = (RoundedImageView) convertViewTmp.findViewById(R.id.iv_map);
            locationHolder.sendingIcon = (ImageView) convertViewTmp.findViewById(R.id.iv_message_status);
            locationHolder.deliveryIcon = (ImageView) convertViewTmp.findViewById(R.id.iv_message_status_failed);
            locationHolder.statusIcon = (ImageView) convertViewTmp.findViewById(R.id.iv_sending_animation);
            locationHolder.messageWrapperInner = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_message_wrapper);
            locationHolder.selectBox = (CheckBox) convertViewTmp.findViewById(R.id.cb_delete);
            locationHolder.statusBar = (RelativeLayout) convertViewTmp.findViewById(R.id.rl_status_bar);
            // Saved so the next reuse check can compare the row's direction with the new entry's.
            locationHolder.flagged = HistoryEntryUtils.isIncoming(entry.getEntry());
            locationHolder.mapImage.setRoundedEnabled(true);
            // The map corners are rounded using the chat bubble radius dimension.
            locationHolder.mapImage.setRadius(activity.getResources().getDimension(R.dimen.chat_bubble_radius));
            convertViewTmp.setTag(locationHolder);
        } else {
            locationHolder = (LocationHolder) convertViewTmp.getTag();
        }

        // No peer is known here, so the shared binding and the background both receive null.
        setLocationViewComponents(locationHolder, entry, position, convertViewTmp, null);
        setBubbleBackground(locationHolder.messageContainer, locationHolder.messageWrapperInner, HistoryEntryUtils.isIncoming(entry.getEntry()), true, null);
        setStatusBarVisibility(locationHolder.statusBar);
        // Applied last, after the shared binding and the bubble styling.
        setOncallMessageStatus(convertViewTmp);

        return convertViewTmp;
    }

    @Override
    public int getViewType() {
        // The direction picks between two view type values, which keeps incoming and outgoing
        // layouts apart in the list.
        return isIncoming() ? 8 : 9;
    }
}
