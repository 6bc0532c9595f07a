package com.calmetra.wmc.components.itemanimator;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator whose subclasses draw the add and remove animations; moves and changes are the
 * default ones. Subclasses keep each running holder in mAddAnimations / mRemoveAnimations and call
 * dispatchFinishedWhenDone() when one ends.
 */
public abstract class BaseAnimator extends DefaultItemAnimator {

    private final List<RecyclerView.ViewHolder> mPendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> mPendingAdditions = new ArrayList<>();

    protected final List<RecyclerView.ViewHolder> mAddAnimations = new ArrayList<>();
    protected final List<RecyclerView.ViewHolder> mRemoveAnimations = new ArrayList<>();

    private Interpolator mInterpolator;

    /**
     * Interpolator of the add and remove animations (null keeps the default one).
     */
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        mPendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        mPendingAdditions.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        for (RecyclerView.ViewHolder holder : mPendingRemovals) {
            applyInterpolator(holder);
            animateRemoveImpl(holder);
        }
        mPendingRemovals.clear();
        for (RecyclerView.ViewHolder holder : mPendingAdditions) {
            applyInterpolator(holder);
            animateAddImpl(holder);
        }
        mPendingAdditions.clear();
        super.runPendingAnimations();
    }

    private void applyInterpolator(RecyclerView.ViewHolder holder) {
        if (mInterpolator != null) {
            ViewCompat.animate(holder.itemView).setInterpolator(mInterpolator);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        ViewCompat.animate(item.itemView).cancel();
        if (mPendingRemovals.remove(item)) {
            dispatchRemoveFinished(item);
        }
        if (mPendingAdditions.remove(item)) {
            dispatchAddFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mPendingAdditions)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mRemoveAnimations)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(mAddAnimations)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !mPendingRemovals.isEmpty() || !mPendingAdditions.isEmpty() || !mAddAnimations.isEmpty()
                || !mRemoveAnimations.isEmpty() || super.isRunning();
    }

    /**
     * Tells the recycler view that all animations ended, once none is left.
     */
    protected void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
