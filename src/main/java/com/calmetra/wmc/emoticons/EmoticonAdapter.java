package com.calmetra.wmc.emoticons;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.Sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * viewType 1 is the sticker grid, and every item must then be a Sticker because items are cast.
 * Any other value means the emoji table.
 */
public class EmoticonAdapter extends RecyclerView.Adapter<EmoticonAdapter.ImageViewHolder>
{
    private List<Emoticon> items = new ArrayList<>();
    private int viewType;
    private boolean tintNonEmoji;
    private OnItemClickListener2 itemClickListener;
    private boolean stickersPreloaded;

    /**
     * Class constructor
     *
     * @param viewType      The view type can be a grid for stickers (1) or a table for emojis
     * @param emoticonsTint When displaying the emojis on the table make all except Emojis tinted white
     */
    public EmoticonAdapter(int viewType, boolean emoticonsTint)
    {
        this.viewType = viewType;
        this.tintNonEmoji = emoticonsTint;
    }

    /**
     * Set new items to be displayed
     *
     * @param items The new list of items
     */
    public void setItems(List<Emoticon> items)
    {
        // The list is kept as passed, so addItem and clearItems change the caller's list.
        this.items = items;

        // Only preload stickers the first time a list is set
        if (!stickersPreloaded)
        {
            Thread preloadThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Wait for the main thread
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // Preload the sticker images
                    if (EmoticonAdapter.this.items != null)
                    {
                        // Reads the field, not the argument, so a newer setItems list is what gets
                        // preloaded.
                        for (Emoticon emoticon : EmoticonAdapter.this.items)
                        {
                            // Only load stickers
                            if (emoticon != null && EmoticonAdapter.this.viewType == 1)
                            {
                                Sticker sticker = (Sticker) emoticon;
                                String stickerUrl = FileStore
                                        .fullpath(new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL));
                                // Fills Glide's cache at grid-cell size without a target view, so
                                // later binding can load from cache.
                                Glide.with(AppContextHolder.getContext()).load(stickerUrl)
                                     .downloadOnly(AppContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                                                   AppContextHolder.getContext().getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size));
                            }
                        }
                    }
                    stickersPreloaded = true;
                }
            });
            preloadThread.setPriority(Thread.MIN_PRIORITY);
            preloadThread.start();
        }

        notifyDataSetChanged();
    }

    /**
     * Add a new item to the list
     *
     * @param item The new item to add to the list
     */
    public void addItem(Emoticon item)
    {
        items.add(item);
        if (viewType == 1)
        {
            // The sticker grid animates a single insert. The emoji table rebinds everything.
            notifyItemInserted(items.size() - 1);
        }
        else
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Clear the list of items
     */
    public void clearItems()
    {
        items.clear();
        // Refresh the view
        notifyDataSetChanged();
    }

    @Override
    public EmoticonAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;

        // Set the container view based on the available widget specification
        if (this.viewType == 1)
        {
            // Stickers layout
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.sticker_grid_cell, parent, false);
        }
        else
        {
            // Emoticons layout
            view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.emoticons_table_cell, parent, false);
        }

        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position)
    {
        if (viewType == 1)
        {
            // Set sticker image resource
            Sticker sticker = (Sticker) items.get(position);
            String stickerUrl = FileStore.fullpath(new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL));
            Glide.with(AppContextHolder.getContext()).load(stickerUrl).dontAnimate().into(holder.icon);
        }
        else
        {
            // Set emoticon resource in the view
            Emoticon emoticon = items.get(position);
            // A keyboard resource id of -1 means fall back to the plain resource id.
            int res = emoticon.getKeyboardResourceId() == -1
                      ? emoticon.getResourceId()
                      : emoticon.getKeyboardResourceId();

            // A non-positive id sets no drawable, so a recycled view shows its previous image.
            if (res > 0)
            {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.getContext(), res));
                // If necessary to display the emoticons with a tint color set that in the views
                if (tintNonEmoji && !emoticon.isEmoji())
                {
                    holder.icon.setColorFilter(ContextCompat.getColor(AppContextHolder.getContext(), R.color.white));
                }
                else
                {
                    holder.icon.clearColorFilter();
                }
            }
        }
        // Set the click listener on the item view
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (itemClickListener != null)
                {
                    // Uses the position at click time, which is -1 (NO_POSITION) while the item is
                    // being removed.
                    itemClickListener.onClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener2 itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener2
    {
        void onClick(int position);
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView icon;

        public ImageViewHolder(View itemView)
        {
            super(itemView);
            // The cell layout's root view must itself be an ImageView, or this cast fails.
            icon = (ImageView) itemView;
        }
    }
}
