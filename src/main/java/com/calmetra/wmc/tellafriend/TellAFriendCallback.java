/*
 * Holds two nested listener interfaces: one delivers a fetched tell-a-friend status keyed by
 * operation id, the other a network request's outcome keyed by msisdn.
 */
package com.calmetra.wmc.tellafriend;

public class TellAFriendCallback {

    public interface FetchTellAFriendStatusCallback {
        void onFetchTellAFriendStatusCallback(String operationId,
                                              boolean status,
                                              boolean friendAlreadyInvited);
    }

    public interface NetworkTellAFriendRequestResultCallback {
        void onNetworkTellAFriendRequestResultCallback(String msisdn,
                                                       boolean result);

        /**
         * Failure gets its own method and carries no boolean result.
         */
        void onNetworkTellAFriendRequestFailureCallback(String msisdn);
    }

}
