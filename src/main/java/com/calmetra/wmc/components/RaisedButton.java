/*
 * A card that inflates a text view into itself, styles it from XML attributes, and on touch raises
 * its elevation, moves the ripple hotspot and switches among three stored card colors. Clicks do
 * not use the normal click path: setOnClickListener installs a touch listener that calls the
 * listener only when the finger lifts inside the bounds taken at the press. setEnabled raises or
 * flattens the card and switches between the default and the disabled color. In the layout editor
 * the constructor stops early, so the text view is never set up there.
 */
package com.calmetra.wmc.components;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Simple button used on the app that raises its elevation when pressed and shows a ripple on Lollipop+.
 *
 * You should to add the following to you layout, wherever you need to have it:
 *
 * <pre>
 * xmlns:wmc="http://schemas.android.com/apk/res-auto"
 * ...
 * <com.calmetra.wmc.components.RaisedButton
 *      android:id="@+id/button_submit"
 *      android:clickable="true"
 *      android:layout_width="wrap_content"
 *      android:layout_height="wrap_content"
 *      wmc:buttonDrawable="@drawable/button_green_background"
 *      android:textColor="@color/button_text"
 *      android:text="@string/registration_lets_go_button_text" />
 * </pre>
 */
public class RaisedButton extends CardView {

    private FontTextView mTextView;

	/**
	 * Card colors used for rest, press and disabled states; -1 stays only where the attributes
	 * give nothing, since the selected color falls back to the default one and the disabled color
	 * keeps -1.
	 */
	private int mDefaultBackground = -1;
	private int mSelectedBackground = -1;
	private int mDisabledBackground = -1;




    public RaisedButton(final Context context) {
        this(context, null);
    }

    public RaisedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RaisedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            // Skip the setup when rendered in the layout editor
            return;
        }

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, so content is this button itself and
        // its layout params are the ones the parent gave it.
        final View content = inflater.inflate(R.layout.raised_button, this, true);
        mTextView = (FontTextView) findViewById(R.id.tv_button_text);

        // Set custom attributes
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RaisedButton);

        // Used drawable
        final Drawable drawable = array.getDrawable(R.styleable.RaisedButton_buttonDrawable);
        if (drawable != null) {
            // Set new button's background
            AppUtils.setBackgroundDrawable(mTextView, drawable);
        }

        // Button text
        final CharSequence text = array.getString(R.styleable.RaisedButton_android_text);
        if (text != null) {
            mTextView.setText(text);
        }

        // Button text color
        if (array.hasValue(R.styleable.RaisedButton_android_textColor)) {
            // The default 0 is never used here, because the color is read only when the attribute
            // is present.
            mTextView.setTextColor(array.getColor(R.styleable.RaisedButton_android_textColor, 0));
        }

		// Update button text size according to font ratio
		Float fontSizeRatio = FontUtils.getCurrentFontSizeRatio(context);
		// getTextSize is in pixels, so the scaled value is set in pixels too; for example, 14 px
		// with a ratio of 1.2 becomes 16.8 px.
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextView.getTextSize() * fontSizeRatio.floatValue());

        // Apply any views with the font_family attribute
		FontUtils.setCustomFont(mTextView, context, attrs, R.styleable.com_calmetra_wmc_components_FontTextView, R.styleable.com_calmetra_wmc_components_FontTextView_textTypeface);

        // Set button type from properties and margin, if applicable
        final boolean addMargins = array.getBoolean(R.styleable.RaisedButton_addMargins, true);

		mDefaultBackground = array.getColor(R.styleable.RaisedButton_bgColor, 0);
		mSelectedBackground = array.getColor(R.styleable.RaisedButton_bgSelectedColor, mDefaultBackground);
		mDisabledBackground = array.getColor(R.styleable.RaisedButton_bgDisabledColor, mDisabledBackground);

        setCardBackgroundColor(mDefaultBackground);
        // Posted so that the parent has attached its layout params by the time it runs; the four
        // margin dimensions are added to the existing margins, and params of any other type are
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && addMargins) {
            // Now set default margins
            post(new Runnable() {
                @Override
                public void run() {
                    if (content.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        // Already has an existing LinearLayout, so simply update it
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
                        params.setMargins(
                                params.leftMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_left),
                                params.topMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_top),
                                params.rightMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_right),
                                params.bottomMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_bottom));
                        // Setting the params again makes the new margins take effect in the next
                        // layout pass.
                        setLayoutParams(params);

                    } else if (content.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        // Already has an existing RelativeLayout, so simply update it
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
                        params.setMargins(
                                params.leftMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_left),
                                params.topMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_top),
                                params.rightMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_right),
                                params.bottomMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_bottom));
                        setLayoutParams(params);
                    } else if (content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        // Already has an existing FrameLayout, so simply update it
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
                        params.setMargins(
                                params.leftMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_left),
                                params.topMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_top),
                                params.rightMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_right),
                                params.bottomMargin + (int) getResources().getDimension(R.dimen.raised_button_margin_bottom));
                        setLayoutParams(params);
                    }
                }
            });
        }

        // Recycled after all attribute reads; the posted Runnable reads only resources, not the
        // array.
        array.recycle();

        // Apply padding
        int padding = (int) AppUtils.convertDpToPixel(context, 2f);
        setContentPadding(getContentPaddingLeft() - padding, getContentPaddingTop() - padding, getContentPaddingRight() - padding, getContentPaddingBottom() - padding);
    }

    /**
     * The listener is never passed to the superclass; instead it is wrapped in a touch listener
     * that replaces any earlier one. Each call builds new animators and resets the tracking state.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        final float elevation = getContext().getResources().getDimension(R.dimen.raised_button_elevation);
        setOnTouchListener(new View.OnTouchListener() {
            // Created once per setOnClickListener call and reused for every press; both run over
            // 80 ms between the resting elevation and the maximum card elevation.
            ObjectAnimator pressAnimator = ObjectAnimator.ofFloat(RaisedButton.this, "cardElevation", elevation, getMaxCardElevation()).setDuration(80);
            ObjectAnimator releaseAnimator = ObjectAnimator.ofFloat(RaisedButton.this, "cardElevation", getMaxCardElevation(), elevation).setDuration(80);
            // Bounds at the moment of ACTION_DOWN, in the parent's coordinates; it stays null
            // until the first press.
            Rect rect = null;
            boolean movedOutOfBounds = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;

                // Only start/show ripple if it hasn't moved out of bounds already
                if (movedOutOfBounds) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            movedOutOfBounds = false;
                            break;
                        default:
                            break;
                    }

					setCardBackgroundColor(RaisedButton.this.mDefaultBackground);
                } else {
                    // Handle visual effect then event
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Create a new rect for each press
                            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            showRippleAnimation(event.getX(), event.getY());
                            pressAnimator.start();
                            setCardBackgroundColor(RaisedButton.this.mSelectedBackground);
                            handled = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            setCardBackgroundColor(RaisedButton.this.mSelectedBackground);

                            // Touch coordinates are relative to the view, so the view's left and
                            // top are added. A view at left 100 touched at x 30 gives 130, which
                            // lies inside a rect from 100 to 300.
                            if (rect != null && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                // The user moved outside the parent view
                                stopRippleAnimation();
                                releaseAnimator.start();
                                movedOutOfBounds = true;
								// Leaving here returns false and skips the hotspot update.
								break;
                            }

                            showRippleAnimation(event.getX(), event.getY());
                            handled = true;
                            break;
                        case MotionEvent.ACTION_UP:
							setCardBackgroundColor(RaisedButton.this.mDefaultBackground);
                            stopRippleAnimation();
                            releaseAnimator.start();

                            // The click fires only if the lift point, in parent coordinates, lies
                            // inside the rect from the press; a finger lifted outside still lowers
                            // the card but does not click.
                            if (listener != null && rect != null && rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                                // In order to ensure it can only be triggered inside boundaries
                                listener.onClick(v);
                            }

                            handled = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
							setCardBackgroundColor(RaisedButton.this.mDefaultBackground);
                            stopRippleAnimation();

                            // When disabled, the elevation is left as setEnabled set it.
                            if (isEnabled()) {
                                releaseAnimator.start();
                            }

                            handled = true;
                            break;
						default:
							// Other actions reset the color and return false.
							setCardBackgroundColor(RaisedButton.this.mDefaultBackground);
							break;
                    }
                }

                return handled;
            }
        });
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public final void setText(int id) {
        // Resolves the string resource and goes through setText, so the inner text view gets it.
        setText(getContext().getResources().getText(id));
    }

    private void showRippleAnimation(float x, float y) {
        // Pressed state is set on every version; only Lollipop and later move the hotspot, and
        // only when the foreground is a RippleDrawable.
        setPressed(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Move the ripple hotspot to the touch point
            Drawable ripple = getForeground();
            if (ripple instanceof RippleDrawable) {
                ((RippleDrawable) ripple).setHotspot(x, y);
            }
        }
    }

    private void stopRippleAnimation() {
        setPressed(false);
    }

    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (isInEditMode()) {
			// Nothing else to update in the layout editor
			return;
		}

		// Enable internal view
		mTextView.setEnabled(enabled);

		// View state
		if (enabled) {
			setCardBackgroundColor(RaisedButton.this.mDefaultBackground);

			// Make view elevated
			ObjectAnimator enableAnimator = ObjectAnimator.ofFloat(RaisedButton.this, "cardElevation", getContext().getResources().getDimension(R.dimen.raised_button_elevation));
			enableAnimator.setDuration(80);
			enableAnimator.start();
		} else {
			setCardBackgroundColor(RaisedButton.this.mDisabledBackground);

			// Make view flat
			ObjectAnimator disableAnimator = ObjectAnimator.ofFloat(RaisedButton.this, "cardElevation", 0f);
			disableAnimator.setDuration(80);
			disableAnimator.start();
		}
	}

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

	public int getDefaultBackground() {
		return mDefaultBackground;
	}

	public void setDefaultBackground(int defaultBackground) {
		// The default color is applied at once, while the selected and disabled setters take
		// effect only on the next press or setEnabled call.
		mDefaultBackground = defaultBackground;

		setCardBackgroundColor(mDefaultBackground);
	}

	public int getSelectedBackground() {
		return mSelectedBackground;
	}

	public void setSelectedBackground(int selectedBackground) {
		mSelectedBackground = selectedBackground;
	}

	public int getDisabledBackground() {
		return mDisabledBackground;
	}

	public void setDisabledBackground(int disabledBackground) {
		mDisabledBackground = disabledBackground;
	}
}
