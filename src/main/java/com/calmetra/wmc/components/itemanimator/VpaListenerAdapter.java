package com.calmetra.wmc.components.itemanimator;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

/**
 * View property animation listener with empty bodies, so users override only what they need.
 */
public class VpaListenerAdapter implements ViewPropertyAnimatorListener {

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
