package com.ixvoza.callplus.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.callplus.interfaces.SectionInterface;

/**
 * A list whose top shows a pinned header with the section (first letter) of the first visible
 * item, given by an adapter that implements SectionInterface.
 */
public class SectionListView extends ListView {

    private View mTopHeaderView;
    private boolean mTopHeaderVisible;

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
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

    /** Shows the section of the item at firstVisibleItem in the pinned header. */
    public void configureTopHeaderView(int firstVisibleItem) {
        ListAdapter adapter = getAdapter();
        if (mTopHeaderView == null || !(adapter instanceof SectionInterface) || adapter.getCount() == 0
                || firstVisibleItem < 0 || firstVisibleItem >= adapter.getCount()) {
            mTopHeaderVisible = false;
            invalidate();
            return;
        }
        TextView text = TopHeaders.findText(mTopHeaderView);
        if (text != null) {
            ((SectionInterface) adapter).configureTopHeader(text, firstVisibleItem, 0);
        }
        mTopHeaderVisible = true;
        TopHeaders.layout(mTopHeaderView, getWidth());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mTopHeaderView != null) {
            TopHeaders.layout(mTopHeaderView, getMeasuredWidth());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTopHeaderVisible && mTopHeaderView != null) {
            drawChild(canvas, mTopHeaderView, getDrawingTime());
        }
    }

    /** Shared by the section lists: measuring and finding the pinned header's text. */
    static final class TopHeaders {

        static TextView findText(View view) {
            if (view instanceof TextView) {
                return (TextView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    TextView text = findText(group.getChildAt(i));
                    if (text != null) {
                        return text;
                    }
                }
            }
            return null;
        }

        static void layout(View header, int width) {
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }
}
