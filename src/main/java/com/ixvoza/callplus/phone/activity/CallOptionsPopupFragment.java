/*
 * Shows a popup of in-call options that slides up over a dimmable background. On resume it
 * animates the popup's bottom margin from minus its height up to zero while fading the background
 * in. The keypad and return options ask TelecomManager to show the in-call screen with or without
 * the dialpad. Every click, including add-call and background taps, then runs the reverse
 * animation. When hiding ends, the fragment is passed to the hosting activity, which is captured
 * in onAttach as an OnAnimationEndInterface.
 */
package com.ixvoza.callplus.phone.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.OnAnimationEndInterface;
import com.ixvoza.callplus.utils.Logger;

public class CallOptionsPopupFragment extends Fragment implements View.OnClickListener {

    private TextView mUseKeypad;
    private TextView mReturnCall;
    private TextView mAddCall;
    private View mDimmableBg;
    private RelativeLayout mPopupContainer;

    /**
     * Minus the popup height: the start value of the show animation and the end value of the hide
     * animation. For example, a 200 px popup gives -200.
     */
    private int mPopupBottomMargin;
    private static final long ANIMATION_DURATION = 600L;

    private static final String LOGTAG = CallOptionsPopupFragment.class.getName();
    private OnAnimationEndInterface onAnimationEndInterface;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout attributes on the root element are not applied
        // against a container.
        View root = inflater.inflate(R.layout.c_call_options, null);
        // Computed here so the value is ready before onResume starts the show animation.
        mPopupBottomMargin = -(int) getResources().getDimension(R.dimen.c_call_options_popup_height);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUseKeypad = (TextView) view.findViewById(R.id.c_open_keypad);
        mReturnCall = (TextView) view.findViewById(R.id.c_return_to_call);
        mAddCall = (TextView) view.findViewById(R.id.c_add_call);

        mUseKeypad.setOnClickListener(this);
        mReturnCall.setOnClickListener(this);
        mAddCall.setOnClickListener(this);

        mPopupContainer = (RelativeLayout) view.findViewById(R.id.c_call_options_popup_container);
        mDimmableBg = view.findViewById(R.id.c_call_options_dimmable_bg);
        mDimmableBg.setOnClickListener(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View button) {

        try {
            // TelecomManager requires API 21, which the TargetApi annotation reflects.
            TelecomManager tm = (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
            if (button.equals(mUseKeypad)) {
                // true asks for the in-call screen with the dialpad shown; the return option below
                // passes false.
                tm.showInCallScreen(true);
            } else if (button.equals(mReturnCall)) {
                tm.showInCallScreen(false);
            }
        } catch (SecurityException e) {
            // Ignoring this issue
            Logger.w(LOGTAG, "Something went wrong with permissions to show incall screen");
        }

        // Every click reaches this point, including add-call, the background and clicks that hit a
        // SecurityException.
        startHidePopupAnimation();
    }

    protected void startShowPopupAnimation(final boolean bgDimmAnimation) {
        // For example, with a 200 px popup the margin goes from -200 to 0 over 600 ms.
        ValueAnimator anim = ValueAnimator.ofInt(mPopupBottomMargin, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                // The cast requires the popup container's parent to be a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPopupContainer.getLayoutParams();
                layoutParams.bottomMargin = val;
                mPopupContainer.setLayoutParams(layoutParams);

                if (bgDimmAnimation) {
                    // The background alpha follows the animated fraction from 0 to 1 only when
                    // requested; onResume always requests it.
                    mDimmableBg.setAlpha(valueAnimator.getAnimatedFraction());
                }
            }
        });
        anim.setDuration(ANIMATION_DURATION);
        // setFrameDelay is static, so it sets the frame delay for all ValueAnimators in the
        // process, not just this one.
        ValueAnimator.setFrameDelay(20L);
        anim.start();

    }

    protected void startHidePopupAnimation() {
        ValueAnimator anim = ValueAnimator.ofInt(0, mPopupBottomMargin);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPopupContainer.getLayoutParams();
                layoutParams.bottomMargin = val;
                mPopupContainer.setLayoutParams(layoutParams);

                // Unlike showing, hiding always fades the background, from 1 down to 0.
                mDimmableBg.setAlpha(1.0f - valueAnimator.getAnimatedFraction());
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hands this fragment to the host when the slide-out finishes.
                onAnimationEndInterface.onCallOptionsPopupAnimationCompleted(CallOptionsPopupFragment.this);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        anim.setDuration(ANIMATION_DURATION);
        anim.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replays the show animation from the hidden position.
        startShowPopupAnimation(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement the interface, the error is only logged and the
            // field stays null.
            onAnimationEndInterface = (OnAnimationEndInterface) activity;
        } catch (ClassCastException e) {
            Logger.e(LOGTAG, "Activity must implement OnAnimationEndInterface");
        }
    }
}
