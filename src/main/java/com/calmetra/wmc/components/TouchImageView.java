package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view the user can zoom with two fingers (1x to 4x) and move while zoomed.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final PointF mLast = new PointF();
    private float mScale = MIN_SCALE;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
                factor = newScale / mScale;
                mScale = newScale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * @return true while the picture is shown larger than its fitted size
     */
    public boolean isZoomed() {
        return mScale > MIN_SCALE;
    }

    /**
     * Back to the fitted picture.
     */
    public void resetZoom() {
        mScale = MIN_SCALE;
        mMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
        invalidate();
    }

    private void applyMatrix() {
        if (mScale <= MIN_SCALE) {
            resetZoom();
            return;
        }
        if (getScaleType() != ScaleType.MATRIX) {
            Matrix fitted = new Matrix(getImageMatrix());
            fitted.postConcat(mMatrix);
            mMatrix.set(fitted);
            setScaleType(ScaleType.MATRIX);
        }
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isZoomed() && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    setImageMatrix(mMatrix);
                }
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLast.set(event.getX(remaining), event.getY(remaining));
                break;
            default:
                break;
        }
        getParent().requestDisallowInterceptTouchEvent(isZoomed());
        return true;
    }
}
