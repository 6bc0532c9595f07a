package com.ixvoza.glympseextension.fullscreenglympse;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Responsible and knowing the top and left positions of the view that it attaches to, used to slide up and down/reveal the view depending on
 * if its "shown" state doesn't match the shown state we've set programatically.
 */
class SlideDownBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private static final String TAG = SlideDownBehavior.class.getSimpleName();
    private WeakReference<V> viewRef;
    private boolean firstLayout = true;
    private int top = 0, left = 0, height = 0, width = 0, shownState = 0;

    void show() {
        if (viewRef != null && viewRef.get() != null && !isShown()) {
            View v = viewRef.get();
            // Slides to y 0. Before the first layout, viewRef is null and nothing happens.
            v.animate().y(0).start();
            shownState = 1;
        }
    }

    void hide() {
        if (viewRef != null && viewRef.get() != null && isShown()) {
            View v = viewRef.get();
            // Moves up by the view's own height, so it sits just out of view.
            v.animate().y(-height).start();
            shownState = 0;
        }
    }

    boolean isShown() {
        return shownState == 1;
    }

    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        if (viewRef == null) {
            // Only the first child seen is kept, and only weakly, so the view can still be
            // collected.
            viewRef = new WeakReference<>(child);
        }
        // Sizes are refreshed on each layout, so hide uses the latest height.
        top = child.getTop();
        left = child.getLeft();
        height = child.getHeight();
        width = child.getWidth();
        if (firstLayout && height != 0) {
            //Hide the view immediately, it doesn't happen by default. Set firstlayout to false, so
            //that we only do this the first time. 0 height means no real layout yet.
            child.setTranslationY(-height);
            child.setVisibility(View.VISIBLE);
            firstLayout = false;
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
