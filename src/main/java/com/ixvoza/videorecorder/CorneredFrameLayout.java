/*
 * Draws a viewfinder-style frame around its children: four L-shaped corner marks and a rectangle
 * stroke just outside the padded area, plus a recording label that is shown only while recording.
 * onLayout rebuilds the geometry, and dispatchDraw paints it before the children, so the children
 * appear on top. While recording, each draw picks a corner color that pulses between two resource
 * colors and posts an invalidate, which keeps the frame redrawing until recording stops.
 */
package com.ixvoza.videorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvono.android.videotest.R;

public class CorneredFrameLayout extends FrameLayout {

	protected Paint mCornerPaint;

	protected Paint mRecordingCornerPaint;
	protected int mRecordingColorStart;
	protected int mRecordingColorEnd;
	protected long mRecordingAnimationPeriod;
	protected long mRecordingAnimationHalfPeriod;
	protected long mRecordingStarted;
	protected TextView mRecordingDottedTextView;

	protected Paint mGapPaint;
	protected float mGapWidth;
	protected float mHalfGapWidth;
	
	protected float[] mCorners;  // coordinates of corner points
	protected float mCornerLength;
	protected RectF mFrameRect;
	protected boolean mRecording;
	
	public final Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
	protected static final int MESSAGE_UPDATE = 0x87647476; 
	
	public CorneredFrameLayout(Context context) {
		super(context);
		setPaint(context);
	}

	public CorneredFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaint(context);
	}

	public CorneredFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setPaint(context);
	}

	public final void setPaint(Context context) {
		mCornerPaint = new Paint();
		mCornerPaint.setColor(context.getResources().getColor(R.color.corner_stroke));
		mCornerPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.corner_stroke_width));
		mCornerPaint.setStyle(Style.STROKE);
		mCornerLength = 32f * context.getResources().getDisplayMetrics().density;  // 32 dp

		mRecordingCornerPaint = new Paint(mCornerPaint);
		mRecordingColorStart = context.getResources().getColor(R.color.corner_stroke_red_start);
		mRecordingColorEnd = context.getResources().getColor(R.color.corner_stroke_red_end);
		mRecordingAnimationPeriod = 2000 /* ms */;
		// The color ramps toward the end color over the first half of the period and back over the
		// second half.
		mRecordingAnimationHalfPeriod = mRecordingAnimationPeriod >> 1;

		mGapPaint = new Paint();
		mGapPaint.setColor(context.getResources().getColor(R.color.gap));
		mGapWidth = context.getResources().getDimension(R.dimen.gap_width);
		// The rectangle is widened by half the stroke width, so the stroke's inner edge lies on
		// the padded boundary.
		mHalfGapWidth = mGapWidth * 0.5f;
		mGapPaint.setStrokeWidth(mGapWidth);
		mGapPaint.setStyle(Style.STROKE);
		mFrameRect = new RectF();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mRecordingDottedTextView = (TextView)findViewById(R.id.recording_dotted_textview);
		updateViews();
	}

	public void setRecording(boolean isRecording) {
		mRecording = isRecording;
		// Drops any pending redraw; while recording, the next dispatchDraw posts a new one.
		removeCallbacks(mInvalidateRunnable);

		updateViews();
		invalidate();
	}

	protected void updateViews() {
		if (mRecordingDottedTextView != null)
			mRecordingDottedTextView.setVisibility(mRecording ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Bounds arrive in parent coordinates. Shifting them by l and t gives this
		// view's own drawing coordinates.
		createGeometries(0, 0, r - l, b - t);
	}

	protected void createGeometries(int l, int t, int r, int b) {
		// Eight segments of four floats each (x0, y0, x1, y1), two per corner, in the layout that
		// Canvas.drawLines expects.
		mCorners = new float[] {
				// top-left
				l, t, l + mCornerLength, t,
				l, t, l, t + mCornerLength,
				// top-right
				r - mCornerLength, t, r, t,
				r, t, r, t + mCornerLength,
				// bottom-left
				l, b - mCornerLength, l, b,
				l, b, l + mCornerLength, b,
				// bottom-right
				r - mCornerLength, b, r, b,
				r, b - mCornerLength, r, b };
		mFrameRect.set(getPaddingLeft() + l - mHalfGapWidth, getPaddingTop() + t - mHalfGapWidth,
				r - getPaddingRight() + mHalfGapWidth, b - getPaddingBottom() + mHalfGapWidth);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Paint paint;
		if (mRecording) {
			paint = mRecordingCornerPaint;
			updateRecordingCornerPaint();
		} else
			paint = mCornerPaint;
		// Corners and frame are drawn first, so the children painted by super appear on top.
		canvas.drawLines(mCorners, paint);
		canvas.drawRect(mFrameRect, mGapPaint);
		super.dispatchDraw(canvas);
	}

	protected void updateRecordingCornerPaint() {
		// Position within the cycle, e.g. dt 500 gives fraction 0.5 and dt 1500 gives (2000 -
		// 1500) / 1000 = 0.5, so the color goes start to end and back.
		long dt = (SystemClock.elapsedRealtime() - mRecordingStarted) % mRecordingAnimationPeriod;
		float fraction;
		if (dt < mRecordingAnimationHalfPeriod)
			fraction = (float)dt/(float)mRecordingAnimationHalfPeriod;
		else
			fraction = (float)(mRecordingAnimationPeriod - dt)/(float)mRecordingAnimationHalfPeriod;
		int newColor = evaluate(fraction, mRecordingColorStart, mRecordingColorEnd);
		mRecordingCornerPaint.setColor(newColor);
		
		// Posting schedules the next redraw after this draw, which forms a continuous animation
		// loop while recording.
		post(mInvalidateRunnable);
	}

	public void setRecordingText(CharSequence text, boolean warningFlag) {
		if (mRecordingDottedTextView != null) {
			mRecordingDottedTextView.setText(text);
			// Opaque red for warnings, opaque white otherwise.
			mRecordingDottedTextView.setTextColor(warningFlag ? 0xffff0000 : 0xffffffff);
		}
	}
	
	/**
	 * Interpolates each ARGB channel linearly; for example, fraction 0.5 between red values 255
	 * and 55 gives 255 + (int)(0.5 * -200) = 155. For fractions from 0 to 1 each channel stays
	 * within 0 to 255, so the shifted channels don't overlap.
	 */
	public int evaluate(float fraction, int startInt, int endInt) {
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        return ((startA + (int)(fraction * (endA - startA))) << 24) |
                ((startR + (int)(fraction * (endR - startR))) << 16) |
                ((startG + (int)(fraction * (endG - startG))) << 8) |
                (startB + (int)(fraction * (endB - startB)));
    }
}
