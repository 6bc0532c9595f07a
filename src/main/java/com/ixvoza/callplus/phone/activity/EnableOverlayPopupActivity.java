/*
 * Bottom-sheet popup that asks the user to allow drawing over other apps. The popup container
 * starts below the screen, pushed down by a negative bottom margin equal to the popup height. One
 * second after each resume it slides up to margin 0 while the dimmable background fades in.
 * Tapping the background or the cancel button slides it back down, fades the background out and
 * finishes the activity when that animation ends. The OK button instead opens the overlay setting
 * through NewPermissionModelUtils and finishes at once.
 */
package com.ixvoza.callplus.phone.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;

import java.lang.ref.SoftReference;

/**
 * Popup activity for enable overlay permission.
 */
public class EnableOverlayPopupActivity extends BaseFragmentActivity{


    /**
     * Popup Animation duration.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * Popup bootom margin used for animation.
     */
    private int mPopupBottomMargin;
    /**
     * Popup container.
     */
    private View mPopupContainer;

    /**
     * buttons
     */
    private TextView mOkBtnView;
    private TextView mCancelBtnView;

    /**
     * bg
     */
    private View mDimmableBg;

    /**
     * texts description
     */
    private TextView mTitle;
    private TextView mMessage;


    /**
     * Displays the popup for the permissions for overlay.
     */
    public static void showEnableOverlayPopup(Context ctx){
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as a service or the application
        // context, start this screen. FLAG_ACTIVITY_NO_ANIMATION suppresses the system window
        // transition, so only the popup's own slide is seen.
        Intent launchIntent = new Intent(ctx, EnableOverlayPopupActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(launchIntent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_enable_overlay_popup_activity);
        // get readljust the bottom margin to initial position
        mPopupBottomMargin = -(int)getResources().getDimension(R.dimen.c_enable_overlay_popup_height);
        mPopupContainer = findViewById(R.id.popup_container);
        FrameLayout.LayoutParams containerParams = ((FrameLayout.LayoutParams)mPopupContainer.getLayoutParams());
        containerParams.bottomMargin = mPopupBottomMargin;
        mPopupContainer.setLayoutParams(containerParams);

        // get and customize bottons
        mOkBtnView = (TextView) findViewById(R.id.popup_ok_btn);
        mCancelBtnView = (TextView) findViewById(R.id.popup_cancel_btn);

        // description
        mTitle = (TextView) findViewById(R.id.popup_title);
        mMessage = (TextView) findViewById(R.id.popup_message);

        // bg
        mDimmableBg = findViewById(R.id.popup_dimmable_bg);
        // Tapping outside the popup behaves exactly like the cancel button.
        mDimmableBg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelClick();
            }
        });

        // config
        mCancelBtnView.setText(R.string.c_no_thanks);
        mCancelBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClick();
            }
        });
        mTitle.setText(R.string.c_enable_overlay_title);
        mMessage.setText(R.string.c_enable_overlay_descr);
        mOkBtnView.setText(R.string.c_enable);
        mOkBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is opened through a SoftReference to this activity. The
                // popup then finishes immediately, without playing the hide animation.
                NewPermissionModelUtils.launchDrawOverOtherSetting(new SoftReference<>( EnableOverlayPopupActivity.this ));
                finish();
            }
        });
    }

    private void cancelClick(){
        startHidePopupAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set the animation...
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startShowPopupAnimation(true);
            }
        },1000);
    }

    /**
     * Start popup show animation.
     *
     * @param showBg Specify if the bg overlay must be animated too or not.
     */
    protected void startShowPopupAnimation(boolean showBg){
        // Each frame writes the animated bottom margin back into the layout params, moving the
        // popup from the hidden value up to 0. With a margin of -200, an animated value of -100
        // places it halfway up. When showBg is true, the background alpha follows the animated
        // fraction from 0 to 1.
        ValueAnimator va = ValueAnimator.ofInt(mPopupBottomMargin, 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int)animation.getAnimatedValue();
                FrameLayout.LayoutParams containerParams = ((FrameLayout.LayoutParams)mPopupContainer.getLayoutParams());
                containerParams.bottomMargin = y;
                mPopupContainer.setLayoutParams(containerParams);
                if (showBg) {
                    mDimmableBg.setAlpha(animation.getAnimatedFraction());
                }
            }
        });
        va.setDuration(ANIMATION_DURATION);
        va.start();
    }

    /**
     * Start popup hide animation.
     */
    protected void startHidePopupAnimation(){
        // Mirror of the show animation: the margin goes from 0 back to the hidden value while the
        // background alpha falls from 1 to 0. The background is always faded here, whatever showBg
        // was when the popup appeared.
        ValueAnimator va = ValueAnimator.ofInt(0, mPopupBottomMargin);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int)animation.getAnimatedValue();
                FrameLayout.LayoutParams containerParams = ((FrameLayout.LayoutParams)mPopupContainer.getLayoutParams());
                containerParams.bottomMargin = y;
                mPopupContainer.setLayoutParams(containerParams);
                mDimmableBg.setAlpha(1-animation.getAnimatedFraction());
            }
        });
        va.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Finishing only after the slide-down completes keeps the animation visible.
                // overridePendingTransition(0, 0) removes the system exit transition, so the popup
                // is not animated a second time.
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.setDuration(ANIMATION_DURATION);
        va.start();
    }

}
