/*
 * Draws a progress ring over an image button: a faint gray full circle as the track and a light
 * arc that grows clockwise from the top. setMaxProgress should be called first, because until then
 * the degrees-per-unit factor is zero and setProgress turns every value into 0 degrees before
 * requesting a redraw. The paints are built once inflation finishes and the ring bounds at each
 * measure. The ring is drawn only while Settings.isDrawProgressOnButton() is true, underneath the
 * button's own image.
 */
package com.ixvoza.videorecorder.recording;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zalvono.android.videotest.R;
import com.ixvoza.videorecorder.Settings;

public class ProgressButton extends ImageButton
{

    private Paint mGrayCirclePaint;
    private Paint mWhiteCirclePaint;
    private RectF mCircleRect;
    private float mFactor;
    private int mProgress;

    public ProgressButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mGrayCirclePaint = new Paint();
        mGrayCirclePaint.setStyle(Paint.Style.STROKE);
        mGrayCirclePaint.setColor(Color.argb(37, 0, 0, 0));
        mGrayCirclePaint.setStrokeWidth(this.getResources().getDimension(R.dimen.seekBar_arc_thickness));
        mGrayCirclePaint.setAntiAlias(true);

        mWhiteCirclePaint = new Paint();
        mWhiteCirclePaint.setStyle(Paint.Style.STROKE);
        mWhiteCirclePaint.setColor(Color.argb(255, 244, 244, 244));
        mWhiteCirclePaint.setStrokeWidth(this.getResources().getDimension(R.dimen.seekBar_arc_thickness));
        mWhiteCirclePaint.setAntiAlias(true);
    }

    public void setMaxProgress(int maxProgress)
    {
        // Degrees of arc per progress unit. For example, a maximum of 120 gives 3.0, so a progress
        // of 40 draws a 120-degree arc.
        mFactor = (float)360 / (float)maxProgress;
    }

    public void setProgress(int progress)
    {
        mProgress = (int)(progress * mFactor);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float lineMargin = this.getResources().getDimension(R.dimen.seekBar_arc_thickness) / 2f;
        // The rectangle is inset by half the stroke width because a stroke is centred on its path;
        // without the inset, the outer half of the ring would be clipped at the view's edges.
        mCircleRect = new RectF(lineMargin, lineMargin, this.getMeasuredWidth() - lineMargin, this.getMeasuredHeight() - lineMargin);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        if (Settings.isDrawProgressOnButton())
        {
            canvas.drawArc(mCircleRect, -90f, 360f, false, mGrayCirclePaint);
            canvas.drawArc(mCircleRect, -90f, mProgress, false, mWhiteCirclePaint);
        }

        super.onDraw(canvas);
    }
}
