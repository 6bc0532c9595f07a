/*
 * Lets a card be dragged sideways and then either thrown off screen or snapped back.
 * dispatchTouchEvent records the down point and moves and fades the card once a drag leaves the
 * touch slop. On release it chooses dismiss or reset from the drag distance and the fling
 * velocity. The slop and fling limits come from the view configuration in onFinishInflate, and a
 * SwipeCallback set with setCallback can be told of a swipe or a restore.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class SwipableCardView extends CardView {

    private static final String TAG = SwipableCardView.class.getName();

    private int translationOffset;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Squared slop, so the slop check can compare squared distances without taking a square root.
     */
    private int touchSlopSquared;
    private int touchSlop;
    private int downX;
    private int downY;
    private SwipeCallback callback;

    public SwipableCardView(Context context) {
        super(context);
    }

    public SwipableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipableCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The slop and fling limits are set only here, so a card built in code rather than
        // inflated keeps them at zero.
        super.onFinishInflate();

        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        final int slop = vc.getScaledTouchSlop();

        touchSlopSquared = slop * slop;
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;

        // Raw screen coordinates, so the card's own translation during a drag does not shift the
        // measured positions.
        final int eventX = (int) ev.getRawX();
        final int eventY = (int) ev.getRawY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = eventX;
                downY = eventY;

                // Each gesture gets a fresh tracker; any tracker left from an unfinished gesture
                // is recycled first.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Releases that stay inside the slop circle fall through to the superclass, so
                // taps still reach the card's children.
                if (!isWithinTouchSlop(eventX, downX, eventY, downY) && velocityTracker != null) {
                    boolean dismiss = false;
                    boolean dismissRight = false;

                    int deltaX = eventX - downX;

                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);

                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);

                    // Distance is checked before speed: with width 400, a release at deltaX -250
                    // dismisses to the left whatever the velocity.
                    if (Math.abs(deltaX) > getWidth()/2 && swiping) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                            && absVelocityY < absVelocityX && swiping) {
                        // A fling counts only when it points the way the card was dragged: a card
                        // at deltaX 60 flung left at -900 px/s snaps back.
                        boolean dismissDirection = velocityX < 0;
                        boolean cardDirection = deltaX < 0;
                        dismiss = dismissDirection == cardDirection;
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }

                    if (dismiss) {
                        animateSwipeOut(dismissRight);
                    } else {
                        resetPosition();
                    }

                    // A handled release returns false and clears the tracker, the down point and
                    // the swiping flag for the next gesture.
                    result = false;

                    velocityTracker.recycle();
                    velocityTracker = null;

                    downX = 0;
                    downY = 0;

                    swiping = false;

                    return result;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (!isWithinTouchSlop(eventX, downX, eventY, downY) && velocityTracker != null) {
                    // Once the drag is outside the slop, the parent may no longer take the
                    // gesture, and the move is consumed here instead of reaching the children.
                    getParent().requestDisallowInterceptTouchEvent(true);

                    velocityTracker.addMovement(ev);

                    int deltaX = eventX - downX;
                    int absDeltaX = Math.abs(deltaX);

                    if (absDeltaX > touchSlop) {
                        swiping = true;

                        // Subtracting the slop makes the card start moving from zero at the slop
                        // edge: with slop 8 and deltaX 100 it sits at 92, and with width 400 its
                        // alpha is 0.75.
                        translationOffset = deltaX > 0 ? touchSlop : -touchSlop;
                        setTranslationX(deltaX - translationOffset);
                        setAlpha(1 - (float)absDeltaX / getWidth());
                    }

                    return result;
                }

                break;
        }

        result = super.dispatchTouchEvent(ev);

        return result;
    }

    private void resetPosition() {
        animate().translationX(0).alpha(1).setDuration(100).setListener(null);
    }

    public void animateSwipeOut(boolean right) {
        animate().translationX(right ? this.getWidth() : -this.getWidth()).alpha(0)
                .setDuration(100).setListener(new SwipedAnimatorListener(this));
    }

    public void animateSwipeOutWithListener(boolean right) {
        animate().translationX(right ? this.getWidth() : -this.getWidth()).alpha(0)
                .setDuration(100).setListener(new RestoredAnimatorListener(this));
    }

    /**
     * Compares the squared distance with the squared slop: with slop 8, a move of (5, 5) gives 50
     * < 64 and is still within the slop.
     */
    private boolean isWithinTouchSlop(int x, int xSlop, int y, int ySlop) {
        int deltaX = x - xSlop;
        int deltaY = y - ySlop;

        return (deltaX * deltaX + deltaY * deltaY) < touchSlopSquared;
    }

    public void notifyCardSwiped() {
        if (callback != null) {
            callback.onCardSwiped(this);
        }
    }

    public void notifyCardRestored() {
        if (callback != null) {
            callback.onCardRestored(this);
        }
    }

    public void setCallback(SwipeCallback callback) {
        this.callback = callback;
    }
}
