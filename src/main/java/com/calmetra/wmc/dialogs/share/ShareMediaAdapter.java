/*
 * Feeds a RecyclerView of media thumbnails, each loaded with Glide from its file path, and keeps
 * selection state in the selected flags of its ShareMedia entries. setItems filters the incoming
 * list by file size and redraws everything. setSelected, getSelected and getSelectedMedia write
 * and read those flags, and clicks go to the listener unless they are disabled. setSelected does
 * not notify the RecyclerView, so bound views only show a new selection after the caller refreshes
 * them.
 */
package com.calmetra.wmc.dialogs.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareMediaAdapter extends RecyclerView.Adapter<ShareMediaAdapter.MediaViewHolder> {

    private Context context;
    private List<ShareMedia> items = new ArrayList<>();
    private OnItemClickListener2 itemClickListener;
    private boolean clickEnabled;

    public interface OnItemClickListener2 {
        void onItemClick(ShareMedia item, int index);
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout overlay;
        public ImageView image;

        public MediaViewHolder(View view) {
            super(view);

            overlay = (RelativeLayout) view.findViewById(R.id.rl_overlay);
            image = (ImageView) view.findViewById(R.id.iv_image);
        }
    }

    public ShareMediaAdapter(OnItemClickListener2 itemClickListener) {
        this.itemClickListener = itemClickListener;
        this.clickEnabled = true;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The context is taken from the parent here and reused in onBindViewHolder, which works
        // because a holder is always created before it is bound.
        context = parent.getContext();

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.horizontal_list_item, parent, false);

        return new MediaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, final int position) {

        final ShareMedia media = items.get(position);

        // Loads the file at the item's path as a bitmap, centre-cropped into the thumbnail,
        // showing a dark placeholder colour until it is ready.
        Glide.with(context)
                .load(media.path)
                .asBitmap()
                .centerCrop()
                .placeholder(R.color.vf_dark_black_opacity_60)
                .into(holder.image);

        // Reports the item and the position captured at this bind. Clicks are ignored while
        // disabled or when no listener was given.
        holder.overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickEnabled) {
                    if (itemClickListener != null){
                        itemClickListener.onItemClick(media, position);
                    }
                }
            }
        });

        // Selected items shrink to 90% and show the overlay fully opaque. The else branch resets
        // both scale and alpha because recycled holders keep whatever the previous item set.
        if (media.selected) {
            holder.image.setScaleX(0.9f);
            holder.image.setScaleY(0.9f);
            holder.overlay.setScaleX(0.9f);
            holder.overlay.setScaleY(0.9f);
            holder.overlay.setAlpha(1.0f);

        } else {
            holder.image.setScaleX(1.0f);
            holder.image.setScaleY(1.0f);
            holder.overlay.setScaleX(1.0f);
            holder.overlay.setScaleY(1.0f);
            holder.overlay.setAlpha(0.0f);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<ShareMedia> list) {
        // Builds a new list rather than keeping the caller's list. File.length() returns 0 for a
        // missing file, and any item whose size check gives 3 is left out.
        items = new ArrayList<>();
        for (ShareMedia item : list) {
            long filesize = new File(item.path).length();
            if (AppUtils.checkFileSize(filesize) != 3) {
                items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every flag, then marks one item, so at most one item stays selected. An index of -1
     * leaves nothing selected; any other index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public void setSelected(int index){
        for (ShareMedia item : items) {
            item.selected = false;
        }
        if (index != -1) {
            items.get(index).selected = true;
        }
    }

    /**
     * Returns the index of the first selected item, or -1 when none is selected.
     */
    public int getSelected() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the same scan as getSelected but returns the item itself, or null when nothing is
     * selected.
     */
    public ShareMedia getSelectedMedia() {
        for (int i = 0; i < items.size(); i++) {
            ShareMedia item = items.get(i);
            if (item.selected) {
                return item;
            }
        }
        return null;
    }

    /**
     * The click listeners stay attached and just check this flag, so clicks resume on enableClick
     * without rebinding.
     */
    public void disableClick() {
        clickEnabled = false;
    }

    public void enableClick() {
        clickEnabled = true;
    }
}
