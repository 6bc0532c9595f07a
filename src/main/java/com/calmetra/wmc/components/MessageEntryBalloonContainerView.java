/*
 * A message balloon container that feeds touches to a GestureDetector, including touches bound for
 * children, and reports taps and long presses to a listener. Its behavior depends on an
 * action-mode flag set from outside. When the flag is off, children still receive events, and a
 * long press raises onLongPress and then onSelect. When it is on, the container intercepts touches
 * so children get none, and a single tap raises onSelect.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Container that detects taps and long presses, including those its children would consume, e.g., links
 */
public class MessageEntryBalloonContainerView extends RelativeLayout {

    public interface OnMessageEntryContainerClickEvents {

        void onLongPress();

        void onSelect();

    }

    private GestureDetector mGestureDetector;
    private OnMessageEntryContainerClickEvents mMessageEntryContainerListener;
    private boolean mIsActionModeActive;

    public MessageEntryBalloonContainerView(Context context) {
        super(context);
        initView(context);
    }

    public MessageEntryBalloonContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MessageEntryBalloonContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Initialize view.
     *
     * @param context Context to use
     */
    private void initView(Context context) {
        // Created in every constructor; both touch methods assume the detector is non-null.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps select only during action mode, for example to toggle selection of further
                // balloons.
                if (mMessageEntryContainerListener != null && mIsActionModeActive) {
                    mMessageEntryContainerListener.onSelect();
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Ignored during action mode, so a long press there does not start it again;
                // onLongPress is reported before onSelect.
                if (mMessageEntryContainerListener != null && !mIsActionModeActive) {
                    mMessageEntryContainerListener.onLongPress();
                    mMessageEntryContainerListener.onSelect();
                }
            }

        });
    }

    /**
     * Feeds the gesture detector and intercepts touch events while action mode is active
     *
     * @param event Event
     * @return if should be intercepted or not
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Runs before children see each event, so the detector notices a long press even on a
        // child such as a link that consumes the touch. Returning the flag takes the gesture from
        // children only while action mode is active.
        mGestureDetector.onTouchEvent(event);
        return mIsActionModeActive;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the gesture so later events keep reaching the detector.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setMessageEntryContainerClickListener(OnMessageEntryContainerClickEvents listener) {
        mMessageEntryContainerListener = listener;
    }

    public void setIsActionModeActive(boolean isActionModeActive) {
        mIsActionModeActive = isActionModeActive;
    }
}
