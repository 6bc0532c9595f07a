/*
 * Maps animation progress to a bouncing curve built from four parabola segments, each some
 * constant offset above a squared, shifted input.
 */
package com.calmetra.wmc.emoticons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class CustomBounceInterpolator implements Interpolator
{

    public CustomBounceInterpolator()
    {
    }

    public CustomBounceInterpolator(Context context, AttributeSet attrs)
    {
    }

    private float bounce(float t)
    {
        return t * t * 15.0f;
    }

    @Override
    public float getInterpolation(float t)
    {
        // The input is stretched first; for t 0.2 it becomes about 0.2245, which falls in the
        // first segment and gives about 0.756.
        t *= 1.1226f;
        if (t < 0.3535f)
            return bounce(t);
        else if (t < 0.7408f)
            return bounce(t - 0.54719f) + 0.9f;
        else if (t < 0.9644f)
            return bounce(t - 0.8526f) + 1.1f;
        else
            return bounce(t - 1.0435f) + 0.95f;
    }
}
