/*
 * Shows a TextView with a filled circle drawn over its right edge, taking its radius and colour
 * from resources. onLayout works out the circle centre in the view's own coordinates and onDraw
 * paints it after the text, so the dot sits on top of it.
 */
package com.ixvoza.videorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvono.android.videotest.R;

/**
 * This class provides CustomTextView, which can draw progress-dot near text
 */

public class RecordingDottedTextView extends TextView {

    private float mDotCx, mDotCy;
    private float mDotRadius;
    private Paint mDotPaint;

    public RecordingDottedTextView(Context context) {
        super(context);
        loadValues(context);
    }

    public RecordingDottedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadValues(context);
    }

    public RecordingDottedTextView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        loadValues(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // right minus getLeft() is the view width, so the dot touches the right edge. For example,
        // left 10, right 110 and radius 5 give cx 95.
        mDotCx = right - mDotRadius - getLeft();
        // top minus getTop() cancels out after layout, leaving half the height, so the dot is
        // centred vertically.
        mDotCy = ((bottom - top) >> 1) + top - getTop();
    }

    /**
     * Every constructor calls this, so the radius and paint exist before the first layout or draw.
     */
    protected void loadValues(Context context) {
        mDotRadius = context.getResources().getDimension(
                R.dimen.dot_radius);
        mDotPaint = new Paint();
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint
                .setColor(context.getResources().getColor(R.color.dot));

        if (isInEditMode())
            setShadowLayer(0, 0, 0, 000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mDotCx, mDotCy, mDotRadius, mDotPaint);
    }
}
