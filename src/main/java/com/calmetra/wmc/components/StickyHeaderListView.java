package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;
import com.calmetra.wmc.utils.Utils;

/**
 * ListView that support showing a sticky view on top of the first item/header
 * 
 */
public class StickyHeaderListView extends ListView
{
	/**
	 * Last Y position user have scroll to
	 */
	private int mLastY; 
	
	/**
	 * Current Scroll State
	 */
	private int mScrollState;
	
	/**
	 * Last position of the first visible child
	 */
	private int mLastFirstVisibleChild;
	
	/**
	 * Defines that user is at top or not
	 */
	private boolean mIsOnTop;
	
	/**
	 * Sticky View that will appear on top of list view
	 */
	private ViewGroup mStickyView;
	
	/**
	 * Last Y Position of Sticky View
	 */
	private int mLastSearchViewYPosition;
	
	/**
	 * Indicate if sticky view should show on top of list view or not
	 */
	private boolean mShouldShowStickyView = true;
	
	/**
	 * Footer View
	 */
	private View mFooterView;
	
	/**
	 * Header View
	 */
	private View mHeaderView;
	
	/**
	 * Indicates that the next scroll event should be ignored
	 */
	private boolean mShouldIgnoreNextScroll;
	
	/**
	 * Indicates that all scroll events should be ignored until the list becomes idle
	 */
	private boolean mShouldIgnoreAllScrollUntilIdle;
	
	/**
	 * Indicates if sticky view should stay on top or not
	 */
	private boolean mStayOnTop;
	
	/**
	 * Indicates that the sticky view is fully visible
	 */
	private boolean mStickyViewFullyVisible;
	
	/**
	 * Performs an action when sticky view visibility changed
	 */
	private IAction mStickyViewVisibilityChangedAction;
	
	/**
	 * Indicates if we are animating scroll of list view or not
	 */
	private boolean mIsAnimatingScroll;
	
	/**
	 * Defines the position the list view should finish the scrolling animation
	 */
	private int mFinalScrollAnimationPosition;

	/**
	 * Public constructor
	 * 
	 * @param context
	 */
	public StickyHeaderListView(Context context)
	{
		super(context);
	}
	
	/**
	 * Public constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public StickyHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Prepares the sticky view
	 * 
	 * @param quickReturnView
	 */
	public void prepareStickyView(final ViewGroup quickReturnView)
	{
		mStickyView = quickReturnView;
		mStickyView.clearFocus();
		requestFocus();
		// Position 1 is the first row after the header, so the list starts with the header
		// scrolled out of view.
		setSelection(1);
		
		// wait for quick return layout to calculate its size then setup quick return view
		mStickyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Setup needs the sticky view's measured height, so it waits for a layout pass.
				setupStickyView();
				Utils.removeOnGlobalLayoutListener(mStickyView.getViewTreeObserver(), this);
			}
		});
	}
	
	/**
	 * Removes sticky view
	 */
	public void removeStickyView()
	{
		// mStickyView must be set and the visibility action registered before this is called.
		setSearchViewYPosition(-mStickyView.getHeight());
		mStickyViewFullyVisible = false;
		mStickyViewVisibilityChangedAction.performAction(mStickyView);
		
		if(mFooterView != null && mFooterView.getLayoutParams() != null)
		{
			mFooterView.getLayoutParams().height = 0;
			
			mFooterView.requestLayout();
		}
		
		if(mHeaderView != null && mHeaderView.getLayoutParams() != null)
		{
			mHeaderView.getLayoutParams().height = 0;
			
			mHeaderView.requestLayout();
		}
		
		// With the sticky view cleared, onScroll and setSearchViewYPosition do nothing.
		mStickyView = null;
	}

	/**
	 * Setup sticky view
	 */
	private void setupStickyView()
	{
		initOnScrollListener();
		setSearchViewYPosition(-mStickyView.getHeight());
		
		if(mHeaderView != null && mHeaderView.getLayoutParams() != null)
		{
			// The header row takes the sticky view's height so the sticky view covers it exactly
			// when the header reaches the top.
			mHeaderView.getLayoutParams().height = mStickyView.getHeight();
			mHeaderView.requestLayout();
		}
		
		setSelection(1);
		
		if(mFooterView != null && mFooterView.getLayoutParams() != null)
			mFooterView.getLayoutParams().height = getHeight();
		
		resizeFooter(false);
	}
	
	/**
	 * Sets the footer view
	 * 
	 * @param footerView
	 */
	public void setFooterView(View footerView)
	{
		mFooterView = footerView;
	}
	
	/**
	 * Sets the header view
	 * 
	 * @param headerView
	 */
	public void setHeaderView(View headerView)
	{
		mHeaderView = headerView;
	}
	
	/**
	 * Initializes OnScrollListener
	 */
	private void initOnScrollListener()
	{
		setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{	
				// set scroll state
				mScrollState = scrollState;
				
				switch(scrollState)
				{
					case OnScrollListener.SCROLL_STATE_IDLE:
					{
						// Whether the sticky view may show is recalculated only when scrolling
						// stops, from whether the list ended on top.
						if(mIsOnTop)
							mShouldShowStickyView = true;
						else
							mShouldShowStickyView = false;
						
						mShouldIgnoreAllScrollUntilIdle = false;
						
						break;
					}
					default:
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if(mStickyView != null)
				{
					View firstChild = getChildViewAt(firstVisibleItem);
					// When the first visible child cannot be found, its top is taken as 0.
					int y = (firstChild == null) ? 0 : firstChild.getTop();
					
					// check if y position changed
					if(y != mLastY || mLastFirstVisibleChild != firstVisibleItem)
					{
						handleScroll();

						mLastY = y;
						mLastFirstVisibleChild = firstVisibleItem;
						
						if(!mIsAnimatingScroll && !mShouldIgnoreNextScroll && !mShouldIgnoreAllScrollUntilIdle)
						{
							View headerView = getHeaderView();
	
							// The list counts as on top while position 0 is the first visible row
							// and the header's top is greater than minus its height.
							if(mLastFirstVisibleChild == 0 && (headerView != null && headerView.getTop() > -headerView.getHeight()))
							{
								mIsOnTop = true;
								
								// keep the header hidden while the sticky view should not be shown
								if(!mShouldShowStickyView && !mStickyViewFullyVisible && headerView.getTop() != -headerView.getHeight())
								{
									// Jump back past the header; the scroll event this causes is
									// skipped through the flag set next.
									setSelection(1);
	
									mShouldIgnoreNextScroll = true;
									
									if(mScrollState == OnScrollListener.SCROLL_STATE_FLING)
									{
										mShouldIgnoreAllScrollUntilIdle = true;
										
										// A zero-distance smooth scroll stops the running fling,
										// and further scroll events are ignored until the list
										// goes idle.
										smoothScrollBy(0, 0);
									}
								}
							}
							else if(mLastFirstVisibleChild > 1 || (mLastFirstVisibleChild != 0 && (firstChild != null && firstChild.getTop() < 0)))
							{
								mShouldShowStickyView = false;
								mIsOnTop = false;
							}
						}
						else
							mShouldIgnoreNextScroll = false;
					}
				}
			}
		});
	}
	
	/**
	 * Handles the scroll of list view
	 */
	private void handleScroll()
	{
		// check if we are animating list view's scroll
		if(!mIsAnimatingScroll)
		{
			// Show and hide animations position the sticky view themselves, so scroll events do
			// not move it while they run.
			View headerView = getHeaderView();
			
			// check if sticky view should stay on top
			if(mStayOnTop && mLastSearchViewYPosition == 0)
				setStickyViewFullyVisible();
			else if(headerView != null)
			{
				float headerViewY = ViewHelper.getY(headerView);
				
				// check if sticky view is fully visible
				if(headerViewY == 0)
					setStickyViewFullyVisible();
				else
					setStickyViewNotFullyVisible();
				
				// The sticky view follows the header's Y, so it slides down exactly as the header
				// scrolls into view.
				setSearchViewYPosition((int) headerViewY);
			}
			else
			{
				// With the header off screen, the sticky view is parked at minus its height, fully
				// hidden.
				setSearchViewYPosition(-mStickyView.getHeight());
				setStickyViewNotFullyVisible();
			}
		}
	}
	
	/**
	 * Sets sticky view fully visible
	 */
	private void setStickyViewFullyVisible()
	{
		// A change to fully visible is reported once, and only if showing is allowed or the user
		// is neither touching nor flinging the list.
		if(!mStickyViewFullyVisible && (mShouldShowStickyView || (mScrollState != OnScrollListener.SCROLL_STATE_FLING && mScrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)))
		{
			mStickyViewFullyVisible = true;
			
			if(mStickyViewVisibilityChangedAction != null)
				mStickyViewVisibilityChangedAction.performAction(mStickyView);
		}
	}
	
	/**
	 * Sets sticky view not fully visible
	 */
	private void setStickyViewNotFullyVisible()
	{
		if(mStickyViewFullyVisible)
		{
			mStickyViewFullyVisible = false;
			
			if(mStickyViewVisibilityChangedAction != null)
				mStickyViewVisibilityChangedAction.performAction(mStickyView);
		}
	}
	
	/**
	 * Resize footer
	 * 
	 * @param isSearching
	 * 				defines if user is searching
	 */
	public void resizeFooter(final boolean isSearching)
	{
		resizeFooter(isSearching, true);
	}
	
	/**
	 * Resize footer
	 * 
	 * @param isSearching
	 * 				defines if user is searching
	 * @param requireGlobalLayoutListener
	 */
	public void resizeFooter(final boolean isSearching, boolean requireGlobalLayoutListener)
	{
		if(mFooterView != null)
		{
			if(requireGlobalLayoutListener)
			{
				// wait for list view to calculate size then resize footer
				getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						handleResizeFooter(isSearching);
						Utils.removeOnGlobalLayoutListener(getViewTreeObserver(), this);
					}
				});
			}
			else
				handleResizeFooter(isSearching);
				
		}
	}
	
	/**
	 * Handles resizing footer
	 * 
	 * @param isSearching
	 * 				defines if user is searching
	 */
	private void handleResizeFooter(final boolean isSearching)
	{
		if(mFooterView != null && mFooterView.getLayoutParams() != null)
		{
			int desiredFooterHeight = 0;
			View headerView = getHeaderView();
			View footer = getFooterView();
			
			if(footer != null)
			{
				if(!mStayOnTop && !isSearching)
					desiredFooterHeight = getBottom() - footer.getTop() + (headerView != null ? headerView.getBottom() - getTop() : 0);
				else
					desiredFooterHeight = getBottom() - footer.getTop() - (headerView != null ? -headerView.getTop() : mStickyView.getHeight()); 
			}
			else
			{
				View lastChild = getLastChild();
				
				// With no header on screen, a footer is needed only if the last row ends above the
				// list bottom. With a header, it is needed only if the last row overflows by no
				// more than the header's visible height.
				if(lastChild != null && ((headerView != null ||lastChild.getBottom() < getBottom())
						&& (headerView == null ||lastChild.getBottom() - getBottom() <= headerView.getBottom() - getTop())))
				{
					if(!mStayOnTop && !isSearching)
						desiredFooterHeight = getBottom() - lastChild.getBottom() + (headerView != null ? headerView.getBottom() - getTop() : 0);
					else
						desiredFooterHeight = getBottom() - lastChild.getBottom();
				}
			}
				
			// check if should show footer view
			if(desiredFooterHeight > getDividerHeight() && !isSearching)
			{
				if(!mIsAnimatingScroll)
				{
					// setSelection fires a scroll event that must not change the on-top state.
					mShouldIgnoreNextScroll = true;
					
					setSelection(1);
				}
				else
					mFinalScrollAnimationPosition += desiredFooterHeight - mFooterView.getLayoutParams().height;
				
				mFooterView.getLayoutParams().height = desiredFooterHeight;
			}
			else 
			{
				mFooterView.getLayoutParams().height = 0;
				
			  	// check if header view is partially visible
			  	if(isHeaderPartiallyVisible() && (mStickyView == null || mStickyView.getVisibility() != VISIBLE))
			  		setSelection(1);
			}
			mFooterView.requestLayout();
		}
	}
	
	/**
	 * Returns header view
	 * 
	 * @return View
	 */
	private View getHeaderView()
	{
		View view = null;
		
		if(getHeaderViewsCount() != 0)
		{
			final int wantedPosition = 0;
			final int firstPosition = getFirstVisiblePosition();
			// Position 0 maps to a child only when it is the first visible position, so this
			// returns null once the header has scrolled off.
			final int wantedChild = wantedPosition - firstPosition;
	 
			// Say, first visible position is 8, you want position 10, wantedChild will now be 2
			// So that means your view is child #2 in the ViewGroup:
			if (wantedChild >= 0 && wantedChild < getChildCount()) 
				view = getChildAt(wantedChild);
		}
		
		return view;
	}
	
	/**
	 * Returns last child of list view (before footer view count)
	 * 
	 * @return View
	 */
	private View getLastChild()
	{
		// The adapter count includes header and footer rows, so this is the last regular row.
		final int wantedPosition = getAdapter().getCount() - 1 - getFooterViewsCount();
		final int firstPosition = getFirstVisiblePosition();
		final int wantedChild = wantedPosition - firstPosition;
 
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild >= 0 && wantedChild < getChildCount()) 
			return getChildAt(wantedChild);
		else
			return null;
	}
	
	/**
	 * Returns child view position by index
	 * 
	 * @param index
	 * 				index of child view
	 * @return View
	 */
	private View getChildViewAt(int index)
	{
		final int wantedPosition = index;
		final int firstPosition = getFirstVisiblePosition();
		final int wantedChild = wantedPosition - firstPosition;
 
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild >= 0 && wantedChild < getChildCount()) 
			return getChildAt(wantedChild);
		else
			return null;
	}
	
	/**
	 * Returns footer view
	 * 
	 * @return View
	 */
	private View getFooterView()
	{
		View view = null;
		
		if(getFooterViewsCount() != 0)
		{
			// The footer is taken to be the last adapter row.
			final int wantedPosition = getAdapter().getCount() - 1;
			final int firstPosition = getFirstVisiblePosition();
			final int wantedChild = wantedPosition - firstPosition;
	 
			// Say, first visible position is 8, you want position 10, wantedChild will now be 2
			// So that means your view is child #2 in the ViewGroup:
			if (wantedChild >= 0 && wantedChild < getChildCount()) 
				view = getChildAt(wantedChild);
		}
		
		return view;
	}
	
	/**
	 * Sets stay on top
	 * 
	 * @param stayOnTop
	 */
	public void setStickyViewStayOnTop(boolean stayOnTop)
	{
		mStayOnTop = stayOnTop;
	}
	
	/**
	 * Returns true if header is partially visible or false otherwise
	 * 
	 * @return boolean
	 */
	public boolean isHeaderPartiallyVisible()	
	{
		View header = getHeaderView();
		
		// A header whose top is exactly minus its height counts as hidden.
		if(header != null && header.getTop() > -header.getHeight())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if sticky view is fully visible or false otherwise
	 * 
	 * @return boolean
	 */
	public boolean isStickyViewFullyVisible()
	{
		return mStickyViewFullyVisible;
	}
	
	
	/**
	 * Set an action that should be performed when sticky view visibility changed
	 * 
	 * @param stickyViewVisibilityChangedAction
	 */
	public void setStickyViewVisibilityChangedAction(IAction stickyViewVisibilityChangedAction)
	{
		mStickyViewVisibilityChangedAction = stickyViewVisibilityChangedAction;
	}
	
	/**
	 * Show sticky view on top of list view (if it was hidden)
	 */
	public void showStickyView()
	{
		if(mStickyView != null && !mStickyViewFullyVisible)
		{
			View headerView = getHeaderView();
			int start = 0;
			int end = 0;
			
			mIsAnimatingScroll = true;
			
			TranslateAnimation translateAnimation;
			
			if(headerView != null)
			{
				// The list scrolls by the header's current Y. With the header at -80, the list
				// moves down 80 while the sticky view slides from -80 to 0.
				start = (int) ViewHelper.getY(headerView);
				translateAnimation = new TranslateAnimation(0, 0, ViewHelper.getY(headerView), end);
			}
			else
			{
				start = -mStickyView.getHeight();
				translateAnimation = new TranslateAnimation(0, 0, -mStickyView.getHeight(), end);
			}
			
			Animation animation = getAnimation();
			
			// check if list view is already animating scroll
			if(animation != null && animation instanceof ScrollAnimation)
				start = -((ScrollAnimation) animation).getAlreadyScrolled();
			
			ScrollAnimation scrollAnimation = new ScrollAnimation(start);
			scrollAnimation.setInterpolator(new LinearInterpolator());
			
			translateAnimation.setInterpolator(scrollAnimation.getInterpolator());
			translateAnimation.setDuration(300);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillAfter(true);
			scrollAnimation.setAnimationListener(new Animation.AnimationListener()
			{	
				@Override
				public void onAnimationStart(Animation animation)
				{
					mStickyView.setVisibility(VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					mIsAnimatingScroll = false;
					mLastSearchViewYPosition = 0;
				}
			});
			
			scrollAnimation.setDuration(300);
			
			startAnimation(scrollAnimation);
			mStickyView.startAnimation(translateAnimation);
			
			// State is set before the animation ends. handleScroll does nothing while
			// mIsAnimatingScroll is true, so it cannot overwrite these values meanwhile.
			mStickyViewFullyVisible = true;
			mLastSearchViewYPosition = end;
			
			// The visibility action must be registered before this is called.
			mStickyViewVisibilityChangedAction.performAction(mStickyView);
		}
	}
	
	/**
	 * Hide sticky view (if it was visible)
	 */
	public void hideStickyView()
	{
		// Skipped when the sticky view is already parked at minus its height.
		if(mStickyView != null && mLastSearchViewYPosition != -mStickyView.getHeight())
		{
			if(getHeaderView() != null)
				mShouldShowStickyView = true;
			
			mIsAnimatingScroll = true;
		
			Animation animation = getAnimation();
			int start = mLastSearchViewYPosition;
			int end = -mStickyView.getHeight();
			
			// The scroll distance is how much of the sticky view still shows. With a height of 100
			// and the view at -40, the list scrolls by 60.
			start += mStickyView.getHeight();
			
			// check if list view is already animating scroll
			if(animation != null && animation instanceof ScrollAnimation)
				start = -((ScrollAnimation) animation).getAlreadyScrolled();
			
			ScrollAnimation scrollAnimation = new ScrollAnimation(start);
			scrollAnimation.setDuration(300);
			scrollAnimation.setInterpolator(new LinearInterpolator());
			
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mLastSearchViewYPosition, end);
			translateAnimation.setDuration(300);
			translateAnimation.setInterpolator(scrollAnimation.getInterpolator());
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillAfter(true);
			scrollAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					mIsAnimatingScroll = false;
					// The setSelection below would otherwise be handled as a user scroll.
					mShouldIgnoreNextScroll = true;
					
					// The header is scrolled away again only when the footer is tall enough to
					// allow it.
					if(mFooterView != null && mFooterView.getLayoutParams() != null 
							&& mFooterView.getLayoutParams().height > getDividerHeight())
						setSelection(1);
					
					mStickyView.setVisibility(GONE);
					mLastSearchViewYPosition = -mStickyView.getHeight();
				}
			});
			
			startAnimation(scrollAnimation);
			mStickyView.startAnimation(translateAnimation);
			
			mStickyViewFullyVisible = false;
			mLastSearchViewYPosition = end;
			
			mStickyViewVisibilityChangedAction.performAction(mStickyView);
		}
	}
	
	/**
	 * Sets search view y position
	 * 
	 * @param y
	 */
	private void setSearchViewYPosition(final int y)
	{
		// Unchanged positions are skipped so repeated scroll events do not restart the animation.
		if(mStickyView != null && y != mLastSearchViewYPosition)
		{
			mLastSearchViewYPosition = y;
			
			// A zero-length TranslateAnimation with fill-after keeps the sticky view drawn at
			// offset y without changing its layout.
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, y, y);
			translateAnimation.setDuration(0);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillAfter(true);
			
			// Visibility is applied on a later pass. The view becomes GONE only when y equals
			// minus its height, that is, fully hidden.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					if(mStickyView != null)
					{
						if(y == -mStickyView.getHeight())
							mStickyView.setVisibility(GONE);
						else
							mStickyView.setVisibility(VISIBLE);
					}
				}
			});
			
			mStickyView.startAnimation(translateAnimation);
		}
	}
	
	/**
	 * Animation that scrolls the list view by a given amount over its duration
	 */
	class ScrollAnimation extends Animation
	{
		float lastInterpolatedTime;
		int alreadyScrolled;
		
		public ScrollAnimation(int finalScrollPosition) 
		{
			// The target lives in the enclosing list's field, not in this instance, so
			// handleResizeFooter can move it while the animation runs. A new ScrollAnimation also
			// replaces the target of any animation already running.
			mFinalScrollAnimationPosition = finalScrollPosition;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			// Each frame scrolls by the share of the target covered since the previous frame. With
			// a target of 120 and frames at 0.25 and 0.5, each of those frames scrolls 30.
			float scrollTo = mFinalScrollAnimationPosition * (interpolatedTime - lastInterpolatedTime);
			
			// The last frame scrolls whatever remains, so dropping fractions to int on each frame
			// does not leave the list short of the target.
			if(interpolatedTime == 1 && (alreadyScrolled + scrollTo) != mFinalScrollAnimationPosition)
				scrollTo = mFinalScrollAnimationPosition - alreadyScrolled;
			
			smoothScrollBy((int) scrollTo, 0);
			
			alreadyScrolled += scrollTo;
			lastInterpolatedTime = interpolatedTime;
		}
		
		public int getAlreadyScrolled()
		{
			return alreadyScrolled;
		}
	}
}
