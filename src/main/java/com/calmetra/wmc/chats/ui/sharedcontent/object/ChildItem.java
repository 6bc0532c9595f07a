package com.calmetra.wmc.chats.ui.sharedcontent.object;

/**
 * This class contains information of one ExpandableList child(content)
 *
 */
public class ChildItem {
    /** Flag to indicate if the current item is selectable */
    private boolean mIsChildSelectable;

    public ChildItem() {
        // Children start out selectable, and isChildSelectable reports this flag.
        mIsChildSelectable = true;
    }

    /**
     * Check if the current item is selectable or not
     *
     * @return 'true' if the item is selectable. 'false', if the item is not selectable
     */
    public boolean isChildSelectable() {
        return mIsChildSelectable;
    }
}
