package com.calmetra.wmc.store.object;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.components.UndoBarController;
import com.calmetra.wmc.database.adapters.StickerLibraryAdapter;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.emoticons.StickersManager;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.store.ui.StoreListAdapter;
import com.calmetra.wmc.store.ui.StorePagerAdapter;
import com.calmetra.wmc.store.ui.StorePagerFragment;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.uxreport.UXReport;

/** This class represents a store item sticker */
public class StoreItemSticker extends StoreItem {

    private static final String TAG = "StoreItemSticker";

    private StorePagerFragment mStorePagerFragment;

    private StorePagerAdapter.STORE_PAGE_TYPE mPageType;

    private StickerLibrary mStickerLibrary;

    private int mPosition;

    /**
     * Values above 0 mean a download is in progress and show the progress bar; 0 or -1 show the
     * download button.
     */
    private float mProgress = -1;

    public StoreItemSticker(
            StickerLibrary stickerLibrary,
            StorePagerFragment fragment,
            StorePagerAdapter.STORE_PAGE_TYPE type) {

        mStickerLibrary = stickerLibrary;
        mStorePagerFragment = fragment;
        mPageType = type;

        // Reads the current progress so a row rebuilt during a download shows the bar instead of
        // the download button.
        mProgress = StickerManager.getInstance().getLibraryDownloadProgress(stickerLibrary.getId());
    }

    @Override
    public TYPE getType() {
        return TYPE.STICKER_ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent,
            LayoutInflater inflater) {

        // Kept so getContentView can find this row among the visible children when progress
        // updates arrive.
        mPosition = position;

        StickerViewHolder holder;
        // A recycled view is reused only when its tag is a StickerViewHolder, so separator rows
        // are never bound as sticker rows.
        if (convertView == null
                || convertView.getTag() == null
                || !(convertView.getTag() instanceof StickerViewHolder)) {

            convertView = inflater.inflate(R.layout.store_list_row, parent, false);

            holder = new StickerViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.subTitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_store_download);
            holder.download = (ImageView) convertView.findViewById(R.id.iv_download);
            holder.delete = (ImageView) convertView.findViewById(R.id.iv_delete);
            holder.dragHandle = (ImageView) convertView.findViewById(R.id.iv_drag_handle);
            holder.preview = (ImageView) convertView.findViewById(R.id.iv_preview);
            holder.featured = (ImageView) convertView.findViewById(R.id.iv_featured);
        } else {
            holder = (StickerViewHolder) convertView.getTag();
        }

        // Featured flag
        if (mStickerLibrary.isFeatured()) {
            holder.featured.setVisibility(View.VISIBLE);
        } else {
            holder.featured.setVisibility(View.GONE);
        }

        // Title
        holder.title.setText(mStickerLibrary.getTitle());
        // With no description, the subtitle is hidden and the title's bottom margin is set to 0.
        if (TextUtils.isEmpty(mStickerLibrary.getDescription())) {
            holder.subTitle.setVisibility(View.GONE);
            Utils.setBottomMargin(holder.title, 0);
        } else {
            holder.subTitle.setText(mStickerLibrary.getDescription());
            holder.subTitle.setVisibility(View.VISIBLE);
            Utils.setBottomMargin(
                    holder.title,
                    (int) mStorePagerFragment.getResources().getDimension(R.dimen.vf_dim_ten));
        }

        // Preview
        Bitmap cachedPreview =
                mStorePagerFragment.getPreviewFromCache(mStickerLibrary.getThumbnailStore());
        // A recycled ImageView may still carry a task started for a previous item. Cancelling it
        // keeps that bitmap off this row, because onPostExecute skips cancelled tasks.
        if (holder.preview.getTag() != null && holder.preview.getTag() instanceof LoadPreviewAsyncTask) {
            ((LoadPreviewAsyncTask) holder.preview.getTag()).cancel(true);
        }
        if (cachedPreview != null) {
            holder.preview.setImageBitmap(cachedPreview);
        } else {
            LoadPreviewAsyncTask previewAsyncTask =
                    new LoadPreviewAsyncTask(holder.preview, mStickerLibrary.getThumbnailStore());
            // Stored in the view's tag so the next bind of this view can find and cancel the task.
            holder.preview.setTag(previewAsyncTask);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                previewAsyncTask.execute();
            } else {
                previewAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Progress Bar or Download CTA
        updateProgressUI(holder.progressBar, holder.download, holder.subTitle);

        // When the drag and drop mode is enabled the delete button and the drag handle
        // are shown instead of the download button
        if (((DragSortListView) parent).isDragEnabled()) {
            // This branch relies on parent being a DragSortListView; the cast above throws
            // otherwise.
            holder.download.setVisibility(View.GONE);
            holder.delete.setVisibility(View.VISIBLE);
            // The delete listener captures this bind's view and position; both are used for the
            // slide-out animation and for the removal.
            final View finalConvertView = convertView;
            holder.delete.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            performDeleteAction(position, finalConvertView, (DragSortListView) parent);
                        }
                    });
            holder.dragHandle.setVisibility(View.VISIBLE);
        } else {
            holder.download.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
        }

        // The holder is set as the tag after binding so the next getView with this view can reuse
        // it.
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public void updateItemOrder(int to) {

        try {
            // The new order is written to the database before StickerManager reloads its order.
            // An IllegalStateException from either call is only logged, and the order set on the
            // library object is kept.
            mStickerLibrary.setOrder(to);
            StickerLibraryAdapter.getInstance().update(mStickerLibrary);
            // Update the sticker library list immediately
            StickerManager.getInstance().updateStickerLibrariesOrder();
        } catch (IllegalStateException e) {
            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to updateItemOrder for library=" + mStickerLibrary.getId());
        }
    }

    /**
     * Runs the delete layout animation and adds an undo button
     *
     * @param position Position of item being deleted
     * @param convertView Convert view to be animated
     * @param listView List View
     */
    private void performDeleteAction(
            final int position, final View convertView, final DragSortListView listView) {
        // Only My Stickers rows slide out and leave the list; other pages go straight to clearing
        // the downloaded state.
        if (mPageType == StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS) {
            TranslateAnimation translateAnimation =
                    new TranslateAnimation(0, -convertView.getWidth(), 0, 0);
            translateAnimation.setDuration(500);
            translateAnimation.setAnimationListener(
                    new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Nothing to do here
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // On drag and drop remove
                            listView.setRemoveListener(
                                    new DragSortListView.DragSortListener() {

                                        @Override
                                        public void drag(int from, int to) {
                                            // Not used
                                        }

                                        @Override
                                        public void drop(int from, int to) {
                                            // Not used
                                        }

                                        @Override
                                        public void remove(int which) {
                                            removeStickerLibrary(position, convertView, listView);
                                        }
                                    });

                            // Removes the element from the list
                            listView.removeItem(position, 100);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Nothing to do here
                        }
                    });
            convertView.startAnimation(translateAnimation);
        } else {
            removeStickerLibrary(position, convertView, listView);
        }
    }

    /**
     * Removes the given sticker library from the database and from the user My Stickers
     *
     * @param position Position to delete
     * @param convertView Convert View
     * @param listView List View
     */
    private void removeStickerLibrary(
            final int position, final View convertView, final DragSortListView listView) {
        // Only the My Stickers adapter drops the row; on other pages only the downloaded flag
        // changes.
        if (mPageType == StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS) {
            ((StoreListAdapter) listView.getInputAdapter()).deleteItem(position);
        }
        // The flag is changed before the database write. If the write throws
        // IllegalStateException, the error is only logged and the object keeps the flag.
        mStickerLibrary.setDownloaded(false);
        try {
            StickerLibraryAdapter.getInstance().update(mStickerLibrary);
            // Refresh the sticker library list
            StickerManager.getInstance().refreshLibrariesDownloaded();
        } catch (IllegalStateException e) {
            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "Unable to update database with library=" + mStickerLibrary.getId());
        }

        // Report event to UX
        UXReport.sendStickersLibraryDeletedEvent(
                mStickerLibrary.getLibraryUrl(),
                mStickerLibrary.getTitle(),
                mStickerLibrary.getVersion());

        mStorePagerFragment.refreshLists();
        mStorePagerFragment
                .getUndoBarController()
                .showUndoBar(
                        true, convertView.getContext().getString(R.string.store_item_deleted), null);
        // Undo reinserts this same item at its original position and sets the library back to
        // downloaded. It is reported as a download event.
        mStorePagerFragment
                .getUndoBarController()
                .setUndoListener(
                        new UndoBarController.UndoListener() {

                            @Override
                            public void onUndo(Parcelable token) {
                                if (mPageType == StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS) {
                                    ((StoreListAdapter) listView.getInputAdapter())
                                            .addItem(position, StoreItemSticker.this);
                                }
                                mStickerLibrary.setDownloaded(true);
                                try {
                                    StickerLibraryAdapter.getInstance().update(mStickerLibrary);
                                    // Refresh the sticker library list
                                    StickerManager.getInstance().refreshLibrariesDownloaded();
                                } catch (IllegalStateException e) {
                                    ReportManagerAPI.log(
                                            ReportManagerAPI.LogLevel.LL_DEBUG,
                                            TAG,
                                            "Unable to update database with library="
                                                    + mStickerLibrary.getId());
                                }

                                UXReport.sendStickersDownloadEvent(
                                        mStickerLibrary.getLibraryUrl(),
                                        mStickerLibrary.getTitle(),
                                        mStickerLibrary.getVersion());

                                mStorePagerFragment.refreshLists();
                            }
                        });
    }

    /**
     * Performs the library download action
     */
    private void performDownloadAction() {
        StickerManager.getInstance().downloadLibrary(mStickerLibrary);
    }

    /**
     * Returns the view child for the given list and position
     *
     * @param listView List to perform the search
     * @return View
     */
    public View getContentView(DragSortListView listView) {

        // Subtracting the header count turns the first visible list position into an item index.
        // For example, first visible 5 with 1 header gives 4, so mPosition 6 is child 2.
        final int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();

        // Outside 0 to childCount-1 the row is scrolled off screen and null is returned.
        final int wantedChild = mPosition - firstPosition;

        // Make sure that we are in a valid range and return the child
        return (wantedChild >= 0 && wantedChild < listView.getChildCount())
                ? listView.getChildAt(wantedChild)
                : null;
    }

    /**
     * Notifies that the library download has finished
     *
     * @param listView List with the view to be updated
     * @param success true if the library has been downloaded, false otherwise.
     */
    public void onStickerLibraryDownloadComplete(final DragSortListView listView, boolean success) {
        // Failed downloads reset the progress so the row shows the download button again. Failed
        // downloads and a null list trigger no list refresh. The refresh is posted so it runs on
        // the list's UI thread.
        if (!success) {
            mProgress = -1;
            onDownloadProgress(listView, mProgress);
        }
        if (success && listView != null) {
            listView.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            mStorePagerFragment.refreshLists();
                        }
                    });
        }
    }

    public void onDownloadStateChange(StickersManager.DOWNLOAD_STATE downloadState) {}

    /**
     * Notifies updates about the downloaded progress
     *
     * @param listView List with the view to be updated
     * @param progress Total progress
     */
    public void onDownloadProgress(final DragSortListView listView, final float progress) {
        if (listView != null) {
            // Progress is stored even when the row is off screen, so the next getView shows the
            // current value. Only the view update is posted.
            mProgress = progress;
            listView.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            View currentView = getContentView(listView);
                            if (currentView != null) {
                                TextView subTitle = (TextView) currentView.findViewById(R.id.tv_subtitle);
                                ImageView download = (ImageView) currentView.findViewById(R.id.iv_download);
                                ProgressBar progressBar =
                                        (ProgressBar) currentView.findViewById(R.id.pb_store_download);
                                updateProgressUI(progressBar, download, subTitle);
                            }
                        }
                    });
        }
    }

    /**
     * Update the UI according to the given params
     *
     * @param progressBar Progress Bar
     * @param download Download Button
     * @param subTitle SubTitle
     */
    private void updateProgressUI(ProgressBar progressBar, ImageView download, TextView subTitle) {
        // If any of the three views is null, nothing changes.
        if (progressBar != null && download != null && subTitle != null) {
            // Remove the on click listener of the download button in order to
            // be possible to re-use the convert view with the correct behavior
            download.setOnClickListener(null);

            // Update progress
            progressBar.setProgress((int) mProgress);

            if (mStickerLibrary.isDownloaded()) {
                // Sticker library is downloaded
                download.setImageResource(
                        WmcApplication.getAttributeId(R.attr.drawableStoreDownloaded));
                download.setEnabled(false);
                download.setClickable(false);
                progressBar.setVisibility(View.GONE);
            } else {
                // Only progress above 0 counts as downloading, so both the initial -1 and 0 show
                // the download button.
                if (mProgress > 0) {
                    progressBar.setVisibility(View.VISIBLE);

                    // Hide the subtitle while downloading, we don't want to have it
                    // occupying the download button and progress bar space
                    if (!TextUtils.isEmpty(mStickerLibrary.getDescription())) {
                        // INVISIBLE, unlike GONE, keeps the subtitle's layout space, so the row
                        // height does not change during a download.
                        subTitle.setVisibility(View.INVISIBLE);
                    }

                    download.setEnabled(false);
                    download.setClickable(false);
                    download.setImageResource(
                            WmcApplication.getAttributeId(R.attr.drawableStoreDownloading));
                } else {
                    download.setImageResource(WmcApplication.getAttributeId(R.attr.drawableStoreDownload));
                    download.setEnabled(true);
                    download.setClickable(true);
                    download.setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    performDownloadAction();
                                }
                            });

                    // The subtitle is restored only when a description exists, matching getView,
                    // which keeps it GONE otherwise.
                    if (!TextUtils.isEmpty(mStickerLibrary.getDescription())) {
                        subTitle.setVisibility(View.VISIBLE);
                    }

                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    private class StickerViewHolder {
        TextView title;
        TextView subTitle;
        ProgressBar progressBar;
        ImageView download;
        ImageView delete;
        ImageView dragHandle;
        ImageView preview;
        ImageView featured;
    }

    /**
     * Returns the sticker library
     *
     * @return Sticker library
     */
    public StickerLibrary getStickerLibrary() {
        return mStickerLibrary;
    }

    /** Class responsible for loading the preview in an background task */
    class LoadPreviewAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        ImageView imageView;
        String path;

        LoadPreviewAsyncTask(ImageView iv, String p) {
            imageView = iv;
            path = p;
        }

        @Override
        protected void onPreExecute() {
            // Clears the image so a recycled row does not show the previous item's preview while
            // this one loads.
            imageView.setImageBitmap(null);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            FileStorePath fsPath = new FileStorePath(path, FileStorePath.View.ORIGINAL);
            // The preview is decoded for the ImageView's layout-param width and height.
            Bitmap previewBitmap =
                    ImageResizer.decodeSampledUpBitmapFromFile(
                            FileStore.fullpath(fsPath),
                            imageView.getLayoutParams().width,
                            imageView.getLayoutParams().height);
            // The bitmap is cached even if the task was cancelled in the meantime, so a later bind
            // of the same thumbnail can use the cache.
            mStorePagerFragment.putPreviewOnCache(path, previewBitmap);

            return previewBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A cancelled task sets nothing, because its ImageView may now belong to another item.
            if (result != null && !isCancelled()) {
                imageView.setImageBitmap(result);
            }
        }

        public String getPath() {
            return path;
        }
    }
}
