package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List view whose scrolling by touch can be switched off (for lists inside a pager).
 */
public class NoSwipeListView extends ListView {

    private boolean mSwipeEnabled = true;

    public NoSwipeListView(Context context) {
        super(context);
    }

    public NoSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSwipeListView(Context context, AttributeSet attrs, int defStyle) {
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
