package com.calmetra.wmc.tellafriend;

import com.calmetra.wmc.capabilities.Capabilities;

import java.util.Date;

/**
 * Per-number invitation state and the Tell a Friend status lookup used by batch invites.
 * fetchTellAFriendStatus returns nothing, so its result arrives only through the given callback
 * and may not be ready when the method returns. Callers should pass the same number string to the
 * set, get and clear methods.
 */
public interface InvitationStore
{
    /**
     * Method to retrieve the invitation date.
     *
     * @param number Contact ID
     * @return invitation date
     */
    Date getInvitationDate(String number);

    /**
     * Method to set a invitation date.
     *
     * @param number         Contact ID
     * @param invitationDate Invitation date to be set
     */
    void setInvitationDate(String number, Date invitationDate);

    /**
     * Method to clear a invitation date.
     *
     * @param number ContactID to clear invitation state.
     * @return If the operation has been successful.
     */
    boolean clearInvitationDate(String number);

    /**
     * Method to mark a contact as invited.
     *
     * @param number       Contact's number
     * @return If the operation has been successful.
     */
    boolean markAsInvited(String number);

    /**
     * Method to check if a contact can be invited trough Batch invites.
     *
     * @param number ContactID
     * @return True if the contact can be invited by Batch invites
     */
    boolean canBeInvitedThroughBatchInvites(String number);

    /**
     * Method to know if the application should execute a Tell a Friend status request.
     *
     * @param number       The number to check
     * @param capabilities The capabilities object of the contact
     * @return if the app should fetch the Tell a Friend status
     */
    boolean needToCheckTellAFriendStatus(String number, Capabilities capabilities);

    /**
     * Fetches the Tell a Friend status of the given number.
     *
     * @param contactNumber       The number to check
     * @param myPhoneNumber       Our number
     * @param capabilities        The capabilities object of the contact
     * @param authToken           Authentication token
     * @param tellAFriendCallback Callback that should be invoked with the tell a friend status
     */
    void fetchTellAFriendStatus(String contactNumber, String myPhoneNumber, Capabilities capabilities,
                                String authToken, TellAFriendCallbacks.StatusCallback tellAFriendCallback);
}
