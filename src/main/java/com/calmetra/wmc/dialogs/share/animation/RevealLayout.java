package com.calmetra.wmc.dialogs.share.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.util.FloatProperty;
import com.nineoldandroids.util.Property;

import java.lang.ref.WeakReference;

/**
 * Layout that shows one of its children through a growing (or shrinking) circle: the circular
 * reveal effect, drawn by clipping the child while the reveal radius is animated.
 */
public class RevealLayout extends FrameLayout {

    /**
     * The radius of the circle the revealed child is clipped to.
     */
    public static final Property<RevealLayout, Float> REVEAL_RADIUS = new FloatProperty<RevealLayout>("revealRadius") {
        @Override
        public void setValue(RevealLayout layout, float value) {
            layout.setRevealRadius(value);
        }

        @Override
        public Float get(RevealLayout layout) {
            return layout.getRevealRadius();
        }
    };

    private final Path revealPath = new Path();
    private RevealInfo revealInfo;
    private boolean running;
    private float radius;

    public RevealLayout(Context context) {
        super(context);
    }

    public RevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the geometry of the next reveal (its centre, radii and target child).
     */
    public void attachRevealInfo(RevealInfo info) {
        revealInfo = info;
        radius = info.startRadius;
    }

    public void setRevealRadius(float value) {
        radius = value;
        View target = revealInfo != null ? revealInfo.getTarget() : null;
        if (target != null) {
            target.invalidate();
        }
        invalidate();
    }

    public float getRevealRadius() {
        return radius;
    }

    /**
     * Starts the reveal that undoes the last one (from its end radius back to its start radius).
     *
     * @return the animation, or null without a target to reveal
     */
    public RevealAnimation startReverseAnimation() {
        if (revealInfo == null || revealInfo.getTarget() == null) {
            return null;
        }
        RevealAnimation animation = CircularReveal.createCircularReveal(revealInfo.getTarget(), revealInfo.centerX,
                revealInfo.centerY, revealInfo.endRadius, revealInfo.startRadius);
        animation.start();
        return animation;
    }

    void setRunning(boolean running) {
        this.running = running;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (!running || revealInfo == null || child != revealInfo.getTarget()) {
            return super.drawChild(canvas, child, drawingTime);
        }
        final int state = canvas.save();
        revealPath.reset();
        revealPath.addCircle(child.getLeft() + revealInfo.centerX, child.getTop() + revealInfo.centerY, radius, Path.Direction.CW);
        canvas.clipPath(revealPath);
        boolean invalidate = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(state);
        return invalidate;
    }

    /**
     * Geometry of a reveal.
     */
    public static class RevealInfo {
        final int centerX;
        final int centerY;
        final float startRadius;
        final float endRadius;
        final WeakReference<View> target;

        public RevealInfo(int centerX, int centerY, float startRadius, float endRadius, WeakReference<View> target) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.startRadius = startRadius;
            this.endRadius = endRadius;
            this.target = target;
        }

        public View getTarget() {
            return target.get();
        }
    }

    /**
     * Clips while the animation runs (devices without a hardware layer for the target).
     */
    public static class LegacyListener implements Animator.AnimatorListener {
        final WeakReference<RevealLayout> host;

        public LegacyListener(RevealLayout host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            RevealLayout layout = host.get();
            if (layout != null) {
                layout.setRunning(true);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            RevealLayout layout = host.get();
            if (layout != null) {
                layout.setRunning(false);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Also draws the target in a software layer while it is clipped (clipPath needs it before
     * Jelly Bean MR2).
     */
    public static class IcsListener extends LegacyListener {
        private int layerType;

        public IcsListener(RevealLayout host) {
            super(host);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            RevealLayout layout = host.get();
            View target = layout != null && layout.revealInfo != null ? layout.revealInfo.getTarget() : null;
            if (target != null) {
                layerType = target.getLayerType();
                target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            RevealLayout layout = host.get();
            View target = layout != null && layout.revealInfo != null ? layout.revealInfo.getTarget() : null;
            if (target != null) {
                target.setLayerType(layerType, null);
            }
            super.onAnimationEnd(animation);
        }
    }

    /**
     * Draws the target in a hardware layer while it is clipped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static class JellyBeanListener extends LegacyListener {
        private int layerType;

        public JellyBeanListener(RevealLayout host) {
            super(host);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            RevealLayout layout = host.get();
            View target = layout != null && layout.revealInfo != null ? layout.revealInfo.getTarget() : null;
            if (target != null) {
                layerType = target.getLayerType();
                target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            RevealLayout layout = host.get();
            View target = layout != null && layout.revealInfo != null ? layout.revealInfo.getTarget() : null;
            if (target != null) {
                target.setLayerType(layerType, null);
            }
            super.onAnimationEnd(animation);
        }
    }
}
