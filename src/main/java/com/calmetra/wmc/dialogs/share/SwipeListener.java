/*
 * Callback the swipe views invoke when a vertical swipe passes their thresholds.
 */
package com.calmetra.wmc.dialogs.share;

public interface SwipeListener {
    void onSwipeBottom();
}
