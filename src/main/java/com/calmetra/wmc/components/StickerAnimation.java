/*
 * Flips a view up into place by rotating it about the X axis from minus 90 degrees to zero while
 * its Z offset moves from minus 30 dp to zero. The pivot is set once in initialize and then used
 * by every frame of applyTransformation.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.calmetra.wmc.utils.CallPlusUtils;

public class StickerAnimation extends Animation {
    private double mAngle = 90;
    private float mCenterX;
    private float mCenterY;
    private float mTranslateZ;
    private Camera mCamera;

    public StickerAnimation(Context context) {
        this.setDuration(1000);
        this.setFillAfter(false);
        this.setInterpolator(new AccelerateDecelerateInterpolator());

        mTranslateZ = CallPlusUtils.convertDpToPixel(context, 30);
    }

    /**
     * Repeats the single-run setup but also sets how many extra times the animation runs.
     */
    public StickerAnimation(Context context, int repeat) {
        this.setRepeatCount(repeat);

        this.setDuration(1000);
        this.setFillAfter(false);
        this.setInterpolator(new AccelerateDecelerateInterpolator());

        mTranslateZ = CallPlusUtils.convertDpToPixel(context, 30);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        this.mCamera = new Camera();
        // Integer division sets the pivot, so a 101 by 100 view pivots at (50, 60), three fifths
        // of the way down.
        this.mCenterX = width / 2;
        this.mCenterY = height * 3 / 5;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float angle = (float) (mAngle * (interpolatedTime - 1));
        Matrix matrix = transformation.getMatrix();

        // Saving and restoring around each frame keeps rotations and translations from adding up
        // across frames.
        mCamera.save();
        mCamera.translate(0, 0, mTranslateZ * (interpolatedTime - 1));
        mCamera.rotateX(angle);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // Moving the pivot to the origin before the camera transform and back after it makes the
        // flip turn about (mCenterX, mCenterY).
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
