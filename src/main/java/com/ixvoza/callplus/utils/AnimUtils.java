/*
 * Drives UI transitions with ValueAnimator: each method builds fresh animators that turn an int
 * range into layout-param, position or size updates on every frame, then runs follow-up work in
 * listeners. Container expand and shrink animate width, height and a spacer height together for
 * 200 ms, and shrink finishes by hiding the container and calling OverlayManager.resetOverlay.
 * Bubble and icon moves push coordinates into OverlayManager, the video-share scaling pushes sizes
 * into VideoShareActivity, and the sliding helpers animate a top or bottom margin and report
 * through SlideAnimationListener. Animators must be started on a Looper thread, usually the UI
 * thread, and their callbacks run there.
 */
package com.ixvoza.callplus.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvoza.callplus.OverlayManager;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.VideoShareActivity;
import com.ixvoza.common_library.COMLibImpl;

/**
 * Holds no state: each call creates its own animators, so two overlapping calls on the same view
 * both write its layout params on every frame.
 */
public class AnimUtils {

    private static final String LOGTAG = AnimUtils.class.getName();

    /**
     * Callbacks for the sliding helpers: slidingOpenAnimation reports through the SlideUp methods
     * and slidingCloseAnimation through the SlideDown methods, whatever the fromBottom direction;
     * none fire when a helper finds nothing to animate.
     */
    public interface SlideAnimationListener {
        void onSlideUpAnimationStart();

        void onSlideUpAnimationEnd();

        void onSlideUpAnimationCancel();

        void onSlideDownAnimationStart();

        void onSlideDownAnimationEnd();

        void onSlideDownAnimationCancel();
    }

    /**
     * Durations in milliseconds: 300 for the curved icon move, 100 for bubble swipe and centering,
     * 200 for container and sliding animations, 500 for the video-share scaling.
     */
    private static final long ICON_ANIMATION_DURATION = 300L;
    private static final long SWIPE_ANIMATION_DURATION = 100L;
    private static final long ANIMATION_DURATION = 200L;
    private static final long MINIMIZE_TO_OVERLAY_ANIMATION_DURATION = 500L;

    /**
     * Expand anim.
     *
     * @param overlayManager:
     * @param expandable
     * @param desiredH
     * @param desiredW
     * @param expandableView
     */
    public static void expandContainerView (final OverlayManager overlayManager, final View expandable, int desiredH, int desiredW,
                                            final View expandableView, final int entendableH, final View spacer,
                                            final int spacerDesiredH) {

        // Starts from the current laid-out height, which is 0 if the view has not been measured
        // yet, so the container then grows from nothing.
        ValueAnimator heightAnimation = ValueAnimator.ofInt(expandable.getHeight(), desiredH);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                // The same params object is mutated and passed back through setLayoutParams, which
                // requests a new layout; changing the field alone would not resize the view on
                // screen.
                ViewGroup.LayoutParams layoutParams = expandable.getLayoutParams();
                layoutParams.height = val;
                expandable.setLayoutParams(layoutParams);
            }
        });

        heightAnimation.setDuration(ANIMATION_DURATION);

        ValueAnimator widthAnimation = ValueAnimator.ofInt(expandable.getWidth(), desiredW);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = expandable.getLayoutParams();
                layoutParams.width = val;
                expandable.setLayoutParams(layoutParams);
            }
        });
        // Before the first frame, fixes the inner view's height to entendableH and shows the
        // container, so the content already has its final height while the container grows around
        // it; shrinkContainerView undoes this by restoring WRAP_CONTENT.
        widthAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animator) {

                ViewGroup.LayoutParams layoutParams = expandableView.getLayoutParams();
                layoutParams.height = entendableH;
                expandableView.setLayoutParams(layoutParams);
                expandable.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd (Animator animator) {

            }

            @Override
            public void onAnimationCancel (Animator animator) {

            }

            @Override
            public void onAnimationRepeat (Animator animator) {

            }
        });
        widthAnimation.setDuration(ANIMATION_DURATION);

        // The spacer animates from its own current height, independently of the container's size.
        ValueAnimator spacerHeightAnimation = ValueAnimator.ofInt(spacer.getHeight(), spacerDesiredH);
        spacerHeightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
                layoutParams.height = val;
                spacer.setLayoutParams(layoutParams);
            }
        });
        spacerHeightAnimation.setDuration(ANIMATION_DURATION);

        // All three animators share the 200 ms duration and start together, so width, height and
        // spacer reach their targets on the same frame.
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(widthAnimation, heightAnimation, spacerHeightAnimation);

        animSetXY.start();
    }

    /**
     * Shrink anim.
     *
     * @param overlayManager:
     * @param expandable
     * @param desiredH
     * @param desiredW
     * @param expandableView
     */
    public static void shrinkContainerView (final OverlayManager overlayManager, final View expandable, int desiredH, int desiredW, final View expandableView,
                                            final View spacer, final int spacerDesiredH) {

        ValueAnimator heightAnimation = ValueAnimator.ofInt(expandable.getHeight(), desiredH);
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = expandable.getLayoutParams();
                layoutParams.height = val;
                expandable.setLayoutParams(layoutParams);
            }
        });

        heightAnimation.setDuration(ANIMATION_DURATION);

        ValueAnimator widthAnimation = ValueAnimator.ofInt(expandable.getWidth(), desiredW);
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = expandable.getLayoutParams();
                layoutParams.width = val;
                expandable.setLayoutParams(layoutParams);
                // Only the width listener refreshes the overlay, once per width frame, so the
                // overlay follows the container as it shrinks.
                overlayManager.updateOverlayView();

            }
        });
        widthAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animator) {

            }

            // Cleanup hangs on the width animator; ValueAnimator.cancel also delivers
            // onAnimationEnd after onAnimationCancel, so hiding the container, restoring
            // WRAP_CONTENT on the inner view and resetOverlay run whether the shrink completes or
            // is cancelled.
            @Override
            public void onAnimationEnd (Animator animator) {
                expandable.setVisibility(View.GONE);

                ViewGroup.LayoutParams layoutParams = expandableView.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                expandableView.setLayoutParams(layoutParams);

                overlayManager.resetOverlay();

            }

            @Override
            public void onAnimationCancel (Animator animator) {

            }

            @Override
            public void onAnimationRepeat (Animator animator) {
            }
        });
        widthAnimation.setDuration(ANIMATION_DURATION);

        // The spacer animation uses the same duration as the container
        ValueAnimator spacerHeightAnimation = ValueAnimator.ofInt(spacer.getHeight(), spacerDesiredH);
        spacerHeightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
                layoutParams.height = val;
                spacer.setLayoutParams(layoutParams);
            }
        });
        spacerHeightAnimation.setDuration(ANIMATION_DURATION);

        AnimatorSet animSetXY = new AnimatorSet();
        // resetOverlay runs when the 200 ms width animation ends. The spacer also lasts 200 ms,
        // so it has finished by then.
        animSetXY.playTogether(widthAnimation, heightAnimation, spacerHeightAnimation);
        animSetXY.start();
    }

    /**
     * Anim to remove the bubble on the left or on the right
     *
     * @param overlayManager
     * @param view2animate
     * @param overlayView
     * @param viewX
     * @param screenWidth
     * @param isLeftSide
     */
    public static void removeOverlayAnimation (final OverlayManager overlayManager, final View view2animate, final View overlayView,
                                               int viewX, int screenWidth, boolean isLeftSide) {

        // The target is one screen width past the edge: with viewX 300 and screenWidth 1080, the
        // bubble slides from 300 to -1080 on the left side or to 1080 on the right, in 100 ms.
        ValueAnimator animX = ValueAnimator.ofInt(viewX, isLeftSide ? (-1) * screenWidth : 1 * screenWidth);
        animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int animX = (int) valueAnimator.getAnimatedValue();

                // Reference comparison: the bubble moves only when both arguments are the same
                // view object; otherwise no frame moves anything, yet the end listener still
                // removes the overlay and shows the undo toast.
                if (overlayView == view2animate) {
                	// Only the x value is passed; the three other arguments are null.
                	overlayManager.updateViewLayout(view2animate, animX, null, null, null);
                }

            }
        });

        animX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animator) {

            }

            @Override
            public void onAnimationRepeat (Animator animator) {

            }

            @Override
            public void onAnimationEnd (Animator animator) {

                // Removal comes first, then the undo toast is added using the library-wide context
                // from COMLibImpl rather than a view's context.
                overlayManager.removeOverlayView();
                overlayManager.addOverlayUndoToast(COMLibImpl.getContext());
            }

            @Override
            public void onAnimationCancel (Animator animator) {

            }
        });

        animX.setDuration(SWIPE_ANIMATION_DURATION);

        animX.start();

    }

    /*
     * Anim to center the bubble
	 */
    public static void centerOverlayAnimation (final OverlayManager overlayManager, final View view2animate, Point currentPosition, int dropVerticalPosition) {

        // X and Y run as two separately started animators, not an AnimatorSet; both last 100 ms, X
        // heading to 0 and Y to dropVerticalPosition.
        ValueAnimator translateX = ValueAnimator.ofInt(currentPosition.x, 0);
        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int xVal = (int) valueAnimator.getAnimatedValue();

                // Only stores the new x; the layout is applied by the Y listener's
                // updateOverlayViewLayout call.
                overlayManager.updateOverlayViewXY(xVal, null);

            }
        });
        translateX.setDuration(SWIPE_ANIMATION_DURATION);
        translateX.start();

        ValueAnimator translateY = ValueAnimator.ofInt(currentPosition.y, dropVerticalPosition);
        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int yVal = (int) valueAnimator.getAnimatedValue();

                overlayManager.updateOverlayViewXY(null, yVal);

                // update view layout on each animation step
                overlayManager.updateOverlayViewLayout(view2animate);
            }
        });
        translateY.setDuration(SWIPE_ANIMATION_DURATION);
        translateY.start();

    }

    /**
     * Scale anim
     *
     * @param vsActivity
     * @param view2animate
     * @param closeActivity : true-> finish the activity when the animation ends
     */
    public static void scaleAnimation (final VideoShareActivity vsActivity, final View view2animate, int beginW, int endW, int beginH, int endH, final boolean closeActivity) {

        // Width and height step from their begin to end values over 500 ms, and each frame goes to
        // the activity's auto-scaling setters rather than to layout params.
        ValueAnimator scalWAnim = ValueAnimator.ofInt(beginW, endW);
        scalWAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                vsActivity.setAutoScalingWidth(val);
            }
        });

        scalWAnim.setDuration(MINIMIZE_TO_OVERLAY_ANIMATION_DURATION);

        ValueAnimator scalHAnim = ValueAnimator.ofInt(beginH, endH);
        scalHAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                vsActivity.setAutoScalingHeight(val);
            }
        });

        scalHAnim.setDuration(MINIMIZE_TO_OVERLAY_ANIMATION_DURATION);

        AnimatorSet scalHWAnimator = new AnimatorSet();
        scalHWAnimator.playTogether(scalWAnim, scalHAnim);

        // The listener sits on the set, so it runs once, after both dimensions finish.
        scalHWAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animation) {
                // nothing to do on start
            }

            @Override
            public void onAnimationEnd (Animator animation) {

                // The activity is told whether it is closing before finish is called, so this stop
                // runs first.
                vsActivity.stopAutoScaligAnimation(closeActivity);

                if (closeActivity) {
                    vsActivity.finish();
                }
            }

            @Override
            public void onAnimationCancel (Animator animation) {
                // Cancelling routes into the same end handling, so scaling is stopped and, if
                // requested, the activity is finished.
                this.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat (Animator animation) {
            }
        });

        scalHWAnimator.start();
    }

    /**
     * Moves the icon along a quadratic Bezier curve from the start point to the end point
     *
     * @param view2animate
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     * @param screenY
     * @param invertMiddleY : picks which half of the screen the curve bends to
     */
    public static void startCurveAnimation (final OverlayManager overlayManager, final View view2animate, int startX, int startY, int endX, int endY, int screenY,
                                            boolean invertMiddleY, boolean checkcap) {

        // The control point sets the bend: with invertMiddleY false, an upward move (startY >
        // endY) bends toward mid-screen (screenY >> 1, half of screenY) and a downward move toward
        // 0; invertMiddleY swaps them. E.g. screenY 1920, startY 1500, endY 300, invertMiddleY
        // false gives middleY 960.
        int middleY;

        if (invertMiddleY) {
            middleY = startY > endY ? 0 : screenY >> 1;
        } else {
            middleY = startY > endY ? screenY >> 1 : 0;
        }

        // Control x is the midpoint, halved by shift: startX 0 and endX 1000 give 500.
        final int middleX = (startX + endX) >> 1;

        // The int range only drives timing; the listeners ignore the animated value and read the
        // fraction instead.
        ValueAnimator translateX = ValueAnimator.ofInt(startX, endX);
        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                // getAnimatedFraction is the interpolated fraction (accelerate/decelerate by
                // default), so the icon eases along the curve. At fraction 0.5 with 0, 500, 1000
                // the x is 0.25*0 + 0.5*500 + 0.25*1000 = 500.
                int x = (int) calcBezier(valueAnimator.getAnimatedFraction(), (float) startX, (float) middleX, (float) endX);

                overlayManager.updateIconXY(x, null);
                // Both listeners refresh the icon layout, so the last value stored in a frame is
                // applied.
                overlayManager.updateIconViewLayout(view2animate);
            }
        });
        translateX.setDuration(ICON_ANIMATION_DURATION);

        ValueAnimator translateY = ValueAnimator.ofInt(startY, endY);
        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate (ValueAnimator valueAnimator) {
                // Same curve for y: with 1500, 960, 300 at fraction 0.5 it gives 375 + 480 + 75 =
                // 930, versus 900 on a straight line.
                int y = (int) calcBezier(valueAnimator.getAnimatedFraction(), (float) startY, (float) middleY, (float) endY);
                overlayManager.updateIconXY(null, y);
                overlayManager.updateIconViewLayout(view2animate);
            }
        });
        translateY.setDuration(ICON_ANIMATION_DURATION);

        // Both run together over 300 ms, so the icon reaches endX and endY on the same frame; at
        // fraction 1 the formula returns the end values exactly.
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(translateX, translateY);
        animSetXY.start();

    }

    /**
     * Quadratic Bezier (1-t)^2*value1 + 2(1-t)t*middlePoint + t^2*value2, giving value1 at t 0 and
     * value2 at t 1; the result is rounded to the nearest whole pixel and callers cast it to int.
     */
    private static long calcBezier (float interpolatedTime, float value1, float middlePoint, float value2) {
        return Math.round(Math.pow(1 - interpolatedTime, 2.0) * value1 + 2 * (1 - interpolatedTime) * interpolatedTime * middlePoint
                + Math.pow(interpolatedTime, 2.0) * value2);
    }

    /**
     * Perform the check cap animation
     *
     * @param toAnimate
     */
    public static void startCheckCapAnimation (ImageView toAnimate) {

        // A null view is ignored.
        if (toAnimate != null) {
            toAnimate.setVisibility(View.VISIBLE);
            // The image must be set first: the cast below holds only if this resource is an
            // animation-list drawable, otherwise it throws ClassCastException.
            toAnimate.setImageResource(R.drawable.c_check_animation);

            // Get the drawable, which has been compiled to an AnimationDrawable object.
            AnimationDrawable checkcapAnimation = (AnimationDrawable) toAnimate.getDrawable();
            // Start the animation
            checkcapAnimation.start();
        }

    }

    /**
     * Stop check cap animation
     *
     * @param animatedVied
     */
    public static void stopCheckCapAnimation (ImageView animatedVied) {

        // A null view is ignored; a drawable that is not an AnimationDrawable is left running as
        // is and the view is just hidden.
        if (animatedVied != null) {
            Drawable checkCapDrawable = animatedVied.getDrawable();
            if (checkCapDrawable instanceof AnimationDrawable) {
                ((AnimationDrawable) checkCapDrawable).stop();
            }

            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            animatedVied.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the sliding anim for view animation from the bottom on the top or from
     * the top to the bottom, with an invisible -> visible move
     *
     * @param view
     * @param slideAnimationListener
     * @param fromBottom
     */
    public static void slidingOpenAnimation (final View view, final SlideAnimationListener slideAnimationListener, boolean fromBottom) {

        // One-element holder for the starting margin; it stays null when the params are neither
        // LinearLayout nor FrameLayout params, which skips the animation.
        final Integer[] iniMarginVal = new Integer[]{null};

        // Getting the layout params from the view
        final ViewGroup.LayoutParams params = view.getLayoutParams();

        // fromBottom picks the margin: bottomMargin when sliding in from below, topMargin from
        // above.
        if (fromBottom)

        {

            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linParam = (LinearLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = linParam.bottomMargin;
            } else if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = frameParam.bottomMargin;
            }
        } else

        {
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linParam = (LinearLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = linParam.topMargin;
            } else if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = frameParam.topMargin;
            }
        }

        // check that we actually got the margin Value
        if (iniMarginVal[0] != null && iniMarginVal[0] != 0) {

            // A starting margin of 0 also skips the animation, so visibility is not touched and no
            // listener callback fires. Otherwise the margin steps to 0 over 200 ms, e.g. 150 down
            // to 0.
            ValueAnimator marginAnimator = ValueAnimator.ofInt(iniMarginVal[0], 0);
            marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate (ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    if (fromBottom) {
                        // Writes the side chosen above into the captured params object, which is
                        // reapplied below so the layout updates.
                        if (params instanceof LinearLayout.LayoutParams) {
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                            linearParams.bottomMargin = val;
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                            frameParams.bottomMargin = val;
                        }
                    } else {
                        if (params instanceof LinearLayout.LayoutParams) {
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                            linearParams.topMargin = val;
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                            frameParams.topMargin = val;
                        }
                    }

                    view.setLayoutParams(params);
                }
            });

            marginAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart (Animator animation) {
                    // Shown at start so the view is visible for the whole slide.
                    view.setVisibility(View.VISIBLE);
                    slideAnimationListener.onSlideUpAnimationStart();
                }

                @Override
                public void onAnimationEnd (Animator animation) {
                    slideAnimationListener.onSlideUpAnimationEnd();
                }

                @Override
                public void onAnimationCancel (Animator animation) {
                    // Cancel hides the view; Animator.cancel then also calls onAnimationEnd, so
                    // onSlideUpAnimationEnd follows onSlideUpAnimationCancel.
                    view.setVisibility(View.GONE);
                    slideAnimationListener.onSlideUpAnimationCancel();
                }

                @Override
                public void onAnimationRepeat (Animator animation) {

                }
            });

            marginAnimator.setDuration(ANIMATION_DURATION);
            marginAnimator.start();

        }

    }

    /**
     * Sliding anim animation that decrement the margin until close the sliding view and
     * set visibility "Gone"
     *
     * @param view
     * @param slideAnimationListener
     * @param margin
     * @param fromBottom
     */
    public static void slidingCloseAnimation (final View view, final SlideAnimationListener slideAnimationListener, int margin, boolean fromBottom) {

        final Integer[] iniMarginVal = new Integer[]{null};
        // Target margin the view slides to, used as the end value of the animation.
        final int fiValue = margin;

        // Getting the layout params from the view
        final ViewGroup.LayoutParams params = view.getLayoutParams();

        if (fromBottom)

        {
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linParam = (LinearLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = linParam.bottomMargin;
            } else if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = frameParam.bottomMargin;
            }
        } else

        {
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linParam = (LinearLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = linParam.topMargin;
            } else if (params instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) view.getLayoutParams();
                iniMarginVal[0] = frameParam.topMargin;
            }
        }

        // check that we actually got the margin Value
        if (iniMarginVal[0] != null && (iniMarginVal[0] != fiValue)) {

            // Already being at the target margin means no animation, no callbacks and no change of
            // visibility; otherwise the margin steps from its current value to the target over 200
            // ms, e.g. 0 to -200.
            ValueAnimator marginAnimator = ValueAnimator.ofInt(iniMarginVal[0], fiValue);
            marginAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate (ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();

                    if (fromBottom) {
                        if (params instanceof LinearLayout.LayoutParams) {
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                            linearParams.bottomMargin = val;
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                            frameParams.bottomMargin = val;
                        }
                    } else {
                        if (params instanceof LinearLayout.LayoutParams) {
                            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) params;
                            linearParams.topMargin = val;
                        } else if (params instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
                            frameParams.topMargin = val;
                        }
                    }

                    view.setLayoutParams(params);
                }
            });

            marginAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart (Animator animation) {
                    slideAnimationListener.onSlideDownAnimationStart();
                }

                @Override
                public void onAnimationEnd (Animator animation) {
                    // The view is removed from layout only once the margin has reached the target.
                    view.setVisibility(View.GONE);
                    slideAnimationListener.onSlideDownAnimationEnd();

                }

                @Override
                public void onAnimationCancel (Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    slideAnimationListener.onSlideDownAnimationCancel();
                }

                @Override
                public void onAnimationRepeat (Animator animation) {

                }
            });

            marginAnimator.setDuration(ANIMATION_DURATION);
            marginAnimator.start();

        }

    }
}
