package com.calmetra.wmc.dialogs.share.animation;

import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

/**
 * Common handle over a reveal effect. Subclasses wrap a concrete animator and share the weakly
 * held host layout used by reverse().
 */
public abstract class RevealAnimation {

    /**
     * Weak so that a kept animation never keeps the host layout alive. Once the layout is
     * collected, reverse() returns null.
     */
    WeakReference<RevealLayout> host;

    public RevealAnimation(RevealLayout host) {
        this.host = new WeakReference<>(host);
    }

    /**
     * Starts the animation.
     */
    public abstract void start();

    /**
     * Sets the duration for this animation, in milliseconds.
     *
     * @param duration animation duration.
     */
    public abstract void setDuration(int duration);

    /**
     * Sets the animation interpolator.
     *
     * @param interpolator interpolator to set.
     */
    public abstract void setInterpolator(Interpolator interpolator);

    /**
     * Adds a listener to receive animation events.
     *
     * @param listener listener to add.
     */
    public abstract void addListener(RevealAnimationListener listener);

    /**
     * Checks if this animation is currently running.
     *
     * @return <code>true</code> if the animation is currently playing, <code>false</code>
     * otherwise.
     */
    public abstract boolean isRunning();

    /**
     * Cancels the animation.
     */
    public abstract void cancel();

    /**
     * Asks the host layout to start the reverse of this animation.
     *
     * @return the reverse animation, or <code>null</code> if this animation is still running or
     * the host layout is no longer available.
     */
    public RevealAnimation reverse() {
        // Reversing while running is refused. Callers get null and must wait for the end or cancel
        // callback.
        if (isRunning()) {
            return null;
        }

        RevealLayout layout = this.host.get();
        if (layout == null) {
            return null;
        }

        return layout.startReverseAnimation();
    }

    public interface RevealAnimationListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    /**
     * Empty bodies so callers override only the events they need.
     */
    public static abstract class RevealAnimationAdapter implements RevealAnimationListener {
        public void onAnimationStart(){}

        public void onAnimationEnd(){}

        public void onAnimationCancel(){}

        public void onAnimationRepeat(){}
    }
}
