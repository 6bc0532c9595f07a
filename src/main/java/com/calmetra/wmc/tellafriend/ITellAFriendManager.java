package com.calmetra.wmc.tellafriend;

import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Tell-a-friend operations keyed by MSISDN: status lookup using the contact's last capabilities,
 * and batch invite eligibility and marking.
 */
public interface ITellAFriendManager {

    /**
     * Fetches the tell a friend status of the contact with the given msisdn
     *
     * @param msisdn requested msisdn
     * @param capabilities contact's last updated capabilities
     * @param callback callback notified with the result
     */
    void fetchTellAFriendStatus(String msisdn,
                                Capabilities capabilities,
                                TellAFriendCallback.FetchTellAFriendStatusCallback callback);

    boolean needToCheckTellAFriendStatus(String msisdn,
                                         Capabilities capabilities);

    boolean canBeInvitedThroughBatchInvites(String msisdn);

    boolean markAsInvited(String msisdn);

}
