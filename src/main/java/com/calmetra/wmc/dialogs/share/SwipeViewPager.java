/*
 * ViewPager that watches touches in onInterceptTouchEvent for the same vertical swipe as
 * SwipeImageView, with the same dp thresholds. On a qualifying UP it calls the listener and
 * returns true, so the event is taken from the children. Otherwise interception is left to
 * ViewPager, which keeps handling horizontal page swipes.
 */
package com.calmetra.wmc.dialogs.share;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calmetra.wmc.utils.AppUtils;

public class SwipeViewPager extends ViewPager {

    private SwipeListener listener;
    private int verticalThreshold = 0;
    private int horizontalThreshold = 0;
    private float startX = 0;
    private float startY = 0;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The thresholds are converted to pixels here because the conversion needs the context.
     */
    public void setSwipeListener(SwipeListener listener){
        this.listener = listener;
        horizontalThreshold = (int) AppUtils.convertDpToPixel(getContext(),200);
        verticalThreshold = (int) AppUtils.convertDpToPixel(getContext(),80);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (listener == null) {
            return super.onInterceptTouchEvent(event);
        } else {
            float X = event.getX();
            float Y = event.getY();
            switch (event.getAction()) {
                // DOWN only records the start point and then breaks to the super call, so the
                // pager's own drag tracking still sees it.
                case MotionEvent.ACTION_DOWN:
                    startX = X;
                    startY = Y;
                    break;
                case MotionEvent.ACTION_UP:
                    float x = X - startX;
                    float y = Y - startY;
                    // Vertical travel must exceed 80 dp, horizontal travel must stay under 200 dp,
                    // and vertical must be larger than horizontal.
                    if (Math.abs(y) > verticalThreshold && Math.abs(x) < horizontalThreshold && Math.abs(y) > Math.abs(x)){
                        if (listener != null) {
                            listener.onSwipeBottom();
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
