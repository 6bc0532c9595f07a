package com.calmetra.wmc.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws a "progress circle" over a background color.
 * The progress drawing is clock oriented rotated of 90 degrees.
 * 
 * The rotation is applied when the current progress is not 0
 * and differs from the start progress.
 */
public class CircleProgressDrawable extends Drawable {

	private static final String TAG = "CircleProgressDrawable";

	/**
	 * Stroke width (progress line + background line)
	 */
	private int mStrokeWidth;

	/**
	 * Progress color
	 */
	private int mProgressColor;

	/**
	 * Background color
	 */
	private int mColor;

	/**
	 * Current progress for the paint
	 */
	private float mCurrentProgress;

	/**
	 * Progress base for the paint
	 */
	private float mStartProgress;

	/**
	 * Paint used to fill the circle
	 */
	private Paint mPaint;

	/**
	 * Outer rect frame to draw the circle part
	 */
	private RectF mRectF;

	/**
	 * Whether the circle starts at the top (rotated by -90 degrees)
	 */
	private boolean mRotate = true;

	public CircleProgressDrawable(int strokeWidth, int progressColor, int color) {
		mCurrentProgress = 0;
		mStartProgress = 0;
		// Progress values are percentages from 0 to 100, converted to degrees in draw().
		this.mStrokeWidth = strokeWidth;
		this.mProgressColor = progressColor;
		this.mColor = color;
		this.mPaint = new Paint();
		this.mRectF = new RectF();
	}

	/**
	 * @return the mStrokeWidth
	 */
	public void setRotate(boolean rotate) {
		mRotate = rotate;
	}

	public int getStrokeWidth() {
		return mStrokeWidth;
	}

	/**
	 * @param strokeWidth the stroke width to set
	 */
	public void setStrokeWidth(int strokeWidth) {
		this.mStrokeWidth = strokeWidth;
	}

	public int getProgressColor() {
		return mProgressColor;
	}

	public void setProgressColor(int progressColor) {
		this.mProgressColor = progressColor;
	}

	/**
	 * @return the color
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * @param mColor the color to set
	 */
	public void setColor(int mColor) {
		this.mColor = mColor;
	}

	public float getCurrentProgress() {
		return mCurrentProgress;
	}

	public void setCurrentProgress(float mCurrentProgress) {
		this.mCurrentProgress = mCurrentProgress;
	}

	public float getStartProgress() {
		return mStartProgress;
	}

	public void setStartProgress(float mStartProgress) {
		this.mStartProgress = mStartProgress;
	}

	@Override
	public void setAlpha(int i) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void draw(Canvas canvas) {

		mPaint.setColor(mColor);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true);

		mPaint.setStyle(Paint.Style.STROKE);

		// Set the boundaries of the shape 
		int offset = mStrokeWidth;
		// Coordinates are taken from 0,0 using only the bounds width and height. For example,
		// width 100 with stroke 5 gives 5..95.
		mRectF.set(offset,
				offset,
				getBounds().width() - offset,
				getBounds().height() - offset);

		// Circle drawing with additional rotation angle if needed.
		if(mCurrentProgress != 0 && mCurrentProgress != mStartProgress) {
			// Rotates the canvas of -90 for clock-like shape
			// and to have the arc going clockwise
			canvas.save();
			if (mRotate) {
				canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
			}

			// Calculate the angle in 360 range
			int startAngle = (int)((mCurrentProgress * 360) / 100);
			int startProgress = (int)((mStartProgress * 360) / 100);

			// Draw the progress delta
			mPaint.setColor(mProgressColor); 
			// The progress arc sweeps from the start angle to the current angle. For example,
			// start 25 and current 75 draw from 90 with a sweep of 180.
			canvas.drawArc(mRectF, startProgress,startAngle - startProgress, false, mPaint);

			// Draw the second part of the circle with the remaining angle
			mPaint.setColor(mColor); 
			// The rest of the circle, from the current angle to 360, is drawn in the background
			// color. For example, current 75 gives 270 with a sweep of 90.
			if(startAngle < 360) {
				canvas.drawArc(mRectF, startAngle, 360 - startAngle, false, mPaint);
			}

			// This closes the gap from 0 up to the start angle, so the three arcs together form a
			// full circle.
			if (startProgress > 0) {
				canvas.drawArc(mRectF, 0, startProgress, false, mPaint);
			}
			canvas.restore();
		} else {
			// Draw a complete circle
			canvas.drawArc(mRectF, 0, 360, false, mPaint);
		}
	}
}
