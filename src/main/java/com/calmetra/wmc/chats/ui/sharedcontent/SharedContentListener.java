package com.calmetra.wmc.chats.ui.sharedcontent;

import com.ixvoza.common_library.contacts.entities.Contact;

/**
 * Interface to communicate events that occurred in shared content section.
 */
public interface SharedContentListener {

    /**
     * Is called when the shared content section should be closed.
     */
    void onSharedContentBackPressed();

    /**
     * Is called after the selected items were removed.
     */
    void onSharedContentItemsDeleted();

    /**
     * Performs opening of chat input action.
     */
    void openChatInput();

    /**
     * Starts sharing for a given item type.
     *
     * @param contentType type of the selected item
     */
    void startShare(int contentType);

    /**
     * The user wants to block or report the selected contact.
     *
     * @param contact the contact to be blocked or reported
     * @param fromRemoteInvite additional flag for the block action
     */
    void sharedContentBlockContact(Contact contact, boolean fromRemoteInvite);

    /**
     * The user wants to unblock the selected contact.
     *
     * @param contact the contact to be unblocked.
     */
    void sharedContentUnblockContact(Contact contact);

    /**
     * Call this method to create the invite action dialog with the given message.
     *
     * @param message initial message presented to the user
     */
    void sharedContentCreateInviteFriendDialog(String message);

    /**
     * This method adds a contact.
     */
    void addContact();

    /**
     * This methods opens the background selection dialog.
     */
    void showBackgroundSelectionDialog();
}
