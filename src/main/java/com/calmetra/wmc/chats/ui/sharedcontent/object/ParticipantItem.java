/*
 * Child row that pairs a group chat participant with the matching contact entry. Both values are
 * fixed at construction and are only read afterwards.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import com.dortatra.wcl.GroupChatParticipant;
import com.calmetra.wmc.contacts.entities.Contact;

/**
 * Group Chat Participant
 */
public class ParticipantItem extends ChildItem
{
    /**
     * Attributes
     */
    private GroupChatParticipant mGcParticipant;
    /**
     * The contact is kept alongside the participant so a row can show the contact's data without a
     * further lookup.
     */
    private Contact mContact;

    /**
     * Constructor
     */
    public ParticipantItem(GroupChatParticipant gcParticipant, Contact contact)
    {
        // Null arguments are stored as they are; nothing checks them.
        mGcParticipant = gcParticipant;
        mContact = contact;
    }

    /**
     * @return GroupChatParticipant
     */
    public GroupChatParticipant getGcParticipant()
    {
        return mGcParticipant;
    }

    /**
     * @return contact
     */
    public Contact getContact()
    {
        return mContact;
    }
}
