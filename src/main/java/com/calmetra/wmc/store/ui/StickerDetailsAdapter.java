/*
 * Shows a grid of sticker preview images in a RecyclerView. Callers fill the list that getItems
 * returns, getItemCount reports its size, and each bound cell loads its sticker's preview from the
 * file store through Glide.
 */
package com.calmetra.wmc.store.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.Sticker;

import java.util.ArrayList;
import java.util.List;

public class StickerDetailsAdapter extends RecyclerView.Adapter<StickerDetailsAdapter.StickerDetailsViewHolder> {

    /**
     * Starts out null. getItemCount treats null as an empty grid, and getItems creates the list on
     * its first call so callers can add emoticons to it directly.
     */
    private List<Emoticon> items;

    public class StickerDetailsViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public StickerDetailsViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_sticker_image);
        }
    }

    @Override
    public StickerDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_details_grid_item, parent, false);
        StickerDetailsViewHolder vh = new StickerDetailsViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(StickerDetailsViewHolder holder, int position) {
        Sticker sticker = getSticker(position);
        // fill the sticker image
        FileStorePath path = new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL);
        // The ORIGINAL view of the preview URL becomes a full file store path, which is decoded as
        // a bitmap and scaled to fit inside the cell's ImageView.
        Glide.with(holder.image.getContext()).load(FileStore.fullpath(path))
                .asBitmap().fitCenter().into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public List<Emoticon> getItems() {
        if (items == null) {
            items = new ArrayList<Emoticon>();
        }
        return items;
    }


    /**
     * Every item at index i must be a Sticker, because the cast is what lets onBindViewHolder read
     * its preview URL.
     */
    private Sticker getSticker(int i) {
        return (Sticker) items.get(i);
    }
}
