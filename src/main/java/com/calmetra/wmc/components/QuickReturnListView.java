/*
 * Slides a header view out of sight while the list scrolls down and back in when it scrolls up,
 * and keeps a floating section label in step with the header and the rows at the top.
 * prepareQuickReturn must be given the header first, and its animators are built only after the
 * header's next layout; until then the scroll listener leaves the header alone. setSeparatorLayout
 * must run before that layout for the label to slide with the header. Each onScrolled call
 * compares the first visible adapter position and its top offset with the values saved on the
 * previous call. The animator listeners move mState through HIDING, OFF_SCREEN, APPEARING and
 * ON_SCREEN, and updateSeparators reads that state to pick which row's separator the floating
 * label copies.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.calmetra.wmc.R;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Recyclerview with view that will hide and show on list scroll
 */
public class QuickReturnListView extends RecyclerView {
	private ViewGroup mQuickReturnView;
	/**
	 * Floating label; it stays null until setSeparatorLayout runs, and every separator step is
	 * skipped while it is null.
	 */
	private TextView mSeparator;

	private ObjectAnimator mQuickReturnBarShowAnimator;
	private ObjectAnimator mQuickReturnBarHideAnimator;
	private ObjectAnimator mSeparatorOnQuickReturnShowAnimator;
	private ObjectAnimator mSeparatorOnQuickReturnHideAnimator;

	/**
	 * Largest rise in pixels of the same first row between two scroll callbacks that still starts
	 * the show animation; for example, a move from -150 to -100 (a rise of 50) shows the header,
	 * while a jump of 250 does not.
	 */
	private final int Y_INCREASE_THRESHOLD = 200;
	private static final int ON_SCREEN = 0;
	private static final int OFF_SCREEN = 1;
	private static final int APPEARING = 2;
	private static final int HIDING = 3;

	/**
	 * Adapter position of the first child at the previous callback; a value of -1 blocks both the
	 * show check and the hide check.
	 */
	private int mLastFirstChild;
	/**
	 * Top of the first child minus the top padding, saved on the previous callback.
	 */
	private int mLastY;
	private int mState = ON_SCREEN;

	private int mChildSeparatorViewId;

	public QuickReturnListView(Context context) {
		this(context, null);
	}

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOnScrollListener();
	}

	/**
	 * @param view
	 *            The header that is supposed to animate along the scroll. Please note.
	 *            This will only work if you have a fixed header size
	 */
	public void prepareQuickReturn(ViewGroup view) {
		mQuickReturnView = view;

		// Records a baseline so that the first onScrolled compares against where the list is now,
		// not against zero.
		mLastFirstChild = getChildAdapterPosition(getChildAt(0));

		final View c = getChildAt(0);
		mLastY = c != null ? c.getTop() - getPaddingTop() : 0;

		// The header's height is 0 until it is laid out, and the hide animators move it by minus
		// that height, so they are built only after layout.
		mQuickReturnView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the animators are built once for each
				// prepareQuickReturn call.
				AppUtils.removeOnGlobalLayoutListener(mQuickReturnView.getViewTreeObserver(), this);
				initAnimations();
			}
		});
	}

	private void initAnimations() {
		// The quick return animation
		mQuickReturnBarShowAnimator = ObjectAnimator.ofFloat(mQuickReturnView, "translationY", 0f);
		mQuickReturnBarShowAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mState = APPEARING;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mState = ON_SCREEN;

				if (mSeparator != null) {
					updateSeparators();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled show puts the state back to OFF_SCREEN, so the next upward scroll or
				// the next stop can start it again.
				mState = OFF_SCREEN;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		// Moves the header up by its full height, for example to -56 for a 56 px header, which
		// puts it fully above its own top edge.
		mQuickReturnBarHideAnimator = ObjectAnimator.ofFloat(mQuickReturnView, "translationY", -mQuickReturnView.getHeight());
		mQuickReturnBarHideAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mState = HIDING;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mState = OFF_SCREEN;

				if (mSeparator != null) {
					updateSeparators();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mState = ON_SCREEN;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		// The label animators exist only if setSeparatorLayout ran before this; without them the
		// label keeps its position and only its text and visibility change.
		if (mSeparator != null) {
			mSeparatorOnQuickReturnShowAnimator = ObjectAnimator.ofFloat(mSeparator, "translationY", 0f);
			mSeparatorOnQuickReturnHideAnimator = ObjectAnimator.ofFloat(mSeparator, "translationY", -mQuickReturnView.getHeight());

			// Recomputes the label every frame, because updateSeparators reads the current
			// animated value while the header moves.
			mQuickReturnBarShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					updateSeparators();
				}
			});

			mQuickReturnBarHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					updateSeparators();
				}
			});
		}
	}

	/**
	 * Helper method to handle all the state changes. It decides when to hide and show the quickReturnView.
	 */
	private void initOnScrollListener() {
		addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Background work is paused during any drag or fling and resumed at idle.
				if (newState != RecyclerView.SCROLL_STATE_IDLE) {
					// Pause background work while the list is scrolling
					ContactManager.getInstanceInternal().setPauseWork(true);
				} else {
					ContactManager.getInstanceInternal().setPauseWork(false);
				}

				if (mQuickReturnBarShowAnimator != null && !quickReturnBarIsReturning() && mState == OFF_SCREEN && newState == RecyclerView.SCROLL_STATE_IDLE) {
					// When scrolling stops with the header hidden, it returns only if the first
					// child holds the placeholder view; otherwise it stays hidden.
					if (getChildAt(0) == null || getChildAt(0).findViewById(R.id.placeholder) == null) {
						return;
					}

					mQuickReturnBarShowAnimator.start();
					if (mSeparatorOnQuickReturnShowAnimator != null) {
						mSeparatorOnQuickReturnShowAnimator.start();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int firstChild = 0;
				int y = 0;

				final View c = getChildAt(firstChild);
				int firstVisibleItem = getChildAdapterPosition(c);
				if (c != null) {
					// Get child's position
					y = c.getTop() - getPaddingTop();
				}

				switch (mState) {
					case OFF_SCREEN:
						if (mQuickReturnBarShowAnimator != null) {
							// Start showing when scrolling up
							if (!quickReturnBarIsReturning() && mLastFirstChild != -1 && (
								(firstVisibleItem == mLastFirstChild && y > mLastY && y - mLastY < Y_INCREASE_THRESHOLD) ||
									firstVisibleItem < mLastFirstChild)) {
								// Show
								mQuickReturnBarShowAnimator.start();
								if (mSeparatorOnQuickReturnShowAnimator != null) {
									mSeparatorOnQuickReturnShowAnimator.start();
								}
							}
						}
						break;
					case ON_SCREEN:
						if (mQuickReturnBarHideAnimator != null) {
							// Start hiding when scrolling down
							if (!quickReturnBarIsGoingAway() && mLastFirstChild != -1 && (
								(firstVisibleItem == mLastFirstChild && y < mLastY && y > getPaddingTop()) ||
									firstVisibleItem > mLastFirstChild)) {
								// Hide
								mQuickReturnBarHideAnimator.start();
								if (mSeparatorOnQuickReturnHideAnimator != null) {
									mSeparatorOnQuickReturnHideAnimator.start();
								}
							}
						}
						break;

					default:
						break;
				}

				if (mSeparator != null) {
					// Hide the header for the first item
					if (c != null && firstVisibleItem == 0 && y >= 0) {
						mSeparator.setVisibility(View.GONE);
					}

					updateSeparators();
				}

				// Saved for the next callback's comparison.
				mLastFirstChild = firstVisibleItem;
				mLastY = y;
			}
		});
	}

	/**
	 * Keeps the floating label in line with the rows: the first row under the header (or under the
	 * list top) decides its text and visibility, and every row below it hides its own separator
	 * unless it is a section's first row that is still below the header's edge.
	 */
	public void updateSeparators() {
		if (mSeparator != null) {
			int firstVisibleChild = 0;
			int quickReturnHeight = 0;
			if (mQuickReturnView != null) {
				// While the quick return bar takes space, start from the second child
				switch (mState) {
					case ON_SCREEN:
						quickReturnHeight = mQuickReturnView.getHeight();
						firstVisibleChild = 1;
						break;
					case APPEARING:
						// The header's height plus the label's current shift: for a 56 px header
						// with the label at -20 this gives 36.
						quickReturnHeight = (int) (mQuickReturnView.getHeight() + (Float) mSeparatorOnQuickReturnShowAnimator.getAnimatedValue());
						firstVisibleChild = 1;
						break;
					case HIDING:
						quickReturnHeight = (int) (mQuickReturnView.getHeight() + (Float) mSeparatorOnQuickReturnHideAnimator.getAnimatedValue());
						firstVisibleChild = 1;
						break;
					default:
						break;
				}
			}

			// While the header takes space, child 1 is read instead of child 0, since child 0 sits
			// under the header.
			View firstVisibleChildView = getChildAt(firstVisibleChild);
			if (firstVisibleChildView != null) {
				int top = firstVisibleChildView.getTop();

				TextView separator = (TextView) firstVisibleChildView.findViewById(mChildSeparatorViewId);
				if (separator != null) {
					// Each row separator must carry Boolean tags under these three keys; a missing
					// tag fails on unboxing.
					if (!((boolean) separator.getTag(R.id.tag_key_contact_separator_enabled))) {
						separator.setVisibility(View.GONE);
						mSeparator.setVisibility(View.GONE);
					} else {
						mSeparator.setText(separator.getText());
						// The row's top has slid up to or under the header's edge, so the floating
						// label takes its place unless this is the last separator.
						if (top <= quickReturnHeight) {
							if ((boolean) separator.getTag(R.id.tag_key_contact_separator_last)) {
								// It is the last separator; don't show the floating one
								separator.setVisibility(View.VISIBLE);
								mSeparator.setVisibility(View.GONE);
							} else {
								// Separator is not the last one in the list; show the floating one
								separator.setVisibility(View.INVISIBLE);
								mSeparator.setVisibility(View.VISIBLE);
							}
						} else {
							if ((boolean) separator.getTag(R.id.tag_key_contact_separator_first)) {
								separator.setVisibility(View.VISIBLE);
								mSeparator.setVisibility(View.GONE);
							} else {
								separator.setVisibility(View.INVISIBLE);
								mSeparator.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					mSeparator.setVisibility(View.GONE);
				}
			} else {
				mSeparator.setVisibility(View.GONE);
			}

			// The remaining rows never show the floating label; their own separator shows only
			// when it starts a section and sits fully below the header.
			for (int i = firstVisibleChild + 1; i < getChildCount(); i++) {
				View childView = getChildAt(i);
				if (childView != null) {
					int top = childView.getTop();
					TextView separator = (TextView) childView.findViewById(mChildSeparatorViewId);
					if (separator != null) {
						if (!((boolean) separator.getTag(R.id.tag_key_contact_separator_enabled))) {
							separator.setVisibility(View.GONE);
						} else {
							if ((boolean) separator.getTag(R.id.tag_key_contact_separator_first)) {
								if (top >= quickReturnHeight) {
									separator.setVisibility(View.VISIBLE);
								} else {
									separator.setVisibility(View.INVISIBLE);
								}
							} else {
								separator.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		}
	}

	private boolean quickReturnBarIsReturning() {
		// True from start() until the animation ends, including any start delay.
		return mQuickReturnBarShowAnimator.isRunning() || mQuickReturnBarShowAnimator.isStarted();
	}

	private boolean quickReturnBarIsGoingAway() {
		return mQuickReturnBarHideAnimator.isRunning() || mQuickReturnBarHideAnimator.isStarted();
	}

	public boolean hasQuickReturnView() {
		return mQuickReturnView != null;
	}

	/**
	 * The label and the child id are used by updateSeparators to find each row's separator.
	 */
	public void setSeparatorLayout(TextView separator, int childSeparatorViewId, boolean visible) {
		mSeparator = separator;
		if (!visible) {
			// A hidden label starts shifted up by the bar height, so it is out of sight until the
			// show animator brings it to 0.
			mSeparator.setTranslationY(-getResources().getDimension(R.dimen.quick_return_bar_height));
		}
		mChildSeparatorViewId = childSeparatorViewId;
	}
}
