package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.AudioViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.SeparatorViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.object.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.SeparatorItem;

import java.util.List;

/**
 * Adapter used in Media/Audio page
 */

public class ShareMediaAudioAdapter extends RecyclerView.Adapter<GenericViewHolder>
{

    /**
     * This is the same list object the page holds, so addItem and removeItem change the page's
     * list too.
     */
    private List<GenericItem> mItems;

    private Activity mActivity;

    /**
     * Clicks start disabled until a page calls setClickEnabled with its swipe flag.
     */
    private boolean mClickEnabled = false;

    /**
     * Constructor
     *
     * @param activity   Activity
     * @param items      List items
     */
    public ShareMediaAudioAdapter(Activity activity, List<GenericItem> items)
    {
        mActivity = activity;
        mItems = items;
    }

    /**
     * Any view type other than AUDIO, including unknown ones, gets the separator layout. Types
     * come from getViewType and are compared against the enum ordinal.
     */
    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Handle default view type
        if (viewType != GenericItem.ITEM_TYPE.AUDIO.ordinal())
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_separator_item, parent, false);
            SeparatorViewHolder holder = new SeparatorViewHolder(v);
            return holder;
        }
        else
        {
            // Handle audio type
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_audio_item, parent, false);
            AudioViewHolder holder = new AudioViewHolder(v);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final GenericViewHolder viewHolder, int position)
    {
        // Obtain the item object
        GenericItem item = mItems.get(position);

        // This cast assumes a StaggeredGridLayoutManager. Any other layout manager would throw
        // ClassCastException.
        final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();

        // Audio items take one column. Separators span every column, so each separator sits alone
        // on its row.
        if (item instanceof AudioItem)
        {
            AudioItem audioItem = (AudioItem) item;

            // Set data inside view holder
            audioItem.onBindViewHolder(viewHolder, mActivity, mClickEnabled);

            // Ok, this isn't a full span item
            layoutParams.setFullSpan(false);
        }
        else if (item instanceof SeparatorItem)
        {
            SeparatorItem separatorItem = (SeparatorItem) item;

            // Set data inside view holder
            separatorItem.onBindViewHolder(mActivity, viewHolder);

            // This is a full span item
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        GenericItem item = mItems.get(position);

        return item.getViewType();
    }

    /**
     * Update dataset items
     *
     * @param items Items
     */
    public void setItems(List<GenericItem> items)
    {
        // Update items
        mItems = items;

        // Notify data set changed
        notifyDataSetChanged();
    }

    /**
     * Add new item
     *
     * @param position Position
     * @param item     Item object
     */
    public void addItem(int position, GenericItem item)
    {
        // Position must be in 0..size. Insertion shifts later rows, and only the inserted row is
        // announced.
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Remove item
     *
     * @param position Position
     */
    public void removeItem(int position)
    {
        // This removes by index, not by object, and position must be in 0..size-1.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Set click enabled
     *
     * @param enabled Enabled
     */
    public void setClickEnabled(boolean enabled)
    {
        mClickEnabled = enabled;
        // All rows are rebound so that already visible items pick up the new click state.
        notifyDataSetChanged();
    }

}
