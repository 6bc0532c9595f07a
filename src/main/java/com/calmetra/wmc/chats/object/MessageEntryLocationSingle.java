/*
 * Builds the list row for a location message in a one-to-one chat. A recycled view is reused only
 * when its tag is a LocationViewHolder of the same direction; otherwise the left or right location
 * layout is inflated and its children are cached in a new holder. Binding goes through the
 * inherited setLocationViewComponents with no group contact, then the bubble background, the
 * status bar and the on-call status of the row. getViewType returns the one-to-one incoming or
 * outgoing location type.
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
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;

public class MessageEntryLocationSingle extends MessageEntryLocation {

    public MessageEntryLocationSingle(Activity activity, BaseChatFragment fragment, Entry message) {
        super(activity, fragment, message);
    }

    @Override
    public View getLocationView(int position, View convertView, ViewGroup parent,
                                LayoutInflater inflater, ChatAdapter adapter) {
        LocationViewHolder holder;
        EntryWrapper ewrapper = mMessageWrapper;

        // The direction is compared because incoming and outgoing rows come from different
        // layouts; the instanceof test runs before the cast, so a tag of another type is never
        // cast.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof LocationViewHolder)
                ||
                ewrapper.getEntry().isIncoming() != ((LocationViewHolder) convertView.getTag()).incoming) {

            holder = new LocationViewHolder();
            if (ewrapper.getEntry().isIncoming()) {
                convertView = inflater.inflate(R.layout.chat_balloon_left_location, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_location, parent, false);
            }

            holder.messageContainer = (RelativeLayout) convertView
                    .findViewById(R.id.rl_message_container);
            holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.mapView = (RoundedImageView) convertView.findViewById(R.id.iv_map);
            holder.status = (ImageView) convertView.findViewById(R.id.iv_message_status);
            holder.statusFailed = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
            holder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation);
            holder.messageWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_message_wrapper);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);
            holder.statusWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_status_bar);
            // The stored direction lets the reuse check above decide on the next call whether this
            // row fits.
            holder.incoming = ewrapper.getEntry().isIncoming();
            // Corner rounding uses the bubble radius and is set once at inflate time.
            holder.mapView.setRoundedEnabled(true);
            holder.mapView.setRadius(
                    mActivity.getResources().getDimension(R.dimen.chat_bubble_radius));

            convertView.setTag(holder);

        } else {
            holder = (LocationViewHolder) convertView.getTag();
        }

        // Null stands for the group contact, since a one-to-one chat has no separate sender to
        // show.
        setLocationViewComponents(holder, ewrapper, position, convertView, null);
        setBackgroundResourceFT(holder.messageContainer, holder.messageWrapper, ewrapper.getEntry().isIncoming(), true, null);
        setStatusBarVisibility(holder.statusWrapper);
        // Applied last, to the whole row, after the bubble and status bar are set.
        setOncallMessageStatus(convertView);

        return convertView;
    }

    @Override
    public int getViewType() {
        // Returns the ordinal of the one-to-one location type for this entry's direction.
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOCATION_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOCATION_OUTGOING).ordinal();
    }
}
