/*
 * Draws its children only inside a circle and paints everything outside that circle black. The
 * center and radius come from styled attributes, with defaults of 180, 210 and 150. They are read
 * as plain ints in dp and converted to pixels once, at construction. dispatchDraw applies the clip
 * before the children draw.
 */
package com.ixvoza.callplus.smartcover;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.ixvoza.callplus.R;

public class CircleRelativeLayout extends RelativeLayout {

    /**
     * The circle in pixels, built once in init; it is not rebuilt when the view is resized.
     */
    private Path clipPath;

    public CircleRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CircleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleRelativeLayout);
        init(context, attributes);
    }

    public CircleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleRelativeLayout, defStyleAttr, 0);
        init(context, attributes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CircleRelativeLayout, defStyleAttr, defStyleRes);
        init(context, attributes);
    }

    /**
     * attributes is null only for the code-only constructor; when it is not null, init recycles
     * it, so callers must not use it afterwards.
     */
    private void init(Context context, TypedArray attributes) {

        clipPath = new Path();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int centerX, centerY, radius;

        if (attributes != null) {
            // These values are treated as dp, so a centerX of 180 on a density 2.0 screen becomes
            // 360 px.
            centerX = attributes.getInt(R.styleable.CircleRelativeLayout_centerX, 180);
            centerY = attributes.getInt(R.styleable.CircleRelativeLayout_centerY, 210);
            radius = attributes.getInt(R.styleable.CircleRelativeLayout_radius, 150);
            attributes.recycle();
        } else {
            centerX = 180;
            centerY = 210;
            radius = 150;
        }

        clipPath.addCircle(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, centerX, metrics),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, centerY, metrics),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, metrics),
                Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        clipCircle(canvas);
        super.dispatchDraw(canvas);
    }

    private void clipCircle(Canvas canvas) {
        if (canvas != null) {
            // XOR with the full view clip leaves the area outside the circle, which drawColor
            // fills black. UNION then restores the full area, and INTERSECT narrows the clip to
            // the circle, so the children draw only inside it.
            canvas.clipPath(clipPath, Region.Op.XOR);
            canvas.drawColor(getResources().getColor(android.R.color.black));
            canvas.clipPath(clipPath, Region.Op.UNION);
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        }
    }
}
