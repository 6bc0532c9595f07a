/*
 * Supplies grid cells for either emoticons or stickers, sharing an LruCache of sticker bitmaps
 * with the caller. For stickers, a low-priority thread started in the constructor pre-decodes
 * every preview into the cache. getView uses the cache, or shows a cached loading placeholder and
 * starts a BitmapWorkerTask that decodes the file, or a fallback image, into the cache. When the
 * count of running tasks reaches zero, the task clears that view's tag and calls
 * notifyDataSetChanged, so the rebind finds the bitmaps already in the cache. Emoticon cells just
 * set a drawable resource.
 */
package com.calmetra.wmc.emoticons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Handles the emoticon and sticker grid views data.
 */
public class EmoticonCellGridViewAdapter extends BaseAdapter
{

    private LayoutInflater  mInflater;
    private List<Emoticon>  mEmoticons;
    private EmoticonGrid.TYPE mType;
    /**
     * Supplied by the caller and shared with it; keys are sticker full paths plus the
     * placeholder's resource id as a string.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private int mLoadingPlaceHolder = R.drawable.vf_ic_chat_spinner;
    private int mMissingStickerPlaceHolder = R.drawable.vf_ic_share_image;
    /**
     * Set true by the preload thread only after it has gone through every emoticon.
     */
    private boolean mAddToCache;

    /**
     * Counter for BitmapWorkerTask
     */
    private int mBitmapWorkerTaskCounter;

    /**
     * A null cache is allowed; then every lookup misses and nothing is stored.
     */
    public EmoticonCellGridViewAdapter(LruCache<String, Bitmap> memCache, List<Emoticon> data, EmoticonGrid.TYPE type)
    {
        mEmoticons = data;
        mInflater = LayoutInflater.from(WmcApplication.getContext());
        mMemoryCache = memCache;
        mType = type;

        // mAddToCache is still false in a new adapter, so each construction starts a preload
        // thread.
        if (!mAddToCache) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // The one-second wait and minimum priority let the grid's first binds run
                        // before the preload competes with them.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mEmoticons != null) {
                        for (Emoticon emo : mEmoticons) {
                            if (emo == null) {
                                continue;
                            }
                            // Only sticker grids are preloaded; for other types the loop does
                            // nothing.
                            if (mType == EmoticonGrid.TYPE.STICKERS) {
                                FileStorePath path = new FileStorePath(((Sticker) emo).getPreviewUrl(), FileStorePath.View.ORIGINAL);
                                String realPath = FileStore.fullpath(path);
                                // Already cached previews are not decoded again.
                                Bitmap bitmap = getBitmapFromMemCache(realPath);
                                if (bitmap == null) {
                                    bitmap = ImageResizer.decodeSampledBitmapFromFile(
                                            realPath,
                                            WmcApplication.getContext().getResources()
                                                    .getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                                            WmcApplication.getContext().getResources()
                                                    .getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size)
                                    );
                                    // A null result from a failed decode is not stored, so getView
                                    // later starts a task for it.
                                    addBitmapToMemoryCache(realPath, bitmap);
                                }
                            }
                        }
                    }
                    mAddToCache = true;
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    @Override
    public int getCount()
    {
        return mEmoticons.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mEmoticons.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View ret = null;
        // Sticker cells are plain ImageViews at the layout root, so the recycled view itself is
        // cast to ImageView.
        if (mType == EmoticonGrid.TYPE.STICKERS) {
            Sticker sticker = (Sticker) mEmoticons.get(position);
            ImageView imageView;
            if (convertView == null) {
                imageView = (ImageView) mInflater.inflate(R.layout.sticker_grid_cell, parent, false);
                ret = imageView;
            }
            else {
                imageView = (ImageView) convertView;
                ret = imageView;
            }
            FileStorePath path = new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL);
            // Decodes at the cell size in both dimensions and asks for FIT_XY when the bitmap is
            // already cached.
            loadStickerBitmap(imageView, FileStore.fullpath(path),
                    WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                    WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                    true
            );
        }
        else {
            ret = convertView;
            if (ret == null) {
                // Inflated with a null parent, so the layout's root layout parameters are not
                // applied.
                ret = mInflater.inflate(R.layout.emoticons_table_cell, null);
            }
            ImageView imageview = (ImageView) ret.findViewById(R.id.emoticons_table_cell);
            Emoticon emoticon = mEmoticons.get(position);
            int res;
            // The keyboard resource is preferred; -1 falls back to the plain resource id.
            if (emoticon.getKeyboardResourceId() == -1) {
                res = emoticon.getResourceId();
            }
            else {
                res = emoticon.getKeyboardResourceId();
            }
            // Only positive resource ids are applied to the cell.
            if (res > 0) {
                imageview.setImageDrawable(WmcApplication.getContext().getResources().getDrawable(res));
            }
        }
        return ret;
    }

    /**
     * Loads a bitmap from the given path if the image is not cached yet. Sets the bitmap in the passed ImageView.
     *
     * @param imageView the target imageView.
     * @param path the image path.
     * @param width the image width.
     * @param height the image height.
     * @param fill whether a cached bitmap fills the whole view.
     */
    private void loadStickerBitmap(ImageView imageView, String path, int width, int height, Boolean fill)
    {
        final Bitmap bitmap = getBitmapFromMemCache(path);
        if (bitmap != null) {
            if (fill) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }else{
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            imageView.setImageBitmap(bitmap);
        }
        else {
            // CENTER_INSIDE keeps the placeholder at its own size while the real bitmap loads.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, path, width, height, fill);
            // The placeholder is decoded once and cached under its resource id, so later misses
            // reuse it.
            Bitmap placeHolder = getBitmapFromMemCache(Integer.toString(mLoadingPlaceHolder));
            if (placeHolder == null) {
                placeHolder = BitmapFactory.decodeResource(WmcApplication.getContext().getResources(), mLoadingPlaceHolder);
                addBitmapToMemoryCache(Integer.toString(mLoadingPlaceHolder), placeHolder);
            }
            imageView.setImageBitmap(placeHolder);
            // The pending task is stored on the view under KEY_TAG_ASYNCTASK.
            imageView.setTag(R.id.KEY_TAG_ASYNCTASK, task);
            task.execute();
        }
    }

    /**
     * Adds a bitmap in the memory cache.
     * @param key the bitmap path
     * @param bitmap the Bitmap.
     */
    private synchronized void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        // Synchronized because the preload thread and worker tasks add entries. An existing entry
        // is never replaced, and null bitmaps are not stored, so a failed preload decode is
        // retried by the next bind's task.
        if (getBitmapFromMemCache(key) == null) {
            //Put a new element in the cache if there is space available
            if (mMemoryCache != null && bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Returns the bitmap cached under the given key, or null if there is none or no cache.
     *
     * @param key the key for the cached object
     * @return cached Bitmap
     */
    private Bitmap getBitmapFromMemCache(String key)
    {
        if (mMemoryCache == null) {
            return null;
        }
        return mMemoryCache.get(key);
    }


    /**
     * Load a bitmap image in background thread.
     */
    private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
    {
        /**
         * A weak reference, so a pending task does not keep a scrolled-away view in memory.
         */
        private final WeakReference<ImageView>  imageViewReference;
        private String                          mPath;
        private int                             mWidth;
        private int                             mHeight;
        private Boolean                         mFill;

        public BitmapWorkerTask(ImageView imageView, String path, int width, int height, Boolean fill)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
            mWidth = width;
            mHeight = height;
            mPath = path;
            mFill = fill;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Counts tasks started but not yet finished or cancelled; onPostExecute refreshes only
            // when the count returns to zero.
            mBitmapWorkerTaskCounter++;
        }

        @Override
        protected Bitmap doInBackground(Integer... params)
        {
            // Checked again here because the preload thread or another task may have cached the
            // path since the task was made.
            Bitmap bitmap = getBitmapFromMemCache(mPath);
            if (bitmap == null) {
                bitmap = ImageResizer.decodeSampledBitmapFromFile(mPath, mWidth, mHeight);
                addBitmapToMemoryCache(mPath, bitmap);
                // The missing-sticker fallback is cached under the sticker's path, so the refresh
                // after this task finds it there instead of starting another task.
                if (bitmap == null) {
                    bitmap = ImageResizer.decodeSampledBitmapFromResource(
                            WmcApplication.getContext().getResources(),
                            mMissingStickerPlaceHolder, mWidth, mHeight);
                    addBitmapToMemoryCache(mPath, bitmap);
                }
            }
            // The bitmap is returned but never set on the view; onPostExecute relies on the
            // refresh to show it.
            return bitmap;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // A cancelled task still lowers the count, so the remaining tasks can bring it back to
            // zero.
            mBitmapWorkerTaskCounter--;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            mBitmapWorkerTaskCounter--;
            // With three tasks running, the first two bring the count to 2 and then 1 and do
            // nothing; the third reaches 0, clears its view's tag and refreshes the whole grid
            // once.
            if (mBitmapWorkerTaskCounter == 0 && imageViewReference != null && imageViewReference.get() != null) {
                imageViewReference.get().setTag(R.id.KEY_TAG_ASYNCTASK, null);
                notifyDataSetChanged();
            }
        }
    }
}
