/*
 * Shows one shared video file transfer as a grid cell in the shared-content list and opens it in
 * the internal gallery. The constructor builds a caption from the sender's name and the transfer
 * date once and keeps it in mVideoInfo. onBindViewHolder loads the thumbnail, sizes the cell and
 * installs either click and long-click listeners or a drag touch listener. performClick either
 * toggles this item's selection while the chat activity is in edit mode, or turns every item in
 * the list into a GalleryItem and starts the gallery at this video.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.VideoViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Video item representation.
 */

public class VideoItem extends GenericItem {

    /**
     * Computed only in the constructor, so a contact name that changes later is not reflected
     * until the item is rebuilt.
     */
    private String mVideoInfo;

    public VideoItem(FileTransferInfo fileTransferInfo, SharedContentFragment.OnDrag onDragListener) {
        super(fileTransferInfo, onDragListener);

        Context ctx = WmcApplication.getContext();
        String senderName;
        // An incoming group transfer names the individual sender (getFrom), because the peer is
        // the group URI. An incoming one-to-one transfer names the peer, and an outgoing one uses
        // the localized "me" string, which is not ellipsized.
        if (fileTransferInfo.isIncoming()) {
            if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer())) {
                senderName = ContactUtils.getContactName(fileTransferInfo.getFrom());
            } else {
                senderName = ContactUtils.getContactName(fileTransferInfo.getPeer());
            }
            senderName = ChatUtils.ellipsizeFilename(senderName);
        } else {
            senderName = ctx.getString(R.string.group_chat_me);
        }
        mVideoInfo = ctx.getString(R.string.gallery_current_page_info, senderName, Utils.getGalleryDateFormat(getDate()));
    }

    @Override
    public View getView(View convertView, ViewGroup parent, Activity activity, LayoutInflater inflater, ImageFetcher imageLoader) {
        // Always returns null; this item is rendered through onBindViewHolder and a
        // VideoViewHolder instead.
        return null;
    }

    public void onBindViewHolder(final GenericViewHolder genericViewHolder, final Activity activity,
                                 ImageFetcher imageLoader, final List<GenericItem> items,
                                 int gridHolderSize, boolean clickEnabled) {
        // The cast assumes the holder was created for the VIDEO view type; a holder of any other
        // type throws ClassCastException.
        final VideoViewHolder holder = (VideoViewHolder) genericViewHolder;
        // The selection look is refreshed first because the holder may have been bound to a
        // different item before.
        updateSelectedState(genericViewHolder);
        // Populate the image
        imageLoader.loadLocalVideo(getVideoPath(), holder.image, null, null, null, false);

        // Clearing the touch listener in the click branch removes a drag listener left by an
        // earlier bind of the same holder.
        if (clickEnabled) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick(activity, holder, items);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click is consumed only when the host is a BaseChatActivity not yet in
                    // edit mode; returning false otherwise leaves the event unhandled.
                    if (activity instanceof BaseChatActivity
                            && !((BaseChatActivity) activity).isSharedContentInEditMode()) {
                        performLongClick(activity);
                        return true;
                    }
                    return false;
                }
            });
            holder.itemView.setOnTouchListener(null);
        } else {
            setTouchListener(holder, onDragListener, activity, items);
        }

        // The thumbnail and the play overlay both get the cell height so the overlay covers the
        // image; both views must use RelativeLayout params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
        layoutParams.height = gridHolderSize;
        holder.image.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) holder.playOverlay.getLayoutParams();
        layoutParams.height = gridHolderSize;
        holder.playOverlay.setLayoutParams(layoutParams);
    }

    @Override
    public int getViewType() {
        return ITEM_TYPE.VIDEO.ordinal();
    }

    @Override
    public void performClick(Activity activity, GenericViewHolder holder, List<GenericItem> items) {
        // A host that is not a BaseChatActivity counts as not in edit mode, so the cast in the
        // edit branch only runs on a BaseChatActivity.
        boolean isInEditMode = false;
        if (activity instanceof BaseChatActivity) {
            isInEditMode = ((BaseChatActivity) activity).isSharedContentInEditMode();
        }
        if (isInEditMode) {
            setIsSelected(!isSelected());
            updateSelectedState(holder);
            ((BaseChatActivity) activity).editItemSelectionChanged(isSelected());
        } else {
            // startPosition is this video's index in the filtered list, taken before the matching
            // item is added. For items [image A, video B (this), video C], allItems has size 1
            // when B matches, so the gallery opens at index 1. If nothing matches, it opens at 0.
            ArrayList<GalleryItem> allItems = new ArrayList<>();
            int startPosition = 0;
            for (int i = 0; i < items.size(); i++) {
                GenericItem item = items.get(i);
                // Both id and view type must match, so an item of another type with the same id is
                // ignored; if several match, the last one wins.
                if (item instanceof VideoItem && item.getId() == getId() && item.getViewType() == getViewType()) {
                    startPosition = allItems.size();
                }
                GalleryItem galleryItem = item.getGalleryItem();
                // Items that yield no GalleryItem are skipped and do not shift startPosition.
                if (galleryItem != null) {
                    allItems.add(galleryItem);
                }
            }
            Intent intent = IntentCreator.openInternalGallery(activity, allItems, startPosition);
            activity.startActivity(intent);
        }
    }

    public String getVideoPath() {
        return FileStore.fullpath(fileTransferInfo.getFilePath());
    }

    public String getVideoInfo() {
        return mVideoInfo;
    }

    @Override
    public GalleryItem getGalleryItem() {
        // A new GalleryItem is built on every call, and performClick calls this once for each list
        // item.
        GalleryItem galleryItem = new GalleryItem();
        galleryItem.setPath(getVideoPath());
        galleryItem.setInfo(getVideoInfo());
        galleryItem.setNetworkId(getNetworkId());
        return galleryItem;
    }
}
