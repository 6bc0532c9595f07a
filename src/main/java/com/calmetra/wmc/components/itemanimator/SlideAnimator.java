/*
 * Item animator, built on BaseAnimator, that slides removed items out to the left by their full
 * width and slides added items in from the left. Each animation adds its holder to the inherited
 * add or remove list, dispatches start and finish events, and calls dispatchFinishedWhenDone after
 * taking the holder off the list.
 */
package com.calmetra.wmc.components.itemanimator;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SlideAnimator extends BaseAnimator
{
    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder holder)
    {
        holder.itemView.setTag("remove");
        final View view = holder.itemView;
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        mRemoveAnimations.add(holder);
        ViewCompat.setAlpha(view, 1f);
        // Moving by minus the width takes the item fully off the left edge: a 1080px-wide item
        // ends at -1080.
        animator.setDuration(getRemoveDuration()).translationX(-holder.itemView.getWidth()).setListener(new VpaListenerAdapter()
        {
            @Override
            public void onAnimationStart(View view)
            {
                dispatchRemoveStarting(holder);
            }

            @Override
            public void onAnimationCancel(View view)
            {
                // On cancel only the offset is reset.
                ViewCompat.setTranslationX(view, 0);
            }

            @Override
            public void onAnimationEnd(View view)
            {
                // ViewCompat.animate keeps one animator per view, so the listener is cleared
                // before it can fire for later animations on the same view.
                animator.setListener(null);
                // The offset is reset so the view sits in place if it is reused.
                ViewCompat.setTranslationX(view, 0);
                dispatchRemoveFinished(holder);
                // The holder leaves the list before dispatchFinishedWhenDone runs, so that check
                // sees this animation as finished.
                mRemoveAnimations.remove(holder);
                dispatchFinishedWhenDone();
            }
        }).start();
    }

    @Override
    protected void animateAddImpl(final RecyclerView.ViewHolder holder)
    {
        holder.itemView.setTag("add");
        final View view = holder.itemView;
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
        mAddAnimations.add(holder);
        // The item starts one full width to the left and animates back to offset 0.
        ViewCompat.setTranslationX(view, -view.getWidth());
        ViewCompat.setAlpha(view, 1f);
        animator.translationX(0).setDuration(getAddDuration()).setListener(new VpaListenerAdapter()
        {
            @Override
            public void onAnimationStart(View view)
            {
                dispatchAddStarting(holder);
            }

            @Override
            public void onAnimationCancel(View view)
            {
                ViewCompat.setTranslationX(view, 0);
            }

            @Override
            public void onAnimationEnd(View view)
            {
                animator.setListener(null);
                ViewCompat.setTranslationX(view, 0);
                dispatchAddFinished(holder);
                mAddAnimations.remove(holder);
                dispatchFinishedWhenDone();
            }
        }).start();
    }
}
