package com.calmetra.wmc.dialogs.share.animation;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.ref.WeakReference;

/**
 * Static class to initiate an animator to reveal a hidden view. On Lollipop and later the
 * platform's {@link ViewAnimationUtils} is used; on earlier releases the reveal radius of the
 * host layout is animated with the bundled compatibility animation library.
 * <p>In order to reveal the hidden view, the view itself must be part of a RevealLayout.
 */
public class CircularReveal {

    /**
     * Evaluated once at class load. It selects the platform reveal or the host-radius animation
     * for every call.
     */
    private static final boolean LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP;

    /**
     * Creates an animation to reveal a circular area in a hidden View.
     * <p>
     *     The View must be the child of a RevealLayout.
     * </p>
     *
     * @param view the View to perform the reveal on (must be inside a RevealLayout)
     * @param cx     the x coordinate of the center of the reveal area
     * @param cy     the y coordinate of the center of the reveal area
     * @param startRadius the starting radius of the circular area
     * @param endRadius the ending radius of the circular area
     * @return a RevealAnimation for the View
     * @throws IllegalArgumentException if the parent of the View is not a RevealLayout
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static RevealAnimation createCircularReveal(View view, int cx, int cy, float startRadius, float endRadius) {
        // Checked before any state changes, so a misplaced view throws without touching a layout.
        // A view with no parent also fails this check.
        if (!(view.getParent() instanceof RevealLayout)) {
            throw new IllegalArgumentException("View must be inside RevealFrameLayout or RevealLinearLayout.");
        }

        RevealLayout host = (RevealLayout)view.getParent();
        // Both API paths attach the geometry to the host before the animator is built. The target
        // view is held weakly.
        host.attachRevealInfo(new RevealLayout.RevealInfo(cx, cy, startRadius, endRadius,
                new WeakReference<>(view)));

        RevealAnimation animation;
        if (LOLLIPOP_OR_LATER) {
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, endRadius);
            animation = new NativeRevealAnimation(animator, host);
        } else {
            // Here the animated target is the host and its REVEAL_RADIUS, not the view. It runs
            // from startRadius to endRadius.
            ObjectAnimator animator = ObjectAnimator.ofFloat(host, RevealLayout.REVEAL_RADIUS, startRadius, endRadius);
            // Only this path registers a host listener. The native animator gets none from here.
            animator.addListener(createListener(host));
            animation = new CompatRevealAnimation(animator, host);
        }
        return animation;
    }

    private static com.nineoldandroids.animation.Animator.AnimatorListener createListener(RevealLayout host) {
        com.nineoldandroids.animation.Animator.AnimatorListener listener;
        // Checks run newest first, so each device gets the most specific listener. API 18 and up
        // uses JellyBeanListener, 14 to 17 uses IcsListener, and below 14 uses LegacyListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            listener = new RevealLayout.JellyBeanListener(host);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            listener = new RevealLayout.IcsListener(host);
        } else {
            listener = new RevealLayout.LegacyListener(host);
        }
        return listener;
    }

    static class NoOpRevealListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        }

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
        }
    }

}
