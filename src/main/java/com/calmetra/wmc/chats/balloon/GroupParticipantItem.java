/*
 * Pairs a group chat participant with its matched contact as an ItemHolder row, with a talk-master
 * flag that starts false until the caller sets it.
 */
package com.calmetra.wmc.chats.balloon;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.GroupChatParticipant;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ItemHolder;

public class GroupParticipantItem extends ItemHolder {

    private GroupChatParticipant gcParticipant;
    private Contact contact;
    private boolean talkMaster;

    public GroupParticipantItem(GroupChatParticipant aGcParticipant, Contact aContact) {
        gcParticipant = aGcParticipant;
        contact = aContact;
        // index is inherited from ItemHolder; every participant row sets it to 3.
        index = 3;
    }

    public GroupChatParticipant getGcParticipant() {
        return gcParticipant;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean isTalkMaster() {
        return talkMaster;
    }

    public void setTalkMaster(boolean aTalkMaster) {
        talkMaster = aTalkMaster;
    }

}
