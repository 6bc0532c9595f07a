/*
 * Stand-in for an animation library that the code imports under obfuscated names (com.a.a.*):
 * a thin stand-in that hands on to the served com.nineoldandroids:library. Called members only.
 */
package com.a.a;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * An animation of values (nineoldandroids ValueAnimator).
 */
public class n extends a {

    /**
     * Told of each new value (ValueAnimator.AnimatorUpdateListener).
     */
    public interface b {
        void onAnimationUpdate(n animation);
    }

    protected final ValueAnimator animator;

    protected n(ValueAnimator animator) {
        this.animator = animator;
    }

    @Override
    protected Animator delegate() {
        return animator;
    }

    @Override
    public n setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /**
     * Ends every running animation of this thread.
     */
    public static void clearAllAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    public Object getAnimatedValue() {
        return animator.getAnimatedValue();
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public void setRepeatMode(int mode) {
        animator.setRepeatMode(mode);
    }

    public void setEvaluator(TypeEvaluator evaluator) {
        animator.setEvaluator(evaluator);
    }

    public void addUpdateListener(final b listener) {
        final n self = this;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onAnimationUpdate(self);
            }
        });
    }
}
