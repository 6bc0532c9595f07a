/*
 * Stand-in for an animation library that the code imports under obfuscated names (com.a.a.*):
 * a thin stand-in that hands on to the served com.nineoldandroids:library. Called members only.
 */
package com.a.a;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;

/**
 * An animation (nineoldandroids Animator).
 */
public abstract class a {

    /**
     * Told of an animation's start, end, cancel and repeat (Animator.AnimatorListener).
     */
    public interface a_2 {
        void onAnimationStart(a animation);

        void onAnimationEnd(a animation);

        void onAnimationCancel(a animation);

        void onAnimationRepeat(a animation);
    }

    protected abstract Animator delegate();

    public void start() {
        delegate().start();
    }

    public void cancel() {
        delegate().cancel();
    }

    public a setDuration(long duration) {
        delegate().setDuration(duration);
        return this;
    }

    public void setInterpolator(Interpolator interpolator) {
        delegate().setInterpolator(interpolator);
    }

    public boolean isRunning() {
        return delegate().isRunning();
    }

    public boolean isStarted() {
        return delegate().isStarted();
    }

    /**
     * Adds the listener; a null listener removes all listeners.
     */
    public void addListener(final a_2 listener) {
        if (listener == null) {
            delegate().removeAllListeners();
            return;
        }
        final a self = this;
        delegate().addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(self);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(self);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(self);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(self);
            }
        });
    }
}
