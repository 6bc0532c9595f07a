/*
 * Drives a hold-to-record audio overlay attached to an anchor view. init builds a popup once per
 * activity and routes the anchor's touches into dispatchTouchEvent, where holding the anchor for
 * 500 ms vibrates and expands the popup at the bottom of the screen. While the popup is expanded,
 * the finger drags a round button. Entering the left half of the popup turns it red and opens a
 * trash can, and lifting there cancels; lifting elsewhere, or reaching the time limit, sends.
 * start begins the countdown and pulse animations, and collapseButton tears everything down, with
 * shared expand, collapse and trash-can flags gating each path.
 */
package com.ixvoza.common_library.messageplus.ui.quickshare;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.R;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.ReportManagerAPI;

/**
 * @class QuickShareAudio
 * <p>
 * This class has all the intelligence to record audio for intents
 * like sms, chat in a quick way. The user can slide left to cancel
 * the recording.
 */
public class QuickShareAudio {

    private static final String TAG = "QuickShareAudio";

    /**
     * Constants
     */
    private static final int mCollapseDuration = 200;

    /* Developer can set the type of share intent */
    private QuickShareTech mTech = QuickShareTech.SMS;

    /* Developer can set the max time to record an audio */
    private int mMaxTime = 60;

    /* Flag for the different states of the view */
    private boolean isExpanded;
    /**
     * True from the start of expandButton until its button animation ends; an ACTION_UP inside
     * this window still sends the recording.
     */
    private boolean isExpandingView;
    /**
     * True while the button's collapse animation runs; collapseButton and drag handling ignore new
     * requests until it clears, and isExpanded stays true until then.
     */
    private boolean isCollapsingView;

    /* Main activity */
    private Activity mActivity;

    /* View that triggers the recorder on long press */
    private View mAnchorView;

    /* Main layout */
    private PopupWindow mPopupWindow;

    /* Component that handles the behaviour of the interactions with the buttons */
    private GestureDetector mGestureDetector;

    /* UI */
    private FrameLayout mExpandedLayout;
    private FrameLayout mRoundedPrimaryButton;
    private ProgressBar mProgressBar;
    private TextView mCurrentTimeView;
    private ImageView mTrashCan;
    private ImageView mDotTimer;
    private RelativeLayout mTimerWrapper;
    private View mCircleBackground;
    private RelativeLayout mSlideToCancelWrapper;
    private TextView mSlideToCancelTextView;

    /* Bottom margin of the popup window */
    private int mMarginBottom;

    /* Variables needed to process the event */
    private int INVALID_ID = -1;
    /**
     * Anchor bounds in screen coordinates, rebuilt on each ACTION_DOWN so they can be compared
     * with raw event coordinates even though the popup and the anchor sit in different windows.
     */
    private Rect mRectAnchorViewButton;
    /**
     * Set from the latest ACTION_MOVE while expanded and cleared by collapseButton; it decides
     * whether lifting the finger sends or cancels.
     */
    private boolean isInRedZone;

    /* Handler to post to the main thread the update of the progress bar */
    private Handler mHandler = new Handler();

    /* Handler to allow long press to be triggered */
    private Handler longPressHandler = new Handler();

    /* Recording time */
    private long mRecordingStartTime = 0;

    /* Listener for the interactions */
    private QuickShareAudioCallback mCallback;

    /* Keep track of the current background */
    private int mCurrentBackground = INVALID_ID;

    /* AnimatorSet for the record */
    private AnimatorSet mTimeDotAnimator;

    /* AnimatorSet for the circle background */
    private AnimatorSet mCircleAnimator;

    /* Trashcan animation states */
    private boolean mTrashCanOpened;
    /**
     * openTrashCan sets this while the opening frames play; together with mTrashCanOpened it keeps
     * the opening animation from restarting on each move event.
     */
    private boolean mTrashCanDrawableAnimationIsOpening;
    /**
     * closeTrashCan sets this until its closing sequence finishes; it blocks collapseButton and
     * drag handling, so the final collapse runs only from closeTrashCan's delayed task.
     */
    private boolean mTrashCanDrawableAnimationIsClosing;

    /* Slide to cancel text */
    private String mSlideToCancelText;

    /**
     * Raw screen x of the last ACTION_DOWN; expandButton centres the button and the circle on it.
     */
    private float mInitialX = INVALID_ID;

    /**
     * Gesture detector
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true tells the detector the tap was consumed, which makes dispatchTouchEvent
         * return before reaching its switch.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            if (mCallback != null) {
                mCallback.onSingleTap();
            }

            return true;
        }

        /**
         * Sends a double tap to the same callback, so a quick second tap still reports a tap
         * instead of being absorbed by double-tap detection.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return onSingleTapConfirmed(e);
        }
    }


    /**
     * Runnable to update the time of the recording audio
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Skips all work once stopRecordingTimer has stored mMaxTime here, so a task still
            // queued after a stop does nothing.
            if (mRecordingStartTime != mMaxTime) {
                long startTime = mRecordingStartTime;
                // Elapsed time uses uptimeMillis, the same clock startRecordingTimer used, and is
                // truncated to whole seconds.
                long timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                long timeInSeconds = timeInMilliseconds / 1000;

                // At the limit the recording is sent once and the overlay collapses; no new post
                // is made, so the loop ends here.
                if (timeInSeconds >= mMaxTime) {
                    // Make sure that the activity hasn't stopped when we try to stop the recording
                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (mCallback != null) {
                            Logger.debug(TAG, "onSendAudioRecording");
                            mCallback.onSendAudioRecording();
                        }
                    }
                    collapseButton(true);
                } else {
                    // The display runs one second ahead. With mMaxTime 60 and 3450 ms elapsed,
                    // timeInSeconds is 3, so the bar shows 4 and the text shows 56 as "00:56".
                    mProgressBar.setProgress((int) timeInSeconds + 1);
                    setTimeText(mCurrentTimeView, mMaxTime - (int) timeInSeconds - 1);

                    // Polls every 100 ms, so the displayed second changes within about a tenth of
                    // a second of the real boundary.
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };


    /**
     * Runnable for the trigger of the long press
     */
    private Runnable mLongPressedRunnable = new Runnable() {
        @SuppressWarnings("NewApi")
        @Override
        public void run() {
            vibrate();

            // The long press toggles the overlay: it collapses an expanded overlay and otherwise
            // expands it.
            if (isExpanded) {
                collapseButton(true);
            } else {
                expandButton(true);
            }
        }
    };

    /**
     * This method has to be called before the startRecording method
     */
    public void init(Activity activity, View anchorView, QuickShareAudioCallback callback) {
        // A popup built for a different activity is dismissed and dropped, so setUiComponents
        // inflates a new one from the new activity.
        if (mPopupWindow != null && activity != mActivity) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        mAnchorView = anchorView;
        mActivity = activity;
        mCallback = callback;

        // Must run after the fields above are set, because it reads mAnchorView and mActivity.
        setUiComponents();
    }

    /**
     * Method to start the audio recording and animations
     */
    public void start() {
        // expandButton does not call this, so the countdown and both pulse animations run only
        // after this call.
        startRecordingTimer();
        startDotTimerAnimation();
        startCircleAnimation();
    }

    /**
     * Method to stop the audio recording and any animations
     */
    @SuppressWarnings("NewApi")
    public void stop() {
        // Goes through collapseButton, so it does nothing unless the overlay is expanded or
        // expanding, and it never invokes the send callback.
        collapseButton(true);
    }

    /**
     * Method to set the current tech type
     *
     * @param type
     */
    public void setTech(final QuickShareTech type) {
        // Only a real change triggers a repaint. The update is posted to the main looper, so the
        // view changes run on the UI thread whichever thread calls this.
        if (type != mTech) {
            mTech = type;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPopupWindow != null) {
                        updateSpecificUiComponents();
                    }
                }
            });
        }
    }

    /**
     * Method to set the max time in seconds
     *
     * @param seconds
     */
    public void setMaxTime(int seconds) {
        // The new limit also applies to a recording already under way, because the timer task
        // reads mMaxTime on every tick.
        mMaxTime = seconds;
        if (mProgressBar != null) {
            mProgressBar.setMax(mMaxTime);
        }
    }

    /**
     * Method to set the bottom margin for the popup window
     */
    public void setMarginBottom(int marginBottom) {
        mMarginBottom = marginBottom;
    }

    /**
     * Method to set the slide to cancel text
     */
    public void setSlideToCancelText(String newText) {
        // Stored so that a popup built later picks the text up in setUiComponents.
        mSlideToCancelText = newText;

        if (mSlideToCancelTextView != null) {
            mSlideToCancelTextView.setText(newText);
        }
    }

    /**
     * Builds the popup views on the first call for an activity, then binds the anchor's touches on
     * every call.
     */
    private void setUiComponents() {
        ReportManagerAPI.debug(TAG, "Creating quick share audio");

        // Without an anchor nothing is built and no touch listener is installed.
        if (mAnchorView == null) {
            ReportManagerAPI.error(TAG, "Anchor view is null");
            return;
        }

        // The popup and its views are built once per activity. Calling init again with the same
        // activity only replaces the anchor and callback.
        if (mPopupWindow == null) {
            // Inflated without a parent; the popup's size comes from the PopupWindow constructor
            // below, full width and content height.
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.quick_share_audio, null);
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;

            mPopupWindow = new PopupWindow(view, width, height);
            // The popup neither takes focus nor receives touches, so the whole gesture keeps
            // arriving through the anchor's touch listener installed below.
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setTouchable(false);
            mPopupWindow.setFocusable(false);

            mGestureDetector = new GestureDetector(mActivity, new SingleTapConfirm());
            mExpandedLayout = (FrameLayout) view.findViewById(R.id.fl_audio_info_wrapper);
            mRoundedPrimaryButton = (FrameLayout) view.findViewById(R.id.btn_rounded_primary);
            mProgressBar = (ProgressBar) view.findViewById(R.id.pb_quickhare_audio);
            mCurrentTimeView = (TextView) view.findViewById(R.id.tv_timer);
            mTrashCan = (ImageView) view.findViewById(R.id.iv_trash_can);
            mDotTimer = (ImageView) view.findViewById(R.id.iv_dot_timer);
            mTimerWrapper = (RelativeLayout) view.findViewById(R.id.rl_timer_wrapper);
            mSlideToCancelWrapper = (RelativeLayout) view.findViewById(R.id.rl_slide_to_cancel);
            mSlideToCancelTextView = (TextView) view.findViewById(R.id.tv_slide_to_cancel);
            mCircleBackground = view.findViewById(R.id.view_circle);

            if (mSlideToCancelText != null) {
                mSlideToCancelTextView.setText(mSlideToCancelText);
            }

            // Set the progress bar max value programatically
            mProgressBar.setMax(mMaxTime);

            // Posted so the shift happens after layout, moving the circle down from its laid-out
            // position by the configured dimension.
            mCircleBackground.post(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.setY(mCircleBackground,
                            ViewCompat.getY(mCircleBackground) +
                                    mActivity.getResources().getDimension(R.dimen.quick_share_audio_translation));
                }
            });

        }

        // Replaces any earlier touch listener on the anchor; all event handling goes through
        // dispatchTouchEvent.
        mAnchorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dispatchTouchEvent(event);
            }
        });
    }


    /**
     * Cancels the dot pulse and dismisses the popup. The fields stay set, so a later init with the
     * same activity reuses this popup.
     */
    public void destroy() {
        if (mTimeDotAnimator != null) {
            mTimeDotAnimator.cancel();
        }
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Only the colors depend on the tech type.
     */
    private void updateSpecificUiComponents() {
        updateCircleColor(mTech);
    }

    /**
     * #################### Motion Events ####################
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The bounds are also rebuilt when no usable rectangle exists yet, so the first event of
        // any kind produces one.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || mRectAnchorViewButton == null || mRectAnchorViewButton.isEmpty()) {
            updateButtonsRect();
        } else if (ev.getAction() == MotionEvent.ACTION_UP ||
                ev.getAction() == MotionEvent.ACTION_CANCEL ||
                ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // Any end of the gesture removes a pending long press, so releasing before 500 ms
            // never expands the overlay.
            longPressHandler.removeCallbacks(mLongPressedRunnable);
        }

        if (mAnchorView != null) {
            // Keeps the anchor's selected state tied to whether the finger is still over it.
            mAnchorView.setSelected(isTouchingAnchor(ev));
        }

        // While collapsed, taps are handled by the gesture detector first
        if (!isExpanded && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }


        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // If the user touched my view, launch a long
                // press event to launch the quick audio recorder
                if (isTouchingAnchor(ev)) {
                    // The long press fires after 500 ms unless an UP, CANCEL or OUTSIDE event, or
                    // a move off the anchor, removes it first.
                    longPressHandler.postDelayed(mLongPressedRunnable, 500);
                }

                // Remembered for expandButton, which positions the button under this x.
                mInitialX = ev.getRawX();
                // Applies the current tech colors when the touch starts.
                updateCircleColor(mTech);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (mAnchorView != null) {
                    mAnchorView.setSelected(false);
                }
                longPressHandler.removeCallbacks(mLongPressedRunnable);
                // Passing null stores INVALID_ID, which gives the neutral color on release unless
                // the finger is in the red zone.
                updateCircleColor(null);

                // Outside the red zone, a release sends the recording when the overlay is expanded
                // or still expanding, then collapses it; inside the zone, the trash-can sequence
                // cancels instead.
                if (!isInRedZone) {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (isExpanded || isExpandingView) {
                            if (mCallback != null) {
                                Logger.debug(TAG, "onSendAudioRecording");
                                mCallback.onSendAudioRecording();
                            }
                        }
                    }
                    collapseButton(true);
                } else {
                    closeTrashCan();
                }

                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!isTouchingAnchor(ev)) {
                    longPressHandler.removeCallbacks(mLongPressedRunnable);
                }
                if (isExpanded && !isCollapsingView && !mTrashCanDrawableAnimationIsClosing) {
                    // Centres the button on the finger, using its height as its width. For
                    // example, a raw x of 400 and a height of 120 give newX 340.
                    float newX = ev.getRawX() - (mRoundedPrimaryButton.getHeight() / 2);
                    float newXCircle = ev.getRawX() - (mCircleBackground.getHeight() / 2);

                    // The button follows the finger only while its left edge stays between 0 and
                    // the popup width; outside that range it stays where it last was.
                    if (newX <= mExpandedLayout.getWidth() && newX >= 0) {
                        ViewCompat.setX(mRoundedPrimaryButton, newX);
                        ViewCompat.setX(mCircleBackground, newXCircle);
                    }

                    // The red zone is recomputed before updateCircleColor, which uses it to switch
                    // to red and open the trash can.
                    isInRedZone = isInRedZone(ev);
                    updateCircleColor(mTech);

                    // Cancel previous submit click event
                    if (newX <= 0) {
                        // Reaching the left edge cancels at once, without waiting for the finger
                        // to lift.
                        closeTrashCan();

                        return false;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                // Cancel and outside events end the gesture like a release, except that a
                // recording that is still expanding is not sent here.
                if (!isInRedZone) {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        if (isExpanded) {
                            if (mCallback != null) {
                                Logger.debug(TAG, "onSendAudioRecording");
                                mCallback.onSendAudioRecording();
                            }
                        }
                    }
                    collapseButton(true);
                } else {
                    closeTrashCan();
                }

                return false;
            }

            default: {
                // Any other action only drops the pending long press when it falls outside the
                // anchor.
                if (!isTouchingAnchor(ev)) {
                    longPressHandler.removeCallbacks(mLongPressedRunnable);
                }

                break;
            }
        }

        return true;
    }

    /**
     * Compares raw screen coordinates, truncated to ints, with the screen rectangle from
     * updateButtonsRect; returns false before any rectangle exists.
     */
    private boolean isTouchingAnchor(MotionEvent e) {
        return mRectAnchorViewButton != null && mRectAnchorViewButton.contains((int) e.getRawX(), (int) e.getRawY());
    }

    private boolean isInRedZone(MotionEvent ev) {
        // The red zone is the left half of the popup, measured in raw x. With a popup 1080 px
        // wide, any x below 540 counts.
        return mRoundedPrimaryButton != null && ev.getRawX() < mExpandedLayout.getWidth() / 2;
    }


    /**
     * getDrawingRect gives the anchor's local bounds, and the offset moves them onto the screen.
     * An anchor at (900, 1700) sized 120 by 120 yields (900, 1700, 1020, 1820).
     */
    private void updateButtonsRect() {
        int[] mOffset = new int[2];
        mRectAnchorViewButton = new Rect();
        mAnchorView.getLocationOnScreen(mOffset);
        mAnchorView.getDrawingRect(mRectAnchorViewButton);
        mRectAnchorViewButton.offset(mOffset[0], mOffset[1]);
    }


    @SuppressWarnings("NewApi")
    private void collapseButton(boolean animated) {
        // There is nothing to collapse unless the overlay is expanded or expanding.
        if (!isExpanded && !isExpandingView) {
            return;
        }

        // Blocks re-entry during a collapse and while the trash-can sequence runs; that sequence
        // calls back in once its flag clears.
        if (isCollapsingView || mTrashCanDrawableAnimationIsClosing) {
            return;
        }

        // Set before anything else, so drag handling and further calls ignore events during the
        // animation while isExpanded still reads true.
        isCollapsingView = true;
        // Cleared before the repaint, so updateCircleColor restores the tech colors instead of
        // red.
        isInRedZone = false;
        mProgressBar.setProgress(0);

        updateCircleColor(mTech);
        if (mCallback != null) {
            Logger.debug(TAG, "onVisibilityChange - false");
            mCallback.onVisibilityChange(false);
        }

        ViewCompat.animate(mRoundedPrimaryButton).scaleX(0).scaleY(0).alpha(0)
                .setDuration(animated ? mCollapseDuration : 0)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        mRoundedPrimaryButton.setVisibility(FrameLayout.GONE);
                        // Both flags clear only when the button has finished shrinking.
                        isExpanded = false;
                        isCollapsingView = false;
                    }
                }).start();

        // The popup is dismissed only after this fade ends, and the countdown text is reset for
        // the next recording at the same moment.
        ViewCompat.animate(mExpandedLayout).alpha(0).setDuration(animated ? mCollapseDuration : 0).setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {
                mExpandedLayout.setVisibility(FrameLayout.GONE);
                setTimeText(mCurrentTimeView, mMaxTime - 1);
                mPopupWindow.dismiss();
            }
        }).start();

        // Show the anchor
        ViewCompat.animate(mAnchorView).alpha(1).setDuration(animated ? mCollapseDuration : 0).setListener(null).start();

        // Slide to cancel
        ViewCompat.setTranslationX(mSlideToCancelWrapper, 0);
        // Slides the row 150 dp to the right and then hides it; this duration ignores the animated
        // argument.
        ViewCompat.animate(mSlideToCancelWrapper).translationX(convertDpToPixel(mActivity, 150)).setDuration(mCollapseDuration).setListener(
                new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        super.onAnimationEnd(view);
                        super.onAnimationEnd(view);
                        mSlideToCancelWrapper.setVisibility(RelativeLayout.GONE);
                    }
                }
        ).start();

        // The timer task, the circle pulse and the dot pulse stop after the visual collapse has
        // been started.
        stopRecordingTimer();
        stopCircleAnimation();
        if (mTimeDotAnimator != null) {
            mTimeDotAnimator.cancel();
        }
    }

    @SuppressWarnings("NewApi")
    private void expandButton(boolean animated) {
        // Long presses while the overlay is already expanded are ignored here.
        if (isExpanded) {
            return;
        }

        // Set first, so a release during the animation still counts as part of the recording.
        isExpandingView = true;

        if (mPopupWindow != null && mAnchorView != null) {

            // The visible display frame leaves out areas covered by things such as a soft
            // keyboard. y is the height hidden below it; for example, a decor height of 2000 and a
            // frame bottom of 1200 give 800.
            Rect r = new Rect();
            mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int y = (mActivity.getWindow().getDecorView().getHeight() - r.bottom);

            // The popup sits above that hidden area plus the configured bottom margin.
            mPopupWindow.showAtLocation(mAnchorView, Gravity.BOTTOM, 0, mMarginBottom + y);
            if (mCallback != null) {
                Logger.debug(TAG, "onVisibilityChange - true");
                mCallback.onVisibilityChange(true);
            } else {
                Logger.error(TAG, "Audio recorder callback not set");
            }

            // Positioned in posts because the heights of the button and the circle are known only
            // after the popup has been laid out.
            mRoundedPrimaryButton.post(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.setX(mRoundedPrimaryButton, mInitialX - (mRoundedPrimaryButton.getHeight() / 2));
                }
            });

            mCircleBackground.post(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.setX(mCircleBackground, mInitialX - (mCircleBackground.getHeight() / 2));
                }
            });

            // Made visible before the animation starts, and set visible again when it ends.
            mRoundedPrimaryButton.setVisibility(FrameLayout.VISIBLE);
            ViewCompat.animate(mRoundedPrimaryButton).scaleX(1).scaleY(1).alpha(1).setDuration(animated ? mCollapseDuration : 0).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    mRoundedPrimaryButton.setVisibility(FrameLayout.VISIBLE);
                    isExpanded = true;
                    isExpandingView = false;
                }
            }).start();

            // First, show the main popup window
            mExpandedLayout.setVisibility(FrameLayout.VISIBLE);
            ViewCompat.animate(mExpandedLayout).alpha(1).setDuration(animated ? mCollapseDuration : 0).setListener(null).start();

            // Hide the anchor
            ViewCompat.animate(mAnchorView).alpha(0).setDuration(animated ? mCollapseDuration : 0).setListener(null).start();

            // Slide to cancel
            ViewCompat.setTranslationX(mSlideToCancelWrapper, convertDpToPixel(mActivity, 150));
            // The row starts 150 dp to the right and slides in after a 200 ms delay, once the
            // button has grown.
            mSlideToCancelWrapper.setVisibility(RelativeLayout.VISIBLE);
            ViewCompat.animate(mSlideToCancelWrapper).
                    translationX(0).
                    setDuration(mCollapseDuration).
                    setStartDelay(200).
                    setListener(null).
                    start();

            mCircleBackground.setVisibility(View.VISIBLE);
            // The circle grows in half the collapse duration, 100 ms.
            ViewCompat.animate(mCircleBackground).
                    scaleX(1).scaleY(1).alpha(1).
                    setDuration(mCollapseDuration / 2).
                    setListener(null).
                    start();

        } else {
            // Reached when init has not built a popup, for example because the anchor was null.
            ReportManagerAPI.error(TAG, "Error: QuickShareAudio not initialized. init must be called first");
        }
    }

    /**
     * Takes null for the neutral color. Each tech maps to a pair of colors: solid for the button
     * and translucent for the circle.
     */
    private void updateCircleColor(QuickShareTech newType) {
        int colorId = INVALID_ID;

        if (newType != null) {
            colorId = newType.ordinal();
        }

        // In case you are trying to cancel and select a new tech
        // it will cancel recording
        if (mCurrentBackground >= 0 && isInRedZone) {
            // Runs only on the first call after entering the red zone while tech colors are
            // showing. The id is then set to INVALID_ID below, so later calls in the zone skip the
            // vibration and the trash-can opening.
            vibrate();
            updateTimerVisibility();

            openTrashCan();
        }

        // Overwrite colorId = invalid_id in case the button is in the
        // red zone previously
        if (isInRedZone) {
            // The red colors share INVALID_ID with the neutral ones, so leaving the zone always
            // changes the id and restores the tech colors.
            colorId = INVALID_ID;
        }

        // Repaints and toggles the timer only when the id changes; repeated moves in the same
        // state do nothing here.
        if (mCurrentBackground != colorId) {
            mCurrentBackground = colorId;

            updateTimerVisibility();

            int color;
            int backgroundColor;

            if (newType == null) {
                color = ContextCompat.getColor(mActivity, R.color.quick_background);
                backgroundColor = ContextCompat.getColor(mActivity, R.color.quick_background);
            } else {
                switch (newType) {
                    case CHAT:
                        color = ContextCompat.getColor(mActivity, R.color.quick_share_chat_color);
                        backgroundColor = ContextCompat.getColor(mActivity, R.color.quick_share_chat_color_with_opacity);
                        break;
                    case SMS:
                    default:
                        color = ContextCompat.getColor(mActivity, R.color.quick_share_sms_color);
                        backgroundColor = ContextCompat.getColor(mActivity, R.color.quick_share_sms_color_with_opacity);
                        break;
                }
            }

            // Red overrides the tech colors for both views.
            if (isInRedZone) {
                color = ContextCompat.getColor(mActivity, R.color.quick_share_red);
                backgroundColor = ContextCompat.getColor(mActivity, R.color.quick_share_red_with_opacity);
            }

            if (mRoundedPrimaryButton != null && mRoundedPrimaryButton.getBackground() != null) {
                // SRC_IN replaces the drawable's colors with the given one while keeping its
                // transparency.
                mRoundedPrimaryButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            if (mCircleBackground != null && mCircleBackground.getBackground() != null) {
                mCircleBackground.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Cross-fades between the trash can and the timer according to isInRedZone.
     */
    @SuppressWarnings("NewApi")
    private void updateTimerVisibility() {
        // Leaves things alone when the red-zone state is already shown or being shown, so each
        // move in the zone does not restart the fades.
        if (isInRedZone && mTrashCan.getVisibility() == FrameLayout.VISIBLE ||
                isInRedZone && mTimerWrapper.getVisibility() == FrameLayout.GONE) {
            return;
        }

        // Both cross-fades take 100 ms.
        int duration = 100;

        // Trashcan
        mTrashCan.setVisibility(FrameLayout.VISIBLE);
        ViewCompat.animate(mTrashCan).
                alpha(isInRedZone ? 1 : 0).
                setDuration(duration).
                setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        super.onAnimationEnd(view);
                        // The end state reads isInRedZone when the fade ends, so a flag that
                        // changed mid-fade still sets the right final visibility and alpha.
                        mTrashCan.setVisibility(isInRedZone ? FrameLayout.VISIBLE : FrameLayout.GONE);
                        ViewCompat.setAlpha(mTrashCan, isInRedZone ? 1 : 0);
                    }
                }).
                start();

        // Timer views
        mTimerWrapper.setVisibility(RelativeLayout.VISIBLE);
        ViewCompat.animate(mTimerWrapper).
                alpha(isInRedZone ? 0 : 1).
                setDuration(duration).
                setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        super.onAnimationEnd(view);
                        mTimerWrapper.setVisibility(isInRedZone ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
                        ViewCompat.setAlpha(mTimerWrapper, isInRedZone ? 0 : 1);
                    }
                }).
                start();

        // Leaving the red zone resets the trash-can flags, so the can can open again on the next
        // entry.
        if (!isInRedZone) {
            mTrashCanOpened = false;
            mTrashCanDrawableAnimationIsOpening = false;
            mTrashCanDrawableAnimationIsClosing = false;
        }
    }

    /**
     * #################### Vibration ####################
     */
    private void vibrate() {
        // Vibrating needs the VIBRATE permission in the app manifest.
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 30 milliseconds
        v.vibrate(30);
    }

    /**
     * #################### Dot timer animation ####################
     */
    @SuppressWarnings("NewApi")
    private void startDotTimerAnimation() {
        // A new set is built on each call; only the latest is kept for the cancel calls in
        // collapseButton and destroy.
        mTimeDotAnimator = new AnimatorSet();

        // Each property goes down from its full value and back, without end, at 500 ms per half
        // cycle, so the dot pulses until it is cancelled.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mDotTimer, View.SCALE_X, 1f, 0.8f);
        scaleDownX.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownX.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mDotTimer, View.SCALE_Y, 1f, 0.8f);
        scaleDownY.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownY.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mDotTimer, View.ALPHA, 1f, 0.5f);
        fadeOutAnimator.setRepeatMode(ValueAnimator.REVERSE);
        fadeOutAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        mTimeDotAnimator.playTogether(scaleDownX, scaleDownY, fadeOutAnimator);
        mTimeDotAnimator.setDuration(500);
        mTimeDotAnimator.start();
    }

    @SuppressWarnings("NewApi")
    private void startCircleAnimation() {
        mCircleAnimator = new AnimatorSet();

        // The circle pulses between full size and 70 percent on the same 500 ms cycle.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mCircleBackground, View.SCALE_X, 1f, 0.7f);
        scaleDownX.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownX.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mCircleBackground, View.SCALE_Y, 1f, 0.7f);
        scaleDownY.setRepeatMode(ValueAnimator.REVERSE);
        scaleDownY.setRepeatCount(ObjectAnimator.INFINITE);

        mCircleAnimator.playTogether(scaleDownX, scaleDownY);
        mCircleAnimator.setDuration(500);
        mCircleAnimator.start();
    }

    private void stopCircleAnimation() {
        if (mCircleAnimator != null) {
            mCircleAnimator.cancel();
        }
        // After the pulse is cancelled, the circle shrinks and fades to nothing in 100 ms; it is
        // hidden through scale and alpha rather than visibility.
        ViewCompat.
                animate(mCircleBackground).
                scaleX(0).
                scaleY(0).
                alpha(0).
                setDuration(100).
                setListener(null).
                start();
    }

    /**
     * #################### Trashcan animation ####################
     */
    @SuppressWarnings("NewApi")
    private void openTrashCan() {
        // Ignored while the opening frames run or once the can is open.
        if (mTrashCanDrawableAnimationIsOpening || mTrashCanOpened) {
            return;
        }

        mTrashCanDrawableAnimationIsOpening = true;

        // A new drawable is loaded on each call, so its frames start from the first one.
        AnimationDrawable drawable = (AnimationDrawable)
                ContextCompat.getDrawable((mActivity), R.drawable.quick_share_trash_can_opening_animation);

        if (drawable != null && mTrashCan != null) {
            mTrashCan.clearAnimation();
            mTrashCan.setImageDrawable(drawable);
            drawable.start();

            // Marks the can as open 462 ms after the frames start.
            mTrashCan.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTrashCanDrawableAnimationIsOpening = false;
                    mTrashCanOpened = true;
                }
            }, 462);
        }
    }

    @SuppressWarnings("NewApi")
    private void closeTrashCan() {
        // Ignored while a closing sequence runs or when the overlay is not fully expanded.
        if (mTrashCanDrawableAnimationIsClosing || !isExpanded) {
            return;
        }

        // While this flag is set, collapseButton and drag handling return early until the delayed
        // task below clears it.
        mTrashCanDrawableAnimationIsClosing = true;
        stopCircleAnimation();

        final AnimationDrawable drawable = (AnimationDrawable)
                ContextCompat.getDrawable((mActivity), R.drawable.quick_share_trash_can_closing_animation);

        if (drawable != null && mTrashCan != null) {
            mTrashCan.clearAnimation();
            // The button shrinks over 150 ms, and only then do the closing frames start; 966 ms
            // later the flags clear and the overlay collapses.
            mTrashCan.setImageDrawable(drawable);

            // Make the circle collapse
            ViewCompat.animate(mRoundedPrimaryButton).
                    scaleX(0).scaleY(0).alpha(0).
                    setDuration(150).
                    setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            super.onAnimationEnd(view);
                            drawable.start();

                            mTrashCan.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mTrashCanDrawableAnimationIsClosing = false;
                                    mTrashCanOpened = false;
                                    collapseButton(true);
                                }
                            }, 966);
                        }
                    }).start();
        }

        // The cancel callback fires at once, before the closing animation has played.
        if (mCallback != null) {
            Logger.debug(TAG, "onCancelAudioRecording");
            mCallback.onCancelAudioRecording();
        }
    }

    /**
     * #################### Auxiliar timer methods ####################
     */
    private void startRecordingTimer() {
        // Disables the progress bar as a control; only the timer changes its progress.
        mProgressBar.setEnabled(false);

        // The text starts one second below the limit, matching the timer's one-second lead.
        setTimeText(mCurrentTimeView, mMaxTime - 1);
        mRecordingStartTime = SystemClock.uptimeMillis();

        // Removing any queued task first keeps a second start from running two update loops.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);

        // Reset trash can state
        mTrashCanOpened = false;
        mTrashCanDrawableAnimationIsOpening = false;
        mTrashCanDrawableAnimationIsClosing = false;
    }

    private void stopRecordingTimer() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Storing mMaxTime marks the timer as stopped for the check at the start of the task.
        mRecordingStartTime = mMaxTime;
    }

    /**
     * Formats seconds as zero-padded mm:ss: 75 gives "01:15" and 5 gives "00:05", and minutes
     * above 99 print all their digits.
     */
    private void setTimeText(TextView textView, int timePassed) {
        int minutes = timePassed / 60;
        int seconds = timePassed % 60;

        String minutesText = minutes > 9 ? minutes + "" : "0" + minutes;
        String secondsText = seconds > 9 ? seconds + "" : "0" + seconds;

        textView.setText(minutesText + ":" + secondsText);
    }

    /**
     * #################### Aux methods ####################
     */
    private static float convertDpToPixel(Context context, float dp) {
        // Multiplies by the display density; 150 dp at density 2.0 gives 300 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return dp * metrics.density;
    }
}
