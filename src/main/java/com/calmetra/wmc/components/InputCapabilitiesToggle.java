/*
 * Builds a round send-and-switch control that sends a message on a tap and swaps the message
 * technology through a long-press menu. Layout is inflated once into this FrameLayout. A touch
 * listener compares raw screen coordinates against cached screen rectangles of the primary,
 * secondary and cancel buttons. A tap on the collapsed primary button goes through a
 * GestureDetector to onSendButtonClickListener. A one-second press toggles the expanded state,
 * where dragging over the secondary button previews the other tech's colour and releasing there
 * calls onTechSwitchAction. The flags isExpanded, isTooltipMode, mHasText, mTech and
 * mAllowTechSwitch together decide styling, animations and which touches count.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.itemanimator.ViewHelper;

/**
 * Input toggle that lets the user send a message and switch between chat and SMS.
 * 
 */
public class InputCapabilitiesToggle extends FrameLayout
{
    private Context mContext;
    /**
     * Stores a reference to one of the primary buttons in the view.
     */
    private InputCustomButton mPrimaryButton;
    /**
     * Stores a reference to one of the secondary buttons in the view.
     */
    private InputCustomButton mSecondaryButton;

    /**
     * Circle drawn behind the buttons; it is scaled to 0 and hidden when collapsed, and non-null
     * once the layout has been inflated, which other methods use as their inflation check.
     */
    private View mCircleBackground;

    /**
     * Stores a reference to one of the primary buttons in the view.
     */
    private TextView mPrimaryButtonText;

    /**
     * Stores a reference to one of the secondary buttons in the view.
     */
    private TextView mSecondaryButtonText;

    /**
     * Stores a reference to the text shown when only SMS is available.
     */
    private TextView mTextSmsOnly;

    /**
     * Stores the send message image view.
     */
    private ImageView mImageViewSendButton;

    /**
     * Stores reference for the layout which contains the buttons.
     */
    private FrameLayout mButtonsWrapper;

    /**
     * Close control inside the expanded menu; dragging onto it collapses the menu.
     */
    private View mCancelButton;

    /**
     * Stores the screen area of the primary button.
     */
    private Rect mRectPrimaryButton;

    /**
     * Screen-coordinate bounds of the secondary button, refreshed by updateButtonsRect and null
     * until the first refresh.
     */
    private Rect mRectSecondaryButton;

    /**
     * Screen-coordinate bounds of the cancel button, refreshed together with the other two
     * rectangles.
     */
    private Rect mRectCancelButton;

    /**
     * Detects tap events on the toggle.
     */
    private GestureDetector mGestureDetector;

    /**
     * Whether the user may switch between chat and SMS.
     */
    private boolean mAllowTechSwitch = false;

    /**
     * The callback to the activity or fragment.
     */
    private InputToggleInterface mInputToggleInterface;

    /**
     * The message tech style.
     */
    private String mTech;

    /**
     * Last tech passed to updateCircleColor, with null meaning no capability. It starts non-null
     * and unequal to every tech value, so the first updateCircleColor call, even with null, always
     * passes the change check and sets a drawable.
     */
    private String mCurrentBackground = "";

    /**
     * Handler used by the long press runnable.
     */
    private Handler longPressHandler = new Handler();

    /**
     * Handler used by the update send button runnable.
     */
    private Handler updateSendButtonHandler = new Handler();

    /**
     * When set, collapsing sends the message instead of closing the menu, and the long press does
     * not collapse.
     */
    private boolean isTooltipMode;
    /**
     * Starts true so that the collapseButton(false) call during inflation passes its isExpanded
     * guard and runs; it becomes false only when that collapse animation ends.
     */
    private boolean isExpanded = true;
    /**
     * Chooses the MMS label over the SMS label the next time button text is set.
     */
    private boolean mLastMessageIsMms;
    /**
     * Whether there is text to send; it decides the coloured styles and whether the send icon
     * replaces the primary label.
     */
    private boolean mHasText;

    /**
     * Duration in ms of the collapse and expand animations.
     */
    private static final int mCollapseDuration = 200;

    private final static String TAG = "InputToggle";

    /**
     * Every constructor ends in init, so inflation happens at construction outside edit mode.
     */
    public InputCapabilitiesToggle(Context context) {
        super(context);
        init(context);
    }

    public InputCapabilitiesToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InputCapabilitiesToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The callback may stay null; every call through it is null-checked, so touches then change
     * only the visuals.
     */
    public void setCallback(InputToggleInterface inputToggleInterface) {
        mInputToggleInterface = inputToggleInterface;
    }

    /**
     * Inflation is skipped in the layout editor. onAttachedToWindow calls setUiComponents again,
     * but the null check there makes the second call a no-op.
     */
    private void init(Context context) {
        this.mContext = context;

        // This check is put in order to avoid crash while rendering in preview mode (without this it will crash the preview for activities
        // that include this component on their xml layout)
        if (!isInEditMode()) {
            setUiComponents();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            setUiComponents();
        }
    }

    /**
     * Runs its body only while mCircleBackground is null, so repeated calls are harmless. After
     * binding views it offsets the circle, clears its colour, collapses with no animation, applies
     * styles and sets the send-icon state without animation. It must run before any public method
     * that touches the inflated views.
     */
    public void setUiComponents() {
        // only inflate if not yet inflated
        if (mCircleBackground == null) {
            Logger.debug(TAG, "Creating input toggle button");

            View view = LayoutInflater.from(getContext()).inflate(R.layout.input_toogle_capabilities, this, true);
            mGestureDetector = new GestureDetector(mContext, new TapGestureListener());
            setOnTouchListener(mTouchListener);
            mCircleBackground = view.findViewById(R.id.view_circle);
            mPrimaryButton = (InputCustomButton) view.findViewById(R.id.btn_primary);
            mSecondaryButton = (InputCustomButton) view.findViewById(R.id.btn_secondary);
            mButtonsWrapper = (FrameLayout) view.findViewById(R.id.fl_buttons_wrapper);
            mPrimaryButtonText = (TextView) view.findViewById(R.id.tv_primary_button);
            mSecondaryButtonText = (TextView) view.findViewById(R.id.tv_secondary_button);
            mTextSmsOnly = (TextView) view.findViewById(R.id.tv_sms_only);
            mImageViewSendButton = (ImageView) view.findViewById(R.id.iv_primary_button);
            mCancelButton = view.findViewById(R.id.iv_close_button);

            // The same dimension is applied to both axes, so the circle is shifted diagonally from
            // its laid-out position.
            ViewCompat.setTranslationX(mCircleBackground, getResources().getDimension(R.dimen.input_toggle_capability_translation));
            ViewCompat.setTranslationY(mCircleBackground, getResources().getDimension(R.dimen.input_toggle_capability_translation));
            updateCircleColor(null);
            collapseButton(false);
            updateSpecificUiComponents();
            updateSendButtonVisibility(false);
        }
    }

    /**
     * getDrawingRect gives local bounds, and offsetting them by getLocationOnScreen converts them
     * to screen coordinates so they can be compared with getRawX and getRawY. The location array
     * is reused and overwritten for each button.
     */
    private void updateButtonsRect() {
        int[] location = new int[2];
        mRectPrimaryButton = new Rect();
        mPrimaryButton.getLocationOnScreen(location);
        mPrimaryButton.getDrawingRect(mRectPrimaryButton);
        mRectPrimaryButton.offset(location[0], location[1]);

        mRectSecondaryButton = new Rect();
        mSecondaryButton.getLocationOnScreen(location);
        mSecondaryButton.getDrawingRect(mRectSecondaryButton);
        mRectSecondaryButton.offset(location[0], location[1]);

        mRectCancelButton = new Rect();
        mCancelButton.getLocationOnScreen(location);
        mCancelButton.getDrawingRect(mRectCancelButton);
        mRectCancelButton.offset(location[0], location[1]);
    }

    /**
     * The primary button counts in both states. A null rectangle, meaning rects were never
     * refreshed, reports no touch.
     */
    private boolean isTouchingPrimaryButton(MotionEvent event) {
        return mRectPrimaryButton != null && mRectPrimaryButton.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * The secondary button counts only while expanded, so its stale bounds cannot be hit while the
     * menu is hidden.
     */
    private boolean isTouchingSecondaryButton(MotionEvent event) {
        return isExpanded && mRectSecondaryButton != null && mRectSecondaryButton.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private boolean isTouchingCancelButton(MotionEvent event) {
        return isExpanded && mRectCancelButton != null && mRectCancelButton.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * True only when mTech is "CHAT" and switching is off. The touch listener then does not
     * schedule the long press, so the menu cannot be opened.
     */
    private boolean isGroupChat() {
        return mTech != null && !mAllowTechSwitch && mTech.equals("CHAT");
    }

    // gesture detector to identify tap events
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A confirmed single tap on the primary button sends the message; taps elsewhere are
         * reported as unhandled.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isTouchingPrimaryButton(e)) {
                if (mInputToggleInterface != null) {
                    mInputToggleInterface.onSendButtonClickListener();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap suppresses the single-tap confirmation for its first tap, so routing it
            // here makes a quick double tap send once rather than not at all.
            return onSingleTapConfirmed(e);
        }
    }

    /**
     * Central touch handling. Returning false on release or cancel-button drags lets the event
     * continue to other listeners, while true keeps the gesture stream coming here.
     */
    private View.OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            boolean consumed = true;

            // Rectangles are recomputed on every ACTION_DOWN, and on any event while either main
            // rectangle is missing or empty, because the view may have moved since the last
            // gesture. Otherwise UP or CANCEL only drops a pending long press.
            if (event.getAction() != MotionEvent.ACTION_DOWN && mRectPrimaryButton != null
                    && !mRectPrimaryButton.isEmpty() && mRectSecondaryButton != null && !mRectSecondaryButton.isEmpty()) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    longPressHandler.removeCallbacks(mLongPressedRunnable);
                }
            } else {
                updateButtonsRect();
            }

            // Selection follows the finger, so a button highlights only while it is under the
            // pointer.
            mPrimaryButton.setSelected(isTouchingPrimaryButton(event));
            mSecondaryButton.setSelected(isTouchingSecondaryButton(event));

            // Events are handled while expanded, or while collapsed only on the primary button,
            // and only when enabled. Anything else cancels the pending long press and is not
            // consumed.
            if ((isExpanded || (isTouchingPrimaryButton(event))) && isEnabled()) {

                // Manually invoke gesture detector
                if (isExpanded || !mGestureDetector.onTouchEvent(event)) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The long press fires after 1000 ms unless an UP, CANCEL or a move off
                        // the primary button removes it first.
                        if (isTouchingPrimaryButton(event) && !isGroupChat()) {
                            longPressHandler.postDelayed(mLongPressedRunnable, 1000L);
                        }
                        return consumed;
                    // Release always tries to collapse, which is a no-op when already collapsed
                    // and a send in tooltip mode. The tech switch is requested only if the finger
                    // was lifted over the visible secondary button.
                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(mLongPressedRunnable);
                        updateCircleColor(null);

                        if (isTouchingSecondaryButton(event)) {
                            if (mInputToggleInterface != null) {
                                mInputToggleInterface.onTechSwitchAction();
                            }
                        }
                        collapseButton(true);
                        return false;

                    // Hovering the secondary button previews the opposite tech. With mTech "CHAT"
                    // the circle turns to the SMS colour, and with any other tech it turns to the
                    // chat colour. updateCircleColor ignores repeats, so vibration happens only on
                    // entering.
                    case MotionEvent.ACTION_MOVE:

                        if (isTouchingSecondaryButton(event)) {
                            if (mTech != null && mTech.equals("CHAT")) {
                                updateCircleColor("SMS");
                            }
                            else {
                                updateCircleColor("CHAT");
                            }
                        }
                        else {
                            updateCircleColor(null);
                        }
                        if (isTouchingCancelButton(event)) {
                            collapseButton(true);
                            consumed = false;
                        }
                        return consumed;

                    // Collapses and then falls through to the shared cleanup below.
                    case MotionEvent.ACTION_CANCEL:
                        collapseButton(true);
                        break;
                    }

                    // Reached only for CANCEL and other actions not returned above, such as extra
                    // pointer events.
                    if (!isTouchingPrimaryButton(event)) {
                        longPressHandler.removeCallbacks(mLongPressedRunnable);
                    }

                    if (!isTouchingSecondaryButton(event)) {
                        updateCircleColor(null);
                    }
                }
            }
            else {
                longPressHandler.removeCallbacks(mLongPressedRunnable);
                consumed = false;
            }
            return consumed;
        }
    };

    /**
     * Runs on the main-thread handler 1000 ms after a press on the primary button. It vibrates,
     * then toggles the expanded state.
     */
    private Runnable mLongPressedRunnable = new Runnable() {
        @Override
        public void run() {
            vibrate();
            if (isExpanded) {
                // In tooltip mode the release sends, so the long press does not collapse.
                if (!isTooltipMode) {
                    collapseButton(true);
                }
            }
            else {
                expandButton(true);
            }

        }
    };

    /**
     * Posted 3000 ms after setHasText(true), so the send icon replaces the label only after text
     * has been present for a while.
     */
    private Runnable mUpdateSendButtonRunnable = new Runnable() {
        @Override
        public void run() {
            updateSendButtonVisibility(true);
        }
    };

    /**
     * Visibility is set before the styles; both depend on mAllowTechSwitch and mTech.
     */
    private void updateSpecificUiComponents() {
        setSecondaryButtonVisibility();
        updateButtonsStyle();
    }

    /**
     * Does nothing before inflation, when both values are null, or when tech equals the current
     * value. Example: hovering the secondary with mTech "CHAT" passes "SMS", which sets the SMS
     * drawable, grows the circle to 1.2 and vibrates; further moves pass "SMS" again and are
     * skipped; leaving passes null, which restores the neutral drawable at scale 1 without
     * vibration. "MMS" shares the SMS drawable, and unknown strings get the neutral one.
     */
    private void updateCircleColor(String tech) {
        if ((mCircleBackground != null) && ((tech != null || mCurrentBackground != null) && (mCurrentBackground == null || !mCurrentBackground.equals(tech)))) {
            mCurrentBackground = tech;
            // animating background color change
            if (tech == null) {
                mCircleBackground.setBackgroundResource(R.drawable.vf_circle_no_capabilities);
                animateCircleBackground(false);
            }
            else {
                switch (tech) {
                case "CHAT":
                    mCircleBackground.setBackgroundResource(R.drawable.vf_circle_capabilities_chat);
                    animateCircleBackground(true);
                    vibrate();
                    break;
                case "SMS":
                case "MMS":
                    mCircleBackground.setBackgroundResource(R.drawable.vf_circle_capabilities_sms);
                    animateCircleBackground(true);
                    vibrate();
                    break;
                default:
                    mCircleBackground.setBackgroundResource(R.drawable.vf_circle_no_capabilities);
                    animateCircleBackground(false);
                    break;
                }
            }
        }
    }

    /**
     * Scales the circle over 300 ms to 1.2 when growing or 1 otherwise. The end listener sets the
     * final scale directly so the circle ends at that size.
     */
    private void animateCircleBackground(boolean grow) {
        if (mCircleBackground != null) {
            final float scale = grow ? 1.2f : 1f;
            mCircleBackground.clearAnimation();
            ViewCompat.animate(mCircleBackground).scaleX(scale).scaleY(scale).setDuration(300).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    ViewCompat.setScaleX(mCircleBackground, scale);
                    ViewCompat.setScaleY(mCircleBackground, scale);
                }
            }).start();
        }
    }

    /**
     * Acts only when inflated and expanded. In tooltip mode it fires the send callback instead and
     * leaves the menu open. Otherwise the circle shrinks to 0 and the buttons wrapper fades out,
     * both over 200 ms or instantly; isExpanded turns false only when the circle animation ends,
     * so calls during those 200 ms start the collapse again.
     */
    public void collapseButton(boolean animate) {
        if (mCircleBackground != null && isExpanded) {
            if (isTooltipMode) {
                if (mInputToggleInterface != null) {
                    mInputToggleInterface.onSendButtonClickListener();
                }
            } else {
                // ignoreText is false here, so the primary content returns to the send icon when
                // there is text, or to the label when there is none.
                updateSendButtonVisibility(true, false);
                mCircleBackground.setVisibility(View.VISIBLE);
                ViewCompat.animate(mCircleBackground).scaleX(0f).scaleY(0f).setDuration(animate ? mCollapseDuration : 0).setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        mCircleBackground.setVisibility(View.GONE);
                        isExpanded = false;
                    }
                }).start();

                ViewCompat.animate(mButtonsWrapper).alpha(0f).setDuration(!animate ? 0 : mCollapseDuration).setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        mButtonsWrapper.setVisibility(View.GONE);
                    }
                }).start();
            }
        }
    }

    /**
     * Acts only when inflated and collapsed. A still-pending delayed send-icon update is removed
     * so it cannot swap the icon in while the menu is open. Passing ignoreText true shows the tech
     * label on the primary button.
     */
    public void expandButton(boolean animate) {
        if (mCircleBackground != null && !isExpanded) {
            updateSendButtonHandler.removeCallbacks(mUpdateSendButtonRunnable);
            updateSendButtonVisibility(true, true);
            mCircleBackground.setVisibility(View.VISIBLE);
            ViewCompat.animate(mCircleBackground).scaleX(1f).scaleY(1f).setDuration(animate ? mCollapseDuration : 0).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    mCircleBackground.setVisibility(View.VISIBLE);
                    // The expanded flag and the touch rectangles are set only after the circle
                    // reaches full size, when the buttons' final screen positions are in place.
                    isExpanded = true;
                    updateButtonsRect();
                }
            }).start();

            mButtonsWrapper.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 after making the wrapper visible so the fade-in starts from
            // transparent rather than jumping in at its last alpha.
            ViewCompat.setAlpha(mButtonsWrapper, 0f);

            ViewCompat.animate(mButtonsWrapper).alpha(1f).setDuration(!animate ? 0 : mCollapseDuration).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    mButtonsWrapper.setVisibility(View.VISIBLE);
                }
            }).start();
        }
    }

    /**
     * Uses the current text state without ignoring it.
     */
    private void updateSendButtonVisibility(boolean animate) {
        updateSendButtonVisibility(animate, false);
    }

    /**
     * Target state: the send icon when mHasText is set and ignoreText is false, otherwise the
     * label. The slide runs only if animating and the target is not already visible. For example,
     * showing the send icon while it is already visible skips to the direct branch.
     */
    private void updateSendButtonVisibility(final boolean animate, final boolean ignoreText) {
        boolean showSendButton = !ignoreText && mHasText;

        if (animate && (showSendButton || mPrimaryButtonText.getVisibility() != View.VISIBLE) && (!showSendButton || mImageViewSendButton.getVisibility() != View.VISIBLE)) {

            // Both views are made visible and offset by the button height before sliding. When
            // showing the send icon it moves from -h to 0 while the label moves from 0 to +h;
            // hiding it reverses this. Each end listener reapplies the final visibility without
            // animation.
            float horizontalTranslation = getResources().getDimension(R.dimen.input_buttons_height);
            mImageViewSendButton.setVisibility(View.VISIBLE);
            mPrimaryButtonText.setVisibility(View.VISIBLE);

            if (showSendButton) {
                ViewCompat.setTranslationX(mImageViewSendButton, -horizontalTranslation);
                ViewCompat.setTranslationX(mPrimaryButtonText, 0);
            }
            else {
                ViewCompat.setTranslationX(mImageViewSendButton, 0);
                ViewCompat.setTranslationX(mPrimaryButtonText, horizontalTranslation);
            }
            ViewCompat.animate(mImageViewSendButton).translationX(showSendButton ? 0 : -horizontalTranslation).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    updateSendButtonVisibility(false, ignoreText);
                    ViewHelper.clear(mImageViewSendButton);
                    ViewHelper.clear(mPrimaryButtonText);
                }
            }).start();
            ViewCompat.animate(mPrimaryButtonText).translationX(showSendButton ? horizontalTranslation : 0).setDuration(200).setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    updateSendButtonVisibility(false, ignoreText);
                    ViewHelper.clear(mImageViewSendButton);
                    ViewHelper.clear(mPrimaryButtonText);
                }
            }).start();
        }
        else if (showSendButton) {
            mImageViewSendButton.setVisibility(View.VISIBLE);
            mPrimaryButtonText.setVisibility(View.GONE);
        }
        else {
            mImageViewSendButton.setVisibility(View.GONE);
            mPrimaryButtonText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the secondary button only when tech switching is allowed.
     */
    private void setSecondaryButtonVisibility() {
        mSecondaryButton.setVisibility(mAllowTechSwitch ? VISIBLE : GONE);
        mTextSmsOnly.setVisibility(mAllowTechSwitch ? GONE : VISIBLE);
    }

    /**
     * Set buttons text and background color.
     */
    private void updateButtonsStyle() {
        // Tech colours and labels apply in tooltip mode or when enabled with text. In every other
        // case both buttons get the neutral backgrounds and their labels are left unchanged.
        if (isTooltipMode || (isEnabled() && mHasText)) {
            // With "CHAT" the primary button is the chat button and the secondary offers SMS or
            // MMS. Any other tech, including null, swaps the roles.
            if (mTech != null && mTech.equals("CHAT")) {
                mPrimaryButton.setDefaultBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_chat_background_normal));
                mPrimaryButton.setSelectedBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_chat_background_selected));
                mSecondaryButton.setDefaultBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_sms_background_normal));
                mSecondaryButton.setSelectedBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_sms_background_selected));
                mPrimaryButtonText.setText(mContext.getString(R.string.dialog_chat));
                mSecondaryButtonText.setText(mLastMessageIsMms ? mContext.getString(R.string.chat_tech_mms) : mContext.getString(R.string.dialog_sms));
            } else { // if tech is sms or undefined
                mSecondaryButton.setDefaultBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_chat_background_normal));
                mSecondaryButton.setSelectedBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_chat_background_selected));
                mPrimaryButton.setDefaultBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_sms_background_normal));
                mPrimaryButton.setSelectedBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_sms_background_selected));
                mSecondaryButtonText.setText(mContext.getString(R.string.dialog_chat));
                mPrimaryButtonText.setText(mLastMessageIsMms ? mContext.getString(R.string.chat_tech_mms) : mContext.getString(R.string.dialog_sms));
            }
        }
        else {
            mPrimaryButton.setDefaultBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_background_normal));
            mPrimaryButton.setSelectedBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_background_selected));
            mSecondaryButton.setDefaultBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_background_normal));
            mSecondaryButton.setSelectedBackground(ContextCompat.getColor(mContext, R.color.vf_input_button_background_selected));
        }

        // Labels longer than five characters use 10sp and shorter ones 12sp; the two lines express
        // the same threshold in opposite forms. A six-character label therefore gets 10sp.
        mPrimaryButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mPrimaryButtonText.getText().length() > 5 ? 10 : 12);
        mSecondaryButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mSecondaryButtonText.getText().length() <= 5 ? 12 : 10);
    }

    /**
     * Set the flag to allow the user to switch between Chat and SMS.
     * 
     *
     * @param allow
     *            If True, the user can switch between chat and SMS anytime. False otherwise
     */
    public void allowTechSwitch(boolean allow) {
        // Repeating the current value does nothing; a change reapplies visibility and styles.
        if (allow != mAllowTechSwitch) {
            mAllowTechSwitch = allow;
            updateSpecificUiComponents();
        }
    }

    public void setTech(String tech) {
        // tech must be non-null because equals is called on it; the same value does not trigger a
        // refresh.
        if (!tech.equals(mTech)) {
            mTech = tech;
            updateSpecificUiComponents();
        }
    }

    /**
     * Updates the button text.
     */
    public void updateButtonText(boolean isLastMmsMessage) {
        // Always writes the SMS or MMS label to the primary button, whatever the current tech. The
        // flag is also stored for later style updates, and text size is not recalculated here.
        mLastMessageIsMms = isLastMmsMessage;
        String buttonText = mPrimaryButtonText.getText().toString();
        String newButtonText = isLastMmsMessage ? mContext.getString(R.string.chat_tech_mms) : mContext.getString(R.string.dialog_sms);
        if (!buttonText.equals(newButtonText)) {
            mPrimaryButtonText.setText(newButtonText);
        }
    }

    /**
     * Updates the secondary button text.
     */
    public void updateSecondaryButtonText(boolean isLastMmsMessage) {
        // Same as updateButtonText but for the secondary label; both methods share the
        // mLastMessageIsMms flag.
        mLastMessageIsMms = isLastMmsMessage;
        String buttonText = mSecondaryButtonText.getText().toString();
        String newButtonText = isLastMmsMessage ? mContext.getString(R.string.chat_tech_mms) : mContext.getString(R.string.dialog_sms);
        if (!buttonText.equals(newButtonText)) {
            mSecondaryButtonText.setText(newButtonText);
        }
    }

    /**
     * Reacts only to a change. Pending runnables are removed first so quick typing and clearing
     * cannot leave a stale delayed update. Gaining text shows the send icon after 3000 ms, while
     * losing text animates the label back at once.
     */
    public void setHasText(boolean hasText) {
        if (hasText != mHasText) {
            mHasText = hasText;
            updateButtonsStyle();

            updateSendButtonHandler.removeCallbacks(mUpdateSendButtonRunnable);
            if (hasText) {
                updateSendButtonHandler.postDelayed(mUpdateSendButtonRunnable, 3000);
            }
            else {
                updateSendButtonVisibility(true);
            }
        }
    }

    /**
     * Vibrates the device for 30 ms.
     */
    private void vibrate() {
        // Asks the system vibrator service for a fixed 30 ms pulse; it is called on long press and
        // on each circle colour change.
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
    }

    /**
     * Order matters. setTech and allowTechSwitch may restyle before mHasText is set, so
     * updateButtonsStyle runs again afterwards. isExpanded is forced false so that expandButton
     * passes its guard and opens instantly. With the cancel button hidden and tooltip mode set,
     * any later collapse sends the message.
     */
    public void showTooltipMode() {
        isTooltipMode = true;
        setTech("CHAT");
        allowTechSwitch(true);
        mHasText = true;
        isExpanded = false;
        updateButtonsStyle();
        mCancelButton.setVisibility(View.GONE);
        expandButton(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state decides between the tech colours and the neutral colours, so styles
        // are reapplied on every change.
        super.setEnabled(enabled);
        updateButtonsStyle();
    }

    /**
     * The interface for the activity/fragment.
     */
    public interface InputToggleInterface {

        /**
         * Called when the send button was clicked.
         */
        void onSendButtonClickListener();

        /**
         * Called when a change in technology is desired.
         */
        void onTechSwitchAction();
    }
}
