/*
 * Image view that reports a mostly vertical swipe, in either direction, to a SwipeListener. Once a
 * listener is set, DOWN records the start point and UP compares the displacement against
 * thresholds of 80 dp vertically and 200 dp horizontally. With no listener, every touch goes
 * straight to the standard ImageView handling.
 */
package com.calmetra.wmc.dialogs.share;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calmetra.wmc.utils.AppUtils;

public class SwipeImageView extends AppCompatImageView {

    private SwipeListener listener;
    private int verticalThreshold = 0;
    private int horizontalThreshold = 0;
    private float startX = 0;
    private float startY = 0;

    public SwipeImageView(Context context) {
        super(context);
    }

    public SwipeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The thresholds are converted from dp to pixels here because the conversion needs the
     * context. They stay 0 until then, but are only read once a listener is set.
     */
    public void setSwipeListener(SwipeListener listener){
        this.listener = listener;
        horizontalThreshold = (int) AppUtils.convertDpToPixel(getContext(),200);
        verticalThreshold = (int) AppUtils.convertDpToPixel(getContext(),80);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (listener == null) {
            return super.onTouchEvent(event);
        } else {
            float X = event.getX();
            float Y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = X;
                    startY = Y;
                    // Returning true from DOWN keeps this view receiving the rest of the gesture,
                    // including the UP that ends the swipe.
                    super.onTouchEvent(event);
                    return true;
                case MotionEvent.ACTION_UP:
                    float x = X - startX;
                    float y = Y - startY;
                    // For example, a lift 100 dp below the start and 30 dp to the side qualifies
                    // (100 > 80, 30 < 200, 100 > 30). Anything else falls through to the default
                    // handling.
                    if (Math.abs(y) > verticalThreshold && Math.abs(x) < horizontalThreshold && Math.abs(y) > Math.abs(x)){
                        if (listener != null) {
                            listener.onSwipeBottom();
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
