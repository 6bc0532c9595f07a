package com.calmetra.wmc.components.twowayview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Staggered grid whose items may cover several lanes. The lanes are the columns of a vertical grid
 * and the rows of a horizontal one; an item covers {@link LayoutParams#span} lanes (at most all of
 * them) and goes where those lanes end earliest, so a wide item sits beside a stack of small ones.
 * Across the lanes an item is as big as its lanes; along the scrolling direction it keeps the size
 * its layout params ask for.
 */
public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int mOrientation;
    private final int mLaneCount;

    /**
     * Where each item laid out so far sits, by adapter position, in content coordinates (along the
     * scrolling direction from the content's start, across it from the first lane).
     */
    private final List<Rect> mItemRects = new ArrayList<>();
    private int[] mLaneEnds;
    private int mLaneSize;
    private int mScrollOffset;

    /**
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     * @param numColumns  lanes of a vertical grid
     * @param numRows     lanes of a horizontal grid
     */
    public StaggeredGridLayoutManager(int orientation, int numColumns, int numRows) {
        mOrientation = orientation;
        mLaneCount = Math.max(1, orientation == VERTICAL ? numColumns : numRows);
    }

    private boolean isVertical() {
        return mOrientation == VERTICAL;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return isVertical() ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        LayoutParams params = lp instanceof ViewGroup.MarginLayoutParams ? new LayoutParams((ViewGroup.MarginLayoutParams) lp)
                : new LayoutParams(lp);
        if (lp instanceof LayoutParams) {
            params.span = ((LayoutParams) lp).span;
        }
        return params;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return isVertical();
    }

    @Override
    public boolean canScrollHorizontally() {
        return !isVertical();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        forgetLayout();
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        forgetLayout();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        forgetLayout();
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
        forgetLayout();
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        forgetLayout();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        forgetLayout();
        mScrollOffset = 0;
    }

    private void forgetLayout() {
        mItemRects.clear();
        mLaneEnds = null;
    }

    private int visibleSize() {
        return isVertical() ? getHeight() - getPaddingTop() - getPaddingBottom()
                : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            forgetLayout();
            mScrollOffset = 0;
            return;
        }
        int crossSize = isVertical() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int laneSize = crossSize / mLaneCount;
        if (laneSize != mLaneSize || mItemRects.size() > state.getItemCount()) {
            mLaneSize = laneSize;
            forgetLayout();
        }
        detachAndScrapAttachedViews(recycler);
        fill(recycler, state, mScrollOffset);
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset(state)));
        layoutVisible(recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        detachAndScrapAttachedViews(recycler);
        fill(recycler, state, mScrollOffset + Math.max(0, delta));
        int target = Math.max(0, Math.min(mScrollOffset + delta, maxScrollOffset(state)));
        int consumed = target - mScrollOffset;
        mScrollOffset = target;
        layoutVisible(recycler, state);
        return consumed;
    }

    private int maxScrollOffset(RecyclerView.State state) {
        int end = 0;
        if (mLaneEnds != null) {
            for (int laneEnd : mLaneEnds) {
                end = Math.max(end, laneEnd);
            }
        }
        return Math.max(0, end - visibleSize());
    }

    /**
     * Places items, in adapter order, until no lane ends before the window that starts at
     * {@code offset} is past its end (a later item can't show in it), or the items run out.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state, int offset) {
        if (mLaneEnds == null) {
            mLaneEnds = new int[mLaneCount];
        }
        int windowEnd = offset + visibleSize();
        while (mItemRects.size() < state.getItemCount() && minLaneEnd() < windowEnd) {
            int position = mItemRects.size();
            View view = recycler.getViewForPosition(position);
            addView(view);
            int length = measureItem(view);
            mItemRects.add(place(view, length));
            removeAndRecycleView(view, recycler);
        }
    }

    private int minLaneEnd() {
        int min = Integer.MAX_VALUE;
        for (int laneEnd : mLaneEnds) {
            min = Math.min(min, laneEnd);
        }
        return min;
    }

    /**
     * Puts an item of the given length on the lanes that end earliest for its span.
     */
    private Rect place(View view, int length) {
        int span = spanOf(view);
        int bestLane = 0;
        int bestStart = Integer.MAX_VALUE;
        for (int lane = 0; lane + span <= mLaneCount; lane++) {
            int start = 0;
            for (int i = lane; i < lane + span; i++) {
                start = Math.max(start, mLaneEnds[i]);
            }
            if (start < bestStart) {
                bestStart = start;
                bestLane = lane;
            }
        }
        for (int i = bestLane; i < bestLane + span; i++) {
            mLaneEnds[i] = bestStart + length;
        }
        return new Rect(bestLane, bestStart, bestLane + span, bestStart + length);
    }

    private int spanOf(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int span = lp instanceof LayoutParams ? ((LayoutParams) lp).span : 1;
        return Math.max(1, Math.min(mLaneCount, span));
    }

    /**
     * Measures an item as wide (across the lanes) as its lanes.
     *
     * @return its length along the scrolling direction, margins included
     */
    private int measureItem(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        Rect insets = new Rect();
        calculateItemDecorationsForChild(view, insets);
        int across = spanOf(view) * mLaneSize;
        if (isVertical()) {
            int horizontal = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, across - horizontal), View.MeasureSpec.EXACTLY);
            int heightSpec = getChildMeasureSpec(visibleSize(), View.MeasureSpec.UNSPECIFIED,
                    lp.topMargin + lp.bottomMargin + insets.top + insets.bottom, lp.height, true);
            view.measure(widthSpec, heightSpec);
            return view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
        } else {
            int vertical = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, across - vertical), View.MeasureSpec.EXACTLY);
            int widthSpec = getChildMeasureSpec(visibleSize(), View.MeasureSpec.UNSPECIFIED,
                    lp.leftMargin + lp.rightMargin + insets.left + insets.right, lp.width, true);
            view.measure(widthSpec, heightSpec);
            return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin + insets.left + insets.right;
        }
    }

    /**
     * Adds and lays out the placed items that show in the window; the rest go back to the recycler.
     */
    private void layoutVisible(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int windowStart = mScrollOffset;
        int windowEnd = mScrollOffset + visibleSize();
        for (int position = 0; position < mItemRects.size() && position < state.getItemCount(); position++) {
            Rect rect = mItemRects.get(position);
            if (rect.bottom <= windowStart || rect.top >= windowEnd) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureItem(view);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int along = rect.top - mScrollOffset;
            int across = rect.left * mLaneSize;
            if (isVertical()) {
                int left = getPaddingLeft() + across + lp.leftMargin;
                int top = getPaddingTop() + along + lp.topMargin;
                layoutDecorated(view, left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            } else {
                int left = getPaddingLeft() + along + lp.leftMargin;
                int top = getPaddingTop() + across + lp.topMargin;
                layoutDecorated(view, left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            }
        }
        List<RecyclerView.ViewHolder> scrap = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder holder : scrap) {
            recycler.recycleView(holder.itemView);
        }
    }

    /**
     * Layout parameters of the grid's items: how many lanes an item covers.
     */
    public static class LayoutParams extends RecyclerView.LayoutParams {

        /**
         * Lanes the item covers (1 by default, at most all of them)
         */
        public int span = 1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
