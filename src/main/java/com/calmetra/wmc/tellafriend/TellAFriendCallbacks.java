package com.calmetra.wmc.tellafriend;

/**
 * Holder for the callback interfaces of Tell a Friend requests. Each callback passes back the
 * number that was queried, so one instance can tell apart the results of several requests.
 */
public class TellAFriendCallbacks
{
    public interface StatusCallback
    {
        /**
         * Fired when the fetch of the Tell a Friend status has finished.
         *
         * @param number            Number being queried
         * @param isInvited         if the user has already been invited
         * @param isInvitable       if the user can be invited
         * @param isWmcUser         if the user is a WMC user
         */
        void onFetchTellAFriendStatusCallback(String number, boolean isInvited, boolean isInvitable, boolean isWmcUser);
    }

    /**
     * A request ends in exactly one of two calls: a result with a boolean answer, or a failure
     * with an int code.
     */
    public interface NetworkRequestCallback
    {
        /**
         * Callback for when a request finishes.
         *
         * @param number   Number being queried
         * @param response Response from the server.
         */
        void onNetworkTellAFriendRequestResultCallback(String number, boolean response);


        /**
         * Callback for when a request failed.
         *
         * @param number   Number being queried
         * @param response Response from the server.
         */
        void onNetworkTellAFriendRequestFailureCallback(String number, int response);
    }
}
