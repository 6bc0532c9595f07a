/*
 * RelativeLayout whose children are all drawn inside a fixed circle. Each constructor builds the
 * circle path once from constant dip values converted to pixels for the screen density, and
 * dispatchDraw clips the canvas to that path before the children are drawn. The circle does not
 * follow the view's own size.
 */
package com.ixvoza.callplus.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class CircleRelativeLayout extends RelativeLayout
{
    /**
     * Pixel coordinates relative to this view, built once per instance and never rebuilt on
     * resize.
     */
    private Path circlePath;

    public CircleRelativeLayout(Context context)
    {
        super(context);
        initCirclePath(context);
    }

    public CircleRelativeLayout(Context context , AttributeSet attrs)
    {
        super(context , attrs);
        initCirclePath(context);
    }

    public CircleRelativeLayout(Context context , AttributeSet attrs , int defStyleAttr)
    {
        super(context , attrs , defStyleAttr);
        initCirclePath(context);
    }

    public CircleRelativeLayout(Context context , AttributeSet attrs , int defStyleAttr, int defStyleRes)
    {
        super(context , attrs , defStyleAttr , defStyleRes);
        initCirclePath(context);
    }

    /**
     * Initialize the path of the circle
     */
    private void initCirclePath(Context context)
    {
        circlePath = new Path();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Calculate the center of the circle relatively to its parent
        float centerX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, dm);
        float centerY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 210 , dm);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, dm);
        // Clip the view in a circle
        circlePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The clip stays in effect for the rest of this draw pass, so every child drawn by super
        // lands inside the circle.
        if (canvas != null)
        {
            // Clip the drawing area
            canvas.clipPath(circlePath);
        }
        // Continue the normal drawing
        super.dispatchDraw(canvas);
    }
}
