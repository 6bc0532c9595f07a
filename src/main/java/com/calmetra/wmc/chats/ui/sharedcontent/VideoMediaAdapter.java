/*
 * Feeds a RecyclerView with video cells and separator rows drawn from one list of shared-content
 * items, choosing a holder per view type and letting each item bind itself. Video items occupy a
 * single column at a resource-defined height, while separators span every column of the staggered
 * grid. Replacing the list or the click flag rebinds all rows.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.FileViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SeparatorViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedVideoItem;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

public class VideoMediaAdapter extends RecyclerView.Adapter<SelectableViewHolder> {

  private Activity activity;
  private List<SharedContentItem> items;
  private ImageDiskCache mediaStorage;

  /**
   * False until setClickEnabled; it is handed to every video bind.
   */
  private boolean clickEnabled = false;

  public VideoMediaAdapter(Activity activity, List<SharedContentItem> items, ImageDiskCache mediaStorage) {
    this.activity = activity;
    this.items = items;
    this.mediaStorage = mediaStorage;
  }

  @Override
  public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    SelectableViewHolder viewHolder;
    // view type 3 is a video item, anything else a separator
    if (viewType == 3) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_video_item, parent, false);
      viewHolder = new FileViewHolder(itemView);
    } else {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_separator_item, parent, false);
      viewHolder = new SeparatorViewHolder(itemView);
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(SelectableViewHolder holder, int position) {
    SharedContentItem item = items.get(position);
    // The cast assumes a StaggeredGridLayoutManager on the RecyclerView; any other layout manager
    // makes it throw ClassCastException.
    StaggeredGridLayoutManager.LayoutParams layoutParams =
            (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
    if (item instanceof SharedVideoItem) {
      SharedVideoItem sharedVideoItem = (SharedVideoItem) item;
      // getDimension yields pixels as a float and the int cast truncates, for example 120.5
      // becomes 120.
      int height = (int) activity.getResources().getDimension(R.dimen.shared_content_grid_item_height);
      sharedVideoItem.onBindViewHolder(holder, activity, mediaStorage, items, height, clickEnabled);
      layoutParams.setFullSpan(false);
    } else if (item instanceof SeparatorItem) {
      SeparatorItem separatorItem = (SeparatorItem) item;
      separatorItem.onBindViewHolder(activity, holder);
      // Full span gives the separator a whole row, so the videos after it begin again in the first
      // column.
      layoutParams.setFullSpan(true);
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // This value picks the holder in onCreateViewHolder, so an item's type decides which layout
    // its class later binds into.
    return items.get(position).getViewType();
  }

  /**
   * Stores the caller's list itself, not a copy, and rebinds every row.
   */
  public void setItems(List<SharedContentItem> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  /**
   * Rebinds all rows so videos already on screen pick up the new flag.
   */
  public void setClickEnabled(boolean enabled) {
    this.clickEnabled = enabled;
    notifyDataSetChanged();
  }
}
