/*
 * Models one shared image in the shared-content grid. The constructor builds the gallery header
 * label from the sender and the date once. onBindViewHolder loads the local thumbnail, wires
 * either click and long-click listeners or the inherited touch listener, and forces both the cell
 * and the image to the given height. performClick either toggles selection while the chat activity
 * is in edit mode, or collects a GalleryItem from every item in the list that provides one and
 * opens the internal gallery at this image's position. getGalleryItem supplies the path, label and
 * network id for that gallery list.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import com.calmetra.wmc.chats.ui.sharedcontent.holder.ImageViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The label is stored at construction, so a later change of the contact's name or of the date
 * format only shows once a new ImageItem is built.
 */
public class ImageItem extends GenericItem
{
    /**
     * Attributes
     */
    private String mImageInfo;

    /**
     * Constructor
     */
    public ImageItem(FileTransferInfo fileTransgerInfo, SharedContentFragment.OnDrag onDraglistener)
    {
        super(fileTransgerInfo, onDraglistener);

        // The application context is used because no Activity is available while the item is
        // constructed.
        Context context = WmcApplication.getContext();

        String from;
        if (fileTransgerInfo.isIncoming())
        {
            // In a group chat the peer is the group URI, so the actual sender comes from getFrom;
            // in a one to one chat the peer itself is the sender.
            if (GroupChatUtils.isGroupChatURI(fileTransgerInfo.getPeer()))
            {
                // Incoming group chat message
                from = ContactUtils.getContactName(fileTransgerInfo.getFrom());
            }
            else
            {
                // Incoming one to one chat message
                from = ContactUtils.getContactName(fileTransgerInfo.getPeer());
            }

            // Only real contact names are shortened; the outgoing "me" string is used unchanged.
            from = ChatUtils.ellipsizeFilename(from);
        }
        else
        {
            // Outgoing message
            from = context.getString(R.string.group_chat_me);
        }

        // Define the information label to be presented on the gallery page header.
        mImageInfo = context.getString(R.string.gallery_current_page_info, from, Utils.getGalleryDateFormat(getDate()));
    }

    /**
     * imageHeight is applied to both the cell and its image view, so all cells bound with the same
     * value line up in the staggered grid.
     */
    public void onBindViewHolder(final GenericViewHolder viewHolder, final Activity activity, final ImageFetcher mImageFetcher, final List<GenericItem> items, int imageHeight, boolean inSpecialMode)
    {
        // The cast assumes the adapter created an ImageViewHolder for the IMAGE view type; any
        // other holder throws ClassCastException.
        ImageViewHolder holder = (ImageViewHolder) viewHolder;

        // set selectable overlay image (if is in selection mode)
        updateSelectedState(viewHolder);

        // load image ---------------------------------
        mImageFetcher.loadLocalImage(getImagePath(), holder.image, null, null, null, false);

        // set click listener -------------------------
        if (inSpecialMode)
        {
            // set click listener
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // The holder is passed so the selection overlay can be redrawn, and the full
                    // list is passed so the gallery can page through every image.
                    performClick(activity, holder, items);
                }
            });

            // set long click
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View arg0)
                {
                    boolean consume = false;

                    // A long click only starts edit mode when the host is a BaseChatActivity that
                    // is not already editing; returning false otherwise leaves the event
                    // unconsumed.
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
            setTouchListener(holder, onDragListener, activity, items);
        }

        // update thumbnail height according to the consistency
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            // The cell may be laid out by the support StaggeredGridLayoutManager or by the
            // twowayview one, so the height is set on whichever LayoutParams type is present, and
            // other types are left as they are.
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
        RelativeLayout.LayoutParams lpImg = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
        // The cast above requires the image's parent to be a RelativeLayout.
        lpImg.height = imageHeight;
        holder.image.setLayoutParams(lpImg);
    }

    @Override
    public View getView(View convertView, ViewGroup parent, Activity activity, LayoutInflater inflater, ImageFetcher mImageFetcher)
    {
        // Currently not used
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType()
    {
        return ITEM_TYPE.IMAGE.ordinal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performClick(Activity activity, GenericViewHolder viewHolder, List<GenericItem> items)
    {
        // A host that is not a BaseChatActivity is always treated as not in edit mode.
        boolean isInEditMode = false;
        if (activity instanceof BaseChatActivity)
        {
            isInEditMode = ((BaseChatActivity) activity).isSharedContentInEditMode();
        }

        // This branch is only reached when the activity is a BaseChatActivity, which is why the
        // cast in it holds.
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
            // normal behavior (open image)
            ArrayList<GalleryItem> galleryImages = new ArrayList<>();

            // If no entry matches this item, the gallery opens at the first image.
            int initialItem = 0;
            for (int i = 0; i < items.size(); i++)
            {
                GenericItem item = items.get(i);

                if (item instanceof ImageItem)
                {
                    if (item.getId() == getId() && item.getViewType() == getViewType())
                    {
                        // initialItem is read before this item's own GalleryItem is added, so it
                        // equals the index that item is about to take. Example: [separator,
                        // imageA, location, this] gives [A] at this point, so initialItem is 1 and
                        // this item lands at index 1.
                        initialItem = galleryImages.size();
                    }
                }

                // Items whose getGalleryItem returns null, such as separators and locations, are
                // skipped, which keeps the gallery indexes aligned with the images only.
                GalleryItem imageItem = item.getGalleryItem();
                if (imageItem != null)
                {
                    galleryImages.add(imageItem);
                }
            }

            // open internal gallery
            activity.startActivity(IntentCreator.openInternalGallery(activity, galleryImages, initialItem));
        }
    }

    public String getImagePath()
    {
        // The full path is resolved through FileStore on every call and is not cached.
        return FileStore.fullpath(fileTransferInfo.getFilePath());
    }

    public String getImageInfo()
    {
        return mImageInfo;
    }

    /**
     * @return GalleryItem
     */
    @Override
    public GalleryItem getGalleryItem()
    {
        // A new GalleryItem is built on each call, so the gallery list never shares instances with
        // this item.
        GalleryItem item = new GalleryItem();
        item.setPath(getImagePath());
        item.setInfo(getImageInfo());
        item.setNetworkId(getNetworkId());
        return item;
    }
}
