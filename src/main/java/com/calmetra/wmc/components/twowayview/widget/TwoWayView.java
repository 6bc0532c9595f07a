package com.calmetra.wmc.components.twowayview.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recycler view for the shared media grids, whose scrolling by touch can be switched off. Until a
 * layout manager is set it lays its items out in a three-column {@link StaggeredGridLayoutManager}.
 */
public class TwoWayView extends RecyclerView {

    private boolean mSwipeEnabled = true;

    public TwoWayView(Context context) {
        super(context);
        setLayoutManager(new StaggeredGridLayoutManager(StaggeredGridLayoutManager.VERTICAL, 3, 3));
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new StaggeredGridLayoutManager(StaggeredGridLayoutManager.VERTICAL, 3, 3));
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new StaggeredGridLayoutManager(StaggeredGridLayoutManager.VERTICAL, 3, 3));
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onTouchEvent(event);
    }

    /**
     * @return true when the first item is shown in full at the top (or the list is empty)
     */
    public boolean listIsAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getChildAdapterPosition(first) == 0 && first.getTop() >= getPaddingTop();
    }
}
