/*
 * RecyclerView adapter for the video grid, mixing video cells with full-width separators in a
 * StaggeredGridLayoutManager. Each item supplies its view type: VIDEO gets a video holder and
 * every other type gets a separator holder, and binding is delegated to the item. Besides
 * replacing the whole list, it supports single inserts and removals. These edit the held list in
 * place and notify only that row.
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
import com.calmetra.wmc.chats.ui.sharedcontent.holder.SeparatorViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.VideoViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.VideoItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.List;

public class ShareMediaVideoAdapter extends RecyclerView.Adapter<GenericViewHolder> {

    private List<GenericItem> mItems;
    private Activity mActivity;
    private ImageFetcher mImageFetcher;
    /**
     * Handed to each VideoItem at bind time; it stays false until setClickEnabled is called.
     */
    private boolean mClickEnabled = false;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ShareMediaVideoAdapter(Activity activity, List<GenericItem> items, ImageFetcher imageFetcher) {
        mActivity = activity;
        mItems = items;
        mImageFetcher = imageFetcher;

    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        GenericViewHolder holder;
        // Types other than the VIDEO ordinal fall through to the separator layout.
        if (viewType == GenericItem.ITEM_TYPE.VIDEO.ordinal()) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shared_media_video_item, parent, false);
            holder = new VideoViewHolder(v);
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

        // The layout-params cast needs a StaggeredGridLayoutManager on the RecyclerView. Videos
        // take one column, while separators span every column.
        if (item instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) item;
            // The dimension in pixels, truncated to an int by the cast.
            int height = (int) mActivity.getResources().getDimension(R.dimen.shared_content_grid_item_height);
            videoItem.onBindViewHolder(viewHolder, mActivity, mImageFetcher,mItems,height, mClickEnabled);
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
        return item.getViewType();
    }

    /**
     * The list is held by reference, so later addItem and removeItem calls edit this same list.
     */
    public void setItems(List<GenericItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void addItem(int position, GenericItem item) {
        // Edits the shared list in place, and position must be from 0 to the current size. For
        // example, position 0 on 5 items gives 6 items with the new one first, and
        // notifyItemInserted updates only that row.
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        // remove(int) uses the index overload, dropping the item at position; the valid range is 0
        // to size minus 1.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
        // Rebinds everything so visible cells take the new click flag.
        notifyDataSetChanged();
    }

}
