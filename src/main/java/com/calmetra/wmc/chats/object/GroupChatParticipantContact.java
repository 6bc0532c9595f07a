package com.calmetra.wmc.chats.object;

import com.dortatra.wcl.GroupChatParticipant;
import com.ixvoza.common_library.contacts.entities.Contact;

/**
 * Object that group chat participants and their contacts
 */
public class GroupChatParticipantContact implements Comparable<GroupChatParticipantContact> {
  /**
   * Group chat participant
   */
  private GroupChatParticipant mGcParticipant;
  /**
   * Contact
   */
  private Contact mContact;

  /**
   * Constructor
   *
   * @param participant Group chat participant
   * @param contact     Contact
   */
  public GroupChatParticipantContact(GroupChatParticipant participant, Contact contact) {
    mGcParticipant = participant;
    mContact = contact;
  }

  /**
   * Returns the participant
   *
   * @return Participant
   */
  public GroupChatParticipant getGcParticipant() {
    return mGcParticipant;
  }

  /**
   * Returns the contact
   *
   * @return Contact
   */
  public Contact getContact() {
    return mContact;
  }

  /**
   * The sort key is the linked contact's display name, or the URI username when no contact is
   * linked. Neither key may be null, or compareTo throws NullPointerException.
   */
  @Override
  public int compareTo(GroupChatParticipantContact participant) {
    String localContactName;
    String contactName;

    if (mContact != null) {
      localContactName = mContact.getDisplayName();
    } else {
      localContactName = mGcParticipant.getUri().getUsername();
    }

    if (participant.getContact() != null) {
      contactName = participant.getContact().getDisplayName();
    } else {
      contactName = participant.getGcParticipant().getUri().getUsername();
    }

    // The comparison is case-sensitive, so "Bob" sorts before "alice".
    return localContactName.compareTo(contactName);
  }
}
