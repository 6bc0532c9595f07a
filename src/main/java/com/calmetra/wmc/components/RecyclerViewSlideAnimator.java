/*
 * Newly appearing items are made transparent when reported, queued, and in runPendingAnimations
 * rise from below their place while fading in. Holders of the gallery item type also grow from
 * zero to their current scale. Each start delay adds a settable base, a tenth of the add duration
 * per adapter position, and a settable per-position gap. Disappearing, persisting and changed
 * holders are reported finished at once. The queue, the view-tag marker and the end listener that
 * empties the queue work together to track which items are still animating.
 */
package com.calmetra.wmc.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmetra.wmc.gallery.GalleryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator class to add slide in animation to each item added to the recycler view
 *
 */
public class RecyclerViewSlideAnimator extends RecyclerView.ItemAnimator {

    /**
     * Holds list of view holders to be animated
     */
    private List<RecyclerView.ViewHolder> mViewHolders;

    /**
     * The current delay between animations (in milliseconds)
     */
    private int mDelayBetweenAnimation;

    /**
     * The current start delay used on animations.
     */
    private int mStartDelay;

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================

    public RecyclerViewSlideAnimator() {
        super();
        mViewHolders = new ArrayList<>();
        mDelayBetweenAnimation = 0;
        mStartDelay = 0;
    }

    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    @Override
    public boolean animateAppearance(@NonNull final RecyclerView.ViewHolder holder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        // Only alpha is collapsed; scale is left as is, so the gallery branch later grows to
        // whatever scale the view already has. ArrayList.add returns true, which asks RecyclerView
        // to call runPendingAnimations.
        ObjectAnimator.ofFloat(holder.itemView, View.ALPHA, 0).setDuration(0).start();
        return mViewHolders.add(holder);
    }

    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(oldHolder);
        if (newHolder != oldHolder)
            dispatchAnimationFinished(newHolder);
        return false;
    }

    @Override
    public void runPendingAnimations() {
        if (mViewHolders.isEmpty()) {
            return;
        }

        int duration = (int) getAddDuration();

        // A slide and fade in effect is applied on all items
        for (final RecyclerView.ViewHolder holder : mViewHolders) {
            final View itemView = holder.itemView;
            // A tag that already holds an AnimatorSet marks a holder still animating from an
            // earlier pass, so it is skipped.
            if (holder.itemView.getTag() instanceof AnimatorSet) {
                continue;
            }

            AnimatorSet set = new AnimatorSet();
            ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(itemView, View.ALPHA, 1);
            fadeAnimation.setInterpolator(new FastOutLinearInInterpolator());

            if (holder instanceof GalleryAdapter.GalleryItemViewHolder) {
                // Gallery holders start half their measured height lower and grow from 0 to the
                // scale read now; other holders start one and a half heights lower and only slide
                // and fade.
                set.playTogether(ObjectAnimator.ofFloat(itemView, View.TRANSLATION_Y, holder.itemView.getMeasuredHeight() * 0.5f, 0),
                        ObjectAnimator.ofFloat(itemView, View.SCALE_X, 0, itemView.getScaleX()),
                        ObjectAnimator.ofFloat(itemView, View.SCALE_Y, 0, itemView.getScaleY()),
                        fadeAnimation);
            } else {
                set.playTogether(ObjectAnimator.ofFloat(itemView, View.TRANSLATION_Y, holder.itemView.getMeasuredHeight() * 1.5f, 0),
                        fadeAnimation);
            }

            set.setInterpolator(new FastOutSlowInInterpolator());
            set.setTarget(itemView);
            set.setDuration(duration);
            // With mStartDelay 100, duration 120, adapter position 4 and mDelayBetweenAnimation
            // 30, the delay is 100 + 4 * 120 / 10 + 4 * 30 = 268 ms.
            set.setStartDelay(mStartDelay + (holder.getAdapterPosition() * duration /
                    10) + (holder.getAdapterPosition() * mDelayBetweenAnimation));
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the tag before dispatching lets a reused view animate again;
                    // dispatchAnimationsFinished fires only when the queue becomes empty.
                    mViewHolders.remove(holder);
                    holder.itemView.setTag(null);
                    dispatchAnimationFinished(holder);
                    if (mViewHolders.isEmpty())
                        dispatchAnimationsFinished();
                }
            });
            holder.itemView.setTag(set);
            set.start();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {

    }

    @Override
    public void endAnimations() {

    }

    @Override
    public boolean isRunning() {
        // True while any holder is queued or still animating.
        return !mViewHolders.isEmpty();
    }

    /**
     * Define the delay in milliseconds that the animation will be delayed to appear differently from other views
     *
     * @param delay the delay in milliseconds
     */
    public void setDelayBetweenAnimations(int delay) {
        // Read when each set is built, so a change affects only animations that start afterward.
        this.mDelayBetweenAnimation = delay;
    }

    /**
     * Sets the start delay used on every animation.
     *
     * @param delay the delay in milliseconds.
     */
    public void setStartDelay(int delay) {
        // Added to every item's delay, also at position 0, and likewise read only when a set is
        // built.
        this.mStartDelay = delay;
    }
}
