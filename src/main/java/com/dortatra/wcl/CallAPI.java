package com.dortatra.wcl;

import android.graphics.Bitmap;

import com.dortatra.wcl.sdk.media.utils.ImageFormat;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;
import com.dortatra.wcl.sdk.media.utils.ImageView;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * API for call management
 */
public class CallAPI {
    /**
     * Each map links a callback instance to the cookie returned by its native subscription. A
     * callback has at most one entry per map, so subscribing it twice still leaves one native
     * subscription. Lookup uses the callback's equals and hashCode, so two callbacks that compare
     * equal share one entry. The map object itself is the lock for both its reads and the native
     * calls that change it.
     */
    private static HashMap<AttachingCallCallback, Long> attachingCallSubscriptions = new HashMap<AttachingCallCallback, Long>();
    /**
     * Unfiltered call state subscriptions are kept apart from the filtered collections below, so
     * one callback may hold an unfiltered subscription and filtered ones at the same time.
     */
    private static HashMap<CallStateEventCallback, Long> callStateEventSubscriptions = new HashMap<CallStateEventCallback, Long>();
    private static HashMap<ModifyCallTypeStateEventCallback, Long> modifyCallTypeStateEventSubscriptions = new HashMap<ModifyCallTypeStateEventCallback, Long>();
    private static HashMap<IncomingCallCallback, Long> incomingCallSubscriptions = new HashMap<IncomingCallCallback, Long>();
    /**
     * Quality events have their own map and lock. An object that implements several callback
     * interfaces is tracked once in each map it subscribes through.
     */
    private static HashMap<CallQualityEventCallback, Long> callQualityEventSubscriptions = new HashMap<CallQualityEventCallback, Long>();

    /**
     * The filtered collections key on the pair of callback and filter, so one callback may hold
     * several native subscriptions, one per distinct peer URI or tech. Removing a callback hands
     * back the cookies of all its filters together.
     */
    private static FilteredEventCallbackCollection<CallStateEventCallback, URI, Void> callStateEventFilteredSubscriptions = new FilteredEventCallbackCollection<CallStateEventCallback, URI, Void>();
    /**
     * Tech filters are held apart from URI filters. A cookie from this collection goes only to
     * jniUnsubscribeCallStateFilterTech.
     */
    private static FilteredEventCallbackCollection<CallStateEventCallback, Call.Tech, Void> callStateEventFilteredTechSubscriptions = new FilteredEventCallbackCollection<CallStateEventCallback, Call.Tech, Void>();
    /**
     * Modify call type events use the same split: URI filters here and tech filters on the next
     * line, each with its own unsubscribe call.
     */
    private static FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, URI, Void> modifyCallTypeStateEventFilteredSubscriptions = new FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, URI, Void>();
    private static FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, Call.Tech, Void> modifyCallTypeStateEventFilteredTechSubscriptions = new FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, Call.Tech, Void>();

    // Callbacks
    
    /**
     * Callback interface for retrieving call deletion events
     */
    public interface DeleteCallsCallback {
        /**
         *
         * @param success
         */
        public void onDeleteCalls(boolean success);
    }

    /**
     * Callback interface for retrieving call action that are performed on peer
     */
    public interface CallActionCallback {
        /**
         *
         * @param peerUri
         * @param success
         */
        public void onCallAction(URI peerUri, boolean success);
    }

    /**
     * Callback interface for retrieving the result of making a call to a peer
     */
    public interface MakeCallCallback {
        /**
         *
         * @param peerUri
         * @param success
         */
        public void onMakeCall(URI peerUri, boolean success);
    }    

    /**
     * Callback interface to subscribe a call event
     */
    public interface CallStateEventCallback {
        /**
         *
         * @param call
         */
        public void onCallStateEvent(Call call);
    }

    /**
     * Callback interface to subscribe a modify call type event
     */
    public interface ModifyCallTypeStateEventCallback {
        /**
         *
         * @param call
         * @param callType
         * @param modifyCallTypeState
         * @param modifyCallTypeStateReason
         * @param sdpOfferAnswerPresent
         */
        public void onModifyCallTypeStateEvent(Call call, CallDefinitions.CallType callType, CallDefinitions.ModifyCallTypeState modifyCallTypeState, CallDefinitions.ModifyCallTypeStateReason modifyCallTypeStateReason, boolean sdpOfferAnswerPresent);
    }    
    
    /**
     * Callback interface to subscribe an attaching call event
     */
    public interface AttachingCallCallback {
        /**
         *
         * @param call
         * @param attachedMediaTypes
         */
        public void onAttachingCall(Call call, CallDefinitions.CallType attachedMediaTypes);
    }

    /**
     * Callback interface to subscribe an incoming call event
     */
    public interface IncomingCallCallback {
        /**
         *
         * @param call
         * @param callType
         */
        public void onIncomingCall(Call call, CallDefinitions.CallType callType);
    }

    /**
     * Callback interface to subscribe a call quality event
     */
    public interface CallQualityEventCallback {
        /**
         *
         * @param call
         * @param inCallQuality
         * @param outCallQuality
         */
        public void onCallQualityEvent(Call call, CallDefinitions.MeanOpinionScore inCallQuality, CallDefinitions.MeanOpinionScore outCallQuality);
    }

    /**
     * Do not use
     */
    public CallAPI() {
    }

    /**
     * Answer an incoming call to a specified peer with the default answer type
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer to which do the call action
     */
    public static void answerCall(CallActionCallback callback, URI peerUri) {
        // Delegates with ANSWER_CALLTYPE_DEFAULT. Use the three-argument form to answer with
        // another type.
        answerCall(callback, peerUri, CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_DEFAULT);
    }

    /**
     * Answers with an explicit answer type. The result arrives through callback rather than as a
     * return value.
     */
    public static native void answerCall(CallActionCallback callback, URI peerUri, CallDefinitions.AnswerCallType answerCallType);

    /**
     * Accept the offered modification of the call
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer to which do the call action
     */
    public static native void acceptModifyCall(CallActionCallback callback, URI peerUri);

    /**
     * Attach a call
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer to which do the call action
     */
    public static native void attachCall(CallActionCallback callback, URI peerUri);

    /**
     * Cancel the modification of the call
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer to which do the call action
     */
    public static native void cancelModifyCall(CallActionCallback callback, URI peerUri);

    /**
     * Delete Calls from the database
     * @param callback The callback object that receives the result of the call action
     * @param missedOnly
     */
    public static native void deleteCalls(DeleteCallsCallback callback, boolean missedOnly);

    /**
     * Send a DTMF to the peer
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer to which do the call action
     * @param digits the digits
     */
    public static native void dialDTMF(CallActionCallback callback, URI peerUri, String digits);

    /**
     * Get the microphone volume
     * @param peerUri the uri of the peer for which retrieve the microphone volume
     * @return the microphone volume
     */
    public static native int getMicVolume(URI peerUri);

    /**
     * Get the speaker volume
     * @param peerUri the uri of the peer for which retrieve the speaker volume
     * @return the speaker volume
     */
    public static native int getSpeakerVolume(URI peerUri);

    /**
     * Hangup the call with a specific peer
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where drop the call
     */
    public static native void hangupCall(CallActionCallback callback, URI peerUri);

    /**
     * Place a call on hold
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the hold call
     */
    public static native void holdCall(CallActionCallback callback, URI peerUri);

    /**
     * Every jniSubscribe call returns a cookie that identifies that native subscription. The
     * cookie is the only handle kept for releasing it, so it must be passed to the jniUnsubscribe
     * method of the same kind.
     */
    private native static long jniSubscribeAttachingCall(AttachingCallCallback callback);

    private native static long jniSubscribeCallStateEvent(CallStateEventCallback callback);

    /**
     * The filtered forms take the URI or tech along with the callback. Each call yields a separate
     * cookie, even for a callback already subscribed with another filter.
     */
    private native static long jniSubscribeCallStateFilterEvent(CallStateEventCallback callback, URI filter);
    private native static long jniSubscribeCallStateFilterTech(CallStateEventCallback callback, Call.Tech filter);

    private native static long jniSubscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback callback);

    private native static long jniSubscribeModifyCallTypeStateFilterEvent(ModifyCallTypeStateEventCallback callback, URI filter);
    private native static long jniSubscribeModifyCallTypeStateFilterTech(ModifyCallTypeStateEventCallback callback, Call.Tech filter);
    
    private native static long jniSubscribeIncomingCall(IncomingCallCallback callback);

    private native static long jniSubscribeCallQualityEvent(CallQualityEventCallback callback);

    /**
     * Releases one native subscription by its cookie. The only callers are in this class, and they
     * pass a cookie they have just removed from the map, so each cookie is released at most once.
     */
    private native static void jniUnsubscribeAttachingCall(long cookie);

    private native static void jniUnsubscribeCallStateEvent(long cookie);

    private native static void jniUnsubscribeCallStateFilterEvent(long cookie);

    /**
     * The filtered unsubscribe calls take one cookie each, so a callback with several filters
     * needs one call per cookie.
     */
    private native static void jniUnsubscribeCallStateFilterTech(long cookie);

    private native static void jniUnsubscribeModifyCallTypeStateEvent(long cookie);

    private native static void jniUnsubscribeModifyCallTypeStateFilterEvent(long cookie);
    private native static void jniUnsubscribeModifyCallTypeStateFilterTech(long cookie);
    
    private native static void jniUnsubscribeIncomingCall(long cookie);

    private native static void jniUnsubscribeCallQualityEvent(long cookie);

    /**
     * Make a call to a specific peer with a specific media type
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     * @param callType the type of the call
     */
    public static native void makeCall(MakeCallCallback callback, URI peerUri, CallDefinitions.CallType callType);

    /**
     * Modify the call type
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     * @param modifyCallType the target of the call modification
     */
    public static native void modifyCall(CallActionCallback callback, URI peerUri, CallDefinitions.ModifyCallType modifyCallType);

    /**
     * Mute the ringtone
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where mute on
     */
    public static native void muteRingtone(CallActionCallback callback, URI peerUri);

    /**
     * Reject the call with a specific peer
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where drop the call
     */
    public static native void rejectCall(CallActionCallback callback, URI peerUri);

    /**
     * Reject the offered modification of the call
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer to which do the call action
     */
    public static native void rejectModifyCall(CallActionCallback callback, URI peerUri);

    /**
     * Enable or disable hiding of the own video
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     * @param enable video hiding enabled or disabled
     */
    public native static void setHideMyVideoEnable(CallActionCallback callback, URI peerUri, boolean enable);

    /**
     * Set the image shown in place of the own video
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     * @param imageAbgr the image
     * @param rotation image rotation
     */
    public native static void setHideMyVideoImage(CallActionCallback callback, URI peerUri, ImageView imageAbgr, ImageRotation rotation);

    /**
     * Bitmap overload of setHideMyVideoImage. The bitmap and rotation go to native code with no
     * conversion on the Java side.
     */
    public native static void setHideMyVideoImage(CallActionCallback callback, URI peerUri, Bitmap imageAbgr, ImageRotation rotation);

    /**
     * Set the last video frames of a call
     * 
     * @param callback
     *            The callback object that receives the result of the call action
     * @param peerUri
     *            the uri of the peer where do the call
     * @param mainFrameRgba
     *            The last video frame of the main camera
     * @param mainRotation
     *            Rotation of the video frame of the main camera
     * @param previewFrameRgba
     *            The last video frame of the camera preview
     * @param previewRotation
     *            Rotation of the video frame of the camera preview
     * @param hidden
     *            (Default: false)
     */
    public static void setLastVideoFramesPlaceholder(CallActionCallback callback, URI peerUri, Bitmap mainFrameRgba, ImageRotation mainRotation, Bitmap previewFrameRgba, ImageRotation previewRotation, boolean hidden) {
        // Both bitmaps are turned into byte buffers before any native call. The buffers back the
        // ImageView objects passed on below.
        final ByteBuffer mainBuffer = ImageView.toByteBuffer(mainFrameRgba);
        final ByteBuffer previewBuffer = ImageView.toByteBuffer(previewFrameRgba);
        // Final copy of the caller's callback so the wrapper below can capture it.
        final CallActionCallback doCall = callback;

        // A null bitmap becomes a null ImageView, so either frame may be left out. Otherwise width
        // and height come from the bitmap, and the pixel data is tagged IMAGE_FORMAT_ABGR.
        final ImageView image = (mainFrameRgba != null ? new ImageView(mainBuffer, mainFrameRgba.getWidth(), mainFrameRgba.getHeight(), ImageFormat.IMAGE_FORMAT_ABGR) : null);
        final ImageView preview = (previewFrameRgba != null ? new ImageView(previewBuffer, previewFrameRgba.getWidth(), previewFrameRgba.getHeight(), ImageFormat.IMAGE_FORMAT_ABGR) : null);        

        // The wrapper captures mainBuffer and previewBuffer, so both buffers stay reachable as
        // long as the wrapper is referenced, not just until this method returns.
        setLastVideoFramesPlaceholder(new CallActionCallback() {
            @Override
            public void onCallAction(URI peerUri, boolean success) {
                // Traces the result and both buffers before the caller's callback runs, so the log
                // line always comes before the caller's handling.
                ReportManagerAPI.trace("CallAPI", "setLastVideoFramesPlaceholder(result=" + success + "): mainBuffer=" + mainBuffer + " previewBuffer=" + previewBuffer);
                // Passes peerUri and the result through unchanged. There is no null check here, so
                // callback must not be null by the time the result arrives.
                doCall.onCallAction(peerUri, success);
            }
        }, peerUri, image, mainRotation, preview, previewRotation, hidden);
    }

    /**
     * Set the last video frames of a call
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     * @param mainFrameRgba The last video frame of the main camera
     * @param mainRotation Rotation of the video frame of the main camera
     * @param previewFrameRgba The last video frame of the camera preview
     * @param previewRotation Rotation of the video frame of the camera preview
     */
    public static void setLastVideoFramesPlaceholder(CallActionCallback callback, URI peerUri, Bitmap mainFrameRgba, ImageRotation mainRotation, Bitmap previewFrameRgba, ImageRotation previewRotation) {
        // hidden defaults to false, matching the "(Default: false)" note on the seven-argument
        // overload.
        setLastVideoFramesPlaceholder(callback,peerUri, mainFrameRgba, mainRotation, previewFrameRgba, previewRotation, false);
    }

    /**
     * Set the last video frames of a call
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     * @param mainFrame The last video frame of the main camera
     * @param mainRotation Rotation of the video frame of the main camera
     * @param previewFrame The last video frame of the camera preview
     * @param previewRotation Rotation of the video frame of the camera preview
     * @param hidden
     */
    public native static void setLastVideoFramesPlaceholder(CallActionCallback callback, URI peerUri, ImageView mainFrame, ImageRotation mainRotation, ImageView previewFrame, ImageRotation previewRotation, boolean hidden);

    /**
     * Set the microphone volume
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer for which retrieve the microphone volume
     * @param micVolume the volume
     */
    public static native void setMicVolume(CallActionCallback callback, URI peerUri, int micVolume);

    /**
     * Set the speaker volume
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer for which retrieve the speaker volume
     * @param speakerVolume the volume
     */
    public static native void setSpeakerVolume(CallActionCallback callback, URI peerUri, int speakerVolume);

    /**
     * Show last video frames of a call if available
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     */
    public static native void showLastVideoFrames(CallActionCallback callback, URI peerUri);

    /**
     * Transfer the call with a specific peer
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer that hold the call
     * @param peerUriTransfer the dialing uri of the transfert
     */
    public static native void transferCall(CallActionCallback callback, URI peerUri, URI peerUriTransfer);
    /**
     * Takes the same arguments as transferCall: the peer that holds the call and the transfer
     * target. The result arrives through callback.
     */
    public static native void transferAttendedCall(CallActionCallback callback, URI peerUri, URI peerUriTransfer);


    /**
     * Resume a call that was put on hold
     * @param callback The callback object that receives the result of the call action
     * @param peerUri the uri of the peer where do the call
     */
    public static native void unholdCall(CallActionCallback callback, URI peerUri);

    /**
     * Subscribe to change in attaching status of a call
     * @param callback the callback object that receives the state of a call
     */
    public static void subscribeAttachingCall(AttachingCallCallback callback) {
        // The check and the native subscription run under the same lock, so two threads
        // subscribing the same callback cannot both reach jniSubscribeAttachingCall. The entry is
        // stored only after the native call returns, so if that call throws, nothing is recorded.
        synchronized (attachingCallSubscriptions) {
            if ( !attachingCallSubscriptions.containsKey(callback) ) {
                attachingCallSubscriptions.put( callback, jniSubscribeAttachingCall(callback));
            }
        }
    }

    /**
     * Subscribe to change in status of a call for all peers
     * @param callback the callback object that receives the state of a call
     */
    public static void subscribeCallStateEvent(CallStateEventCallback callback) {
        // A repeat subscribe with the same callback is ignored and the first cookie stays in
        // place.
        synchronized (callStateEventSubscriptions) {
            if ( !callStateEventSubscriptions.containsKey(callback) ) {
                callStateEventSubscriptions.put( callback, jniSubscribeCallStateEvent(callback));
            }
        }
    }

    /**
     * Subscribe to change in status of a call for a specific peer
     * @param callback the callback object that receives the state of a call
     * @param peerUri the uri of the peer to filter
     */
    public static void subscribeCallStateFilterEvent(CallStateEventCallback callback, URI peerUri) {
        // Duplicates are judged on the callback and peer URI together. The same callback with a
        // new peer adds another native subscription, while the same pair again adds nothing.
        synchronized (callStateEventFilteredSubscriptions) {
            if ( !callStateEventFilteredSubscriptions.contains(callback, peerUri) ) {
                callStateEventFilteredSubscriptions.put(callback, peerUri, jniSubscribeCallStateFilterEvent(callback, peerUri));
            }
        }
    }
    
    /**
     * Subscribe to change in status of a call for a specific tech
     * @param callback the callback object that receives the state of a call
     * @param tech the tech to filter
     */
    public static void subscribeCallStateFilterTech(CallStateEventCallback callback, Call.Tech tech) {
        // Same rule as the URI filter, keyed on the tech instead. These cookies live in their own
        // collection and are released only through unsubscribeCallStateFilterTech.
        synchronized (callStateEventFilteredTechSubscriptions) {
            if ( !callStateEventFilteredTechSubscriptions.contains(callback, tech) ) {
                callStateEventFilteredTechSubscriptions.put(callback, tech, jniSubscribeCallStateFilterTech(callback, tech));
            }
        }
    }
    
    /**
     * Subscribe to change in target type of a call for all peers
     * @param callback the callback object that receives the state of a call
     */
    public static void subscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback callback) {
        // One native subscription per callback, held under this map's lock like the other
        // unfiltered subscriptions.
        synchronized (modifyCallTypeStateEventSubscriptions) {
            if ( !modifyCallTypeStateEventSubscriptions.containsKey(callback) ) {
                modifyCallTypeStateEventSubscriptions.put( callback, jniSubscribeModifyCallTypeStateEvent(callback));
            }
        }
    }

    /**
     * Subscribe to change in target type of a call for a specific peer
     * @param callback the callback object that receives the state of a call
     * @param peerUri the uri of the peer where do the call
     */
    public static void subscribeModifyCallTypeStateFilterEvent(ModifyCallTypeStateEventCallback callback, URI peerUri) {
        // Each distinct peer URI for a callback gets its own cookie. Unsubscribing later releases
        // all of them together.
        synchronized (modifyCallTypeStateEventFilteredSubscriptions) {
            if ( !modifyCallTypeStateEventFilteredSubscriptions.contains(callback, peerUri) ) {
                modifyCallTypeStateEventFilteredSubscriptions.put(callback, peerUri, jniSubscribeModifyCallTypeStateFilterEvent(callback, peerUri));
            }
        }
    }
    
    /**
     * Subscribe to change in target type of a call for a specific TECH
     * @param callback the callback object that receives the state of a call
     * @param tech the TECH to filter
     */
    public static void subscribeModifyCallTypeStateFilterTech(ModifyCallTypeStateEventCallback callback, Call.Tech tech) {
        // Keyed on callback and tech. A callback filtered by both URI and tech has entries in two
        // collections and needs both filtered unsubscribe calls to be fully released.
        synchronized (modifyCallTypeStateEventFilteredTechSubscriptions) {
            if ( !modifyCallTypeStateEventFilteredTechSubscriptions.contains(callback, tech) ) {
                modifyCallTypeStateEventFilteredTechSubscriptions.put(callback, tech, jniSubscribeModifyCallTypeStateFilterTech(callback, tech));
            }
        }
    }
   
    /**
     * Subscribe to incoming call events
     * @param callback the callback object that receives incoming call events
     */
    public static void subscribeIncomingCall(IncomingCallCallback callback) {
        // At most one native incoming call subscription per callback. The first subscribe wins and
        // later ones are ignored.
        synchronized (incomingCallSubscriptions) {
            if ( !incomingCallSubscriptions.containsKey(callback) ) {
                incomingCallSubscriptions.put( callback, jniSubscribeIncomingCall(callback));
            }
        }
    }

    /**
     * Subscribe to call quality indicator events
     * @param callback the callback object that receives call quality indicator events
     */
    public static void subscribeCallQualityEvent(CallQualityEventCallback callback) {
        // At most one native quality subscription per callback. A repeat subscribe keeps the
        // existing cookie.
        synchronized (callQualityEventSubscriptions) {
            if ( !callQualityEventSubscriptions.containsKey(callback) ) {
                callQualityEventSubscriptions.put( callback, jniSubscribeCallQualityEvent(callback));
            }
        }
    }

    /**
     * Unsubscribe from attaching call events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeAttachingCall(AttachingCallCallback callback) {
        // remove returns null when the callback was never subscribed or was already removed. No
        // native call is made in that case, so calling this twice does nothing the second time.
        synchronized (attachingCallSubscriptions) {
            Long cookie = attachingCallSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeAttachingCall(cookie);
            }
        }
    }

    /**
     * Unsubscribe from call events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeCallStateEvent(CallStateEventCallback callback) {
        // Removing the entry and releasing the cookie happen under one lock, so a concurrent
        // subscribe of the same callback waits until the old native subscription has been
        // released.
        synchronized (callStateEventSubscriptions) {
            Long cookie = callStateEventSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeCallStateEvent(cookie);
            }
        }
    }

    /**
     * Unsubscribe filtered call events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeCallStateFilterEvent(CallStateEventCallback callback) {
        // Releases every peer filter of this callback at once; there is no call here that drops a
        // single peer and keeps the rest. The loop iterates the returned list directly, so remove
        // must return a list, not null.
        synchronized (callStateEventFilteredSubscriptions) {
            List<Long> cookies = callStateEventFilteredSubscriptions.remove(callback);
            for (long cookie : cookies) {
                jniUnsubscribeCallStateFilterEvent(cookie);
            }
        }
    }
    
    /**
     * Unsubscribe filtered call events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeCallStateFilterTech(CallStateEventCallback callback) {
        // Releases all tech filters of this callback. URI filters for the same callback stay until
        // unsubscribeCallStateFilterEvent is called.
        synchronized (callStateEventFilteredTechSubscriptions) {
            List<Long> cookies = callStateEventFilteredTechSubscriptions.remove(callback);
            for (long cookie : cookies) {
                jniUnsubscribeCallStateFilterTech(cookie);
            }
        }
    }
  
    /**
     * Unsubscribe from modify call type events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback callback) {
        // A null cookie means nothing was subscribed for this callback, and no native call is
        // made.
        synchronized (modifyCallTypeStateEventSubscriptions) {
            Long cookie = modifyCallTypeStateEventSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeModifyCallTypeStateEvent(cookie);
            }
        }
    }
    
    /**
     * Unsubscribe filtered modify call type events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeModifyCallTypeStateFilterEvent(ModifyCallTypeStateEventCallback callback) {
        // All peer filters of the callback go at once. Its tech filters are separate and remain
        // subscribed.
        synchronized (modifyCallTypeStateEventFilteredSubscriptions) {
            List<Long> cookies = modifyCallTypeStateEventFilteredSubscriptions.remove(callback);
            
            for (long cookie : cookies) {
                jniUnsubscribeModifyCallTypeStateFilterEvent(cookie);
            }
        }
    }
    
    /**
     * Unsubscribe filtered modify call type events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeModifyCallTypeStateFilterTech(ModifyCallTypeStateEventCallback callback) {
        // All tech filters of the callback go at once. Its peer URI filters remain until their own
        // unsubscribe is called.
        synchronized (modifyCallTypeStateEventFilteredTechSubscriptions) {
            List<Long> cookies = modifyCallTypeStateEventFilteredTechSubscriptions.remove(callback);
            for (long cookie : cookies) {
                jniUnsubscribeModifyCallTypeStateFilterTech(cookie);
            }
        }
    }
    
    /**
     * Unsubscribe from incoming call events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeIncomingCall(IncomingCallCallback callback) {
        // A repeat unsubscribe finds no cookie and makes no native call.
        synchronized (incomingCallSubscriptions) {
            Long cookie = incomingCallSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeIncomingCall(cookie);
            }
        }
    }

    /**
     * Unsubscribe from call quality indicator events
     * @param callback the callback object to unsubscribe
     */
    public static void unsubscribeCallQualityEvent(CallQualityEventCallback callback) {
        // A repeat unsubscribe finds no cookie and makes no native call.
        synchronized (callQualityEventSubscriptions) {
            Long cookie = callQualityEventSubscriptions.remove(callback);
            if (cookie != null) {
                jniUnsubscribeCallQualityEvent(cookie);
            }
        }
    }

    /**
     * Allow to notify to core engine what is the current call displayed on screen
     * @param id id of the call to be set as displayed
     */
    public static native void setCallDisplayed (int id);
}
