/*
 * A RelativeLayout that hands touch decisions to an optional listener. doIntercept lets the
 * listener take a gesture away from child views, and every event that reaches the layout itself is
 * forwarded to onMotionEvent. Without a listener, interception falls back to RelativeLayout and
 * the layout's own touch events go unhandled.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptableEventsRelativeLayout extends RelativeLayout {

    private MotionEventListener mMotionEventsListener;

    public InterceptableEventsRelativeLayout(Context context) {
        super(context);
    }

    public InterceptableEventsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableEventsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMotionEventsListener != null && mMotionEventsListener.doIntercept(ev)) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The listener's boolean result is ignored. With a listener set, every event counts as
        // handled, so claiming DOWN keeps the rest of the gesture coming here.
        boolean eventHandled = false;
        if (mMotionEventsListener != null) {
            mMotionEventsListener.onMotionEvent(ev);
            eventHandled = true;
        }
        return eventHandled;
    }

    public void setMotionEventsListener(MotionEventListener motionEventsListener) {
        mMotionEventsListener = motionEventsListener;
    }

    public interface MotionEventListener {

        boolean onMotionEvent(MotionEvent ev);

        boolean doIntercept(MotionEvent ev);
    }
}
