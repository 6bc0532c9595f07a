/*
 * Adapts SwipeRefreshLayout to a ScrollView that is not necessarily its direct child, and keeps it
 * from stealing horizontal drags. The caller registers the scroll view with setScrollView.
 * canChildScrollUp then reads that scroll view's position to decide whether a downward pull means
 * refresh or scroll. onInterceptTouchEvent records where a touch starts and stops intercepting
 * once the finger has moved sideways past the device touch slop.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.ixvoza.callplus.utils.Logger;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private ScrollView mScrollview;

    private float mPrevX;
    private int mTouchSlop;

    private DismissSnackbarCallbackListener mDismissSnackbarCallbackListener;

    public CustomSwipeToRefresh(final Context context) {
        super(context);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public CustomSwipeToRefresh(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setScrollView(final ScrollView pScrollview) {
        mScrollview = pScrollview;
    }

    /**
     * A pull starts a refresh only when this returns false; a scrollY of 0 means the scroll view
     * is at its top. With no scroll view set it is always false, so a refresh can always start.
     */
    @Override
    public boolean canChildScrollUp() {

        if (mScrollview != null) {

            Logger.d(CustomSwipeToRefresh.class.getName(), "ScrollView current scrollY: " + mScrollview.getScrollY());
            if (mScrollview.getScrollY() != 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = event.getX();
                // For example, with a touch slop of 24 px, a finger that moved 30 px sideways
                // since ACTION_DOWN gives xDiff 30 > 24, so the gesture is not intercepted;
                // vertical-only movement keeps xDiff near 0 and falls through to the superclass.
                final float xDiff = Math.abs(eventX - mPrevX);

                // Horizontal drags are left to the children
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }


    public void setDismissSnackbarCallback(final DismissSnackbarCallbackListener pDismissSnackbarCallbackListener) {
        mDismissSnackbarCallbackListener = pDismissSnackbarCallbackListener;
    }

    public interface DismissSnackbarCallbackListener {

        void dismissSnackbar();
    }
}
