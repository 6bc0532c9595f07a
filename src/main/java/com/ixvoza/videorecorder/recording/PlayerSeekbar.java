/*
 * Draws two time labels produced by Utils.formatTime on a SeekBar: the current progress centred
 * inside the thumb, and the maximum near the right end. The max label is clipped so that only the
 * part right of the thumb shows. The text setters measure strings with their paints, the update
 * methods turn thumb bounds, padding and view size into cached coordinates, and onDraw only reads
 * those cached values. invalidate refreshes the thumb bounds, the progress text and both
 * positions, so the labels follow the thumb as it moves.
 */
package com.ixvoza.videorecorder.recording;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zalvono.android.videotest.R;
import com.ixvoza.videorecorder.Utils;

/**
 * This class provides SeekBar, which draws text - total duration + inner seekbar
 */
public class PlayerSeekbar extends SeekBar {

    private Paint mProgressPaint, mMaxPaint;
    private Rect mMeasuringRect;
    private Drawable mThumbDrawable;
    private String mProgressText;
    private int mProgressTextHeight;
    private int mProgressTextWidth;
    private int mProgressTextX;
    private int mProgressTextY;
    private Rect mThumbBounds;
    private int mLastPaddingTop, mLastPaddingRight, mLastPaddingLeft, mLastProgress;
    private String mMaxText;
    private int mMaxTextHeight;
    private int mMaxTextWidth;
    private int mMaxTextX;
    private int mMaxTextY;
    private Rect mClippingRect;
    private int mMaxTextPaddingRight;
    private int mMaxTextPaddingBottom;

    public PlayerSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMeasuringRect = new Rect();

        mProgressPaint = new Paint();
        mProgressPaint.setColor(context.getResources().getColor(R.color.seek_bar_inner_text));
        mProgressPaint.setTextSize(
                context.getResources().getDimensionPixelSize(R.dimen.seekbar_inner_text));

        mMaxPaint = new Paint();
        mMaxPaint.setColor(context.getResources().getColor(R.color.seek_bar_end_text));
        mMaxPaint.setTextSize(
                context.getResources().getDimensionPixelSize(R.dimen.seekbar_inner_text));

        mMaxTextPaddingRight = context.getResources().getDimensionPixelSize(R.dimen.seekbar_max_text_padding_right);
        mMaxTextPaddingBottom = context.getResources().getDimensionPixelSize(R.dimen.seekbar_max_text_padding_bottom);

        mClippingRect = new Rect();

        // When the superclass constructor sets progress or max, these overrides run with the
        // paints still null, so the text sizes come out as zero. Repeating the calls here measures
        // the texts with the real paints.
        setProgress(getProgress());
        setMax(getMax());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mMaxPaint != null && !TextUtils.isEmpty(mMaxText)) {
            canvas.save();
            if (mThumbDrawable != null) {
                // The clip starts at the thumb's right edge in view coordinates. For example,
                // padding left 10, thumb offset 5 and thumb right 100 give a left edge of 105.
                mClippingRect.set(mLastPaddingLeft - getThumbOffset() + mThumbBounds.right, mLastPaddingTop,
                        getWidth() + mLastPaddingLeft, getHeight() + mLastPaddingTop);
                canvas.clipRect(mClippingRect);
            }
            canvas.drawText(mMaxText, mMaxTextX, mMaxTextY, mMaxPaint);
            canvas.restore();
        }

        if (mThumbDrawable != null && mProgressPaint != null && ! TextUtils.isEmpty(mProgressText)) {
            canvas.save();
            // Thumb bounds are in track coordinates, so the canvas is shifted by the same padding
            // and thumb offset before the text is drawn.
            canvas.translate(mLastPaddingLeft - getThumbOffset(), mLastPaddingTop);
            canvas.drawText(mProgressText, mProgressTextX, mProgressTextY, mProgressPaint);
            canvas.restore();
        }
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        setProgressText(Utils.formatTime(progress));
        // Recording the value lets invalidate skip re-measuring the text when the progress has not
        // changed.
        mLastProgress = progress;
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        setMaxText(Utils.formatTime(max));
    }

    protected void setProgressText(String text) {
        mProgressText = text;
        if (text != null && mProgressPaint != null) {
            // Width uses the text's advance from measureText, while height uses the tight glyph
            // bounds from getTextBounds.
            mProgressTextWidth = Math.round(mProgressPaint.measureText(text));

            mProgressPaint.getTextBounds(text, 0, text.length(), mMeasuringRect);
            mProgressTextHeight = mMeasuringRect.height();
        } else {
            mProgressTextHeight = mProgressTextWidth = 0;
        }
        updateProgressTextPosition();
    }

    protected void setMaxText(String text) {
        mMaxText = text;
        if (text != null && mMaxPaint != null) {
            mMaxTextWidth = Math.round(mMaxPaint.measureText(text));

            mMaxPaint.getTextBounds(text, 0, text.length(), mMeasuringRect);
            mMaxTextHeight = mMeasuringRect.height();
        } else {
            mMaxTextHeight = mMaxTextWidth = 0;
        }
        updateMaxTextPosition();
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumbDrawable = thumb;
        updateProgressTextPosition();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mThumbDrawable != null)
            mThumbBounds = mThumbDrawable.getBounds();
        updatePadding();
        updateProgressTextPosition();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        updatePadding();
    }

    protected void updatePadding() {
        mLastPaddingRight = getPaddingRight();
        mLastPaddingLeft = getPaddingLeft();
        mLastPaddingTop = getPaddingTop();
    }

    protected void updateProgressTextPosition() {
        // Without a thumb, its bounds or a measured text, both coordinates are reset to 0, and
        // onDraw skips the progress text when there is no thumb.
        if (mThumbDrawable != null && mThumbBounds != null && mProgressTextWidth > 0
                && (mProgressTextHeight > 0)) {
            // Centers the text in the thumb. Example: left 40, thumb width 60, text width 30 gives
            // x 55. With top 0, thumb height 40 and text height 10, the baseline is (40 + 10) >> 1 = 25.
            mProgressTextX = mThumbBounds.left
                    + ((mThumbDrawable.getIntrinsicWidth() - mProgressTextWidth) >> 1);
            mProgressTextY = mThumbBounds.top
                    + ((mThumbDrawable.getIntrinsicHeight() + mProgressTextHeight) >> 1);
        } else
            mProgressTextX = mProgressTextY = 0;

        // A mMaxTextY of 0 is treated as not yet placed, so the max text gets positioned on the
        // next progress update.
        if (mMaxText != null && mMaxTextY == 0)
            updateMaxTextPosition();
    }

    protected void updateMaxTextPosition() {
        if (mMaxTextWidth > 0 && (mMaxTextHeight > 0)) {
            // Worked example: width 300, text width 40, padding right 10 and extra padding 6 give
            // x 244. Height 48, text height 12 and bottom padding 4 give y (60 >> 1) - 4 = 26.
            mMaxTextX = getWidth() - mMaxTextWidth - mLastPaddingRight - mMaxTextPaddingRight;
            mMaxTextY = ((getHeight() + mMaxTextHeight) >> 1) - mMaxTextPaddingBottom;
        } else
            mMaxTextX = mMaxTextY = 0;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mThumbDrawable != null)
            mThumbBounds = mThumbDrawable.getBounds();
        // The text is re-measured only when progress differs from the last value set through
        // setProgress.
        if (mLastProgress != getProgress())
            setProgressText(Utils.formatTime(getProgress()));
        updateProgressTextPosition();
        updateMaxTextPosition();
    }

}
