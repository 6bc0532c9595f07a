package com.ixvoza.callplus.component;

/**
 * Told about a SwipableCardView's swipes.
 */
public interface SwipeCallback {
    void onCardSwiped(SwipableCardView view);

    void onCardRestored(SwipableCardView view);
}
