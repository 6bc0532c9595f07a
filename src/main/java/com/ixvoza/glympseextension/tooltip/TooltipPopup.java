/*
 * Shows a tooltip bubble by an anchor view, with its arrow drawable, text, position and animation
 * chosen by TooltipType. The constructor wraps the inflated tooltip layout in a wrap-content,
 * focusable PopupWindow. show locates the anchor on screen, applies the type's settings and
 * displays the popup. Popups work together through the local broadcast ACTION_CLOSE_POPUP: each
 * shown popup listens for it, and dismissing any popup sends it, so the other open ones close too.
 */
package com.ixvoza.glympseextension.tooltip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.util.ChatUtils;

/**
 * Show simple popup with tooltip text and placement depending on {@link TooltipType}
 */

public class TooltipPopup implements PopupWindow.OnDismissListener {

    private Context context;
    private PopupWindow popupWindow;
    private View tooltipView;
    private TextView textView;
    private View anchorView;
    private TooltipType tooltipType;

    /**
     * The receiver registered in show is removed only in onDismiss, so it stays registered until
     * this popup has been shown and then dismissed.
     */
    public TooltipPopup(Context context, View anchor, TooltipType type) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        tooltipView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.g_tooltip_layout, null);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Together with the background set in show, these settings let a touch outside close the
        // popup and so run onDismiss.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(tooltipView);
        textView = (TextView) tooltipView.findViewById(R.id.tooltip_text);
        anchorView = anchor;
        tooltipType = type;
    }

    /**
     * Get object bounds
     *
     * @param anchor View to get bounds
     * @return View's Rect placement on screen, or null if it can't be determined
     */
    private Rect getScreenRect(View anchor) {
        // Returns null when anchor is null or getLocationOnScreen throws; show then does nothing.
        Rect bounds = null;
        int[] location = new int[2];
        if (anchor != null) {
            try {
                anchor.getLocationOnScreen(location);
            } catch (NullPointerException e) {
                e.printStackTrace();
                return bounds;
            }
            bounds = new Rect();
            bounds.left = location[0];
            bounds.top = location[1];
            // Right and bottom come from the on-screen origin plus the current size. For example,
            // a 200x80 view at (40, 900) gives (40, 900, 240, 980).
            bounds.right = bounds.left + anchor.getWidth();
            bounds.bottom = bounds.top + anchor.getHeight();
        }
        return bounds;
    }

    /**
     * Do visible state check before dismiss
     */
    private void dismissPopup() {
        // The isShowing check makes a broadcast that reaches a popup that is already closed or was
        // never shown do nothing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void show() {
        Drawable backgroundDrawable = null;
        int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        String text = "";
        int yPos = 0;
        int xPos = 0;
        //close event listener
        popupWindow.setOnDismissListener(this);
        Rect anchorViewBounds = getScreenRect(anchorView);
        if (anchorViewBounds == null) {
            return;
        }
        int arrowColor = context.getResources().getColor(R.color.g_medium_grey);
        switch (tooltipType) {
            case G_TIMER_TOOLTIP:
                backgroundDrawable = context.getResources().getDrawable(R.drawable.g_layer_tooltip_arrow_t);
                text = context.getString(R.string.g_timer_tooltip_text);
                // Gravity centers the popup horizontally. Its top sits dpToPx(35) above the
                // anchor's bottom edge, so the top-arrow bubble overlaps the anchor's lower part.
                yPos = anchorViewBounds.bottom - ChatUtils.dpToPx(context, 35);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ChatUtils.dpToPx(context, 225));
                popupWindow.setAnimationStyle(R.style.BrirotoAnimationDialogStyleBottomToTop);
                break;
            case DESTINATION_TOOLTIP:
                backgroundDrawable = context.getResources().getDrawable(R.drawable.g_layer_tooltip_arrow_bl);
                text = context.getString(R.string.g_add_destination_tooltip_text);
                // The tooltip is measured without constraints first because its height is needed
                // before it is shown.
                tooltipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                yPos = anchorViewBounds.top;
                xPos = anchorViewBounds.left;
                // NO_GRAVITY makes x and y absolute, so the bubble's left edge lines up with the
                // anchor's. For example, a top of 800, an anchor height of 100, a tooltip height
                // of 150 and a dpToPx(6) of 18 give y = 800 - 100 - 150 - 18 = 532.
                yPos = yPos - anchorView.getMeasuredHeight() - tooltipView.getMeasuredHeight() - ChatUtils.dpToPx(context, 6);
                gravity = Gravity.NO_GRAVITY;
                popupWindow.setAnimationStyle(R.style.BrirotoAnimationDialogStyleTopToBottom);
                break;
            case EDIT_TOOLTIP:
                backgroundDrawable = context.getResources().getDrawable(R.drawable.g_layer_tooltip_arrow_tr);
                text = context.getString(R.string.g_edit_tooltip_text);
                // With END gravity, x counts from the right edge, so the top-right arrow bubble
                // sits dpToPx(50) in from that edge, dpToPx(21) above the anchor's bottom.
                gravity = Gravity.TOP | Gravity.END;
                yPos = anchorViewBounds.bottom - ChatUtils.dpToPx(context, 21);
                xPos = ChatUtils.dpToPx(context, 50);
                popupWindow.setAnimationStyle(R.style.BrirotoAnimationDialogStyleBottomToTop);
                break;
            case BOTTOM_CARD_TOOLTIP:
                backgroundDrawable = context.getResources().getDrawable(R.drawable.g_layer_tooltip_arrow_b);
                text = context.getString(R.string.g_bottom_card__tooltip_text);
                // The popup's top edge starts at the anchor's top, and the popup stays centered
                // horizontally.
                yPos = anchorViewBounds.top;
                popupWindow.setAnimationStyle(R.style.BrirotoAnimationDialogStyleTopToBottom);
                break;
            default:
                return;
        }
        // MULTIPLY tints the arrow drawable with the medium grey color.
        backgroundDrawable.setColorFilter(arrowColor, PorterDuff.Mode.MULTIPLY);
        popupWindow.setBackgroundDrawable(backgroundDrawable);
        textView.setText(text);
        if (anchorView != null) {
            // The receiver is registered only when the popup is actually shown, and onDismiss
            // removes it again.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(closeReceiver, new IntentFilter("ACTION_CLOSE_POPUP"));
            //Show the popup in the anchor view's window
            popupWindow.showAtLocation(anchorView, gravity, xPos, yPos);
        }
    }

    @Override
    public void onDismiss() {
        // Broadcasting before unregistering tells every other registered popup to close. Each of
        // those sends its own broadcast as it closes, which the isShowing check makes harmless for
        // popups already closed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_CLOSE_POPUP"));
        LocalBroadcastManager.getInstance(context).unregisterReceiver(closeReceiver);
    }

    public enum TooltipType {
        G_TIMER_TOOLTIP, DESTINATION_TOOLTIP, EDIT_TOOLTIP, BOTTOM_CARD_TOOLTIP
    }

    /**
     * show and onDismiss must use this same instance, or unregistering would not match the
     * registration.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CLOSE_POPUP".equals(intent.getAction())) {
                dismissPopup();
            }
        }
    };
}
