/*
 * A FrameLayout widget that inflates a send button (primary) and a technology-switch button
 * (secondary), all driven by one touch listener. On each touch it works out, in screen
 * coordinates, which button is under the finger. While the widget is collapsed, the events go to a
 * GestureDetector, and a tap on the primary button calls the send callback. A 500 ms long press on
 * the primary button toggles between collapsed and expanded. Expanding and collapsing animate the
 * background shape, the buttons wrapper and a coloured circle, and isExpanded only changes when
 * the background animation ends. setTech, allowTechSwitch and setEnabled post their restyling to
 * the main looper, and the callback reports expansion changes, send taps and switch requests.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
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
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactSettings;

/**
 * Interactive UI component that allows to switch between chat and sms/mms.
 * <p/>
 * It contains a primary button that sends the message and a secondary floating button that allows to switch technology.
 */
public class CapabilitiesToggle extends FrameLayout {

	private static final String TAG = "CapabilitiesToggle";
	private Context mContext;

	/**
	 * Duration in milliseconds of the expand and collapse animations. It is also the delay before
	 * onTechSwitchAction fires, so that call happens once the collapse has run.
	 */
	private static final int mCollapseDuration = 200;
	private ImageView mImageViewSendButton;
	private GestureDetector mGestureDetector;
	private Handler longPressHandler = new Handler();
	private Handler updateSendButtonHandler = new Handler();
	private CapabilitiesToggleCallback mCapabilitiesToggleInterface;
	/**
	 * The tech whose colour the circle last showed. Its starting value is non-null, so the first
	 * updateCircleColor(null) call in setUiComponents is not treated as a repeat and still runs.
	 */
	private String mCurrentBackground = "";

	private boolean mAllowTechSwitch = false;
	/**
	 * Only the value "CHAT" is tested for. Any other value gets the SMS/MMS styling in
	 * updateButtonsStyle.
	 */
	private String mTech = "SMS";
	private boolean mAnimating = false;
	/**
	 * Starts true so that the instant collapseButton(false) in setUiComponents runs the collapse
	 * path instead of being deferred.
	 */
	private boolean isExpanded = true;
	private boolean mAllowLongPress = true;
    /**
     * Read together with ContactSettings.getSmsWithDownloadLink to pick SMS wording over MMS
     * wording. Setting it does not restyle anything; the new value shows at the next style update.
     */
    private boolean mForceSms;

	/**
	 * Set when a collapse is requested while the widget is not expanded. The end of the next
	 * expansion clears it and then collapses.
	 */
	private boolean mCollapseAfterExpand = false;

	// UI Elements
	private View mShapeBackground;
	private View mCircleCapabilities;
	private FrameLayout mButtonsWrapper;
	private FrameLayout mPrimaryButton;
	private FrameLayout mSecondaryButton;
	private TextView mPrimaryButtonText;
	private TextView mSecondaryButtonText;
	private TextView mTextSmsOnly;
	/**
	 * Screen-space bounds compared against the raw event coordinates. They stay null until the
	 * first updateButtonsRect call.
	 */
	private Rect mRectPrimaryButton;
	private Rect mRectSecondaryButton;

	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the event, so the view's own touch handling is skipped.
			// Every branch that returns false lets it pass on.
			boolean shouldStopPropagate = true;

			// The rects are recomputed on every ACTION_DOWN, and on any event while a rect is
			// still missing or empty. Otherwise only a release or cancel is handled here, by
			// dropping a pending long press.
			if (event.getAction() != MotionEvent.ACTION_DOWN && mRectPrimaryButton != null && !mRectPrimaryButton.isEmpty()
					&& mRectSecondaryButton != null && !mRectSecondaryButton.isEmpty()) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					longPressHandler.removeCallbacks(mLongPressedRunnable);
				}
			} else {
				// updates buttons rect info
				updateButtonsRect();
			}

			// Select components
			mPrimaryButton.setSelected(isTouchingPrimaryButton(event));
			mSecondaryButton.setSelected(isTouchingSecondaryButton(event));

			// While collapsed, touches outside the primary button are not consumed and cannot
			// start a long press.
			if (!isExpanded && !isTouchingPrimaryButton(event)) {
				shouldStopPropagate = false;
				longPressHandler.removeCallbacks(mLongPressedRunnable);
			} else {
				if (!isEnabled()) {
					shouldStopPropagate = false;
					longPressHandler.removeCallbacks(mLongPressedRunnable);
				} else {
					// While expanded, the short-circuit keeps events away from the gesture
					// detector. While collapsed, an event the detector reports as handled skips
					// the switch below.
					if (isExpanded || !mGestureDetector.onTouchEvent(event)) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// The long press is armed only on the primary button and never in
								// a group chat, where the tech is CHAT and switching is not
								// allowed.
								if (isTouchingPrimaryButton(event) && !isGroupChat()) {
									longPressHandler.postDelayed(mLongPressedRunnable, 500L);
								}
								break;

							case MotionEvent.ACTION_UP:
								longPressHandler.removeCallbacks(mLongPressedRunnable);

								// Hides the preview circle on every release.
								updateCircleColor(null);

								if (isTouchingSecondaryButton(event) && mCapabilitiesToggleInterface != null) {
									// The callback is delayed by the collapse duration so it runs
									// after the collapse started below.
									postDelayed(new Runnable() {
										@Override
										public void run() {
											mCapabilitiesToggleInterface.onTechSwitchAction();
										}
									}, mCollapseDuration);
								}

								// Every release collapses the widget and passes the event on,
								// whether or not the finger was on a button.
								collapseButton(true);
								shouldStopPropagate = false;
								break;

							case MotionEvent.ACTION_MOVE:
								// Dragging over the secondary button previews the other tech: any
								// non-CHAT tech shows the CHAT colour, and CHAT shows the SMS
								// colour.
								if (isTouchingSecondaryButton(event)) {
									if (mTech == null || !mTech.equals("CHAT")) {
										updateCircleColor("CHAT");
									} else {
										updateCircleColor("SMS");
									}

								} else {
									updateCircleColor(null);
								}
								break;

							// A cancel collapses and then also runs the default cleanup below.
							case MotionEvent.ACTION_CANCEL:
								collapseButton(true);
								// falls through
							default:
								if (!isTouchingPrimaryButton(event)) {
									longPressHandler.removeCallbacks(mLongPressedRunnable);
								}
								if (!isTouchingSecondaryButton(event)) {
									updateCircleColor(null);
								}
								break;
						}
					}
				}
			}

			return shouldStopPropagate;
		}
	};

	/**
	 * Fires 500 ms after a press on the primary button unless it is removed first. mAllowLongPress
	 * is checked when the runnable runs, not when it is scheduled.
	 */
	private Runnable mLongPressedRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAllowLongPress) {
				vibrate();

				if (isExpanded) {
					collapseButton(true);
				} else {
					// Clears any deferred collapse so it cannot undo this expansion as soon as it
					// ends.
					mCollapseAfterExpand = false;
					expandButton(true);
				}
			}
		}
	};

	private Runnable mUpdateSendButtonRunnable = new Runnable() {
		@Override
		public void run() {
			updateSendButtonVisibility(true);
		}
	};

	/**
	 * Constructor
	 */
	public CapabilitiesToggle(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 */
	public CapabilitiesToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 */
	public CapabilitiesToggle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Callback interface
	 */
	public interface CapabilitiesToggleCallback {

		/**
		 * Callback to monitor expanded view
		 *
		 * @param isExpanded boolean expanded parameter
		 */
		void onExpandedChanged(boolean isExpanded);

		/**
		 * Called when the send button is clicked
		 */
		void onSendButtonClickListener();

		/**
		 * Called when user tries to switch technology
		 */
		void onTechSwitchAction();
	}

	/**
	 * Sets the interface
	 *
	 * @param callback The CapabilitiesToggleCallback callback
	 */
	public void setCallback(CapabilitiesToggleCallback callback) {
		mCapabilitiesToggleInterface = callback;
	}

	/**
	 * Initialize components
	 *
	 * @param context The context
	 */
	private void init(Context context) {
		// Called by every constructor. setUiComponents runs again on attach, and its null check
		// keeps the layout from being inflated twice.
		mContext = context;
		// It does not need this method if it's in edit mode
		if (!isInEditMode()) {
			setUiComponents();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// It does not need this method if it's in edit mode
		if (!isInEditMode()) {
			setUiComponents();
		}
	}

	/**
	 * Creates the ui component views
	 */
	public void setUiComponents() {
		if (mShapeBackground == null) {
			Logger.debug(TAG, "Creating capabilities toggle button");
            // Inflates with attachToRoot true, so the layout's views become children of this
            // FrameLayout and findViewById can reach them.
            LayoutInflater.from(getContext()).inflate(R.layout.capabilies_toggle, this, true);

			mGestureDetector = new GestureDetector(mContext, new GestureListener());
			setOnTouchListener(mTouchListener);

			mShapeBackground = findViewById(R.id.view_circle);
			mCircleCapabilities = findViewById(R.id.v_circle_capabilities);
			mPrimaryButton = (FrameLayout) findViewById(R.id.btn_primary);
			mSecondaryButton = (FrameLayout) findViewById(R.id.btn_secondary);
			mButtonsWrapper = (FrameLayout) findViewById(R.id.fl_buttons_wrapper);

			mPrimaryButtonText = (TextView) findViewById(R.id.tv_primary_button);
			mSecondaryButtonText = (TextView) findViewById(R.id.tv_secondary_button);
			mTextSmsOnly = (TextView) findViewById(R.id.tv_sms_only);
			mImageViewSendButton = (ImageView) findViewById(R.id.iv_primary_button);
			mTextSmsOnly.setText(mContext.getString(ContactSettings.getSmsWithDownloadLink(mContext) || mForceSms ? R.string.chat_status_sms_only
					: R.string.chat_tech_mms));

			// Sets the starting state: circle hidden, collapsed instantly, styles posted, and the
			// arrow image shown instead of the text.
			updateCircleColor(null);
			collapseButton(false);
			updateSpecificUiComponents();
			updateSendButtonVisibility(false);
		}
	}

	/**
	 * Update buttons rectangles
	 */
	private void updateButtonsRect() {
		// getDrawingRect gives bounds in the view's own coordinates, and the offset moves them to
		// screen space. For example, a 56x56 button at screen (100, 1800) yields (100, 1800, 156,
		// 1856). The locations array is reused for both buttons.
		int[] locations = new int[2];

		// primary button - rect
		mRectPrimaryButton = new Rect();
		mPrimaryButton.getLocationOnScreen(locations);
		mPrimaryButton.getDrawingRect(mRectPrimaryButton);
		mRectPrimaryButton.offset(locations[0], locations[1]);

		// secondary button - rect
		mRectSecondaryButton = new Rect();
		mSecondaryButton.getLocationOnScreen(locations);
		mSecondaryButton.getDrawingRect(mRectSecondaryButton);
		mRectSecondaryButton.offset(locations[0], locations[1]);
	}

	/**
	 * Check if the coordinates touches the primary button
	 *
	 * @param event The touch event
	 * @return Boolean whether is touch in the primary button
	 */
	private boolean isTouchingPrimaryButton(MotionEvent event) {
		return mRectPrimaryButton != null && mRectPrimaryButton.contains((int) event.getRawX(), (int) event.getRawY());
	}

	/**
	 * Check if the coordinates touches the secondary button
	 *
	 * @param event The touch event
	 * @return Boolean if is touching the secondary button
	 */
	private boolean isTouchingSecondaryButton(MotionEvent event) {
		// The secondary button only counts as touched while the widget is expanded.
		return isExpanded && mRectSecondaryButton != null && mRectSecondaryButton.contains((int) event.getRawX(), (int) event.getRawY());
	}

	/**
	 * True for CHAT when switching is not allowed. In that case the long press is never armed.
	 */
	private boolean isGroupChat() {
		return mTech != null && !mAllowTechSwitch && mTech.equals("CHAT");
	}

	/**
	 * Update specific ui components
	 */
	private void updateSpecificUiComponents() {
		// Both called methods post again to the main looper, so the visible change happens two
		// message-loop turns after this call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setSecondaryButtonVisibility();
				updateButtonsStyle();
			}
		});
	}

	/**
	 * Update circle with the chat or mms/sms color
	 */
	private void updateCircleColor(String tech) {
		if (mCircleCapabilities != null) {
			boolean backgroundVisible;
			// Nothing happens when the requested tech equals the last one applied, including null
			// after null. For example, moving over the secondary button repeatedly with tech CHAT
			// recolours and vibrates only on the first move.
			if ((tech != null || mCurrentBackground != null) && (mCurrentBackground == null || !mCurrentBackground.equals(tech))) {
				mCurrentBackground = tech;
				int color;
				if (tech == null) {
					color = Color.WHITE;
					backgroundVisible = false;
				} else {
					switch (tech) {
						case "SMS":
						case "MMS":
							color = ContextCompat.getColor(mContext, R.color.vf_capabilities_toggle_sms_with_opacity);
							vibrate();
							backgroundVisible = true;
							break;
						case "CHAT":
							color = ContextCompat.getColor(mContext, R.color.vf_capabilities_toggle_chat_with_opacity);
							vibrate();
							backgroundVisible = true;
							break;
						default:
							color = Color.WHITE;
							backgroundVisible = false;
							break;
					}
				}

				// Color.WHITE equals -1 as an int, so hiding never changes the colour filter and
				// the circle keeps its last tech colour while it fades out.
				if (mCircleCapabilities.getBackground() != null && color != -1) {
					mCircleCapabilities.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
				animateCircleBackground(backgroundVisible);
			}
		}
	}

	/**
	 * Animates the show of the circle background
	 */
	private void animateCircleBackground(boolean shouldBeVisible) {
		if (mCircleCapabilities != null) {
			// Shown means full size and opaque. Hidden means shrunk to 0.4 scale and fully
			// transparent.
			final float finalScale = shouldBeVisible ? 1.0f : 0.4f;
			final int finalAlpha = shouldBeVisible ? 1 : 0;

			// Circle background
			mCircleCapabilities.clearAnimation();
			ViewCompat.animate(mCircleCapabilities)
					.scaleX(finalScale)
					.scaleY(finalScale)
					.alpha(finalAlpha)
					.setDuration(300)
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							// Sets the end values directly once the animation finishes.
							ViewCompat.setScaleX(mCircleCapabilities, finalScale);
							ViewCompat.setScaleY(mCircleCapabilities, finalScale);
							ViewCompat.setAlpha(mCircleCapabilities, finalAlpha);
						}
					})
					.start();
		}
	}

	/**
	 * Collapse the options and go back to default state
	 *
	 * @param shouldAnimate Boolean to allow animation
	 */
	public void collapseButton(boolean shouldAnimate) {
		// If not expanded yet, collapse once the expansion ends
		if (mShapeBackground != null) {
			// When not expanded the collapse is only recorded, and expandButton replays it when
			// its animation ends.
			if (!isExpanded) {
				mCollapseAfterExpand = true;
			} else {
				// Passing false here ends with the arrow image visible and the text label gone.
				updateSendButtonVisibility(true, false);
				mAnimating = true;

				// background
				mShapeBackground.setVisibility(VISIBLE);
				// With shouldAnimate false the duration is 0, and isExpanded and the callback
				// still change only in the end listener.
				ViewCompat.animate(mShapeBackground)
						.scaleX(0)
						.scaleY(0)
						.setDuration(shouldAnimate ? mCollapseDuration : 0)
						.setListener(new ViewPropertyAnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(View view) {
								mShapeBackground.setVisibility(GONE);
								mAnimating = false;
								isExpanded = false;
								if (mCapabilitiesToggleInterface != null) {
									mCapabilitiesToggleInterface.onExpandedChanged(false);
								}
							}
						})
						.start();
				// buttons
				ViewCompat.animate(mButtonsWrapper).alpha(0)
						.setDuration(shouldAnimate ? mCollapseDuration : 0)
						.setListener(new ViewPropertyAnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(View view) {
								mButtonsWrapper.setVisibility(GONE);
							}
						})
						.start();
				// circle capabilities background
				mCircleCapabilities.setVisibility(GONE);
				ViewCompat.setAlpha(mCircleCapabilities, 0);
				ViewCompat.setScaleX(mCircleCapabilities, 0);
				ViewCompat.setScaleY(mCircleCapabilities, 0);
			}
		}
	}

	/**
	 * Expands the options menu
	 *
	 * @param shouldAnimate Boolean to allow animation
	 */
	public void expandButton(boolean shouldAnimate) {
		// Runs only while collapsed. A second call during an expansion is ignored, because
		// isExpanded is still false but the animation restarts with the same targets.
		if (mShapeBackground != null && !isExpanded) {
			updateSendButtonHandler.removeCallbacks(mUpdateSendButtonRunnable);
			// Passing true here ends with the text label visible and the arrow image gone.
			updateSendButtonVisibility(true, true);

			mAnimating = true;

			// background
			mShapeBackground.setVisibility(VISIBLE);
			ViewCompat.animate(mShapeBackground)
					.scaleX(1)
					.scaleY(1)
					.setDuration(shouldAnimate ? mCollapseDuration : 0)
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							mShapeBackground.setVisibility(VISIBLE);
							mAnimating = false;
							isExpanded = true;
							if (mCapabilitiesToggleInterface != null) {
								mCapabilitiesToggleInterface.onExpandedChanged(true);
							}
							// Measured again here because the secondary button's screen position
							// is only final once the expansion has finished.
							updateButtonsRect();

							if(mCollapseAfterExpand) {
								mCollapseAfterExpand = false;
								collapseButton(true);
							}
						}
					})
					.start();
			// buttons
			mButtonsWrapper.setVisibility(VISIBLE);
			// Alpha is reset to 0 so the fade-in always starts fully transparent.
			ViewCompat.setAlpha(mButtonsWrapper, 0);
			ViewCompat.animate(mButtonsWrapper).alpha(1)
					.setDuration(shouldAnimate ? mCollapseDuration : 0)
					.setListener(null)
					.start();
			// circle capabilities background
			mCircleCapabilities.setVisibility(VISIBLE);
			// The circle is made visible but at zero scale and alpha. It only grows when
			// updateCircleColor is called with a tech.
			ViewCompat.setAlpha(mCircleCapabilities, 0);
			ViewCompat.setScaleX(mCircleCapabilities, 0);
			ViewCompat.setScaleY(mCircleCapabilities, 0);
		}
	}

	private void updateSendButtonVisibility(boolean animate) {
		updateSendButtonVisibility(animate, false);
	}

	private void updateSendButtonVisibility(boolean animate, final boolean showArrow) {
		// The flag is inverted: showArrow false means the arrow image ends visible, and true means
		// the text label ends visible.
		boolean hasToShowArrow = !showArrow;

		// The slide animation runs only when the view that should end up visible is not already
		// visible. In every other case the visibilities are set directly.
		if(animate && ((hasToShowArrow && mImageViewSendButton.getVisibility() != VISIBLE) || (!hasToShowArrow && mPrimaryButtonText.getVisibility() != VISIBLE))) {
			// Both views slide by one button height. With the arrow as target and a height h, the
			// arrow moves from -h to 0 while the text moves from 0 to h; the text target reverses
			// this.
			final float newTranslation = getResources().getDimension(R.dimen.input_buttons_height);
			mImageViewSendButton.setVisibility(VISIBLE);
			mPrimaryButtonText.setVisibility(VISIBLE);

			if(hasToShowArrow) {
				ViewCompat.setTranslationX(mImageViewSendButton, -newTranslation);
				ViewCompat.setTranslationX(mPrimaryButtonText, 0);
			} else {
				ViewCompat.setTranslationX(mImageViewSendButton, 0);
				ViewCompat.setTranslationX(mPrimaryButtonText, newTranslation);
			}

			ViewCompat.animate(mImageViewSendButton)
					.translationX(hasToShowArrow ? 0 : -newTranslation)
					.setDuration(200)
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							// When a slide ends, this calls itself again without animation to set
							// the final GONE/VISIBLE state. Both slides do this, and the second
							// call repeats the same result.
							updateSendButtonVisibility(false, showArrow);
							ViewHelper.clear(mImageViewSendButton);
							ViewHelper.clear(mPrimaryButtonText);
						}
					})
					.start();
			ViewCompat.animate(mPrimaryButtonText)
					.translationX(hasToShowArrow ? newTranslation : 0)
					.setDuration(200)
					.setListener(new ViewPropertyAnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(View view) {
							updateSendButtonVisibility(false, showArrow);
							ViewHelper.clear(mImageViewSendButton);
							ViewHelper.clear(mPrimaryButtonText);
						}
					})
					.start();
		} else {
			if(hasToShowArrow) {
				mImageViewSendButton.setVisibility(VISIBLE);
				mPrimaryButtonText.setVisibility(GONE);
			} else {
				mImageViewSendButton.setVisibility(GONE);
				mPrimaryButtonText.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Set the secondary button visibility
	 */
	private void setSecondaryButtonVisibility() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Exactly one of the secondary button and the SMS-only label is shown, depending
				// on whether switching is allowed.
				mSecondaryButton.setVisibility(mAllowTechSwitch ? VISIBLE : GONE);
				mTextSmsOnly.setVisibility(!mAllowTechSwitch ? VISIBLE : GONE);
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Restyles after every change, because the disabled state uses different backgrounds.
		updateButtonsStyle();
	}

	/**
	 * Updates the buttons backgrounds and texts
	 */
	@SuppressWarnings("deprecation")
	private void updateButtonsStyle() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// When disabled, only the backgrounds change and the labels keep their last text.
				if (!isEnabled()) {
					AppUtils.setBackgroundDrawable(mPrimaryButton, ContextCompat.getDrawable(mContext, R.drawable.vf_disabled_floating_action_button));
					AppUtils.setBackgroundDrawable(mSecondaryButton, ContextCompat.getDrawable(mContext, R.drawable.vf_disabled_floating_action_button));
				} else {
					// For CHAT, the primary button is chat and the secondary is SMS/MMS. For any
					// other tech the two are swapped.
					if (mTech.equals("CHAT")) {
						AppUtils.setBackgroundDrawable(mPrimaryButton, ContextCompat.getDrawable(mContext, R.drawable.vf_chat_floating_action_button));
						AppUtils.setBackgroundDrawable(mSecondaryButton, ContextCompat.getDrawable(mContext, R.drawable.vf_sms_floating_action_button));
						mPrimaryButtonText.setText(mContext.getString(R.string.dialog_chat));
						mSecondaryButtonText.setText(mContext.getString(ContactSettings.getSmsWithDownloadLink(mContext) || mForceSms ? R.string.dialog_sms
								: R.string.chat_tech_mms));
					} else {
						AppUtils.setBackgroundDrawable(mPrimaryButton, ContextCompat.getDrawable(mContext, R.drawable.vf_sms_floating_action_button));
						AppUtils.setBackgroundDrawable(mSecondaryButton, ContextCompat.getDrawable(mContext, R.drawable.vf_chat_floating_action_button));
						mSecondaryButtonText.setText(mContext.getString(R.string.dialog_chat));
						mPrimaryButtonText.setText(mContext.getString(ContactSettings.getSmsWithDownloadLink(mContext) || mForceSms ? R.string.dialog_sms
								: R.string.chat_tech_mms));
						mTextSmsOnly.setText(mContext.getString(ContactSettings.getSmsWithDownloadLink(mContext) || mForceSms ? R.string.chat_status_sms_only
								: R.string.chat_tech_mms));
					}
				}

				// Labels longer than five characters use 12 sp, and shorter ones 14 sp. For
				// example, a four-letter label gets 14 sp.
				mPrimaryButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP,mPrimaryButtonText.getText().length() > 5 ? 12 : 14);
				mSecondaryButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mSecondaryButtonText.getText().length() > 5 ? 12 : 14);
			}
		});
	}

	/**
	 * Call when it's possible to switch between chat and sms/mms
	 *
	 * @param allowSwitch Boolean to allow the switch between chat and sms/mms
	 */
	public void allowTechSwitch(boolean allowSwitch) {
		// Restyles only when the value actually changes.
		if (allowSwitch != mAllowTechSwitch) {
			mAllowTechSwitch = allowSwitch;
			updateSpecificUiComponents();
		}
	}

	/**
	 * Sets the message technology in use
	 *
	 * @param tech The message technology
	 */
	public void setTech(String tech) {
		// As with allowTechSwitch, an unchanged tech triggers no restyle.
		if (!tech.equals(mTech)) {
			mTech = tech;
			updateSpecificUiComponents();
		}
	}

	/**
	 * Vibrates the device
	 */
	private void vibrate() {
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// A 30 ms pulse, used for long presses and each change of circle colour.
		v.vibrate(30);
	}

	/**
	 * Get the component height
	 *
	 * @return The button height in dimensions
	 */
	public int getButtonHeight() {
		// Returns 0 before the layout has been inflated. Otherwise it is the primary button height
		// plus the vf_dim_half dimension.
		return mPrimaryButton != null ? mPrimaryButton.getHeight() + (int) mContext.getResources().getDimension(R.dimen.vf_dim_half) : 0;
	}

	/**
	 * Check if the component is expanded
	 *
	 * @return Boolean that indicates if the component is expanded or not
	 */
	public boolean isExpanded() {
		return isExpanded;
	}

    /**
     * Takes effect only at the next style update, since it does not restyle by itself.
     */
    public void setForceSms(boolean forceSms) {
        mForceSms = forceSms;
    }

	/**
	 * Handle the gestures
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Sends only when collapsed and no animation is running. It still returns true for any tap
		 * on the primary button, so the tap counts as handled.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean result = false;

			if (isTouchingPrimaryButton(e)) {
				if (mCapabilitiesToggleInterface != null && !isExpanded && !mAnimating) {
					mCapabilitiesToggleInterface.onSendButtonClickListener();
				}
				result = true;
			}

			return result;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap does not trigger onSingleTapConfirmed, so it is routed here to send
			// once as well.
			return this.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Checked when the long-press runnable fires, so disabling it cancels a press that has already
	 * started.
	 */
	public void allowLongPress(boolean allow) {
		mAllowLongPress = allow;
	}
}
