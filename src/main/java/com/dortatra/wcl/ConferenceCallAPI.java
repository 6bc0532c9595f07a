/*
 * Static Java facade over native conference-call code: every call action (start, accept, reject,
 * hold, modify, invite or remove participants, volume, placeholder frames) is a native method that
 * returns void or an int and reports its outcome through a callback interface. Event subscriptions
 * are tracked in static maps from callback to the long handle returned by a native subscribe call.
 * Subscribing calls native only when the callback is not yet mapped, and unsubscribing removes the
 * mapping and hands that handle back to the matching native unsubscribe. Each map is also its own
 * lock, so subscribe and unsubscribe for one event never interleave. Filtered subscriptions are
 * keyed by callback and URI, and unsubscribing a callback releases the handles for every URI it
 * holds.
 */
package com.dortatra.wcl;

import android.graphics.Bitmap;

import com.dortatra.wcl.sdk.media.utils.ImageFormat;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;
import com.dortatra.wcl.sdk.media.utils.ImageView;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * All members are static, so no instance is ever needed; state lives in the static subscription
 * collections declared further down.
 */
public class ConferenceCallAPI {
    public interface StartConferenceCallCallback {
        void onStartConferenceCall(ConferenceCallInfo conferenceCall);
    }

    /**
     * Convenience overload that forwards to the native variant with an empty iDialParams string.
     * Since the method returns void, cb is the only way the caller receives the started
     * conference.
     */
    public static void startConferenceCall(ConferenceCallAPI.StartConferenceCallCallback cb, Set<URI> participants, CallDefinitions.CallType callType) {
        ConferenceCallAPI.startConferenceCall(cb, participants, callType, "");
    }

    public native static void startConferenceCall(ConferenceCallAPI.StartConferenceCallCallback cb, Set<URI> participants, CallDefinitions.CallType callType, String iDialParams);

    /**
     * Same forwarding pattern, but the set holds URIs of existing calls to merge rather than
     * participants to dial.
     */
    public static void startConferenceCallMergingCalls(ConferenceCallAPI.StartConferenceCallCallback cb, Set<URI> calls, CallDefinitions.CallType callType) {
        ConferenceCallAPI.startConferenceCallMergingCalls(cb, calls, callType, "");
    }

    public native static void startConferenceCallMergingCalls(ConferenceCallAPI.StartConferenceCallCallback cb, Set<URI> calls, CallDefinitions.CallType callType, String iDialParams);

    /**
     * Forwards with an empty iDialParams, combining a participant set with one existing call URI.
     */
    public static void startConferenceCallWithCall(ConferenceCallAPI.StartConferenceCallCallback cb, Set<URI> participants, URI call, CallDefinitions.CallType callType) {
        ConferenceCallAPI.startConferenceCallWithCall(cb, participants, call, callType, "");
    }

    public native static void startConferenceCallWithCall(ConferenceCallAPI.StartConferenceCallCallback cb, Set<URI> participants, URI call, CallDefinitions.CallType callType, String iDialParams);

    /**
     * Shared result callback for actions on an existing conference; it reports the conference URI
     * together with a success flag.
     */
    public interface ConferenceCallActionCallback {
        void onConferenceCallAction(URI conferenceCallUri, boolean success);
    }

    public native static void acceptConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri, CallDefinitions.AnswerCallType answerType);

    public native static void rejectConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri);

    public native static void acceptModifyConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri);

    public native static void rejectModifyConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri);

    /**
     * Unlike the surrounding actions, leave takes no callback, so the caller gets no completion
     * result from this method.
     */
    public native static void leaveConferenceCall(URI conferenceCallUri);

    public native static void holdConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri);

    public native static void unholdConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri);

    public native static void modifyConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri, CallDefinitions.ModifyCallType modifyCallType);

    public native static void cancelModifyConferenceCall(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri);

    public native static void inviteParticipants(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri, List<URI> participants);

    public native static void removeParticipants(ConferenceCallAPI.ConferenceCallActionCallback callback, URI conferenceCallUri, List<URI> participants);

    /**
     * The result comes back through ConferenceCallInfoCallback, which is declared just below.
     */
    public native static void getConferenceCallInfo(ConferenceCallAPI.ConferenceCallInfoCallback callback, URI conferenceCallUri);

    public interface ConferenceCallInfoCallback {
        void onConferenceCallInfo(ConferenceCallInfo conferenceCall);
    }

    // participant control
    public interface ConferenceCallParticipantActionCallback {
        /**
         * Reports the conference URI and the affected peer, so one callback can serve actions on
         * several participants.
         */
        void onConferenceCallParticipantAction(URI uri, URI peer, boolean success);
    }

    // attach call
    public native static void attachCall(ConferenceCallAPI.ConferenceCallParticipantActionCallback callback, URI uri, URI call);

    public native static void holdConferenceCallParticipant(ConferenceCallParticipantActionCallback callback, URI uri, URI peer);

    public native static void unholdConferenceCallParticipant(ConferenceCallParticipantActionCallback callback, URI uri, URI peer);

    // volume controls
    public native static int getConferenceCallSpeakerVolume(URI uri);

    /**
     * The volume getters answer synchronously with an int, while the setters below report
     * completion through a callback.
     */
    public native static int getConferenceCallMicVolume(URI uri);

    /**
     * The volume value is passed to native as given, with no range check on the Java side.
     */
    public native static void setConferenceCallSpeakerVolume(ConferenceCallAPI.ConferenceCallActionCallback callback, URI uri, int volume);

    public native static void setConferenceCallMicVolume(ConferenceCallAPI.ConferenceCallActionCallback callback, URI uri, int volume);

    /**
     * Native form that takes frames already packed as ImageView buffers; the Bitmap overloads
     * below build these buffers.
     */
    public native static void setLastVideoFramesPlaceholder(ConferenceCallAPI.ConferenceCallActionCallback callback, URI uri, ImageView mainVideoPlaceholderFrame, ImageRotation mainVideoPlaceholderRotation, ImageView previewVideoPlaceholderFrame, ImageRotation previewVideoPlaceholderRotation, boolean availableVideo);

    public native static void showLastVideoFrames(ConferenceCallAPI.ConferenceCallActionCallback callback, URI uri);

    /**
     * Converts each Bitmap to a ByteBuffer and wraps it in an ImageView using the bitmap's own
     * width, height and ABGR format. A null bitmap becomes a null frame, so either frame may be
     * omitted.
     */
    public static void setLastVideoFramesPlaceholder(final ConferenceCallAPI.ConferenceCallActionCallback cb, final URI uri, final Bitmap mainVideoBitmap, final ImageRotation mainVideoImageRotation, final Bitmap previewVideoBitmap, final ImageRotation previewVideoImageRotation, final boolean availableVideo) {
        // The buffers are held in final locals so the anonymous callback can still log them after
        // native completes.
        final ByteBuffer mainVideoBuffer = ImageView.toByteBuffer(mainVideoBitmap);
        final ByteBuffer previewVideoBuffer = ImageView.toByteBuffer(previewVideoBitmap);
        // The wrapper traces the result and both buffers, then forwards the URI and success flag
        // unchanged to cb.
        ConferenceCallAPI.setLastVideoFramesPlaceholder(new ConferenceCallAPI.ConferenceCallActionCallback() {
            public void onConferenceCallAction(URI uri, boolean success) {
                ReportManagerAPI.trace("CallAPI", "setLastVideoFramesPlaceholder(result=" + success + "): mainBuffer=" + mainVideoBuffer + " previewBuffer=" + previewVideoBuffer);
                cb.onConferenceCallAction(uri, success);
            }
        }, uri, mainVideoBitmap != null ? new ImageView(mainVideoBuffer, mainVideoBitmap.getWidth(), mainVideoBitmap.getHeight(), ImageFormat.IMAGE_FORMAT_ABGR) : null, mainVideoImageRotation, previewVideoBitmap != null ? new ImageView(previewVideoBuffer, previewVideoBitmap.getWidth(), previewVideoBitmap.getHeight(), ImageFormat.IMAGE_FORMAT_ABGR) : null, previewVideoImageRotation, availableVideo);
    }

    /**
     * Overload without availableVideo, which always passes false.
     */
    public static void setLastVideoFramesPlaceholder(ConferenceCallAPI.ConferenceCallActionCallback cb, URI uri, Bitmap mainVideoPlaceholderFrame, ImageRotation mainVideoPlaceholderRotation, Bitmap previewVideoPlaceholderFrame, ImageRotation previewVideoPlaceholderRotation) {
        ConferenceCallAPI.setLastVideoFramesPlaceholder(cb, uri, mainVideoPlaceholderFrame, mainVideoPlaceholderRotation, previewVideoPlaceholderFrame, previewVideoPlaceholderRotation, false);
    }

    /**
     * Event fired while a call is being attached to a conference; it carries the call type and the
     * call URI.
     */
    public static interface EventAttachingConferenceCallCallback {
        void onEventAttachingConferenceCall(ConferenceCallInfo conferenceCall, CallDefinitions.CallType callType, URI call);
    }

    /**
     * Event that carries local and remote MeanOpinionScore values for a conference.
     */
    public static interface EventConferenceCallQualityCallback {
        void onEventConferenceCallQuality(ConferenceCallInfo conferenceCall, CallDefinitions.MeanOpinionScore local, CallDefinitions.MeanOpinionScore remote);
    }

    public static interface EventConferenceCallUpdatedCallback {
        void onEventConferenceCallUpdated(ConferenceCallInfo conferenceCall);
    }

    public static interface EventConferenceCallParticipantUpdatedCallback {
        void onEventConferenceCallParticipantUpdated(URI conferenceCallUri, ConferenceCallParticipant participant);
    }

    /**
     * Each native unsubscribe takes the handle that the matching jniSubscribe returned.
     */
    private native static void jniUnsubscribeEventAttachingConferenceCall(long subscriptionRef);

    private native static void jniUnsubscribeEventConferenceCallQuality(long subscriptionRef);

    private native static void jniUnsubscribeEventConferenceCallUpdated(long subscriptionRef);

    private native static void jniUnsubscribeEventConferenceCallParticipantUpdated(long susbcriptionRef);

    private native static void jniUnsubscribeFilteredEventConferenceCallUpdated(long susbcriptionRef);

    private native static void jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(long susbcriptionRef);

    /**
     * Maps each subscribed callback to its native handle, matched by the callback's equals and
     * hashCode; the map object itself is also the lock for that event.
     */
    private static HashMap<ConferenceCallAPI.EventAttachingConferenceCallCallback, Long> eventAttachingConferenceCallSubscriptions = new HashMap<ConferenceCallAPI.EventAttachingConferenceCallCallback, Long>();
    private static HashMap<ConferenceCallAPI.EventConferenceCallQualityCallback, Long> eventConferenceCallQualitySubscriptions = new HashMap<ConferenceCallAPI.EventConferenceCallQualityCallback, Long>();
    private static HashMap<ConferenceCallAPI.EventConferenceCallUpdatedCallback, Long> eventConferenceCallUpdatedSubscriptions = new HashMap<ConferenceCallAPI.EventConferenceCallUpdatedCallback, Long>();
    private static HashMap<ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback, Long> eventConferenceCallParticipantUpdatedSubscriptions = new HashMap<ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback, Long>();

    /**
     * Each jniSubscribe returns the handle that is stored in the matching map and later passed to
     * jniUnsubscribe.
     */
    private native static long jniSubscribeEventAttachingConferenceCall(ConferenceCallAPI.EventAttachingConferenceCallCallback cb);

    private native static long jniSubscribeEventConferenceCallQuality(ConferenceCallAPI.EventConferenceCallQualityCallback cb);

    private native static long jniSubscribeEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback cb);

    private native static long jniSubscribeEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback cb);

    /**
     * Filtered variants also take a URI, and each (callback, uri) pair gets its own native handle.
     */
    private native static long jniSubscribeFilteredEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback cb, URI uri);

    private native static long jniSubscribeFilteredEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback cb, URI uri);

    /**
     * Repeated subscribes with the same cb are ignored, so at most one native subscription exists
     * per callback. Example: subscribe(a), subscribe(a), unsubscribe(a) makes one native subscribe
     * and one native unsubscribe. The native call runs inside the lock, so no other thread can see
     * cb mapped without its handle.
     */
    public static void subscribeEventAttachingConferenceCall(ConferenceCallAPI.EventAttachingConferenceCallCallback cb) {
        synchronized (ConferenceCallAPI.eventAttachingConferenceCallSubscriptions) {
            if (!ConferenceCallAPI.eventAttachingConferenceCallSubscriptions.containsKey(cb)) {
                ConferenceCallAPI.eventAttachingConferenceCallSubscriptions.put(cb, ConferenceCallAPI.jniSubscribeEventAttachingConferenceCall(cb));
            }
        }
    }

    /**
     * Same guarded pattern as above, using the quality map.
     */
    public static void subscribeEventConferenceCallQuality(ConferenceCallAPI.EventConferenceCallQualityCallback cb) {
        synchronized (ConferenceCallAPI.eventConferenceCallQualitySubscriptions) {
            if (!ConferenceCallAPI.eventConferenceCallQualitySubscriptions.containsKey(cb)) {
                ConferenceCallAPI.eventConferenceCallQualitySubscriptions.put(cb, ConferenceCallAPI.jniSubscribeEventConferenceCallQuality(cb));
            }
        }
    }

    /**
     * Same guarded pattern as above, using the unfiltered conference-updated map.
     */
    public static void subscribeEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback cb) {
        synchronized (ConferenceCallAPI.eventConferenceCallUpdatedSubscriptions) {
            if (!ConferenceCallAPI.eventConferenceCallUpdatedSubscriptions.containsKey(cb)) {
                ConferenceCallAPI.eventConferenceCallUpdatedSubscriptions.put(cb, ConferenceCallAPI.jniSubscribeEventConferenceCallUpdated(cb));
            }
        }
    }

    /**
     * Same guarded pattern as above, using the unfiltered participant-updated map.
     */
    public static void subscribeEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback cb) {
        synchronized (ConferenceCallAPI.eventConferenceCallParticipantUpdatedSubscriptions) {
            if (!ConferenceCallAPI.eventConferenceCallParticipantUpdatedSubscriptions.containsKey(cb)) {
                ConferenceCallAPI.eventConferenceCallParticipantUpdatedSubscriptions.put(cb, ConferenceCallAPI.jniSubscribeEventConferenceCallParticipantUpdated(cb));
            }
        }
    }

    /**
     * Holds native handles keyed by callback and URI, separately from the unfiltered map for the
     * same callback type.
     */
    private static FilteredEventCallbackCollection<ConferenceCallAPI.EventConferenceCallUpdatedCallback, URI, Void> filteredEventConferenceCallUpdatedSubscriptions = new FilteredEventCallbackCollection<ConferenceCallAPI.EventConferenceCallUpdatedCallback, URI, Void>();
    private static FilteredEventCallbackCollection<ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback, URI, Void> filteredEventConferenceCallParticipantUpdatedSubscriptions = new FilteredEventCallbackCollection<ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback, URI, Void>();

    /**
     * Only an identical (cb, uri) pair is skipped, so one callback may watch several conferences.
     * Example: (cb, u1), (cb, u2), (cb, u1) creates two native subscriptions.
     */
    public static void subscribeFilteredEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback cb, URI uri) {
        synchronized (ConferenceCallAPI.filteredEventConferenceCallUpdatedSubscriptions) {
            if (!ConferenceCallAPI.filteredEventConferenceCallUpdatedSubscriptions.contains(cb, uri)) {
                ConferenceCallAPI.filteredEventConferenceCallUpdatedSubscriptions.put(cb, uri, ConferenceCallAPI.jniSubscribeFilteredEventConferenceCallUpdated(cb, uri));
            }
        }
    }

    /**
     * Same per-(callback, URI) guard as above, for participant updates.
     */
    public static void subscribeFilteredEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback cb, URI uri) {
        synchronized (ConferenceCallAPI.filteredEventConferenceCallParticipantUpdatedSubscriptions) {
            if (!ConferenceCallAPI.filteredEventConferenceCallParticipantUpdatedSubscriptions.contains(cb, uri)) {
                ConferenceCallAPI.filteredEventConferenceCallParticipantUpdatedSubscriptions.put(cb, uri, ConferenceCallAPI.jniSubscribeFilteredEventConferenceCallParticipantUpdated(cb, uri));
            }
        }
    }

    /**
     * remove returns null when cb was never subscribed or was already removed; native is then not
     * called, so a repeated unsubscribe has no effect.
     */
    public static void unsubscribeEventAttachingConferenceCall(ConferenceCallAPI.EventAttachingConferenceCallCallback cb) {
        synchronized (ConferenceCallAPI.eventAttachingConferenceCallSubscriptions) {
            Long ref = ConferenceCallAPI.eventAttachingConferenceCallSubscriptions.remove(cb);
            if (ref != null) {
                ConferenceCallAPI.jniUnsubscribeEventAttachingConferenceCall(ref.longValue());
            }
        }
    }

    /**
     * Same remove-then-release pattern as above, using the quality map.
     */
    public static void unsubscribeEventConferenceCallQuality(ConferenceCallAPI.EventConferenceCallQualityCallback cb) {
        synchronized (ConferenceCallAPI.eventConferenceCallQualitySubscriptions) {
            Long ref = ConferenceCallAPI.eventConferenceCallQualitySubscriptions.remove(cb);
            if (ref != null) {
                ConferenceCallAPI.jniUnsubscribeEventConferenceCallQuality(ref.longValue());
            }
        }
    }

    /**
     * Releases only the unfiltered subscription; a filtered one for the same callback must be
     * released with unsubscribeFilteredEventConferenceCallUpdated.
     */
    public static void unsubscribeEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback cb) {
        synchronized (ConferenceCallAPI.eventConferenceCallUpdatedSubscriptions) {
            Long ref = ConferenceCallAPI.eventConferenceCallUpdatedSubscriptions.remove(cb);
            if (ref != null) {
                ConferenceCallAPI.jniUnsubscribeEventConferenceCallUpdated(ref.longValue());
            }
        }
    }

    /**
     * Same remove-then-release pattern as above, using the participant-updated map.
     */
    public static void unsubscribeEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback cb) {
        synchronized (ConferenceCallAPI.eventConferenceCallParticipantUpdatedSubscriptions) {
            Long ref = ConferenceCallAPI.eventConferenceCallParticipantUpdatedSubscriptions.remove(cb);
            if (ref != null) {
                ConferenceCallAPI.jniUnsubscribeEventConferenceCallParticipantUpdated(ref.longValue());
            }
        }
    }

    /**
     * Drops every URI entry for cb at once and releases each handle. Example: after (cb, u1) and
     * (cb, u2) are subscribed, this makes two native unsubscribes; there is no call here that
     * drops just one URI.
     */
    public static void unsubscribeFilteredEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback cb) {
        synchronized (ConferenceCallAPI.filteredEventConferenceCallUpdatedSubscriptions) {
            for (Long ref : ConferenceCallAPI.filteredEventConferenceCallUpdatedSubscriptions.remove(cb)) {
                ConferenceCallAPI.jniUnsubscribeFilteredEventConferenceCallUpdated(ref.longValue());
            }
        }
    }

    /**
     * Same all-URIs release as above, for participant updates.
     */
    public static void unsubscribeFilteredEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback cb) {
        synchronized (ConferenceCallAPI.filteredEventConferenceCallParticipantUpdatedSubscriptions) {
            for (Long ref : ConferenceCallAPI.filteredEventConferenceCallParticipantUpdatedSubscriptions.remove(cb)) {
                ConferenceCallAPI.jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(ref.longValue());
            }
        }
    }

    private native static void jniUnsubscribeEventIncomingConferenceCall(long subscriptionRef);

    /**
     * Incoming-conference events use the same callback-to-handle map scheme as the events above.
     */
    private static HashMap<ConferenceCallAPI.EventIncomingConferenceCallCallback, Long> eventIncomingConferenceCallSubscriptions = new HashMap<ConferenceCallAPI.EventIncomingConferenceCallCallback, Long>();

    public static interface EventIncomingConferenceCallCallback {
        void onEventIncomingConferenceCall(ConferenceCallInfo conferenceCall, CallDefinitions.CallType callType);
    }

    private native static long jniSubscribeEventIncomingConferenceCall(ConferenceCallAPI.EventIncomingConferenceCallCallback cb);

    /**
     * Subscribes only if cb is not already mapped, holding the map lock across the native call.
     */
    public static void subscribeEventIncomingConferenceCall(ConferenceCallAPI.EventIncomingConferenceCallCallback cb) {
        synchronized (ConferenceCallAPI.eventIncomingConferenceCallSubscriptions) {
            if (!ConferenceCallAPI.eventIncomingConferenceCallSubscriptions.containsKey(cb)) {
                ConferenceCallAPI.eventIncomingConferenceCallSubscriptions.put(cb, ConferenceCallAPI.jniSubscribeEventIncomingConferenceCall(cb));
            }
        }
    }

    /**
     * A null handle means cb was never subscribed, and native is skipped.
     */
    public static void unsubscribeEventIncomingConferenceCall(ConferenceCallAPI.EventIncomingConferenceCallCallback cb) {
        synchronized (ConferenceCallAPI.eventIncomingConferenceCallSubscriptions) {
            Long ref = ConferenceCallAPI.eventIncomingConferenceCallSubscriptions.remove(cb);
            if (ref != null) {
                ConferenceCallAPI.jniUnsubscribeEventIncomingConferenceCall(ref.longValue());
            }
        }
    }

    private native static void jniUnsubscribeEventModifyConferenceCallTypeState(long subscriptionRef);

    /**
     * Map from callback to handle for modify-call-type state events, guarded in the same way.
     */
    private static HashMap<ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback, Long> eventModifyConferenceCallTypeStateSubscriptions = new HashMap<ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback, Long>();

    public static interface EventModifyConferenceCallTypeStateCallback {
        /**
         * remote distinguishes a change requested by the other side from a local one, as passed by
         * native.
         */
        void onEventModifyConferenceCallTypeState(URI uri, CallDefinitions.CallType callType, CallDefinitions.ModifyCallTypeState state, CallDefinitions.ModifyCallTypeStateReason reason, boolean remote);
    }

    private native static long jniSubscribeEventModifyConferenceCallTypeState(ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback cb);

    /**
     * Repeated subscribes with the same callback are ignored.
     */
    public static void subscribeEventModifyConferenceCallTypeState(ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback cb) {
        synchronized (ConferenceCallAPI.eventModifyConferenceCallTypeStateSubscriptions) {
            if (!ConferenceCallAPI.eventModifyConferenceCallTypeStateSubscriptions.containsKey(cb)) {
                ConferenceCallAPI.eventModifyConferenceCallTypeStateSubscriptions.put(cb, ConferenceCallAPI.jniSubscribeEventModifyConferenceCallTypeState(cb));
            }
        }
    }

    /**
     * Releases the native handle only when one was stored for cb.
     */
    public static void unsubscribeEventModifyConferenceCallTypeState(ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback cb) {
        synchronized (ConferenceCallAPI.eventModifyConferenceCallTypeStateSubscriptions) {
            Long ref = ConferenceCallAPI.eventModifyConferenceCallTypeStateSubscriptions.remove(cb);
            if (ref != null) {
                ConferenceCallAPI.jniUnsubscribeEventModifyConferenceCallTypeState(ref.longValue());
            }
        }
    }
}
