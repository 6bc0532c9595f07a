package com.calmetra.wmc.components;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.ixvoza.common_library.messageplus.Logger;

/**
 * Blurred rectangle drawable with our own radius and border size
 */
public class BlurredRectangleDrawable extends Drawable {

    /**
     * Logger tag constant representing BlurredRectangleDrawable class object
     */
    private static final String LOG_TAG = "BlurredRectangleDrawable";

    /**
     * Border size
     */
    private int mStrokeWidth;
    /**
     * Blur zone amount
     */
    private int mBlurRadius;
    /**
     * Corner rounding radius size
     */
    private int mCornerRadius;
    /**
     * Drawing color
     */
    private int mColor;

    /**
     * Drawable constructor, used to set all the inherent properties for the drawing
     *
     * @param borderSize   drawing border size
     * @param blurRadius   blur zone size
     * @param cornerRadius corner rounding radius
     * @param color        color used to draw all the above
     */
    public BlurredRectangleDrawable(int borderSize, int blurRadius, int cornerRadius, int color) {
        // borderSize is used both as the stroke width and as the inset from the bounds.
        mStrokeWidth = borderSize;
        mBlurRadius = blurRadius;
        mCornerRadius = cornerRadius;
        mColor = color;
    }

    /**
     * A stroke is centred on its path, so only half its width falls outside the rectangle.
     * Insetting by the full width keeps it inside the bounds. Example: width 4 and bounds 0..100
     * give a rect of 4..96, and the left stroke covers 2..6.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        // Create Paint object for drawing brush
        Paint paint = new Paint();

        // Set corresponding properties
        try {
            // If the blur filter is rejected, the error is logged and the border is drawn
            // unblurred.
            paint.setMaskFilter(new BlurMaskFilter(mBlurRadius, BlurMaskFilter.Blur.NORMAL));
        } catch (IllegalArgumentException e) {
            Logger.error(LOG_TAG, "Unable setMaskFilter");
        }

        // Set Paint color
        paint.setColor(mColor);
        // Set Paint in stroke mode
        paint.setStyle(Paint.Style.STROKE);
        // Set Stroke size
        paint.setStrokeWidth(mStrokeWidth);
        // Set the Paint to be drawn with antialiasing
        paint.setAntiAlias(true);

        // Set a zone based on the strokeWidth
        int outerRectOffset = mStrokeWidth;
        // Get the current size of the canvas
        Rect rect = getBounds();
        // Create a RectF using the rect dimensions always taking into account the width
        RectF drawRect = new RectF(rect.left + outerRectOffset,
                rect.top + outerRectOffset,
                rect.right - outerRectOffset,
                rect.bottom - outerRectOffset);
        // Draw the rounded rectangle on canvas
        canvas.drawRoundRect(drawRect, mCornerRadius, mCornerRadius, paint);
    }

    /**
     * Ignored, so only the alpha in mColor takes effect.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    /**
     * Ignored, so colour filters have no effect on this drawable.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

}
