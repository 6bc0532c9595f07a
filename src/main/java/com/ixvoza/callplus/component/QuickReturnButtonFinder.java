package com.ixvoza.callplus.component;

/**
 * Simple interface that allows {@link QuickReturnButtonOnScrollListener}
 * to find a {@link QuickReturnButton} so that it can hide it as the ListView
 * is scrolled.
 */
public interface QuickReturnButtonFinder {

    /**
     * Return an instance of the {@link QuickReturnButton} this {@link QuickReturnButtonOnScrollListener}
     * can hide.
     * @return  an instance of the the {@link QuickReturnButton}
     */
    QuickReturnButton getQuickReturnButton();
}
