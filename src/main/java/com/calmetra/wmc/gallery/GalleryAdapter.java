/*
 * Backs a RecyclerView gallery grid that mixes date separator rows with photo or video rows and
 * keeps their selected look in step with selection state held by the host fragment. setItems
 * builds one flat list, putting a separator before each run of items that share a date label from
 * getDateSeparatorLabel. getItemViewType then maps each row to 0 for an item or 1 for a separator,
 * and onCreateViewHolder and onBindViewHolder branch on that. Taps and long presses on an
 * unselected video may first load file store settings asynchronously, then return to the main
 * thread before processClick or processLongClick asks the host to change the selection. The
 * adapter then animates the row's overlay, checkmark and scale to match.
 */
package com.calmetra.wmc.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.FileManagerAPI;
import com.dortatra.wcl.api.filemanager.FileStoreSettings;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.components.RecyclerViewFastScroller;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the fast scroller callback so the scroller can show a month and year for whichever
 * row it points at.
 */
public class GalleryAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.IRecyclerViewFastScroller {
    /**
     * Owns the selection set, select mode, lifecycle state and string resources. Every selection
     * decision is delegated to it.
     */
    private GalleryFilesFragment host;
    /**
     * Holds GalleryItem and GallerySeparator objects in display order, so an index here is the
     * adapter position. setItems replaces the whole list.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Picks which per-type selection limit applies: 0 uses the photo count and 1 the video count.
     * Only 1 triggers the video size check.
     */
    private int mediaType;

    public GalleryAdapter(GalleryFilesFragment host, final int mediaType) {
        this.host = host;
        this.mediaType = mediaType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_separator_item, parent, false);
            viewHolder = new SeparatorViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_file_item, parent, false);
            viewHolder = new GalleryItemViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GalleryItemViewHolder) {
            final GalleryItem item = (GalleryItem) items.get(position);

            ((GalleryItemViewHolder) holder).invalidOverlay.setVisibility(View.GONE);
            // Glide loads the file at the item's path as a bitmap into the thumbnail and shows the
            // dark colour until it arrives.
            Glide
                .with(host.getActivity())
                .load(item.getPath())
                .asBitmap()
                .placeholder(R.color.vf_dark_black_opacity_60)
                .into(((GalleryItemViewHolder) holder).fileImage);
            // The listeners capture this bind's item and holder. Setting them on every bind keeps
            // a recycled view from acting on the row it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(item, holder);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    handleLongClick(item, holder);
                    // Returning true consumes the long press, so the click listener is not also
                    // fired for the same touch.
                    return true;
                }
            });
            // The selected or deselected look is applied with duration 0, so a recycled view
            // matches the host's state at once instead of animating.
            if (host.isItemSelected(item)) {
                animateSelection((GalleryItemViewHolder) holder, false, false);
            } else {
                deselect((GalleryItemViewHolder) holder, false);
            }
        } else if (holder instanceof SeparatorViewHolder) {
            final GallerySeparator separator = (GallerySeparator) items.get(position);
            ((SeparatorViewHolder) holder).dateText.setText(separator.getInfo());
        }
    }

    /**
     * An unselected video goes through the size check. Already-selected items and photos go
     * straight to processClick, so deselecting never waits on the check.
     */
    private void handleClick(final GalleryItem item, final RecyclerView.ViewHolder holder) {
        // Process click
        if (!host.isItemSelected(item) && mediaType == 1) {
            // Check video max size
            int sizeCheck = AppUtils.checkFileSize(new File(item.getPath()).length());
            // Only when AppUtils.checkFileSize returns 3 are the file store settings fetched; any
            // other result proceeds directly.
            if (sizeCheck == 3) {
                FileStorePath fileStorePath = new FileStorePath(item.getPath());
                COMLibApp.comLibInstance().apis().fileManager().loadFileSettings(new FileManagerAPI.LoadFileSettingsCallback() {
                    @Override
                    public void onFileSettingsLoaded(final FileStoreSettings fileStoreSettings) {
                        // The settings callback's work is posted to the main looper because it
                        // touches the item, the views and a toast.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The click can go ahead only if the preview view is among the
                                // supported views; otherwise the size alert is shown.
                                if (fileStoreSettings.getSupportedFileViews() != null
                                        && fileStoreSettings.getSupportedFileViews().contains(FileTransferUtils2.previewSize)) {
                                    long videoPreviewSize = 0;
                                    // The supported views and the estimated sizes are read as
                                    // parallel arrays. For example, views [other, preview] with
                                    // sizes [9000000, 4000000] give a videoPreviewSize of 4000000.
                                    for (int i = 0; i < fileStoreSettings.getSupportedFileViews().size(); i++) {
                                        FileStorePath.View storePathView = fileStoreSettings.getSupportedFileViews().get(i);
                                        if (storePathView == FileTransferUtils2.previewSize) {
                                            videoPreviewSize = fileStoreSettings.getEstimatedFileSizes()[i];
                                            break;
                                        }
                                    }
                                    int fileTransferMaxSize = FileTransferManager.getInstance().getFileTransferMaxSize();
                                    // The estimate must be positive and strictly below the
                                    // transfer limit. With a 10000000 limit, 4000000 passes and
                                    // sets the resized flag; 12000000, or an estimate of 0, shows
                                    // the alert instead.
                                    if (videoPreviewSize > 0 && fileTransferMaxSize > videoPreviewSize) {
                                        // The item is flagged as resized before it is handed to
                                        // the host through processClick.
                                        item.setVideoResized(true);

                                        // Proceed with click
                                        processClick(item, holder);
                                    } else {
                                        showMaxSizeAlert(item);
                                    }
                                } else {
                                    showMaxSizeAlert(item);
                                }
                            }
                        });
                    }
                }, fileStorePath);
            } else {
                processClick(item, holder);
            }
        } else {
            // Proceed with click
            processClick(item, holder);
        }
    }

    /**
     * Nothing happens unless the host fragment is resumed. This also covers a click that arrives
     * late through the asynchronous settings callback.
     */
    private void processClick(final GalleryItem item, final RecyclerView.ViewHolder holder) {
        if (host.isResumed()) {
            if (host.isInSelectMode()) {
                // Checks whether the selection limit for this media type or for all items is reached
                if (host.isItemSelected(item) || !isSelectionLimitReached()) {
                    // The code treats a true result as "the item is now selected" and animates the
                    // tile. False means it was removed, so the tile is deselected.
                    if (host.addSelectedItem(item, true)) {
                        animateSelection((GalleryItemViewHolder) holder, true, false);
                    } else {
                        deselect((GalleryItemViewHolder) holder, true);
                    }
                }
            } else {
                // Outside select mode, a tap adds the single item with false as the second
                // argument and opens the composer right away, with no animation.
                host.addSelectedItem(item, false);
                host.openComposer();
            }
        }
    }

    /**
     * Runs the same video size gate as handleClick but ends in processLongClick. Only the resized
     * flag and the alert are shared with the tap path.
     */
    private void handleLongClick(final GalleryItem item, final RecyclerView.ViewHolder holder) {
        // Process long click
        if (!host.isItemSelected(item) && mediaType == 1) {
            // Check video max size
            int sizeCheck = AppUtils.checkFileSize(new File(item.getPath()).length());
            if (sizeCheck == 3) {
                FileStorePath fileStorePath = new FileStorePath(item.getPath());
                COMLibApp.comLibInstance().apis().fileManager().loadFileSettings(new FileManagerAPI.LoadFileSettingsCallback() {
                    @Override
                    public void onFileSettingsLoaded(final FileStoreSettings fileStoreSettings) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (fileStoreSettings.getSupportedFileViews() != null
                                        && fileStoreSettings.getSupportedFileViews().contains(FileTransferUtils2.previewSize)) {
                                    long videoPreviewSize = 0;
                                    for (int i = 0; i < fileStoreSettings.getSupportedFileViews().size(); i++) {
                                        FileStorePath.View storePathView = fileStoreSettings.getSupportedFileViews().get(i);
                                        if (storePathView == FileTransferUtils2.previewSize) {
                                            videoPreviewSize = fileStoreSettings.getEstimatedFileSizes()[i];
                                            break;
                                        }
                                    }
                                    int fileTransferMaxSize = FileTransferManager.getInstance().getFileTransferMaxSize();
                                    if (videoPreviewSize > 0 && fileTransferMaxSize > videoPreviewSize) {
                                        item.setVideoResized(true);

                                        // Proceed with long click
                                        processLongClick(item, holder);
                                    } else {
                                        showMaxSizeAlert(item);
                                    }
                                } else {
                                    showMaxSizeAlert(item);
                                }
                            }
                        });
                    }
                }, fileStorePath);
            } else {
                processLongClick(item, holder);
            }
        } else {
            processLongClick(item, holder);
        }
    }

    /**
     * Unlike processClick, this does not check whether the host is resumed, and it works whether
     * or not select mode is on.
     */
    private void processLongClick(final GalleryItem item, final RecyclerView.ViewHolder holder) {
        // Checks whether the selection limit for this media type or for all items is reached
        if (host.isItemSelected(item) || !isSelectionLimitReached()) {
            // The checkmark bounces only when this long press is the one that starts select mode.
            // Once in select mode, it animates without the bounce.
            boolean animate = !host.isInSelectMode();
            if (host.addSelectedItem(item, true)) {
                animateSelection((GalleryItemViewHolder) holder, true, animate);
            } else {
                deselect((GalleryItemViewHolder) holder, true);
            }
        }
    }

    private void showMaxSizeAlert(GalleryItem item) {
        File file = new File(item.getPath());
        // replaceAll takes a regular expression, so the braces of the {fileSize} and {maxFileSize}
        // placeholders are escaped. Both sizes are turned into readable labels by AppUtils.
        String message = host.getString(R.string.chat_file_transfer_send_max_size_alert)
                .replaceAll("\\{fileSize\\}", AppUtils.getFileSizeLabel(file.length()))
                .replaceAll("\\{maxFileSize\\}", AppUtils.getFileSizeLabel(FileTransferManager.getInstance().getFileTransferMaxSize()));
        Toast.makeText(host.getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The per-type limit is tested before the total limit, and the first match wins. For example,
     * with mediaType 1 and 5 videos selected, the video message shows even if only 7 files are
     * selected in all. With mediaType 0, 10 photos and 15 files in total, the files message shows
     * instead.
     */
    private boolean isSelectionLimitReached() {
        String text = "";

        if (mediaType == 0 &&
                host.getPhotosSelectedCount() >= 15) {
            text = host.getString(R.string.gallery_max_photos_selected, 15);
        } else if (mediaType == 1 &&
                host.getVideosSelectedCount() >= 5) {
            text = host.getString(R.string.gallery_max_videos_selected, 5);
        } else if (host.getAllItemsSelectedCount() >= 15) {
            text = host.getString(R.string.gallery_max_files_selected, 15);
        }

        // An empty text means no limit was hit. Otherwise the matching message is shown as a toast
        // and true is returned.
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(host.getActivity(), text, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void animateSelection(final GalleryItemViewHolder holder, boolean animate, boolean bounce) {
        // Stop any running animation on this item
        if (holder.animatorSet != null) {
            // Listeners are removed before cancel because cancel also ends the set. Without this,
            // a pending deselect's end listener would hide the checkmark and overlay just after
            // they are made visible here.
            holder.animatorSet.removeAllListeners();
            holder.animatorSet.cancel();
        }

        // A duration of 0 makes the set jump to its end values, which is how bind-time restores
        // avoid visible animation.
        int duration = 0;
        if (animate) {
            duration = 300;
        }
        // Both views are made visible first because deselect leaves them INVISIBLE; animating
        // their alpha alone would not show them.
        holder.selectedImage.setVisibility(View.VISIBLE);
        holder.selectedOverlay.setVisibility(View.VISIBLE);

        // Start the animation according to the object
        holder.animatorSet = new AnimatorSet();
        if (bounce) {
            // The bounce scales the checkmark from 0.4 to 1.0 with an overshoot interpolator, so
            // it briefly grows past full size.
            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(holder.selectedImage, "scaleX", 0.4f, 1.0f);
            objectAnimatorX.setInterpolator(new OvershootInterpolator());
            objectAnimatorX.setDuration(150);

            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(holder.selectedImage, "scaleY", 0.4f, 1.0f);
            objectAnimatorY.setInterpolator(new OvershootInterpolator());
            objectAnimatorY.setDuration(150);

            // A single-value ofFloat animates from the view's current scale, so the tile shrinks
            // to 0.8136 of its size from wherever it is now.
            holder.animatorSet.playTogether(
                    ObjectAnimator.ofFloat(holder.itemView, "scaleX", 0.8136f),
                    ObjectAnimator.ofFloat(holder.itemView, "scaleY", 0.8136f),
                    ObjectAnimator.ofFloat(holder.selectedOverlay, "alpha", 0f, 1.0f),
                    ObjectAnimator.ofFloat(holder.selectedImage, "alpha", 0f, 1.0f),
                    objectAnimatorX,
                    objectAnimatorY
            );

        } else {
            holder.animatorSet.playTogether(
                    ObjectAnimator.ofFloat(holder.itemView, "scaleX", 0.8136f),
                    ObjectAnimator.ofFloat(holder.itemView, "scaleY", 0.8136f),
                    ObjectAnimator.ofFloat(holder.selectedImage, "alpha", 0f, 1.0f),
                    ObjectAnimator.ofFloat(holder.selectedOverlay, "alpha", 0f, 1.0f)
            );
        }
        // AnimatorSet.setDuration applies to every child animation, so the bounce animators also
        // run for 300 ms, or 0, rather than 150.
        holder.animatorSet.setDuration(duration);
        holder.animatorSet.start();
    }

    /**
     * Reverses animateSelection: the tile scales back to 1.0 and the checkmark and overlay fade
     * out. It is public, so the host can clear a tile from outside the adapter.
     */
    public void deselect(final GalleryItemViewHolder holder, boolean animate) {
        // Stop any running animation on this item
        if (holder.animatorSet != null) {
            holder.animatorSet.removeAllListeners();
            holder.animatorSet.cancel();
        }

        int duration = 0;
        if (animate) {
            duration = 300;
        }

        holder.animatorSet = new AnimatorSet();
        holder.animatorSet.playTogether(
                ObjectAnimator.ofFloat(holder.itemView, "scaleX", 1.0f),
                ObjectAnimator.ofFloat(holder.itemView, "scaleY", 1.0f),
                ObjectAnimator.ofFloat(holder.selectedImage, "alpha", 1.0f, 0f),
                ObjectAnimator.ofFloat(holder.selectedOverlay, "alpha", 1.0f, 0f)
        );
        holder.animatorSet.setDuration(duration);
        // The end listener hides the views only after the fade finishes. The next animateSelection
        // or deselect removes it before cancelling, so it cannot fire late.
        holder.animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                holder.selectedImage.setVisibility(View.INVISIBLE);
                holder.selectedOverlay.setVisibility(View.INVISIBLE);
            }
        });
        holder.animatorSet.start();
    }

    @Override
    public int getItemViewType(int position) {
        int type = -1;
        Object object = items.get(position);

        if (object instanceof GalleryItem) {
            type = 0;
        } else if (object instanceof GallerySeparator) {
            type = 1;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The input should be ordered by date so items with the same label sit next to each other. A
     * separator goes before the first item and before each item whose label differs from the
     * previous one. For example, items dated today, today and yesterday produce [Today, item,
     * item, Yesterday, item]. The rows shown before are announced as removed; empty input leaves
     * the list empty.
     */
    public void setItems(List<GalleryItem> items) {
        // The old size is taken before the list is replaced, so the removal notice covers every
        // row that was shown.
        int shownCount = this.items.size();
        this.items = new ArrayList<>();
        notifyItemRangeRemoved(0, shownCount);
        if (!items.isEmpty()) {
            Calendar currentCalendar = Calendar.getInstance();
            GalleryItem previousItem = null;
            String separatorInfo = "";
            for (GalleryItem item : items) {
                if (previousItem == null) {
                    // The first item always gets a separator and sets the running label that later
                    // items are compared against.
                    separatorInfo = getDateSeparatorLabel(item.getDate());
                    this.items.add(new GallerySeparator(item.getDate(), separatorInfo));
                } else {
                    Calendar.getInstance().setTime(item.getDate());
                    String itemSeparatorInfo = getDateSeparatorLabel(item.getDate());
                    // The computed label is stored on every item after the first, whether or not a
                    // separator is added for it.
                    item.setInfo(itemSeparatorInfo);
                    if (!itemSeparatorInfo.equals(separatorInfo)) {
                        this.items.add(new GallerySeparator(item.getDate(), itemSeparatorInfo));
                    }
                    separatorInfo = itemSeparatorInfo;
                }

                currentCalendar.setTime(item.getDate());
                this.items.add(item);
                previousItem = item;
            }
            // Notify the insertion
            notifyItemRangeInserted(0, this.items.size());
        }
    }

    /**
     * Compares the date with the current time, and the first rule that matches wins. If the year
     * is the same, the checks in order are: same day gives Today, one day earlier gives Yesterday,
     * then same week, previous week, same month and previous month. After those comes the full
     * month name. A different year gives the four-digit year. For example, if today is day 100 and
     * the date is day 98 in the same week, the label is "this week".
     */
    private String getDateSeparatorLabel(Date date) {
        Calendar currentCalendar = Calendar.getInstance();
        String label;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (currentCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            if (currentCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                label = host.getString(R.string.chat_timestamp_today);
            } else if (currentCalendar.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR) == 1) {
                label = host.getString(R.string.chat_timestamp_yesterday);
            } else if (currentCalendar.get(Calendar.WEEK_OF_YEAR) == calendar.get(Calendar.WEEK_OF_YEAR)) {
                label = host.getString(R.string.gallery_separator_this_week);
            } else if (currentCalendar.get(Calendar.WEEK_OF_YEAR) - calendar.get(Calendar.WEEK_OF_YEAR) == 1) {
                label = host.getString(R.string.gallery_separator_last_week);
            } else if (currentCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                label = host.getString(R.string.gallery_separator_this_month);
            } else if (currentCalendar.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) == 1) {
                label = host.getString(R.string.gallery_separator_last_month);
            } else {
                label = new SimpleDateFormat("MMMM", Locale.getDefault()).format(date);
            }
        } else {
            label = new SimpleDateFormat("yyyy", Locale.getDefault()).format(date);
        }
        return label;
    }

    @Override
    public String getFastScrollText(int position) {
        String text = "";
        if (position >= 0 && position < items.size()) {
            final Object object = items.get(position);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            if (object instanceof GallerySeparator) {
                text = sdf.format(((GallerySeparator) object).getDate());
            } else if (object instanceof GalleryItem) {
                text = sdf.format(((GalleryItem) object).getDate());
            }
        }
        return text;
    }

    /**
     * Holds the views of an image item
     */
    public static class GalleryItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The animation currently running on this tile. It is kept so the next selection or
         * deselection can cancel it first.
         */
        public AnimatorSet animatorSet;

        public ImageView fileImage;
        public ImageView selectedImage;
        public View selectedOverlay;
        public View invalidOverlay;

        public GalleryItemViewHolder(View itemView) {
            super(itemView);

            this.fileImage = (ImageView) itemView.findViewById(R.id.iv_file);
            this.selectedImage = (ImageView) itemView.findViewById(R.id.iv_selected);
            this.selectedOverlay = itemView.findViewById(R.id.v_selected_overlay);
            this.invalidOverlay = itemView.findViewById(R.id.v_invalid_overlay);

            // Stores the holder as a view tag under its own key, so code that has only the tile
            // view can get back to these fields.
            itemView.setTag(R.id.tag_key_gallery_holder, this);
        }
    }

    /**
     * Holds the view of a date separator item
     */
    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shows the label that setItems gave the GallerySeparator, set on every bind.
         */
        public TextView dateText;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            this.dateText = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }
}
