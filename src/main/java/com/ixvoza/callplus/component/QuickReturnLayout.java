/*
 * Slides a view in and out by animating its FrameLayout bottom margin between 0 (shown) and a
 * dimension resource value (hidden), and reports progress to an optional listener. showLayout and
 * hideLayout both record the target state and cancel any running margin animation. Each then
 * either reports the end at once, when the margin already matches, or runs a ValueAnimator that
 * rewrites the layout params on every frame. resetLayout jumps to the hidden margin without
 * animating. onFinishInflate must have run before hiding or resetting, since it loads the hidden
 * margin, and the view's layout params must be FrameLayout.LayoutParams.
 */
package com.ixvoza.callplus.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ixvoza.callplus.R;

public class QuickReturnLayout extends QuickReturnButton {

    private static final String LOGTAG = QuickReturnLayout.class.getName();

    public static final long ANIMATION_DURATION = 200;

    /**
     * True after showLayout, false after hideLayout or resetLayout; it is set when the call is
     * made, not when its animation ends.
     */
    private boolean mIsLayoutVisible;

    /**
     * Hidden-state bottom margin in pixels, loaded in onFinishInflate; it is also the divisor for
     * the progress fraction passed to the listener.
     */
    private int mBottomMargin;

    /**
     * Square of the scaled touch slop, set in onFinishInflate; a slop of 8 px gives 64.
     */
    private int mClickPixelSquareThreshold;

    private int mDownEventX;

    private int mDownEventY;

    private int mEventY;

    /**
     * Optional listener; every callback site checks it for null, so leaving it unset only silences
     * the events.
     */
    private QuickReturnLayoutAnimationListener mQuickReturnLayoutAnimationListener;

    /**
     * Most recently started margin animator, kept so the next show, hide or reset can cancel it;
     * it is not cleared afterwards, and cancelling an ended ValueAnimator has no effect.
     */
    private ValueAnimator mMarginAnimator;

    public QuickReturnLayout(final Context context) {
        super(context);
    }

    public QuickReturnLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickReturnLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // getDimension returns a float in pixels, and the cast truncates any fraction.
        mBottomMargin = (int) getResources().getDimension(R.dimen.c_dialer_bottom_margin);

        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        int clickPixelThreshold = viewConfiguration.getScaledTouchSlop();
        mClickPixelSquareThreshold = clickPixelThreshold * clickPixelThreshold;
    }

    public void hideLayout() {
        mIsLayoutVisible = false;
        // Cancelling a running show animation also fires its onAnimationEnd, so the listener may
        // get onShowAnimationEnd just before this hide starts; mIsLayoutVisible is already false
        // by then.
        cancelMarginAnimation();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        final int startMargin = params.bottomMargin;
        final int endMargin = mBottomMargin;

        // Already at the hidden margin: the end is reported straight away, with no start or update
        // callbacks.
        if (startMargin == endMargin) {
            if (mQuickReturnLayoutAnimationListener != null) {
                mQuickReturnLayoutAnimationListener.onHideAnimationEnd();
            }
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(startMargin, endMargin);
            mMarginAnimator = valueAnimator;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int margin = (Integer) animation.getAnimatedValue();

                    if (mQuickReturnLayoutAnimationListener != null) {
                        // Fraction of the hidden margin: with mBottomMargin 120 and margin 60 this
                        // is 0.5, and it rises toward 1.0 while hiding.
                        float marginPercentage = (float) margin / mBottomMargin;
                        mQuickReturnLayoutAnimationListener.onHideAnimationUpdate(marginPercentage);
                    }

                    // Fetches the current params again and calls setLayoutParams so the new margin
                    // triggers a relayout.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    lp.bottomMargin = margin;
                    setLayoutParams(lp);
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    if (mQuickReturnLayoutAnimationListener != null) {
                        mQuickReturnLayoutAnimationListener.onHideAnimationStart();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                // Also runs when a later show, hide or reset cancels this animator, because
                // ValueAnimator.cancel calls onAnimationEnd after onAnimationCancel.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mQuickReturnLayoutAnimationListener != null) {
                        mQuickReturnLayoutAnimationListener.onHideAnimationEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            valueAnimator.setDuration(ANIMATION_DURATION);

            valueAnimator.start();
        }
    }

    public void showLayout() {
        mIsLayoutVisible = true;
        cancelMarginAnimation();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        final int startMargin = params.bottomMargin;
        // The shown state is a zero bottom margin.
        final int endMargin = 0;

        if (startMargin == endMargin) {
            if (mQuickReturnLayoutAnimationListener != null) {
                mQuickReturnLayoutAnimationListener.onShowAnimationEnd();
            }
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(startMargin, endMargin);
            mMarginAnimator = valueAnimator;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int margin = (Integer) animation.getAnimatedValue();

                    if (mQuickReturnLayoutAnimationListener != null) {
                        // Falls toward 0.0 while showing; with mBottomMargin 120 and margin 30
                        // this is 0.25.
                        float marginPercentage = (float) margin / mBottomMargin;
                        mQuickReturnLayoutAnimationListener.onShowAnimationUpdate(marginPercentage);
                    }

                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                    lp.bottomMargin = margin;
                    setLayoutParams(lp);
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    if (mQuickReturnLayoutAnimationListener != null) {
                        mQuickReturnLayoutAnimationListener.onShowAnimationStart();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mQuickReturnLayoutAnimationListener != null) {
                        mQuickReturnLayoutAnimationListener.onShowAnimationEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            valueAnimator.setDuration(ANIMATION_DURATION);

            valueAnimator.start();
        }
    }

    private void cancelMarginAnimation() {
        if (mMarginAnimator != null) {
            mMarginAnimator.cancel();
        }
    }

    public boolean isLayoutVisible() {
        return mIsLayoutVisible;
    }

    public void setLayoutAnimationListener(QuickReturnLayoutAnimationListener listener) {
        mQuickReturnLayoutAnimationListener = listener;
    }

    /**
     * Puts the view straight into the hidden state without animating, and reports it as a finished
     * hide so listeners end up as they would after hideLayout.
     */
    public void resetLayout() {
        mIsLayoutVisible = false;
        cancelMarginAnimation();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.bottomMargin = mBottomMargin;
        setLayoutParams(params);
        if (mQuickReturnLayoutAnimationListener != null) {
            mQuickReturnLayoutAnimationListener.onHideAnimationEnd();
        }
    }

    /**
     * Callbacks for show and hide; marginPercentage is the current bottom margin divided by the
     * hidden margin, 0.0 when fully shown and 1.0 when fully hidden.
     */
    public interface QuickReturnLayoutAnimationListener {
        public void onShowAnimationStart();
        public void onShowAnimationEnd();
        public void onShowAnimationUpdate(float marginPercentage);

        public void onHideAnimationStart();
        public void onHideAnimationEnd();
        public void onHideAnimationUpdate(float marginPercentage);
    }
}
