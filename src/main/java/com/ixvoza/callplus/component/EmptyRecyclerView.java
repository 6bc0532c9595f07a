/*
 * Shows a separate empty view instead of the list whenever the attached adapter reports zero
 * items, and reports each touch-down to an optional listener. setAdapter moves the data observer
 * from the old adapter to the new one, and both setAdapter and setEmptyView recompute the
 * visibility swap at once.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixvoza.callplus.utils.LogUtil;

public class EmptyRecyclerView extends RecyclerView {
    private static final String TAG = EmptyRecyclerView.class.getName();

    private InterceptTouchEventListener interceptTouchEventListener;
    private View emptyView;
    /**
     * One observer, built with this view, is used for every adapter, so it can be unregistered
     * from whichever adapter it was attached to.
     */
    private final AdapterDataObserver adapterDataObserver = new EmptyRecyclerViewDataObserver(this);

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing until both an empty view and an adapter are set. With 0 items the empty view
     * shows and the list is GONE; with any items it is the other way round.
     */
    void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;

            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter oldAdapter = getAdapter();

        if (oldAdapter != null) {
            // Without this, a replaced adapter would keep notifying this view through the shared
            // observer.
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        updateEmptyState();
    }

    public void setInterceptTouchEventListener(InterceptTouchEventListener l) {
        interceptTouchEventListener = l;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener hears only ACTION_DOWN and cannot change whether the list intercepts; the
        // result still comes from the superclass.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            LogUtil.d(TAG, "EmptyRecyclerView onInterceptTouchEvent event: ACTION_DOWN. mInterceptTouchEventListener=" + interceptTouchEventListener);

            if (interceptTouchEventListener != null) {
                interceptTouchEventListener.onInterceptTouchDown();
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
