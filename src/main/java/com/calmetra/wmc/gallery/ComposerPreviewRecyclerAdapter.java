package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calmetra.wmc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the building of the preview thumbnail in composer of the multimedia gallery.
 */
public class ComposerPreviewRecyclerAdapter extends RecyclerView.Adapter<ComposerPreviewRecyclerAdapter.PreviewViewHolder> {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Variables //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private List<GalleryItem> items;

    private Activity activity;

    private GalleryComposerFragment listener;

    /**
     * When false, adapter position 0 is the "add more" tile and every item sits one position
     * later.
     */
    private boolean addButtonHidden;

    /**
     * ViewHolder class for the adapter that keeps references to the main Views inside of a given
     * previewThumbnail.
     */
    public static class PreviewViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public View selectionMark;

        public PreviewViewHolder(View v) {
            super(v);
            this.thumbnail = (ImageView) v.findViewById(R.id.iv_preview);
            this.selectionMark = v.findViewById(R.id.v_selected);
            // The holder is also stored as the view's tag.
            v.setTag(this);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public ComposerPreviewRecyclerAdapter(Activity activity, GalleryComposerFragment listener, List<GalleryItem> previewItems,
                                          boolean addButtonHidden) {
        // Copied, so the caller's list can change without affecting the adapter until setItems is
        // called.
        this.items = new ArrayList<>(previewItems);
        this.activity = activity;
        this.listener = listener;
        this.addButtonHidden = addButtonHidden;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    // Create new views (invoked by the layout manager)
    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(com.calmetra.wmc.R.layout.gallery_composer_preview_item, parent, false);
        return new PreviewViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final PreviewViewHolder holder, final int position) {

        // Check if it is the first view and if we aren't hiding add button
        if (!addButtonHidden && position == 0) {
            // The add tile uses its own background, icon and CENTER_INSIDE scaling instead of a
            // loaded thumbnail.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setBackgroundColor(ActivityCompat.getColor(activity, com.calmetra.wmc.R.color.vf_dark_black));
            holder.thumbnail.setImageResource(R.drawable.vf_ic_chat_send_picture_video_addcircle);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.addMore();
                }
            });
            holder.selectionMark.setVisibility(View.INVISIBLE);
        } else {
            // Converts adapter positions to item indices: with the add tile shown, position 3 is
            // items.get(2).
            int pageOffset = (addButtonHidden) ? 0 : 1;

            // Get current gallery item
            final GalleryItem item = items.get(position - pageOffset);

            // Load picture to the view
            Glide.with(activity).load(new File(item.getPath())).
                    asBitmap().placeholder(com.calmetra.wmc.R.color.vf_dark_black_opacity_60)
                    .centerCrop().into(holder.thumbnail);

            // Setup view click listener
            final int finalPageOffset = pageOffset;
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index is fixed when the view is bound, not read again at click time.
                    listener.setCurrentSelectedPage(position - finalPageOffset);
                }
            });

            // Check if we are the current selected page
            if (listener.getCurrentSelectedPage() == position - pageOffset) {
                holder.selectionMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectionMark.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setItems(List<GalleryItem> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        // The count includes the add tile when it is shown: 4 items give 5 positions.
        return items.size() + ((addButtonHidden) ? 0 : 1);
    }

    public void destroy() {
        // After this the adapter must not be counted or bound again, since items is null.
        this.items = null;
    }
}
