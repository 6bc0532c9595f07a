/*
 * Draws the image view's drawable with rounded corners when rounding is enabled, and otherwise
 * draws it the normal way. onDraw turns the current drawable into a bitmap, then roundCorners
 * fills a path with that bitmap through a shader. Each corner of the path is either an arc or a
 * square step, chosen by flags that come from XML attributes or setters. A separate static helper
 * crops any bitmap to a centered square with a circular mask, or with a mask whose bottom-right
 * corner is square.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.calmetra.wmc.R;

public class RoundedImageView extends AppCompatImageView {

    /**
     * A value of -1 means no radius was set; roundCorners then uses half of the view's shorter
     * side, so a 200x120 view gets 60.
     */
    private float mRadius = -1;

    private boolean mRoundedEnabled;
    private boolean mRoundedTopLeftEnabled = true;
    private boolean mRoundedTopRightEnabled = true;
    private boolean mRoundedBottomLeftEnabled = true;
    private boolean mRoundedBottomRightEnabled = true;

    private Paint mPaint;
    private Path mPath;

    public RoundedImageView(Context context) {
        super(context);
        // Without this, a view that draws nothing by default could skip onDraw, and no rounding
        // would happen.
        setWillNotDraw(false);
        mPaint = new Paint();
        mPath = new Path();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPath = new Path();
        readCustomAttrs(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPath = new Path();
        readCustomAttrs(context, attrs);
    }


    /**
     * These defaults match the field defaults, except that rounding is off unless the rounded
     * attribute sets it; the typed array is recycled only after every value has been read.
     */
    private void readCustomAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);

        mRoundedEnabled = typedArray.getBoolean(R.styleable.RoundedImageView_rounded, false);
        mRadius = typedArray.getDimension(R.styleable.RoundedImageView_cornerRadius, -1);
        mRoundedTopLeftEnabled = typedArray.getBoolean(R.styleable.RoundedImageView_topLeftRounded, true);
        mRoundedTopRightEnabled = typedArray.getBoolean(R.styleable.RoundedImageView_topRightRounded, true);
        mRoundedBottomLeftEnabled = typedArray.getBoolean(R.styleable.RoundedImageView_bottomLeftRounded, true);
        mRoundedBottomRightEnabled = typedArray.getBoolean(R.styleable.RoundedImageView_bottomRightRounded, true);
        typedArray.recycle();

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mRoundedEnabled) {
            Drawable drawable = getDrawable();

            // With no drawable or a zero-size view, the frame draws nothing at all rather than
            // falling back to the default drawing.
            if (drawable == null) {
                return;
            }

            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }

            Bitmap b = drawableToBitmap(drawable);
            // No bitmap can be produced here, for example when a non-bitmap drawable could not be
            // rendered, so the default drawing is used instead.
            if (b == null) {
                super.onDraw(canvas);
            } else {
                roundCorners(canvas, b);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    public void roundCorners(Canvas canvas, Bitmap bitmap) {
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        float bitmapCenterX = bitmap.getWidth() / 2f;
        float bitmapCenterY = bitmap.getHeight() / 2f;
        float imageCenterX = getWidth() / 2f;
        float imageCenterY = getHeight() / 2f;
        // The larger ratio makes the bitmap cover the view in both directions (center-crop); a
        // 100x50 bitmap in a 200x200 view gets scale max(2, 4) = 4, so it becomes 400x200.
        float scale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        // The division is on ints, so an odd shorter side of 101 gives a radius of 50.
        float radius = mRadius != -1 ? mRadius : Math.min(getWidth(), getHeight()) / 2;
        float diameter = radius * 2;

        // The translate below moves the canvas, and restore at the end undoes it for the rest of
        // the drawing.
        canvas.save();
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;

        if (getScaleType() != ScaleType.CENTER) {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            bitmapShader.setLocalMatrix(matrix);
            // Trace with the 100x50 bitmap at scale 4: the translate is (-100, 0), and the path
            // spans x from 100 to 300 and y from 0 to 200, which is exactly the view's 0..200 area
            // after translation.
            canvas.translate(imageCenterX - (bitmapCenterX * scale), imageCenterY - (bitmapCenterY * scale));
            left = (bitmapCenterX * scale) - imageCenterX;
            top = (bitmapCenterY * scale) - imageCenterY;
            right = imageCenterX + (bitmapCenterX * scale);
            bottom = (bitmapCenterY * scale) + imageCenterY;
        } else {
            // With CENTER the bitmap is drawn unscaled and centered, so the corners sit on the
            // bitmap's own edges; these can lie outside the view when the bitmap is larger than
            // it.
            canvas.translate(imageCenterX - bitmapCenterX, imageCenterY - bitmapCenterY);
            right = bitmap.getWidth();
            bottom = bitmap.getHeight();
        }
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(bitmapShader);

        mPath.reset();
        // The path runs clockwise from just after the top-left corner. A rounded corner is a
        // 90-degree arc inside a diameter-sized square, and a square corner is two lines through
        // the sharp point.
        mPath.setLastPoint(left + radius, top);
        mPath.lineTo(right - radius, top);
        if (mRoundedTopRightEnabled) {
            mPath.arcTo(new RectF(right - diameter, top, right, top + diameter), 270, 90);
        } else {
            mPath.lineTo(right, top);
            mPath.lineTo(right, top + radius);
        }
        mPath.lineTo(right, bottom - radius);
        if (mRoundedBottomRightEnabled) {
            mPath.arcTo(new RectF(right - diameter, bottom - diameter, right, bottom), 0, 90);
        } else {
            mPath.lineTo(right, bottom);
            mPath.lineTo(right - radius, bottom);
        }
        mPath.lineTo(left + radius, bottom);
        if (mRoundedBottomLeftEnabled) {
            mPath.arcTo(new RectF(left, bottom - diameter, left + diameter, bottom), 90, 90);
        } else {
            mPath.lineTo(left, bottom);
            mPath.lineTo(left, bottom - radius);
        }
        mPath.lineTo(left, top + radius);
        if (mRoundedTopLeftEnabled) {
            mPath.arcTo(new RectF(left, top, left + diameter, top + diameter), 180, 90);
        } else {
            mPath.lineTo(left, top);
            mPath.lineTo(left + radius, top);
        }

        // The paint fills with the shader, so bitmap pixels show only inside the path.
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    /**
     * Like the other setters below, this only stores the value; the change appears at the next
     * draw, which the setter does not request.
     */
    public void setRoundedEnabled(boolean roundedEnabled) {
        this.mRoundedEnabled = roundedEnabled;
    }

    public void roundedTopLeftEnabled(boolean enabled) {
        this.mRoundedTopLeftEnabled = enabled;
    }

    public void roundedTopRightEnabled(boolean enabled) {
        this.mRoundedTopRightEnabled = enabled;
    }

    public void roundedBottomLeftEnabled(boolean enabled) {
        this.mRoundedBottomLeftEnabled = enabled;
    }

    public void roundedBottomRightEnabled(boolean enabled) {
        this.mRoundedBottomRightEnabled = enabled;
    }

    public void setRadius(float radius) {
        this.mRadius = radius;
    }

    public boolean isRoundedEnabled() {
        return mRoundedEnabled;
    }

    /**
     * Convert an bitmap into a round bitmap.
     *
     * @param bitmap     The bitmap
     * @param onlyRounds If true creates a full round bitmap, otherwise creates a round bitmap with
     *                   a square bottom-right corner.
     */
    public static Bitmap convertToRoundedBitmap(Bitmap bitmap, boolean onlyRounds) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        int squareWidth = Math.min(width, height);
        float radius = squareWidth / 2.0f;
        // The result is a square of the shorter side, so a 300x200 input gives 200x200.
        Bitmap result = Bitmap.createBitmap(squareWidth, squareWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint.setColor(0xff424242);
        // The circle, plus the optional rectangle, forms the mask; its gray color is replaced by
        // the bitmap's pixels.
        canvas.drawCircle(radius, radius, radius, paint);
        if (!onlyRounds) {
            // The rectangle starts at the center and reaches past the square's edge, so it fills
            // the bottom-right quarter and makes only that corner square.
            canvas.drawRect(new RectF(radius, radius, width, height), paint);
        }
        // SRC_IN keeps the bitmap's pixels only where the mask was drawn and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source is the centered square of the input; for 300x200 the center is (150, 100)
        // with radius 100, giving the rectangle 50..250 by 0..200.
        canvas.drawBitmap(bitmap, new Rect((int) (centerX - radius), (int) (centerY -
                radius), (int) (centerX + radius), (int) (centerY + radius)), new RectF(0.0f, 0.0f,
                squareWidth, squareWidth), paint);
        return result;
    }

    /**
     * Converts a Drawable type object to a Bitmap object.
     *
     * @param drawable The input drawable.
     * @return The resultant Bitmap object.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables with no intrinsic size report -1; that is clamped to 1, which then means
            // the view's own width or height is used.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            if (width == 1) {
                width = Math.max(getWidth(), width);
            }
            if (height == 1) {
                height = Math.max(getHeight(), height);
            }
            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (Exception | OutOfMemoryError e) {
                bitmap = null;
            }

        }
        return bitmap;
    }

}
