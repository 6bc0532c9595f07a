/*
 * A CardView-based button that paints its card in one of three stored colors: default, selected or
 * disabled. Those colors are read from styled attributes at construction. Clicks come through a
 * touch listener installed by setOnClickListener instead of the usual View click path. That
 * listener shows the selected color and moves the ripple hotspot while the finger stays inside the
 * bounds captured on ACTION_DOWN, and it fires the click only on an ACTION_UP inside those bounds.
 * setEnabledAppearance records the enabled flag that both the touch listener and setSelected read
 * before changing colors.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calmetra.wmc.R;

/**
 * Custom button class.
 */
public class InputCustomButton extends CardView {

    private int mDefaultBackground = -1;
    private int mSelectedBackground = -1;
    private int mDisabledBackground = -1;
    private boolean isEnabledState = true;

    public InputCustomButton(final Context context) {
        this(context, null);
    }

    public InputCustomButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputCustomButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Skipped in the layout editor, so there the card keeps its base background and the color
        // fields keep their initial values.
        if (!isInEditMode()) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RaisedButton);
            mDefaultBackground = a.getColor(R.styleable.RaisedButton_bgColor, 0);
            // With no selected color in XML, pressing shows the default color, so there is no
            // visible press tint.
            mSelectedBackground = a.getColor(R.styleable.RaisedButton_bgSelectedColor, mDefaultBackground);
            // Falls back to the field's initial value when the attribute is absent.
            mDisabledBackground = a.getColor(R.styleable.RaisedButton_bgDisabledColor, mDisabledBackground);
            setCardBackgroundColor(mDefaultBackground);
            a.recycle();
        }
    }

    /**
     * The listener is never handed to super, so it is called only from this touch path. Passing
     * null removes whatever touch listener is set.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        if (listener == null) {
            setOnTouchListener(null);
            return;
        }
        setOnTouchListener(new OnTouchListener() {
            // Per-listener state: the view's frame captured at ACTION_DOWN, and whether the
            // current gesture has left it.
            Rect touchBounds = null;
            boolean pressedOutside;

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                boolean isHandled = false;
                // Once the finger has left the bounds, the rest of the gesture is ignored,
                // returning false, and UP or CANCEL resets the flag for the next gesture. The
                // enabled or disabled color is reapplied on every such event.
                if (pressedOutside) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            pressedOutside = false;
                            break;

                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                        default:
                            break;
                    }
                    setEnabledAppearance(isEnabledState);
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Bounds are in parent coordinates, so later checks add getLeft/getTop
                            // to the event's view-local coordinates. Example: a view at left 100
                            // and top 50, 200 wide and 80 tall, gives Rect(100,50,300,130). A
                            // touch at local (20,10) is checked as (120,60), which is inside.
                            touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                            showRippleAnimation(event.getX(), event.getY());
                            setCardBackgroundColor(mSelectedBackground);
                            // Returning true on DOWN is what delivers the following MOVE and UP
                            // events to this listener.
                            isHandled = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            setCardBackgroundColor(mSelectedBackground);
                            // Leaving the rectangle ends the press: the ripple stops and later
                            // events go to the pressedOutside branch, so sliding back inside and
                            // lifting does not click.
                            if (touchBounds != null
                                && !touchBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                                stopRippleAnimation();
                                pressedOutside = true;
                            } else {
                                showRippleAnimation(event.getX(), event.getY());
                                isHandled = true;
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            setEnabledAppearance(isEnabledState);
                            stopRippleAnimation();
                            isHandled = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            setEnabledAppearance(isEnabledState);
                            stopRippleAnimation();
                            // The color and pressed state are reset first either way; the click
                            // fires only when the lift point is inside the DOWN bounds.
                            if (touchBounds != null
                                && touchBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event
                                .getY())) {
                                listener.onClick(view);
                            }
                            isHandled = true;
                            break;

                        default:
                            // Any other action restores the enabled or disabled color and leaves
                            // isHandled false.
                            setEnabledAppearance(isEnabledState);
                            break;
                    }
                }
                return isHandled;
            }
        });
    }

    /**
     * Marks the view pressed and, on API 21 and up, moves a RippleDrawable foreground's hotspot to
     * the touch point so the ripple follows the finger. With any other foreground only the pressed
     * state changes.
     */
    private void showRippleAnimation(final float x, final float y) {
        setPressed(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Drawable dr = getForeground();
            if (dr instanceof RippleDrawable) {
                ((RippleDrawable) dr).setHotspot(x, y);
            }
        }
    }

    /**
     * Clearing the pressed state lets the foreground's pressed effect end.
     */
    private void stopRippleAnimation() {
        setPressed(false);
    }

    /**
     * Keeps the framework enabled flag and the stored appearance flag in step, except in edit
     * mode, where only the framework flag changes.
     */
    @Override
    public void setEnabled(final boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (!isInEditMode()) {
            setEnabledAppearance(isEnabled);
        }
    }

    /**
     * Public, so callers can change the look without changing the framework enabled state. The
     * recorded flag decides which color the touch listener restores and whether setSelected
     * applies colors. The content description becomes the literal word enabled or disabled.
     */
    public void setEnabledAppearance(final boolean isEnabled) {
        isEnabledState = isEnabled;
        final int color;
        if (isEnabled) {
            color = mDefaultBackground;
            setContentDescription("enabled");
        } else {
            color = mDisabledBackground;
            setContentDescription("disabled");
        }
        setCardBackgroundColor(color);
    }

    /**
     * The color change is posted to the view's queue, so it runs later and reads isEnabledState at
     * that time; a disabled button keeps its disabled color. In edit mode neither the color nor
     * the framework selected state changes, since super is called only inside the check.
     */
    @Override
    public void setSelected(final boolean selected) {
        if (!isInEditMode()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isEnabledState) {
                        if (selected) {
                            setCardBackgroundColor(mSelectedBackground);
                        } else {
                            setCardBackgroundColor(mDefaultBackground);
                        }
                    }
                }
            });
            super.setSelected(selected);
        }
    }

    public int getDefaultBackground() {
        return mDefaultBackground;
    }

    /**
     * Repaints immediately, while setSelectedBackground and setDisabledBackground only store a
     * color for the next state change.
     */
    public void setDefaultBackground(final int defaultBackground) {
        mDefaultBackground = defaultBackground;
        setCardBackgroundColor(defaultBackground);
    }

    public int getSelectedBackground() {
        return mSelectedBackground;
    }

    public void setSelectedBackground(final int selectedBackground) {
        mSelectedBackground = selectedBackground;
    }

    public int getDisabledBackground() {
        return mDisabledBackground;
    }

    public void setDisabledBackground(final int disabledBackground) {
        mDisabledBackground = disabledBackground;
    }

    public boolean isEnabledState() {
        return isEnabledState;
    }

    /**
     * Applies one alpha (0 to 255) to all three colors, keeping their RGB, then shows the default
     * color whatever the current state. Example: alpha 128 on opaque red gives red with alpha
     * 0x80.
     */
    public void setBackgroundAlpha(final int alpha) {
        mDefaultBackground = ColorUtils.setAlphaComponent(mDefaultBackground, alpha);
        mSelectedBackground = ColorUtils.setAlphaComponent(mSelectedBackground, alpha);
        mDisabledBackground = ColorUtils.setAlphaComponent(mDisabledBackground, alpha);
        setCardBackgroundColor(mDefaultBackground);
    }

    /**
     * Reads the alpha from the default color alone; the other two match it only after
     * setBackgroundAlpha.
     */
    public int getBackgroundAlpha() {
        return Color.alpha(mDefaultBackground);
    }

    /**
     * Gives default and selected the same color, so pressing no longer changes the tint; the
     * disabled color is kept.
     */
    public void setButtonBackgroundColor(final int color) {
        mDefaultBackground = color;
        mSelectedBackground = color;
        super.setCardBackgroundColor(color);
    }

}
