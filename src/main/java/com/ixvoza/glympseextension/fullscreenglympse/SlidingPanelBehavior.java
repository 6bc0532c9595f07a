/*
 * Attaches to a CoordinatorLayout child and makes it a panel that hides above its own top edge and
 * slides down to show. The first layout with a nonzero height moves the child up by that height
 * and makes it visible, so it starts out hidden. show() and hide() animate the y position to 0 or
 * to minus the height and keep the expanded flag in step. A tap outside the child hides the panel.
 * While the panel is expanded, touches on it go to a gesture detector, and an upward fling hides
 * it.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

class SlidingPanelBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private final static String TAG = SlidingPanelBehavior.class.getSimpleName();

    /**
     * Updated on every layout pass. hide() uses height as the distance to slide up.
     */
    private int top = 0, left = 0, height = 0, width = 0;
    private boolean expanded = false;
    private GestureDetector detector;
    /**
     * Makes sure the panel is moved off-screen only once, and only after it has a measured height.
     */
    private boolean firstLayout = true;
    /**
     * Holds the child weakly and is set on the first layout only. show and hide do nothing until
     * then, or once the view has been collected.
     */
    private WeakReference<V> avatarRef;

    SlidingPanelBehavior(Context context) {
        detector = new GestureDetector(context, new FlingListener());
    }

    void show() {
        // The isExpanded check means repeated calls don't restart the animation.
        if (avatarRef != null && avatarRef.get() != null && !isExpanded()) {
            avatarRef.get().animate().y(0).start();
            expanded = true;
        }
    }

    void hide() {
        if (avatarRef != null && avatarRef.get() != null && isExpanded()) {
            avatarRef.get().animate().y(-height).start();
            expanded = false;
        }
    }


    boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        // The hit rectangle is built from the child's layout position and size.
        Rect hitRect = new Rect(child.getLeft(), child.getTop(), child.getLeft() + child.getWidth(), child.getTop() + child.getHeight());
        if (!hitRect.contains((int) ev.getX(), (int) ev.getY())) {
            hide();
            return false;
        }
        // Inside the panel, touches are taken over only while it is expanded. This routes them to
        // onTouchEvent and the fling detector.
        return expanded;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        if (avatarRef == null) {
            avatarRef = new WeakReference<>(child);
        }

        top = child.getTop();
        left = child.getLeft();
        height = child.getHeight();
        width = child.getWidth();
        // A height of zero means the child is not measured yet, so the first real layout is waited
        // for.
        if (firstLayout && height != 0) {
            child.setTranslationY(-height);
            child.setVisibility(View.VISIBLE);
            firstLayout = false;
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown lets the detector keep receiving the gesture so it can report
         * a fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A negative vertical velocity is an upward fling and hides the panel. Downward flings
            // are consumed without any effect.
            if (velocityY < 0) hide();
            return true;
        }


    }

}
