package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.RelativeLayout;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Custom RelativeLayout to define some behavior over default RelativeLayout of Android
 *
 */
public class CustomRelativeLayout extends RelativeLayout {
    /**
     * This constant provides the size of the detection area in dp.
     */
    private static final int SIZE_DETECTION = 10;

    private OnMeasureListener mListener;
    private OnInterceptTouchListener mInterceptTouchListener;

    private int mWidth;
    private int mHeight;

    private float mXVelocity;

    private VelocityTracker mVelocityTracker = null;

    private int mMaxWidth = -1;
    private int mMaxHeight = -1;

    private boolean isDragging = false;
    private boolean mIsRightDetection = false;
    private boolean mIsLeftDetection = false;
    private boolean checkTouchedPosition = false;

    public CustomRelativeLayout(Context context) {
        this(context, null);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The shorter constructors chain here, so maxHeight and maxWidth are always read; -1 means
        // no limit. getDimension yields pixels and the cast truncates them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRelativeLayout);
        mMaxHeight = (int) a.getDimension(R.styleable.CustomRelativeLayout_android_maxHeight, -1);
        mMaxWidth = (int) a.getDimension(R.styleable.CustomRelativeLayout_android_maxWidth, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only ever shrinks the spec: AT_MOST 800 with a max of 500 becomes AT_MOST 500, EXACTLY
        // 300 stays EXACTLY 300, and UNSPECIFIED becomes AT_MOST 500 so content may still be
        // smaller than the max.
        if (mMaxHeight != -1) {
            // Get the height measured by the system.
            int restrictedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            switch (heightMode) {
                case MeasureSpec.AT_MOST: // constrain height to smaller value
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(
                            restrictedHeight, mMaxHeight), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED: // constrain height to max value
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY: // constrain height to smaller value
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(
                            restrictedHeight, mMaxHeight), MeasureSpec.EXACTLY);
                    break;
            }
        }
        // Same clamping rule as the height, applied to the width.
        if (mMaxWidth != -1) {
            int restrictedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            switch (widthMode) {
                case MeasureSpec.AT_MOST: // constrain width to smaller value
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(
                            restrictedWidth, mMaxWidth), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED: // constrain width to max value
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY: // constrain width to smaller value
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(
                            restrictedWidth, mMaxWidth), MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Called after super.onMeasure but before mWidth and mHeight are updated, so the last two
        // arguments are the sizes from the previous pass (0 on the first). All sizes are those of
        // the clamped specs, not the measured size.
        if (mListener != null)
            mListener.onLayoutMeasure(MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec), mWidth, mHeight);

        // These hold spec sizes, not getMeasuredWidth or getMeasuredHeight.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reports the last spec sizes from onMeasure as the new size, not w and h; oldw and oldh
        // come from the framework.
        if (mListener != null)
            mListener.onLayoutSizeChanged(mWidth, mHeight, oldw, oldh);
    }

    /**
     * Interface used to different layout handle measure changes
     */
    public interface OnMeasureListener {
        void onLayoutMeasure(int width, int height, int oldWidth, int oldHeight);

        void onLayoutSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    /**
     * Interface used to different layout handle intercept touch events
     */
    public interface OnInterceptTouchListener {
        void onMoveView(MotionEvent event);

        void onDragReleased(MotionEvent event, float velocity);
    }

    /**
     * Set the listener to process measure layout event.<br>
     * It will be called when the layout it's being measure
     *
     * @param listener <code>OnMeasureListener</code> to notify the observer to be called on measure
     */
    public void setOnMeasureListener(OnMeasureListener listener) {
        mListener = listener;
    }

    /**
     * Set the listener to process move view event.<br>
     * It will be used when the view it's being swipe
     *
     * @param listener <code>OnInterceptTouchListener</code> to notify the observer to be called on intercept
     *                 event
     */
    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        mInterceptTouchListener = listener;
    }

    /**
     * Method to set the right drag detection
     *
     * @param status <code>boolean</code> to active or deactivate the right detection
     */
    public void setRightDetection(boolean status) {
        mIsRightDetection = status;
    }

    /**
     * Method to set the left drag detection
     *
     * @param status <code>boolean</code> to active or deactivate the left detection
     */
    public void setLeftDetection(boolean status) {
        mIsLeftDetection = status;
    }

    /**
     * Method to set the touched position check
     *
     * @param status <code>boolean</code> to active or deactivate the touched position check
     */
    public void setCheckTouchedPosition(boolean status) {
        checkTouchedPosition = status;
    }

    /**
     * Method to get the right drag detect
     *
     * @return <code>boolean</code> that contains the right drag detect status
     */
    public boolean isRightDetection() {
        return mIsRightDetection;
    }

    /**
     * Method to get the left drag detect
     *
     * @return <code>boolean</code> that contains the left drag detect status
     */
    public boolean isLeftDetection() {
        return mIsLeftDetection;
    }

    /**
     * Method to get the touched position check
     *
     * @return <code>boolean</code> that contains the touched position check status
     */
    public boolean isCheckTouchedPosition() {
        return checkTouchedPosition;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        // When enabled, every intercepted event goes to the listener and false is returned,
        // bypassing the edge logic and super. The intercept listener must already be set, as it is
        // dereferenced without a check.
        if (checkTouchedPosition) {
            mInterceptTouchListener.onMoveView(event);
        } else if (mInterceptTouchListener != null && (mIsLeftDetection || mIsRightDetection)) {
            // Cleared first so a finished gesture is never intercepted; a new drag needs a fresh
            // DOWN in the edge zone.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                isDragging = false;
            }

            if (isDragging) {
                result = true;
                mInterceptTouchListener.onMoveView(event);
            } else if (isEdgeDetected(event) && event.getAction() == MotionEvent.ACTION_DOWN) {
                isDragging = true;
                result = true;
                mInterceptTouchListener.onMoveView(event);
            } else {
                isDragging = false;
                mXVelocity = 0;
                // Unlike CustomListView, exceptions from super are not caught here.
                result = super.onInterceptTouchEvent(event);
            }
        } else {
            mXVelocity = 0;
            result = super.onInterceptTouchEvent(event);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (mInterceptTouchListener != null && (mIsLeftDetection || mIsRightDetection)) {
            // Before the release check: UP or CANCEL recycles the tracker, but mXVelocity still
            // holds the last MOVE's value for onDragReleased.
            processVelocity(event);
            // The releasing UP or CANCEL then falls through to the last branch, so super also
            // receives it and mXVelocity is reset after being reported.
            if (isDragging && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                isDragging = false;
                mInterceptTouchListener.onMoveView(event);
                mInterceptTouchListener.onDragReleased(event, mXVelocity);
            }

            if (isDragging) {
                mInterceptTouchListener.onMoveView(event);
            } else if (isEdgeDetected(event) && event.getAction() == MotionEvent.ACTION_DOWN) {
                isDragging = true;
                mInterceptTouchListener.onMoveView(event);
            } else {
                isDragging = false;
                mXVelocity = 0;
                result = super.onTouchEvent(event);
            }
        } else {
            mXVelocity = 0;
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Method to check if the drag is inside the detecting area
     *
     * @param event <code>MotionEvent</code> that contains the action information
     * @return <code>boolean</code> with the detection information
     */
    private boolean isEdgeDetected(final MotionEvent event) {
        boolean result = false;
        // Either edge is detected when both are enabled. With 10dp at 30px on a 1080px view, the
        // right zone is x above 1050 and the left zone x below 30.
        if (mIsRightDetection) {
            result = event.getX() > getWidth() - AppUtils.convertDpToPixel(getContext(), SIZE_DETECTION);
        }
        if (!result && mIsLeftDetection) {
            result = event.getX() < AppUtils.convertDpToPixel(getContext(), SIZE_DETECTION);
        }
        return result;
    }

    /**
     * Method to process the event action to set the velocity when drag is released
     *
     * @param event <code>MotionEvent</code> to perform te correct operation
     */
    private void processVelocity(final MotionEvent event) {
        // getActionIndex gives the pointer index of this action; its pointer id is what reads that
        // pointer's velocity below.
        final int action = event.getActionIndex();
        final int eventActionMasked = event.getActionMasked();
        final int pointerActionId = event.getPointerId(action);
        switch (eventActionMasked) {
            case MotionEvent.ACTION_DOWN: {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                }
                mVelocityTracker.addMovement(event);
                // 1000 gives velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                mXVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerActionId);
                break;
            }
            // The tracker is released at gesture end; the next DOWN or MOVE obtains a new one.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = null;
                break;
            default: {
                break;
            }
        }
    }
}
