package com.calmetra.wmc.chats.ui.sharedcontent.items;

/**
 * Class that corresponds to an item holder.
 */
public class ItemHolder {

    public int index;

    /**
     * Only this package and subclasses can create instances.
     */
    protected ItemHolder() {
    }
}
