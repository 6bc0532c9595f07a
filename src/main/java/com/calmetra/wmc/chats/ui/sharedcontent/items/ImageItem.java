/*
 * Represents one shared image in the shared-content grid. The constructor fixes the file path, the
 * MIME type and a caption built from the sender and the date. onBindViewHolder loads the picture
 * from the disk cache, sizes the cell, and wires either edit-mode click handlers or the base
 * class's gesture listener. A tap outside edit mode reaches performClick, which gathers gallery
 * entries from the whole item list and opens the internal gallery at this image; getGalleryItem
 * supplies each image's entry for that list.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.items;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.sharedcontent.DragListener;
import com.calmetra.wmc.chats.ui.sharedcontent.EditModeController;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.ImageViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageItem extends SharedContentItem {

    /**
     * Store path of the image file, resolved to an absolute path through FileStore each time the
     * image is loaded or handed to the gallery.
     */
    private FileStorePath filePath;
    /**
     * Gallery caption, computed once in the constructor and not rebuilt if the contact name or
     * date format changes later.
     */
    private String info;
    private String mimeType;

    public ImageItem(int entryType,
                     int entryId,
                     Date date,
                     boolean isIncoming,
                     URI remoteURI,
                     FileStorePath fullPath,
                     boolean duringCall,
                     String mimeType,
                     DragListener mOnTouchListener,
                     EditModeController editModeListener,
                     URI uri) {
        super(entryType, entryId, date, duringCall, mOnTouchListener, editModeListener, uri);

        Context ctx = WmcApplication.getContext();
        String from;
        // Incoming images name the remote contact, shortened by ellipsizeFilename; outgoing ones
        // use the localized label for the local user.
        if (isIncoming) {
            from = ChatUtils.ellipsizeFilename(ContactUtils.getContactName(remoteURI));
        } else {
            from = ctx.getString(R.string.group_chat_me);
        }

        // getDate() works here because the super constructor has already stored the date; the
        // caption joins sender and formatted date through a format string.
        info = ctx.getString(R.string.gallery_current_page_info, from, AppUtils.getGalleryDateFormat(getDate()));
        filePath = fullPath;
        this.mimeType = mimeType;
    }

    @Override
    public int getViewType() {
        return 2;
    }

    @Override
    public View getView(View convertView,
                        ViewGroup parent,
                        Activity currentActivity,
                        LayoutInflater inflater,
                        ImageDiskCache imageDiskCache) {
        return null;
    }

    public void onBindViewHolder(final SelectableViewHolder vh,
                                 final Activity activity,
                                 ImageDiskCache imageDiskCache,
                                 final List<SharedContentItem> items,
                                 int height,
                                 boolean inEditMode) {
        final ImageViewHolder holder = ((ImageViewHolder) vh);

        updateSelectedState(vh);
        // Loads the image by its absolute path into the holder's image view.
        imageDiskCache.loadLocalImage(getFullPath(), holder.imageView, null, null, null, false);

        // In edit mode, plain click listeners replace the gesture listener, so a tap toggles
        // selection through performClick.
        if (inEditMode) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick(activity, holder, items);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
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
            // Removes a gesture listener left from an earlier bind outside edit mode, which would
            // otherwise consume the touches.
            holder.itemView.setOnTouchListener(null);
        } else {
            // Outside edit mode, one touch listener handles taps, long presses and drags, and it
            // clears any click listeners from an earlier edit-mode bind.
            setTouchListener(holder, dragListener, activity, items);
        }

        // The cell may sit in either the support library's or the project's own staggered grid, so
        // both LayoutParams types get the height; any other type keeps its current height.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)
                    holder.itemView.getLayoutParams();
            layoutParams.height = height;
            holder.itemView.setLayoutParams(layoutParams);
        } else if (holder.itemView.getLayoutParams() instanceof com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) {
            com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams layoutParams =
                    (com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams)
                            holder.itemView.getLayoutParams();
            layoutParams.height = height;
            holder.itemView.setLayoutParams(layoutParams);
        }

        // The image view's params must be RelativeLayout.LayoutParams or the cast throws; the
        // image gets the same height as the cell.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        layoutParams.height = height;

        holder.imageView.setLayoutParams(layoutParams);
    }

    @Override
    public void performClick(Activity activity, SelectableViewHolder holder, List<SharedContentItem> items) {
        // In edit mode, a tap flips selection, redraws the overlay and reports the new state
        // instead of opening the gallery.
        if (editModeListener != null && editModeListener.isInEditMode()) {
            setIsSelected(!isSelected());
            updateSelectedState(holder);
            if (editModeListener != null) {
                editModeListener.editItemSelectionChanged(isSelected());
            }
        } else {
            // Without storage permission, the gallery is not opened; the permission request or a
            // snackbar on the activity's content view is shown instead.
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                PermissionHelper.requestPermissionOrShowBottomSnackbar(activity,
                        PermissionHelper.PermissionType.PERMISSION_STORAGE,
                        activity.findViewById(android.R.id.content),
                        PermissionHelper.PermissionType.PERMISSION_STORAGE.requestCode);
            } else {
                // index stays 0 when no entry in items matches this image.
                int index = 0;
                ArrayList<GalleryItem> imageItems = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    SharedContentItem item = items.get(i);
                    // Matches this item by id and view type. index takes the gallery list's size
                    // before this item's own entry is added, which is its position there. Example:
                    // for [separator, image A, location, this image], A lands at 0 and index
                    // becomes 1, because separators and locations supply no gallery entry.
                    if (item instanceof ImageItem
                            && item.getId() == getId()
                            && item.getViewType() == getViewType()) {
                        index = imageItems.size();
                    }

                    GalleryItem galleryItem = item.getGalleryItem();
                    if (galleryItem != null) {
                        imageItems.add(galleryItem);
                    }
                }

                // Opens the internal gallery over all collected images, starting at index, for a
                // result with request code 28.
                activity.startActivityForResult(IntentUtils.openInternalGallery(activity, imageItems, index),
                        28);
            }
        }
    }

    private String getFullPath() {
        return FileStore.fullpath(filePath);
    }

    private String getInfo() {
        return info;
    }

    @Override
    public FileStorePath getFilePath() {
        return filePath;
    }

    @Override
    public GalleryItem getGalleryItem() {
        // A new GalleryItem is built on each call from the path, caption, entry pair, call flag
        // and URI.
        GalleryItem item = new GalleryItem();
        item.setPath(getFullPath());
        item.setInfo(getInfo());
        item.setEntryType(getPairId().first);
        item.setEntryId(getPairId().second);
        item.setSharedDuringACall(sharedDuringACall());
        item.setUri(getUri());
        if (!TextUtils.isEmpty(mimeType)) {
            item.setMimeType(mimeType);
        } else {
            item.setMimeType("image/*");
        }

        return item;
    }
}
