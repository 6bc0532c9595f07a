/*
 * RecyclerView adapter for the photo grid, mixing image cells with full-width separator rows in a
 * StaggeredGridLayoutManager. Each item reports its own view type: IMAGE gets an image holder and
 * any other type gets a separator holder. Binding is delegated to the item itself, along with the
 * cell height and the click flag. The list is held by reference and replaced through setItems.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.ImageViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.SeparatorViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.SeparatorItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.List;

public class ShareMediaPhotoAdapter extends RecyclerView.Adapter<GenericViewHolder> {

    private List<GenericItem> mItems;
    private Activity mActivity;
    private ImageFetcher mImageFetcher;
    /**
     * Passed to each ImageItem at bind time. It is false until the page enables it, so cells start
     * out unclickable.
     */
    private boolean mClickEnabled = false;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ShareMediaPhotoAdapter(Activity activity, List<GenericItem> items, ImageFetcher imageFetcher) {
        mActivity = activity;
        mItems = items;
        mImageFetcher = imageFetcher;

    }


    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        GenericViewHolder holder;
        // Any type other than the IMAGE ordinal, including unknown ones, is inflated as a
        // separator.
        if (viewType == GenericItem.ITEM_TYPE.IMAGE.ordinal()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shared_media_image_item, parent, false);
            holder = new ImageViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shared_media_separator_item, parent, false);
            holder = new SeparatorViewHolder(v);
        }
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {

        // - get element from your dataset at this position
        GenericItem item = mItems.get(position);

        // get the params of the layout
        StaggeredGridLayoutManager.LayoutParams layoutParams =
                (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();

        // The layout-params cast holds only under a StaggeredGridLayoutManager, which the photo
        // page sets. Images take one column, while separators set full span to stretch across
        // every column.
        if (item instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) item;
            // getDimension returns pixels as a float, and the cast truncates it; for example,
            // 120.6 becomes 120.
            int height = (int) mActivity.getResources().getDimension(R.dimen.shared_content_grid_item_height);
            imageItem.onBindViewHolder(viewHolder, mActivity, mImageFetcher, mItems, height, mClickEnabled);
            layoutParams.setFullSpan(false);
        } else if (item instanceof SeparatorItem) {
            SeparatorItem separatorItem = (SeparatorItem) item;
            separatorItem.onBindViewHolder(mActivity, viewHolder);
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        GenericItem item = mItems.get(position);
        // The type comes from the item, so getViewType must return ITEM_TYPE ordinals for
        // onCreateViewHolder's comparison to pick the right layout.
        return item.getViewType();
    }

    public void setItems(List<GenericItem> items) {
        mItems = items;
        // Triggers a full rebind, because no diff against the old list is made.
        notifyDataSetChanged();
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
        // Rebinds every row so cells already on screen pick up the new click flag.
        notifyDataSetChanged();
    }

}
