/*
 * Shows audio rows separated by full-width separator rows in the support library's staggered grid.
 * View type 4 gets an audio holder and every other type a separator holder. Binding sets each
 * cell's full-span flag from the item's class. setItems and setClickEnabled both trigger a full
 * rebind.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.AudioViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SeparatorViewHolder;

import java.util.List;

/**
 * Adapter responsible to show shared audios with separators.
 */
public class SharedMediaSeparatorAdapter extends RecyclerView.Adapter<SelectableViewHolder> {

    /**
     * Activity.
     */
    private Activity activity;

    /**
     * List of items.
     */
    private List<SharedContentItem> items;

    /**
     * Flag that indicates if click is enabled.
     */
    private boolean clickEnabled = false;

    /**
     * Instantiates a new Shared media separator adapter.
     *
     * @param activity the activity
     * @param items    the items
     */
    public SharedMediaSeparatorAdapter(Activity activity, List<SharedContentItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        SelectableViewHolder viewHolder;

        // Any type other than 4 falls through to a separator holder, so it must be a separator
        // item to be bound.
        if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_audio_item, parent, false);
            viewHolder = new AudioViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_separator_item, parent, false);
            viewHolder = new SeparatorViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        SharedContentItem item = items.get(position);
        // Unlike SharedContentAdapter, this casts to the support library's LayoutParams, so the
        // recycler must use that layout manager.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

        if (item instanceof AudioItem) {
            ((AudioItem) item).onBindViewHolder(holder, activity, clickEnabled, false);
            // Audio cells occupy a single column.
            layoutParams.setFullSpan(false);
        } else if (item instanceof SeparatorItem) {
            ((SeparatorItem) item).onBindViewHolder(activity, holder);
            // Separators span all columns, forming a header row between audio groups.
            layoutParams.setFullSpan(true);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Set items to the adapter
     *
     * @param items the {@link SharedContentItem items}
     */
    public void setItems(List<SharedContentItem> items) {
        // Keeps the caller's list itself rather than a copy.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Sets click enabled on the adapter.
     *
     * @param enabled true to enable click and false otherwise
     */
    public void setClickEnabled(boolean enabled) {
        // Rebinds every row so the audio items pick up the new click state.
        clickEnabled = enabled;
        notifyDataSetChanged();
    }
}
