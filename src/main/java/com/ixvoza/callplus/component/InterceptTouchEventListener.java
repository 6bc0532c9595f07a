package com.ixvoza.callplus.component;

/**
 * Told when a touch goes down on an EmptyRecyclerView, before the list handles it.
 */
public interface InterceptTouchEventListener {
    void onInterceptTouchDown();
}
