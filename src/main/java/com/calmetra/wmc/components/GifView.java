/*
 * Shows either a still bitmap or an animated CustomMovie in a rounded image view, and loads the
 * file off the main thread. setImagePath records the path and starts a GifLoaderTask, which is
 * kept in the view's R.id.KEY_TAG_ASYNCTASK tag. The task decodes a movie, reusing
 * MovieCacheManager entries, or falls back to a sampled bitmap, then passes the result to
 * setImageMovie or setImageBitmap on the main thread. Playback is driven by onDraw: each draw
 * advances the movie time by a fixed step and reposts mRefreshFrameRunnable, until a non-looping
 * play uses up its repeats or stopAnimation runs. The view's mWidth and mHeight fix both the
 * measured size and the movie's scale.
 */
package com.calmetra.wmc.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.gif.MovieCacheManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class GifView
        extends
            RoundedImageView {

    // The movie that plays the GIF
    private CustomMovie mMovie;
    // Width and height properties
    protected int mWidth, mHeight;

    /**
     * Bounds of one play: start is only ever set to 0 and end to duration + 1, so the end test
     * fires only after the last millisecond; a 1000 ms GIF ends at 1001.
     */
    private int mMovieStart;
    private int mMovieEnd;

    // Play properties
    private boolean isGif = false;
    private boolean mLoop = true;
    private boolean mMoviePlaying = false;
    /**
     * Passes a non-looping movie plays before it stops; mActualRepeat counts the finished passes
     * and is reset to 0 on stop.
     */
    private int mMaxRepeat = 1;
    private int mActualRepeat = 0;
    /**
     * Fixed time step added on each drawn frame, and also the delay before the next redraw, so
     * playback speed follows how often onDraw actually runs.
     */
    private static final int MILLISECONDS_PER_FRAME = 42;

    // used to maintain a correct animation value across path changes
    private int mMovieCurrentTime;
    /**
     * Canvas scale chosen from the scale type in setImageMovie; mMovieDrawX and mMovieDrawY are
     * offsets in scaled movie coordinates, not in view pixels.
     */
    protected float mMovieScale;
    protected int mMovieDrawX, mMovieDrawY;
    /**
     * Last requested path; a repeated request with the same path keeps the current image and
     * animation state.
     */
    private String mPath;
    private boolean mStopAtLastFrame;

    private boolean mAutoResize = false;

    /** Whether animation should be started once the GIF has finished loading */
    private boolean mPendingAnimation;

    @Override
    public void onDraw(Canvas canvas) {
        if (mMovie != null) {
            if (mMoviePlaying) {
                // With a 1000 ms movie at 980, time becomes 1022; a looping movie wraps that to
                // 22, while a non-looping one treats it as the end of a pass.
                int newValue = mMovieCurrentTime + MILLISECONDS_PER_FRAME;

                newValue = mMovieEnd < mMovieStart ? -newValue : newValue;

                int time = mMovieStart + newValue;

                // Looping movies skip this end check and simply wrap in setMovieCurrentTime.
                if ((!mLoop) && ((time >= mMovieEnd && mMovieEnd > mMovieStart) || (time <= mMovieEnd && mMovieEnd < mMovieStart))) {
                    mActualRepeat++;
                    if (mActualRepeat >= mMaxRepeat) {
                        mMoviePlaying = false;
                        mActualRepeat = 0;

                        // Holds end - 1, which is 1000 for the example and equals the duration, so
                        // it is not wrapped; otherwise the movie rewinds to 0.
                        if (mStopAtLastFrame) {
                            setMovieCurrentTime(mMovieEnd - 1);
                        }
                        else {
                            setMovieCurrentTime(mMovieStart);
                        }

                        if (mAnimationCallback != null) {
                            mAnimationCallback.onAnimationEnded();
                        }
                    }
                    else {
                        // More passes remain: end (1001) wraps to 1, so the next pass restarts
                        // almost at the beginning. With mMaxRepeat 2, the first end sets the count
                        // to 1 and the second end stops.
                        setMovieCurrentTime(mMovieEnd);
                    }
                }
                else {
                    setMovieCurrentTime(time);
                }
                // Reported after wrapping, so listeners see a time within the duration plus the
                // number of finished passes.
                if (mAnimationCallback != null) {
                    mAnimationCallback.onAnimationStep(mMovieCurrentTime, mActualRepeat);
                }
                // Removing any queued tick before posting keeps at most one pending redraw, so
                // invalidations from elsewhere do not multiply the frame rate.
                removeCallbacks(mRefreshFrameRunnable);
                if (mMoviePlaying) {
                    postDelayed(mRefreshFrameRunnable, MILLISECONDS_PER_FRAME);
                }
            }

            // Each rounded frame is drawn into a fresh mWidth × mHeight bitmap and passed to
            // roundCorners; createBitmap needs both sizes to be positive.
            if (isRoundedEnabled()) {
                final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                c.save();
                c.scale(mMovieScale, mMovieScale);
                mMovie.draw(c, mMovieDrawX, mMovieDrawY);
                c.restore();
                roundCorners(canvas, bitmap);
            }
            else {
                canvas.save();
                canvas.scale(mMovieScale, mMovieScale);
                mMovie.draw(canvas, mMovieDrawX, mMovieDrawY);
                canvas.restore();
            }
        }
        else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The superclass result stands when either size is 0; otherwise the fixed mWidth × mHeight
        // replaces whatever the specs allowed.
        if (mWidth != 0 && mHeight != 0) {
            setMeasuredDimension(mWidth, mHeight);
        }
    }

    /**
     * Expects mWidth and mHeight to hold the target size already. It picks the scale, optionally
     * resizes the view, computes the draw offset, and resets the play range.
     */
    public void setImageMovie(CustomMovie movie, boolean loop, boolean startImmediately) {
        setImageDrawable(null);
        isGif = true;
        mLoop = loop;

        if (startImmediately) {
            // A non-looping movie does not start here, even with startImmediately; it needs
            // startAnimation.
            mMoviePlaying = mLoop;
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // A 300 × 200 view and a 100 × 100 movie give scaleX 3 and scaleY 2: FIT_CENTER picks 2,
        // CENTER_CROP 3, CENTER_INSIDE 2 capped to 1, and the rest 1.
        final float scaleX = (float) mWidth / (float) movie.width();
        final float scaleY = (float) mHeight / (float) movie.height();

        // Instead of scaling the whole GIF, just take the values that would be used to
        // achieve that, and calculate where the X or Y would have to be placed
        switch (getScaleType()) {
            case FIT_CENTER:
                mMovieScale = Math.min(scaleX, scaleY);
                break;
            case CENTER_CROP:
                mMovieScale = Math.max(scaleX, scaleY);
                break;
            case CENTER:
                mMovieScale = 1f;
                break;
            case CENTER_INSIDE:
                mMovieScale = Math.min(scaleX, scaleY);
                if (mMovieScale > 1f) {
                    mMovieScale = 1f;
                }
                break;
            default:
                mMovieScale = 1.f;
                break;
        }

        /**
         * If the view should resize itself after loading, define how its height and width will be
         * applied to the view's layout
         */
        boolean heightBiggerThanWidth = movie.width() <= movie.height();
        // A movie at least as tall as it is wide snaps the width to the scaled movie width at
        // once; a wider movie animates the height instead.
        if (mAutoResize) {
            if (heightBiggerThanWidth) {
                mWidth = (int) (movie.width() * mMovieScale); // update width
                requestLayout();
                if (mGifLoadedCallback != null) {
                    mGifLoadedCallback.onGifSizeChanged(mWidth, mHeight);
                }
            }
            else {
                final int targetHeight = (int) (movie.height() * mMovieScale); // update height
                final ValueAnimator va = ValueAnimator.ofInt(mHeight, targetHeight);
                int mDuration = 600;
                va.setDuration(mDuration);
                // animate from initialHeight to targetHeight
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // avoid animation after auto resize
                        if (!mAutoResize) {
                            // If auto-resize was turned off mid-animation, mHeight stops changing
                            // and the callback gets the final target height instead.
                            if (mGifLoadedCallback != null) {
                                mGifLoadedCallback.onGifSizeChanged(mWidth, targetHeight);
                            }
                        }
                        else {
                            mHeight = (Integer) animation.getAnimatedValue();
                            if (mGifLoadedCallback != null) {
                                mGifLoadedCallback.onGifSizeChanged(mWidth, mHeight);
                            }
                        }

                        requestLayout();
                    }
                });
                va.start();
            }
        }
        if (mAutoResize) {
            mMovieDrawX = 0;
            mMovieDrawY = 0;
        }
        else {
            final float movieWidth = movie.width();
            final float movieHeight = movie.height();
            // Centers in scaled coordinates: for the 300 × 200 view at scale 2, x = (150 - 100) /
            // 2 = 25 and y = 0, which is 50 px after scaling. A negative offset crops both sides
            // evenly.
            mMovieDrawX = (int) ((mWidth / mMovieScale - movieWidth) / 2f);
            mMovieDrawY = (int) ((mHeight / mMovieScale - movieHeight) / 2f);
        }
        mMovieStart = 0;
        mMovie = movie;
        mMovieEnd = mMovie.duration() + 1;

        // Triggers onDraw, which starts the frame loop if mMoviePlaying was set above.
        invalidate();
    }

    public void setImageBitmap(Bitmap bm) {
        // Clearing mMovie switches onDraw to the superclass path, and ticks are no longer
        // reposted.
        mMovie = null;
        isGif = false;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        super.setImageBitmap(bm);
    }

    /**
     * Sets the path to the GIF file and starts the animation automatically
     * 
     * @param path Absolute path to the GIF
     */
    public void setImagePath(String path, int width, int height) {
        // Ignores the result and passes pathIndex -1, which becomes part of the cache key.
        setImagePath(path, width, height, true, true, -1);
    }

    /**
     * Sets the path to the GIF file and starts the animation automatically if startImmediately is
     * true
     * 
     * @param path Absolute path to the GIF file
     * @param loop true to play the GIF in a loop
     * @param startImmediately true to start the animation immediately, or false to wait for
     *            <b>startAnimation</b> call
     * @return whether the file exists and is readable
     */
    public boolean setImagePath(String path, int width, int height, boolean loop,
            boolean startImmediately) {
        return setImagePath(path, width, height, loop, startImmediately, false, null, -1);
    }

    public boolean setImagePath(String path, int width, int height, boolean loop,
            boolean startImmediately, int pathIndex) {
        return setImagePath(path, width, height, loop, startImmediately, false, null, pathIndex);
    }

    public boolean setImagePath(String path, int width, int height, boolean loop,
            boolean startImmediately, boolean autoResize, ScaleType scaleType, int pathIndex) {
        mAutoResize = autoResize;
        
        // Drops any queued tick; if the same movie still plays, the invalidate below makes onDraw
        // repost it.
        removeCallbacks(mRefreshFrameRunnable);

        // An empty path always counts as new. A new path stops the current animation, and the old
        // image is cleared only when the new one should start at once.
        if (TextUtils.isEmpty(path) || !path.equals(mPath)) {
            // new gif to show
            stopAnimation();
            if (startImmediately) {
                setImageBitmap(null);
            }
            mPath = path;
        }
        // If a live task already loads this path, no second task starts.
        loadGifInBackground(this, mPath, width, height, loop, startImmediately, scaleType, pathIndex);
        invalidate();

        try {
            File f = new File(path);

            // Checked after scheduling, so the load runs even when false is returned; a null path
            // makes new File throw NullPointerException, which is caught as false.
            return !(!f.exists() || !f.canRead());
        }
        catch (Exception e) {
            return false;
        }

    }

    /**
     * Reads in 1 KB chunks until the end of the stream. An IOException ends reading early and
     * returns the bytes read so far; the caller closes the stream.
     */
    public static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        }
        catch (java.io.IOException e) {
        }
        return os.toByteArray();
    }

    /**
     * Sets the time of the movie to play
     * 
     * @param currentTime Time to be played (0 means from the beginning)
     */
    private void setMovieCurrentTime(int currentTime) {
        mMovieCurrentTime = currentTime;
        // 1022 in a 1000 ms movie becomes 22, while exactly 1000 is kept so the last frame can be
        // shown; a zero duration skips wrapping. mMovie must be non-null.
        if (currentTime > mMovie.duration() && mMovie.duration() > 0) {
            mMovieCurrentTime = currentTime % mMovie.duration();
        }
        mMovie.setTime(mMovieCurrentTime);
    }

    public int getMovieTime() {
        return mMovieCurrentTime;
    }

    /**
     * Width of the view
     * 
     * @return
     */
    public int getMWidth() {
        return mWidth;
    }

    /**
     * Height of the view
     * 
     * @return
     */
    public int getMHeight() {
        return mHeight;
    }

    public void setMWidth(int width) {
        mWidth = width;
    }

    public void setMHeight(int height) {
        mHeight = height;
    }

    public boolean isGif() {
        return isGif;
    }

    /**
     * Consulted only when not looping; values of 1 or less stop after the first pass.
     */
    public void setMaxRepeat(int repeat) {
        mMaxRepeat = repeat;
    }

    public void setStopAtLastFrame(boolean stopAtLastFrame) {
        mStopAtLastFrame = stopAtLastFrame;
    }

    /**
     * Invalidating makes onDraw advance the movie and post this runnable again while playing.
     */
    private Runnable mRefreshFrameRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    public void startAnimation() {
        startAnimation(0, 0); // start always from the beginning
    }

    public void setAutoResize(boolean enabled) {
        mAutoResize = enabled;
    }

    /**
     * While a load runs, the position is stored and replayed by onPostExecute. With a loaded
     * movie, playback resumes from movieCurrentTime; otherwise nothing happens.
     */
    public void startAnimation(int movieCurrentTime, int actualRepeat) {
        if (isGifLoading()) {
            mMovieCurrentTime = movieCurrentTime;
            mActualRepeat = actualRepeat;
            animateAfterLoading();
        }
        else if (isGif() && mMovie != null) {
            removeCallbacks(mRefreshFrameRunnable);

            resetMovieState();
            setMovieCurrentTime(movieCurrentTime);

            mActualRepeat = actualRepeat;
            mMovieStart = 0;
            // The first frame shown is one step later: a start at 0 draws time 42.
            mMoviePlaying = true;
            invalidate();
        }
    }

    /**
     * Fires onAnimationEnded whenever a movie is set, even if it was not playing.
     */
    public void stopAnimation() {
        if (mMovie != null) {
            setMovieCurrentTime(0);
            mActualRepeat = 0;

            mMoviePlaying = false;
            invalidate();
            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnded();
            }
        }
    }

    /**
     * Verifies if the view is loading a GIF in the background
     * 
     * @return <code>true</code> if loading GIF, <code>false</code> otherwise
     */
    public boolean isGifLoading() {
        // The tag is cleared when the current task finishes or fails, so a present, uncancelled
        // task means loading is underway.
        GifLoaderTask bitmapWorkerTask = getBitmapWorkerTask(this);
        return bitmapWorkerTask != null && !bitmapWorkerTask.isCancelled();
    }

    /**
     * Animates the GIF right after it has finished loading.
     */
    public void animateAfterLoading() {
        // The current task's onPostExecute consumes and resets this flag.
        mPendingAnimation = true;
    }

    /**
     * Loads an image in background
     * 
     * @param imageView the view in which to show the loaded image
     * @param path the image path
     * @param loop the loop
     * @param startImmediately the start immediately flag
     * @param scaleType 
     * @param pathIndex 
     */
    public void loadGifInBackground(GifView imageView, String path, int width, int height, boolean loop,
            boolean startImmediately, ScaleType scaleType, int pathIndex) {

        if (cancelPotentialWork(path, imageView)) {

            final GifLoaderTask task = new GifLoaderTask(imageView, path, width, height, loop, startImmediately, scaleType, pathIndex);
            // The tagged task is the current one; older tasks that finish later see a different
            // tag and install nothing.
            imageView.setTag(R.id.KEY_TAG_ASYNCTASK, task);

            task.executeOnExecutor(CompatAsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cancel any pending work.
     * 
     * @param path
     * @param imageView
     * @return
     */
    public static boolean cancelPotentialWork(String path, GifView imageView) {

        // A task for the same non-empty path is kept and false is returned. A task for any other
        // path, or an empty one, is cancelled with interruption, and true allows a new task.
        GifLoaderTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            if (TextUtils.isEmpty(path) || !path.equals(bitmapWorkerTask.path)) {
                bitmapWorkerTask.cancel(true);
            }
            else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the loader task attached to the given view, if any
     */
    private static GifLoaderTask getBitmapWorkerTask(GifView imageView) {
        // Returns null for a null view or for a tag that is not a GifLoaderTask.
        if (imageView != null) {
            final Object tag = imageView.getTag(R.id.KEY_TAG_ASYNCTASK);
            if (tag != null && tag instanceof GifLoaderTask) {
                return (GifLoaderTask) tag;
            }
        }
        return null;
    }

    public boolean isAnimating() {
        return mMoviePlaying;
    }

    /**
     * As an inner class, it reads and writes the enclosing GifView's fields and calls its methods
     * directly.
     */
    private class GifLoaderTask
            extends
                CompatAsyncTask<Integer, Void, Bitmap> {
        private String path;
        /**
         * Weak, so the pending task does not by itself keep the view reachable.
         */
        private final WeakReference<GifView> viewRef;
        /**
         * Carries the movie from doInBackground to onPostExecute; doInBackground returns only a
         * still bitmap.
         */
        private CustomMovie movie;
        private boolean loop;
        private boolean autoStart;
        private int cacheIndex;
        private ScaleType scaleType;

        public GifLoaderTask(GifView imageView, String path, int width, int height, boolean loop,
                boolean autoStart, ScaleType scaleType, int pathIndex) {
            viewRef = new WeakReference<GifView>(imageView);
            this.path = path;
            this.cacheIndex = pathIndex;
            // These write the enclosing view's target size.
            mWidth = width;
            mHeight = height;
            this.loop = loop;
            this.autoStart = autoStart;
            this.scaleType = scaleType;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            // The key is the path with the index appended: "/a.gif" and -1 give "/a.gif-1".
            movie = MovieCacheManager.getInstance().get(path + cacheIndex);

            FileInputStream fis = null;
            boolean invalidFormat = false;
            // a cached movie at its start is reused, otherwise the file is decoded again
            if (movie == null || movie.getTime() != 0) {
                // A cached movie left mid-play (time not 0) is not shared; the whole file is read
                // into memory and decoded again.
                try {
                    fis = new FileInputStream(path);
                    byte[] byteArrray = streamToBytes(fis);
                    movie = CustomMovie.decodeByteArray(byteArrray, 0, byteArrray.length);
                }
                catch (FileNotFoundException e) {
                    // If opening fails, the movie can still be non-null only when it came from the
                    // cache, and the branch below rejects that case.
                    invalidFormat = true;
                    e.printStackTrace();
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
            }
            Bitmap b = null;
            if (movie == null) { // movie could not be decoded --> load as a common image
                boolean exists = false;
                try {
                    File f = new File(path);

                    exists = !(!f.exists() || !f.canRead());
                }
                catch (Exception e) {
                    exists = false;
                }
                if (exists) {
                    // Decoded toward mWidth × mHeight; the movie stays null, which tells
                    // onPostExecute to show this bitmap.
                    b = ImageResizer.decodeSampledBitmapFromFile(path, mWidth, mHeight);
                }
                else {
                    // file is missing or unreadable, reset
                    cancel(true);
                    clearViewTag();
                }
            }
            else if (invalidFormat) {
                // A cached movie whose file cannot be opened is not shown.
                clearViewTag();
                cancel(true);
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task installs nothing and releases its tag if it is still current.
            if (isCancelled()) {
                bitmap.recycle();
                movie = null;
                clearViewTag();
                return;
            }
            
            if (viewRef != null && viewRef.get() != null) {
                final GifView imageView = viewRef.get();
                final GifLoaderTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // Applied even if a newer task has replaced this one.
                if (scaleType != null) {
                    setScaleType(scaleType);
                }
                // Only the task still tagged on the view installs its result, so a slower, older
                // load cannot overwrite a newer image.
                if (this == bitmapWorkerTask) {
                    imageView.setTag(R.id.KEY_TAG_ASYNCTASK, null);
                    if (movie != null) {
                        setImageMovie(movie, loop, autoStart);
                        // Runs after setImageMovie, so the stored time and repeat apply to the new
                        // movie.
                        if (mPendingAnimation) {
                            startAnimation(mMovieCurrentTime, mActualRepeat);
                        }
                        // Cached after use; later loads reuse it only while its time is 0.
                        MovieCacheManager.getInstance().put(path + cacheIndex, movie);
                    }
                    else {
                        setImageBitmap(bitmap);
                    }
                    // Only the current task resets the flag, so a stale task leaves the request
                    // for the newer one.
                    mPendingAnimation = false;
                }
                imageView.invalidate();
            }
        }

        private void clearViewTag() {
            final GifView view = viewRef.get();
            if (view != null) {
                // The main looper, not view.post, so a detached view's tag is cleared too
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // Compares first, so a newer task's tag is left in place.
                        if (getBitmapWorkerTask(view) == GifLoaderTask.this) {
                            view.setTag(R.id.KEY_TAG_ASYNCTASK, null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reset GIF to its original draw state
     */
    private void resetMovieState() {
        // Sets the last moment and draws it once into a throwaway 1 × 1 alpha bitmap, so nothing
        // reaches the screen.
        if (mMovie != null) {
            mMovie.setTime(mMovie.duration());

            Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bmp);

            mMovie.draw(canvas, 0, 0);

            bmp.recycle();
        }
    }

    /**
     * onAnimationEnded fires when a non-looping play runs out of repeats, and on stopAnimation
     * with a movie; onAnimationStep fires on each frame drawn while playing.
     */
    public interface AnimationCallback {

        public void onAnimationEnded();

        public void onAnimationStep(int movieCurrentTime, int actualRepeat);
    }

    /**
     * Gets the auto-resize size: once for a width change, or on each step of the height animation.
     */
    public interface GifLoadedCallback {

        public void onGifSizeChanged(int width, int height);
    }

    private AnimationCallback mAnimationCallback;
    private GifLoadedCallback mGifLoadedCallback;

    public void setGifLoadedCallback(GifLoadedCallback callback) {
        mGifLoadedCallback = callback;
    }

    public void setAnimationCallback(AnimationCallback callback) {
        mAnimationCallback = callback;
    }

    public GifView(Context context) {
        this(context, null, 0);
    }

    public GifView(Context context, AttributeSet attribute) {
        this(context, attribute, 0);
    }

    public GifView(Context context, AttributeSet attribute, int defallt) {
        super(context, attribute, defallt);
    }
}
