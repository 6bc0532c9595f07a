package com.ixvoza.callplus.component;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * A Scroll listener to be added to an AbsListView -- e.g. a simple ListView --
 *  the listener is responsible for scrolling away the Return button
 */
public class QuickReturnButtonOnScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {

    private static final String LOGTAG = QuickReturnButtonOnScrollListener.class.getName();
    protected final QuickReturnButtonFinder mButtonFinder;

    protected int mLastFirstVisiblePosition;
    protected int mLastTop;
    protected int mLastItemHeight;
    protected int mBottomMargin;


    /**
     * The activity must implement QuickReturnButtonFinder, or construction throws
     * ClassCastException.
     */
    public QuickReturnButtonOnScrollListener(Activity quickReturnComponentFinder) {
        mButtonFinder = (QuickReturnButtonFinder) quickReturnComponentFinder;
        mLastFirstVisiblePosition = -1;
        mLastTop = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The touch listener is installed on every scroll-state change. It is the same instance,
        // so repeated calls only replace it with itself.
        view.setOnTouchListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        QuickReturnButton quickReturnButton = mButtonFinder.getQuickReturnButton();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) quickReturnButton.getLayoutParams();
        int delta = getYScrollDelta(view);

        // The margin is kept within [-height, 0], where 0 is fully shown and -height fully hidden.
        // With height 120, margin -100 and delta 50, the result -150 is clamped to -120.
        if (delta != 0) {
            mBottomMargin = params.bottomMargin - delta;
            if (mBottomMargin > 0) {
                mBottomMargin = 0;
            } else if(mBottomMargin < -quickReturnButton.getHeight()) {
                mBottomMargin = -quickReturnButton.getHeight();
            }

            params.bottomMargin = mBottomMargin;
            quickReturnButton.setLayoutParams(params);
        }

    }

    /**
     * Returns how many pixels the content moved up since the last call. If the first item stays
     * the same and its top goes from -10 to -40, the result is 30.
     */
    protected int getYScrollDelta(AbsListView listview) {
        int delta, top;
        View c = listview.getChildAt(0);
        if (c != null) {
            int firstVisiblePosition = listview.getFirstVisiblePosition();
            top = c.getTop();
            int height = c.getHeight();
            if (mLastFirstVisiblePosition == firstVisiblePosition) {
                // (in pixels) how much this itemView have scrolled from the top
                delta = top - mLastTop;
            } else if (firstVisiblePosition < mLastFirstVisiblePosition) {
                // a new item appeared at the top: count its height in addition to the top change
                delta = (top + height) - mLastTop;
            } else {
                // the previous first item scrolled out at the top: count its height as a negative delta
                delta = -((-top) + mLastItemHeight + mLastTop);
            }

            // Saved for the next call. Deltas are relative, so skipping this would count the same
            // scroll again.
            mLastTop = top;
            mLastItemHeight = height;
            mLastFirstVisiblePosition = firstVisiblePosition;
        } else { // view is empty
            // An empty list resets the state, so the next non-empty call is treated as a new first
            // item.
            mLastFirstVisiblePosition = -1;
            mLastTop = 0;
            mLastItemHeight = 0;
            delta = 0;
        }
        return -delta;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // When the finger lifts or the gesture is cancelled, the button snaps. >> 1 halves
                // the height, so with height 120 a margin beyond -60 hides it and anything else
                // shows it.
                if (Math.abs(mBottomMargin) > mButtonFinder.getQuickReturnButton().getHeight() >> 1) {
                    mButtonFinder.getQuickReturnButton().hide();
                } else {
                    mButtonFinder.getQuickReturnButton().show();
                }
                break;
        }
        // Returning false lets the list still handle the touch and scroll.
        return false;
    }
}
