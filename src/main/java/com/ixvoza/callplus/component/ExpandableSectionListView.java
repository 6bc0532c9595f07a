package com.ixvoza.callplus.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixvoza.callplus.interfaces.SectionInterface;

/**
 * An expandable list whose top shows a pinned header with the section (first letter) of the
 * group of the first visible row, given by an adapter that implements SectionInterface.
 */
public class ExpandableSectionListView extends ExpandableListView {

    private View mTopHeaderView;
    private boolean mTopHeaderVisible;

    public ExpandableSectionListView(Context context) {
        super(context);
    }

    public ExpandableSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The pinned header: a TextView, or a layout whose first TextView shows the section. */
    public void setTopHeaderView(View view) {
        mTopHeaderView = view;
        if (view != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /** Shows the section of the group of the row at firstVisibleItem in the pinned header. */
    public void configureTopHeaderView(int firstVisibleItem) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int group = firstVisibleItem < 0 ? -1
                : getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));
        if (mTopHeaderView == null || !(adapter instanceof SectionInterface) || group < 0
                || group >= adapter.getGroupCount()) {
            mTopHeaderVisible = false;
            invalidate();
            return;
        }
        TextView text = SectionListView.TopHeaders.findText(mTopHeaderView);
        if (text != null) {
            ((SectionInterface) adapter).configureTopHeader(text, group, 0);
        }
        mTopHeaderVisible = true;
        SectionListView.TopHeaders.layout(mTopHeaderView, getWidth());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mTopHeaderView != null) {
            SectionListView.TopHeaders.layout(mTopHeaderView, getMeasuredWidth());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTopHeaderVisible && mTopHeaderView != null) {
            drawChild(canvas, mTopHeaderView, getDrawingTime());
        }
    }
}
