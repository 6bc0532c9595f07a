package com.calmetra.wmc.chats.ui.sharedcontent.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Super-class sorting section items
 */
public class ParentItem
{
    /**
     * Attributes
     */
    private List<ChildItem> childItemList = new ArrayList<>();
    /**
     * Set by each subclass constructor. It stays null for a plain ParentItem.
     */
    public ITEM_TYPE parentType; // type of ParentItem

    /**
     * Constructor
     */
    public ParentItem()
    {
        // Empty
    }

    /**
     * Get child list if exists
     *
     * @return childs
     */
    public List<ChildItem> getChildItemList()
    {
        // Returns the list itself, so callers' changes alter this item's children.
        return childItemList;
    }

    /**
     * List of possible ParentItems that may exist
     */
    public enum ITEM_TYPE
    {
        PARTICIPANTS, ADD_CONTACT, LEAVE_GROUP, PARTICIPANT
    }
}
