package com.calmetra.wmc.webaccess.interfaces;

import com.calmetra.wmc.webaccess.listeners.WebAccessCallsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebEntry;

/**
 * Calls component of web access. Starting a call or sending a composer image reports through
 * StartCallCallback, which gives the new call id on success. Accepting, hanging up and starting or
 * accepting a video share report through SimpleCallsCallback. rejectVideoShare and
 * terminateVideoShare take no callback, so their result is not reported to the caller; video share
 * state changes arrive through onVideoShareStateChanged on the subscribed listener. canVideoShare
 * answers synchronously, so check it before startVideoShare. Video shares are addressed by an int
 * id, while calls are addressed by a String call id.
 */
public interface IWebAccessCalls
{
    /**
     * Subscribe to the web access calls component for event notification.
     *
     * @param listener see {@link WebAccessCallsEventsListener}.
     */
    void subscribe(WebAccessCallsEventsListener listener);

    /**
     * Unsubscribe to the web access calls component for event notification.
     */
    void unsubscribe();

    /**
     * Accept an incoming call.
     *
     * @param callId   call id.
     * @param callback result callback, see {@link SimpleCallsCallback}.
     */
    void acceptCall(String callId, SimpleCallsCallback callback);

    /**
     * Reject an incoming call.
     * <p>
     * Rejecting an incoming call is performed by hanging up.
     *
     * @param callId   call id.
     * @param callback result callback, see {@link SimpleCallsCallback}.
     */
    void hangUpCall(String callId, SimpleCallsCallback callback);

    /**
     * Send a composed call.
     *
     * @param destination destination of the call.
     * @param entry       web entry with the composed data.
     * @param callback    result callback, see {@link StartCallCallback}.
     */
    void startCallWithComposer(String destination, WebEntry entry, StartCallCallback callback);

    /**
     * Send a new composed image.
     *
     * @param callId   call id.
     * @param entry    web entry with the composed data.
     * @param callback result callback, see {@link StartCallCallback}.
     */
    void sendCallComposerImage(String callId, WebEntry entry, StartCallCallback callback);

    /**
     * Check whether a video share can be initiated.
     *
     * @param destination destination URI.
     * @return true if possible.
     */
    boolean canVideoShare(String destination);

    /**
     * Start a new video share.
     *
     * @param destination destination URI.
     * @param callId      call id.
     * @param callback    result callback, see {@link SimpleCallsCallback}.
     */
    void startVideoShare(String destination, String callId, SimpleCallsCallback callback);

    /**
     * Accept a video share invite.
     *
     * @param videoShareId the video share id.
     * @param callId       call id.
     * @param callback     result callback, see {@link SimpleCallsCallback}.
     */
    void acceptVideoShare(int videoShareId, String callId, SimpleCallsCallback callback);

    /**
     * Reject a video share invite.
     *
     * @param videoShareId the video share id.
     */
    void rejectVideoShare(int videoShareId);

    /**
     * Terminate an active video share.
     *
     * @param videoShareId the video share id.
     */
    void terminateVideoShare(int videoShareId);


    /**
     * Callback used to get the result of any operation done in this interface.
     */
    public interface SimpleCallsCallback
    {
        /**
         * Called after the operation is done.
         *
         * @param success   true in case of successful operation.
         * @param errorCode error cause in case of failure.
         * @param message   sdp message for incoming video shares.
         */
        void onResult(boolean success, int errorCode, String message);
    }

    /**
     * Callback for starting a call.
     */
    public interface StartCallCallback
    {
        /**
         * Called after starting a call.
         *
         * @param callId the returned call id.
         */
        void onCallResult(String callId);

        /**
         * Called after starting a call.
         *
         * @param errorCode    the error returned while trying to start a call.
         * @param errorMessage error message.
         */
        void onFailed(int errorCode, String errorMessage);
    }
}
