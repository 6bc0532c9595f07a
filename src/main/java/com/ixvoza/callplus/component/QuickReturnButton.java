/*
 * At most one margin animation runs at a time: show and hide each cancel the previous animator and
 * start a new one from the current bottom margin, so reversing halfway continues from where the
 * button is. The parent must supply FrameLayout.LayoutParams, because both methods cast to that
 * type.
 */
package com.ixvoza.callplus.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A quick return button view that slides in and out by animating its bottom margin.
 */
public class QuickReturnButton extends FrameLayout {

    private static final String LOGTAG = QuickReturnButton.class.getName();

    /**
     * Each animation lasts 200 ms, however far the margin has to travel.
     */
    public static final long ANIMATION_DURATION = 200;

    /**
     * The animator most recently started by show or hide, kept so the next call can cancel it.
     */
    private ValueAnimator mBottomMarginAnimator;

    public QuickReturnButton(Context context) {
        super(context);
    }

    public QuickReturnButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickReturnButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show() {
        if (mBottomMarginAnimator != null) mBottomMarginAnimator.cancel();
        // Example: at a margin of -40 px, show animates the margin from -40 to 0 over 200 ms.
        ValueAnimator bottomMarginAnimator = ValueAnimator.ofInt(((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin, 0);
        mBottomMarginAnimator = bottomMarginAnimator;
        bottomMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                // Each frame writes the new value into the layout params and reapplies them, so
                // the changed margin is laid out.
                params.bottomMargin = val;
                QuickReturnButton.this.setLayoutParams(params);
            }
        });
        bottomMarginAnimator.setDuration(ANIMATION_DURATION);
        bottomMarginAnimator.start();
    }

    public void hide() {
        if (mBottomMarginAnimator != null) mBottomMarginAnimator.cancel();
        // The end value is read from getHeight() when hide is called, so a button that has not
        // been laid out yet (height 0) animates to a margin of 0 and does not move. With a height
        // of 120 px, the margin goes from 0 to -120, shifting the button down by its full height.
        ValueAnimator bottomMarginAnimator = ValueAnimator.ofInt(((FrameLayout.LayoutParams) getLayoutParams()).bottomMargin, -getHeight());
        mBottomMarginAnimator = bottomMarginAnimator;
        bottomMarginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
                params.bottomMargin = val;
                QuickReturnButton.this.setLayoutParams(params);
            }
        });
        bottomMarginAnimator.setDuration(ANIMATION_DURATION);
        bottomMarginAnimator.start();
    }
}
