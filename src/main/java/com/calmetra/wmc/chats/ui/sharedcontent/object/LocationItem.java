/*
 * Models one shared location, with two rendering paths. onBindViewHolder serves the staggered
 * grid: it loads a map image keyed only by coordinates, wires click handling and sizes the cell.
 * getView serves the list: it recycles a LocationItemViewHolder, shows the sender's first name and
 * a map keyed by coordinates plus a fixed size, and fills in the place name and address from
 * GeocoderManager, both at once and again through an asynchronous callback. performClick toggles
 * selection in edit mode or opens a maps intent. Each getter casts fileTransferInfo to Location,
 * which relies on the constructor receiving a Location.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.app.Activity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.LocationViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.location.geocoder.GeocodeInfo;
import com.calmetra.wmc.location.geocoder.GeocoderManager;
import com.calmetra.wmc.location.geocoder.IGeocodeCallback;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.List;

public class LocationItem extends GenericItem
{
    /**
     * Attributes
     */
    // size
    private static final int height;
    /**
     * Both dimensions are pixel values from getDimension cut to int, for example 120.7 becomes
     * 120, and are read once when the class loads.
     */
    private static final int width;

    static
    {
        height = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.shared_content_location_image_height);
        width = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.shared_content_location_image_width);
    }

    /**
     * Decides whether getView shows the top spacer; it defaults to true and is changed through
     * setShowSpaceEnabled before the next getView.
     */
    private boolean mShowSpace = true;

    /**
     * Constructor
     */
    public LocationItem(Location fileTransferInfo, SharedContentFragment.OnDrag onDraglistener)
    {
        super(fileTransferInfo, onDraglistener);
    }

    /**
     * Unlike the image variant, this method takes no item list and passes null on to performClick
     * and setTouchListener; the performClick in this class never reads the list.
     */
    public void onBindViewHolder(final GenericViewHolder viewHolder, final Activity activity, final ImageFetcher mImageFetcher, int imageHeight, boolean inSpecialMode)
    {
        final LocationViewHolder holder = (LocationViewHolder) viewHolder;

        // set selectable overlay image (if is in selection mode)
        updateSelectedState(viewHolder);

        // load image ---------------------------------
        mImageFetcher.loadLocationImage(getBaseImageKey(), holder.image, null, null, null, false);

        // set click listener -------------------------
        if (inSpecialMode)
        {
            // set click listener
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    performClick(activity, holder, null);
                }
            });

            // set long click
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View arg0)
                {
                    boolean consume = false;

                    // The long click consumes the event only when it actually starts edit mode in
                    // a BaseChatActivity.
                    if (activity instanceof BaseChatActivity && !((BaseChatActivity) activity).isSharedContentInEditMode())
                    {
                        // start edit mode
                        performLongClick(activity);
                        consume = true;
                    }

                    return consume;
                }
            });

            // disable touch listener
            holder.itemView.setOnTouchListener(null);
        }
        else
        {
            // get touch listener
            setTouchListener(holder, onDragListener, activity, null);
        }

        // update thumbnail height according to the consistency
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            // The height is set on whichever of the two staggered-grid LayoutParams types the cell
            // carries.
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.height = imageHeight;
            holder.itemView.setLayoutParams(lp);
        }
        else if (holder.itemView.getLayoutParams() instanceof com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams)
        {
            com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams lp = (com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.height = imageHeight;
            holder.itemView.setLayoutParams(lp);
        }

        // update image height according to the consistency
        RelativeLayout.LayoutParams lpMap = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
        // The cast above assumes the map image sits inside a RelativeLayout.
        lpMap.height = imageHeight;
        holder.image.setLayoutParams(lpMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(View convertView, ViewGroup parent, final Activity activity, LayoutInflater inflater, final ImageFetcher mImageFetcher)
    {
        // get view holder
        final LocationItemViewHolder holder;

        // A fresh row is inflated and its views are cached in a holder stored as the tag; a
        // recycled row reuses the holder found in its tag.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.shared_media_location_item, parent, false);
            holder = new LocationItemViewHolder();
            holder.topSpace = convertView.findViewById(R.id.v_top_space);
            holder.mapView = (ImageView) convertView.findViewById(R.id.iv_map);
            holder.contactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
            holder.locationName = (TextView) convertView.findViewById(R.id.tv_location_name);
            holder.locationAddress = (TextView) convertView.findViewById(R.id.tv_location_address);
            holder.selected = (RelativeLayout) convertView.findViewById(R.id.rl_selected);
            convertView.setTag(holder);
        }
        else
        {
            holder = (LocationItemViewHolder) convertView.getTag();
        }

        // Visibility is set in both branches because a recycled row may still show the previous
        // item's overlay.
        if (isSelected())
        {
            holder.selected.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.selected.setVisibility(View.GONE);
        }

        if (getLocation().isIncoming())
        {
            String from;
            // For group chats the sender comes from getFrom because the peer is the group URI.
            if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer()))
            {
                // Incoming group chat message
                from = ContactUtils.getContactName(fileTransferInfo.getFrom());
            }
            else
            {
                // Incoming one to one chat message
                from = ContactUtils.getContactName(fileTransferInfo.getPeer());
            }

            // get first name
            String firstName = "";
            if (!TextUtils.isEmpty(from))
            {
                // Example: "Ana Maria" gives index 3 and the first name "Ana"; a name without a
                // space, or one that starts with a space (index 0), is kept whole; a null or empty
                // name leaves the label empty.
                int index = from.indexOf(" ");
                if (index > 0)
                {
                    firstName = from.substring(0, index);
                }
                else
                {
                    firstName = from;
                }
            }

            // The label is made visible explicitly in both branches so that a recycled row cannot
            // keep a hidden state.
            holder.contactName.setVisibility(View.VISIBLE);
            holder.contactName.setText(firstName);
        }
        else
        {
            holder.contactName.setVisibility(View.VISIBLE);
            holder.contactName.setText(activity.getString(R.string.group_chat_me));
        }

        // space
        if (mShowSpace)
        {
            // GONE removes the spacer from the layout rather than only hiding it.
            holder.topSpace.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.topSpace.setVisibility(View.GONE);
        }

        // load image
        mImageFetcher.loadLocationImage(getImageKey(), holder.mapView, null, null, null, false);

        // show cached location information on screen
        holder.boundItem = this;
        // The returned GeocodeInfo, which may be null, is shown straight away without animation;
        // the callback result is applied later with a fade-in.
        GeocodeInfo geocodeInfo = GeocoderManager.getInstance().getGeocode(getLocation().getLatitude(),
                getLocation().getLongitude(), new IGeocodeCallback()
                {
                    @Override
                    public void onResult(final GeocodeInfo geocodeInfo)
                    {
                        // A null result, or a missing activity, leaves the texts as set by the
                        // synchronous call.
                        if (geocodeInfo != null && activity != null)
                        {
                            // The update is posted to the UI thread because the views must only be
                            // changed there.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // set location information, unless the row now shows another item
                                    if (holder.boundItem == LocationItem.this)
                                    {
                                        // True requests the fade-in, so the late-arriving text
                                        // appears with animation.
                                        setLocationInfo(activity, geocodeInfo, holder, true);
                                    }
                                }
                            });
                        }
                    }
                });

        // set location information
        setLocationInfo(activity, geocodeInfo, holder, false);

        // The returned view may be a recycled one, now fully rebound to this item.
        return convertView;
    }

    /**
     * Returning null keeps locations out of the image gallery that ImageItem builds.
     */
    @Override
    public GalleryItem getGalleryItem()
    {
        // currently not supported
        return null;
    }

    @Override
    public int getViewType()
    {
        return ITEM_TYPE.LOCATION.ordinal();
    }

    @Override
    public void performClick(Activity activity, GenericViewHolder viewHolder, List<GenericItem> items)
    {
        // A host that is not a BaseChatActivity is treated as not in edit mode, so the tap opens
        // maps.
        boolean isInEditMode = false;
        if (activity instanceof BaseChatActivity)
        {
            isInEditMode = ((BaseChatActivity) activity).isSharedContentInEditMode();
        }

        if (isInEditMode)
        {
            // update selection
            setIsSelected(!isSelected());
            // update selected UI
            updateSelectedState(viewHolder);
            // callback to update counters on screen
            ((BaseChatActivity) activity).editItemSelectionChanged(isSelected());
        }
        else
        {
            // normal behavior
            activity.startActivity(IntentCreator.openMaps(getLocation().getLatitude(),
                    getLocation().getLongitude()));
        }
    }

    /**
     * Fills the name and address labels from a geocode result. A null result clears both labels,
     * so a recycled row does not keep another location's address. An empty locality falls back to
     * a generic location string, while the address is set as given.
     */
    private void setLocationInfo(Activity activity, GeocodeInfo geocodeInfo, LocationItemViewHolder holder, boolean withAnimation)
    {
        if (geocodeInfo != null)
        {
            // location name
            String locationName = geocodeInfo.getLocality();
            if (TextUtils.isEmpty(locationName))
            {
                holder.locationName.setText(activity.getString(R.string.notification_new_location));
            }
            else
            {
                holder.locationName.setText(locationName);
            }

            // location address
            holder.locationAddress.setText(geocodeInfo.getAddress());

            // animate
            if (withAnimation)
            {
                // The fade runs from fully transparent to opaque over 300 ms, and the same
                // animation object drives both labels so they fade together.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(300);
                holder.locationName.startAnimation(anim);
                holder.locationAddress.startAnimation(anim);
            }
        }
        else
        {
            holder.locationName.setText("");
            holder.locationAddress.setText("");
        }
    }

    /**
     * Get image key
     */
    public String getImageKey()
    {
        Location tmp = (Location) fileTransferInfo;
        // Example: latitude 48.1, longitude 11.5, width 300 and height 200 give
        // "48.1_11.5_300_200", so the same place at another size is stored under its own cache
        // entry.
        return tmp.getLatitude() + "_" + tmp.getLongitude() + "_" + width + "_" + height;
    }

    /**
     * Get base image key (without size)
     */
    public String getBaseImageKey()
    {
        Location tmp = (Location) fileTransferInfo;
        // Example: 48.1 and 11.5 give "48.1_11.5"; this is the size-free key used by the grid
        // path.
        return tmp.getLatitude() + "_" + tmp.getLongitude();
    }

    /**
     * Get location object
     */
    public Location getLocation()
    {
        // The cast throws ClassCastException if fileTransferInfo is not a Location.
        return (Location) fileTransferInfo;
    }

    /**
     * Set show space enabled
     */
    public void setShowSpaceEnabled(boolean enabled)
    {
        // Only the next getView call reads this value; a row that is already displayed keeps its
        // spacer as it is.
        mShowSpace = enabled;
    }

    /**
     * Location item view holder for list view
     */
    protected class LocationItemViewHolder
    {
        // top space
        View topSpace;
        // contact name
        TextView contactName;
        // location name
        TextView locationName;
        // location address
        TextView locationAddress;
        // image
        ImageView mapView;
        // selected
        RelativeLayout selected;
        // item currently bound to this row
        LocationItem boundItem;
    }
}
