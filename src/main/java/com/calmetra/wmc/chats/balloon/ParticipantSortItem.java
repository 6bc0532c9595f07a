/*
 * Orders group chat participants by the matched contact's display name, falling back to the
 * participant URI's username when no contact is set.
 */
package com.calmetra.wmc.chats.balloon;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.GroupChatParticipant;

public class ParticipantSortItem implements Comparable<ParticipantSortItem> {

    private GroupChatParticipant gcParticipant;
    private Contact contact;

    public ParticipantSortItem(GroupChatParticipant aGCParticipant, Contact aContact) {
        gcParticipant = aGCParticipant;
        contact = aContact;
    }

    public GroupChatParticipant getGcParticipant() {
        return gcParticipant;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public int compareTo(ParticipantSortItem aParticipantSortItem) {
        // Uses String.compareTo, so sorting is case-sensitive: "Zoe" sorts before "adam" because
        // upper-case letters come first.
        String name = contact != null ? contact.getDisplayName() : gcParticipant.getUri().getUsername();
        String otherName = aParticipantSortItem.getContact() != null ?
            aParticipantSortItem.getContact().getDisplayName() : aParticipantSortItem.getGcParticipant()
            .getUri().getUsername();
        return name.compareTo(otherName);
    }
}
