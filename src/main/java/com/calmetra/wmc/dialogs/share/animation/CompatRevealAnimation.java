package com.calmetra.wmc.dialogs.share.animation;

import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;

/**
 * Class representing the animation to reveal a view.
 * This class wraps the animator of the bundled compatibility animation library, used where the
 * native circular reveal is not available.
 */
final class CompatRevealAnimation extends RevealAnimation {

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
    CompatRevealAnimation(Animator animator, RevealLayout host) {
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
                // A null listener is handed over unwrapped rather than adapted.
                animator.addListener(null);
            } else {
                // Forwards each callback to the RevealAnimationListener without the animator
                // argument. Adapters stack, so one listener added twice hears each event twice.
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
        // Reports false when stopped.
        return ((animator != null) && animator.isRunning());
    }

    @Override
    public void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
