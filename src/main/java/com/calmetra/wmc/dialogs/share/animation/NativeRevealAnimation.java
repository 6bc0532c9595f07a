package com.calmetra.wmc.dialogs.share.animation;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.view.animation.Interpolator;

/**
 * Class representing the animation to reveal a view.
 * This animation wraps a native {@link Animator}.
 */
@TargetApi(11)
final class NativeRevealAnimation extends RevealAnimation {

    /**
     * The wrapped animator, held strongly so it stays alive as long as this wrapper does.
     */
    private final Animator animator;

    /**
     * Creates a wrapper around the given animator.
     *
     * @param animator animator to wrap.
     * @param host the host of the reveal effect.
     */
    NativeRevealAnimation(Animator animator, RevealLayout host) {
        super(host);
        this.animator = animator;
    }

    @Override
    public void start() {
        if (animator != null) {
            animator.start();
        }
    }

    @Override
    public void setDuration(int duration) {
        if (animator != null) {
            animator.setDuration(duration);
        }
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        if (animator != null) {
            animator.setInterpolator(interpolator);
        }
    }

    @Override
    public void addListener(final RevealAnimationListener listener) {
        if (animator != null) {
            if (listener == null) {
                // A null listener is passed through unwrapped, so the animator's own handling of
                // null applies.
                animator.addListener(null);
            } else {
                // Each call adds a new adapter that forwards events and drops the animator
                // argument. Adding the same listener twice delivers every event twice, and nothing
                // here removes it again.
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        listener.onAnimationStart();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listener.onAnimationEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        listener.onAnimationCancel();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        listener.onAnimationRepeat();
                    }
                });
            }
        }
    }

    @Override
    public boolean isRunning() {
        // A stopped animator counts as not running, so reverse() goes on to ask the host.
        return ((animator != null) && animator.isRunning());
    }

    @Override
    public void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
