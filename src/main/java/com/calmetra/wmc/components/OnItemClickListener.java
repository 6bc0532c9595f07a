package com.calmetra.wmc.components;

import com.calmetra.wmc.contacts.b.ListItem;

/**
 * List item click listener
 */
public interface OnItemClickListener {

    /**
     * Receives the list item that was clicked.
     */
    void onItemClick(ListItem item);

}
