/*
 * Base for location-message rows. getView hands off to the subclass's getLocationView, which
 * prepares the view and holder and then calls setLocationViewComponents to bind one Location
 * entry. Binding first clears what a recycled row kept, sizes the map as a square of the
 * fragment's media bubble width, and chooses the map image and status icons from the transfer
 * state and direction. Outgoing maps load at once, while incoming ones load only after transfer
 * and show themed placeholders while queued or after failure. Map images come from the fragment's
 * image fetcher, keyed by coordinates, and a tap opens the location through LocationUtils and
 * IntentCreator.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

public abstract class MessageEntryLocation extends MessageEntry {

    /**
     * Activity used for theme attributes, strings, resources and opening the location.
     */
    protected Activity mActivity;

    public MessageEntryLocation(Activity activity, BaseChatFragment fragment, Entry message) {
        super(message);
        this.mActivity = activity;
        // mChatFragment is inherited; the fragment supplies bubble width, delete mode, dialogs,
        // the contact URI and the image fetcher.
        this.mChatFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {
        return getLocationView(position, convertView, parent, inflater, adapter);
    }

    /**
     * Each subclass must create or reuse the row and its holder, then call
     * setLocationViewComponents to bind it.
     */
    abstract View getLocationView(int position, View convertView, ViewGroup parent,
                                  LayoutInflater inflater, ChatAdapter adapter);

    protected void setLocationViewComponents(final LocationViewHolder holder,
                                             final EntryWrapper ewrapper,
                                             final int position,
                                             final View convertView,
                                             final URI contact) {
        // A recycled row may still hold the previous entry's listeners, images and status icon;
        // resetting first keeps them from showing on this entry.
        resetView(convertView, holder, ewrapper.getEntry().isIncoming());

        // The cast requires the entry to be a LocationEntry.
        Location location = ((LocationEntry) ewrapper.getEntry()).getData();
        // Both sides equal the media bubble width, e.g. a width of 240 gives a 240 by 240 map.
        int[] scaleMapSize = getScaledMapSize();

        holder.mapView.setVisibility(View.VISIBLE);
        holder.mapView.getLayoutParams().width = scaleMapSize[0];
        holder.mapView.getLayoutParams().height = scaleMapSize[1];

        // Outgoing coordinates are already known locally, so the map loads in any state; incoming
        // maps wait for the transferred states in the switch below.
        if (!location.isIncoming()) {
            showStaticMap(holder, location, position, convertView);
        }

        // The entry counts as SMS when the transfer tech is XMS or the peer's URI scheme maps to
        // the SMS schema; the flag goes to every status call.
        final boolean isSms = location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS
                || URIUtils.Schema.fromString(ewrapper.getEntry().getPeer().getScheme()) == URIUtils.Schema.SCHEMA_SMS;

        // Sets an undefined status without the sending animation as a baseline before the
        // state-specific calls.
        setMessageStatus(mActivity, holder.status, holder.statusFailed, null,
                InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED, isSms, ewrapper.getEntry());

        // Picks the incoming map image and marks failures for both directions. For an incoming
        // entry in a state not listed here, such as pending accept, the map stays empty after the
        // reset.
        switch (location.getState()) {
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
                if (location.isIncoming()) {
                    // The placeholder is resolved from a theme attribute, so it follows the
                    // activity's current theme.
                    TypedValue typedImage = new TypedValue();
                    mActivity.getTheme().resolveAttribute(R.attr.imageLocationSample, typedImage, true);
                    holder.mapView.setImageResource(typedImage.resourceId);
                }
                break;
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
                if (location.isIncoming()) {
                    showStaticMap(holder, location, position, convertView);
                }
                break;
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                // All four failure states mark the row failed. Outgoing rows get their status set
                // again in the second switch only for FT_STATE_FAILED; cancelled and expired keep
                // this one.
                setMessageStatus(mActivity, holder.status, holder.statusFailed, null,
                        InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED, isSms, ewrapper.getEntry());
                if (location.isIncoming()) {
                    TypedValue typedImage = new TypedValue();
                    mActivity.getTheme().resolveAttribute(R.attr.imageLocationSampleFailed, typedImage, true);
                    holder.mapView.setImageResource(typedImage.resourceId);
                    holder.mapView.getLayoutParams().width = scaleMapSize[0];
                    holder.mapView.getLayoutParams().height = scaleMapSize[1];
                    // No image is fetched for a failed incoming map, so the long-press listener is
                    // attached here directly.
                    holder.mapView.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));
                }
                break;
        }

        // Outgoing status uses the sending-animation view, e.g. queued, connecting, transferring
        // and pending accept all show STATE_SENDING.
        if (!location.isIncoming()) {
            //Set the outgoing status of the location
            switch (location.getState()) {
                case FT_STATE_TRANSFER_QUEUE:
                case FT_STATE_CONNECTING:
                case FT_STATE_TRANSFERRING:
                case FT_STATE_PENDING_ACCEPT:
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING,
                            isSms, ewrapper.getEntry());
                    break;
                case FT_STATE_TRANSFERRED:
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT, isSms, ewrapper.getEntry());
                    break;
                case FT_STATE_DELIVERED:
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED, isSms, ewrapper.getEntry());
                    break;
                case FT_STATE_DISPLAYED:
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED, isSms, ewrapper.getEntry());
                    break;
                case FT_STATE_FAILED:
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED, isSms, ewrapper.getEntry());
                    break;

            }
        }

        setDeleteMode(holder, holder.messageWrapper);
        addDeleteClickListener(holder, holder.mapView);
        setTimestamp(holder.time, ewrapper.getTimestamp());

        // Long press on the row outside the map opens the background selection dialog; returning
        // true consumes the event.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // A tap on the row outside the map is passed to the fragment as an empty-space click.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
        // Disables the click sound for taps on the row's empty space.
        convertView.setSoundEffectsEnabled(false);
    }

    private void emptySpaceClicked() {
        mChatFragment.emptySpaceClicked();
    }

    /**
     * Clears listeners and images, hides the map until binding shows it, and sets the container
     * back to the media bubble width.
     */
    private void resetView(View convertView, LocationViewHolder holder, boolean incoming) {
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
        holder.mapView.setOnClickListener(null);
        holder.mapView.setOnLongClickListener(null);
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.status.setBackgroundDrawable(null);
        } else {
            holder.status.setBackground(null);
        }
        holder.status.setImageBitmap(null);
        holder.mapView.setImageBitmap(null);
        holder.mapView.setVisibility(View.GONE);
        holder.messageContainer.getLayoutParams().width = mChatFragment.getMediaBubbleWidth();
        setStatusBarVisibility(holder.statusWrapper);
    }

    private void showStaticMap(LocationViewHolder holder, Location location,
                               int position, View convertView) {

        String displayName;

        if (location.isIncoming()) {
            // For incoming maps the label is the sender's contact name: the from URI in a group
            // chat, else the fragment's chat contact.
            URI userName = GroupChatUtils.isGroupChatURI(location.getPeer()) ? location.getFrom() : mChatFragment.mContactUri;
            displayName = ContactUtils.getContactName(userName);
        } else {
            // Outgoing locations always use the fixed "me" label
            displayName = mActivity.getString(R.string.location_me);
        }

        // The cache key joins the coordinates, e.g. 48.85 and 2.35 give "48.85_2.35", so messages
        // with the same point share one image.
        final String key = location.getLatitude() + "_" + location.getLongitude();

        // In delete mode no open listener is passed, so tapping the map does not open the location
        // while messages are being selected.
        final View.OnClickListener listener =
                mChatFragment.isInDeleteMode() ? null : openLocationClickListener(location, displayName);

        mChatFragment.imageFetcher
                .loadLocationImage(key, holder.mapView, holder.mapViewWrapper, listener,
                        longClickListner(mChatFragment, position, convertView));
    }

    /**
     * Gets the scaled map size
     *
     * @return map size
     */
    private int[] getScaledMapSize() {
        int width = mChatFragment.getMediaBubbleWidth();
        int height = mChatFragment.getMediaBubbleWidth();

        return new int[]{width, height};
    }

    /**
     * Holds the location bubble's views on top of the shared message holder fields.
     */
    protected class LocationViewHolder extends InstantMessageViewHolder {

        RelativeLayout messageWrapper;

        RelativeLayout mapViewWrapper;
        RelativeLayout messageContainer;
        RelativeLayout statusWrapper;
        RoundedImageView mapView;
    }

    /**
     * Open location listener
     *
     * @param location    location
     * @param contactName contact display name
     * @return OnClickListener
     */
    private View.OnClickListener openLocationClickListener(final Location location,
                                                           final String contactName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocation(location, contactName);
            }
        };
    }

    /**
     * Builds the open-location intent from the location and display name, then hands it to
     * LocationUtils.
     */
    public void openLocation(Location location, String contactName) {
        LocationUtils
                .openLocation(mActivity,
                        IntentCreator.openLocation(mActivity, location, contactName));
    }
}
