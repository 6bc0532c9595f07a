/*
 * Represents one shared location in the shared-content lists, holding its coordinates, sender and
 * an address that may be filled in later. It has two rendering paths. onBindViewHolder fills a
 * grid cell with the cached map image and wires edit-mode or gesture listeners. getView fills a
 * list row through a tagged LocationViewHolder and asks GeocoderManager for the place name and
 * address. Because the geocode answer may arrive later, the row records which item it shows and
 * the callback checks that before binding. A tap outside edit mode opens the location in a map,
 * naming either the group member or the chat peer as sender.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.items;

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

import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.sharedcontent.DragListener;
import com.calmetra.wmc.chats.ui.sharedcontent.EditModeController;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.ThumbnailViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.location.geocode.GeocodeAddress;
import com.calmetra.wmc.location.geocode.GeocodeCallback;
import com.calmetra.wmc.location.geocode.GeocoderManager;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.Date;
import java.util.List;

public class LocationItem extends SharedContentItem {

    /**
     * Map image size in pixels, read once from the application's resources when the class loads;
     * the float dimension is truncated by the cast and becomes part of getImageKey.
     */
    private static final int imageWidth = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.shared_content_location_image_width);
    private static final int imageHeight = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.shared_content_location_image_height);

    private double latitude;
    private double longitude;
    /**
     * Filled from a geocode result when empty, so it can change after construction.
     */
    private String address;
    /**
     * Sender URI, used by performClick instead of the item URI when the item URI is a group chat.
     */
    private URI from;
    private boolean incoming;

    /**
     * Whether getView shows the top spacer; true until setShowSpaceEnabled turns it off.
     */
    private boolean showSpace = true;

    public LocationItem(int entryType,
                        int entryId,
                        Date date,
                        boolean isIncoming,
                        URI from,
                        double latitude,
                        double longitude,
                        String address,
                        boolean duringCall,
                        DragListener mOnTouchListener,
                        EditModeController editModeListener,
                        URI uri) {
        super(entryType, entryId, date, duringCall, mOnTouchListener, editModeListener, uri);
        this.from = from;
        incoming = isIncoming;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public void onBindViewHolder(final SelectableViewHolder vh,
                                 final Activity activity,
                                 ImageDiskCache imageDiskCache,
                                 int height,
                                 boolean inEditMode) {
        // The grid path expects a ThumbnailViewHolder; another holder type makes the cast throw.
        final ThumbnailViewHolder h = ((ThumbnailViewHolder) vh);

        updateSelectedState(vh);
        // The cache key here is latitude and longitude only, while getView's key also carries the
        // image size, so the two paths look up different cache entries.
        imageDiskCache.loadLocationImage(getLocationKey(), h.imageView, null, null, null, false);

        if (inEditMode) {
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // items is passed as null because this class's performClick never reads it.
                    performClick(activity, h, null);
                }
            });
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press only starts edit mode when it is not already on; returning
                    // false leaves the event unconsumed.
                    if (editModeListener != null && !editModeListener.isInEditMode()) {
                        performLongClick();
                    } else {
                        return false;
                    }

                    return true;
                }
            });
            // Drops a gesture listener from an earlier bind outside edit mode, which would
            // otherwise consume the touches.
            h.itemView.setOnTouchListener(null);
        } else {
            setTouchListener(h, dragListener, activity, null);
        }

        // Both staggered grid LayoutParams types get the cell height; other types are left as they
        // are.
        if (h.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)
                    h.itemView.getLayoutParams();
            layoutParams.height = height;
            h.itemView.setLayoutParams(layoutParams);
        } else if (h.itemView.getLayoutParams() instanceof com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) {
            com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams layoutParams =
                    (com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams)
                            h.itemView.getLayoutParams();
            layoutParams.height = height;
            h.itemView.setLayoutParams(layoutParams);
        }

        // The map view must use RelativeLayout.LayoutParams or the cast throws.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) h.imageView.getLayoutParams();
        layoutParams.height = height;

        h.imageView.setLayoutParams(layoutParams);
    }

    @Override
    public View getView(View view, ViewGroup container, final Activity activity, LayoutInflater inflater,
                        ImageDiskCache imageDiskCache) {
        final LocationViewHolder holder;
        // A fresh row is inflated and its views are cached in a tag. A recycled row reuses the
        // holder from its tag, which must be a LocationViewHolder.
        if (view == null) {
            view = inflater.inflate(R.layout.shared_media_location_item, container, false);

            holder = new LocationViewHolder();
            holder.topSpace = view.findViewById(R.id.v_top_space);
            holder.mapView = (ImageView) view.findViewById(R.id.iv_map);
            holder.nameView = (TextView) view.findViewById(R.id.tv_location_name);
            holder.addressView = (TextView) view.findViewById(R.id.tv_location_address);
            holder.selectedView = (RelativeLayout) view.findViewById(R.id.rl_selected);
            view.setTag(holder);
        } else {
            holder = (LocationViewHolder) view.getTag();
        }

        // Recycled rows keep their old visibility, so both branches set it explicitly.
        if (isSelected()) {
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedView.setVisibility(View.GONE);
        }

        if (showSpace) {
            holder.topSpace.setVisibility(View.VISIBLE);
        } else {
            holder.topSpace.setVisibility(View.GONE);
        }

        // Loads the map image keyed by coordinates and image size.
        imageDiskCache.loadLocationImage(getImageKey(), holder.mapView, null, null, null, false);
        // Marks the row as showing this item, so a late geocode result can tell whether the row
        // has since been recycled.
        holder.boundItem = this;

        // Whatever getGeocode returns is bound at once without animation; a null value blanks the
        // texts. A later callback result is bound on the UI thread with a fade, and is dropped if
        // it is null, the activity is null or the row now shows another item.
        bindLocation(activity,
                GeocoderManager.getInstance().getGeocode(latitude, longitude, new GeocodeCallback() {
                    @Override
                    public void onResult(final GeocodeAddress result) {
                        if (result != null && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.boundItem == LocationItem.this) {
                                        bindLocation(activity, result, holder, true);
                                    } else if (TextUtils.isEmpty(address)) {
                                        address = result.getAddress();
                                    }
                                }
                            });
                        }
                    }
                }), holder, false);

        return view;
    }

    @Override
    public void performClick(final Activity activity, SelectableViewHolder holder, List<SharedContentItem> items) {
        // In edit mode, a tap flips selection and reports it instead of opening the map.
        if (editModeListener != null && editModeListener.isInEditMode()) {
            setIsSelected(!isSelected());
            updateSelectedState(holder);
            if (editModeListener != null) {
                editModeListener.editItemSelectionChanged(isSelected());
            }
        } else {
            URI sender = null;
            // For a group chat URI, the stored sender is passed; otherwise the item's own URI is
            // passed as sender.
            if (GroupChatUtils.isGroupChatURI(getUri())) {
                sender = from;
            } else {
                sender = getUri();
            }

            MapLauncher.openLocation(activity, latitude, longitude, incoming, sender);
        }
    }

    @Override
    public int getViewType() {
        // View type 1, between separators at 0 and images at 2.
        return 1;
    }

    /**
     * Fills the name and address texts from a geocode result and adopts its address when the item
     * has none yet.
     */
    private void bindLocation(Activity activity, GeocodeAddress result, LocationViewHolder holder, boolean animate) {
        if (result != null) {
            String name = result.getLocality();
            // A null or empty locality falls back to the generic new-location label.
            if (TextUtils.isEmpty(name)) {
                holder.nameView.setText(activity.getString(R.string.notification_new_location));
            } else {
                holder.nameView.setText(name);
            }
            holder.addressView.setText(result.getAddress());

            if (TextUtils.isEmpty(address)) {
                address = result.getAddress();
            }

            // Only late callback results fade in, from transparent to opaque over 300 ms; the same
            // animation object runs on both texts.
            if (animate) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(300);

                holder.nameView.startAnimation(animation);
                holder.addressView.startAnimation(animation);
            }
        } else {
            // A null result clears both texts, so a recycled row shows no stale place.
            holder.nameView.setText("");
            holder.addressView.setText("");
        }
    }

    private String getImageKey() {
        // Example: latitude 1.5, longitude 2.25 and a 200 by 100 image give 1.5_2.25_200_100; the
        // doubles print in Java's default string form.
        return latitude + "_" + longitude + "_" + imageWidth + "_" + imageHeight;
    }


    private String getLocationKey() {
        // The same coordinates without the size, used by the grid path.
        return latitude + "_" + longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setShowSpaceEnabled(boolean enable) {
        showSpace = enable;
    }

    public URI getFrom() {
        return from;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * Row holder for getView; boundItem is reassigned on each bind and read by the geocode
     * callback on the UI thread.
     */
    protected class LocationViewHolder {

        View topSpace;
        ImageView mapView;
        TextView nameView;
        TextView addressView;
        RelativeLayout selectedView;
        LocationItem boundItem;
    }

    /**
     * A location has no file, and with no gallery entry it is skipped when ImageItem builds its
     * gallery list.
     */
    @Override
    public FileStorePath getFilePath() {
        return null;
    }

    @Override
    public GalleryItem getGalleryItem() {
        return null;
    }
}
