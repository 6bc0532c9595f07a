package com.calmetra.wmc.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.callbar.CallBar;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.incall.CallStateListener;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Custom action bar that inflates R.layout.actionbar into itself and exposes the title, subtitle,
 * counter, action buttons, list item, search view, status rollout and call time through this one
 * class. It listens for call state changes only after enableChronometer() has registered it, and
 * it unregisters when detached from the window.
 */
public class ActionBar extends RelativeLayout implements View.OnClickListener, CallStateListener {

    /**
     * Milliseconds an offline status stays in the subtitle before regular subtitle updates may
     * replace it.
     */
    public static final long LIST_SUBTITLE_STATUS_DURATION = 4000;

    /*
     * Text change animations types
     */
    public final static int TEXTANIMATION_SLIDE_IN_BOTTOM = 0;
    public final static int TEXTANIMATION_SLIDE_IN_LEFT = 1;
    public final static int TEXTANIMATION_SLIDE_IN_TOP = 2;
    public final static int TEXTANIMATION_SLIDE_IN_RIGHT = 3;

    /*
     * ActionBar rolloutTypes
     */
    public final static int ROLLOUT_TYPE_REGISTER = 0;
    public final static int ROLLOUT_TYPE_SETTINGS = 1;
    public final static int ROLLOUT_TYPE_PROGRESS = 2;
    public final static int ROLLOUT_TYPE_DEFAULT = 3;
    public final static int ROLLOUT_TYPE_KITKAT_SMS = 4;
    public final static int ROLLOUT_TYPE_INVITE_FRIEND = 5;
    public final static int ROLLOUT_TYPE_ACTIVATE_SERVICE = 6;
    public final static int ROLLOUT_TYPE_WEB_ACCESS = 7;

    /*
     * Delay to hide a ActionBar status rollout. Short time 4.5 secs. Long time 20
     * secs. Permanent is not hidden automatically.
     */
    public final static int ROLLOUT_DURATION_SHORT = 0;
    public final static int ROLLOUT_DURATION_LONG = 1;
    public final static int ROLLOUT_DURATION_PERMANENT = 2;

    /*
     * ActionbarRollout Durations in milliseconds
     */
    private final static int ROLLOUT_DURATION_SHORT_ = 4500;
    /**
     * Delays for the duration codes. ROLLOUT_DURATION_SHORT maps to 4500 ms, and any other code
     * except ROLLOUT_DURATION_PERMANENT maps to 20000 ms.
     */
    private final static int ROLLOUT_DURATION_LONG_ = 20000;

    /*
     * ActionBar Rollout states
     */
    public final static int ROLLOUT_STATE_START_SHOW = 0;
    /**
     * When the rollout animates below the bar, listeners receive START_SHOW then SHOWING, and
     * later START_HIDE then HIDDEN. The above-the-bar path sends only SHOWING and HIDDEN.
     */
    public final static int ROLLOUT_STATE_SHOWING = 1;
    public final static int ROLLOUT_STATE_START_HIDE = 2;
    public final static int ROLLOUT_STATE_HIDDEN = 3;

    private final String TAG = getClass().getSimpleName();

    /**
     * Time of the last offline status shown in a subtitle. Subtitle updates that arrive within
     * LIST_SUBTITLE_STATUS_DURATION of it are deferred. It starts at 0, so until the first offline
     * status, updates are never deferred.
     */
    private long mActionBarListSubtitleUpdateTime;

    /*
     * Actionbar components
     */
    private RelativeLayout mActionBar;
    /**
     * Points either at the big or the small back container, depending on the last useBigBack() or
     * useSmallBack(). setBackAction() and the hide branch of setDisplayShowBackEnabled() act on
     * whichever one is current.
     */
    private LinearLayout mActionBack;
    private ImageView mImageBackSmall;
    private RoundedImageView mImageTitleIcon;
    private TextView mTextTitle;
    private TextView mSpinnerText;
    private TextView mTextNewTitle;
    private ImageView mImageBack;
    private ImageView mImageHome;
    private TextView mTextSubtitle;
    private TextView mTextCounter;
    private ImageView mArrowDown;
    private View mSpinnerView;
    private RelativeLayout mSpinnerButton;
    private View mListAction;
    private TextView mListTextTitle;
    private TextView mListTextSubtitle;
    private TextView mListSubtitleCounter;

    private TextView mTextNewCounter;

    private LinearLayout mActionsContainerWrapper;
    private RelativeLayout mActionBarWrapper;

    private boolean mActionbarListInitialized;
    private LinearLayout mActionView;
    private LinearLayout mActionViewLeft;
    private LinearLayout mActionTextView;

    /*
     * Swap title animation
     */
    private AnimatorSet mTitleAnimator;

    /**
     * Layout Inflater
     */
    private LayoutInflater mInflater;
    private RelativeLayout mActionBarLayout;

    private LinearLayout mTitleSubtitleContainer;

    private boolean mBigBack;

    private View mLineBelow;

    private boolean mIsLineShowing;

    private LinearLayout mStatusRollout;
    private TextView mStatusRolloutText;

    /**
     * Set while a show or hide of the rollout is in progress. Both directions check it, so they
     * never animate at the same time.
     */
    private boolean mAnimatingRollout;
    /**
     * This is the visibility the rollout should end up with. showStatusRollout() sets it even
     * while a hide animation is running, so the end handler of animateHideStatusRollout() makes
     * the rollout visible again and moves it back into place.
     */
    private int mRolloutVisibility;

    private int mCurrentRolloutType = ROLLOUT_TYPE_DEFAULT;
    /**
     * A copy-on-write list, so listeners can add or remove themselves from inside
     * rolloutStateChanged() without breaking the loop that is notifying them.
     */
    private List<OnRolloutStateChangedListener> mOnRolloutStateChangedListeners;
    private ProgressBar mStatusRolloutProgressBar;
    private LinearLayout mHomeAsUpWrapper;

    /*
     * ActionBar components when implementing search functionality
     */
    private View mSearchView;
    private RelativeLayout mCounterWrapper;
    private AnimatorSet mCounterAnimator;
    private EditText mSearchEditText;
    private DelayedTextWatcher mSearchTextWatcher;
    private ImageView mSearchClearIcon;
    private OnSearchUpdateListener mSearchListener;
    private boolean mSearchViewInitialized;
    private boolean mIsSearchVisible;
    private boolean isMicVisible = true;

    private Chronometer mCallTime;

    private CallBar mCallBar;

    private boolean mListTextSubtitleSingleLine = true;
    /**
     * Kept here because the list subtitle view may not have been looked up yet. initActionList()
     * applies the value once the view exists.
     */
    private int mListTextSubtitleMaxLines = 0;

    /**
     * The subtitle visibility that was asked for, restored whenever the call time is hidden. While
     * the call time shows, the subtitle stays GONE.
     */
    private int mTextSubtitleVisibility = View.VISIBLE;

    /**
     * The single pending deferred subtitle update. setSubtitle() and setActionList() share it, so
     * a newer deferred update from either one cancels the older.
     */
    private Runnable mUpdateActionListSubtitleRunnable;

    /**
     * The pending automatic hide of the rollout. It is posted on mStatusRollout and must be
     * removed from that same view.
     */
    private Runnable mUpdateStatusRolloutRunnable;

    private Context mContext;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mAnimatingRollout = false;
        mRolloutVisibility = View.GONE;

        mIsLineShowing = true; // the line below is visible by default
        mCurrentRolloutType = ROLLOUT_TYPE_DEFAULT;
        mBigBack = true; // big back used by default
        mIsSearchVisible = false;
        mSearchViewInitialized = false;
        // Must be assigned before setUIComponents(), which uses it to obtain the inflater.
        mContext = context;

        // mIsLineShowing is already true at this point, so the showLineBelow(true) call inside
        // setUIComponents() changes nothing. The initial visibility of the line comes from the
        // layout.
        setUIComponents();
    }

    @Override
    public void onClick(View v) {
        // Only views whose tag is an IAction respond; other clicks routed here are ignored.
        Object tag = v.getTag();
        if (tag instanceof IAction) {
            IAction action = (IAction) tag;
            action.performAction(v);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Balances the registration made in enableChronometer().
        CallManager.getInstance().removeCallStateChangedCallback(this);
    }

    @Override
    public void onCallStateChanged(boolean inCall) {
        // Posted so that the views are always updated from this view's message queue, whatever
        // thread reports the call state.
        post(new Runnable() {
            @Override
            public void run() {
                updateChronometer();
            }
        });
    }

    /**
     * Prepare the UI elements that are going to be dynamically managed
     */
    @SuppressLint({ "InflateParams" })
    private void setUIComponents() {
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's layout params from the XML are not applied.
        // The lint warning is suppressed for that reason.
        mActionBarLayout = (RelativeLayout) mInflater.inflate(R.layout.actionbar, null);
        addView(mActionBarLayout);

        mActionBar = (RelativeLayout) mActionBarLayout.findViewById(R.id.rl_actionbar_root);
        mActionBarWrapper = (RelativeLayout) mActionBarLayout.findViewById(R.id.rl_actionbar_wrapper);
        mImageHome = (ImageView) mActionBar.findViewById(R.id.iv_actionbar_home);
        mImageBackSmall = (ImageView) mActionBar.findViewById(R.id.iv_actionbar_back_small);
        mImageBack = (ImageView) mActionBar.findViewById(R.id.iv_actionbar_back);
        mImageTitleIcon = (RoundedImageView) mActionBar.findViewById(R.id.iv_actionbar_title_icon);
        mTextTitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_title);
        mTextNewTitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_new_title);
        mTextCounter = (TextView) mActionBar.findViewById(R.id.tv_actionbar_counter);
        mTextNewCounter = (TextView) mActionBar.findViewById(R.id.tv_actionbar_new_counter);
        mCounterWrapper = (RelativeLayout) mActionBar.findViewById(R.id.rl_counter_wrapper);
        mArrowDown = (ImageView) mActionBar.findViewById(R.id.iv_actionbar_arrow_down);
        mTextSubtitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_subtitle);
        mSpinnerView = mActionBar.findViewById(R.id.rl_spinner_container);
        mListAction = mActionBar.findViewById(R.id.ll_actionbar_action_list);
        mTitleSubtitleContainer = (LinearLayout) mActionBar.findViewById(R.id.ll_actionbar_container);
        mSearchView = mActionBarLayout.findViewById(R.id.rl_actionbar_searchview);
        mActionView = (LinearLayout) mActionBar.findViewById(R.id.ll_actionbar_actions_container);
        mActionViewLeft = (LinearLayout) mActionBar.findViewById(R.id.ll_action);
        mActionTextView = (LinearLayout) mActionBar.findViewById(R.id.ll_actionbar_actions_text_container);
        mActionBack = (LinearLayout) mActionBar.findViewById(R.id.ll_back_big_action);
        mHomeAsUpWrapper = (LinearLayout) mActionBar.findViewById(R.id.ll_home_as_up_wrapper);

        mStatusRollout = (LinearLayout) mActionBarLayout.findViewById(R.id.ll_status_rollout);
        mStatusRolloutText = (TextView) mActionBarLayout.findViewById(R.id.tv_status_rollout);

        mLineBelow = findViewById(R.id.v_line_below);

        mCallBar = (CallBar) findViewById(R.id.cb_call_bar);
        mCallTime = (Chronometer) findViewById(R.id.c_call_time);

        mActionsContainerWrapper = (LinearLayout) findViewById(R.id.ll_actionbar_actions_wrapper);

        mOnRolloutStateChangedListeners = new CopyOnWriteArrayList<ActionBar.OnRolloutStateChangedListener>();

        // useBigBack() needs the back views found above, so this call must stay after the lookups.
        showLineBelow(true);
        useBigBack();

        // Pull the bottom edge up by the height of the line below
        mLineBelow.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.setBottomMargin(ActionBar.this, -mLineBelow.getHeight());
            }
        });
    }

    public void updateChronometer() {
        // Unlike updateActionBarColor(), this assumes the call bar exists.
        if (getCallBar().shouldEnableCallTime()) {
            mCallTime.setVisibility(VISIBLE);
            mTextSubtitle.setVisibility(GONE);
            // The Chronometer displays elapsedRealtime() minus its base. Setting the base to now
            // minus the call's wall-clock age makes it display that age. For example, a call that
            // started 90000 ms ago shows 01:30. This relies on getStartTime() returning
            // System.currentTimeMillis()-based time.
            mCallTime.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - CallManager.getInstance().getStartTime()));
            mCallTime.start();
        } else {
            mCallTime.setVisibility(GONE);
            mTextSubtitle.setVisibility(mTextSubtitleVisibility);
            mCallTime.stop();
        }

        updateActionBarColor();
    }

    private void updateActionBarColor() {
        // In a call, the background, title and icons switch to a dark theme and the line below is
        // hidden. Otherwise, the line comes back only if mIsLineShowing is set.
        boolean isInCall = getCallBar() != null && getCallBar().shouldEnableCallTime();

        if (isInCall) {
            mActionBarWrapper.setBackgroundColor(ContextCompat.getColor(mContext, R.color.vf_dark_black));
            setTitleColor(ContextCompat.getColor(mContext, R.color.white));
            mLineBelow.setVisibility(View.INVISIBLE);
            mImageBackSmall.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
        } else {
            mActionBarWrapper.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
            setTitleColor(ContextCompat.getColor(mContext, R.color.vf_dark_black));
            mLineBelow.setVisibility(mIsLineShowing ? View.VISIBLE : View.INVISIBLE);
            mImageBackSmall.clearColorFilter();
        }

        // Only the image action container is recoloured. Text actions and left actions keep their
        // colours.
        int actionViewCount = mActionView.getChildCount();
        for (int index = 0; index < actionViewCount; ++index) {
            View actionView = mActionView.getChildAt(index);
            if (actionView != null) {
                ImageView itemImageView = (ImageView) actionView.findViewById(R.id.btn_actionbar_item);

                if (itemImageView != null) {
                    if (isInCall) {
                        itemImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
                    } else if (itemImageView.getDrawable() instanceof StateListDrawable) {
                        // Multiplying by white leaves the drawable's colours as they are, while
                        // still replacing any white tint from a previous call.
                        itemImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    } else {
                        itemImageView.clearColorFilter();
                    }
                }
            }
        }
    }

    public void resetStatusRolloutOnClickListener() {
        if (mStatusRollout != null) {
            mStatusRollout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the register, settings and KITKAT_SMS types react to a click. The
                    // KITKAT_SMS type leaves the rollout showing.
                    switch (mCurrentRolloutType) {
                    // Associate the click listener accordingly to
                    // the current rollout type that
                    // is presented to the user.
                        case ROLLOUT_TYPE_REGISTER:
                            if (mContext != null) {
                                mContext.startActivity(IntentUtils.openProvisioningMsisdn(mContext, false));
                            }
                            hideStatusRollout(false, null, null);
                            break;
                        case ROLLOUT_TYPE_SETTINGS:
                            if (mContext != null) {
                                Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                // A new task is needed because the context is not guaranteed to be
                                // an Activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                            }
                            hideStatusRollout(false, null, null);
                            break;
                        case ROLLOUT_TYPE_KITKAT_SMS:
                            AppUtils.requestChangeSmsDefaultApp(mContext);
                            break;

                    }
                }
            });
        }

    }

    public void setStatusRolloutOnClickListener(OnClickListener onClickListener) {
        // This listener stays in place until resetStatusRolloutOnClickListener() runs, which
        // happens on every successful hide and on every KITKAT_SMS show.
        mStatusRollout.setOnClickListener(onClickListener);
    }

    /**
     * @return {@link Integer} The ActionBar height.
     */
    public int getActionBarHeight() {
        return mActionBar.getHeight();
    }

    /**
     * @return {@link CharSequence} String representing the subtitle text or an
     * empty string is if no subtitle has been set.
     */
    public CharSequence getSubtitle() {
        return mTextSubtitle.getText();
    }

    /**
     * @return {@link CharSequence} String representing the title text or an
     * empty string is if no title has been set.
     */
    public CharSequence getTitle() {
        return mTextTitle.getText();
    }

    /**
     * @return {@link TextView} The title textView.
     */
    public TextView getTitleView() {
        return mTextTitle;
    }

    /**
     * @return {@link View} The button representing the back button.
     */
    public View getBackView() {
        // Always returns the big back container, even while the small back mode is in use.
        return mActionBar.findViewById(R.id.ll_back_big_action);
    }

    /**
     * @return {@link View} The view reference for the collapse area.
     */
    public View getCollapseView() {
        return mActionBar.findViewById(R.id.iv_actionbar_collapse_button);
    }

    @Override
    public void setBackgroundDrawable(Drawable bg) {
        // The background setters apply to the inner root, not to this view, so the line below and
        // the rollout keep their own backgrounds.
        mActionBar.setBackgroundDrawable(bg);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundResource(int resId) {
        mActionBar.setBackgroundResource(resId);
    }

    @Override
    public void setBackgroundColor(int color) {
        mActionBar.setBackgroundColor(color);
    }

    /**
     * Change visibility of the views that comprehend the actions container
     *
     * @param show {@link Boolean} true for showing the container, false otherwise.
     */
    public void setDisplayShowActionsEnabled(boolean show) {
        mActionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Change visibility of the views that comprehend the actions container in
     * the left side of the {@link ActionBar}
     *
     * @param show {@link Boolean} true for showing the container, false otherwise.
     */
    public void setDisplayShowActionsLeftEnabled(boolean show) {
        mActionViewLeft.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Change visibility of the views that comprehend the Back button
     *
     * @param show {@link Boolean} true for showing the button, false otherwise.
     */
    public void setDisplayShowBackEnabled(boolean show) {
        if (show) {
            // Which container is shown depends on the last back mode chosen. Showing always adds a
            // quarter-dimension left padding to the small icon, and hiding removes it.
            if (mBigBack) {
                mActionBar.findViewById(R.id.ll_back_action).setVisibility(View.GONE);
                mActionBack.setVisibility(View.VISIBLE);
            } else {
                mImageBackSmall.setVisibility(View.VISIBLE);
                View view = mActionBar.findViewById(R.id.ll_back_action);
                view.setVisibility(View.VISIBLE);
            }

            mImageBackSmall.setPadding((int) getResources().getDimension((R.dimen.vf_dim_quarter)), 0, 0, 0);
        } else {
            mActionBack.setVisibility(View.GONE);
            mImageBackSmall.setVisibility(View.INVISIBLE);
            mImageBackSmall.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Set the type of the back button. HomeAsUp is represented by the small
     * back button.
     *
     * @param show {@link Boolean} true for showing the HomeAsUp button.
     */
    public void setDisplayHomeAsUpEnabled(boolean show) {
        if (show) {
            useSmallBack();
        } else {
            useBigBack();
        }
    }

    /**
     * Force the change to a Small back type
     */
    private void useSmallBack() {
        mActionBar.findViewById(R.id.ll_back_big_action).setVisibility(View.GONE);
        mActionBack = (LinearLayout) mActionBar.findViewById(R.id.ll_back_action);
        mActionBack.setVisibility(View.VISIBLE);
        mImageBackSmall.setVisibility(View.VISIBLE);

        // This reads the tag of the container just switched to, not the one left behind. An action
        // set on the other container does not follow, so setBackAction() has to be called again
        // after switching.
        IAction action = (IAction) mActionBack.getTag();
        if (action != null)
            setBackAction(action);

        mBigBack = false;
    }

    /**
     * Force the change to Big back
     */
    private void useBigBack() {
        mImageBackSmall.setVisibility(View.INVISIBLE);
        mActionBack = (LinearLayout) mActionBar.findViewById(R.id.ll_back_big_action);
        mActionBack.setVisibility(View.VISIBLE);

        // Same as in useSmallBack(): only an action already on the big container is re-attached.
        // The small container is not hidden here.
        IAction action = (IAction) mActionBack.getTag();
        if (action != null)
            setBackAction(action);

        mBigBack = true;
    }

    /**
     * Change visibility of the back View separator
     *
     * @param show {@link Boolean} true for showing the separator, false otherwise.
     */
    public void setDisplayShowBackSeparator(boolean show) {
        if (show)
            mActionBar.findViewById(R.id.v_actionbar_back_separator).setVisibility(View.VISIBLE);
        else
            mActionBar.findViewById(R.id.v_actionbar_back_separator).setVisibility(View.GONE);
    }

    /**
     * Shows or hides the {@link ActionBar} home icon.
     *
     * @param show {@link Boolean} Flag to indicate if the icon should be shown
     */
    public void setDisplayShowHomeEnabled(boolean show) {
        mImageHome.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes visibility of the title text view.
     *
     * @param show {@link Boolean} Flag to indicate if the title text view should be shown
     */
    public void setDisplayShowTitleEnabled(boolean show) {
        mTextTitle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Changes visibility of the subtitle text view.
     *
     * @param show {@link Boolean} Flag to indicate if the subtitle should be shown
     */
    public void setDisplayShowSubtitleEnabled(boolean show) {
        mTextSubtitleVisibility = show ? View.VISIBLE : View.GONE;
        // While the call time is shown, the subtitle stays hidden even when show is true. This
        // line requires the call bar to exist.
        mTextSubtitle.setVisibility((show && !getCallBar().shouldEnableCallTime()) ? View.VISIBLE : View.GONE);

        if (show) {
            // Showing a subtitle limits the title to one line. Hiding it does not undo that limit.
            mTextTitle.setMaxLines(1);
        }
    }

    /**
     * Set if the spinner view inside of the {@link ActionBar} is showing or not.
     *
     * @param show {@link Boolean} true for showing the spinner view, false otherwise.
     */
    public void setDisplayShowSpinnerEnabled(boolean show) {
        // The visibility is applied to the reference before it is looked up again. Both refer to
        // the same id.
        mSpinnerView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSpinnerView = mActionBar.findViewById(R.id.rl_spinner_container);
        if (show) {
            // The spinner text and button are looked up only when the spinner is shown. Until
            // then, setSpinnerText() changes nothing.
            mSpinnerText = (TextView) mActionBar.findViewById(R.id.tv_spinner_title);
            mSpinnerButton = (RelativeLayout) mActionBar.findViewById(R.id.ll_spinner_button);
        }
        // Empty listener that consumes clicks on the spinner container, as the inline comment
        // says.
        mSpinnerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) { /* Consumes the click so it does not reach the parent */
            }
        });
    }

    /**
     * Change visibility of the title icon
     *
     * @param show {@link Boolean} true for showing the title icon, false otherwise.
     */
    public void setDisplayShowTitleIconEnabled(boolean show) {
        if (show) {
            // Showing the icon also shows the small back container. Hiding the icon clears the
            // current back container's background instead.
            mActionBar.findViewById(R.id.ll_back_action).setVisibility(View.VISIBLE);
            mImageTitleIcon.setVisibility(View.VISIBLE);
        } else {
            mImageTitleIcon.setVisibility(View.GONE);
            mActionBack.setBackgroundResource(0);
        }
    }

    /**
     * Enables or disables the {@link ActionBar} home image.
     *
     * @param enable {@link Boolean} Flag to indicate if the {@link ActionBar} home
     *               image is enabled
     */
    public void setHomeButtonEnabled(boolean enable) {
        mImageHome.setEnabled(enable);
    }

    /**
     * Shows or hides the left actions area of the {@link ActionBar}.
     *
     * @param show {@link Boolean} Flag to indicate if the left actions area
     *             should be shown
     */
    public void setLeftAreaEnabled(boolean show) {
        mActionViewLeft.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Change default icon for specific drawable.
     *
     * @param drawable {@link Drawable} The desired drawable.
     */
    public void setBackIcon(Drawable drawable) {
        // Ignored in small back mode; setBackSmallIcon() changes that icon instead.
        if (mBigBack) {
            mImageBack.setImageDrawable(drawable);
        }
    }

    /**
     * Change default icon for specific drawable.
     *
     * @param resId The resource identifier of the drawable to use.
     */
    public void setBackIcon(int resId) {
        if (mBigBack) {
            mImageBack.setImageResource(resId);
        }
    }

    public ImageView getBackSmallIcon() {
        return mImageBackSmall;
    }

    public ImageView getBackIcon() {
        return mImageBack;
    }

    /**
     * Changes View icon
     *
     * @param resId The integer id identifying the icon to be used.
     */
    public void setBackSmallIcon(int resId) {
        mImageBackSmall.setImageResource(resId);
    }

    /**
     * Set the back action functionality on the current back view.
     *
     * @param action {@link IAction} specifying the desired functionality.
     */
    public void setBackAction(IAction action) {
        mActionBack.setOnClickListener(this);
        mActionBack.setTag(action);
    }

    /**
     * Set the Home as Up action functionality.
     *
     * @param action {@link IAction} specifying the desired functionality.
     */
    public void setHomeAsUpAction(IAction action) {
        // Both backgrounds are cleared, and the click then goes through onClick() with the action
        // stored as the wrapper's tag.
        mTitleSubtitleContainer.setBackgroundResource(0);
        mActionBar.findViewById(R.id.ll_back_action).setBackgroundResource(0);

        mHomeAsUpWrapper.setOnClickListener(this);
        mHomeAsUpWrapper.setTag(action);
    }

    public void hideHomeAsUpActionSelectorBackground() {
        mHomeAsUpWrapper.setBackgroundResource(0);
        mTitleSubtitleContainer.setBackgroundResource(0);
        getBackView().setBackgroundResource(0);
    }

    /**
     * Set a custom {@link Drawable} icon
     *
     * @param icon
     */
    public void setIcon(final Drawable icon) {
        mImageHome.setImageDrawable(icon);
    }

    /**
     * Set a custom icon
     *
     * @param icon The Resource identifier of the drawable resource to use.
     */
    public void setIcon(final int icon) {
        mImageHome.setImageResource(icon);
    }

    public void setTitleIcon(Drawable icon) {
        mImageTitleIcon.setImageDrawable(icon);
    }

    public void setTitleIcon(int resId) {
        mImageTitleIcon.setImageResource(resId);
    }

    public RoundedImageView getTitleIconView() {
        return mImageTitleIcon;
    }

    /**
     * Sets the subtitle with one integer representing String in it Res
     *
     * @param resId The resource identifier for the string.
     */
    public void setSubtitle(int resId) {
        // This overload applies the text at once, with no deferral, and also removes any subtitle
        // drawable.
        mTextSubtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mTextSubtitle.setText(resId);
    }

    /**
     * Sets the subtitle with one CharSequence
     *
     * @param subtitle The subtitle text.
     */
    public void setSubtitle(final CharSequence subtitle) {
        setSubtitle(subtitle, false, true);
    }

    /**
     * Sets the subtitle with one CharSequence
     *
     * @param subtitle        The subtitle text.
     * @param updateImmediate if true update subtitle immediately, otherwise check if
     *                        LIST_SUBTITLE_STATUS_DURATION has been passed, if it is, update
     *                        subtitle immediately, otherwise, set a new timer to update
     *                        subtitle after timer expired
     */
    public void setSubtitle(final CharSequence subtitle, boolean updateImmediate, boolean setTitleClickListener) {
        mTextSubtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Example of the deferral: an offline status is shown at t = 0, and this call comes at t =
        // 1500. The text is then applied at t = 4000 by a posted runnable. From t = 4000 onwards
        // it is applied immediately.
        long timeInterval = System.currentTimeMillis() - mActionBarListSubtitleUpdateTime;
        if (updateImmediate || timeInterval >= LIST_SUBTITLE_STATUS_DURATION) {
            mTextSubtitle.setText(subtitle);
        } else {
            // A newer deferred text replaces one that is still pending, so only the latest one is
            // ever applied.
            if (mUpdateActionListSubtitleRunnable != null) {
                removeCallbacks(mUpdateActionListSubtitleRunnable);
            }
            mUpdateActionListSubtitleRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.debug("ActionBar", "setSubtitle Runnable subtitle=" + subtitle);
                    mTextSubtitle.setText(subtitle);
                }
            };
            postDelayed(mUpdateActionListSubtitleRunnable,
                LIST_SUBTITLE_STATUS_DURATION - timeInterval);
        }
        // When this flag is true, the title container is made non-clickable.
        if (setTitleClickListener) {
            mTitleSubtitleContainer.setClickable(false);
        }
    }

    /**
     * Sets the left drawable of the subtitle text view.
     *
     * @param drawable {@link Drawable} subtitle drawable
     */
    public void setSubtitleDrawable(Drawable drawable) {
        mTextSubtitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Sets the subtitle with a clickable link
     *
     * @param subtitle The subtitle text.
     * @param action   action to be sent when performAction is called
     */
    public void setSubtitleWithAction(final CharSequence subtitle, final IAction action) {
        // No deferral here, and a drawable set before is kept. The action must not be null,
        // because it is invoked directly on click.
        mTextSubtitle.setText(subtitle);
        mTitleSubtitleContainer.setClickable(true);
        mTitleSubtitleContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
    }

    /**
     * Sets the title
     *
     * @param resId The resource identifier for the string.
     */
    public void setTitle(int resId) {
        mTextTitle.setText(resId);
        // Clears any title drawable set by setTitleWithAction(), and shows the container again
        // after setActionList() hid it.
        mTextTitle.setCompoundDrawables(null, null, null, null);
        mTitleSubtitleContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title
     *
     * @param title {@link CharSequence} representing the title.
     */
    public void setTitle(final CharSequence title) {
        mTextTitle.setText(title);
        mTextTitle.setCompoundDrawables(null, null, null, null);
        mTitleSubtitleContainer.setVisibility(View.VISIBLE);
    }

    public void setTitleColor(int color) {
        mTextTitle.setTextColor(color);
    }

    /**
     * Changes the title animated way.
     *
     * @param title {@link CharSequence} with the desired title.
     * @param type  The type of the animation, one of the TEXTANIMATION_* values.
     */
    public void setTitleAnimated(final CharSequence title, int type) {
        mTextNewTitle.setText(title);

        // Cancelling a running set also calls its end listener, so the previous new title is
        // committed before the next animation starts.
        if (mTitleAnimator != null)
            mTitleAnimator.cancel();
        mTitleAnimator = new AnimatorSet();

        // Distances come from the title's measured size. For example, with a height of 48 px,
        // slide-in-bottom moves the new title from 48 to 0 and the old one from 0 to -48. A type
        // that is not one of the four TEXTANIMATION_ values adds no animator to the set.
        if (type == TEXTANIMATION_SLIDE_IN_BOTTOM) {
            mTitleAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewTitle, "translationY",
                new float[]{mTextTitle.getMeasuredHeight(), 0}),
                ObjectAnimator.ofFloat(mTextTitle, "translationY",
                    new float[]{0, -mTextTitle.getMeasuredHeight()}),
                ObjectAnimator.ofFloat(mTextTitle, "alpha", new float[]{0}));
        } else if (type == TEXTANIMATION_SLIDE_IN_LEFT) {
            mTitleAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewTitle, "translationX",
                new float[]{-mTextTitle.getMeasuredWidth(), 0}),
                ObjectAnimator.ofFloat(mTextTitle, "translationX",
                    new float[]{0, mTextTitle.getMeasuredWidth()}),
                ObjectAnimator.ofFloat(mTextTitle, "alpha", new float[]{0}));
        } else if (type == TEXTANIMATION_SLIDE_IN_TOP) {
            mTitleAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewTitle, "translationY",
                new float[]{-mTextTitle.getMeasuredHeight(), 0}), ObjectAnimator.ofFloat(
                    mTextTitle, "translationY", new float[]{0, mTextTitle
                        .getMeasuredHeight()}),
                ObjectAnimator.ofFloat(mTextTitle, "alpha", new float[]{0}));
        } else if (type == TEXTANIMATION_SLIDE_IN_RIGHT) {
            mTitleAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewTitle, "translationX",
                new float[]{mTextTitle.getMeasuredWidth(), 0}),
                ObjectAnimator.ofFloat(mTextTitle, "translationX",
                    new float[]{0, -mTextTitle.getMeasuredWidth()}),
                ObjectAnimator.ofFloat(mTextTitle, "alpha", new float[]{0}));
        }

        mArrowDown.setVisibility(View.GONE);

        // The new text is copied into the title only at the end, so getTitle() returns the old
        // text while the animation is running.
        mTitleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTextNewTitle.setVisibility(View.GONE);
                mTextTitle.setText(title);
                mTextTitle.setY(0);
                mTextTitle.setX(0);
                mTextTitle.setAlpha(1);
            }
        });
        mTitleAnimator.setDuration(400).start();
        // The new title becomes visible only after start() has applied the starting translation.
        mTextNewTitle.setVisibility(View.VISIBLE);
    }

    public void removeCounter() {
        mCounterWrapper.setVisibility(View.GONE);
        mTextCounter.setVisibility(View.GONE);
        mArrowDown.setVisibility(View.GONE);
    }

    public void removeCounterAnimated() {
        if (mCounterAnimator != null) {
            mCounterAnimator.cancel();
        }
        mCounterAnimator = new AnimatorSet();

        // The counter's right margin animates from half the dimension to minus its own width,
        // which closes the gap it took up. For example, with a half dimension of 8 px and a width
        // of 40 px, the margin goes from 8 to -40 over 200 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(getContext().getResources().getDimension(R.dimen.vf_dim_half), -mCounterWrapper.getMeasuredWidth());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ((LinearLayout.LayoutParams) mCounterWrapper.getLayoutParams()).rightMargin = ((Float) animation.getAnimatedValue()).intValue();
                mCounterWrapper.requestLayout();
            }
        });

        mCounterAnimator.playTogether(ObjectAnimator.ofFloat(mTextCounter, "translationX", new float[]{0, -mTextCounter.getMeasuredWidth()}),
            ObjectAnimator.ofFloat(mTextCounter, "alpha", new float[]{0}),
            valueAnimator);

        mCounterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end, everything is hidden and the right margin goes back to half the
                // dimension, so that a later show starts from the usual spacing.
                mCounterWrapper.setVisibility(View.GONE);
                mTextCounter.setVisibility(View.GONE);
                mArrowDown.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) ((View) mTextCounter.getParent()).getLayoutParams()).rightMargin = (int) getContext().getResources().getDimension(R.dimen.vf_dim_half);
            }
        });
        mCounterAnimator.setDuration(200).start();
    }

    public void setCounter(int newCount) {
        mCounterWrapper.setVisibility(View.VISIBLE);
        mTextCounter.setText("" + newCount);
        mTextCounter.setVisibility(View.VISIBLE);
    }

    public void setCounterAnimated(final int newCount, int type) {
        // The right-margin grow-in runs only when the counter was not yet visible. It goes from
        // minus to plus the half dimension over 200 ms.
        if (mCounterWrapper.getVisibility() != View.VISIBLE) {
            mCounterWrapper.setVisibility(View.VISIBLE);
            mArrowDown.setVisibility(View.GONE);

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(-getContext().getResources().getDimension(R.dimen.vf_dim_half),
                getContext().getResources().getDimension(R.dimen.vf_dim_half));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ((LinearLayout.LayoutParams) mCounterWrapper.getLayoutParams()).rightMargin = ((Float) animation.getAnimatedValue()).intValue();
                    mCounterWrapper.requestLayout();
                }
            });
            valueAnimator.setDuration(200).start();
        }

        mTextNewCounter.setText("" + newCount);
        mTextNewCounter.setVisibility(View.VISIBLE);

        if (mCounterAnimator != null) {
            mCounterAnimator.cancel();
        }
        mCounterAnimator = new AnimatorSet();

        if (type == TEXTANIMATION_SLIDE_IN_BOTTOM) {
            mCounterAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewCounter, "translationY",
                new float[]{mTextCounter.getMeasuredHeight(), 0}),
                ObjectAnimator.ofFloat(mTextCounter, "translationY",
                    new float[]{0, -mTextCounter.getMeasuredHeight()}),
                ObjectAnimator.ofFloat(mTextCounter, "alpha", new float[]{0}));
        } else if (type == TEXTANIMATION_SLIDE_IN_LEFT) {
            // the counter width may be 0, in that case use the title width
            int width = mTextCounter.getMeasuredWidth();
            // A counter that was GONE has a measured width of 0, and the title width is used
            // instead so that the slide still moves.
            if (width == 0) {
                width = mTextTitle.getMeasuredWidth();
            }

            mCounterAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewCounter, "translationX",
                new float[]{-width, 0}),
                ObjectAnimator.ofFloat(mTextCounter, "translationX", new float[]{0, width}),
                ObjectAnimator.ofFloat(mTextCounter, "alpha", new float[]{0}));
        } else if (type == TEXTANIMATION_SLIDE_IN_TOP) {
            mCounterAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewCounter, "translationY",
                new float[]{-mTextCounter.getMeasuredHeight(), 0}), ObjectAnimator.ofFloat(
                    mTextCounter, "translationY", new float[]{0, mTextCounter
                        .getMeasuredHeight()}),
                ObjectAnimator.ofFloat(mTextCounter, "alpha", new float[]{0}));
        } else if (type == TEXTANIMATION_SLIDE_IN_RIGHT) {
            // the counter width may be 0, in that case use the title width
            int width = mTextCounter.getMeasuredWidth();
            if (width == 0) {
                width = mTextTitle.getMeasuredWidth();
            }

            mCounterAnimator.playTogether(ObjectAnimator.ofFloat(mTextNewCounter, "translationX",
                new float[]{width, 0}),
                ObjectAnimator.ofFloat(mTextCounter, "translationX", new float[]{0, -width}),
                ObjectAnimator.ofFloat(mTextCounter, "alpha", new float[]{0}));
        }
        // As with the title, the new value is moved into the visible counter only when the
        // animation ends or is cancelled.
        mCounterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mTextNewCounter.setVisibility(View.GONE);
                mTextCounter.setVisibility(View.VISIBLE);
                mTextCounter.setText("" + newCount);
                mTextCounter.setY(0);
                mTextCounter.setX(0);
                mTextCounter.setAlpha(1);
            }
        });
        mCounterAnimator.setDuration(200).start();
    }

    /**
     * Sets a custom title with a clickable link
     *
     * @param title  {@link CharSequence}
     * @param action action to be sent when performAction is called
     */
    public void setTitleWithAction(final CharSequence title, final IAction action) {
        mTextTitle.setText(title);

        // A drawable id of -1 means no icon. Any other value is shown at the left of the title
        // with 3 dp of padding, until setTitle() clears it.
        if (action.getDrawable() != -1) {
            mTextTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(action.getDrawable()), null, null, null);
            mTextTitle.setCompoundDrawablePadding((int) AppUtils.convertDpToPixel(getContext(), 3.0f));
        }
        mTitleSubtitleContainer.setVisibility(View.VISIBLE);
        mTitleSubtitleContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
    }

    public void setTitleClickListener(OnClickListener titleClickListener) {
        mTitleSubtitleContainer.setVisibility(View.VISIBLE);
        mTitleSubtitleContainer.setClickable(true);
        mTitleSubtitleContainer.setOnClickListener(titleClickListener);
    }

    /**
     * Sets a custom Spinner text and an action to be performed
     *
     * @param text   The text to be displayed
     * @param action The action to be performed
     */
    public void setSpinnerText(final CharSequence text, final IAction action) {
        // Both fields are null until setDisplayShowSpinnerEnabled(true) has run. In that case the
        // text and the click action are silently dropped, but the small back container is still
        // hidden.
        if (mSpinnerText != null)
            mSpinnerText.setText(text);

        if (mSpinnerButton != null) {
            mSpinnerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.performAction(v);
                }
            });
        }
        // Setting the spinner text always hides the small back container.
        View view = mActionBar.findViewById(R.id.ll_back_action);
        view.setVisibility(View.GONE);
    }

    public void setActionListSingleLine(boolean singleLine) {
        mListTextSubtitleSingleLine = singleLine;
        if (mListTextSubtitle != null)
            mListTextSubtitle.setSingleLine(mListTextSubtitleSingleLine);
    }

    public void setActionListMaxLines(int maxLines) {
        // A value of 1 or less means single line. Larger values are stored and applied to the list
        // subtitle now if it already exists, or otherwise when initActionList() runs.
        if (maxLines <= 1) {
            setActionListSingleLine(true);
        } else {
            mListTextSubtitleSingleLine = false;
            mListTextSubtitleMaxLines = maxLines;
            if (mListTextSubtitle != null)
                mListTextSubtitle.setMaxLines(mListTextSubtitleMaxLines);
        }
    }

    public void clearBackActionRippleAnimation() {
        // Toggle the background drawables visibility to clear a leftover
        // pressed/ripple state
        Drawable background1 = mActionBack.getBackground();
        if (background1 != null) {
            background1.setVisible(false, true);
            background1.setVisible(true, true);
        }

        Drawable background2 = mImageBack.getBackground();
        if (background2 != null) {
            background2.setVisible(false, true);
            background2.setVisible(true, true);
        }
    }

    private void initActionList() {
        // The list views are looked up only once, and later values for single line and max lines
        // are applied to them. removeActionList() clears the flag, so the next use shows the
        // container again.
        if (!mActionbarListInitialized) {
            mListAction.setVisibility(View.VISIBLE);
            mListAction = mActionBar.findViewById(R.id.ll_actionbar_action_list);
            mListTextTitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_list_title);
            mListTextSubtitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_list_subtitle);
            mListSubtitleCounter = (TextView) mActionBar.findViewById(R.id.tv_actionbar_list_subtitle_counter);

            mListTextSubtitle.setSingleLine(mListTextSubtitleSingleLine);
            // A stored max lines value is applied only when the subtitle is not single line.
            if (!mListTextSubtitleSingleLine && mListTextSubtitleMaxLines > 1)
                setActionListMaxLines(mListTextSubtitleMaxLines);

            mActionbarListInitialized = true;
        }
    }

    /**
     * Show a List item option on the {@link ActionBar}
     *
     * @param action              action to be sent when performAction is called
     * @param title               Item Title
     * @param listSubtitle        Item Subtitle
     * @param listSubtitleCounter Item Subtitle Counter
     */
    public void setActionList(final IAction action, final CharSequence title, final String listSubtitle, final String listSubtitleCounter) {
        initActionList();

        mListTextTitle.setText(title);

        // An empty subtitle or counter hides its view. Unlike the other overload, this one applies
        // its texts immediately with no deferral.
        if (TextUtils.isEmpty(listSubtitle)) {
            mListTextSubtitle.setVisibility(View.GONE);
        } else {
            mListTextSubtitle.setText(listSubtitle);
            mListTextSubtitle.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(listSubtitleCounter)) {
            mListSubtitleCounter.setVisibility(View.GONE);
        } else {
            mListSubtitleCounter.setText(listSubtitleCounter);
            mListSubtitleCounter.setVisibility(View.VISIBLE);
        }

        mListAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });

        // Showing the list item hides the small back container and the title container. setTitle()
        // brings the title container back.
        View view = mActionBar.findViewById(R.id.ll_back_action);
        view.setVisibility(View.GONE);

        mTitleSubtitleContainer.setVisibility(View.GONE);
    }

    /**
     * Show a List item option on the {@link ActionBar}
     *
     * @param action                   action to be sent when performAction is called
     * @param title                    Item Title
     * @param listSubtitle             Item Subtitle
     * @param listSubtitleCounter      Item Subtitle Counter
     * @param isTitleSubtitleEllipsize if false, ellipsizing of the title is disabled
     */
    public void setActionList(final IAction action, CharSequence title, final SpannableStringBuilder listSubtitle, final SpannableStringBuilder listSubtitleCounter, boolean isTitleSubtitleEllipsize) {
        Logger.debug("ActionBar", "setActionList listSubtitle=" + listSubtitle + ";listSubtitleCounter=" + listSubtitleCounter);
        initActionList();

        // only update the title when it changed
        if (TextUtils.isEmpty(title) || !title.toString().equals(mListTextTitle.getText().toString())) {
            // The title text is reset only when it is empty or has changed.
            mListTextTitle.clearComposingText();
            mListTextTitle.setText(title);
        }

        // This uses the same window and the same pending runnable as setSubtitle(), so a deferred
        // update from either method cancels the other's.
        long timeInterval = System.currentTimeMillis() - mActionBarListSubtitleUpdateTime;
        if (timeInterval >= LIST_SUBTITLE_STATUS_DURATION) {
            mListTextSubtitle.setText(listSubtitle);
            mListSubtitleCounter.setText(listSubtitleCounter);
            mListTextSubtitle.setVisibility(View.VISIBLE);
            mListSubtitleCounter.setVisibility(View.VISIBLE);
        } else {
            if (mUpdateActionListSubtitleRunnable != null) {
                removeCallbacks(mUpdateActionListSubtitleRunnable);
            }
            mUpdateActionListSubtitleRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.debug("ActionBar", "setActionList Runnable listSubtitle=" + listSubtitle + ";listSubtitleCounter=" + listSubtitleCounter);
                    mListTextSubtitle.setText(listSubtitle);
                    mListSubtitleCounter.setText(listSubtitleCounter);
                    mListTextSubtitle.setVisibility(View.VISIBLE);
                    mListSubtitleCounter.setVisibility(View.VISIBLE);
                }
            };
            this.postDelayed(mUpdateActionListSubtitleRunnable, LIST_SUBTITLE_STATUS_DURATION - timeInterval);
        }

        // Passing false requires the list title view to be an EllipsizingTextView, or the cast
        // throws. Passing true does not turn ellipsizing back on.
        if (!isTitleSubtitleEllipsize) {
            ((EllipsizingTextView) mListTextTitle).setEllipsizeable(-1);
        }

        mListAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });

        View view = mActionBar.findViewById(R.id.ll_back_action);
        view.setVisibility(View.GONE);

        mTitleSubtitleContainer.setVisibility(View.GONE);
    }

    public void setActionListSubtitleOfflineStatus(String nameWentOffline, boolean isNormalGroup) {
        long timeInterval = System.currentTimeMillis() - mActionBarListSubtitleUpdateTime;
        String str = nameWentOffline;
        // Within the window, the name is merged with the names already shown. For example, "Ann,
        // Bob" plus the offline suffix, followed by "Cy", gives "Cy, Ann, Bob" plus the suffix. A
        // name that is already present is not repeated. Outside the window, only the new name is
        // shown.
        if (timeInterval < LIST_SUBTITLE_STATUS_DURATION) {
            String oldListSubtitle = (isNormalGroup) ? mTextSubtitle.getText().toString() : mListTextSubtitle.getText().toString();
            // String.split takes a regular expression, so the suffix text from the resource is
            // matched as a pattern.
            String[] phoneNames = oldListSubtitle.split(" " + getResources().getString(R.string.group_chat_went_offline));
            if (phoneNames.length > 0) {
                String strs[] = phoneNames[0].split(", ");
                for (String s : strs) {
                    if (!s.equals(str)) {
                        str += ", " + s;
                    }
                }
            }
        }
        if (isNormalGroup) {
            mTextSubtitle.setText(str + " " + getResources().getString(R.string.group_chat_went_offline));
        } else {
            mListTextSubtitle.setText(str + " " + getResources().getString(R.string.group_chat_went_offline));
            // The list counter is emptied so it does not sit next to an offline status.
            mListSubtitleCounter.setText("");
        }
        // Starts a new window, during which regular subtitle updates are deferred.
        mActionBarListSubtitleUpdateTime = System.currentTimeMillis();
    }

    /**
     * Shows or hides the {@link ActionBar} arrow on the right of the list
     * subtitle
     *
     * @param visible
     */
    public void showActionListArrow(boolean visible) {
        // A layout without this arrow makes the call do nothing.
        View view = findViewById(R.id.iv_actionbar_list_subtitle_arrow);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set a new {@link com.calmetra.wmc.components.IAction} instance as the home action.
     *
     * @param action The desired action.
     */
    public void setHomeAction(IAction action) {
        mImageHome.setOnClickListener(this);
        mImageHome.setTag(action);
        // The action's drawable id becomes the home image, and clicks go through onClick() by way
        // of the tag.
        mImageHome.setImageResource(action.getDrawable());

        mImageHome.setVisibility(View.VISIBLE);
    }

    public void removeHomeAction() {
        mImageHome.setOnClickListener(null);
        mImageHome.setVisibility(View.GONE);
    }

    /**
     * Add each {@link com.calmetra.wmc.components.IAction} of the list to
     * the actionBar using {@link #addAction(IAction)}
     *
     * @param actions {@link List<IAction>}
     */
    public void addActionList(List<IAction> actions) {
        int length = actions.size();

        for (int i = 0; i < length; i++) {
            addAction(actions.get(i));
        }
    }

    /**
     * Hide the action
     */
    public void hideActions() {
        mActionView.setVisibility(View.GONE);
    }

    /**
     * Show action
     */
    public void showActions() {
        mActionView.setVisibility(View.VISIBLE);
    }

    /**
     * Add a {@link com.calmetra.wmc.components.IAction} instance to the
     * actionbar adding it to the end of the entire actions.
     *
     * @param action {@link com.calmetra.wmc.components.IAction} to be added
     */
    public void addAction(IAction action) {
        addAction(action, (Animator) null);
    }

    /**
     * Add a {@link com.calmetra.wmc.components.IAction} instance to the
     * actionbar adding it to the end of the entire actions.
     *
     * @param action   {@link com.calmetra.wmc.components.IAction} to be added
     * @param animator The animator to be used to animate the inflated action view.
     */
    public void addAction(IAction action, Animator animator) {
        // Appends the action to the end of the container for its kind. ITextAction instances go to
        // the text container, and all other actions go to the image container.
        int count = action instanceof ITextAction ? mActionTextView.getChildCount() : mActionView.getChildCount();
        addAction(action, count, animator);
    }

    /**
     * Update action enabled state given an {@link IAction} and enabled status
     *
     * @param action {@link com.calmetra.wmc.components.IAction} to be updated
     * @param enable indicate if should enable or disable the action
     */
    public void updateActionState(IAction action, boolean enable) {
        int length = mActionView.getChildCount();
        for (int i = 0; i < length; i++) {
            View child = mActionView.getChildAt(i);
            if (child != null) {
                Object object = child.getTag();
                // Only the image container is searched, matching with equals() against the tag,
                // and only the first match is updated. The action's drawable is set as the
                // button's background here, not as its image.
                if (object instanceof IAction && object.equals(action)) {
                    child.findViewById(R.id.btn_actionbar_item).setEnabled(enable);
                    child.findViewById(R.id.btn_actionbar_item).setBackgroundResource(action.getDrawable());
                    return;
                }
            }
        }
    }

    /**
     * Add a {@link com.calmetra.wmc.components.IAction} instance to the
     * ActionBar on a localized position.
     *
     * @param action   {@link com.calmetra.wmc.components.IAction} to be added
     * @param position The index position in which this action should be added.
     */
    public void addAction(IAction action, int position) {
        addAction(action, position, null);
    }

    /**
     * Add a {@link com.calmetra.wmc.components.IAction} instance to the
     * ActionBar on a localized position.
     *
     * @param action   {@link com.calmetra.wmc.components.IAction} to be added
     * @param position The index position in which this action should be added.
     * @param animator The animator to be used to animate the inflated action view.
     */
    public void addAction(IAction action, int position, Animator animator) {
        View child = inflateAction(action);

        // position indexes into the container chosen by the action's kind. -1 appends, and a value
        // beyond the child count makes addView throw.
        if (action instanceof ITextAction) {
            if (mActionTextView.getVisibility() == View.GONE)
                mActionTextView.setVisibility(View.VISIBLE);

            mActionTextView.addView(child, position);
        } else {
            if (mActionView.getVisibility() == View.GONE)
                mActionView.setVisibility(View.VISIBLE);

            mActionView.addView(child, position);
        }

        if (animator != null) {
            // The animator is aimed at the newly inflated row and started right away.
            animator.setTarget(child);
            animator.start();
        }
    }

    public void addActionLeft(IAction action) {
        View view = inflateAction(action);
        // Appended to the left container, whose visibility is not changed here.
        mActionViewLeft.addView(view, mActionViewLeft.getChildCount());
    }

    public void removeAllActions() {
        // Rotations are stopped first. The left actions are not removed by this method.
        clearActionsAnimation();
        mActionView.removeAllViews();
        mActionTextView.removeAllViews();
        mActionView.setVisibility(View.GONE);
        mActionTextView.setVisibility(View.GONE);
    }

    public void removeActionList() {
        mListAction.setVisibility(View.GONE);
        mActionbarListInitialized = false;
    }

    public void removeActionAtPosition(int position) {
        // Removes from the image container only.
        mActionView.removeViewAt(position);
    }

    /**
     * Check if the provided action is set in this actionbar.
     *
     * @param action The action to verify.
     * @return {@link Boolean} true if the action was found, false otherwise.
     */
    public boolean hasAction(IAction action) {
        int length;
        // An ITextAction is looked for only among the text actions. Any other action is looked for
        // only among the image actions. The same split applies to getActionView() and
        // removeAction().
        if (action instanceof ITextAction) {
            length = mActionTextView.getChildCount();
            for (int i = 0; i < length; i++) {
                View child = mActionTextView.getChildAt(i);
                if (child != null) {
                    Object object = child.getTag();
                    if (object instanceof ITextAction && object.equals(action))
                        return true;
                }
            }
        } else {
            length = mActionView.getChildCount();
            for (int i = 0; i < length; i++) {
                View child = mActionView.getChildAt(i);
                if (child != null) {
                    Object object = child.getTag();
                    if (object instanceof IAction && object.equals(action))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Retrieve the view that represents a given action.
     *
     * @param action The action to look for.
     * @return {@link View} representing the given action, null otherwise.
     */
    public View getActionView(IAction action) {
        int length;
        View child;
        if (action instanceof ITextAction) {
            length = mActionTextView.getChildCount();
            for (int i = 0; i < length; i++) {
                child = mActionTextView.getChildAt(i);
                if (child != null) {
                    Object object = child.getTag();
                    if (object instanceof ITextAction && object.equals(action))
                        return child;
                }
            }
        } else {
            length = mActionView.getChildCount();
            for (int i = 0; i < length; i++) {
                child = mActionView.getChildAt(i);
                if (child != null) {
                    Object object = child.getTag();
                    if (object instanceof IAction && object.equals(action))
                        return child;
                }
            }
        }

        return null;
    }

    /**
     * Remove the action
     *
     * @param action The action to remove
     */
    public void removeAction(IAction action) {
        removeAction(action, null);
    }

    /**
     * Remove the action
     *
     * @param action   The action to remove
     * @param animator The animator to run before removing the view, or null
     */
    public void removeAction(IAction action, Animator animator) {
        int length;
        View child;
        if (action instanceof ITextAction) {
            length = mActionTextView.getChildCount();
            for (int i = 0; i < length; ++i) {
                child = mActionTextView.getChildAt(i);
                // The length is read once. After a removal, getChildAt() past the current end
                // returns null, which this check absorbs.
                if (child != null) {
                    Object object = child.getTag();
                    if (object instanceof ITextAction && object.equals(action)) {
                        // With an animator, the view is detached only when the animation ends. It
                        // is still attached when the empty check below runs, so the container is
                        // not hidden by that check.
                        if (animator == null) {
                            mActionTextView.removeView(child);
                        } else {
                            final View finalView = child;
                            animator.setTarget(finalView);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mActionTextView.removeView(finalView);
                                }
                            });
                            animator.start();
                        }
                    }
                }
            }
            if (mActionTextView.getChildCount() == 0) {
                mActionTextView.setVisibility(View.GONE);
            }
        } else {
            length = mActionView.getChildCount();
            for (int i = 0; i < length; ++i) {
                child = mActionView.getChildAt(i);
                if (child != null) {
                    Object object = child.getTag();
                    if (object instanceof IAction && object.equals(action)) {
                        if (animator == null) {
                            mActionView.removeView(child);
                        } else {
                            final View finalView = child;
                            animator.setTarget(finalView);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mActionView.removeView(finalView);
                                }
                            });
                            animator.start();
                        }
                    }
                }
            }
            if (mActionView.getChildCount() == 0) {
                mActionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Retrieves the index of the provided action.
     *
     * @param action The action in which to search for a position.
     * @return {@link Integer} representing the index position of the action or
     * -1 if it was not found.
     */
    public int indexOfAction(IAction action) {
        // Searches the image container only. Its indexes are the ones accepted by
        // removeActionAtPosition() and getActionView(int).
        int length = mActionView.getChildCount();
        for (int i = 0; i < length; i++) {
            View child = mActionView.getChildAt(i);
            if (child != null) {
                Object object = child.getTag();
                if (object instanceof IAction && object.equals(action))
                    return i;
            }
        }

        return -1;
    }

    public void removeLeftAction(IAction action) {
        int length = mActionViewLeft.getChildCount();

        View child;
        for (int i = 0; i < length; i++) {
            child = mActionViewLeft.getChildAt(i);
            if (child != null) {
                Object object = child.getTag();

                if (object instanceof IAction && object.equals(action)) {
                    mActionViewLeft.removeView(child);
                }
            }
        }
    }

    /**
     * @return {@link Integer} the number of actions inside of your actionbar.
     */
    public int getActionsNumber() {
        return mActionView.getChildCount();
    }

    /**
     * Retrieves the view at the desired index.
     *
     * @param index The index for the position.
     * @return {@link View} if existent in the given index, null otherwise.
     */
    public View getActionView(int index) {
        return mActionView.getChildAt(index);
    }

    public View getActionViewLeft(int index) {
        return mActionViewLeft.getChildAt(index);
    }

    public boolean isAlignedTop() {
        // Requires RelativeLayout.LayoutParams, or the cast throws. A rule that is not set is
        // stored as 0, so this returns true whenever the bar is not aligned to the parent's
        // bottom.
        return (((RelativeLayout.LayoutParams) getLayoutParams()).getRules())[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0;
    }

    /**
     * Set padding for title TextView. It automatically converts the values from
     * Dp to Pixels.
     */
    public void setTitlePadding(int left, int top, int right, int bottom) {
        mTextTitle.setPadding((int) AppUtils.convertDpToPixel(getContext(), left), (int) AppUtils.convertDpToPixel(getContext(), top),
            (int) AppUtils.convertDpToPixel(getContext(), right),
            (int) AppUtils.convertDpToPixel(getContext(), bottom));
    }

    /**
     * Setup for the title text. The text is always forced to a single line.
     *
     * @param setSingleLine if set to true the text is ellipsized at the end,
     *                      otherwise ellipsizing is disabled.
     */
    public void setTitleSingleLine(boolean setSingleLine) {
        // The title is always forced to a single line. The flag only chooses between ellipsizing
        // at the end and not ellipsizing at all.
        mTextTitle.setSingleLine();
        mTextTitle.setMaxLines(1);

        if (setSingleLine)
            mTextTitle.setEllipsize(TextUtils.TruncateAt.END);
        else
            mTextTitle.setEllipsize(null);
    }

    public void startActionRotation(IAction action) {
        View actionView = getActionView(action);

        if (actionView != null) {
            // One full turn around the view's centre every 1500 ms, repeated until
            // stopActionRotation() or removeAllActions(). The linear interpolator keeps the speed
            // constant across repeats.
            RotateAnimation rotation = new RotateAnimation(0, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.setDuration(1500);
            rotation.setRepeatCount(Animation.INFINITE);

            actionView.startAnimation(rotation);
        }
    }

    public void stopActionRotation(IAction action) {
        View actionView = getActionView(action);

        if (actionView != null)
            actionView.clearAnimation();
    }

    private void clearActionsAnimation() {
        View child;
        for (int i = 0; i < mActionTextView.getChildCount(); i++) {
            child = mActionTextView.getChildAt(i);

            if (child != null)
                child.clearAnimation();
        }

        for (int i = 0; i < mActionView.getChildCount(); i++) {
            child = mActionView.getChildAt(i);

            if (child != null)
                child.clearAnimation();
        }
    }

    /**
     * Inflates the view for the given action.
     *
     * @param action The desired {@link com.calmetra.wmc.components.IAction}
     * @return {@link View} representing the inflated view.
     */
    private View inflateAction(IAction action) {
        View child;
        if (action instanceof ITextAction) {
            // Inflated against mActionView without attaching, so the child gets LinearLayout
            // params. Text actions are then added to the text container.
            child = mInflater.inflate(R.layout.actionbar_text_item, mActionView, false);
            ImageView iconImageView = (ImageView) child.findViewById(R.id.iv_icon);
            // A drawable id of 0 hides the icon, and a text color of -1 keeps the color from the
            // layout.
            if (action.getDrawable() == 0) {
                iconImageView.setVisibility(View.GONE);
            }
            iconImageView.setBackgroundResource(action.getDrawable());
            TextView textTextView = (TextView) child.findViewById(R.id.tv_text);
            String actionText = ((ITextAction) action).getText();
            int actionTextColor = ((ITextAction) action).getTextColor();
            AppUtils.setBackgroundDrawable(child, ((ITextAction) action).getBackgroundDrawable());
            if (TextUtils.isEmpty(actionText)) {
                textTextView.setVisibility(View.GONE);
            } else {
                textTextView.setVisibility(View.VISIBLE);
                textTextView.setText(actionText);
                if (actionTextColor != -1) {
                    textTextView.setTextColor(actionTextColor);
                }
            }
            child.setOnClickListener(this);
            child.setTag(action);
        } else {
            child = mInflater.inflate(R.layout.actionbar_item, mActionView, false);
            View wrapper = child.findViewById(R.id.rl_actionbar_wrapper);
            ImageView button = (ImageView) child.findViewById(R.id.btn_actionbar_item);
            TextView badgeTextView = (TextView) child.findViewById(R.id.tv_badge);
            wrapper.setBackgroundResource(WmcApplication.getAttributeId(R.attr.actionBarButtonBackground));
            button.setImageResource(action.getDrawable());

            // A badge is shown only for counts above 0.
            if (action instanceof IBadgeAction && ((IBadgeAction) action).getBadgeNumber() > 0) {
                badgeTextView.setVisibility(View.VISIBLE);
                badgeTextView.setText("" + ((IBadgeAction) action).getBadgeNumber());
            } else {
                badgeTextView.setVisibility(View.GONE);
            }

            wrapper.setOnClickListener(this);
            button.setTag(action);
            if (action instanceof IDescAction) {
                button.setContentDescription(((IDescAction) action).getContentDescription());
            }
        }

        // The action is stored as the tag of the row root, which is what the lookup methods
        // compare against.
        child.setTag(action);
        return child;
    }

    public void updateBadgeAction(IBadgeAction action) {
        for (int i = 0; i < mActionView.getChildCount(); i++) {
            View view = mActionView.getChildAt(i);
            // Matching here is by drawable id, not by equals(). The first matching row is replaced
            // in place by a freshly inflated one, which drops any rotation running on the old row.
            if (view.getTag() instanceof IBadgeAction && ((IBadgeAction) view.getTag()).getDrawable() == action.getDrawable()) {
                mActionView.removeViewAt(i);
                mActionView.addView(inflateAction(action), i);
                mActionView.requestLayout();
                break;
            }
        }
    }

    /**
     * Indicates if the bottom line of the Action bar is showing or not
     *
     * @return {@link Boolean}
     */
    public boolean isLineBelowShowing() {
        return mIsLineShowing;
    }

    /**
     * Show/hides aminated the line bellow the action bar for applying a shadow
     * (Example: list view should call this so the action bar has a shadow when
     * the content is scrolled)
     */
    public void animateShowLineBelow(final boolean show) {
        animateShowLineBelow(show, 500);
    }

    /**
     * Show/hides aminated the line bellow the action bar for applying a shadow
     * (Example: list view should call this so the action bar has a shadow when
     * the content is scrolled)
     */
    public void animateShowLineBelow(final boolean show, int duration) {
        // Nothing happens when the state is unchanged. updateActionBarColor() also reads the flag,
        // to decide whether to bring the line back after a call.
        if (show != mIsLineShowing) {
            mIsLineShowing = show;

            AlphaAnimation alphaAnimation;

            if (show) {
                alphaAnimation = new AlphaAnimation(0f, 1f);
            } else {
                alphaAnimation = new AlphaAnimation(1f, 0f);
            }

            alphaAnimation.setDuration(duration);
            // fillAfter keeps the final alpha. Visibility changes only at the start of a show and
            // at the end of a hide, so the line stays visible throughout the fade.
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (show)
                        mLineBelow.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!show)
                        mLineBelow.setVisibility(View.INVISIBLE);
                }
            });

            mLineBelow.startAnimation(alphaAnimation);
        }
    }

    /**
     * Show/hides the line bellow the action bar for applying a shadow (Example:
     * list view should call this so the action bar has a shadow when the
     * content is scrolled)
     */
    public void showLineBelow(boolean show) {
        if (show != mIsLineShowing) {
            // Only acts on a change, like the animated variant.
            mIsLineShowing = show;

            if (show)
                mLineBelow.setVisibility(View.VISIBLE);
            else
                mLineBelow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Build progress item inside actionBar rollout,
     *
     * @param isBelow             If true, the rollout is presented below the actionBar (for e.g.
     *                            over the conversation view) otherwise, it will be presented above
     *                            the conversation view.
     * @param duration            {@link #ROLLOUT_DURATION_SHORT}, {@link #ROLLOUT_DURATION_LONG}
     *                            or {@link #ROLLOUT_DURATION_PERMANENT}
     * @param doneString          the description
     * @param textColor           the text color
     * @param textBackground      the background color of the rollout
     * @param resListAboveRollout the view to animate under the rollout, or null if none
     * @param animate             the list view to animate under the rollout, or null if none
     * @param progress            the total amount
     * @param currentrollOut      the remaining amount
     */
    public synchronized void showOrUpdateProgressStatusRollout(boolean isBelow, int duration, String doneString,
                                                               int textColor, int textBackground, final View resListAboveRollout, final ListView animate, long progress, long currentrollOut) {
        if (mStatusRollout.getVisibility() != View.VISIBLE) {
            // Making a ViewStub visible inflates it and replaces it in the tree, so afterwards
            // this lookup no longer finds a ViewStub. The stub is inflated only once, and the
            // progress bar reference is taken at that moment.
            if (mActionBarLayout.findViewById(R.id.ll_status_rollout_progress) instanceof ViewStub) {
                mActionBarLayout.findViewById(R.id.ll_status_rollout_progress).setVisibility(View.VISIBLE);
                mStatusRolloutProgressBar = (ProgressBar) mActionBarLayout.findViewById(R.id.pb_status_rollout_progress_progressbar);
            }
            // From here on, mStatusRollout and mStatusRolloutText point at the progress rollout
            // until hideStatusRollout() restores the plain views.
            mStatusRollout = (LinearLayout) mActionBarLayout.findViewById(R.id.ll_status_rollout_progress);
            mStatusRolloutText = (TextView) mActionBarLayout.findViewById(R.id.tv_status_rollout_progress);
            mActionBarLayout.findViewById(R.id.ll_status_rollout_progress_content).setBackgroundColor(textBackground);
            // The plain rollout is hidden so that only the progress rollout shows.
            mActionBarLayout.findViewById(R.id.ll_status_rollout).setVisibility(View.GONE);
            mActionBarLayout.findViewById(R.id.tv_status_rollout).setVisibility(View.GONE);
            showStatusRollout(isBelow, duration, doneString, textColor, textBackground, resListAboveRollout, animate, ROLLOUT_TYPE_PROGRESS);
        }
        // This runs on every call, and it is the only thing that happens when the rollout is
        // already visible.
        updateProgressStatusRollout(progress, currentrollOut);
    }

    /**
     * Shows the ActionBar status rollout.
     *
     * @param isBelow   If true, the rollout is presented below the actionBar (for e.g.
     *                  over the conversation view) otherwise, it will be presented above
     *                  the conversation view.
     * @param duration  {@link #ROLLOUT_DURATION_SHORT}, {@link #ROLLOUT_DURATION_LONG}
     *                  or {@link #ROLLOUT_DURATION_PERMANENT}
     * @param text      the text to present
     * @param textColor
     * @param bgColor   Background color for the rollout.
     * @param toAnimate The view to animate under the rollout, or null if none
     * @param listView  The list view to animate under the rollout, or null if none
     */
    public void showStatusRollout(boolean isBelow, int duration, String text, int textColor, int bgColor, View toAnimate, View listView) {
        showStatusRollout(isBelow, duration, text, textColor, bgColor, toAnimate, listView, ROLLOUT_TYPE_DEFAULT);
    }

    /**
     * Shows the ActionBar status rollout.
     *
     * @param isBelow             If true, the rollout is presented below the actionBar (for e.g.
     *                            over the conversation view) otherwise, it will be presented above
     *                            the conversation view.
     * @param duration            {@link #ROLLOUT_DURATION_SHORT}, {@link #ROLLOUT_DURATION_LONG}
     *                            or {@link #ROLLOUT_DURATION_PERMANENT}
     * @param text                the text to present
     * @param textColor           the text color
     * @param textBackground      the background color of the rollout
     * @param resListAboveRollout the view to be animated in dependency with the rollout
     * @param listView            the list view to be animated in dependency with the rollout
     * @param type                one of the ROLLOUT_TYPE_* values, e.g.
     *                            {@link #ROLLOUT_TYPE_WEB_ACCESS}, {@link #ROLLOUT_TYPE_PROGRESS},
     *                            {@link #ROLLOUT_TYPE_DEFAULT}
     */
    public void showStatusRollout(boolean isBelow, int duration, String text, int textColor, int textBackground, View resListAboveRollout, View listView, int type) {
        showStatusRollout(isBelow, duration, text, textColor, textBackground, resListAboveRollout, listView, type, false);
    }

    public void showStatusRollout(boolean isBelow, int duration, String text, int textColor, int textBackground, View resListAboveRollout, View listView, int type, boolean showArrow) {
        showStatusRollout(isBelow, duration, text, textColor, textBackground, resListAboveRollout, listView, true, type, showArrow);
    }

    /**
     * Shows the ActionBar status rollout.
     *
     * @param isBelow   If true, the rollout is presented below the actionBar (for e.g.
     *                  over the conversation view) otherwise, it will be presented above
     *                  the conversation view.
     * @param duration  {@link #ROLLOUT_DURATION_SHORT}, {@link #ROLLOUT_DURATION_LONG}
     *                  or {@link #ROLLOUT_DURATION_PERMANENT}
     * @param text      the text to present
     * @param textColor
     * @param bgColor   Background color for the rollout.
     * @param toAnimate The view to animate under the rollout, or null if none
     * @param type      {@link #ROLLOUT_TYPE_DEFAULT}, {@link #ROLLOUT_TYPE_REGISTER},
     *                  {@link #ROLLOUT_TYPE_SETTINGS}, {@link #ROLLOUT_TYPE_WEB_ACCESS}.
     */
    public void showStatusRollout(boolean isBelow, int duration, String text, int textColor, int bgColor, View toAnimate, View listView, boolean animate, int type) {
        showStatusRollout(isBelow, duration, text, textColor, bgColor, toAnimate, listView, animate, type, false);
    }

    /**
     * Shows the ActionBar status rollout.
     *
     * @param isBelow   If true, the rollout is presented below the actionBar (for e.g.
     *                  over the conversation view) otherwise, it will be presented above
     *                  the conversation view.
     * @param duration  {@link #ROLLOUT_DURATION_SHORT}, {@link #ROLLOUT_DURATION_LONG}
     *                  or {@link #ROLLOUT_DURATION_PERMANENT}
     * @param text      the text to present
     * @param textColor
     * @param bgColor   Background color for the rollout.
     * @param toAnimate The view to animate under the rollout, or null if none
     * @param type      {@link #ROLLOUT_TYPE_DEFAULT}, {@link #ROLLOUT_TYPE_REGISTER},
     *                  {@link #ROLLOUT_TYPE_SETTINGS}, {@link #ROLLOUT_TYPE_WEB_ACCESS}
     * @param showArrow if true, the rollout shows an arrow, otherwise it does not
     */
    public synchronized void showStatusRollout(final boolean isBelow, final int duration, final String text,
                                               final int textColor, final int bgColor, final View toAnimate, final View listView, final boolean animate, final int type, final boolean showArrow) {
        // All of the rollout work is posted to mActionBar, so the synchronized keyword covers only
        // the posting. The body runs later on the UI thread. Text, colours, minimum height and the
        // arrow are refreshed on every call, even when the rollout is already showing; only the
        // show animation is skipped in that case.
        mActionBar.post(new Runnable() {

            @Override
            public void run() {
                int minHeight = 0;
                mRolloutVisibility = View.VISIBLE;
                mCurrentRolloutType = type;
                // The invite-friend and activate-service types use the larger minimum height. Only
                // the KITKAT_SMS type hides the text and shows the permission notification layout.
                if (type == ROLLOUT_TYPE_INVITE_FRIEND || type == ROLLOUT_TYPE_ACTIVATE_SERVICE) {
                    minHeight = (int) getResources().getDimension(R.dimen.action_bar_bigger_rollout_min_height);
                    mStatusRolloutText.setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_permission_notification_ab).setVisibility(View.GONE);
                } else if (type == ROLLOUT_TYPE_KITKAT_SMS) {
                    minHeight = (int) getResources().getDimension(R.dimen.action_bar_kitkat_rollout_min_height);
                    mStatusRolloutText.setVisibility(View.GONE);
                    findViewById(R.id.rl_permission_notification_ab).setVisibility(View.VISIBLE);
                    // Only the KITKAT_SMS type resets the click handler at show time. Other types
                    // keep whatever listener is currently on the rollout.
                    resetStatusRolloutOnClickListener();
                } else if (type == ROLLOUT_TYPE_WEB_ACCESS) {
                    minHeight = (int) getResources().getDimension(R.dimen.action_bar_rollout_min_height);
                    // Only the web access type forces a normal typeface. Other types keep whatever
                    // typeface was set before.
                    mStatusRolloutText.setTypeface(null, Typeface.NORMAL);
                    mStatusRolloutText.setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_permission_notification_ab).setVisibility(View.GONE);
                } else {
                    minHeight = (int) getResources().getDimension(R.dimen.action_bar_rollout_min_height);
                    mStatusRolloutText.setVisibility(View.VISIBLE);
                    findViewById(R.id.rl_permission_notification_ab).setVisibility(View.GONE);
                }

                mStatusRolloutText.setText(text);
                mStatusRolloutText.setMinimumHeight(minHeight);
                mStatusRolloutText.setTextColor(textColor);
                mStatusRolloutText.setBackgroundColor(bgColor);

                if (showArrow) {
                    mStatusRolloutText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icn_next_item), null);
                } else {
                    mStatusRolloutText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // if the rollout is already animating up/down, or already
                // max/min visible, theres nothing to do
                if (!mAnimatingRollout && mStatusRollout.getVisibility() != View.VISIBLE) {
                    // This flag stays set until animateShowStatusRollout() ends. Until then,
                    // hideStatusRollout() returns false and does nothing, and a second show call
                    // skips this block.
                    mAnimatingRollout = true;

                    // now animate...
                    if (isBelow) {
                        final int finalMinHeight = minHeight;
                        mStatusRollout.post(new Runnable() {
                            @Override
                            public void run() {
                                // The rollout text is measured here at the bar's full width with
                                // an unspecified height, which gives the rollout's height before
                                // it has been laid out. For example, with a 40 px minimum and text
                                // that measures 56 px, the rollout is 56 px high.
                                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                                    ActionBar.this.getWidth(),
                                    View.MeasureSpec.EXACTLY);
                                int heightSpec = View.MeasureSpec.makeMeasureSpec(
                                    0, View.MeasureSpec.UNSPECIFIED);
                                mStatusRolloutText.measure(widthSpec, heightSpec);

                                int height = Math.max(finalMinHeight, mStatusRolloutText.getMeasuredHeight());

                                mStatusRollout.setVisibility(View.VISIBLE);

                                // When there is a content view, its top margin is pulled up by the
                                // rollout height and the bar's bottom margin goes back to 0. The
                                // slide in animateShowStatusRollout() then moves the content down
                                // by that same height. With no content view, the bar's bottom
                                // margin is set to minus the rollout height instead.
                                if (toAnimate != null) {
                                    AppUtils.setTopMargin(toAnimate, -height);
                                    AppUtils.setBottomMargin(ActionBar.this, 0);
                                } else
                                    AppUtils.setBottomMargin(ActionBar.this, -height);

                                animateShowStatusRollout(toAnimate, listView, animate, height);
                            }
                        });
                    } else {
                        // present rollout above the action bar (doesn't animate
                        // anything)
                        mStatusRollout.setVisibility(View.VISIBLE);
                        // The above-the-bar path has no animation. Listeners receive SHOWING only,
                        // never START_SHOW.
                        mAnimatingRollout = false;
                        for (OnRolloutStateChangedListener listener : mOnRolloutStateChangedListeners) {
                            listener.rolloutStateChanged(ROLLOUT_STATE_SHOWING);
                        }
                    }
                }

                // kick in hide timer
                if (duration != ROLLOUT_DURATION_PERMANENT) {
                    // The timer is restarted on every call, so repeated calls keep pushing the
                    // hide back. For example, two SHORT calls 3000 ms apart hide the rollout 7500
                    // ms after the first call.
                    int delay = 0;
                    if (duration == ROLLOUT_DURATION_SHORT) {
                        delay = ROLLOUT_DURATION_SHORT_;
                    } else {
                        delay = ROLLOUT_DURATION_LONG_;
                    }

                    if (mUpdateStatusRolloutRunnable != null)
                        mStatusRollout.removeCallbacks(mUpdateStatusRolloutRunnable);
                    mUpdateStatusRolloutRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // actually hide it
                            hideStatusRollout(isBelow, toAnimate, listView, animate);
                        }
                    };
                    mStatusRollout.postDelayed(mUpdateStatusRolloutRunnable, delay);
                } else {
                    // A PERMANENT call cancels any hide that an earlier timed call scheduled, so
                    // the rollout stays until hideStatusRollout() is called.
                    if (mUpdateStatusRolloutRunnable != null) {
                        mStatusRollout.removeCallbacks(mUpdateStatusRolloutRunnable);
                    }
                }
            }
        });
    }

    /**
     * Hides the ActionBar status rollout .
     *
     * @param isBelow   If true, the rollout is shown bellow the action bar (so it needs to
     *                  be animated)
     * @param toAnimate The view to animate under the rollout, or null if none
     * @return {@link Boolean} false if a rollout animation is running, true otherwise
     */
    public boolean hideStatusRollout(boolean isBelow, View toAnimate, View listView) {
        return hideStatusRollout(isBelow, toAnimate, listView, true);
    }

    /**
     * Hides the ActionBar status rollout .
     *
     * @param isBelow   If true, the rollout is shown bellow the action bar (so it needs to
     *                  be animated)
     * @param toAnimate The view to animate under the rollout, or null if none
     * @return {@link Boolean} false if a rollout animation is running, true otherwise
     */
    public synchronized boolean hideStatusRollout(boolean isBelow, final View toAnimate, final View listView, final boolean animate) {
        // Returns false and changes nothing while a rollout animation is running. This includes a
        // timed hide that fires during an animation.
        boolean answer = false;
        if (!mAnimatingRollout) {
            // This records the requested visibility. The end handlers of a running show or hide
            // animation apply it, so the latest request wins.
            mRolloutVisibility = View.GONE;

            mAnimatingRollout = true;

            // reset the top margin of the view under the rollout
            if (toAnimate != null) {
                AppUtils.setTopMargin(toAnimate, 0);
            }

            // now hide it
            if (mStatusRollout.getVisibility() == View.VISIBLE) {

                // The type goes back to DEFAULT only when a visible rollout is being hidden.
                mCurrentRolloutType = ROLLOUT_TYPE_DEFAULT;
                if (isBelow) {
                    animateHideStatusRollout(toAnimate, listView, animate);
                } else {
                    mStatusRollout.setVisibility(View.GONE);

                    // Pull the bottom edge up by the height of the line below
                    AppUtils.setBottomMargin(ActionBar.this, -mLineBelow.getHeight());

                    mAnimatingRollout = false;
                    for (OnRolloutStateChangedListener listener : mOnRolloutStateChangedListeners) {
                        listener.rolloutStateChanged(ROLLOUT_STATE_HIDDEN);
                    }
                }
            } else {
                // A rollout left INVISIBLE is made GONE without any animation or listener
                // notification.
                if (mStatusRollout.getVisibility() == View.INVISIBLE) {
                    mStatusRollout.setVisibility(View.GONE);
                    mAnimatingRollout = false;
                } else {
                    mAnimatingRollout = false;
                }
            }

            // The fields are switched back to the plain rollout views, because
            // showOrUpdateProgressStatusRollout() may have pointed them at the progress rollout.
            // The next show therefore uses the plain views unless the progress method is called
            // again.
            mStatusRollout = (LinearLayout) mActionBarLayout.findViewById(R.id.ll_status_rollout);
            mStatusRolloutText = (TextView) mActionBarLayout.findViewById(R.id.tv_status_rollout);

            View progressStatusRollout = mActionBarLayout.findViewById(R.id.ll_status_rollout_progress);
            if (progressStatusRollout instanceof LinearLayout) {
                progressStatusRollout.setVisibility(View.GONE);
            }
            View progressStatusRolloutTextView = mActionBarLayout.findViewById(R.id.tv_status_rollout_progress);
            if (progressStatusRolloutTextView != null) {
                progressStatusRolloutTextView.setVisibility(View.GONE);
            }

            // Restores the default click handling, which replaces any listener set through
            // setStatusRolloutOnClickListener().
            resetStatusRolloutOnClickListener();
            answer = true;
        }

        return answer;
    }

    /**
     * Animate the show effect on status rollout
     *
     * @param toAnimate The view to animate under the rollout, or null if none
     */
    private void animateShowStatusRollout(final View toAnimate, final View listView, final boolean animate, final int topMargin) {
        // The rollout slides from minus its height to 0 over 500 ms. The content view slides from
        // 0 to the same height at the same time.
        ObjectAnimator objectAnimatorUp = ObjectAnimator.ofFloat(mStatusRollout, "translationY", new float[]{-topMargin, 0});
        objectAnimatorUp.setDuration(500);
        objectAnimatorUp.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // set status rollout visible only when animation
                // starts to avoid showing it initially before
                // transition starts
                mStatusRollout.setVisibility(View.VISIBLE);

                for (OnRolloutStateChangedListener listener : mOnRolloutStateChangedListeners) {
                    listener.rolloutStateChanged(ROLLOUT_STATE_START_SHOW);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Applies the visibility requested most recently, which may have changed while
                // this animation ran.
                mStatusRollout.setVisibility(mRolloutVisibility);

                if (mRolloutVisibility == View.GONE) {
                    AppUtils.setBottomMargin(ActionBar.this, 0);

                    // The rollout was hidden in the meanwhile, move it back up
                    ObjectAnimator.ofFloat(mStatusRollout, "translationY", -mStatusRollout.getHeight()).setDuration(0).start();
                }

                mAnimatingRollout = false;
                for (OnRolloutStateChangedListener listener : mOnRolloutStateChangedListeners) {
                    listener.rolloutStateChanged(ROLLOUT_STATE_SHOWING);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        if (toAnimate != null) {
            // The list view is moved instead of toAnimate only when it was given and animate is
            // true.
            final View view = listView != null && animate ? listView : toAnimate;

            ObjectAnimator objectAnimatorDown = ObjectAnimator.ofFloat(view, "translationY", new float[]{0, topMargin});
            objectAnimatorDown.setDuration(500);

            objectAnimatorDown.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end, the translation is replaced by a margin. The list keeps a top
                    // margin equal to the rollout height, while toAnimate goes back to a margin of
                    // 0.
                    if (listView != null && animate) {
                        ObjectAnimator.ofFloat(listView, "translationY", 0).setDuration(0).start();
                        AppUtils.setTopMargin(listView, mStatusRollout.getHeight());
                    } else {
                        ObjectAnimator.ofFloat(toAnimate, "translationY", 0).setDuration(0).start();
                        AppUtils.setTopMargin(toAnimate, 0);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            objectAnimatorDown.start();
        }

        objectAnimatorUp.start();
    }

    /**
     * Animate the hide effect on status rollout
     *
     * @param toAnimate The view to animate under the rollout, or null if none
     */
    private void animateHideStatusRollout(final View toAnimate, final View listView, final boolean animate) {
        // The rollout slides up by its own height over 500 ms. Its visibility is changed only when
        // the slide ends.
        ObjectAnimator objectAnimatorHide = ObjectAnimator.ofFloat(mStatusRollout, "translationY", new float[]{-mStatusRollout.getHeight()});
        objectAnimatorHide.setDuration(500);
        objectAnimatorHide.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                for (OnRolloutStateChangedListener l : mOnRolloutStateChangedListeners) {
                    l.rolloutStateChanged(ROLLOUT_STATE_START_HIDE);
                }

                // While the rollout slides up, the bar's bottom margin equals minus the rollout
                // height. When the slide ends, it returns to minus the line height.
                AppUtils.setBottomMargin(ActionBar.this, -mStatusRollout.getHeight());

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If a show was requested during the hide, the rollout stays visible and its
                // translation is reset to 0.
                mStatusRollout.setVisibility(mRolloutVisibility);

                if (mRolloutVisibility == View.VISIBLE) {
                    // The rollout was shown in the meanwhile, move it back down
                    ObjectAnimator.ofFloat(mStatusRollout, "translationY", 0).setDuration(0).start();
                }
                // Pull the bottom edge up by the height of the line below
                AppUtils.setBottomMargin(ActionBar.this, -mLineBelow.getHeight());

                mAnimatingRollout = false;
                for (OnRolloutStateChangedListener l : mOnRolloutStateChangedListeners) {
                    l.rolloutStateChanged(ROLLOUT_STATE_HIDDEN);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        View view = toAnimate;
        if (view != null) {
            if (listView != null) {
                // A ListView for which shouldAnimateListViewBelowRollout() returns false is
                // snapped back without animation, and then nothing else is moved.
                if (listView instanceof ListView && !shouldAnimateListViewBelowRollout((ListView) listView)) {
                    if (animate) {
                        ObjectAnimator.ofFloat(listView, "translationY", 0).setDuration(0).start();

                        AppUtils.setTopMargin(listView, 0);
                    }
                    view = null;
                } else if (animate) {
                    view = listView;
                }
            }

            if (view != null) {
                // The content slides up from the rollout height to 0. Its top margin is cleared
                // when the slide starts, so the translation alone keeps it in place at first.
                ObjectAnimator objectAnimatorView = ObjectAnimator.ofFloat(view, "translationY", new float[]{mStatusRollout.getHeight(), 0});
                objectAnimatorView.setDuration(500);

                objectAnimatorView.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (listView != null && animate)
                            AppUtils.setTopMargin(listView, 0);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listView != null && animate) {
                            ObjectAnimator.ofFloat(listView, "translationY", 0).setDuration(0).start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                objectAnimatorView.start();
            }
        }

        objectAnimatorHide.start();
    }

    private boolean shouldAnimateListViewBelowRollout(ListView listView) {
        // No animation when the last item ends within a rollout height of the list bottom
        int itemMiddleIndex = listView.getCount() - 1 - listView.getFirstVisiblePosition();
        // This is the child index of the adapter's last item among the visible children. For
        // example, with 20 items, the first visible at 14 and 6 children, the index is 5, which is
        // the last child. A negative index or one beyond the child count means the last item is
        // not on screen, and the list is animated.
        if (itemMiddleIndex >= 0 && itemMiddleIndex < listView.getChildCount()) {
            View itemMiddle = listView.getChildAt(itemMiddleIndex);

            // Returns false only when the last item's bottom lies in the band from one rollout
            // height above listView.getBottom() to one rollout height below it.
            if (itemMiddle.getBottom() >= (listView.getBottom() - mStatusRollout.getHeight()) && itemMiddle.getBottom() < (listView.getBottom() + mStatusRollout.getHeight()))
                return false;
        }

        return true;
    }

    private void updateProgressStatusRollout(long progress, long currentrollOut) {
        if (mStatusRolloutProgressBar != null) {
            // The percentage done is computed as (total - remaining) * 100 / total. For example, a
            // total of 200 with 50 remaining gives 75. A total of 0 divides by zero in float
            // arithmetic, which does not throw; the cast then turns NaN into 0 and an infinity
            // into an int limit.
            mStatusRolloutProgressBar.setProgress((int) (((progress - currentrollOut) * 100.0f) / progress));
        }
    }

    /**
     * Retrieves the rollout type of the currently visible status rollout.
     *
     * @return {@link Integer} representing the type.
     */
    public int getCurrentRolloutType() {
        return mCurrentRolloutType;
    }

    /**
     * Retrieves the main parent of the inner view.
     *
     * @return {@link RelativeLayout} representing the inner view.
     */
    public RelativeLayout getActionBarLayout() {
        return mActionBar;
    }

    /**
     * Add a listener to the rollout state.
     *
     * @param listener A {@link ActionBar.OnRolloutStateChangedListener}
     */
    public void addOnRolloutStateChangedListener(OnRolloutStateChangedListener listener) {
        mOnRolloutStateChangedListeners.add(listener);
    }

    /**
     * Remove a registered rollout state listener.
     *
     * @param listener The desired {@link ActionBar.OnRolloutStateChangedListener}
     */
    public void removeOnRolloutStateChangedListener(OnRolloutStateChangedListener listener) {
        mOnRolloutStateChangedListeners.remove(listener);
    }

    /**
     * Retrieves the complete action container view of the ActionBar.
     *
     * @return {@link View} representing the container.
     */
    public View getActionsContainerView() {
        return mActionsContainerWrapper;
    }

    public TextView getTitleTextView() {
        return mTextTitle;
    }

    /**
     * Retrieves the TextView element for the subtitle in the ActionBar.
     *
     * @return {@link TextView}
     */
    public TextView getSubtitleTextView() {
        return mTextSubtitle;
    }

    public View getActionBarWrapper() {
        return mActionBarWrapper;
    }

    // ********** SEARCH VIEW FUNCTIONS **********

    /**
     * Shows the ActionBar search view contents
     *
     * @param hintText       The hint for the search view
     * @param searchListener The listener to search for text chages and voice commands start
     */
    public void showSearchView(String hintText, OnSearchUpdateListener searchListener) {
        // Store the provided listener for future use
        mSearchListener = searchListener;

        // The listener is stored before initSearchView(), so that watcher callbacks from this
        // point on can reach it.
        mIsSearchVisible = true;

        initSearchView();

        // Insert magnifying glass drawable on the beginning of the hint
        Drawable magnifyingGlassDrawable = ContextCompat.getDrawable(getContext(), WmcApplication.getAttributeId(R.attr.actionBarSearchIcon));
        // The drawable needs bounds set before an ImageSpan can draw it.
        magnifyingGlassDrawable.setBounds(0, 0, magnifyingGlassDrawable.getIntrinsicWidth(), magnifyingGlassDrawable.getIntrinsicHeight());

        // The three leading spaces leave room for the icon. For the hint "Search", the icon
        // replaces the character at index 1, and the adjuster covers indexes 3 to 9.
        SpannableStringBuilder searchHint = new SpannableStringBuilder("   " + hintText);

        PaddingImageSpan imageSpan = new PaddingImageSpan(magnifyingGlassDrawable, 1);
        imageSpan.setTopPadding((int) AppUtils.convertDpToPixel(mContext, 2));

        // Place the drawable on the first position
        searchHint.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Adjust the hint text that follows the drawable
        searchHint.setSpan(new SpanAdjuster(0.25), "   ".length(), ("   " + hintText).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mSearchEditText.setHint(searchHint);

        // Attaches the watcher to the field. dismissSearchView() detaches it again.
        mSearchTextWatcher.setListener(mSearchEditText);

        // Show the searchView
        mSearchView.setVisibility(View.VISIBLE);

        updateSearchViewIcons(mSearchEditText.getText().toString());

        mSearchEditText.requestFocus();

        // Set keyboard on View
        InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is focused first, because the soft keyboard is shown for the focused field.
        inputManager.showSoftInput(mSearchEditText, 0);
    }

    /**
     * Dismisses the SearchView from the ActionBar
     */
    public void dismissSearchView() {
        if (mSearchViewInitialized) {
            mSearchView.setVisibility(View.GONE);

            // The watcher is removed before the text is cleared, so clearing does not produce a
            // delayed callback. The listener then receives "" directly.
            mSearchTextWatcher.removeListener();
            mSearchEditText.setText("");
            updateSearchViewIcons("");
            mSearchEditText.clearFocus();

            if (null != mSearchListener)
                mSearchListener.onTextChanged("");

            // Set keyboard off
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);

            mSearchListener = null;
        }

        // Set even when the search view was never initialized.
        mIsSearchVisible = false;
    }

    /**
     * Check if SearchView is currently visible on the ActionBar
     *
     * @return true is visible, false otherwise
     */
    public boolean isSearchVisible() {
        return mIsSearchVisible;
    }

    /**
     * Set a new search term on EditText
     *
     * @param term Text to be placed
     */
    public void setSearchTerm(String term) {
        if (mSearchEditText != null) {
            mSearchEditText.setText(term);
            // Only takes effect once the search view has been initialized. term must not be null.
            // The caret is moved to the end, and the attached watcher reports the new text.
            mSearchEditText.setSelection(term.length());
        }
    }

    private void initSearchView() {
        // Initialization runs only once. Voice recognition availability is checked at this point
        // and is not checked again.
        if (!mSearchViewInitialized) {
            mSearchView.setVisibility(View.VISIBLE);
            // set searchview components references
            mSearchView = mActionBarLayout.findViewById(R.id.rl_actionbar_searchview);
            final ImageView backView = (ImageView) mSearchView.findViewById(R.id.iv_actionbar_search_view_back);
            mSearchClearIcon = (ImageView) mSearchView.findViewById(R.id.iv_actionbar_search_view_clear);
            mSearchEditText = (EditText) mSearchView.findViewById(R.id.et_actionbar_search_text);

            // add textwatcher to the edittext
            mSearchTextWatcher = getSearchTextWatcher();

            // Mic is only visible when voice recognition is available
            isMicVisible = AppUtils.isVoiceRecognitionAvailable(mContext);
            mSearchClearIcon.setVisibility(isMicVisible ? View.VISIBLE : View.GONE);

            // consume all touches on the search view
            mSearchView.setOnTouchListener(new OnTouchListener() {
                // Returning true consumes every touch, so touches never reach the views under the
                // search view.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            backView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSearchView();
                    // Toggle the background visibility to clear a leftover
                    // pressed/ripple state
                    backView.getBackground().setVisible(false, true);
                    backView.getBackground().setVisible(true, true);
                }
            });

            mSearchClearIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If search field is empty, start Voice Recognition
                    if (TextUtils.isEmpty(mSearchEditText.getText())) {
                        // The same icon acts as the microphone when the field is empty, and as the
                        // clear button otherwise.
                        if (mSearchListener != null)
                            mSearchListener.startVoiceRecognition();
                    }
                    // If something is written, clear it
                    else {
                        mSearchEditText.setText("");
                    }
                }
            });

            mSearchViewInitialized = true;
        }
    }

    /**
     * Creates a TextWatcher to manipulate the user text
     *
     * @return TextWatcherListener
     */
    public DelayedTextWatcher getSearchTextWatcher() {
        // Every call creates a new watcher. applyChanges forwards the text to the search listener,
        // using the 500 ms delay given here, while onTextChanged updates the icons on every
        // change.
        return new DelayedTextWatcher(500, new ITextWatcherListener() {
            @Override
            public void applyChanges(String userText) {
                Logger.debug(TAG, "Search Bar: afterTextChanged to: " + userText);
                if (mSearchListener != null) {
                    mSearchListener.onTextChanged(userText);
                }
            }

            @Override
            public void onTextChanged(String userText) {
                updateSearchViewIcons(userText);
            }

            @Override
            public void onInvalidPasteDetected() {
            }
        });
    }

    private void updateSearchViewIcons(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Non-empty text shows the cancel icon. Empty text shows the microphone, or nothing at
            // all when voice recognition is unavailable.
            mSearchClearIcon.setVisibility(View.VISIBLE);
            mSearchClearIcon.setImageResource(WmcApplication.getAttributeId(R.attr.iconSearchBarCancel));
        } else if (!isMicVisible) {
            mSearchClearIcon.setVisibility(View.GONE);
        } else {
            mSearchClearIcon.setVisibility(View.VISIBLE);
            mSearchClearIcon.setImageResource(WmcApplication.getAttributeId(R.attr.iconSearchBarMic));
        }
    }

    public CallBar getCallBar() {
        return mCallBar;
    }

    public void enableChronometer() {
        // The callback is removed again in onDetachedFromWindow(). The immediate update applies
        // the current call state without waiting for the next change.
        CallManager.getInstance().addCallStateChangedCallback(this);
        updateChronometer();
    }

    // ********** END OF SEARCH VIEW FUNCTIONS **********

    /*
     * Listeners Definitions
     */

    /**
     * Interface definition for a callback to be invoked when the search bar
     * value has been changed.
     */
    public interface OnSearchUpdateListener {

        /**
         * Called after the user has modified the text on the search bar.
         *
         * @param text The modified text.
         */
        void onTextChanged(String text);

        /**
         * Called to alert the user requested to start a voice recognition.
         */
        void startVoiceRecognition();
    }

    /**
     * Interface definition for a callback to be invoked when the Actionbar
     * rollout visibility state is changed.
     */
    public interface OnRolloutStateChangedListener {

        /**
         * Called when the rollout status is changed.
         *
         * @param newState The new rollout state.
         */
        void rolloutStateChanged(int newState);
    }

    /*
     * Nested Classes
     */

    /**
     * Marks the text animation values.
     *
     * @see ActionBar#setTitleAnimated(CharSequence, int)
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TextAnimation {
    }

    /**
     * Marks the rollout states defined in {@link ActionBar}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionBarRolloutState {
    }

    /**
     * Marks the rollout durations predefined in {@link ActionBar}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionBarRolloutDuration {
    }

    /**
     * Marks the rollout types predefined in {@link ActionBar}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionBarRolloutTypes {
    }
}
