package com.dortatra.wcl.api;

import android.graphics.Bitmap;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

/**
 * Call management API.
 */
public class CallAPI {
    private COMLib m_comlib;
    /**
     * Each map links a handler to the native subscription handle it was given. Keys compare by the
     * handler's equals and hashCode, so one handler holds at most one unfiltered subscription per
     * event type. The stored handle is the only way to release that subscription later. Each map
     * is also the lock for its own subscribe and unsubscribe.
     */
    private HashMap<AttachingCallCallback, Long> attachingCallSubscriptions = new HashMap<AttachingCallCallback, Long>();
    /**
     * Separate from the URI and tech filtered collections below. A handler registered here and in
     * a filtered collection holds two native subscriptions, and each is released only by its own
     * unsubscribe method.
     */
    private HashMap<CallStateEventCallback, Long> callStateEventSubscriptions = new HashMap<CallStateEventCallback, Long>();
    private HashMap<CallChangeEventCallback, Long> callChangeEventSubscriptions  = new HashMap<CallChangeEventCallback, Long>();
    private HashMap<ModifyCallTypeStateEventCallback, Long> modifyCallTypeStateEventSubscriptions = new HashMap<ModifyCallTypeStateEventCallback, Long>();
    private HashMap<IncomingCallCallback, Long> incomingCallSubscriptions = new HashMap<IncomingCallCallback, Long>();
    private HashMap<CallQualityEventCallback, Long> callQualityEventSubscriptions = new HashMap<CallQualityEventCallback, Long>();
    /**
     * Holds one native handle per handler and peer URI pair, so one handler may watch several
     * peers. Lookups, inserts and removal go through contains, put and remove on this collection,
     * guarded by locking the collection itself.
     */
    private FilteredEventCallbackCollection<CallStateEventCallback, URI, Void> callStateEventFilteredSubscriptions = new FilteredEventCallbackCollection<CallStateEventCallback, URI, Void>();
    /**
     * Filters by call technology instead of peer URI. It is kept apart from the URI collection, so
     * the same handler needs both unsubscribe calls to be fully released.
     */
    private FilteredEventCallbackCollection<CallStateEventCallback, Call.Tech, Void> callStateEventFilteredTechSubscriptions = new FilteredEventCallbackCollection<CallStateEventCallback, Call.Tech, Void>();
    private FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, URI, Void> modifyCallTypeStateEventFilteredSubscriptions = new FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, URI, Void>();
    private FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, Call.Tech, Void> modifyCallTypeStateEventFilteredTechSubscriptions = new FilteredEventCallbackCollection<ModifyCallTypeStateEventCallback, Call.Tech, Void>();

    /**
     * Handles asynchronous attaching call event callback.
     */
    public interface AttachingCallCallback {
        /**
         * Handles attaching call event.
         * @param attachingCall Attaching call object.
         * @param callType Attaching call type.
         */
        void onAttachingCall(Call attachingCall, CallDefinitions.CallType callType);
    }

    /**
     * Handles asynchronous call state event callback.
     */
    public interface CallStateEventCallback {
        /**
         * Handles call state event.
         * @param call Call object.
         */
        void onCallStateEvent(Call call);
    }

    /**
     * Handles asynchronous call change event callback.
     */
    public interface CallChangeEventCallback {
        /**
         * Handles call change event.
         * @param call Call object.
         */
        void onCallChangeEvent(Call call);
    }

    /**
     * Handles asynchronous modify call type state event callback.
     */
    public interface ModifyCallTypeStateEventCallback {
        /**
         * Handles modify call type state event.
         * @param call Call object.
         * @param callType Requested call type.
         * @param state Modify call type state.
         * @param reason Modify call type state reason.
         * @param isLocal true if event generated locally by application or false otherwise.
         */
        void onModifyCallTypeStateEvent(Call call, CallDefinitions.CallType callType, CallDefinitions.ModifyCallTypeState state, CallDefinitions.ModifyCallTypeStateReason reason, boolean isLocal);
    }

    /**
     * Handles asynchronous incoming call event callback.
     */
    public interface IncomingCallCallback {
        /**
         * Handles incoming call event.
         * @param incomingCall Incoming call object.
         * @param callType Incoming call type.
         */
        void onIncomingCall(Call incomingCall, CallDefinitions.CallType callType);
    }

    /**
     * Handles asynchronous call quality call callback.
     */
    public interface CallQualityEventCallback {
        /**
         * Handles call quality event.
         * @param call Call object.
         * @param mos Mean opinion score (MOS).
         * @param rqf Remote quality feedback (RQF).
         */
        void onCallQualityEvent(Call call, CallDefinitions.MeanOpinionScore mos, CallDefinitions.MeanOpinionScore rqf);
    }

    /**
     * Handles asynchronous make call callback.
     */
    public interface MakeCallCallback {
        /**
         * Handles make call.
         * @param uri Call URI.
         * @param success true if invocation succeeded or false otherwise.
         */
        void onMakeCall(URI uri, boolean success);
    }

    /**
     * Handles asynchronous call action callback.
     */
    public interface CallActionCallback {
        /**
         * Handles call action.
         * @param uri Call URI.
         * @param success true if invocation succeeded or false otherwise.
         */
        void onCallAction(URI uri, boolean success);
    }

    /**
     * Package-private: only code in com.dortatra.wcl.api can create this object, and the given COMLib
     * is kept for its whole lifetime.
     */
    CallAPI(COMLib comlib) {
        m_comlib = comlib;
    }

    /**
     * Every jniSubscribe call returns a long handle that must later go to its own jniUnsubscribe
     * counterpart. These stay private, so handles are issued and released only through the
     * synchronized wrappers below.
     */
    private native long jniSubscribeAttachingCall(AttachingCallCallback callback);
    private native void jniUnsubscribeAttachingCall(long subscription);

    private native long jniSubscribeCallStateEvent(CallStateEventCallback callback);
    private native void jniUnsubscribeCallStateEvent(long subscription);

    private native long jniSubscribeCallChangeEvent(CallChangeEventCallback callback);
    private native void jniUnsubscribeCallChangeEvent(long subscription);

    private native long jniSubscribeCallStateFilterEvent(CallStateEventCallback callback, URI peerUri);
    private native void jniUnsubscribeCallStateFilterEvent(long subscription);

    private native long jniSubscribeCallStateFilterTech(CallStateEventCallback callback, Call.Tech tech);
    private native void jniUnsubscribeCallStateFilterTech(long subscription);

    private native long jniSubscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback callback);
    private native void jniUnsubscribeModifyCallTypeStateEvent(long subscription);

    private native long jniSubscribeModifyCallTypeStateFilterEvent(ModifyCallTypeStateEventCallback callback, URI peerUri);
    private native void jniUnsubscribeModifyCallTypeStateFilterEvent(long subscription);

    private native long jniSubscribeModifyCallTypeStateFilterTech(ModifyCallTypeStateEventCallback callback, Call.Tech tech);
    private native void jniUnsubscribeModifyCallTypeStateFilterTech(long subscription);

    private native long jniSubscribeIncomingCall(IncomingCallCallback callback);
    private native void jniUnsubscribeIncomingCall(long subscription);

    private native long jniSubscribeCallQualityEvent(CallQualityEventCallback callback);
    private native void jniUnsubscribeCallQualityEvent(long subscription);

    /**
     * The call actions below identify the call by its peer URI and report their outcome through
     * CallActionCallback.onCallAction, not through a return value.
     */
    public native void attachCall(CallActionCallback callback, URI peerUri);
    public native void acceptModifyCall(CallActionCallback callback, URI peerUri);
    public native void cancelModifyCall(CallActionCallback callback, URI peerUri);
    public native void hangupCall(CallActionCallback callback, URI peerUri);
    public native void holdCall(CallActionCallback callback, URI peerUri);
    /**
     * dialString is passed straight through; the three-argument overload below supplies an empty
     * one.
     */
    public native void makeCall(MakeCallCallback callback, URI peerUri, CallDefinitions.CallType callType, String dialString);
    public native void modifyCall(CallActionCallback callback, URI peerUri, CallDefinitions.ModifyCallType callType);
    public native void muteRingtone(CallActionCallback callback, URI peerUri);
    public native void rejectModifyCall(CallActionCallback callback, URI peerUri);
    public native void setHideMyVideoEnable(CallActionCallback callback, URI peerUri, boolean hideAll);
    public native void setHideMyVideoImage(CallActionCallback callback, URI peerUri, Bitmap snapshot, ImageRotation rotation);
    public native void setLastVideoFramesPlaceholder(CallActionCallback callback, URI peerUri, Bitmap mainFrame, ImageRotation  mainRotation, Bitmap previewFrame, ImageRotation  previewRotation, boolean overlayMatchFrame);
    public native void showLastVideoFrames(CallActionCallback callback, URI peerUri);
    public native void transferAttendedCall(CallActionCallback callback, URI peerUri, URI consultationPeerUri);
    public native void transferCall(CallActionCallback callback, URI peerUri, URI targetUri);
    public native void unholdCall(CallActionCallback callback, URI peerUri);
    public native void answerCall(CallActionCallback callback, URI peerUri, CallDefinitions.AnswerCallType answerCallType);
    public native void dialDTMF(CallActionCallback callback, URI peerUri, String dialString);
    /**
     * Unlike the other methods, this takes an int peerUriHash instead of a URI and has no
     * callback.
     */
    public native void setCallDisplayed(int peerUriHash);
    /**
     * Synchronous read, unlike the volume setters, which report through a callback.
     */
    public native int getMicVolume(URI peerUri);
    public native void setMicVolume(CallActionCallback callback, URI peerUri, int volume);
    public native int getSpeakerVolume(URI peerUri);
    public native void setSpeakerVolume(CallActionCallback callback, URI peerUri, int volume);

    /**
     * Answers with ANSWER_CALLTYPE_DEFAULT; use the three-argument form to choose another answer
     * type.
     */
    public void answerCall(CallActionCallback callback, URI peerUri) {
        answerCall(callback, peerUri, CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_DEFAULT);
    }

    public native void rejectCall(CallActionCallback callback, URI peerUri, int statusCode);

    /**
     * Always sends status code 603; call the three-argument form to reject with a different code.
     */
    public void rejectCall(CallActionCallback callback, URI peerUri) {
        rejectCall(callback, peerUri, 603);
    }

    /**
     * Supplies a new empty dial string rather than null, so this path never hands null to the
     * native method.
     */
    public void makeCall(MakeCallCallback callback, URI peerUri, CallDefinitions.CallType callType) {
        makeCall(callback, peerUri, callType, new String());
    }

    /**
     * Same as the full form with overlayMatchFrame set to false.
     */
    public void setLastVideoFramesPlaceholder(CallActionCallback callback, URI peerUri, Bitmap mainFrame, ImageRotation  mainRotation, Bitmap previewFrame, ImageRotation  previewRotation) {
        setLastVideoFramesPlaceholder(callback, peerUri, mainFrame,  mainRotation, previewFrame,  previewRotation, false);
    }

    /**
     * Adds attaching call event handler.
     * This event occurs when a new call which is attaching to an existing call is detected.
     * @param handler handler for receiving call attaching event
     * Class cannot be subscribed multiple times, you need to unsubscribe before calling this method.
     */
    public void subscribeAttachingCall(AttachingCallCallback handler) {
        // containsKey and the native subscribe run under one lock, so two threads subscribing the
        // same handler cannot both create native subscriptions. Without the check, put would
        // overwrite a live handle and leave it with no way to be released.
        synchronized (attachingCallSubscriptions) {
            if (!attachingCallSubscriptions.containsKey(handler)) {
                attachingCallSubscriptions.put(handler, jniSubscribeAttachingCall(handler));
            }
        }
    }

    /**
     * Removes attaching call event handler.
     * @param handler handler for receiving call attaching
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeAttachingCall(AttachingCallCallback handler) {
        synchronized (attachingCallSubscriptions) {
            // remove returns null when the handler was never subscribed or was already removed,
            // which makes repeated unsubscribes a no-op. The native call stays inside the lock, so
            // a concurrent subscribe cannot register a new handle before this one is released.
            Long subscription = attachingCallSubscriptions.remove(handler);
            if (subscription != null) {
                jniUnsubscribeAttachingCall(subscription);
            }
        }
    }

    /**
     * Adds call state event handler.
     * This event occurs when there is a change in the state of an active call.
     * @param handler handler for receiving call state event
     * Class cannot be subscribed multiple times, you need to unsubscribe before calling this method.
     */
    public void subscribeCallStateEvent(CallStateEventCallback handler) {
        // Same pattern as subscribeAttachingCall: a second subscribe with an equal handler is
        // ignored, not treated as an error.
        synchronized (callStateEventSubscriptions) {
            if (!callStateEventSubscriptions.containsKey(handler)) {
                callStateEventSubscriptions.put(handler, jniSubscribeCallStateEvent(handler));
            }
        }
    }

    /**
     * Removes call state event handler.
     * @param handler handler for receiving call state event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeCallStateEvent(CallStateEventCallback handler) {
        synchronized (callStateEventSubscriptions) {
            // Null means there is nothing to release; the native unsubscribe only runs for a
            // handle this map holds.
            Long subscription = callStateEventSubscriptions.remove(handler);
            if (subscription != null) {
                jniUnsubscribeCallStateEvent(subscription);
            }
        }
    }

    /**
     * Adds call change event handler.
     * This event occurs when there is a change of an active call list.
     * @param handler handler for receiving call change event
     * Class cannot be subscribed multiple times, you need to unsubscribe before calling this method.
     */
    public void subscribeCallChangeEvent(CallChangeEventCallback handler) {
        // A repeat subscribe for a handler already in the map is silently ignored.
        synchronized (callChangeEventSubscriptions) {
            if (!callChangeEventSubscriptions.containsKey(handler)) {
                callChangeEventSubscriptions.put(handler, jniSubscribeCallChangeEvent(handler));
            }
        }
    }

    /**
     * Removes call change event handler.
     * @param handler handler for receiving call change event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeCallChangeEvent(CallChangeEventCallback handler) {
        synchronized (callChangeEventSubscriptions) {
            Long subscription = callChangeEventSubscriptions.remove(handler);
            if (subscription != null) {
                jniUnsubscribeCallChangeEvent(subscription);
            }
        }
    }

    /**
     * Adds call state filter event handler.
     * This event is the same as call state event, but only triggers when the call state event has a filter value
     * matching the subscribed peer uri filter.
     * @param handler handler for receiving call state event
     * @param peerUri peerUri that is used to filter the call state event.
     * Only receive call state event of the specified peer uri.
     * The class can be subscribed multiple times with different peerUri filter value.
     * It cannot be subscribed multiple times with same filter value.
     */
    public void subscribeCallStateFilterEvent(CallStateEventCallback handler, URI peerUri) {
        synchronized (callStateEventFilteredSubscriptions) {
            // The duplicate check is per handler and URI pair. The same handler with a new peerUri
            // adds a second native subscription, while a repeat of the same pair is ignored.
            if (!callStateEventFilteredSubscriptions.contains(handler, peerUri)) {
                callStateEventFilteredSubscriptions.put(handler, peerUri, jniSubscribeCallStateFilterEvent(handler, peerUri));
            }
        }
    }

    /**
     * Removes call state filter event handler.
     * @param handler handler for receiving call state event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeCallStateFilterEvent(CallStateEventCallback handler) {
        synchronized (callStateEventFilteredSubscriptions) {
            // There is no per-URI unsubscribe. remove drops every filter registered for the
            // handler, and each returned handle is released in turn, all under the collection
            // lock.
            for (Long subscription : callStateEventFilteredSubscriptions.remove(handler)) {
                jniUnsubscribeCallStateFilterEvent(subscription);
            }
        }
    }

    /**
     * Adds call state filter event by call technology handler.
     * This event is the same as call state filter event, but it is triggered by technology and not by peerUri.
     * @param handler handler for receiving call state event
     * @param tech Call technology that is used to filter the call state event.
     * Only receive call state event of the specified call tech.
     */
    public void subscribeCallStateFilterTech(CallStateEventCallback handler, Call.Tech tech) {
        synchronized (callStateEventFilteredTechSubscriptions) {
            // Keyed by handler and Call.Tech. A repeat of the same pair is ignored, while a
            // different tech adds another native subscription.
            if (!callStateEventFilteredTechSubscriptions.contains(handler, tech)) {
                callStateEventFilteredTechSubscriptions.put(handler, tech, jniSubscribeCallStateFilterTech(handler, tech));
            }
        }
    }

    /**
     * Removes call state filter by call technology event handler.
     * @param handler handler for receiving call state event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeCallStateFilterTech(CallStateEventCallback handler) {
        synchronized (callStateEventFilteredTechSubscriptions) {
            // Releases the handler's subscriptions for every tech at once; its URI-filtered
            // subscriptions are left untouched.
            for (Long subscription : callStateEventFilteredTechSubscriptions.remove(handler)) {
                jniUnsubscribeCallStateFilterTech(subscription);
            }
        }
    }

    /**
     * Adds modify call type state event handler.
     * This event occurs when there is a change in the state of a modify call.
     * @param handler handler for receiving modify call type state event
     * Class cannot be subscribed multiple times, you need to unsubscribe before calling this method.
     */
    public void subscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback handler) {
        synchronized (modifyCallTypeStateEventSubscriptions) {
            // Unfiltered subscription, independent of the URI and tech filtered collections below.
            if (!modifyCallTypeStateEventSubscriptions.containsKey(handler)) {
                modifyCallTypeStateEventSubscriptions.put(handler, jniSubscribeModifyCallTypeStateEvent(handler));
            }
        }
    }

    /**
     * Removes modify call type state event handler.
     * @param handler handler for receiving modify call type state event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback handler) {
        synchronized (modifyCallTypeStateEventSubscriptions) {
            Long subscription = modifyCallTypeStateEventSubscriptions.remove(handler);
            if (subscription != null) {
                jniUnsubscribeModifyCallTypeStateEvent(subscription);
            }
        }
    }

    /**
     * Adds modify call type state filter event handler.
     * This event is the same as modify call type state event, but only triggers when the modify call type state event has a filter value
     * matching the subscribed peer uri filter.
     * @param handler handler for receiving modify call type state event
     * @param peerUri peerUri that is used to filter the modify call type state event.
     * Only receive modify call type state event of the specified peer uri.
     * The class can be subscribed multiple times with different peerUri filter value.
     * It cannot be subscribed multiple times with same filter value.
     */
    public void subscribeModifyCallTypeStateFilterEvent(ModifyCallTypeStateEventCallback handler, URI peerUri) {
        synchronized (modifyCallTypeStateEventFilteredSubscriptions) {
            // Same per-pair rule as subscribeCallStateFilterEvent, applied to modify call type
            // state events.
            if (!modifyCallTypeStateEventFilteredSubscriptions.contains(handler, peerUri)) {
                modifyCallTypeStateEventFilteredSubscriptions.put(handler, peerUri, jniSubscribeModifyCallTypeStateFilterEvent(handler, peerUri));
            }
        }
    }

    /**
     * Removes modify call type state filter event handler.
     * @param handler handler for receiving modify call type state event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeModifyCallTypeStateFilterEvent(ModifyCallTypeStateEventCallback handler) {
        synchronized (modifyCallTypeStateEventFilteredSubscriptions) {
            // Drops all peer URI filters of this handler together; its tech filters stay.
            for (Long subscription : modifyCallTypeStateEventFilteredSubscriptions.remove(handler)) {
                jniUnsubscribeModifyCallTypeStateFilterEvent(subscription);
            }
        }
    }

    /**
     * Adds modify call type state filter event by call technology handler.
     * This event is the same as modify call type state filter event, but it is triggered by technology and not by peerUri.
     * @param handler handler for receiving modify call type state event
     * @param tech Call technology that is used to filter the modify call type state event.
     *  Only receive modify call type state event of the specified call tech.
     */
    public void subscribeModifyCallTypeStateFilterTech(ModifyCallTypeStateEventCallback handler, Call.Tech tech) {
        synchronized (modifyCallTypeStateEventFilteredTechSubscriptions) {
            // One native subscription per handler and tech pair; a repeated pair is ignored.
            if (!modifyCallTypeStateEventFilteredTechSubscriptions.contains(handler, tech)) {
                modifyCallTypeStateEventFilteredTechSubscriptions.put(handler, tech, jniSubscribeModifyCallTypeStateFilterTech(handler, tech));
            }
        }
    }

    /**
     * Removes modify call type state filter event by call technology handler.
     * @param handler handler for receiving modify call type state event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeModifyCallTypeStateFilterTech(ModifyCallTypeStateEventCallback handler) {
        synchronized (modifyCallTypeStateEventFilteredTechSubscriptions) {
            // Drops all tech filters of this handler together; its peer URI filters stay.
            for (Long subscription : modifyCallTypeStateEventFilteredTechSubscriptions.remove(handler)) {
                jniUnsubscribeModifyCallTypeStateFilterTech(subscription);
            }
        }
    }

    /**
     * Adds incoming call event handler.
     * This event occurs when a new call is detected.
     * @param handler handler for receiving incoming call event
     * Class cannot be subscribed multiple times, you need to unsubscribe before calling this method.
     */
    public void subscribeIncomingCall(IncomingCallCallback handler) {
        synchronized (incomingCallSubscriptions) {
            // A duplicate subscribe is ignored, so no second native handle is created.
            if (!incomingCallSubscriptions.containsKey(handler)) {
                incomingCallSubscriptions.put(handler, jniSubscribeIncomingCall(handler));
            }
        }
    }

    /**
     * Removes incoming call event handler.
     * @param handler handler for receiving incoming call event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeIncomingCall(IncomingCallCallback handler) {
        synchronized (incomingCallSubscriptions) {
            // Null means the handler was not subscribed, and nothing native is called.
            Long subscription = incomingCallSubscriptions.remove(handler);
            if (subscription != null) {
                jniUnsubscribeIncomingCall(subscription);
            }
        }
    }

    /**
     * Adds call quality event handler.
     * This event occurs when there is a change to the current call quality.
     * @param handler handler for receiving call quality event
     * Class cannot be subscribed multiple times, you need to unsubscribe before calling this method.
     */
    public void subscribeCallQualityEvent(CallQualityEventCallback handler) {
        synchronized (callQualityEventSubscriptions) {
            // A duplicate subscribe is ignored, so no second native handle is created.
            if (!callQualityEventSubscriptions.containsKey(handler)) {
                callQualityEventSubscriptions.put(handler, jniSubscribeCallQualityEvent(handler));
            }
        }
    }

    /**
     * Removes call quality event handler.
     * @param handler handler for receiving call quality event
     * Unsubscribing has no effect if the class was not previously subscribed.
     */
    public void unsubscribeCallQualityEvent(CallQualityEventCallback handler) {
        synchronized (callQualityEventSubscriptions) {
            // Null means the handler was not subscribed, and nothing native is called.
            Long subscription = callQualityEventSubscriptions.remove(handler);
            if (subscription != null) {
                jniUnsubscribeCallQualityEvent(subscription);
            }
        }
    }
}
