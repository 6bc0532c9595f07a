package com.ixvoza.callplus.component;

import android.support.v7.widget.RecyclerView;

/**
 * Keeps an EmptyRecyclerView's empty view in step with its adapter's items.
 */
class EmptyRecyclerViewDataObserver extends RecyclerView.AdapterDataObserver {

    private final EmptyRecyclerView mRecyclerView;

    EmptyRecyclerViewDataObserver(EmptyRecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public void onChanged() {
        mRecyclerView.updateEmptyState();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        mRecyclerView.updateEmptyState();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        mRecyclerView.updateEmptyState();
    }
}
