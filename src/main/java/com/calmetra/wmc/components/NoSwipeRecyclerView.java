package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Recycler view whose scrolling by touch can be switched off (for lists inside a pager).
 */
public class NoSwipeRecyclerView extends RecyclerView {

    private boolean mSwipeEnabled = true;

    public NoSwipeRecyclerView(Context context) {
        super(context);
    }

    public NoSwipeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSwipeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }
}
