package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ListView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Custom ListView to define some behavior over default ListView of Android
 *
 */
public class CustomListView extends ListView {

	/**
	 * This constant provides the size of the detection area in dp.
	 */
	private static final int SIZE_DETECTION = 10;

	/**
	 * Interface used to different layout handle intercept touch events
	 */
	public interface OnInterceptTouchListener {
		void onMoveView(MotionEvent event);

		void onDragReleased(MotionEvent event, float velocity);
	}

	/**
	 * Listener that will be used to detect events for every layout
	 */
	private OnInterceptTouchListener mInterceptTouchListener;
	/**
	 * This variable will provide the last velocity when drag is released
	 */
	private float mXVelocity;
	/**
	 * This variable will have the information about the velocity in each movement event
	 */
	private VelocityTracker mVelocityTracker = null;
	/**
	 * This variable is used to understand if the view is being dragged or not
	 */
	private boolean isDragging = false;
	/**
	 * Detect the drag of the right side of the view
	 */
	private boolean mIsRightDetection = false;
	/**
	 * Detect the drag of the left side of the view
	 */
	private boolean mIsLeftDetection = false;

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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
	 * Interception engages only when a listener is set and at least one edge is enabled; otherwise
	 * ListView handles the event as usual. Returning true once a drag starts sends the rest of the
	 * gesture to onTouchEvent instead of the list rows.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		if (mInterceptTouchListener != null && (mIsLeftDetection || mIsRightDetection)) {
			// Cleared before the checks below so an UP or CANCEL never keeps the gesture
			// intercepted; the next drag needs a fresh DOWN inside the edge zone.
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
				// If super throws, the exception is only logged and result stays false, so the
				// event is not intercepted.
				try {
					result = super.onInterceptTouchEvent(event);
				} catch (Exception e) {
					Logger.warn("CustomListView", "super.onInterceptTouchEvent exception: " + e.getMessage());
				}
			}
		} else {
			mXVelocity = 0;
			try {
				result = super.onInterceptTouchEvent(event);
			} catch (Exception e) {
				Logger.warn("CustomListView", "super.onInterceptTouchEvent exception: " + e.getMessage());
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (mInterceptTouchListener != null && (mIsLeftDetection || mIsRightDetection)) {
			// Runs before the release check: UP or CANCEL recycles the tracker, but mXVelocity
			// keeps the last MOVE's value, which is what onDragReleased receives.
			processVelocity(event);
			// After a release isDragging is false, so the same UP or CANCEL also reaches the last
			// branch: super gets it and mXVelocity is reset to 0 after the listener has read it.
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
		// Either edge is detected when both sides are enabled. If 10dp converts to 30px on a
		// 1080px-wide view, x above 1050 or below 30 counts.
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
				// 1000 gives pixels per second; computed on every MOVE so a value is ready when
				// the gesture ends.
				mVelocityTracker.computeCurrentVelocity(1000);
				mXVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerActionId);
				break;
			}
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
