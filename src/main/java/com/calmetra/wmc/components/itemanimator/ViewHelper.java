package com.calmetra.wmc.components.itemanimator;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Class that offers multiple operational helper methods to be used with views during custom animations.
 */
public final class ViewHelper
{
    /**
     * Removes all animations and effects created on the given view.
     *
     * @param view the view
     */
    public static void clear(View view)
    {
        ViewCompat.setAlpha(view, 1);
        ViewCompat.setScaleY(view, 1);
        ViewCompat.setScaleX(view, 1);
        ViewCompat.setTranslationY(view, 0);
        ViewCompat.setTranslationX(view, 0);
        ViewCompat.setRotation(view, 0);
        ViewCompat.setRotationY(view, 0);
        ViewCompat.setRotationX(view, 0);
        // The pivot goes back to the centre of the measured size. Integer division applies, so a
        // height of 101 gives 50.
        view.setPivotY(view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        // Resets the interpolator on the view's shared animator, so the next animation uses the
        // default.
        ViewCompat.animate(view).setInterpolator(null);
    }
}
