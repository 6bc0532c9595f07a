/*
 * Implements a panel that slides up from the bottom of a FrameLayout by changing its bottom
 * margin. A bottom margin of 0 is fully shown, -getHeight() is fully hidden and mMidBottomMargin
 * is the half-open stop. When setDraggable(true) is on, dispatchTouchEvent moves the margin along
 * with the finger and then snaps to the nearest stop on release. showFullLayout, showMidLayout and
 * closeLayout animate to those stops over 200 ms and can also be called directly. A registered
 * listener is told when a close animation ends.
 */
package com.ixvoza.callplus.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;

public class DraggableLayout extends LinearLayout {

    public static final long ANIMATION_DURATION = 200;
    private static final String LOGTAG = DraggableLayout.class.getName();
    /**
     * Bottom margin of the half-open position, read from a dimension resource in onFinishInflate.
     */
    private int mMidBottomMargin;
    /**
     * mEventY is the raw Y of the previous event, used for step-by-step drag deltas; mDownEventX
     * and mDownEventY keep the gesture start for the click-range test.
     */
    private int mEventY;
    private int mClickPixelSquareThreshold;
    private int mDownEventX;
    private int mDownEventY;

    private boolean mIsDraggable;

    private DraggableLayoutAnimationListener mDraggableLayoutAnimationListener;

    public DraggableLayout(final Context context) {
        super(context);
    }

    public DraggableLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMidBottomMargin = (int) getResources().getDimension(R.dimen.c_draggable_layout_mid_bottom_margin);

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        int pixelThreshold = vc.getScaledTouchSlop();
        // Stored squared so that isInClickRange can compare squared distances without a square
        // root.
        mClickPixelSquareThreshold = pixelThreshold * pixelThreshold;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Consumes every event that reaches this view, so the layout keeps receiving MOVE and UP
        // even when no child took the DOWN.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        // While not draggable, touches pass straight to the superclass without moving the panel.
        if(mIsDraggable){
            // Raw screen coordinates are used because the view itself moves while dragging;
            // view-relative coordinates would shift under the finger.
            final int xPosition = (int) ev.getRawX();
            final int yPosition = (int) ev.getRawY();
            // Requires the parent to be a FrameLayout, since its layout params are cast to
            // FrameLayout.LayoutParams.
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownEventX = xPosition;
                    mEventY = yPosition;
                    mDownEventY = yPosition;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Snap to the nearest of full, mid or closed position
                    if (!isInClickRange(xPosition, mDownEventX, yPosition, mDownEventY)) {
                        // For example, with height 600 and mMidBottomMargin -300 the thresholds
                        // are -150 and (-600 - 300) >> 1 = -450, so a release at -100 snaps full,
                        // at -200 mid and at -500 closed; >> 1 rounds negative odd values down.
                        if ((params.bottomMargin) > (mMidBottomMargin >> 1)) {
                            showFullLayout();
                        } else if ((params.bottomMargin) > ((-getHeight() + mMidBottomMargin) >> 1)) {
                            showMidLayout();
                        } else {
                            closeLayout();
                        }

                        // Returning false keeps the release of a drag from reaching the children,
                        // so it is not taken as a click on them.
                        return false;
                    }
                    // A release within the click range falls through to the superclass, so
                    // children still get ordinary taps.
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!isInClickRange(xPosition, mDownEventX, yPosition, mDownEventY)) {
                        // This is the finger's travel since the last event; a move down of 20 px
                        // lowers the margin by 20, which slides the panel down.
                        final float eventY = ev.getRawY() - mEventY;
                        int newBottomMargin = (int) (params.bottomMargin - eventY);

                        // The margin is clamped to [-getHeight(), 0], so the panel cannot rise
                        // above fully shown or drop below fully hidden.
                        if (newBottomMargin > 0) {
                            newBottomMargin = 0;
                        } else if (newBottomMargin < -getHeight()) {
                            newBottomMargin = -getHeight();
                        }

                        params.bottomMargin = newBottomMargin;
                        setLayoutParams(params);
                    }

                    // Updated even inside the click range, so once a drag starts the first delta
                    // counts only from the last event and the panel does not jump.
                    mEventY = yPosition;
                    break;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isInClickRange(final int pXPosition, final int pDownEventX, final int pYPosition, final int pDownEventY) {
        int deltaX = pXPosition - pDownEventX;
        int deltaY = pYPosition - pDownEventY;

        // For example, with a slop of 8 the threshold is 64; a move of (5, 5) gives 50 and still
        // counts as a click, while (6, 6) gives 72 and does not.
        return (deltaX * deltaX + deltaY * deltaY) < mClickPixelSquareThreshold;
    }

    public void showMidLayout() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        final int currentBottomMargin = params.bottomMargin;

        // No animation is started when the panel already rests at the mid stop.
        if (currentBottomMargin != mMidBottomMargin) {
            ValueAnimator bottomMarginAnimator;

            bottomMarginAnimator = ValueAnimator.ofInt(currentBottomMargin, mMidBottomMargin);
            bottomMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    final int val = (int) valueAnimator.getAnimatedValue();

                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                    params.bottomMargin = val;
                    // Each animation frame writes the margin back through setLayoutParams, which
                    // asks for a new layout at the new position.
                    setLayoutParams(params);
                }
            });

            bottomMarginAnimator.setDuration(200);
            bottomMarginAnimator.start();
        }
    }

    public void showFullLayout() {
        final int bottomMargin = ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin;

        if (bottomMargin != 0) {
            ValueAnimator bottomMarginAnimator;

            bottomMarginAnimator = ValueAnimator.ofInt(bottomMargin, 0);
            bottomMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    final int val = (int) valueAnimator.getAnimatedValue();

                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                    params.bottomMargin = val;
                    setLayoutParams(params);
                }
            });

            bottomMarginAnimator.setDuration(200);
            bottomMarginAnimator.start();
        }
    }

    public void closeLayout() {
        final int bottomMargin = ((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin;

        Logger.d(LOGTAG, "closeLayout()");

        // The target -getHeight() is read when the call is made; if the panel is already closed,
        // nothing animates and the listener is not called.
        if (bottomMargin != -getHeight()) {
            ValueAnimator bottomMarginAnimator;

            bottomMarginAnimator = ValueAnimator.ofInt(bottomMargin, -getHeight());
            bottomMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    final int val = (int) valueAnimator.getAnimatedValue();

                    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                    params.bottomMargin = val;
                    setLayoutParams(params);
                }
            });

            bottomMarginAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animation) { }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Android also calls onAnimationEnd after a cancel, so the listener runs even
                    // if the close is interrupted.
                    if (mDraggableLayoutAnimationListener != null) {
                        mDraggableLayoutAnimationListener.onCloseAnimationEnd();
                    }
                }

                @Override
                public void onAnimationCancel(final Animator animation) { }

                @Override
                public void onAnimationRepeat(final Animator animation) { }
            });

            bottomMarginAnimator.setDuration(200);
            bottomMarginAnimator.start();
        }
    }

    public void setLayoutAnimationListener(final DraggableLayoutAnimationListener pDraggableLayoutAnimationListener) {
        mDraggableLayoutAnimationListener = pDraggableLayoutAnimationListener;
    }

    /**
     * Off by default, so the panel stays still until a caller turns dragging on.
     */
    public void setDraggable(final boolean isDraggable){
        mIsDraggable = isDraggable;
    }

    public interface DraggableLayoutAnimationListener {

        void onCloseAnimationEnd();



    }
}
