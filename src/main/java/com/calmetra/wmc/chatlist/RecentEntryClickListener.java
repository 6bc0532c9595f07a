package com.calmetra.wmc.chatlist;

import android.view.View;

/**
 * The click listener for recent chat list entries
 */
public interface RecentEntryClickListener {

    /**
     * This method is called, when a click happens in a {@link ChatListEntry}.
     * @param entry That {@link ChatListEntry} that was clicked.
     */
    void onClickListener(ChatListEntry entry);

    /**
     * This method is called, when a long click happens in a {@link ChatListEntry}.
     *
     * @param view  The selected view.
     * @param entry That {@link ChatListEntry} that was clicked.
     */
    void onLongClickListener(View view, ChatListEntry entry);
}
