package com.calmetra.wmc.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Implements a material like floating options button
 */
public class FloatingActionButton extends RelativeLayout {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageAnimation {
    }

    private ImageView mFloatingButtonCenter, mFloatingButtonCenterBg, mFloatingProgress;
    private LinearLayout mOptionsContainer;
    private boolean mIsExpanded, mSingleButton = true;
    boolean mIgnoreEvent;
    private Context mContext;
    private LongPressListener mLongPressListener;
    private PressListener mPressListener;
    private View mOverlay, mFloatingButton, mRecentListActionBarOverlay;
    private ValueAnimator mProgressAnimator;
    /**
     * These values are accepted by animateDrawableChange as the animationType argument.
     */
    public static final int ROTATE = 0, SCALE = 1;
    /**
     * Setting mIgnoreEvent here means the release that follows a long press does not also run the
     * normal press action.
     */
    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLongPressListener != null) {
                mLongPressListener.onLongPressed();
            }
            mIgnoreEvent = true;
            scaleButtonDown(mFloatingButton, null);
        }
    };
    private Animator mCenterDrawableAnimator;
    private boolean mButtonEnabled = true;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(final Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.floating_actions, this, true);

        setUIComponents();
    }

    /**
     * Set up the UI components. Create global and specific onTouch and onClick listeners.
     */
    private void setUIComponents() {
        mOverlay = findViewById(R.id.v_overlay);
        mOverlay.setVisibility(View.GONE);

        mFloatingButton = findViewById(R.id.b_floating_button);
        mFloatingButtonCenter = (ImageView) findViewById(R.id.iv_primary_button);
        mFloatingButtonCenterBg = (ImageView) findViewById(R.id.iv_button_background);
        mFloatingProgress = (ImageView) findViewById(R.id.iv_progress);

        mOptionsContainer = (LinearLayout) findViewById(R.id.ll_floating_options_container);

        setButtonsTouchListener(mFloatingButton, new IAction() {
            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public void performAction(View view) {
                // Expanding and collapsing happen only once options exist. The press listener is
                // still told about every enabled press, in either state.
                if (!mSingleButton) {
                    if (mIsExpanded) {
                        collapseFloatingOptions();
                    } else {
                        expandFloatingOptions();
                    }
                }

                // Perform action if the button is enabled
                if (mButtonEnabled && mPressListener != null) {
                    mPressListener.onPressed();
                }
            }

        }, false);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the padding is applied only on the first layout,
                // once the button has a real height.
                AppUtils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);

                // Bottom padding of the options container is the floating button height plus its vertical margins
                mOptionsContainer.setPadding(
                        mOptionsContainer.getPaddingLeft(),
                        mOptionsContainer.getPaddingTop(),
                        mOptionsContainer.getPaddingRight(),
                        mFloatingButton.getHeight() + ((LayoutParams) mFloatingButton.getLayoutParams()).bottomMargin +
                                ((LayoutParams) mFloatingButton.getLayoutParams()).topMargin);
            }
        });
    }

    /**
     * Set the diameter of the progress ring.
     * @param diameterDp Desired diameter in pixels
     * @param borderWidth Desired border (stroke witdh) in pixels
     */
    public void setProgressSize(int diameterDp, int borderWidth) {
        CircleProgressDrawable circleProgressDrawable = new CircleProgressDrawable(borderWidth, ContextCompat.getColor(getContext(), R.color.vf_dark_black),
                ContextCompat.getColor(getContext(), R.color.vf_white_opacity_35));
        circleProgressDrawable.setBounds(0, 0, diameterDp, diameterDp);
        circleProgressDrawable.setRotate(true);
        mFloatingProgress.setImageDrawable(circleProgressDrawable);

        mFloatingButtonCenter.getLayoutParams().width = diameterDp;
        mFloatingButtonCenter.getLayoutParams().height = diameterDp;
        // The background is inset by the stroke on both sides so it sits inside the ring. For
        // example, a diameter of 48 with a border of 4 gives 40.
        mFloatingButtonCenterBg.getLayoutParams().width = diameterDp - (2 * borderWidth);
        mFloatingButtonCenterBg.getLayoutParams().height = diameterDp - (2 * borderWidth);

        mFloatingProgress.getLayoutParams().width = diameterDp;
        mFloatingProgress.getLayoutParams().height = diameterDp;

        mFloatingButton.requestLayout();
    }

    /**
     * Sets the progress.
     * @param progress Progress value to set. The value must be between 0 and 100.
     */
    public void setProgress(int progress) {
        CircleProgressDrawable circleProgressDrawable = (CircleProgressDrawable) mFloatingProgress.getDrawable();
        // The first call creates the progress drawable with the default size and stroke
        // dimensions.
        if (circleProgressDrawable == null) {
            setProgressSize((int) getResources().getDimension(R.dimen.floating_action_progress_size),
                    (int) getResources().getDimension(R.dimen.floating_action_progress_stroke));
            circleProgressDrawable = (CircleProgressDrawable) mFloatingProgress.getDrawable();
        }

        // The ring fades in only when it is not already showing, so repeated updates do not
        // restart the fade.
        if (mFloatingProgress.getVisibility() != View.VISIBLE) {
            mFloatingProgress.setVisibility(View.VISIBLE);
            mFloatingProgress.setAlpha(0f);

            // Animate the progress to visible
            ViewCompat.animate(mFloatingProgress).alpha(1f).setDuration(200).start();
        }

        // Remove any listener and cancel previous animations on the progress
        if (mProgressAnimator != null) {
            // Update listeners are removed before cancelling, so the old animation cannot run the
            // completion step at 100.
            mProgressAnimator.removeAllUpdateListeners();
            mProgressAnimator.cancel();
        }

        // Start animating the progress
        final int targetProgress = progress;
        mProgressAnimator = ValueAnimator.ofInt((int) circleProgressDrawable.getCurrentProgress(), progress);
        mProgressAnimator.setDuration(400);
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final CircleProgressDrawable circleProgressDrawable = (CircleProgressDrawable) mFloatingProgress.getDrawable();
                if (circleProgressDrawable != null) {
                    circleProgressDrawable.setCurrentProgress((Integer) valueAnimator.getAnimatedValue());
                    circleProgressDrawable.invalidateSelf();
                }

                // The completion step runs only for a target of 100, when the animated value
                // reaches it on its final frame. It fades the ring out and bounces the button to 0.8
                // and back over 400 ms.
                if (targetProgress == 100 && ((Integer) valueAnimator.getAnimatedValue()) == 100) {
                    // Progress complete. Hide the progress and scale down/up the button
                    hideProgress(true);

                    ViewCompat.animate(mFloatingButton).scaleX(0.8f).scaleY(0.8f).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            // The listener stays on the view's animator: cleared, so the scale up ends the bounce.
                            ViewCompat.animate(mFloatingButton).setListener(null).scaleX(1f).scaleY(1f).setDuration(200).start();
                        }
                    }).start();
                }
            }
        });
        mProgressAnimator.start();
    }

    /**
     * Hides the progress
     * @param animated True if the progress indicator should smoothly disappear, false otherwise.
     */
    public void hideProgress(boolean animated) {
        if (animated && mFloatingProgress.getVisibility() == View.VISIBLE) {
            // The listener set through ViewCompat.animate stays attached for later animations on
            // the same view. It is cleared on end so that the next fade-in in setProgress does not
            // hide the ring again.
            ViewCompat.animate(mFloatingProgress).alpha(0f).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    mFloatingProgress.setVisibility(View.INVISIBLE);
                    ViewCompat.animate(mFloatingProgress).setListener(null);
                }
            }).start();
        } else {
            mFloatingProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Animates the change to the desired drawable resources.
     * @param iconResource Desired drawable icon resource
     * @param backgroundResource Desired drawable background resource
     * @param animationType Type of transformation applied
     */
    public void animateDrawableChange(final int iconResource, final int backgroundResource, @ImageAnimation int animationType) {
        // Cancel any previous animations
        if (mCenterDrawableAnimator != null) {
            mCenterDrawableAnimator.cancel();
        }

        if (animationType == ROTATE) {
            // A cancelled scale change does not grow back, so the icon is restored before rotating
            mFloatingButtonCenter.setScaleX(1f);
            mFloatingButtonCenter.setScaleY(1f);
            mFloatingButtonCenter.setAlpha(1f);

            // With a single value, the animation starts from the view's current rotationY.
            mCenterDrawableAnimator = ObjectAnimator.ofFloat(mFloatingButtonCenter, ROTATION_Y, 180f);
            mCenterDrawableAnimator.setDuration(400);
            ((ObjectAnimator) mCenterDrawableAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                // Variable used to validate if the new resources are set only once
                private boolean iconChanged;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The swap happens at 90°, when the icon is edge-on, so the change is not
                    // visible. iconChanged keeps it to a single swap per animation.
                    if (!iconChanged && ((Float) animation.getAnimatedValue()) >= 90f) {
                        // Changing the icon resources when the animation are in the middle
                        setIconResource(iconResource);
                        setIconBgResource(backgroundResource);
                        iconChanged = true;
                    }
                }
            });

            mCenterDrawableAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ending at 180° would leave the new icon mirrored. Resetting to 0 shows it
                    // the right way round, and because cancel also calls onAnimationEnd, this
                    // reset runs on cancel too.
                    mFloatingButtonCenter.setRotationY(0f);
                }
            });
            mCenterDrawableAnimator.start();
        } else if (animationType == SCALE) {
            mCenterDrawableAnimator = new AnimatorSet();
            ((AnimatorSet) mCenterDrawableAnimator).playTogether(
                    ObjectAnimator.ofFloat(mFloatingButtonCenter, SCALE_X, 0.5f),
                    ObjectAnimator.ofFloat(mFloatingButtonCenter, SCALE_Y, 0.5f),
                    ObjectAnimator.ofFloat(mFloatingButtonCenter, View.ALPHA, 0f));
            mCenterDrawableAnimator.setDuration(200);

            mCenterDrawableAnimator.addListener(new AnimatorListenerAdapter() {

                // Set when the shrink is cancelled, so no grow-back is started for it
                private boolean canceled;

                @Override
                public void onAnimationCancel(Animator animator) {
                    canceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (canceled) {
                        return;
                    }
                    // Changing the icon resources when the animation is finished
                    setIconResource(iconResource);
                    setIconBgResource(backgroundResource);

                    // The field is reassigned to the grow-back set, so a later cancel stops that
                    // second half. The whole change takes 200 + 200 ms.
                    mCenterDrawableAnimator = new AnimatorSet();
                    ((AnimatorSet) mCenterDrawableAnimator).playTogether(
                            ObjectAnimator.ofFloat(mFloatingButtonCenter, SCALE_X, 1f),
                            ObjectAnimator.ofFloat(mFloatingButtonCenter, SCALE_Y, 1f),
                            ObjectAnimator.ofFloat(mFloatingButtonCenter, View.ALPHA, 1f));
                    mCenterDrawableAnimator.setDuration(200);

                    mCenterDrawableAnimator.start();
                }
            });
            mCenterDrawableAnimator.start();
        }
    }

    /**
     * Sets the icon to the middle drawable of the the floating action button.
     * @param resId Icon resource
     */
    public void setIconResource(int resId) {
        mFloatingButtonCenter.setImageResource(resId);
    }

    /**
     * Defines the type (single button, or with options) for this floating action button configuration.
     * @param singleButton true for single button floating action button, false for a floating button with options
     */
    public void setSingleButton(boolean singleButton) {
        mSingleButton = singleButton;
    }

    /**
     * Set the Press Listener to the floating action button
     */
    public void setPressListener(PressListener pressListener) {
        mPressListener = pressListener;
    }

    /**
     * Set the Long Press Listener to the floating action button
     */
    public void setLongPressListener(LongPressListener longPressListener) {
        mLongPressListener = longPressListener;
    }

    /**
     * Sets the background to the middle drawable of the the floating action button.
     * @param resId Background resource
     */
    public void setIconBgResource(int resId) {
        mFloatingButtonCenterBg.setImageResource(resId);
    }

    /**
     * Expands the floating options. Animates the rotation of central button and
     * animates the labels and icons of the secondary action buttons.
     */
    public void expandFloatingOptions() {
        // Animate first the main button
        float fromDegrees = getCurrentButtonRotation(mFloatingButtonCenter, 0f);
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, -135f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mFloatingButtonCenter.startAnimation(rotateAnimation);

        if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE) {
            // The alpha is reset only when the view is fully opaque. A fade-out still in progress
            // continues from its current alpha, which avoids a flicker.
            if (ViewCompat.getAlpha(mOverlay) == 1f) {
                ViewCompat.setAlpha(mOverlay, 0f);
            }
            // ViewCompat animations start on their own on the next frame, so no start() call is
            // needed.
            ViewCompat.animate(mOverlay).alpha(1f).setDuration(300);
        }

        if (mRecentListActionBarOverlay != null) {
            mRecentListActionBarOverlay.setVisibility(View.VISIBLE);
            if (ViewCompat.getAlpha(mRecentListActionBarOverlay) == 1f) {
                ViewCompat.setAlpha(mRecentListActionBarOverlay, 0f);
            }
            ViewCompat.animate(mRecentListActionBarOverlay).alpha(1f).setDuration(300);
        }

        // Animate the options, each with an offset depending on its order in the options container
        // And apply with the offset previously calculated
        for (int i = 0; i < mOptionsContainer.getChildCount(); i++) {
            // Child 0 starts first. With 3 options, children 0, 1 and 2 start after 0, 50 and 100
            // ms.
            final int offset = i * 50;
            final View floatingButton = mOptionsContainer.getChildAt(i);

            // Animate the label
            final View labelContainer = floatingButton.findViewById(R.id.v_label_container);
            if (ViewCompat.getAlpha(labelContainer) == 1f) {
                ViewCompat.setAlpha(labelContainer, 0f);
            }
            if (labelContainer.getVisibility() == View.VISIBLE) {
                ViewCompat.animate(labelContainer).alpha(1f).setDuration(300).setStartDelay(offset);
            }

            // Get the height (difference in y) of the option button and translate Y between
            // the desired option button position and the current position
            float height = floatingButton.getHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatingButton.getLayoutParams();
            height += params.topMargin * 1.5f;
            // Each option starts below its resting place by its step times its distance from the
            // end of the list. With height 48 and topMargin 8, the step is 60, so with 3 options
            // child 0 starts 180 px down and child 2 starts 60 px down. If the option is
            // mid-animation, it starts from its current offset instead.
            final float fromY = getCurrentButtonTranslateY(floatingButton, height * (mOptionsContainer.getChildCount() - i));

            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                    0f, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, 0f);
            translateAnimation.setDuration(300);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillEnabled(true);
            animationSet.setFillAfter(true);
            animationSet.setStartOffset(offset);

            floatingButton.startAnimation(animationSet);
        }
        // The container is made visible after the animations are set, and fill-after keeps every
        // option at its resting position.
        mOptionsContainer.setVisibility(View.VISIBLE);

        mIsExpanded = true;
    }

    /**
     * Collapses the floating options. Animates the rotation of central button and
     * animates the labels and icons of the secondary action buttons.
     */
    public void collapseFloatingOptions() {
        // Animate first the main button
        float fromDegrees = getCurrentButtonRotation(mFloatingButtonCenter, -135f);
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, 0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mFloatingButtonCenter.startAnimation(rotateAnimation);

        if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(mOverlay).alpha(0f).setDuration(300);
        }
        if (mRecentListActionBarOverlay != null && mRecentListActionBarOverlay.getVisibility() == View.VISIBLE) {
            ViewCompat.animate(mRecentListActionBarOverlay).alpha(0f).setDuration(300);
        }

        // Animate the options, each with a smaller offset in relation to order on the options container
        // And apply with the offset previously calculated
        for (int i = 0; i < mOptionsContainer.getChildCount(); i++) {
            // Offsets are reversed relative to expand. With 3 options, children 0, 1 and 2 start
            // after 100, 50 and 0 ms.
            final int offset = ((mOptionsContainer.getChildCount() - 1) - i) * 50;
            final View floatingButton = mOptionsContainer.getChildAt(i);

            // Animate the label
            final View labelContainer = floatingButton.findViewById(R.id.v_label_container);
            if (labelContainer.getVisibility() == View.VISIBLE) {
                ViewCompat.animate(labelContainer).alpha(0f).setDuration(300).setStartDelay(offset);
            }

            // Get the height (difference in y) of the option button and translate Y between
            // the current option button position and the desired position
            float height = floatingButton.getHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatingButton.getLayoutParams();
            height += params.topMargin * 1.5f;
            final float fromY = getCurrentButtonTranslateY(floatingButton, 0f);

            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                    0f, Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, height * (mOptionsContainer.getChildCount() - i));
            translateAnimation.setDuration(300);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillEnabled(true);
            animationSet.setFillAfter(true);
            animationSet.setStartOffset(offset);

            floatingButton.startAnimation(animationSet);

            // Child 0 has the largest start offset and so finishes last. Only its end hides the
            // container and the top-bar overlay.
            if (i == 0) {
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mOptionsContainer.setVisibility(View.INVISIBLE);
                        if(mRecentListActionBarOverlay != null)
                            mRecentListActionBarOverlay.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
        mIsExpanded = false;
    }

    /**
     * Method to add a new option button in the container of Floating Action Button.
     * @param optionIcon Icon resource of the button
     * @param labelText String resource of the on screen text. Should be 0 if not desired
     * @param action Object with action (drawable and performAction()) to perform when button is triggered
     * @param collapseAfter True to collapse the Floating Option after execute action, false otherwise
     */
    public void addOption(@DrawableRes int optionIcon, @StringRes int labelText, IAction action,
                          boolean collapseAfter) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View floatingButton = inflater.inflate(R.layout.floating_action_option, mOptionsContainer, false);

        ImageView imageView = (ImageView) floatingButton.findViewById(R.id.iv_option);
        imageView.setImageResource(optionIcon);

        // A label resource of 0 leaves the label hidden. A shown label starts transparent and
        // fades in during expand.
        if (labelText > 0) {
            View labelContainer = floatingButton.findViewById(R.id.v_label_container);
            TextView labelView = (TextView) floatingButton.findViewById(R.id.tv_label);
            labelContainer.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(labelContainer, 0f);
            labelView.setText(mContext.getString(labelText));
        }

        setButtonsTouchListener(floatingButton, action, collapseAfter);

        mOptionsContainer.addView(floatingButton);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillEnabled(true);
        scaleAnimation.setFillAfter(true);

        floatingButton.startAnimation(scaleAnimation);
        floatingButton.clearAnimation();

        // Adding any option turns this into a multi-option button.
        mSingleButton = false;
    }

    /**
     * Sets an onTouch listener to the buttons. Also, identifies
     * if event should be ignored when the touch leaves the button bounds.
     * @param floatingButton Button to apply listener
     * @param action Object with action to perform when button is triggered
     * @param collapseAfter True to collapse the Floating Option after execute action, false otherwise
     */
    private void setButtonsTouchListener(final View floatingButton, final IAction action,
                                         final boolean collapseAfter) {

        floatingButton.setOnTouchListener(new OnTouchListener() {
            Rect rect = new Rect();

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                int eventAction = event.getAction();

                if (v.getVisibility() != View.VISIBLE) return false;

                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false on touch-down stops the rest of this gesture from
                        // reaching the listener.
                        if (!mButtonEnabled) return false;

                        mIgnoreEvent = false;
                        // Bounds are captured in parent coordinates at touch-down and reused for
                        // every later move of the same gesture.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        scaleButtonUp(floatingButton);

                        // Start the long press runnable if button is enabled
                        if (mButtonEnabled && mLongPressListener != null && floatingButton == mFloatingButton) {
                            // The long-press callback is posted only when a listener exists, and
                            // it is removed on release, cancel or when the touch leaves the
                            // bounds.
                            postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                        }
                        // Only touch-down returns true. That is what keeps move and up events
                        // coming for the gesture.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are local to the button, so adding its left/top
                        // converts them into the parent's coordinate space that rect was captured
                        // in. For example, a button at left 100 with a touch at x 10 is tested at
                        // 110.
                        if (!mIgnoreEvent && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            mIgnoreEvent = true;
                            // Leaving the bounds shrinks the button back without running the
                            // action, and the rest of the gesture is ignored.
                            scaleButtonDown(floatingButton, null);

                            if (mLongPressListener != null) {
                                removeCallbacks(mLongPressRunnable);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!mIgnoreEvent) {
                            // The action runs only after the 50 ms scale-back animation ends.
                            scaleButtonDown(floatingButton, new IAction() {
                                @Override
                                public int getDrawable() {
                                    return 0;
                                }

                                @Override
                                public void performAction(View view) {
                                    action.performAction(view);
                                    if (collapseAfter) {
                                        collapseFloatingOptions();
                                    }
                                }
                            });
                        }
                        if (mLongPressListener != null) {
                            removeCallbacks(mLongPressRunnable);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (!mIgnoreEvent) {
                            scaleButtonDown(floatingButton, null);
                        }
                        if (mLongPressListener != null) {
                            removeCallbacks(mLongPressRunnable);
                        }
                        break;

                }
                return false;
            }
        });
    }

    /**
     * Animates the scale of button to an increased state.
     * @param floatingButton Button to apply scale
     */
    private void scaleButtonUp(View floatingButton) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(floatingButton, SCALE_X, 1.1f),
                ObjectAnimator.ofFloat(floatingButton, SCALE_Y, 1.1f));
        animatorSet.setDuration(50);
        animatorSet.start();
    }

    /**
     * Animates the scale of button to the usual state of icons and labels.
     * @param floatingButton Button to apply scale
     * @param action Object with action to perform when scale animation is finished
     */
    private void scaleButtonDown(final View floatingButton, final IAction action) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(floatingButton, SCALE_X, 1f),
                ObjectAnimator.ofFloat(floatingButton, SCALE_Y, 1f));
        animatorSet.setDuration(50);
        if (action != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view passed to performAction is the button that was pressed.
                    action.performAction(floatingButton);
                }
            });
        }
        animatorSet.start();
    }

    /**
     * Method that returns current scale of an animation.
     * @param view View to apply scale
     * @param defaultScale Desired scale
     * @return Float with the current scale. If View doesn't have animation, returns defaultScale
     */
    private float getCurrentButtonScale(View view, float defaultScale) {
        Animation previousAnimation = view.getAnimation();
        float scale = defaultScale;

        if (previousAnimation != null) {
            float[] matrix = new float[9];
            Transformation animationTransformation = new Transformation();
            previousAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationTransformation);
            animationTransformation.getMatrix().getValues(matrix);
            // MSCALE_X equals the scale only while the transformation has no rotation. Like the
            // other helpers, this cancels the animation it reads.
            scale = matrix[Matrix.MSCALE_X];

            previousAnimation.setAnimationListener(null);
            previousAnimation.cancel();
        }

        return scale;
    }

    /**
     * Method that returns current rotation of an animation.
     * @param view View to apply rotation
     * @param defaultRotation Desired rotation
     * @return Float with the current rotation. If View doesn't have animation, returns defaultRotation
     */
    private float getCurrentButtonRotation(View view, float defaultRotation) {
        Animation previousAnimation = view.getAnimation();
        float rotation = defaultRotation;

        // An ended fill-after animation still reports its final angle, so after an expand this
        // returns -135 even without a running animation.
        if (previousAnimation != null) {
            float[] matrix = new float[9];
            Transformation animationTransformation = new Transformation();
            previousAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationTransformation);
            animationTransformation.getMatrix().getValues(matrix);
            // For a rotation matrix MSCALE_X is cos θ and MSKEW_X is -sin θ, so atan2(-MSKEW_X,
            // MSCALE_X) recovers θ. At -45°, MSKEW_X ≈ 0.707 and MSCALE_X ≈ 0.707, which gives
            // -45.
            rotation = (float) Math.toDegrees(Math.atan2(-matrix[Matrix.MSKEW_X], matrix[Matrix.MSCALE_X]));

            // Removing the listener before cancelling stops a cancelled collapse from hiding the
            // options container after an expand has replaced it.
            previousAnimation.setAnimationListener(null);
            previousAnimation.cancel();
        }

        return rotation;
    }

    /**
     * Method that returns current Y translation of an animation.
     * @param view View to apply translation
     * @param defaultTranslateY Desired Y translation
     * @return Float with the current Y translation. If View doesn't have animation, returns defaultTranslateY
     */
    private float getCurrentButtonTranslateY(View view, float defaultTranslateY) {
        Animation previousAnimation = view.getAnimation();
        float translateY = defaultTranslateY;

        // An ended animation is ignored, so after a finished expand the collapse starts from the
        // default 0 rather than a leftover value.
        if (previousAnimation != null && !previousAnimation.hasEnded()) {
            float[] matrix = new float[9];
            Transformation animationTransformation = new Transformation();
            previousAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationTransformation);
            animationTransformation.getMatrix().getValues(matrix);
            translateY = matrix[Matrix.MTRANS_Y];

            previousAnimation.setAnimationListener(null);
            previousAnimation.cancel();
        }

        return translateY;
    }

    /**
     * Method that restores to the collapsed state the view
     * Restores to the central icon and hide options
     */
    public void restoreToCollapsedState() {
        if (mOptionsContainer == null || mFloatingButtonCenter == null)
            return;

        mOptionsContainer.setVisibility(View.INVISIBLE);
        // A zero-degree fill-after rotation replaces the -135° fill of an expand, so the icon is
        // shown upright without animating.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 0);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);
        mFloatingButtonCenter.startAnimation(rotateAnimation);

        for (int i = 0; i < mOptionsContainer.getChildCount(); i++) {
            // Clearing each option's fill-after leaves no translated options behind.
            mOptionsContainer.getChildAt(i).clearAnimation();
        }

        if (mOverlay != null && mOverlay.getVisibility() == View.VISIBLE) {
            ViewCompat.setAlpha(mOverlay, 0f);
        }
        if (mRecentListActionBarOverlay != null && mRecentListActionBarOverlay.getVisibility() == View.VISIBLE) {
            ViewCompat.setAlpha(mRecentListActionBarOverlay, 0f);
            mRecentListActionBarOverlay.setVisibility(View.GONE);
        }
        mIsExpanded = false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // If the floating action button is expanded, collapses first on any touch
        boolean result = false;
        // While expanded, any touch that reaches this layout collapses the options and is
        // consumed.
        if (mIsExpanded) {
            collapseFloatingOptions();
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Leaving the window snaps the options closed, so they are never shown already expanded
        // when the window comes back.
        if (visibility != View.VISIBLE) {
            restoreToCollapsedState();
        }
    }

    /**
     * Hides the floating button by sliding it down
     */
    public void dismiss() {
        if (mFloatingButton != null) {
            // Sliding down by the button height plus its bottom margin moves it fully past its
            // resting edge. Fill-after holds it there until it becomes invisible.
            float position = mFloatingButton.getHeight() + ((LayoutParams) mFloatingButton.getLayoutParams()).bottomMargin;
            Animation rotateAnimation = new TranslateAnimation(0, 0, 0, position);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFloatingButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mFloatingButton.startAnimation(rotateAnimation);
        }
    }

    public void show() {
        if (mFloatingButton != null) {
            float position = mFloatingButton.getHeight() + ((LayoutParams) mFloatingButton.getLayoutParams()).bottomMargin;
            Animation rotateAnimation = new TranslateAnimation(0, 0, position, 0);
            rotateAnimation.setDuration(300);
            rotateAnimation.setFillEnabled(true);
            rotateAnimation.setFillAfter(true);
            mFloatingButton.startAnimation(rotateAnimation);
            // The button is made visible right away so the slide-up can be seen.
            mFloatingButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public View getFloatingButton() {
        return mFloatingButton;
    }

    public interface LongPressListener {
        void onLongPressed();
    }

    public interface PressListener {
        void onPressed();
    }

    public void setButtonEnabled(boolean enabled) {
        mButtonEnabled = enabled;
    }

    public boolean isButtonEnabled() {
        return mButtonEnabled;
    }

    public void centerButton() {
        ((LayoutParams) mFloatingButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        ((LayoutParams) mFloatingButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        ((LayoutParams) mFloatingButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        mFloatingButton.requestLayout();
    }

    public void enableOverlay(View topBar) {
        // The overlay becomes visible but transparent. Expand and collapse fade only overlays that
        // are already visible.
        mOverlay.setVisibility(VISIBLE);
        ViewCompat.setAlpha(mOverlay, 0f);
        mRecentListActionBarOverlay = topBar;
        ViewCompat.setAlpha(mRecentListActionBarOverlay, 0f);
        // Tapping the top bar while the options are expanded collapses them.
        mRecentListActionBarOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseFloatingOptions();
            }
        });
    }
}
