/*
 * Parent row that lets the user leave a group; it carries no data of its own and only marks its
 * parentType.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

public class LeaveGroupItem extends ParentItem
{
    public LeaveGroupItem()
    {
        parentType = ITEM_TYPE.LEAVE_GROUP;
    }
}
