package com.dortatra.wcl.api;

import android.graphics.Bitmap;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.VideoShareDefinitions;
import com.dortatra.wcl.jni.LocalStringRef;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;

/**
 * VideoShareAPI provides an interface to operate on a video share.
 */
public class VideoShareAPI
{
    private COMLib m_comlib;

    /**
     * Package-private, so only code in com.dortatra.wcl.api can create this object; it keeps the COMLib
     * it was created with.
     */
    VideoShareAPI(COMLib comlib)
    {
        m_comlib = comlib;
    }

    /**
     * Starts a 1-way (outgoing) inside-call video share with the given URI.
     *
     * @param onVideoShareStarted method to call when the start request is handled, can be null
     * @param uri URI to send video share request
     */
    public void startVideoShare(VideoShareActionCallback onVideoShareStarted,
                                URI uri)
    {
        // Passes a null SDP. The call then reaches the four-argument native overload with the
        // inside-call type.
        startVideoShare(onVideoShareStarted, uri, null);
    }

    /**
     * Starts a 1-way (outgoing) inside-call video share with the given URI.
     *
     * @param onVideoShareStarted method to call when the start request is handled, can be null
     * @param uri URI to send video share request
     * @param localSdp local video share SDP to use for the session
     */
    public void startVideoShare(VideoShareActionCallback onVideoShareStarted,
                                URI uri,
                                String localSdp)
    {
        // Always requests VIDEOSHARETYPE_INSIDECALL. Any other type needs the four-argument
        // overload.
        startVideoShare(onVideoShareStarted,
                        uri,
                        localSdp,
                        VideoShareDefinitions.VideoShareType.VIDEOSHARETYPE_INSIDECALL);
    }

    /**
     * Starts a 1-way (outgoing) video share with the given URI.
     *
     * @param onVideoShareStarted method to call when the start request is handled, can be null
     * @param uri URI to send video share request
     * @param localSdp local video share SDP to use for the session
     * @param desiredType VideoShareType indicating which type of video share to use
     */
    public native void startVideoShare(VideoShareActionCallback onVideoShareStarted,
                                       URI uri,
                                       String localSdp,
                                       VideoShareDefinitions.VideoShareType desiredType);

    /**
     * Stops a 1-way (outgoing) video share.
     *
     * @param conversationId Conversation identification
     */
    public native void terminateVideoShare(int conversationId);

    /**
     * Accepts a 1-way (incoming) video share without a local SDP.
     * 
     * @param conversationId Conversation identification
     */
    public void acceptVideoShare(int conversationId)
    {
        // Passes a null SDP, which the two-argument overload documents as optional.
        acceptVideoShare(conversationId, null);
    }

    /**
     * Accepts a 1-way (incoming) video share.
     * 
     * @param conversationId Conversation identification
     * @param localSdp Optional local video share SDP to use for the session
     */
    public native void acceptVideoShare(int conversationId, String localSdp);

    /**
     * Rejects a 1-way (incoming) video share.
     *
     * @param conversationId Conversation identification
     */
    public native void rejectVideoShare(int conversationId);

    /**
     * Set the local video view to show or hide based on a restriction of sending my video to the
     * remote side.
     *
     * @param conversationId Conversation identification
     * @param onHideVideoSet method to call when the request is handled, can be null
     * @param isEnabled
     */
    public native void setHideMyVideoEnable(VideoShareActionCallback onHideVideoSet,
                                            int conversationId,
                                            boolean isEnabled);

    /**
     * Set the local video view to an image based on a restricting of sending my video to the remote
     * side.
     *
     * @param conversationId Conversation identification
     * @param onHideVideoSet method to call when the request is handled, can be null
     * @param image
     * @param rotation
     */
    public native void setHideMyVideoImage(VideoShareActionCallback onHideVideoSet,
                                           int conversationId,
                                           Bitmap image,
                                           ImageRotation rotation);

    /**
     * Indicates whether 2-way video shares are supported
     *
     * @return true if 2-way video shares are supported, false otherwise
     */
    public native boolean getSupports2WayVideoShare();

    /**
     * Subscribes to video share state changed notifications.
     *
     * @param onVideoShareStateChanged method to call when a video share state changes, can be null
     *
     * @return EventSubscription instance
     */
    public EventSubscription subscribeEventVideoShareStateChanged(
            EventVideoShareStateChangedCallback onVideoShareStateChanged)
    {
        // Uses direction flags 1. The other convenience subscribe methods pass the same value, so
        // change all four together. Other flags need the two-argument overload.
        return subscribeEventVideoShareStateChanged(onVideoShareStateChanged, 1);
    }

    /**
     * Subscribes to video share state changed notifications for the specified URI.
     *
     * @param onVideoShareStateChanged method to call when a video share state changes, can be null
     * @param uri the uri of the remote party to filter events to
     * 
     * @return EventSubscription instance
     */
    public EventSubscription subscribeFilteredEventVideoShareStateChanged(
            EventVideoShareStateChangedCallback onVideoShareStateChanged,
            URI uri)
    {
        // Same default direction flags, 1, as the unfiltered subscribe. Only the URI filter is
        // added.
        return subscribeFilteredEventVideoShareStateChanged(onVideoShareStateChanged, uri, 1);
    }

    /**
     * Subscribe to video share state changed notifications for a specified direction of video
     * shares.
     *
     * @param onVideoShareStateChanged method to call when a video share state changes, can be null
     *
     * @param direction Flags defining the direction to filter video shares on
     * 
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeEventVideoShareStateChanged(
            EventVideoShareStateChangedCallback onVideoShareStateChanged,
            int direction);

    /**
     * Subscribe to video share state changed notifications for a specified URI and direction.
     *
     * @param onVideoShareStateChanged method to call when a video share state changes, can be null
     *
     * @param uri the uri of the remote party to filter events to
     *
     * @param direction Flags defining the direction to filter video shares on
     * 
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeFilteredEventVideoShareStateChanged(
            EventVideoShareStateChangedCallback onVideoShareStateChanged,
            URI uri,
            int direction);

    /**
     * Subscribes to incoming video share notifications.
     *
     * @param onIncomingVideoShare method to call when an incoming video share occurs, can be null
     * @return EventSubscription instance
     */
    public EventSubscription subscribeEventIncomingVideoShare(
            EventIncomingVideoShareCallback onIncomingVideoShare)
    {
        // Direction flags default to 1, matching the state-changed subscriptions.
        return subscribeEventIncomingVideoShare(onIncomingVideoShare, 1);
    }

    /**
     * Subscribes to incoming video share notifications for the specified URI.
     *
     * @param onIncomingVideoShare method to call when an incoming video share occurs, can be null
     * @param uri the uri of the remote party to filter events to
     * @return EventSubscription instance
     */
    public EventSubscription subscribeFilteredIncomingEventVideoShare(
            EventIncomingVideoShareCallback onIncomingVideoShare,
            URI uri)
    {
        // The name puts Incoming before Event, unlike subscribeEventIncomingVideoShare. Keep the
        // native method name exactly in step. Direction flags default to 1.
        return subscribeFilteredIncomingEventVideoShare(onIncomingVideoShare, uri, 1);
    }

    /**
     * Subscribe to incoming video share notifications for a specified direction of video shares.
     *
     * @param onIncomingVideoShare method to call when an incoming video share occurs, can be null
     *
     * @param direction Flags defining the direction to filter video shares on
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeEventIncomingVideoShare(
            EventIncomingVideoShareCallback onIncomingVideoShare,
            int direction);

    /**
     * Subscribe to incoming video share notifications for a specified URI and direction.
     *
     * @param onIncomingVideoShare method to call when an incoming video share occurs, can be null
     *
     * @param uri the uri of the remote party to filter events to
     *
     * @param direction Flags defining the direction to filter video shares on
     * @return EventSubscription instance
     */
    public native EventSubscription subscribeFilteredIncomingEventVideoShare(
            EventIncomingVideoShareCallback onIncomingVideoShare,
            URI uri,
            int direction);

    /**
     * Unsubscribes from events with referenced subscription.
     * 
     * @param subscription
     */
    public native void unsubscribe(EventSubscription subscription);

    /**
     * The callback interface for a method which indicates the success or failure of a video
     * share request.
     */
    public interface VideoShareActionCallback {
        /**
         * Reports only success or failure, with no error detail. Details come from the
         * state-changed event's errorDescription.
         */
        void onVideoShareActionResult(boolean success);
    }

    /**
     * The callback interface for a method which is called when the state of a video share changes.
     */
    public interface EventVideoShareStateChangedCallback
    {
        /**
         * errorDescription is a LocalStringRef, not a String. It arrives together with the
         * VideoShare whose state changed.
         */
        void onVideoShareStateChanged(VideoShare videoShare, LocalStringRef errorDescription);
    }

    /**
     * The callback interface for a method which is called upon an incoming video share request.
     */
    public interface EventIncomingVideoShareCallback
    {
        /**
         * Same signature as the state-changed callback: the incoming VideoShare plus a
         * LocalStringRef error description.
         */
        void onIncomingVideoShare(VideoShare videoShare, LocalStringRef errorDescription);
    }
}
