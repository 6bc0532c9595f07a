package com.calmetra.wmc.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.utils.AppUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Plugin rollout with all views and animations present
 */
public class PluginRollout extends RelativeLayout {

    /**
     * Tag name for this class
     */
    private static final String TAG = "PluginRollout";

    /**
     * Duration of drag animation
     */
    private static final int DRAG_DURATION = 150;

    /**
     * Context object
     */
    private Context mContext;

    /**
     * Root layout
     */
    private RelativeLayout mRootLayout;

    /**
     * Rollout header view
     */
    private View mRolloutHeader;

    /**
     * Rollout bottom controllers
     */
    private View mRolloutBottomControllers;

    /**
     * Header icon
     */
    private ImageView mRolloutHeaderIcon;

    /**
     * Header rollout subtitle
     */
    private TextView mRolloutSubtitle;

    /**
     * Header rollout title
     */
    private TextView mRolloutTitle;

    /**
     * Sessions counter number
     */
    private TextView mRolloutSessionsCounter;

    /**
     * Rollout session counter wrapper
     */
    private View mRolloutSessionsWrapper;

    /**
     * Container where the plugin's remote view is shown
     */
    private ViewGroup mRolloutRemoteContainer;

    /**
     * Sessions sessionWrapperList
     */
    private ListView mRolloutSessionsList;

    /**
     * Adapter's object
     */
    private PluginRolloutSessionsListAdapter mSessionsAdapter;

    /**
     * Rollout remoteViewWrapper arrow up
     */
    private View mRolloutHeaderArrowUp;

    /**
     * Rollout remoteViewWrapper arrow down
     */
    private View mRolloutHeaderArrowDown;

    /**
     * Rollout remoteViewWrapper drag handle
     */
    private View mRolloutDragHandle;

    /**
     * Rollout expanded height in pixels
     */
    private float mPluginRolloutExpandedHeight = 0;

    /**
     * Current top position for the remote view animation
     */
    private float mCurrentTop = 0;

    /**
     * Whether the rollout header is shown in compacted mode
     */
    private boolean mIsCompacted;

    /**
     * Current session counter
     */
    private int mSessionCounter = -1;

    /**
     * Either the session list is visible or not
     */
    private boolean mIsSessionsListVisible;

    /**
     * Activity object
     */
    private Activity mActivity;

    /**
     * Plugin rollout controller
     */
    private PluginFileTransferHelper mPluginController;

    /**
     * Plugin rollout callback
     */
    private IPluginRolloutCallback mCallback;

    /**
     * Plugin session that is currently being handled
     */
    private PluginSession mSessionInfo;

    /**
     * Wrapper of the remote view container
     */
    private RelativeLayout mRolloutRemoteWrapper;

    /**
     * Animation drawable that contains the animation frames
     */
    private AnimationDrawable mRolloutLoadingAnimation;

    /**
     * Image view holding the loading animation
     */
    private ImageView mRolloutAnimationImage;

    /**
     * Object animator to animate the text color
     */
    private ValueAnimator mColorAnim;

    /**
     * Set when hide() stops a running counter pulse, so show() starts it again
     */
    private boolean mPulseOnShow;

    /**
     * Flag to control if the loading animation is running or not
     */
    private boolean isAnimationEnabled = false;

    /**
     * Constructor to be used when creating PluginRollout programmatically
     *
     * @param context - context
     */
    public PluginRollout(Context context) {
        super(context);
        mContext = context;
        setUIComponents();
    }

    /**
     * Constructor to be used when class is inflated from xml
     *
     * @param context - context
     * @param attrs   - attr
     */
    public PluginRollout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setUIComponents();
    }

    /**
     * Constructor to be used when class is inflated from xml
     *
     * @param context  - context
     * @param attrs    - attr
     * @param defStyle - defStyle
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public PluginRollout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setUIComponents();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The frame animation and the counter pulse are stopped and the callback dropped, so no
        // callback fires after detach.
        setLoadingAnimation(false);
        if (mColorAnim != null) {
            mColorAnim.cancel();
        }
        mCallback = null;
    }

    /**
     * Sets/Initializes/etc. All rollout components
     */
    private void setUIComponents() {
        // The layout is inflated without a parent and then added, which gives it RelativeLayout
        // parameters. The cast in animatePluginRollout() relies on this.
        mRootLayout = (RelativeLayout) inflate(mContext, R.layout.plugin_rollout, null);
        if (mRootLayout != null) {
            addView(mRootLayout);
            // In edit mode only the inflated layout is shown, and every view field stays null.
            if (!isInEditMode()) {
                if (mPluginRolloutExpandedHeight == 0) {
                    mPluginRolloutExpandedHeight = getResources()
                            .getDimension(R.dimen.plugin_rollout_remote_height);
                }
                mRolloutHeader = findViewById(R.id.rollout_header);
                mRolloutHeaderIcon = (ImageView) findViewById(R.id.iv_plugin_icon);
                mRolloutTitle = (TextView) findViewById(R.id.rollout_title);
                mRolloutSubtitle = (TextView) findViewById(R.id.rollout_subtitle);
                mRolloutRemoteContainer = (ViewGroup) findViewById(R.id.rollout_remote_container);
                mRolloutRemoteWrapper = (RelativeLayout) findViewById(R.id.rl_rollout_remote_wrapper);
                mRolloutBottomControllers = findViewById(R.id.rollout_bottom_controllers);
                mRolloutSessionsCounter = (TextView) findViewById(R.id.tv_sessions_counter);
                mRolloutSessionsWrapper = findViewById(R.id.rl_sessions_counter_wrapper);
                mRolloutSessionsList = (ListView) findViewById(R.id.lv_session_listview);
                mRolloutHeaderArrowUp = findViewById(R.id.iv_arrow_up);
                mRolloutHeaderArrowDown = findViewById(R.id.iv_arrow_down);
                mRolloutDragHandle = findViewById(R.id.rl_drag_handle);
                mRolloutAnimationImage = (ImageView) findViewById(R.id.iv_plugin_loading_animation);
                // The loading image's background must be an AnimationDrawable, or this cast
                // throws.
                mRolloutLoadingAnimation = (AnimationDrawable) mRolloutAnimationImage.getBackground();
                mSessionsAdapter = new PluginRolloutSessionsListAdapter(getContext());
                mRolloutSessionsList.setAdapter(mSessionsAdapter);
                mRolloutSessionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Closing the list first restores the header from the previously selected
                        // session. show() then overwrites the header with the clicked session.
                        hideSessionsList();
                        mSessionInfo = mSessionsAdapter.getItem(position);
                        showRemoteRollout(mSessionInfo);
                        show(mSessionInfo);
                    }
                });
                setHeaderTouchEnabled(true);
                setBottomTouchListener(false);
            }
        }
    }

    /**
     * Adds touch listener in order to understand gestures on rollout header/bottom controllers
     */
    private void setHeaderTouchEnabled(boolean enabled) {
        final GestureDetector gd = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
                // A vertical fling faster than 10 pixels per second while compacted switches to
                // the standard layout. The fling is never consumed.
                if (mIsCompacted && (Math.abs(velocityY) > 10)) {
                    setHeaderStandardLayout();
                }
                return false;
            }
        });
        if (enabled) {
            // Re-enabling resets mSlideDefault, so the first release after this is treated as a
            // tap unless a drag happens first.
            mSlideDefault = false;
            mRolloutHeader.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = true;
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The finger position is converted to a wrapper offset. With y = 200, H =
                        // 300 and a standard header height of 60, top is -160 and 140px of the
                        // rollout shows.
                        updateRemoteViewPosition(event.getY() - mPluginRolloutExpandedHeight - getResources()
                                .getDimension(R.dimen.plugin_rollout_header_standard_height));
                        setLoadingAnimation(true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // On release, a gesture that never left the collapsed limit
                        // (!mSlideDefault) and never passed through the middle (!mWasShown) counts
                        // as a tap and toggles the remote view. Resetting mWasShown here makes the
                        // next gesture start clean.
                        boolean actionDown = animateRemoteViewToFinalPosition(false, false);
                        if (!mSlideDefault && !mWasShown) {
                            toggleRemoteViewVisibility();
                        }
                        mSlideDefault = actionDown;
                        mWasShown = false;
                    } else {
                        // Events other than move and up go to the gesture detector and return
                        // false, so the header's own handling still sees them.
                        gd.onTouchEvent(event);
                        result = false;
                    }
                    return result;
                }
            });
            mRolloutDragHandle.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // If the wrapper is hidden, any move first places it at the collapsed
                        // limit and makes it visible. -H is clamped to -(H-1) there, and the
                        // loading animation starts. Later moves follow the finger, offset by the
                        // handle height.
                        if (mRolloutRemoteWrapper.getVisibility() != VISIBLE) {
                            updateRemoteViewPosition(-mPluginRolloutExpandedHeight);
                            setLoadingAnimation(true);
                        } else {
                            updateRemoteViewPosition(event.getY() - mRolloutDragHandle.getHeight());
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        boolean actionDown = animateRemoteViewToFinalPosition(false, false);
                        if (!mSlideDefault && !mWasShown) {
                            toggleRemoteViewVisibility();
                        }
                        mSlideDefault = actionDown;
                        mWasShown = false;
                    }
                    return true;
                }
            });
        } else {
            // With dragging disabled, the header only feeds the gesture detector and the drag
            // handle ignores touches.
            mRolloutHeader.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gd.onTouchEvent(event);
                    return false;
                }
            });
            mRolloutDragHandle.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Show, or hide the loading animation
     *
     * @param enabled - Whether the animation is going to start, or not
     */
    private void setLoadingAnimation(boolean enabled) {
        // The flag makes repeated calls, one per move event, start or stop the frames only once.
        if (enabled) {
            if (!isAnimationEnabled) {
                mRolloutAnimationImage.setVisibility(VISIBLE);
                mRolloutLoadingAnimation.start();
                isAnimationEnabled = true;
            }
        } else {
            if (isAnimationEnabled) {
                mRolloutAnimationImage.setVisibility(GONE);
                mRolloutLoadingAnimation.stop();
                isAnimationEnabled = false;
            }
        }
    }

    /**
     * Flag which defines if the rollout view is shown or hidden when the user touches its border
     */
    private boolean mSlideDefault = false;

    /**
     * Flag which defines if the remote view was shown when the user starts draging it
     */
    private boolean mWasShown = false;

    /**
     * Updates the remoteViewWrapper height, allowing the remoteViewWrapper user to observe how the remoteViewWrapper is moving
     * while performing a drag
     *
     * @param top - new top margin to apply
     */
    private void updateRemoteViewPosition(float top) {
        // Clamp the position between fully expanded and fully collapsed
        if (top > 0) {
            // A position below the top edge is clamped to 0, which is fully expanded. It still
            // counts as a slide, so the release is not treated as a tap.
            mSlideDefault = true;
            top = 0;
        } else if (top <= -1 * (mPluginRolloutExpandedHeight - 1)) {
            // The collapsed limit keeps 1px of the wrapper showing; with H = 300 the limit is
            // -299. Reaching it clears mSlideDefault, so a release here without any mid-range
            // movement is handled as a tap.
            top = -1 * (mPluginRolloutExpandedHeight - 1);
            mSlideDefault = false;
        } else {
            // Only a position strictly between the limits sets mWasShown. This marks the gesture
            // as a real drag and suppresses the tap toggle on release.
            mSlideDefault = true;
            mWasShown = true;
        }
        // Animates the remoteViewWrapper wrapper to the new top postion
        mCurrentTop = top;
        // The from and to values are equal, with zero duration and fill-after. This shifts the
        // drawn wrapper at once and holds it there, while its layout position stays unchanged.
        // mCurrentTop keeps the offset so the release animation starts from where the finger left
        // it.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, top,
                top);
        translateAnimation.setDuration(0);
        translateAnimation.setFillAfter(true);
        mRolloutRemoteWrapper.startAnimation(translateAnimation);
        // Apply same animation to the controllers of the remote view
        TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0,
                AppUtils.convertDpToPixel(mContext, 8) + top,
                AppUtils.convertDpToPixel(mContext, 8) + top);
        bottomAnimation.setDuration(0);
        bottomAnimation.setFillAfter(true);
        mRolloutBottomControllers.startAnimation(bottomAnimation);
        mRolloutRemoteWrapper.setVisibility(VISIBLE);
        mRolloutBottomControllers.setVisibility(VISIBLE);
    }

    /**
     * Animates the remote view to it's final position
     *
     * @param hideSessions  - true to skip showing the remote rollout when maximized
     * @param fromBottomBar - true, if handling drag from bottomBar, false from topBar
     * @return true if view was maximized while sliding, false otherwise
     */
    private boolean animateRemoteViewToFinalPosition(boolean hideSessions, boolean fromBottomBar) {
        float nextTop;
        boolean isMaximize;
        // Dragging from the bottom bar maximizes only when the rollout is within 24dp of fully
        // open. Dragging from the header maximizes once more than 24dp is revealed. Example with H
        // = 300px and 24dp = 36px: a header drag ending at top -270 reveals 30px and collapses,
        // while one ending at -250 reveals 50px and maximizes. A bottom drag ending at -30 is
        // above -36 and maximizes.
        if ((fromBottomBar && mCurrentTop > -AppUtils.convertDpToPixel(mContext, 24)) ||
                (!fromBottomBar && (mCurrentTop + mPluginRolloutExpandedHeight) > AppUtils.convertDpToPixel(mContext, 24)) ) {
            nextTop = 0;
            isMaximize = true;
        } else {
            // The collapsed rest position leaves 1dp of the wrapper showing, whereas the drag
            // clamp above uses 1px.
            nextTop = (mPluginRolloutExpandedHeight - AppUtils.convertDpToPixel(getContext(), 1)) * -1;
            isMaximize = false;
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mCurrentTop,
                nextTop);
        translateAnimation.setDuration(DRAG_DURATION);
        translateAnimation.setFillAfter(true);

        final boolean isMaximizeOnd = isMaximize;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                /* Method override but not used */}

            @Override
            public void onAnimationRepeat(Animation arg0) {
                /* Method override but not used */}

            @Override
            public void onAnimationEnd(Animation arg0) {
                // This runs after DRAG_DURATION. Collapsing closes the remote view, and clearing
                // the animations drops the fill-after offset so the views return to their layout
                // positions.
                if (isMaximizeOnd) {
                    if (!hideSessions) {
                        showRemoteRollout(mSessionInfo);
                    }
                } else {
                    if (mPluginController.isPluginRolloutOpen()) {
                        hideRemoteRollout();
                    } else {
                        hideRemoteView();
                    }
                    mRolloutRemoteWrapper.setVisibility(GONE);
                    mRolloutBottomControllers.setVisibility(VISIBLE);
                    clearAnimations();
                }
            }
        });
        mRolloutRemoteWrapper.startAnimation(translateAnimation);
        // Perform same drag animation on remote view controllers
        if (mRolloutRemoteWrapper.getVisibility() == VISIBLE) {
            TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0, mCurrentTop +
                    AppUtils.convertDpToPixel(mContext, 8), AppUtils.convertDpToPixel(mContext,
                    8) + nextTop);
            bottomAnimation.setDuration(DRAG_DURATION);
            bottomAnimation.setFillAfter(true);
            mRolloutBottomControllers.startAnimation(bottomAnimation);
        }
        // mCurrentTop jumps to the target as soon as the animation starts, so a new drag during
        // the 150ms animation measures from the target position.
        mCurrentTop = nextTop;
        // The result is true only when maximizing after a drag that was not pinned at the
        // collapsed limit. Callers store it back into mSlideDefault for the next gesture.
        return isMaximize && mSlideDefault;
    }

    /**
     * Adds touch listener in order to understand gestures on bottom rollout bar
     */
    public void setBottomTouchListener(boolean enabled) {
        if (enabled) {
            mRolloutBottomControllers.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        updateRemoteViewPosition(motionEvent.getY() - mRolloutHeader.getHeight());
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        mSlideDefault = animateRemoteViewToFinalPosition(true, true);
                        mWasShown = false;
                    }
                    return true;
                }
            });
        } else {
            mRolloutBottomControllers.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }
    }

    /**
     * Hides rollout if sessions list and / or remote rollout are opened
     */
    public void hideExpandedRollout() {
        hideSessionsList();
        hideRemoteRollout();
    }

    /**
     * Sets parent activity object
     *
     * @param activity - activity's object
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sets plugin file transfer helper object
     *
     * @param pluginController - plugin controller object
     */
    public void setPluginController(PluginFileTransferHelper pluginController) {
        mPluginController = pluginController;
        // This must be called before show() and any drag, because most methods dereference
        // mPluginController without a null check.
        mSessionsAdapter.setSessions(mPluginController.getCurrentAvailableSessions(),
                mPluginController.getCurrentSession());
        updateSessionsCounter();
    }

    /**
     * Sets rollout calback object
     *
     * @param callback - calback object
     */
    public void setCallback(IPluginRolloutCallback callback) {
        mCallback = callback;
    }

    /**
     * Sets current session info, and shows rollout in compact mode
     *
     * @param sessionInfo - plugin session info object
     */
    public void show(PluginSession sessionInfo) {
        mSessionInfo = sessionInfo;
        mPluginController.setCurrentSession(mSessionInfo);
        // An icon id of 0 means the session has none, and the icon for creating a plugin object of
        // that mime type is used instead.
        if (mSessionInfo.getIcon() == 0) {
            Drawable icon = PluginApi.getPluginCreateObjectIcon
                    (PluginApi.getExtensionInfo(mSessionInfo.getMimeType()));
            mRolloutHeaderIcon.setImageDrawable(icon);
        } else {
            mRolloutHeaderIcon.setImageDrawable(PluginApi.getPluginIcon
                    (sessionInfo.getMimeType(), mSessionInfo.getIcon()));
        }
        mRootLayout.setVisibility(VISIBLE);
        mRolloutHeader.setVisibility(VISIBLE);
        mRolloutTitle.setText(mSessionInfo.getSessionTitle());
        mRolloutSubtitle.setText(mSessionInfo.getSessionSubtitle());
        // A rollout stored as open, for example by pausePluginSession(), is rendered again.
        if (mPluginController.isPluginRolloutOpen()) {
            showRemoteRollout(mSessionInfo);
        } else {
            hideRemoteView();
            updateHeaderLayout();
        }
        setHeaderClickListener();
        // A list that was open stays open across show().
        if (mIsSessionsListVisible) {
            showSessionsList();
        } else if (mPulseOnShow) {
            startPulseAnimation();
        }
        mPulseOnShow = false;
    }

    /**
     * Hides plugin rollout rootlayout
     */
    public void hide() {
        mRootLayout.setVisibility(GONE);
        mRolloutRemoteWrapper.clearAnimation();
        mRolloutBottomControllers.clearAnimation();
        mRolloutSessionsCounter.clearAnimation();
        mRolloutHeaderArrowDown.clearAnimation();
        mRootLayout.clearAnimation();
        mRootLayout.requestLayout();
        setLoadingAnimation(false);
        mPulseOnShow = mPulseOnShow || (mColorAnim != null && mColorAnim.isStarted());
        stopPulseAnimation();
        if (mCallback != null) {
            mCallback.onRolloutHidden();
        }
    }

    /**
     * Returnes if plugin rollout is visible (root layout visibility)
     *
     * @return - plugin rollout rootlayout visibility
     */
    public boolean isVisible() {
        return mRootLayout.getVisibility() == VISIBLE;
    }

    /**
     * Pauses plugin session. We assume that session is ongoing at this point,
     * so we store rollout open flag
     */
    public void pausePluginSession() {
        // The open flag is stored as true only when the root, the header and the remote container
        // are all visible. show() reads it later to reopen the remote view.
        if ((mRootLayout.getVisibility() == VISIBLE) && (mRolloutHeader.getVisibility() == VISIBLE) &&
                (mRolloutRemoteContainer.getVisibility() == VISIBLE)) {
            mPluginController.setPluginRolloutOpen(true);
        } else {
            mPluginController.setPluginRolloutOpen(false);
        }
        // The container is torn down after the flag is saved, so a paused session holds no
        // WebView.
        killRolloutContainer();
    }

    /**
     * Animates plugin rollout's animation in and out. Not considering just view animation, but also
     * layout animation. So, we need to define if animating in or out, if we want same animation to
     * slide vertically all the ui views along with unconsuming the menu buttons
     *
     * @param animIn - true if animating in, false if animating out
     */
    public void animatePluginRollout(final boolean animIn) {
        // Nothing is animated while the root layout is hidden.
        if (mRootLayout.getVisibility() == VISIBLE) {
            final ViewTreeObserver observer = mRootLayout.getViewTreeObserver();
            if (observer != null) {
                if (animIn) {
                    // After the margin change below pushes the layout down, this one-shot pre-draw
                    // listener removes itself. It then starts a 150ms slide from -minHeight to 0,
                    // so the rollout appears to move down from its old spot.
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            observer.removeOnPreDrawListener(this);
                            TranslateAnimation finalAnimation = new TranslateAnimation(0, 0, 0, -
                                    (int) getResources().getDimension(R.dimen.action_bar_rollout_min_height));
                            finalAnimation.setFillAfter(true);
                            finalAnimation.setDuration(0);
                            mRootLayout.startAnimation(finalAnimation);
                            // Start last animation from the setted start position
                            TranslateAnimation finalAnimationAgain = new TranslateAnimation(0, 0, -
                                    (int) getResources().getDimension(R.dimen.action_bar_rollout_min_height)
                                    , 0);
                            finalAnimationAgain.setFillAfter(true);
                            finalAnimationAgain.setDuration(150);
                            mRootLayout.startAnimation(finalAnimationAgain);
                            return true;
                        }
                    });
                }
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRootLayout.getLayoutParams();
                if (animIn) {
                    layoutParams.setMargins(0, (int) getResources().
                            getDimension(R.dimen.action_bar_rollout_min_height), 0, 0);
                    mRootLayout.requestLayout();
                } else {
                    // Sliding out moves the view up by the margin and holds it there. When the
                    // slide ends, the margin and the animation are removed together. For example,
                    // a 48px margin with a -48px translation keeps the view at the same on-screen
                    // place.
                    TranslateAnimation tempAnimation = new TranslateAnimation(0, 0, 0, 0);
                    tempAnimation.setFillAfter(true);
                    tempAnimation.setDuration(0);
                    mRootLayout.startAnimation(tempAnimation);
                    // Animate and then remove margin
                    TranslateAnimation finalAnimation = new TranslateAnimation(0, 0, 0, -
                            (int) getResources().getDimension(R.dimen.action_bar_rollout_min_height));
                    finalAnimation.setFillAfter(true);
                    finalAnimation.setDuration(150);
                    mRootLayout.startAnimation(finalAnimation);
                    finalAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            /* Method override but not used */
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Remove margins and clear animation
                            layoutParams.setMargins(0, 0, 0, 0);
                            mRootLayout.clearAnimation();
                            mRootLayout.requestLayout();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            /* Method override but not used */
                        }
                    });
                }
            }
        }
    }

    /**
     * Defines if rollout view is compacted or not
     *
     * @param compacted - flag defining if compacted or not
     */
    public void setCompacted(boolean compacted) {
        mIsCompacted = compacted;
        updateHeaderLayout();
        if (mCallback != null) {
            mCallback.onRolloutTypeChanged(mIsCompacted);
        }
    }

    /**
     * Checks if rollout is compatced, or not
     *
     * @return { @code true} if compatced, { @code false} otherwise
     */
    public boolean isCompacted() {
        return mIsCompacted;
    }

    /**
     * Hides sessionWrapperList of sessions && shows remoteViewWrapper again
     */
    private void hideSessionsList() {
        if (mIsSessionsListVisible) {
            // The flag is cleared before updateHeaderLayout(), which calls hideSessionsList()
            // again in compacted mode. Clearing it first makes that nested call return at once
            // instead of recursing.
            mIsSessionsListVisible = false;
            updateHeaderLayout();
            mRolloutSessionsList.setVisibility(View.GONE);
            mRolloutBottomControllers.setVisibility(VISIBLE);
            mRolloutHeaderArrowUp.setVisibility(View.GONE);
            mRolloutHeaderArrowDown.setVisibility(VISIBLE);
            updateSessionsCounter();
            mRolloutHeaderIcon.setVisibility(VISIBLE);
            mRolloutTitle.setVisibility(VISIBLE);
            mRolloutTitle.setText(mSessionInfo.getSessionTitle());
            mRolloutSubtitle.setText(mSessionInfo.getSessionSubtitle());
            checkSessionCounterAnimation();
        }
    }

    /**
     * Shows sessionWrapperList of current sessions && hides remoteViewWrapper
     */
    private void showSessionsList() {
        mIsSessionsListVisible = true;
        mSessionsAdapter.setSessions(mPluginController.getCurrentAvailableSessions(),
                mPluginController.getCurrentSession());
        hideRemoteView();
        mRolloutSessionsList.setVisibility(View.VISIBLE);
        mRolloutHeaderArrowUp.setVisibility(View.VISIBLE);
        mRolloutHeaderArrowDown.setVisibility(View.GONE);
        mRolloutSessionsCounter.setVisibility(View.GONE);
        mRolloutBottomControllers.setVisibility(GONE);
        mRolloutHeaderIcon.setVisibility(View.GONE);
        mRolloutTitle.setVisibility(View.GONE);
        mRolloutSubtitle.setText(mContext.getString(R.string.plugins_session_list_title));
        updateSessionListHeight();
        stopPulseAnimation();
        setHeaderTouchEnabled(false);
    }

    /**
     * Checks if animation for session counter should run, when new session available
     */
    private void checkSessionCounterAnimation() {
        // -1 means no baseline yet, so the first call only records the session count. After that
        // the counter animates only when the count grew while the list is hidden and the header is
        // not compacted.
        if (mSessionCounter == -1) {
            mSessionCounter = mPluginController.getCurrentAvailableSessions().size();
        } else {
            if ((mPluginController.getCurrentAvailableSessions().size() > mSessionCounter) &&
                    !mIsSessionsListVisible && !mIsCompacted) {
                animateSessionCounter();
            } else {
                stopPulseAnimation();
            }

            // The baseline is not updated while the list is open. A session added then is still
            // seen as new when hideSessionsList() calls this again; for example, a baseline of 2
            // and a count of 3 on closing starts the animation.
            if (!mIsSessionsListVisible) {
                mSessionCounter = mPluginController.getCurrentAvailableSessions().size();
            }
        }
    }

    /**
     * Animates session counter and arrow in, then starts the pulse animation
     */
    private void animateSessionCounter() {
        stopPulseAnimation();
        AnimationSet counterSet = new AnimationSet(false);
        AnimationSet arrowSet = new AnimationSet(false);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        TranslateAnimation counterAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        TranslateAnimation arrowAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        counterSet.addAnimation(alphaAnimation);
        counterSet.addAnimation(counterAnim);
        counterSet.setDuration(500);
        arrowSet.addAnimation(alphaAnimation);
        arrowSet.addAnimation(arrowAnim);
        arrowSet.setDuration(500);
        mRolloutSessionsCounter.startAnimation(counterSet);
        mRolloutHeaderArrowDown.startAnimation(arrowSet);
        // Run infinite shade animation to session counter
        arrowSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                /* Method override but not necessary at this moment */
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startPulseAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                /* Method override but not necessary at this moment */
            }
        });
    }

    /**
     * Starts pulse animation on session counter
     */
    private void startPulseAnimation() {
        // Clearing the entrance animation leaves the counter in place before the color pulse
        // starts.
        mRolloutSessionsCounter.clearAnimation();
        mColorAnim = ObjectAnimator.ofInt(mRolloutSessionsCounter, "textColor",
                getResources().getColor(R.color.vf_plugin_session_counter_anim_start),
                getResources().getColor(R.color.vf_plugin_session_counter_anim_end));
        mColorAnim.setDuration(1000);
        mColorAnim.setEvaluator(new ArgbEvaluator());
        // Allow animation to repeat infinite number of times, reversing each time
        mColorAnim.setRepeatCount(-1);
        mColorAnim.setRepeatMode(2);
        mColorAnim.start();
    }

    /**
     * Stops pulse animation on session counter, and ensures text is restored to it's default color
     */
    private void stopPulseAnimation() {
        if (mColorAnim != null) {
            mColorAnim.cancel();
        }
        // The default color is restored even when no pulse ran.
        mRolloutSessionsCounter.setTextColor(getResources().getColor(R.color.vf_plugin_session_counter));
    }

    /**
     * Updates list view height, either to match the dimens defined in xml,
     * or to match the list content height
     */
    private void updateSessionListHeight() {
        // The height is calculated after pending layout has run. It is the item height times the
        // item count, capped at the expanded height. With items of 48px and H = 300, 5 items give
        // 240 and 8 items are capped at 300.
        mRolloutSessionsList.post(new Runnable() {
            @Override
            public void run() {
                float maxHeight = mPluginRolloutExpandedHeight;
                float listHeight = getResources().getDimension(R.dimen.plugin_rollout_session_list_item_height)
                        * mSessionsAdapter.getCount();
                if (listHeight > maxHeight) {
                    mRolloutSessionsList.getLayoutParams().height = (int) maxHeight;
                } else {
                    mRolloutSessionsList.getLayoutParams().height = (int) listHeight;
                }
                mRolloutSessionsList.requestLayout();
            }
        });
    }

    /**
     * Updates view dimens, and text visibility to assume match different plugin rollout types.
     * It is good to make clearer what should be modified depending on state - standard/compacted
     */
    private void updateHeaderLayout() {
        // Compacted mode closes everything below the header: the remote rollout, the session list
        // and the bottom controllers. The helpers it calls come back here, and they stop only
        // because each one resets its own visibility or flag first.
        if (mIsCompacted) {
            if (mPluginController.isPluginRolloutOpen()) {
                hideRemoteRollout();
            }
            mRolloutHeader.getLayoutParams().height = (int) mContext.getResources()
                    .getDimension(R.dimen.plugin_rollout_header_compacted_height);
            mRolloutHeaderIcon.getLayoutParams().height = (int) mContext.getResources()
                    .getDimension(R.dimen.plugin_rollout_icon_compacted_side);
            mRolloutHeaderIcon.getLayoutParams().width = (int) mContext.getResources()
                    .getDimension(R.dimen.plugin_rollout_icon_compacted_side);
            mRolloutSubtitle.setVisibility(GONE);
            // Change margins of ic session counter so that it fits well in compacted view
            hideSessionsList();
            hideRemoteView();
            updateSessionsCounter();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRolloutSessionsCounter.getLayoutParams();
            layoutParams.setMargins(0, (int) getResources().
                            getDimension(R.dimen.plugin_rollout_session_counter_margin_top_compact),
                    0, 0);
            mRolloutSessionsCounter.setLayoutParams(layoutParams);
            mRolloutBottomControllers.setVisibility(GONE);
        } else {
            mRolloutHeader.getLayoutParams().height = (int) mContext.getResources()
                    .getDimension(R.dimen.plugin_rollout_header_standard_height);
            mRolloutHeaderIcon.getLayoutParams().height = (int) mContext.getResources()
                    .getDimension(R.dimen.plugin_rollout_icon_standard_side);
            mRolloutHeaderIcon.getLayoutParams().width = (int) mContext.getResources()
                    .getDimension(R.dimen.plugin_rollout_icon_standard_side);
            mRolloutSubtitle.setVisibility(VISIBLE);
            // Restore margin for standard view
            updateSessionsCounter();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRolloutSessionsCounter.getLayoutParams();
            layoutParams.setMargins(0, (int) getResources().
                    getDimension(R.dimen.plugin_rollout_session_counter_margin_top_standard), 0, 0);
            mRolloutSessionsCounter.setLayoutParams(layoutParams);
            mRolloutBottomControllers.setVisibility(VISIBLE);
        }
        // Header dragging is allowed only in the standard layout. Listeners are rebuilt on every
        // layout change.
        setHeaderTouchEnabled(!mIsCompacted);
        setHeaderClickListener();
    }

    /**
     * Updates sessions counter header text, and either shows and hides counter
     * if there are no sessions available
     */
    private void updateSessionsCounter() {
        if (mPluginController != null) {
            int availableSessions;
            // Count the sessions available to the rollout
            if (mPluginController.getCurrentAvailableSessions() == null) {
                availableSessions = 0;
            } else {
                availableSessions = mPluginController.getCurrentAvailableSessions().size();
            }
            // With fewer than two sessions, the counter and arrows are hidden. A null session list
            // counts as 0, and tapping the wrapper then acts like tapping the header.
            if (availableSessions < 2) {
                mRolloutSessionsCounter.setVisibility(GONE);
                mRolloutHeaderArrowUp.setVisibility(GONE);
                mRolloutHeaderArrowDown.setVisibility(GONE);
                mRolloutSessionsWrapper.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIsCompacted) {
                            setHeaderStandardLayout();
                        } else {
                            toggleRemoteViewVisibility();
                        }
                    }
                });
                mRolloutSessionsWrapper.setBackgroundColor(getResources().getColor(R.color.vf_plugin_rollout_main_bg));
                } else {
                    // Only the standard layout lets the wrapper open the session list. In
                    // compacted mode it only expands the header.
                    mRolloutSessionsCounter.setText(availableSessions + "");
                    mRolloutSessionsCounter.setVisibility(VISIBLE);
                    if (mIsCompacted) {
                        mRolloutHeaderArrowUp.setVisibility(GONE);
                        mRolloutHeaderArrowDown.setVisibility(GONE);
                        mRolloutSessionsWrapper.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setHeaderStandardLayout();
                            }
                        });
                    } else {
                        mRolloutHeaderArrowUp.setVisibility(GONE);
                        mRolloutHeaderArrowDown.setVisibility(VISIBLE);
                        mRolloutSessionsWrapper.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mIsSessionsListVisible) {
                                    hideSessionsList();
                                } else {
                                    showSessionsList();
                                }
                            }
                        });
                    }
                    mRolloutSessionsWrapper.setBackgroundColor(getResources().getColor(R.color.vf_plugin_rollout_session_bg));
                    // The counter animation is checked only when the counter is visible.
                    checkSessionCounterAnimation();
                }
            }
    }

    /**
     * Defines on click listener on header
     */
    private void setHeaderClickListener() {
        // Tapping the compacted header expands it. Tapping the standard header closes the list and
        // toggles the remote view.
        if (mIsCompacted) {
            mRolloutHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setHeaderStandardLayout();
                }
            });
        } else {
            mRolloutHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSessionsList();
                    toggleRemoteViewVisibility();
                }
            });
        }
    }

    /**
     * Toggles remote view visibility
     */
    private void toggleRemoteViewVisibility() {
        // The remote container's visibility is what decides whether the rollout counts as open.
        if (mRolloutRemoteContainer.getVisibility() == View.VISIBLE) {
            hideRemoteRollout();
        } else {
            // Clear animations of drag handle, when opening remote remoteViewWrapper
            // by arrow container click
            clearAnimations();
            hideSessionsList();
            showRemoteRollout(mSessionInfo);
        }
    }

    /**
     * Sets header to standard position
     */
    private void setHeaderStandardLayout() {
        // Unlike setCompacted(), this also reports emptySpaceClicked before the type change.
        mIsCompacted = false;
        updateHeaderLayout();
        if (mCallback != null) {
            mCallback.emptySpaceClicked();
            mCallback.onRolloutTypeChanged(mIsCompacted);
        }
    }

    /**
     * Closes remoteViewWrapper Rollout but remains plugin session alive.
     */
    private void hideRemoteRollout() {
        // Only the view is closed; the plugin session stays alive.
        hideRemoteView();
        mPluginController.setPluginRolloutOpen(false);
    }

    /**
     * Renders a remote view of a plugin session given sessionId
     *
     * @param sessionId - String object representing a session's id
     * @param mimeType  - String object representing session's mimetype
     * @param views     - RemoteViews object of the session
     * @param label     - String object representing plugin label
     */
    public void remoteSessionViews(String sessionId, String mimeType, RemoteViews views, String label) {
        if (shouldUpdateRollout(sessionId)) {
            renderRemoteView(sessionId, mimeType);
        }
    }

    /**
     * Shows the plugin's remote view when creating it
     *
     * @param createOptionItem - plugin session whose remote view is rendered
     */
    private void showRemoteRollout(PluginSession createOptionItem) {
        mSessionInfo = createOptionItem;
        renderRemoteView(createOptionItem.getSessionId(), createOptionItem.getMimeType());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void renderRemoteView(String sessionId, String mimeType) {
        // An empty or null mime type marks the rollout closed and hides the remote view without
        // asking the plugin.
        if (!TextUtils.isEmpty(mimeType)) {
            Logger.debug(TAG, "showRemoteRollout | Loading session view id = " + sessionId
                    + " from mimetype " + mimeType);
            // There are three result shapes: a Pair of remote view and URL, Boolean.TRUE while the
            // plugin is still preparing, or anything else, including null. The last shape closes
            // the plugin session and reprocesses the session state.
            Object result = PluginFileTransferHelper.loadSessionView(mActivity, sessionId, mimeType);
            boolean isLoadWebView = false;
            boolean isLoadFailed = false;
            if (result instanceof Pair) {
                Object remoteView = ((Pair) result).first;
                Object url = ((Pair) result).second;
                Logger.debug(TAG, "showRemoteRollout | Session view result is a pair with rv = "
                        + remoteView + ", url = " + url);
                // Existing container content, including any WebView, is destroyed before the new
                // views are added.
                killRolloutContainer();
                // Plugin has a webview, so load the url; the loading animation stops when the page starts
                if (url instanceof String) {
                    // A WebView is created only when an IP network is connected. Without one, the
                    // container stays empty.
                    if (PlatformService.getInstance().network().isIPNetworkConnected()) {
                        isLoadWebView = true;
                        Logger.debug(TAG, "showRemoteRollout | Loading webview with URL " + url);
                        WebView webView = new WebView(mActivity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setSupportMultipleWindows(false);
                        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                        webView.setBackgroundColor(getResources()
                                .getColor(R.color.vf_chat_bubble_outgoing));
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return false;
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                                setLoadingAnimation(false);
                            }
                        });
                        webView.loadUrl((String) url);
                        mRolloutRemoteContainer.addView(webView);
                    }
                    // The loading animation starts here. It is stopped by onPageStarted, which
                    // runs later on the UI thread, or below when no WebView was created.
                    setLoadingAnimation(true);
                }
                // Plugin has remote views, so apply them to the container
                if (remoteView instanceof RemoteViews) {
                    Logger.debug(TAG, "showRemoteRollout | Loading remoteView " + remoteView);
                    try {
                        // Any failure while inflating the RemoteViews closes that plugin session
                        // and refreshes the sessions instead of propagating.
                        mRolloutRemoteContainer.addView(((RemoteViews) remoteView)
                                .apply(mActivity.getApplicationContext(), mRolloutRemoteContainer));
                    } catch (InflateException iex) {
                        Logger.debug(TAG, "showRemoteRollout | InflateException | Error loading session");
                        isLoadFailed = true;
                        PluginApi.startCloseRolloutPluginAction(mActivity, sessionId, mimeType);
                        refreshSessions();
                    } catch (Resources.NotFoundException resEx) {
                        Logger.debug(TAG, "showRemoteRollout | Resources.NotFoundException | Error loading session");
                        isLoadFailed = true;
                        PluginApi.startCloseRolloutPluginAction(mActivity, sessionId, mimeType);
                        refreshSessions();
                    } catch (Exception ex) {
                        Logger.warn(TAG, "showRemoteRollout | Exception | Error loading session", ex);
                        isLoadFailed = true;
                        PluginApi.startCloseRolloutPluginAction(mActivity, sessionId, mimeType);
                        refreshSessions();
                    }
                }
                /*
                 * A Boolean TRUE result means the plugin is still loading the session view
                 */
            } else if (Boolean.TRUE.equals(result)) {
                Logger.debug(TAG, "showRemoteRollout | Session view is loading....................");
            } else {
                Logger.debug(TAG, "showRemoteRollout | Error loading session");
                isLoadFailed = true;
                PluginApi.startCloseRolloutPluginAction(mActivity, sessionId, mimeType);
                refreshSessions();
            }
            // Stop the loading animation unless a webview is loading, then show the remote container,
            // or hide it when loading failed
            if (!isLoadWebView || isLoadFailed) {
                setLoadingAnimation(false);
            }
            if (isLoadFailed) {
                mPluginController.setPluginRolloutOpen(false);
                hideRemoteView();
            } else {
                mPluginController.setPluginRolloutOpen(true);
                showRemoteView();
            }
        } else {
            mPluginController.setPluginRolloutOpen(false);
            hideRemoteView();
        }
    }

    /**
     * Asks the plugin controller to process the initial session state again
     */
    private void refreshSessions() {
        if (mPluginController != null) {
            mPluginController.processInitialSessionState();
        }
    }

    /**
     * Shows remote view remoteViewWrapper with it's controllers, and custom dragging option
     */
    private void showRemoteView() {
        // While the remote view is open, dragging moves from the header to the bottom bar.
        mRolloutRemoteContainer.setVisibility(VISIBLE);
        mRolloutRemoteWrapper.setVisibility(VISIBLE);
        mRolloutBottomControllers.setVisibility(VISIBLE);
        setHeaderTouchEnabled(false);
        setBottomTouchListener(true);
        clearAnimations();
        // Offset the bottom controllers bar by 9dp
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, AppUtils
                .convertDpToPixel(mContext, 9), AppUtils
                .convertDpToPixel(mContext, 9));
        translateAnimation.setDuration(0);
        translateAnimation.setFillAfter(true);
        mRolloutBottomControllers.startAnimation(translateAnimation);
    }

    /**
     * Hide custom remote remoteViewWrapper view, and restore normal functions (drag, click, etc.) to rollout
     */
    private void hideRemoteView() {
        // Calling this when the container is already GONE does nothing, including no layout update
        // and no listener changes.
        if (mRolloutRemoteContainer.getVisibility() != View.GONE) {
            mRolloutRemoteContainer.setVisibility(View.GONE);
            mRolloutRemoteWrapper.setVisibility(View.GONE);
            mRolloutBottomControllers.setVisibility(VISIBLE);
            // The container is set to GONE before updateHeaderLayout() runs. In compacted mode
            // updateHeaderLayout() calls back into hideRemoteView(), and this guard is what ends
            // that recursion. Reordering these lines would make the two methods call each other
            // forever.
            updateHeaderLayout();
            clearAnimations();
            setHeaderTouchEnabled(true);
            setBottomTouchListener(false);
        }
    }

    /**
     * Clears all animations currently applied to remote view and it's controller dragging bar
     */
    private void clearAnimations() {
        // Clearing the animations removes the fill-after offsets left by drags.
        mRolloutRemoteWrapper.clearAnimation();
        mRolloutRemoteWrapper.requestLayout();
        mRolloutBottomControllers.clearAnimation();
        mRolloutBottomControllers.requestLayout();
    }

    /**
     * Destroys remote view container, and releases web view objects to be cleared by garbage
     * collector
     */
    private void killRolloutContainer() {
        Logger.debug(TAG, "killRolloutContainer");
        // WebViews are collected first, because removeAllViews() empties the child list. Each one
        // is pointed at about:blank, detached, and only then destroyed, so none is destroyed while
        // it is still in the hierarchy.
        if (mRolloutRemoteContainer != null && mRolloutRemoteContainer.getChildCount() > 0) {
            Logger.debug(TAG, "killRolloutContainer | getChildCount() > 0");
            List<WebView> webViews = new LinkedList<WebView>();
            for (int i = 0; i < mRolloutRemoteContainer.getChildCount(); i++) {
                View view = mRolloutRemoteContainer.getChildAt(i);
                if (view instanceof WebView) {
                    ((WebView) view).loadUrl("about:blank");
                    webViews.add((WebView) view);
                }
            }
            mRolloutRemoteContainer.removeAllViews();
            for (WebView webView : webViews) {
                webView.destroy();
            }
        }
    }

    /**
     * Rollout should not be updated when current plugin session differs from the one being updated
     *
     * @param sessionId - String object representing id of session that could update rollout
     * @return { @code true} if rollout should be shown, { @code false} otherwise
     */
    private boolean shouldUpdateRollout(String sessionId) {
        // The update applies only to the current session. Null or empty ids on either side never
        // match, and the comparison ignores case.
        return !TextUtils.isEmpty(sessionId) && (mPluginController.getCurrentSession() != null) &&
                !TextUtils.isEmpty(mPluginController.getCurrentSession().getSessionId()) &&
                sessionId.equalsIgnoreCase(mPluginController.getCurrentSession().getSessionId());
    }

    /**
     * Defines rollout/remote view expanded height
     *
     * @param expandedHeight - plugin rollout expanded height
     */
    public void setPluginRolloutExpandedHeight(float expandedHeight) {
        // Drag limits and snap thresholds read this value. Both the wrapper and the container take
        // it as their height.
        mPluginRolloutExpandedHeight = expandedHeight;
        mRolloutRemoteWrapper.getLayoutParams().height = (int) mPluginRolloutExpandedHeight;
        mRolloutRemoteWrapper.requestLayout();
        mRolloutRemoteContainer.getLayoutParams().height = (int) mPluginRolloutExpandedHeight;
        mRolloutRemoteContainer.requestLayout();
    }
}
