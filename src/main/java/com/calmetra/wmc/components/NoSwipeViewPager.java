/*
 * A ViewPager whose swipe paging stays off until setSwipeEnabled(true). While it is off, the pager
 * neither intercepts nor handles touches, so child views receive them.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeViewPager extends ViewPager {

    private boolean mSwipeEnabled = false;
    private IViewPagerEventListener mListener;

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The listener sees every event that passes through interception, whether or not swiping
        // is enabled, for example to react to touches without paging.
        if (mListener != null) {
            mListener.onTouchEvent(event);
        }
        if (mSwipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // False while swiping is off, so the pager does not claim the gesture.
        boolean result = false;
        if (mSwipeEnabled) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    public void setListener(IViewPagerEventListener listener) {
        mListener = listener;
    }

    /**
     * Interface to provide information about the viewpager events
     */
    public interface IViewPagerEventListener {

        void onTouchEvent(MotionEvent event);

    }
}
