/*
 * Shows three copies of the same arrow drawable, right-aligned on a white background, with opacity
 * rising from left to right. It loops an animation that slides each arrow to the view's left edge
 * while fading it out, then snaps the arrows back and fades them in. The animation is built once,
 * from onMeasure, when layout has given the arrows nonzero positions. onDetachedFromWindow cancels
 * it, and onAttachedToWindow restarts the stored set when it is not already running.
 */
package com.calmetra.wmc.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmetra.wmc.R;

/**
 * Simple red arrow animation
 */
public class ArrowAnimationView extends LinearLayout {

    // Animation data
    private ImageView mLeftArrow;
    private ImageView mMiddleArrow;
    private ImageView mRightArrow;

    private boolean mAnimationStarted;

    private AnimatorSet mAnimatorSet;

    public ArrowAnimationView(Context context) {
        super(context);
        setup(context);
    }

    public ArrowAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ArrowAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public ArrowAnimationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    private void setup(Context context) {
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.RIGHT);

        // Create imageViews
        mLeftArrow = new ImageView(context);
        mLeftArrow.setImageResource(R.drawable.vf_red_left_arrow);
        mLeftArrow.setAlpha(0.5f);

        mMiddleArrow = new ImageView(context);
        mMiddleArrow.setImageResource(R.drawable.vf_red_left_arrow);
        mMiddleArrow.setAlpha(0.7f);

        mRightArrow = new ImageView(context);
        mRightArrow.setImageResource(R.drawable.vf_red_left_arrow);
        mRightArrow.setAlpha(1f);

        addView(mLeftArrow);
        addView(mMiddleArrow);
        addView(mRightArrow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Called on every measure pass, but startAnimation returns early until layout has placed
        // the arrows, and again once the animation has started.
        startAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mAnimatorSet stays null until startAnimation succeeds, so the first start is left to
        // onMeasure; on a later reattach this resumes the set that was cancelled on detach.
        if (mAnimatorSet != null && !mAnimatorSet.isStarted()) {
            mAnimatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimatorSet != null) {
            // Cancelling sets the listener's flag, which keeps onAnimationEnd from restarting the
            // looping set after the view leaves the window.
            mAnimatorSet.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        // Get arrow initial positions
        final float leftStartPosition = mLeftArrow.getLeft();
        final float middleStartPosition = mMiddleArrow.getLeft();
        final float rightStartPosition = mRightArrow.getLeft();

        // Start as soon as possible
        if (mAnimationStarted || middleStartPosition == 0 || rightStartPosition == 0) {
            return;
        }
        mAnimationStarted = true;

        // Get arrow initial alpha
        final float leftStartAlpha = mLeftArrow.getAlpha();
        final float middleStartAlpha = mMiddleArrow.getAlpha();
        final float rightStartAlpha = mRightArrow.getAlpha();

        final ObjectAnimator leftXAnimator = ObjectAnimator.ofFloat(mLeftArrow, "x", leftStartPosition, 0f);
        // With a single value, the animator starts from the arrow's current alpha, so each arrow
        // fades from its own opacity to 0 while sliding to x 0.
        final ObjectAnimator leftAlphaAnimator = ObjectAnimator.ofFloat(mLeftArrow, "alpha", 0f);
        leftXAnimator.setDuration(798);
        leftAlphaAnimator.setDuration(798);

        final ObjectAnimator middleXAnimator = ObjectAnimator.ofFloat(mMiddleArrow, "x", middleStartPosition, 0f);
        final ObjectAnimator middleAlphaAnimator = ObjectAnimator.ofFloat(mMiddleArrow, "alpha", 0f);
        middleXAnimator.setDuration(630);
        middleAlphaAnimator.setDuration(630);
        // Start delays stagger the arrows within one pass: left moves from 0 to 798 ms, middle
        // from 420 to 1050 ms, right from 672 to 1260 ms.
        AnimatorSet animatorMiddle = new AnimatorSet();
        animatorMiddle.setStartDelay(420);
        animatorMiddle.playTogether(middleXAnimator, middleAlphaAnimator);

        final ObjectAnimator rightXAnimator = ObjectAnimator.ofFloat(mRightArrow, "x", rightStartPosition, 0f);
        final ObjectAnimator rightAlphaAnimator = ObjectAnimator.ofFloat(mRightArrow, "alpha", 0f);
        rightXAnimator.setDuration(588);
        rightAlphaAnimator.setDuration(588);
        AnimatorSet animatorRight = new AnimatorSet();
        animatorRight.setStartDelay(672);
        animatorRight.playTogether(rightXAnimator, rightAlphaAnimator);

        final ObjectAnimator leftXAnimatorZero = ObjectAnimator.ofFloat(mLeftArrow, "x", 0f, leftStartPosition);
        // A zero duration makes the x reset an instant jump back to the captured start position.
        leftXAnimatorZero.setDuration(0);
        final ObjectAnimator leftAlphaAnimatorUp = ObjectAnimator.ofFloat(mLeftArrow, "alpha", 0f, leftStartAlpha);
        leftAlphaAnimatorUp.setDuration(378);

        final ObjectAnimator middleXAnimatorZero = ObjectAnimator.ofFloat(mMiddleArrow, "x", 0f, middleStartPosition);
        middleXAnimatorZero.setDuration(0);
        final ObjectAnimator middleAlphaAnimatorUp = ObjectAnimator.ofFloat(mMiddleArrow, "alpha", 0f, middleStartAlpha);
        middleAlphaAnimatorUp.setDuration(378);

        final ObjectAnimator rightXAnimatorZero = ObjectAnimator.ofFloat(mRightArrow, "x", 0f, rightStartPosition);
        rightXAnimatorZero.setDuration(0);
        final ObjectAnimator rightAlphaAnimatorUp = ObjectAnimator.ofFloat(mRightArrow, "alpha", 0f, rightStartAlpha);
        rightAlphaAnimatorUp.setDuration(378);

        AnimatorSet animatorSetZerarUp = new AnimatorSet();
        // At 1680 ms, after all three slides have ended, the arrows jump back and fade in over 378
        // ms, so one pass ends at 2058 ms.
        animatorSetZerarUp.setStartDelay(1680);
        animatorSetZerarUp.playTogether(leftXAnimatorZero, leftAlphaAnimatorUp,
                                        middleXAnimatorZero, middleAlphaAnimatorUp,
                                        rightXAnimatorZero, rightAlphaAnimatorUp);

        final AnimatorSet animatorSetAnimation = new AnimatorSet();
        // The listener restarts this same set, so this delay comes before every pass.
        animatorSetAnimation.setStartDelay(840);
        animatorSetAnimation.playTogether(leftXAnimator, leftAlphaAnimator, animatorMiddle,
                                          animatorRight, animatorSetZerarUp);
        // Kept so that attach and detach can resume or cancel the running set.
        mAnimatorSet = animatorSetAnimation;
        animatorSetAnimation.start();
        // The end callback restarts the same set, so the animation loops until the set is
        // cancelled. Cancelling also fires onAnimationEnd, but a cancelled set is not restarted.
        animatorSetAnimation.addListener(new Animator.AnimatorListener() {
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                // Each start, including a restart from onAnimationEnd, clears the flag left by an
                // earlier cancel, so a set restarted by onAttachedToWindow loops again.
                mCancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    animatorSetAnimation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

}
