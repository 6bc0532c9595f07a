/*
 * Feeds the preview grid of one library, with one LoadPreviewAsyncTask per bound cell. The task
 * runs on the image view's tag, so rebinding a recycled cell cancels its earlier load. A task
 * first fetches the preview into the FileStore through StickerManager when its file is missing. It
 * then decodes the file to the grid cell size and swaps the image in for the progress bar.
 * mDownloadedStickers is shared by all tasks and is reset by notifyDataSetChanged.
 */
package com.calmetra.wmc.store.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows at most STICKER_PREVIEW_LIMIT previews of a library, each loaded by its own task. Once the
 * distinct successful loads equal the number of previews shown, the library's previews version is updated.
 */
public class StoreDetailsStickerGridAdapter extends BaseAdapter {
    private static final String TAG = "StoreDetailsStickerGridAdapter";
    /**
     * A library of 35 stickers shows 20 cells, and one of 12 shows 12.
     */
    private static final int STICKER_PREVIEW_LIMIT = 20;

    private List<Emoticon> mItems;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds the distinct stickers whose preview decoded, compared by the equals and hashCode that
     * HashSet uses. It is read and written in onPostExecute.
     */
    private Set<Sticker> mDownloadedStickers = new HashSet<Sticker>();
    private StickerLibrary mStickerLibrary;

    public StoreDetailsStickerGridAdapter(Context context, StickerLibrary stickerLibrary) {
        super();
        mLayoutInflater = LayoutInflater.from(context);
        // getItem casts each entry to Sticker, so every item in the list must be a Sticker.
        mItems = stickerLibrary.getStickers();
        mStickerLibrary = stickerLibrary;
    }

    @Override
    public int getCount() {
        return Math.min(mItems.size(), STICKER_PREVIEW_LIMIT);
    }

    @Override
    public Sticker getItem(int position) {
        return (Sticker) mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerGridHolder holder;

        if (convertView != null && convertView.getTag() != null &&
                convertView.getTag() instanceof StickerGridHolder) {
            holder = (StickerGridHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.store_sticker_grid_item, parent, false);
            holder = new StickerGridHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_sticker_grid);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sticker_grid);

        }
        // Obtain item that should be displayed
        Sticker emoticon = getItem(position);

        // The image view's tag holds the task last started for this cell. That task is cancelled
        // before a new one starts for the position now being bound.
        if (holder.imageView.getTag() != null && holder.imageView
                .getTag() instanceof LoadPreviewAsyncTask) {
            LoadPreviewAsyncTask task = (LoadPreviewAsyncTask) holder.imageView.getTag();
            task.cancel(true);
        }

        // Both views are hidden until onPreExecute shows the progress bar and onPostExecute shows
        // the image.
        holder.imageView.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);

        // Create new preview loading task
        final LoadPreviewAsyncTask asyncTask = new LoadPreviewAsyncTask(holder, emoticon);
        // Store the async task in the image view holder
        holder.imageView.setTag(asyncTask);

        // Run the async task used to load the preview
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute();
        } else {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the set makes the completion check count again from zero after the grid
        // rebinds, as it does after reconnection.
        mDownloadedStickers.clear();
        super.notifyDataSetChanged();
    }

    class StickerGridHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
    }

    /**
     * doInBackground does the file work and the decoding. onPreExecute and onPostExecute change
     * the holder's views.
     */
    class LoadPreviewAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        StickerGridHolder holder;
        Sticker sticker;

        LoadPreviewAsyncTask(StickerGridHolder holder, Sticker sticker) {
            this.holder = holder;
            this.sticker = sticker;
        }

        @Override
        protected void onPreExecute() {
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... param) {
            FileStorePath fileStorePath = new FileStorePath(sticker.getPreviewUrl(),
                    FileStorePath.View.ORIGINAL);
            if (!FileStore.exists(fileStorePath)) {
                // A missing preview is fetched inside doInBackground, before the decode below
                // reads the file.
                StickerManager.getInstance().
                        storeStickerPreview(
                                sticker,
                                StickerManager.getInstance().previewsRequireUpdate(mStickerLibrary), true);
            }

            // The cell-size dimension is used for both the width and the height.
            int size = (int) holder.imageView.getContext().getResources().getDimension(
                    R.dimen.chat_sticker_grid_cell_size);

            return ImageResizer.decodeSampledUpBitmapFromFile(FileStore.fullpath(fileStorePath),
                    size, size);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result leaves the cell showing its progress bar and does not count toward
            // completion.
            if (result != null) {
                // add returns false for a sticker already counted, such as a cell bound again
                // after scrolling. With 20 cells, only the 20th distinct success triggers the
                // version update.
                boolean firstLoad = mDownloadedStickers.add(sticker);

                // If the number of distinct previews downloaded is the same as the number of previews shown, all image
                // previews for this library were correctly downloaded, so we need to update its version in the database
                if (firstLoad && mDownloadedStickers.size()
                        == StoreDetailsStickerGridAdapter.this.getCount()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Finished loading all sticker previews" +
                            "; library=" + mStickerLibrary.getTitle());
                    StickerManager.getInstance().updatePreviewsVersion(mStickerLibrary);
                }

                holder.imageView.setImageBitmap(result);
                holder.progressBar.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
