/*
 * Shows a slide-up popup for an unanswered call to the number in the host activity's EXTRA_USER
 * intent extra, offering to call back or to leave a message. onCreateView builds the view, parks
 * the container at a negative bottom margin equal to the popup height, and fills in a contact name
 * and avatar. It also wires the buttons and logs a displayed event, and onViewCreated then starts
 * the show animation. The show and hide animations both move the container's bottom margin between
 * that negative value and zero, and the show animation schedules an automatic hide 4.5 seconds
 * after it ends. When the hide ends, the dialog is dismissed and the host is either finished or
 * notified, depending on which activity hosts it.
 */
package com.ixvoza.callplus.phone.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.incallui.CallPlusInCallActivity;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.phone.activity.LeaveAMessageActivity;
import com.ixvoza.callplus.phone.activity.UnansweredPopupActivity;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.smapi.EventUnansweredDisplayed;
import com.ixvoza.callplus.smapi.EventUnansweredPopUp;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

public class UnansweredPopupFragment extends DialogFragment {
    private static final String LOGTAG = UnansweredPopupFragment.class.getName();
    private static final String EXTRA_USER = "EXTRA_USER";
    /**
     * Duration in milliseconds shared by the show and hide animations.
     */
    private static final long ANIMATION_DURATION = 300L;
    /**
     * Delay in milliseconds, counted from the end of the show animation, before the popup hides
     * itself.
     */
    private static final long AUTO_CLOSE_TIME = 4500L;

    /**
     * Negative popup height in pixels, which is the hidden position; a margin of zero is the fully
     * shown position.
     */
    private int mPopupBottomMargin;

    private View mPopupContainer;
    private TextView mUserName;
    private View mDimmableBg;
    private TextView mCallBackBtnView, mSendMessageBtnView;
    private String mUser;
    private String mName;
    private SharedPreferences mPrefs;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.c_unanswered_popup_fragment, container, false);
        mPrefs = getActivity().getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        //Dimensions
        mPopupBottomMargin = -(int) getResources().getDimension(R.dimen.c_unanswered_popup_height);

        //Root
        mPopupContainer = rootView.findViewById(R.id.popup_container);

        //Initialize views
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) mPopupContainer.getLayoutParams();
        // Starting at the hidden end of the animation range keeps the first drawn frame from
        // showing the popup before it slides in.
        containerParams.bottomMargin = mPopupBottomMargin;
        mPopupContainer.setLayoutParams(containerParams);

        mSendMessageBtnView = (TextView) rootView.findViewById(R.id.popup_send_msg_btn);
        mCallBackBtnView = (TextView) rootView.findViewById(R.id.popup_call_back_btn);
        mUserName = (TextView) rootView.findViewById(R.id.popup_user_name);
        // The number is read from the host activity's intent rather than from fragment arguments,
        // so the host must supply EXTRA_USER.
        mUser = getActivity().getIntent().getStringExtra(EXTRA_USER);

        //get the name from the contacts
        Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI,
                Uri.encode(mUser)), null, null, null, "search_display_name_sorted");
        // Only the first row, sorted by display name, is used; with no match mName stays null and
        // the label falls back to the raw number.
        if (c != null && c.moveToFirst()) {
            mName = c.getString(c.getColumnIndex("search_display_name"));
        }
        // Called on both the match and the no-match path so the cursor is not left open.
        DBUtils.closeCursor(c);

        //image
        ImageView avatarImg = (ImageView) rootView.findViewById(R.id.popup_avatar_image);
        Bitmap profileImage = DBUtils.getBigRoundedAvatarByNumber(getActivity().getBaseContext(), mUser);
        avatarImg.setImageBitmap(profileImage);

        //Send Message Button
        mSendMessageBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message screen receives both the resolved name, possibly null, and the raw
                // number.
                Intent intent = new Intent(getActivity().getApplicationContext(), LeaveAMessageActivity.class);
                intent.putExtra("EXTRA_USER_NAME", mName);
                intent.putExtra("EXTRA_USER", mUser);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The custom enter animation is applied only on API 16 and above, and older
                // devices get the default transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Bundle opts = ActivityOptions.makeCustomAnimation(getActivity().getApplicationContext(), R.anim.leave_a_message_enter, 0).toBundle();
                    startActivity(intent, opts);
                } else {
                    startActivity(intent);
                }
                EventUnansweredPopUp smapiEvent = new EventUnansweredPopUp("add-message");
                SmapiManager.addEventAsync(smapiEvent);

                // The popup hides after handing off, and the end of the hide finishes or notifies
                // the host.
                startHidePopupAnimation();
            }
        });

        //Dimmable Background
        mDimmableBg = rootView.findViewById(R.id.popup_dimmable_bg);
        mDimmableBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed area only hides the popup and logs no button event.
                cancelClick();
            }
        });

        //Call Back Button
        mCallBackBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is converted to E.164 before dialing.
                TelephonyUtils.callNumber(getActivity(), PhoneNumberUtilsWrapper.formatNumberToE164(getActivity().getApplicationContext(), mUser, null, false), "TRIGGER_CALL_LOG", "not-set");

                EventUnansweredPopUp smapiEvent = new EventUnansweredPopUp("re-call");
                SmapiManager.addEventAsync(smapiEvent);

                startHidePopupAnimation();
            }
        });

        //set the values
        mUserName.setText(!TextUtils.isEmpty(mName) ? mName : mUser);

        /**
         * Added this for SMAPI purpose
         */
        String typeOfTheCall = mPrefs.getString("SMAPI_CALL_TYPE", "cs");
        // The call type defaults to "cs" when the preference is missing; this event is logged on
        // each view creation, including recreation.
        EventUnansweredDisplayed smapiEvent = new EventUnansweredDisplayed(typeOfTheCall);
        SmapiManager.addEventAsync(smapiEvent);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing true makes the background fade in together with the slide.
        startShowPopupAnimation(true);
    }

    private void cancelClick() {
        startHidePopupAnimation();
    }

    /**
     * Starts the slide up animation of the unanswered popup.
     */
    protected void startShowPopupAnimation(boolean bgDimmAnimation) {
        // For a 200px popup the margin runs from -200 to 0 over 300 ms, and the animated fraction,
        // from 0 to 1, drives the background alpha.
        ValueAnimator va = ValueAnimator.ofInt(mPopupBottomMargin, 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int marginBottom = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) mPopupContainer.getLayoutParams();
                containerParams.bottomMargin = marginBottom;
                mPopupContainer.setLayoutParams(containerParams);

                // When false, the background keeps whatever alpha it already has.
                if (bgDimmAnimation) {
                    mDimmableBg.setAlpha(valueAnimator.getAnimatedFraction());
                }
            }
        });

        //add listener to hide the popup automatically after a period of time
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The delayed hide is posted regardless of whether the user has already tapped a
                // button, and the catch logs and swallows any exception it throws, for instance
                // after the popup is gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //call the hide animation
                            startHidePopupAnimation();
                        } catch (Exception e) {
                            Logger.w(LOGTAG, "Error auto-closing UnansweredPopupFragment", e);
                        }
                    }
                }, AUTO_CLOSE_TIME);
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

    public void startHidePopupAnimation() {

        // Reverses the show range, from 0 back to the negative height, while the background alpha
        // fades from 1 to 0.
        ValueAnimator va = ValueAnimator.ofInt(0, mPopupBottomMargin);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int marginBottom = (int) valueAnimator.getAnimatedValue();
                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) mPopupContainer.getLayoutParams();
                containerParams.bottomMargin = marginBottom;
                mPopupContainer.setLayoutParams(containerParams);

                mDimmableBg.setAlpha(1.0f - valueAnimator.getAnimatedFraction());
            }
        });

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The state-loss variant avoids an exception when the hide ends after the host has
                // saved its instance state.
                dismissAllowingStateLoss();

                // getActivity can return null once the fragment is detached; any other host is
                // left as it is after the dismiss.
                final Activity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof UnansweredPopupActivity) {
                        //The Unanswered popup is shown on a separate activity
                        activity.finish();
                    } else if (activity instanceof CallPlusInCallActivity) {
                        //The Unanswered popup is shown inside the CallPlusInCallActivity
                        ((CallPlusInCallActivity) activity).onUnansweredFragmentDismissed();
                    }
                }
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
