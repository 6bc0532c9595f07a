/*
 * Lists the downloaded sticker libraries for editing. Each row shows a thumbnail, a title, an
 * optional description, a delete button and a drag handle. Deleting a row marks the library as not
 * downloaded in StickerManager, removes it from the adapter's own list and shows a Snackbar. The
 * Snackbar's undo action reverses both steps, and if the Snackbar is swiped away or times out
 * while no libraries remain, the activity finishes. Touching the drag handle hands the row to the
 * ItemTouchHelper given at construction.
 */
package com.calmetra.wmc.store.ui;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.StickerManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StickerLibraryEditAdapter
        extends RecyclerView.Adapter<StickerLibraryEditAdapter.StickerLibraryEditViewHolder> {

    /**
     * Class responsible to hold the view's information to facilitate its recycling in the
     * RecyclerView
     */
    class StickerLibraryEditViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each view is looked up once per inflated row, so later binds of a recycled holder reuse
         * these references.
         */
        ImageView preview;
        TextView title;
        TextView subtitle;
        ImageView deleteButton;
        ImageView dragHandle;

        public StickerLibraryEditViewHolder(View itemView) {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.iv_preview);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
            deleteButton = (ImageView) itemView.findViewById(R.id.iv_delete);
            dragHandle = (ImageView) itemView.findViewById(R.id.iv_drag_handle);
        }

    }

    /**
     * Used to load images, to find the Snackbar anchor, to format the deleted-item message and to
     * finish the screen once the list is empty.
     */
    private Activity activity;
    private List<StickerLibrary> libraries;
    private ItemTouchHelper touchHelper;

    /**
     * The touchHelper is used only to start a drag when a row's handle is pressed.
     */
    public StickerLibraryEditAdapter(Activity activity, List<StickerLibrary> libraries, ItemTouchHelper touchHelper) {
        this.activity = activity;
        // Copies the given libraries into a CopyOnWriteArrayList, so removals and undo re-inserts
        // change only the adapter's own list and not the caller's.
        this.libraries = new CopyOnWriteArrayList<>(libraries);
        this.touchHelper = touchHelper;
    }

    @Override
    public StickerLibraryEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_store_list_item, parent, false);
        return new StickerLibraryEditViewHolder(v);
    }

    public StickerLibrary getItem(int position) {
        // Returns null for an empty list or a position past the end. For example, with 3
        // libraries, position 3 gives null.
        return !libraries.isEmpty() && position < libraries.size() ? libraries.get(position) : null;
    }

    @Override
    public void onBindViewHolder(final StickerLibraryEditViewHolder holder, int position) {
        // get the sticker library
        final StickerLibrary library = getItem(position);
        // Nothing is bound when no library exists at this position.
        if (library == null) {
            return;
        }
        // fill the sticker preview image
        Glide.with(activity)
                .load(FileStore.fullpath(new FileStorePath(library.getThumbnailStore())))
                .asBitmap()
                .fitCenter()
                .into(holder.preview);
        // fill the sticker library title
        holder.title.setText(library.getTitle());
        // show the stickers description if it exists
        if (TextUtils.isEmpty(library.getDescription())) {
            // GONE rather than INVISIBLE, so a row without a description takes no space. The else
            // branch sets VISIBLE again because a recycled holder may still be hidden from an
            // earlier bind.
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setText(library.getDescription());
            holder.subtitle.setVisibility(View.VISIBLE);
        }
        // setup delete button
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of using the bound position, because
                // earlier deletions or undos may have shifted this row. NO_POSITION means the row
                // is no longer laid out in the adapter, so the click is ignored.
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // remove the library
                StickerManager.getInstance().setLibraryDownloaded(library, false);
                // remove the current library from the list of libraries
                libraries.remove(adapterPosition);
                // notify the adapter of the removed item so that it can gracefully animate the
                // changes in the list
                notifyItemRemoved(adapterPosition);
                // create a snackbar with an action button so that the user is able to cancel the
                // library removal
                Snackbar.make(activity.findViewById(R.id.cl_wrapper), activity.getString(R
                        .string.sticker_store_item_deleted, library.getTitle()), Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo, new View.OnClickListener() {
                            // Undo puts the library back at the index it was removed from. For
                            // example, deleting row 2 of 5 and then pressing undo re-inserts it at
                            // 2. Clearing the click listener first keeps a second press from
                            // inserting it twice.
                            @Override
                            public void onClick(View v) {
                                // prevent multiple presses
                                v.setOnClickListener(null);
                                // set the library accessible again
                                StickerManager.getInstance().setLibraryDownloaded(library, true);
                                // re-add the library to the list
                                libraries.add(adapterPosition, library);
                                // notify the adapter that the library has been readded
                                notifyItemInserted(adapterPosition);
                            }
                        })
                        .setCallback(new Snackbar.Callback() {
                            // Only a swipe or a timeout can close the screen. Dismissals for other
                            // reasons, such as pressing undo, leave the activity open.
                            @Override public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                // check if all stickers have been deleted
                                if ((event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_TIMEOUT)
                                        && getItems().isEmpty()) {
                                    // The list is checked at dismissal time, so the screen closes
                                    // only if every library is still deleted when this Snackbar
                                    // goes away.
                                    activity.finish();
                                }
                            }
                        })
                        .show();
            }
        });

        // setup drag event
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // The drag starts as soon as the finger goes down on the handle, with no long
                // press needed. Returning false leaves the event unconsumed by this listener.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return libraries != null ? libraries.size() : 0;
    }


    /**
     * Creates an empty CopyOnWriteArrayList on demand, so callers never receive null.
     */
    public List<StickerLibrary> getItems() {
        if (libraries == null) {
            libraries = new CopyOnWriteArrayList<>();
        }
        return libraries;
    }
}
