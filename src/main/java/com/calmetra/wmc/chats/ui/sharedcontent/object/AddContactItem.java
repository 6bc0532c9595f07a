package com.calmetra.wmc.chats.ui.sharedcontent.object;

/**
 * This class contains information of @ADD_CONTACT Parent item for Expandable list
 *
 */
public class AddContactItem extends ParentItem {

    public AddContactItem() {
        super();
        // The type is set after super(), so it takes precedence over any value assigned in
        // ParentItem's constructor.
        parentType = ITEM_TYPE.ADD_CONTACT;
    }
}
