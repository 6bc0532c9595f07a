/*
 * A popup window showing a text bubble with an arrow background, dismissed by tapping the bubble
 * or by touching outside it. The constructors inflate the bubble layout, pick the arrow drawable
 * from layoutType, set margins and width on the text, and configure a full-width popup.
 * showDelayed later posts the drop-down display beneath an anchor view, using the stored vertical
 * offset.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;

public class Tooltip extends PopupWindow {
    /**
     * Values for layoutType that choose the arrow background for the text; any other value keeps
     * the layout's own background.
     */
    public final static int LAYOUT_TYPE_TOP_LEFT_ARROW = 0;
    public final static int LAYOUT_TYPE_TOP_RIGHT_ARROW = 1;
    public final static int LAYOUT_TYPE_DOWN_LEFT_ARROW = 2;
    public final static int LAYOUT_TYPE_DOWN_RIGHT_ARROW = 3;

    public enum TooltipType {
        TOOLTIP_TYPE_CALLLOG_CCENTRY,
        TOOLTIP_TYPE_CALLLOG_DETAIL,
        TOOLTIP_TYPE_CALLLOG_ADDREASON,
        TOOLTIP_TYPE_CALLLOG_GALLERY,
        TOOLTIP_TYPE_CALLINFO_CCENTRY,
        TOOLTIP_TYPE_INCALL_VIDEOSHARE,
        TOOLTIP_TYPE_INCALL_SHARE,
        TOOLTIP_TYPE_INCALLMENU_SHARE_REPLY,
        TOOLTIP_TYPE_INCALL_ICON_FIRSTTIME,
        TOOLTIP_TYPE_INCALL_ICON_CALLPLUS,
        TOOLTIP_TYPE_INCALL_ICON_BADGE,
    }

    /**
     * Bound to the constructing thread's Looper, so delayed shows run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Vertical offset used when the popup is shown under its anchor; the horizontal offset goes
     * into the text's right margin instead.
     */
    private int mYOff;

    public Tooltip(final Context context,
                   final TooltipType type,
                   final int layoutType,
                   final int textResourceId,
                   final int xOff,
                   final int yOff,
                   final int tooltipMargin,
                   final int gravity) {
        // Resolves the string resource and delegates to the CharSequence constructor.
        this(context, type, layoutType, context.getResources().getString(textResourceId), xOff, yOff,
                tooltipMargin, gravity);
    }

    public Tooltip(final Context context,
                   final TooltipType type,
                   final int layoutType,
                   final CharSequence text,
                   final int xOff,
                   final int yOff,
                   final int tooltipMargin,
                   final int gravity) {
        super(context);

        mYOff = yOff;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout toolbox = (LinearLayout) inflater.inflate(R.layout.c_tooltip, null);
        toolbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tv = (TextView) toolbox.findViewById(R.id.tooltip_textview);

        switch (layoutType) {
            case LAYOUT_TYPE_TOP_LEFT_ARROW:
                tv.setBackgroundResource(R.drawable.c_vf_ic_oobe_toolbox_top_arrow_left);
                break;
            case LAYOUT_TYPE_TOP_RIGHT_ARROW:
                tv.setBackgroundResource(R.drawable.c_vf_ic_oobe_toolbox_top_arrow_right);
                break;
            case LAYOUT_TYPE_DOWN_LEFT_ARROW:
                tv.setBackgroundResource(R.drawable.c_vf_ic_oobe_toolbox_down_arrow_left);
                break;
            case LAYOUT_TYPE_DOWN_RIGHT_ARROW:
                tv.setBackgroundResource(R.drawable.c_vf_ic_oobe_toolbox_down_arrow_right);
                break;
            default:
                break;
        }
        toolbox.setGravity(gravity);
        tv.setText(text);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
        // With tooltipMargin 16 and xOff 40, the text gets a left margin of 16 and a right margin
        // of 56.
        lp.rightMargin = tooltipMargin + xOff;
        lp.leftMargin = tooltipMargin;
        Resources r = context.getResources();
        lp.width = r.getDimensionPixelSize(R.dimen.c_tooltip_width);

        //setup popwin
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setContentView(toolbox);
    }

    public void showDelayed(final View anchor) {
        // Uses a default delay of 1000 ms.
        showDelayed(anchor, 1000);
    }

    public void showDelayed(final View anchor, long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from showing, for example when the anchor's window is no
                    // longer valid after the delay, is logged rather than thrown out of the
                    // Handler callback.
                    Tooltip.this.showAsDropDown(anchor, 0, mYOff);
                } catch (Exception e) {
                    Logger.d(Tooltip.class.getName(), "Error showing the tooltip", e);
                }
            }
        }, delay);
    }
}
