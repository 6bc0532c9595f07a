package com.ixvoza.callplus.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Ends a swipe-out: the card, now off-screen, is removed from the layout and its callback told.
 */
class SwipedAnimatorListener extends AnimatorListenerAdapter {

    private final SwipableCardView mCardView;

    SwipedAnimatorListener(SwipableCardView cardView) {
        mCardView = cardView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        mCardView.setVisibility(View.GONE);
        mCardView.notifyCardSwiped();
    }
}
