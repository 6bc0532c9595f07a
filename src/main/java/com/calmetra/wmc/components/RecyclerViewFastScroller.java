/*
 * Fast-scroll overlay for a RecyclerView, made of a draggable handle image and a text bubble
 * inflated from a layout. Dragging the handle maps the touch height to an adapter position,
 * scrolls the list there, and asks an adapter implementing IRecyclerViewFastScroller for the
 * bubble text. Scrolling the list any other way moves the handle in proportion. The handle slides
 * in when shown and is hidden by a delayed runnable after two seconds without activity, and that
 * also removes the bubble. setRecyclerView must be called to attach the scroll listener and choose
 * the CONTACTS or GALLERY placement. mHeight, the padded usable height, is shared by positioning
 * and scrolling and is refreshed on every size change.
 */
package com.calmetra.wmc.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetra.wmc.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Scroller that can be attached to RecyclerViews that can have bubble icon with text displayed when
 * scrolling.
 */

public class RecyclerViewFastScroller extends LinearLayout {

    private ImageView mHandle;
    private TextView mBubbleTextView;

    private RecyclerView mRecyclerView;
    /**
     * Last bubble fade that was started, kept so that a new show or hide can cancel it first.
     */
    private Animator mBubbleAnimator;

    private final ScrollListener mScrollListener = new ScrollListener();

    /**
     * Usable height in pixels: the view height minus top and bottom padding. The handle and bubble
     * are clamped against it, and drag offsets are divided by it.
     */
    private int mHeight;

    /**
     * CONTACTS or GALLERY; chooses the bubble placement in setPosition and the margins in
     * setRecyclerView. Any other value leaves the bubble's position untouched.
     */
    private int mListStyle;

    public static final int CONTACTS = 0;
    public static final int GALLERY = 1;

    @IntDef({CONTACTS, GALLERY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ListStyle {
    }

    /**
     * Posted with HANDLE_HIDE_DELAY and removed whenever the handle is touched or shown again, so
     * the handle hides only after 2000 ms with no activity.
     */
    private final Runnable mHandleHider = new Runnable() {
        @Override
        public void run() {
            hideHandle();
        }
    };

    private static final int HANDLE_HIDE_DELAY = 2000;
    /**
     * Length in ms of both the handle's slide and its fade, in and out.
     */
    private static final int HANDLE_ANIMATION_DURATION = 100;

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Handle and bubble sit side by side. Unclipped children may draw outside this view, for
        // example the GALLERY handle pushed out by a negative margin.
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        LayoutInflater.from(context).inflate(R.layout.recyclerview_fastscroller, this);
        mBubbleTextView = (TextView) findViewById(R.id.tv_fastscroller_bubble);
        mHandle = (ImageView) findViewById(R.id.iv_fastscroller_handle);

        // Set Handle drag listener
        mHandle.setOnTouchListener(new OnTouchListener() {

            float downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean consumed = false;

                // Touches on a hidden handle return false and are not consumed, so it cannot be
                // dragged while invisible.
                if (mHandle.getVisibility() == VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downY = event.getY();
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent
                            .ACTION_MOVE) {
                        mHandle.setSelected(true);
                        showHandle();
                        // showHandle restarts the hide timer when the handle is already visible;
                        // removing it again here keeps the handle from hiding in the middle of a
                        // drag.
                        removeCallbacks(mHandleHider);
                        // event.getY is relative to the handle, and adding the handle's own Y
                        // gives this layout's coordinates. The list is scrolled before the handle
                        // moves, so setRecyclerViewPosition reads the handle's Y from the previous
                        // event.
                        setRecyclerViewPosition(view.getY() + event.getY());
                        setPosition(view.getY() + event.getY());
                        consumed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent
                            .ACTION_CANCEL) {
                        mHandle.setSelected(false);
                        // On release the bubble fades out at once, but the handle stays for
                        // HANDLE_HIDE_DELAY.
                        postDelayed(mHandleHider, HANDLE_HIDE_DELAY);
                        hideBubble();
                        consumed = true;
                    }
                }
                return consumed;
            }
        });

        mBubbleTextView.setOnTouchListener(null);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FastScroller);

        // Each drawable is applied only when it is given as a resource id; a missing attribute
        // yields 0 and keeps the layout's default.
        if (typedArray.getResourceId(R.styleable.FastScroller_handleDrawable, 0) != 0) {
            mHandle.setImageResource(typedArray.getResourceId(R.styleable.FastScroller_handleDrawable, 0));
        }

        if (typedArray.getResourceId(R.styleable.FastScroller_bubbleDrawable, 0) != 0) {
            mBubbleTextView.setBackgroundResource(typedArray.getResourceId(R.styleable.FastScroller_bubbleDrawable, 0));
        }

        if (typedArray.getResourceId(R.styleable.FastScroller_bubbleTextSize, 0) != 0) {
            // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            mBubbleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimension(R.styleable
                    .FastScroller_bubbleTextSize, 0));
        }

        TypedArray fontArray = context.obtainStyledAttributes(attrs, R.styleable.com_calmetra_wmc_components_FontTextView);
        // The bubble's font goes through FontUtils only when the textTypeface attribute is
        // present.
        if (fontArray.hasValue(R.styleable.com_calmetra_wmc_components_FontTextView_textTypeface)) {
            FontUtils.setCustomFont(mBubbleTextView, context, attrs, R.styleable
                    .com_calmetra_wmc_components_FontTextView, R.styleable
                    .com_calmetra_wmc_components_FontTextView_textTypeface);
        }
        fontArray.recycle();

        typedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // setRecyclerView can run before layout, when the height is still 0, so mHeight is
        // recomputed here once the real size is known.
        mHeight = height - getPaddingTop() - getPaddingBottom();
    }

    //==============================================================================================
    // ANIMATIONS
    //==============================================================================================

    private void showHandle() {
        // When the handle is already showing, only the hide timer is restarted. Otherwise it
        // slides in from its own measured width to 0 while fading from 0 to 1.
        if (mHandle.getVisibility() == VISIBLE) {
            removeCallbacks(mHandleHider);
            postDelayed(mHandleHider, HANDLE_HIDE_DELAY);
        } else {
            AnimatorSet set = new AnimatorSet();

            mHandle.setVisibility(VISIBLE);

            // Handle translation animator
            ObjectAnimator handleAnimationXCoord = ObjectAnimator.ofFloat(mHandle, TRANSLATION_X, mHandle.getMeasuredWidth(), 0);

            handleAnimationXCoord.setDuration(HANDLE_ANIMATION_DURATION);

            // Handle alpha animator
            ObjectAnimator handleAnimationAlpha = ObjectAnimator.ofFloat(mHandle, ALPHA, 0, 1);
            handleAnimationAlpha.setDuration(HANDLE_ANIMATION_DURATION);

            set.playTogether(handleAnimationXCoord, handleAnimationAlpha);

            set.start();

            postDelayed(mHandleHider, HANDLE_HIDE_DELAY);
        }
    }

    private void hideHandle() {
        // Sets the pivot points to the bottom right
        mHandle.setPivotX(mHandle.getWidth());
        mHandle.setPivotY(mHandle.getHeight());

        // Handle translation animator
        ObjectAnimator handleAnimationXCoord = ObjectAnimator.ofFloat(mHandle, TRANSLATION_X, 0, mHandle.getMeasuredWidth());
        handleAnimationXCoord.setDuration(HANDLE_ANIMATION_DURATION);

        // Handle alpha animator
        ObjectAnimator handleAnimationAlpha = ObjectAnimator.ofFloat(mHandle, ALPHA, 1, 0);
        handleAnimationAlpha.setDuration(HANDLE_ANIMATION_DURATION);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(handleAnimationXCoord, handleAnimationAlpha);

        // Hide the handle and the bubble after the animation finishes
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE keeps the handle's layout space, so the bubble beside it does not
                // shift; the bubble goes GONE with it.
                mHandle.setVisibility(INVISIBLE);
                mBubbleTextView.setVisibility(GONE);
            }
        });

        set.start();
    }

    private void showBubble() {
        // Animate fade in if bubble isn't visible
        // Otherwise we can keep it visible and change position and text
        if (mBubbleTextView.getVisibility() != VISIBLE) {
            // Cancel any previous running animations
            if (mBubbleAnimator != null) {
                // Cancelling first runs any end listener of the earlier animator before VISIBLE is
                // set, so a pending GONE cannot land after it.
                mBubbleAnimator.cancel();
            }

            mBubbleTextView.setVisibility(VISIBLE);

            // Show animation
            ObjectAnimator bubbleAnimator = ObjectAnimator.ofFloat(mBubbleTextView, ALPHA, 1f).setDuration(200);
            mBubbleAnimator = bubbleAnimator;
            bubbleAnimator.start();
        }
    }

    private void hideBubble() {
        // Cancel any previous running animations
        if (mBubbleAnimator != null) {
            // Stops any fade-in still running so it cannot finish after this fade-out and leave
            // the bubble showing.
            mBubbleAnimator.cancel();
        }

        // Hide with fade out animation
        ObjectAnimator bubbleAnimator = ObjectAnimator.ofFloat(mBubbleTextView, ALPHA, 0f)
                .setDuration(200);

        bubbleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mBubbleTextView.setVisibility(GONE);
            }
        });

        mBubbleAnimator = bubbleAnimator;
        bubbleAnimator.start();
    }

    private void setPosition(float y) {
        // y is the wanted centre of the handle in this layout's coordinates. With mHeight 1000,
        // handle height 100 and y 980, correctedY is 930, clamped to 900.
        int correctedY = (int) y - mHandle.getHeight() / 2;

        mHandle.setY(getValueInRange(0, mHeight - mHandle.getHeight(), correctedY));
        if (mBubbleTextView.getVisibility() == View.VISIBLE) {
            if (mListStyle == CONTACTS) {
                int newBubbleHeight = mHeight - mHandle.getHeight() - mBubbleTextView.getHeight();
                // CONTACTS puts the bubble just above the handle: with bubble height 60 and y 980,
                // bubbleY is 870, clamped to 1000 - 100 - 60 = 840.
                int bubbleY = (int) (y - mBubbleTextView.getHeight() - mHandle.getHeight() / 2);
                mBubbleTextView.setY(getValueInRange(0, newBubbleHeight, bubbleY));
            } else if (mListStyle == GALLERY) {
                int newBubbleHeight = mHeight - mHandle.getHeight();
                // GALLERY centres the bubble on the handle: with the same numbers the range is 20
                // to 920, and the value 980 - 30 = 950 clamps to 920.
                mBubbleTextView.setY(getValueInRange((mHandle.getHeight() - mBubbleTextView.getHeight()) / 2, newBubbleHeight + (mHandle.getHeight() - mBubbleTextView.getHeight()) / 2, (int) (y - mBubbleTextView.getHeight() / 2)));
            }
        }
    }

    private int getValueInRange(int min, int max, int value) {
        // Clamps value into [min, max]; if min exceeds max, max wins.
        int minimum = Math.max(min, value);
        return Math.min(minimum, max);
    }

    /**
     * Set the recycler view
     *
     * @param recyclerView the view
     * @param listStyle    the list style of the view (<i>CONTACTS</i> or <i>GALLERY</i>)
     */
    public void setRecyclerView(RecyclerView recyclerView, int listStyle) {
        this.mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(mScrollListener);

        // The recycler's top and bottom padding are added so the handle's travel matches the
        // list's content area.
        setPadding(getPaddingLeft(), getPaddingTop() + recyclerView.getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + recyclerView.getPaddingBottom());

        // Before layout getHeight is 0, so this value stands until onSizeChanged replaces it.
        mHeight = getHeight() - (getPaddingTop() + getPaddingBottom());

        mListStyle = listStyle;
        if (mListStyle == CONTACTS) {
            // Handle margins and padding
            LayoutParams paramsHandle = (LayoutParams) mHandle.getLayoutParams();
            paramsHandle.rightMargin = 0;
            mHandle.setPadding((int) getResources().getDimension(R.dimen.vf_dim_half), 0, (int) getResources()
                    .getDimension(R.dimen.vf_dim_half), 0);

            // Bubble margins and padding
            LayoutParams paramsBubble = (LayoutParams) mBubbleTextView.getLayoutParams();
            paramsBubble.rightMargin = (int) getResources().getDimension(R.dimen.vf_dim_half);
            mBubbleTextView.setPadding(0, 0, 0, 0);

        } else if (mListStyle == GALLERY) {
            // Handle margins and padding
            LayoutParams params = (LayoutParams) mHandle.getLayoutParams();
            // A negative right margin of a third of the handle's width pushes the handle partly
            // past the right edge; before layout the width is 0 and so is the margin.
            params.rightMargin = -mHandle.getWidth() / 3;
        }
    }

    private void setRecyclerViewPosition(float y) {
        if (mRecyclerView != null) {
            int itemCount = mRecyclerView.getAdapter().getItemCount();
            float offset = 0.0f;
            // A handle at the top gives offset 0 and one touching the bottom gives 1, so both ends
            // reach the first and last item exactly. Between them the touch height is used: with
            // 50 items, mHeight 1000 and y 400, the offset is 0.4 and the target is 20, clamped to
            // 0..49.
            if (mHandle.getY() != 0) {
                if (mHandle.getY() + mHandle.getHeight() >= mHeight) {
                    offset = 1.0f;
                } else {
                    offset = y / mHeight;
                }
            }
            int targetPos = getValueInRange(0, itemCount - 1, (int) (offset * (float) itemCount));
            // GridLayoutManager extends LinearLayoutManager, so the cast holds for both. These
            // jump straight to the target and place it at the top; other managers scroll smoothly.
            if (mRecyclerView.getLayoutManager() instanceof GridLayoutManager || mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
            } else {
                mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, null, targetPos);
            }

            if (mRecyclerView.getAdapter() instanceof IRecyclerViewFastScroller) {
                final String bubbleText = ((IRecyclerViewFastScroller) mRecyclerView.getAdapter()).getFastScrollText(targetPos);

                // TextUtils.isEmpty covers null too, so an adapter with no text for a position
                // fades the bubble out.
                if (TextUtils.isEmpty(bubbleText)) {
                    hideBubble();
                } else {
                    mBubbleTextView.setText(bubbleText);
                    showBubble();
                }
            }
        }
    }

    //==============================================================================================
    // LISTENER
    //==============================================================================================

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the handle is being dragged it is selected, and the list's own scroll
            // callbacks are ignored so the handle follows the finger.
            if (!mHandle.isSelected()) {
                final float verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                final float verticalScrollRange = recyclerView.computeVerticalScrollRange();
                // mHeight stands in for the visible extent: with a range of 5000, mHeight 1000 and
                // an offset of 2000, the proportion is 0.5 and the handle is centred at 500.
                final float proportion = verticalScrollOffset / (verticalScrollRange - mHeight);
                setPosition(proportion * mHeight);
                showHandle();
            }
        }
    }

    //==============================================================================================
    // LISTENER INTERFACE
    //==============================================================================================

    /**
     * Interface that should be implemented by recycler view adapters in order to provide text that can be
     * presented within the bubble icon.
     */
    public interface IRecyclerViewFastScroller {
        /**
         * Returns the bubble text for an adapter position; null or empty text hides the bubble.
         */
        String getFastScrollText(int position);
    }

}
