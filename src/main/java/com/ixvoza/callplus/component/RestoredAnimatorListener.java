package com.ixvoza.callplus.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends a swipe-out whose card stays: it is put back at rest, fully shown, and its callback told.
 */
class RestoredAnimatorListener extends AnimatorListenerAdapter {

    private final SwipableCardView mCardView;

    RestoredAnimatorListener(SwipableCardView cardView) {
        mCardView = cardView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        mCardView.setTranslationX(0);
        mCardView.setAlpha(1);
        mCardView.notifyCardRestored();
    }
}
