/*
 * Binds GalleryFolder objects to grid cells that show each folder's name, item count and a
 * center-cropped thumbnail loaded by Glide from the folder's thumbnail file. A tap opens the
 * folder through GalleryActivity.openFolder, passing the view mode given at construction and the
 * touch point in the list's coordinates, which the files fragment uses as the center of its
 * reveal. The list starts empty and callers fill it through getItems.
 */
package com.calmetra.wmc.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calmetra.wmc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the gallery activity, which displays all the folders to be
 * chosen from to then display their files.
 */
public class GalleryFolderAdapter extends RecyclerView.Adapter<GalleryFolderAdapter.FolderViewHolder> {

    private GalleryActivity activity;
    private int viewMode;
    private List<GalleryFolder> folders;

    public GalleryFolderAdapter(GalleryActivity activity, int viewMode) {
        folders = new ArrayList<>();
        this.activity = activity;
        this.viewMode = viewMode;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gallery_folder_item, parent, false);

        return new FolderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, final int position) {
        GalleryFolder folder = folders.get(position);

        holder.nameView.setText(folder.getInfo());
        // The count is turned into text by concatenation; passing the int straight to setText
        // would be read as a string resource id.
        holder.counterView.setText("" + folder.getItems().size());

        // Load the thumbnail
        Glide
                .with(activity)
                .load(new File(folder.getThumbnailPath()))
                .asBitmap()
                .placeholder(R.color.vf_dark_black_opacity_60)
                .centerCrop()
                .into(holder.thumbnailView);

        // Returning true on ACTION_DOWN makes the view receive the later UP event; UP opens the
        // folder, while MOVE, CANCEL and OUTSIDE do nothing.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;

                    case MotionEvent.ACTION_UP:
                        // The cell's offset inside the list plus the touch offset inside the cell
                        // gives the point in list coordinates; a cell at x 360 touched at x 40
                        // starts the reveal at x 400.
                        activity.openFolder(viewMode, folders.get(position), (int) (view.getX() + motionEvent.getX()), (int) (view.getY() + motionEvent.getY()));
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                }

                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Returns the backing list itself, so callers change it directly and then notify the adapter.
     */
    public List<GalleryFolder> getItems() {
        return folders;
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView counterView;
        public ImageView thumbnailView;

        /**
         * Looks up the three child views once per inflated cell so binding does not search the
         * layout again.
         */
        public FolderViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            counterView = (TextView) itemView.findViewById(R.id.tv_counter);
            thumbnailView = (ImageView) itemView.findViewById(R.id.iv_folder);
        }
    }
}
