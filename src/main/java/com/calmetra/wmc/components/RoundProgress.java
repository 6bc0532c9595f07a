package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmetra.wmc.R;

/**
 * View responsible to show a progress bar that can be dragged to seek
 *
 */
public class RoundProgress extends RelativeLayout {

    /**
     * Cleared in onDetachedFromWindow together with the callback.
     */
    private View.OnLongClickListener mOnLongClickListener;
    private IRoundProgressCallback mCallback;
    private ImageView mProgressImageView;
    private double mMax = 1000;
    private double mProgress = 0;
    private boolean mIsDragging;
    private boolean mTouchEnabled = true;

    final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press acts only while a drag is in progress. It resets the bar to 0 without a
            // seek callback and lets the parent intercept touches again.
            if (mOnLongClickListener != null && mIsDragging) {
                vibrate();
                mIsDragging = false;
                setProgressValue(0);
                mOnLongClickListener.onLongClick(getRootView());
                requestDisallowInterceptTouchEvent(false);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    });


    /**
     * The inflated layout must contain iv_progress_view, whose background is replaced with
     * progress_clip. setProgressValue casts that background to ClipDrawable.
     */
    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.round_progress, this);

        mProgressImageView = (ImageView) findViewById(R.id.iv_progress_view);
        mProgressImageView.setBackgroundResource(R.drawable.progress_clip);

        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Method responsible to change the progress of the bar
     *
     * @param pProgress Value used to calculate the progress
     */
    public void setProgress(double pProgress) {
        // While the user drags, outside progress updates are ignored so they cannot overwrite the
        // position under the finger.
        if (!mIsDragging) {
            setProgressValue(pProgress);
        }
    }

    /**
     * Method responsible to change the progress of the bar
     *
     * @param pProgress Value used to calculate the progress
     */
    private void setProgressValue(double pProgress) {
        mProgress = pProgress;
        ClipDrawable clipDrawable = (ClipDrawable) mProgressImageView.getBackground();
        // ClipDrawable levels run from 0 to 10000. For example, progress 250 with max 1000 gives
        // level 2500, so a quarter of the image shows.
        int level = (int) Math.floor((pProgress / mMax) * 10000);
        clipDrawable.setLevel(level);
    }

    /**
     * Method responsible to get the maximum value
     *
     * @return Returns the maximum value
     */
    public double getMax() {
        return mMax;
    }

    /**
     * Method responsible to set the maximum value
     *
     * @param pMax Maximum value
     */
    public void setMax(double pMax) {
        mMax = pMax;
    }

    /**
     * Method responsible to get the progress
     *
     * @return Returns current progress
     */
    public double getProgress() {
        return mProgress;
    }

    /**
     * Method responsible to update the height size of the progress view
     *
     * @param pSize Value to be used on height
     */
    public void updateHeight(int pSize) {
        ViewGroup.LayoutParams tParams = mProgressImageView.getLayoutParams();
        tParams.height = pSize;
    }

    /**
     * Method responsible to update the width size of the progress view
     *
     * @param pSize Value to be used on width
     */
    public void updateWidth(int pSize) {
        ViewGroup.LayoutParams tParams = mProgressImageView.getLayoutParams();
        tParams.width = pSize;
    }

    /**
     * Turning touch off also ends any drag, so setProgress updates are applied again.
     */
    public void setTouchEnabled(boolean pTouchEnabled) {
        mTouchEnabled = pTouchEnabled;

        if (!pTouchEnabled) {
            mIsDragging = false;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent pEvent) {
        boolean tConsumed;
        if (!mTouchEnabled) {
            tConsumed = super.onTouchEvent(pEvent);
        } else {
            int tWidth = getWidth();
            int tHeight = getHeight();

            // UP and CANCEL end a drag. A DOWN in the left 40% of the width and the top 75% of the
            // height is not taken as a drag. For example, at 250x100 that means x < 100 and y <
            // 75.
            if (pEvent.getAction() == MotionEvent.ACTION_CANCEL || pEvent.getAction() == MotionEvent.ACTION_UP ||
                    ((pEvent.getX() < tWidth / 2.5 && pEvent.getY() < 0.75 * tHeight) && pEvent.getAction() == MotionEvent.ACTION_DOWN)) {
                mIsDragging = false;
                requestDisallowInterceptTouchEvent(false);

                // Only UP reports a final seek, with the flag false. For example, x=150 on a 300
                // px wide view with max 1000 gives 500.
                if (pEvent.getAction() == MotionEvent.ACTION_UP && mCallback != null) {
                    double seek = Math.max(0, Math.min(getMax(), (pEvent.getX() * getMax()) / tWidth));
                    mCallback.onSeek(seek, false);
                }
                tConsumed = false;
            } else {
                if (pEvent.getX() <= 0) {
                    setProgressValue(0);
                    if (mCallback != null) {
                        mCallback.onSeek(0, true);
                    }
                } else if (pEvent.getX() > tWidth) {
                    setProgressValue(getMax());
                    if (mCallback != null) {
                        mCallback.onSeek(getMax(), true);
                    }
                } else {
                    double seek = (pEvent.getX() * getMax()) / tWidth;
                    setProgressValue(seek);
                    if (mCallback != null) {
                        mCallback.onSeek(seek, true);
                    }
                }
                // Every event that reaches this branch starts or continues a drag and is reported
                // with the flag true.
                mIsDragging = true;
                // Only events handled as a drag reach the gesture detector, so onLongPress can
                // only follow them.
                gestureDetector.onTouchEvent(pEvent);
                requestDisallowInterceptTouchEvent(true);
                tConsumed = true;
            }
        }

        return tConsumed;
    }

    /**
     * Add the listener to catch the long click event
     *
     * @param pOnLongClickListener On long click listener
     */
    public void setLongClickListener(View.OnLongClickListener pOnLongClickListener) {
        mOnLongClickListener = pOnLongClickListener;
    }

    /**
     * Set the callback
     *
     * @param pCallback The Callback
     */
    public void setRoundProgressCallback(IRoundProgressCallback pCallback) {
        this.mCallback = pCallback;
    }

    /**
     * Set the background of the progressbar
     *
     * @param pResource Drawable Resource
     */
    public void setProgressBackgroundResource(int pResource) {
        mProgressImageView.setBackgroundResource(pResource);
    }

    /**
     * Method responsible to vibrate the device
     */
    private void vibrate() {
        ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the listeners once the view leaves the window.
        mCallback = null;
        mOnLongClickListener = null;
    }

}
