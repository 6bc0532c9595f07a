/*
 * A ScrollView that, once setMaxHeight has been called, measures itself no taller than that many
 * pixels.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose height can be limited with {@link #setMaxHeight(int)}.
 */
public class MaxHeightScrollView extends ScrollView {

    private int mMaxHeight;
    private boolean mActiveMaxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec instead of combining with it, so the parent's own mode
        // and size are dropped. Example: a max of 300 with the parent offering EXACTLY 500
        // measures at most 300 tall.
        if (mActiveMaxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes effect on the next measure pass; mActiveMaxHeight is never cleared in this class.
     */
    public void setMaxHeight(int height) {
        mMaxHeight = height;
        mActiveMaxHeight = true;
    }
}
