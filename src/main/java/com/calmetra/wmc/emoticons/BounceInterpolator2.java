/*
 * Bounce interpolator built from four upward parabolas, each 15 times the squared distance from
 * its vertex plus an offset, chosen by input range.
 */
package com.calmetra.wmc.emoticons;

import android.view.animation.Interpolator;

public class BounceInterpolator2 implements Interpolator
{
    private float bounceCurve(float t)
    {
        return t * t * 15f;
    }

    @Override
    public float getInterpolation(float input)
    {
        // The input is stretched by 1.1226 first, so input 1.0 lands in the last segment.
        input *= 1.1226f;

        if (input < 0.3535f)
        {
            return bounceCurve(input);
        }
        else if (input < 0.7408f)
        {
            return bounceCurve(input - 0.54719f) + 0.9f;
        }
        else if (input < 0.9644f)
        {
            return bounceCurve(input - 0.8526f) + 1.1f;
        }
        else
        {
            return bounceCurve(input - 1.0435f) + 0.95f;
        }
    }
}
