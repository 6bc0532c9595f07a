/*
 * Newly appearing items are shrunk to zero scale and made fully transparent when RecyclerView
 * reports them. They are queued, then grown and faded back to full size in runPendingAnimations,
 * each with a start delay that grows with its adapter position. Disappearing, persisting and
 * changed holders are reported finished at once. The mViewHolders queue is shared by
 * animateAppearance, runPendingAnimations, isRunning and each animation's end listener, which
 * removes its holder and signals overall completion once the queue is empty.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator class to add fade in animation to each item added to the recycler view
 *
 */
public class RecyclerViewFadeAnimator extends RecyclerView.ItemAnimator {
    /**
     * Holds list of view holders to be animated
     */
    List<RecyclerView.ViewHolder> mViewHolders = new ArrayList<>();

    /**
     * Disappearance, persistence and change are not animated here; returning false means no
     * pending work is queued for them, and each holder is reported finished at once, so that
     * RecyclerView can detach and recycle it.
     */
    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(viewHolder);
        return false;
    }

    @Override
    public boolean animateAppearance(@NonNull final RecyclerView.ViewHolder holder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        // Zero-duration animators apply the collapsed state right away, so the item stays hidden
        // until its set starts; returning true asks RecyclerView to call runPendingAnimations
        // later.
        ObjectAnimator.ofFloat(holder.itemView, View.SCALE_X, 0).setDuration(0).start();
        ObjectAnimator.ofFloat(holder.itemView, View.SCALE_Y, 0).setDuration(0).start();
        ObjectAnimator.ofFloat(holder.itemView, View.ALPHA, 0).setDuration(0).start();
        mViewHolders.add(holder);
        return true;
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

        // A fade in effect is applied on all items
        for (final RecyclerView.ViewHolder holder : mViewHolders) {
            final View itemView = holder.itemView;

            // A tag that already holds an AnimatorSet marks a holder still animating from an
            // earlier pass, so it is skipped rather than started a second time.
            if (holder.itemView.getTag() instanceof AnimatorSet) {
                continue;
            }

            AnimatorSet set = new AnimatorSet();

            ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(itemView, View.ALPHA, 1);
            fadeAnimation.setInterpolator(new FastOutLinearInInterpolator());

            set.playTogether(ObjectAnimator.ofFloat(itemView, View.SCALE_X, 1),
                    ObjectAnimator.ofFloat(itemView, View.SCALE_Y, 1),
                    fadeAnimation);
            set.setInterpolator(new FastOutSlowInInterpolator());
            set.setTarget(itemView);
            set.setDuration(duration);
            // Items enter one after another by position: with duration 120 and adapter position 5
            // the delay is 120 + 5 * 120 / 10 = 180 ms, multiplied before the integer division.
            set.setStartDelay(duration + (holder.getAdapterPosition() * duration / 10));
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The tag is cleared before dispatching so a reused view can be animated
                    // again, and dispatchAnimationsFinished fires only when the last queued holder
                    // ends.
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

    /**
     * Nothing is cancelled or jumped to its end here; a queued holder leaves the queue only
     * through its own end listener.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {

    }

    @Override
    public void endAnimations() {

    }

    @Override
    public boolean isRunning() {
        // True while any holder is still queued or mid-animation.
        return !mViewHolders.isEmpty();
    }
}
