/*
 * Shows the sticker store as a grid of libraries. Each cell has a thumbnail, a "new" badge and a
 * floating download button whose icon, progress and press action come from the library's
 * downloaded flag and the download progress reported by StickerManager. The adapter registers with
 * StickerManager as a download listener when it is constructed. Each callback finds the library's
 * position by id and calls notifyItemChanged on the UI thread, so the cell is bound again and its
 * button redrawn. destroy removes the registration. Tapping a thumbnail clears the library's new
 * flag and opens StickerStoreDetailsActivity with a shared-element transition.
 */
package com.calmetra.wmc.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.FloatingActionButton;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.StickerLibraryDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreAdapter extends RecyclerView.Adapter<StickerStoreAdapter.StickerStoreViewHolder> implements
        StickerLibraryDownloadListener {

    /**
     * Supplies resources to the view holder, the Glide context, the UI thread for callbacks and
     * the views shared in the transition.
     */
    private Activity activity;
    /**
     * Stays null until setItems or getItems is called. getItemCount and indexOfLibrary both treat
     * null as empty.
     */
    private List<StickerLibrary> libraries;

    /**
     * Non-static so that its constructor can read dimensions from the enclosing adapter's
     * activity.
     */
    public class StickerStoreViewHolder extends RecyclerView.ViewHolder {

        public FloatingActionButton downloadButton;
        public TextView newBadge;
        public ImageView image;

        public StickerStoreViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_sticker_image);
            downloadButton = (FloatingActionButton) itemView.findViewById(R.id.fab);
            // Shrinks the floating button and its progress ring to the small dimensions and zeroes
            // its right and bottom margins. The cast requires the button's layout params to be
            // RelativeLayout.LayoutParams.
            downloadButton.getFloatingButton().getLayoutParams().width = (int) activity.getResources()
                    .getDimension(R.dimen.floating_action_progress_size_small);
            downloadButton.getFloatingButton().getLayoutParams().height = (int) activity.getResources()
                    .getDimension(R.dimen.floating_action_progress_size_small);
            downloadButton.setProgressSize((int) activity.getResources().getDimension(R.dimen.floating_action_progress_size_small),
                    (int) activity.getResources().getDimension(R.dimen.floating_action_progress_stroke_small));
            ((RelativeLayout.LayoutParams) downloadButton.getFloatingButton().getLayoutParams()).rightMargin =
                    0;
            ((RelativeLayout.LayoutParams) downloadButton.getFloatingButton().getLayoutParams()).bottomMargin =
                    0;
            newBadge = (TextView) itemView.findViewById(R.id.tv_new);
        }
    }

    public StickerStoreAdapter(Activity activity) {
        this.activity = activity;
        // Registration starts with construction, and destroy undoes it.
        StickerManager.getInstance().addOnLibraryDownloadListener(this);
    }

    public StickerLibrary getItem(int position) {
        // Returns null when the list is empty or the position is past the end. Unlike
        // getItemCount, it requires libraries to be non-null.
        return !libraries.isEmpty() && position < libraries.size() ? libraries.get(position) : null;
    }

    @Override
    public StickerStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_main_grid_item, parent, false);
        StickerStoreViewHolder vh = new StickerStoreViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final StickerStoreViewHolder holder, int position) {
        // get the current item
        final StickerLibrary library = getItem(position);
        if (library == null) {
            return;
        }
        // fill the sticker image
        Glide.with(activity).load(FileStore.fullpath(new FileStorePath(library.getThumbnailStore())))
                .asBitmap().fitCenter().into(holder.image);
        // update the download button state
        updateDownloadButton(holder, library, StickerManager.getInstance().getLibraryDownloadProgress(library.getId()), false);
        // shared transition name of the sticker image
        String transitionName = "StickerStoreDetailsActivity:image";
        // open the library details with a shared element transition
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the new flag in the manager and hides the badge at once, without waiting
                // for a rebind.
                StickerManager.getInstance().setLibraryIsNew(library, false);
                holder.newBadge.setVisibility(View.GONE);
                List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
                pairs.add(Pair.create((View) holder.image, transitionName));
                pairs.add(Pair.create(activity.findViewById(R.id.ab_actionbar), "StickerStoreDetailsActivity:actionBar"));
                // On Lollipop and later, the status and navigation bar backgrounds join the
                // transition under the platform's transition names. Each is added only when
                // findViewById finds it, since either can be null.
                if (AppUtils.hasMinimumSdk(android.os.Build.VERSION_CODES.LOLLIPOP)) {
                    View navigationBar = activity.findViewById(android.R.id.navigationBarBackground);
                    View statusBar = activity.findViewById(android.R.id.statusBarBackground);
                    if (navigationBar != null) {
                        pairs.add(Pair.create(navigationBar, "android:navigation:background"));
                    }
                    if (statusBar != null) {
                        pairs.add(Pair.create(statusBar, "android:status:background"));
                    }
                }
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(activity,
                                pairs.toArray(new Pair[pairs.size()]));
                Intent intent = new Intent(activity, StickerStoreDetailsActivity.class);
                intent.putExtra(transitionName, library.getThumbnailStore());
                intent.putExtra("StickerStoreDetailsActivity:id", library.getId());
                // The details screen is started for a result with request code 47, so the result
                // comes back to the activity's onActivityResult.
                ActivityCompat.startActivityForResult(activity, intent, 47, options.toBundle());
            }
        });
        // set the image description
        holder.image.setContentDescription(library.getTitle());
        // show the new label if the sticker is new
        if (library.isNew()) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return libraries == null ? 0 : libraries.size();
    }

    /**
     * set the adapter items
     *
     * @param items the sticker libraries to show
     */
    public void setItems(List<StickerLibrary> items) {
        // Stores the caller's list itself rather than a copy, then redraws the whole grid.
        this.libraries = items;
        notifyDataSetChanged();
    }

    public List<StickerLibrary> getItems() {
        if (libraries == null) {
            libraries = new ArrayList<StickerLibrary>();
        }
        return libraries;
    }

    @Override
    public void onSickerLibraryDownloadComplete(String libraryId, boolean success) {
        // The cell is refreshed whether or not the download succeeded, so the button reflects the
        // library's new state either way.
        notifyLibraryChanged(libraryId);
    }

    @Override
    public void onDownloadStateChange(final String libraryId, final int state) {
        // Toasts and the refresh run on the UI thread through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // States 2 and 4 show an error toast and fall through to the refresh of state 5.
                // State 0 shows an unable-to-download toast and then refreshes. Any other state is
                // ignored.
                switch (state) {
                    case 2:
                    case 4:
                        Toast.makeText(activity, activity.getString(R.string.store_error_occured), Toast.LENGTH_SHORT).show();
                        // fall through
                    case 5:
                        notifyLibraryChanged(libraryId);
                        break;
                    case 0:
                        Toast.makeText(activity, activity.getString(R.string.store_unable_to_download), Toast.LENGTH_SHORT).show();
                        notifyLibraryChanged(libraryId);
                        break;
                }
            }
        });
    }

    @Override
    public void onDownloadProgress(String libraryId, float progress) {
        // Every progress report rebinds the cell, and updateDownloadButton then shows the new
        // value.
        notifyLibraryChanged(libraryId);
    }

    /**
     * Must be called when the adapter is no longer used, so StickerManager stops calling its
     * download callbacks.
     */
    public void destroy() {
        StickerManager.getInstance().removeOnLibraryDownloadListener(this);
    }

    private void notifyLibraryChanged(final String libraryId) {
        // The position is looked up inside the posted runnable, so it matches the list at the time
        // the refresh runs. An id that is no longer listed gives -1 and is skipped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = indexOfLibrary(libraryId);
                if (position >= 0) {
                    notifyItemChanged(position);
                }
            }
        });
    }

    /**
     * A library that is not downloaded and whose progress is not exactly 100 gets either the
     * cancel icon with its progress (if progress is above 0) or the download icon with the
     * progress hidden. Any other library gets a disabled green tick with no press listener. For
     * example, progress 37.8 shows 37 after the int cast, and progress 100 shows the tick even
     * before the downloaded flag is set.
     */
    private void updateDownloadButton(final StickerStoreViewHolder holder, final StickerLibrary library, float progress, boolean animate) {
        if (!library.isDownloaded() && progress != 100) {
            if (progress > 0) {
                holder.downloadButton.setProgress((int) progress);
                holder.downloadButton.setIconResource(R.drawable.vf_ic_floater_cancel);
                holder.downloadButton.setIconBgResource(R.drawable.vf_red_floating_action_button);
                holder.downloadButton.setPressListener(new FloatingActionButton.PressListener() {
                    @Override
                    public void onPressed() {
                        StickerManager.getInstance().cancelDownloadLibrary(library);
                        holder.downloadButton.animateDrawableChange(R.drawable.vf_ic_floater_download,
                                R.drawable.vf_red_floating_action_button,
                                1);
                    }
                });
                holder.downloadButton.setButtonEnabled(true);
                holder.downloadButton.getFloatingButton().setContentDescription("Downloading");
            } else {
                holder.downloadButton.setIconResource(R.drawable.vf_ic_floater_download);
                holder.downloadButton.setIconBgResource(R.drawable.vf_red_floating_action_button);
                holder.downloadButton.setPressListener(new FloatingActionButton.PressListener() {
                    @Override
                    public void onPressed() {
                        StickerManager.getInstance().downloadLibrary(library);
                        holder.downloadButton.animateDrawableChange(R.drawable.vf_ic_floater_cancel,
                                R.drawable.vf_red_floating_action_button,
                                0);
                        // Swaps in a cancel listener right after starting the download, so a
                        // second press cancels it even before the next progress callback rebinds
                        // the cell.
                        holder.downloadButton.setPressListener(new FloatingActionButton.PressListener() {
                            @Override
                            public void onPressed() {
                                StickerManager.getInstance().cancelDownloadLibrary(library);
                                holder.downloadButton.animateDrawableChange(R.drawable.vf_ic_floater_download,
                                        R.drawable.vf_red_floating_action_button,
                                        1);
                            }
                        });
                    }
                });
                holder.downloadButton.hideProgress(true);
                holder.downloadButton.setButtonEnabled(true);
                holder.downloadButton.getFloatingButton().setContentDescription("Download");
            }
        } else {
            // animate is false on every call from onBindViewHolder, so here the tick is always set
            // directly.
            if (animate) {
                holder.downloadButton.animateDrawableChange(R.drawable.vf_ic_floater_tick,
                        R.drawable.vf_dark_green_floating_action_button,
                        1);
            } else {
                holder.downloadButton.setIconResource(R.drawable.vf_ic_floater_tick);
                holder.downloadButton.setIconBgResource(R.drawable.vf_dark_green_floating_action_button);
            }
            holder.downloadButton.setPressListener(null);
            holder.downloadButton.setButtonEnabled(false);
            holder.downloadButton.getFloatingButton().setContentDescription("Downloaded");
        }
    }

    /**
     * A linear search that returns the first library whose id equals libraryId, or -1 if none
     * does. Each listed library must have a non-null id, because equals is called on it.
     */
    private int indexOfLibrary(String libraryId) {
        if (libraries != null) {
            for (int i = 0; i < libraries.size(); i++) {
                if (libraries.get(i).getId().equals(libraryId)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
