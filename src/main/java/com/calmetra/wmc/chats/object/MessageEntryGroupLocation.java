/*
 * Builds and recycles the list row for a location message in a group chat. getLocationView reuses
 * a recycled view only when its tag is a LocationViewHolder with the same incoming flag as the
 * entry. Otherwise it inflates the group left layout for incoming entries or the right location
 * layout for outgoing ones, then caches the child views in a new holder. The inherited
 * setLocationViewComponents then binds the map, status and listeners, and the group sender
 * details, bubble background and status bar follow, using the stored contact. getViewType gives
 * incoming and outgoing group rows separate type numbers.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;

public class MessageEntryGroupLocation extends MessageEntryLocation {

    /**
     * Group contact given to the constructor; it is passed to the inherited binding, sender-info
     * and background helpers on every getLocationView call.
     */
    private URI mContact;

    public MessageEntryGroupLocation(Activity activity, BaseChatFragment fragment, Entry message, URI contact) {
        super(activity, fragment, message);
        this.mContact = contact;
    }

    @Override
    public View getLocationView(int position, View convertView, ViewGroup parent,
                                LayoutInflater inflater, ChatAdapter adapter) {
        LocationViewHolder holder;
        EntryWrapper ewrapper = mMessageWrapper;

        // Incoming and outgoing rows use different layouts, so a recycled view is taken only if it
        // carries a holder built for the same direction. The instanceof test comes before the
        // cast, so short-circuit evaluation never casts a tag of another type.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof LocationViewHolder)
                || ewrapper.getEntry().isIncoming() != ((LocationViewHolder) convertView
                .getTag()).incoming) {
            holder = new LocationViewHolder();

            if (ewrapper.getEntry().isIncoming()) {
                convertView = inflater.inflate(R.layout.group_chat_balloon_location_left, parent,
                        false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_location, parent,
                        false);
            }

            // mapViewWrapper and messageWrapper below are both looked up by rl_message_wrapper, so
            // they name one view.
            holder.messageContainer = (RelativeLayout) convertView
                    .findViewById(R.id.rl_message_container);
            holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.mapView = (RoundedImageView) convertView.findViewById(R.id.iv_map);
            holder.mapViewWrapper = (RelativeLayout) convertView
                    .findViewById(R.id.rl_message_wrapper);
            holder.status = (ImageView) convertView.findViewById(R.id.iv_message_status);
            holder.statusFailed = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
            holder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation);
            holder.messageWrapper = (RelativeLayout) convertView
                    .findViewById(R.id.rl_message_wrapper);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);
            holder.statusWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_status_bar);
            // The stored direction is what the reuse check above compares on the next call.
            holder.incoming = ewrapper.getEntry().isIncoming();
            // Corner rounding depends only on the bubble radius dimension, so it is set once when
            // the view is inflated, not on each bind.
            holder.mapView.setRoundedEnabled(true);
            holder.mapView.setRadius(
                    mActivity.getResources().getDimension(R.dimen.chat_bubble_radius));

            convertView.setTag(holder);
        } else {
            holder = (LocationViewHolder) convertView.getTag();
        }

        // Component binding runs first because it resets listeners, images and the container
        // width; the group sender info, background and status bar are then applied over that
        // state.
        setLocationViewComponents(holder, ewrapper, position, convertView, mContact);
        setGroupChatContactInfo(mActivity, ewrapper.getEntry(), mContact, convertView);
        setBackgroundResourceFT(holder.messageContainer, holder.messageWrapper, ewrapper.getEntry().isIncoming(), true, mContact);
        setStatusBarVisibility(holder.statusWrapper);

        return convertView;
    }

    @Override
    public int getViewType() {
        // Returns the ordinal of the direction-specific group location type.
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_LOCATION_INCOMING
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_LOCATION_OUTGOING).ordinal();
    }
}
