package com.calmetra.wmc.chats.ui.sharedcontent.items;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.sharedcontent.DragListener;
import com.calmetra.wmc.chats.ui.sharedcontent.EditModeController;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.FileViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Date;
import java.util.List;

/**
 * Implementation of a Video of {@link SharedContentItem}
 */
public class SharedVideoItem extends SharedContentItem {

    /**
     * Built once in the constructor from the sender name and the item date, so later contact name
     * changes are not picked up here.
     */
    private String infoText;
    /**
     * Null until setVideoDuration is called; it is shown as the item's name text on every bind.
     */
    private String videoDuration;
    private FileStorePath filePath;

    /**
     * Constructor used to create a Video item
     *
     * @param entryType the entry type
     * @param entryId the entry id
     * @param date the item date
     * @param isIncoming if the item was received
     * @param remoteUri the remote uri
     * @param filePath the fileStore item path
     * @param sharedDuringACall represents if the item was shared during a call
     * @param dragListener the drag and drop listener
     * @param editModeListener the item edit mode listener
     * @param preview the preview uri
     */
    public SharedVideoItem(int entryType, int entryId, Date date, boolean isIncoming, URI remoteUri,
                           FileStorePath filePath, boolean sharedDuringACall, DragListener dragListener,
                           EditModeController editModeListener, URI preview) {
        super(entryType, entryId, date, sharedDuringACall, dragListener, editModeListener, preview);

        Context context = AppContextHolder.getContext();
        // Incoming items show the remote contact name, ellipsized; outgoing items show the
        // localized "me" string.
        String sender = isIncoming ? ChatUtils.ellipsizeFilename(ContactUtils.getContactName(remoteUri)) : context.getString(R.string.group_chat_me);
        this.infoText = context.getString(R.string.gallery_current_page_info, sender, AppUtils.getGalleryDateFormat(getDate()));
        this.filePath = filePath;
    }

    @Override
    public int getViewType() {
        // Same value for every video item; onBindViewHolder casts the holder to FileViewHolder, so
        // holders created for this type must be one.
        return 3;
    }

    @Override
    public View getView(View convertView, ViewGroup parent, Activity activity, LayoutInflater inflater,
                        ImageDiskCache imageCache) {
        return null;
    }

    public void onBindViewHolder(final SelectableViewHolder selectableViewHolder, final Activity activity,
                                 ImageDiskCache imageCache, final List<SharedContentItem> sharedContentItems,
                                 int panelHeight, boolean checkBoxVisible) {
        // Throws ClassCastException if the holder bound to this item is not a FileViewHolder.
        final FileViewHolder fileViewHolder = (FileViewHolder) selectableViewHolder;
        // Set item selected/unselected
        updateSelectedState(selectableViewHolder);

        imageCache.loadLocalVideo(getFullPath(), fileViewHolder.iconView, null, null, null, false);
        // Shows null text if the duration has not been set before this bind.
        fileViewHolder.nameView.setText(videoDuration);

        // Holders are recycled, so each branch must set or clear every listener; the checkbox
        // branch drops any drag touch listener left from an earlier bind.
        if (checkBoxVisible) {
            fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick(activity, fileViewHolder, sharedContentItems);
                }
            });
            fileViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press only enters edit mode; once in edit mode it returns false so
                    // the event is not consumed.
                    if (editModeListener != null && !editModeListener.isInEditMode()) {
                        performLongClick();
                        return true;
                    }
                    return false;
                }
            });
            fileViewHolder.itemView.setOnTouchListener(null);
        } else {
            setTouchListener(fileViewHolder, dragListener, activity, sharedContentItems);
        }

        // Update the panel height
        RelativeLayout.LayoutParams holderParams = (RelativeLayout.LayoutParams) fileViewHolder.iconView.getLayoutParams();
        // Reapplied on every bind because a recycled holder may still carry another panel height.
        holderParams.height = panelHeight;
        fileViewHolder.iconView.setLayoutParams(holderParams);
    }

    /**
     * Retrieves the video full path
     *
     * @return video full path
     */
    private String getFullPath() {
        return FileStore.fullpath(filePath);
    }

    /**
     * Retrieves the video full info
     *
     * @return video full info
     */
    private String getInfo() {
        return infoText;
    }

    /**
     * Set the item video duration
     *
     * @param videoDuration the item video duration
     */
    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * This method is used to open videos
     *
     * @param activity the activity
     * @param selectableViewHolder view holder
     * @param sharedContentItems items associated with gallery
     */
    @Override
    public void performClick(Activity activity, SelectableViewHolder selectableViewHolder, List<SharedContentItem> sharedContentItems) {
        // In edit mode a tap toggles selection instead of opening the video.
        if (editModeListener != null && editModeListener.isInEditMode()) {
            setIsSelected(!isSelected());
            // Update item selected/unselected state
            updateSelectedState(selectableViewHolder);
            if (editModeListener != null) {
                editModeListener.editItemSelectionChanged(isSelected());
            }
        } else {
            // Without storage permission the file is not opened; the user has to tap again after
            // granting it.
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE,
                        activity.findViewById(android.R.id.content),
                        PermissionHelper.PermissionType.PERMISSION_STORAGE.requestCode);
            } else {
                // The activity must be a FragmentActivity, otherwise this cast throws.
                AppUtils.openFile(((FragmentActivity) activity), FileStore.fullpath(getFilePath()), "");
            }
        }
    }

    @Override
    public FileStorePath getFilePath() {
        return filePath;
    }

    @Override
    public GalleryItem getGalleryItem() {
        // A new GalleryItem is built on each call from the current path, info and entry pair.
        GalleryItem item = new GalleryItem();
        item.setPath(getFullPath());
        item.setInfo(getInfo());
        item.setEntryType(getPairId().first);
        item.setEntryId(getPairId().second);
        item.setSharedDuringACall(sharedDuringACall());

        return item;
    }
}
