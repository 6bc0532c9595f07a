package com.calmetra.wmc.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calmetra.wmc.utils.AppUtils;

/**
 * Wrapper to handle ViewPager on emoticons tray, but with the possibility
 * to allowed the interaction or disallow.
 *
 */
public class CustomViewPagerEmoticons extends InterceptableViewPager {

    /**
     * Variable to check if the stickers are enabled
     */
    private boolean areStickersEnable = true;

    public CustomViewPagerEmoticons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // && binds tighter than ?:, so super runs only when stickers are enabled and the SDK check
        // passes; otherwise false leaves the touch to the children.
        return areStickersEnable && AppUtils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? super
                .onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Same gate as interception; returning false means the pager does not consume the gesture
        // and cannot be swiped.
        return areStickersEnable && AppUtils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? super.onTouchEvent(event) : false;
    }

    /**
     * Method used to enable or disable the stickers functionality
     *
     * @param enable <code>boolean</code> a value to enable or disable the functionality
     */
    public void setStickersEnable(boolean enable) {
        this.areStickersEnable = enable;
    }
}
