/*
 * Shared binding for location messages. Subclasses inflate or reuse a row, keep its views in a
 * LocationHolder, and then call setLocationViewComponents. That method resets the recycled views,
 * sizes a square map placeholder, loads the map thumbnail when the location is available, and
 * chooses status icons from the transfer and disposition states. getView only forwards to the
 * subclass's getLocationView. Tapping a loaded thumbnail goes through openLocation, which checks
 * the location permission before launching a map, while taps on the empty row area and long
 * presses are routed back to the owning fragment.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

/**
 * Render a location thumbnail into the conversation area.
 */
public abstract class LocationRenderer extends MessageItem2 {
    /**
     * Host activity, used for theme attributes, resources, strings and permission checks.
     */
    protected Activity activity;

    /**
     * Instantiates a new Location renderer.
     *
     * @param activity the activity
     * @param adapter  the adapter
     * @param entry    the entry
     */
    public LocationRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry) {
        super(entry);
        this.activity = activity;
        // The fragment is kept in the inherited adapter field; later steps use its bubble width,
        // delete mode, image fetcher, contact URI and click callbacks.
        this.adapter = adapter;
    }

    /**
     * Instantiates a new Location renderer.
     *
     * @param activity        the activity
     * @param adapter         the adapter
     * @param entry           the entry
     * @param messageToRemove the message to remove
     */
    public LocationRenderer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, HistoryEntry messageToRemove) {
        super(entry, messageToRemove);
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        return getLocationView(position, convertView, parent, inflater, adapter);
    }

    /**
     * Gets location.
     *
     * @return the location
     */
    protected Location getLocation() {
        // Expects the entry to be a HistoryEntryData whose payload is a Location; any other entry
        // type would fail these casts.
        return ((Location) ((HistoryEntryData) chatEntry.getEntry()).getData());
    }

    /**
     * Sets location view components.
     *
     * @param locationHolder the location holder
     * @param entry          the entry
     * @param position       the position
     * @param view           the view
     * @param peerUri        the peer uri
     */
    protected void setLocationViewComponents(final LocationHolder locationHolder, HistoryEntryPreview entry, final int position, final View view, URI peerUri) {
        // Rows are recycled, so listeners, images and backgrounds left over from the previous
        // entry are cleared before anything new is bound.
        resetView(view, locationHolder, HistoryEntryUtils.isIncoming(entry.getEntry()));
        final Location location = getLocation();
        // Both values are the media bubble width, so the map area is square: a width of 240 gives
        // 240 by 240.
        final int[] dimensions = getBubbleMargins();

        // Set image view visible
        locationHolder.mapImage.setVisibility(View.VISIBLE);

        locationHolder.mapImage.getLayoutParams().width = dimensions[0];
        locationHolder.mapImage.getLayoutParams().height = dimensions[1];
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.imageLocationSample, typedValue, true);
        // The theme's location sample image fills the map area until a thumbnail is loaded.
        locationHolder.mapImage.setBackgroundResource(typedValue.resourceId);

        // Outgoing
        if (!location.isIncoming()) {
            // Set image content
            bindLocationImage(locationHolder, location, position, view);
        }

        // Update file transfer sending state icons
        boolean isSms = location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS || URI.Schema.fromString(entry.getEntry().getURI().getScheme()) == URI.Schema.SCHEMA_SMS;
        // Baseline status call with code 5 and no animation view; the state-specific calls below
        // run after it on the same views.
        updateStatusIcon(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, null, locationHolder.participantName, 5, isSms, entry.getEntry(), position, view);

        // Check file transfer state, to show which view to instantiate
        switch (location.getState()) {
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            // Failed, cancelled and expired transfers pass code 3. For incoming ones, the failed
            // sample image replaces the normal one and only a long-press listener is attached, so
            // there is no map to open.
            case FT_STATE_EXPIRED:
                // Update file transfer sending state icons
                updateStatusIcon(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, null, locationHolder.participantName, 3, isSms, entry.getEntry(), position, view);

                // Incoming
                if (location.isIncoming()) {
                    TypedValue typedValueFailed = new TypedValue();
                    activity.getTheme().resolveAttribute(R.attr.imageLocationSampleFailed, typedValueFailed, true);
                    locationHolder.mapImage.setBackgroundResource(typedValueFailed.resourceId);
                    locationHolder.mapImage.getLayoutParams().width = dimensions[0];
                    locationHolder.mapImage.getLayoutParams().height = dimensions[1];
                    locationHolder.mapImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
                }
                break;
            case FT_STATE_TRANSFERRED:
                if (location.isIncoming()) {
                    // An incoming location gets its thumbnail and click handling only once its
                    // transfer has completed.
                    bindLocationImage(locationHolder, location, position, view);
                }
                break;
            default:
                break;
        }

        // Check status options
        if (!location.isIncoming()) {
            switch (location.getState()) {
                case FT_STATE_TRANSFER_QUEUE: // Queued or Connecting
                case FT_STATE_CONNECTING: // Queued or Connecting
                case FT_STATE_TRANSFERRING: // Transferring
                case FT_STATE_PENDING_ACCEPT:
                    // Queued, connecting, transferring and pending-accept states all pass code 6
                    // together with the animation view.
                    updateStatusIcon(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, locationHolder.statusIcon, locationHolder.participantName, 6, isSms, entry.getEntry(), position, view);
                    break;

                case FT_STATE_FAILED: // Error
                    updateStatusIcon(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, locationHolder.statusIcon, locationHolder.participantName, 3, isSms, entry.getEntry(), position, view);
                    break;

                case FT_STATE_TRANSFERRED: // Check disposition state if exists
                    switch (location.getDispositionState()) {
                        case DISPOSITION_STATE_DELIVERED:
                            updateStatusIcon(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, locationHolder.statusIcon, locationHolder.participantName, 1, isSms, entry.getEntry(), position, view);
                            break;
                        case DISPOSITION_STATE_DISPLAYED:
                            updateStatusIcon(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, locationHolder.statusIcon, locationHolder.participantName, 2, isSms, entry.getEntry(), position, view);
                            break;
                        default:
                            // With neither a delivered nor a displayed receipt, the timeout state
                            // derived from the location decides the icon.
                            updateStatusIconWithState(activity, locationHolder.sendingIcon, locationHolder.deliveryIcon, locationHolder.statusIcon, locationHolder.participantName, 0, getTimeoutState(location), isSms, entry.getEntry(), position, view);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        applyMessageWrapper(locationHolder, locationHolder.messageWrapperInner);
        applyMapImage(locationHolder, locationHolder.mapImage);

        // Set after resetView cleared the row, so a long press on the row area opens the
        // background selection dialog.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adapter.showBackgroundSelectionDialog();
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the row outside the map is forwarded to the fragment.
                emptySpaceClicked();
            }
        });

        // Disable sound effects
        view.setSoundEffectsEnabled(false);


        // The trimmed address is used as the label, so an address made only of spaces becomes
        // empty and hides the label.
        final String locationLabel = location.getAddress().trim();

        // The label is shown only when the address is non-empty and the transfer has not failed.
        // In that case the participant name view, when the layout has one, is aligned to the right
        // edge of its parent.
        if (!locationLabel.isEmpty() && !FileTransferUtils2.isFileTransferFailed(location)) {
            locationHolder.locationLabel2.setVisibility(View.VISIBLE);
            locationHolder.locationLabel2.setText(locationLabel);
            TextView textView = (TextView) view.findViewById(R.id.tv_participant_name);
            if (textView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                textView.setLayoutParams(layoutParams);
            }
        } else {
            locationHolder.locationLabel2.setVisibility(View.GONE);
        }
    }

    /**
     * Empty space clicked.
     */
    protected void emptySpaceClicked() {
        // Delegates the empty-area tap to the fragment.
        adapter.emptySpaceClicked();
    }

    /**
     * Reset view.
     *
     * @param view       the view
     * @param holder     the holder
     * @param isIncoming the is incoming
     */
    protected void resetView(final View view, final LocationHolder holder, boolean isIncoming) {
        // Clearing listeners on both the row and the map keeps a recycled row from reacting with
        // the previous entry's handlers.
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);

        holder.mapImage.setOnClickListener(null);
        holder.mapImage.setOnLongClickListener(null);

        holder.locationLabel2.setVisibility(View.GONE);

        // setBackground exists from API 16 (Jelly Bean); older devices use setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.sendingIcon.setBackgroundDrawable(null);
        } else {
            holder.sendingIcon.setBackground(null);
        }
        holder.sendingIcon.setImageBitmap(null);

        holder.mapImage.setImageBitmap(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.mapImage.setBackground(null);
        } else {
            holder.mapImage.setBackgroundDrawable(null);
        }
        // The map stays hidden until setLocationViewComponents makes it visible again.
        holder.mapImage.setVisibility(View.GONE);

        // Resets the bubble to the media width, the same width setLocationViewComponents uses for
        // the square map.
        holder.messageContainer.getLayoutParams().width = adapter.getMediaBubbleWidth();

        setStatusBarVisibility(holder.statusBar);
    }

    /**
     * Picks a display name and contact URI for the map screen, then asks the fragment's image
     * fetcher to load the thumbnail. Incoming group-chat locations use the sender from the
     * location, and other incoming ones use the fragment's contact URI. Outgoing ones use the "me"
     * string and the device's own number.
     */
    private void bindLocationImage(final LocationHolder locationHolder, final Location location, final int position, final View view) {
        String displayName;
        URI uri;
        if (location.isIncoming()) {
            if (GroupChatUtils.isGroupChatURI(location.getPeer())) {
                uri = location.getFrom();
            } else {
                uri = adapter.mContactUri;
            }
            displayName = ContactUtils.getContactName(uri);
        } else {
            displayName = activity.getString(R.string.location_me);
            uri = AppUtils.getMyPhoneNumber();
        }
        // The thumbnail key joins latitude and longitude with an underscore; for example, 40.5 and
        // -3.7 give "40.5_-3.7".
        String imageUrl = location.getLatitude() + "_" + location.getLongitude();
        // In delete mode no click listener is passed, so a tap does not open the map; the
        // long-press listener is passed in every case.
        View.OnClickListener listener = adapter.isInDeleteMode() ? null : createLocationClickListener(location, displayName, uri);
        adapter.imageFetcher.loadLocationImage(imageUrl, locationHolder.mapImage, locationHolder.messageWrapper, listener, createLongClickListener(adapter, position, view));
    }

    private int[] getBubbleMargins() {
        return new int[]{adapter.getMediaBubbleWidth(), adapter.getMediaBubbleWidth()};
    }

    /**
     * Create location click listener view . on click listener.
     *
     * @param location    the location
     * @param displayName the display name
     * @param contactUri  the contact uri
     * @return the view . on click listener
     */
    private View.OnClickListener createLocationClickListener(final Location location, final String displayName, final URI contactUri) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocation(location, displayName, contactUri);
            }
        };
    }

    /**
     * Open location.
     *
     * @param location    the location
     * @param displayName the display name
     * @param peer        the peer
     */
    public void openLocation(Location location, String displayName, URI peer) {
        // With the location permission granted, the map intent is launched; otherwise the
        // permission is requested or a bottom snackbar is shown.
        if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_LOCATION)) {
            MapLauncher.openLocation(activity, IntentUtils.openLocation(activity, location, displayName, peer));
        } else {
            PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_LOCATION);
        }
    }

    /**
     * Each subclass implements this to inflate or reuse its own layout and then call
     * setLocationViewComponents.
     */
    abstract View getLocationView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter);

    /**
     * Adds the location-specific views to the shared holder; the status icons, participant name,
     * select box and flagged value are inherited from ViewHolder.
     */
    protected class LocationHolder extends ViewHolder {
        RelativeLayout messageContainer;
        TextView locationLabel2;
        RoundedImageView mapImage;
        RelativeLayout messageWrapper;
        RelativeLayout messageWrapperInner;
        RelativeLayout statusBar;
    }
}
