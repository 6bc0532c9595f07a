/*
 * Insets and draws a drawable divider between the items of a RecyclerView laid out by a
 * LinearLayoutManager. getItemOffsets reserves room for the divider on each item's leading edge,
 * and on the last item's trailing edge when asked; onDrawOver then paints the drawable into that
 * room over the children. Both read the orientation through getOrientation, which caches it in
 * mOrientation on first use. With a null drawable, neither method adds an inset or draws anything.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private boolean mShowFirstDivider = false;
    private boolean mShowLastDivider = false;
    /**
     * -1 means the orientation has not been read yet; once cached, the value is kept even if the
     * parent's layout manager changes later.
     */
    int mOrientation = -1;

    private Drawable mDivider;

    public DividerItemDecoration(Context context, int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Reads the theme's listDivider drawable; the TypedArray is recycled right away, so it
        // must not be touched afterwards.
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    public DividerItemDecoration(Context context, AttributeSet attrs, boolean showFirstDivider,
                                 boolean showLastDivider) {
        this(context, attrs);
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    public DividerItemDecoration(Context context, int resId, boolean showFirstDivider,
                                 boolean showLastDivider) {
        this(context, resId);
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    public void setDivider(Drawable drawable) {
        mDivider = drawable;
    }

    public void setDivider(Context context, int resId) {
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider,
                                 boolean showLastDivider) {
        this(divider);
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) {
            return;
        }
        // A view whose adapter position is unknown reports NO_POSITION and gets no inset, just
        // like the first item when mShowFirstDivider is off.
        int childPosition = parent.getChildAdapterPosition(view);
        if (childPosition == RecyclerView.NO_POSITION || (childPosition == 0
                && !mShowFirstDivider)) {
            return;
        }

        if (mOrientation == -1) {
            getOrientation(parent);
        }

        // Only the leading edge is inset, so the divider sits before each item. The last item also
        // gets a trailing inset of the same size when mShowLastDivider is set. Example: a vertical
        // list with a 2 px drawable gives items 1..n top = 2.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.top = mDivider.getIntrinsicHeight();
            if (mShowLastDivider && childPosition == state.getItemCount() - 1) {
                outRect.bottom = outRect.top;
            }
        } else {
            outRect.left = mDivider.getIntrinsicWidth();
            if (mShowLastDivider && childPosition == state.getItemCount() - 1) {
                outRect.right = outRect.left;
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed for definite assignment of all bounds
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int size;
        int orientation = mOrientation != -1 ? mOrientation : getOrientation(parent);
        int childCount = parent.getChildCount();

        // The cross-axis bounds are the same for every divider: a vertical list spans the padded
        // width and a horizontal one the padded height. Only the main-axis bounds change per child
        // below.
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Mirrors getItemOffsets: the adapter's first item has no inset before it, so nothing
            // is drawn there.
            if (!mShowFirstDivider && parent.getChildAdapterPosition(child) == 0) {
                continue;
            }

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Places the divider just outside the child's top margin, inside the inset
                // reserved by getItemOffsets. Example: child top 100, topMargin 4 and size 2 give
                // bounds from 94 to 96.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { //horizontal
                // In a horizontal list the divider starts at the outer edge of the left margin and
                // extends size pixels to the right from there.
                left = child.getLeft() - params.leftMargin;
                right = left + size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }

        if (mShowLastDivider && childCount > 0) {
            View lastChild = parent.getChildAt(childCount - 1);
            // No trailing divider is drawn unless the last attached child is the adapter's last
            // item, so a list scrolled part-way draws none after its last visible view.
            if (parent.getChildAdapterPosition(lastChild) != state.getItemCount() - 1) {
                return;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) lastChild.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                top = lastChild.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else { //horizontal
                left = lastChild.getRight() + params.rightMargin;
                right = left + size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    private int getOrientation(RecyclerView parent) {
        if (mOrientation == -1) {
            // Only a LinearLayoutManager or a subclass reports an orientation; any other layout
            // manager throws here, from either decoration callback.
            if (parent.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
                mOrientation = layoutManager.getOrientation();
            } else {
                throw new IllegalStateException(
                        "DividerItemDecoration can only be used with a " +
                                "CustomLinearLayoutManager.");
            }
        }
        return mOrientation;
    }
}
