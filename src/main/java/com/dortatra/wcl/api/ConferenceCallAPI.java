/*
 * Gives Java code control of conference calls through a thin layer of native methods. Commands
 * such as accept, hold, invite, volume changes and video placeholders are declared native and
 * report back through small callback interfaces. Several overloads only fill in default arguments
 * before they delegate. Event subscriptions are tracked on the Java side: each event type has a
 * map from callback to the long id its native subscribe function returns, and the filtered events
 * use a collection keyed by callback and URI filter. Each subscribe and unsubscribe method locks
 * its own map, so the presence check, the native call and the map update form one step per event
 * type.
 */
package com.dortatra.wcl.api;

import android.graphics.Bitmap;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ConferenceCallAPI {
	
	/**
	 * Handle passed to the constructor and kept for the life of this object.
	 */
	private COMLib m_comlib;

	/**
	 * Package-private, so instances are created only from within com.dortatra.wcl.api.
	 */
	ConferenceCallAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	//
	// Commands
	//
	
	public interface ConferenceCallActionCallback {
		/**
		 * Receives the URI of the conference the action targeted and a boolean result; most
		 * commands below that act on a whole conference take this type as their first argument.
		 */
		void onConferenceCallAction(
			URI conferenceCall,
			boolean result);
	}

	/**
	 * Same as the conference-level callback, plus the URI of the participant or call the action
	 * targeted; used by attachCall and the per-participant hold and unhold.
	 */
	public interface ConferenceCallParticipantActionCallback {
		void onConferenceCallParticipantAction(
			URI conferenceCall,
			URI participant,
			boolean result);
	}

	/**
	 * Carries a full ConferenceCallInfo rather than a boolean, so the caller gets the conference
	 * state instead of a plain success flag.
	 */
	public interface ConferenceCallInfoCallback {
		void onConferenceCallInfo(
			ConferenceCallInfo conferenceCallInfo);
	}

	/**
	 * Shares its shape with ConferenceCallInfoCallback but is a separate type; all three start
	 * families below deliver their result through it.
	 */
	public interface StartConferenceCallCallback {
		void onStartConferenceCall(
			ConferenceCallInfo conferenceCallInfo);
	}

	/**
	 * The answer type is passed through unchanged to the native side along with the callback and
	 * conference URI.
	 */
	public native void acceptConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		CallDefinitions.AnswerCallType answerCallType);

	public native void acceptModifyConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);

	public native void attachCall(
		ConferenceCallParticipantActionCallback actionCallback,
		URI conferenceCall,
		URI call);

	public native void cancelModifyConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);
	
	/**
	 * Returns nothing directly; the info arrives through the callback.
	 */
	public native void getConferenceCallInfo(
		ConferenceCallInfoCallback conferenceCallInfoCallback,
		URI conferenceCall);

	/**
	 * Unlike the commands, the volume getters return an int synchronously and take no callback.
	 */
	public native int getConferenceCallMicVolume(
		URI conferenceCall);

	public native int getConferenceCallSpeakerVolume(
		URI conferenceCall);

	public native void holdConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);

	public native void holdConferenceCallParticipant(
		ConferenceCallParticipantActionCallback actionCallback,
		URI conferenceCall,
		URI participant);

	/**
	 * The participants are given as a List, while the start methods take a Set.
	 */
	public native void inviteParticipants(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		List<URI> participants);
	
	/**
	 * Takes no callback, so the caller gets no result for this command from this method.
	 */
	public native void leaveConferenceCall(
		URI conferenceCall);

	public native void modifyConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		CallDefinitions.ModifyCallType callType);

	public native void rejectConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);

	public native void rejectModifyConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);
	
	public native void removeParticipants(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		List<URI> participants);

	/**
	 * The level is a raw int passed straight to native code, with no range check here.
	 */
	public native void setConferenceCallMicVolume(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		int volumeLevel);
	
	public native void setConferenceCallSpeakerVolume(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		int volumeLevel);
	
	/**
	 * Convenience overload that calls the native version with decodeReceivedVideoFrameEnable set
	 * to false.
	 */
	public void setLastVideoFramesPlaceholder(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		Bitmap mainReceivedVideoFrameImage,
		ImageRotation mainReceivedVideoFrameImageRotation,
		Bitmap previewSentVideoFrameImage,
		ImageRotation previewSentVideoFrameImageRotation) {
		setLastVideoFramesPlaceholder(
			actionCallback,
			conferenceCall,
			mainReceivedVideoFrameImage,
			mainReceivedVideoFrameImageRotation,
			previewSentVideoFrameImage,
			previewSentVideoFrameImageRotation,
			false);
	}
	
	/**
	 * Full form that takes the two frame images, each with its own rotation, plus the decode flag
	 * that the shorter overload fixes to false.
	 */
	public native void setLastVideoFramesPlaceholder(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		Bitmap mainReceivedVideoFrameImage,
		ImageRotation mainReceivedVideoFrameImageRotation,
		Bitmap previewSentVideoFrameImage,
		ImageRotation previewSentVideoFrameImageRotation,
		boolean decodeReceivedVideoFrameEnable);

	public native void setHideMyVideoEnable(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		boolean hideMyVideo);
	
	public native void setHideMyVideoImage(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall,
		Bitmap image,
		ImageRotation imageRotation);

	public native void showLastVideoFrames(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);
	
	/**
	 * Calls the five-argument native version with an empty subject and empty details.
	 */
	public void startConferenceCall(
			StartConferenceCallCallback startCallback,
			Set<URI> participants,
			CallDefinitions.CallType callType) {
		startConferenceCall(startCallback, participants, callType, "", "");
	}
	
	/**
	 * Keeps the given subject and passes an empty details string.
	 */
	public void startConferenceCall(
			StartConferenceCallCallback startCallback,
			Set<URI> participants,
			CallDefinitions.CallType callType,
			String subject) {
		startConferenceCall(startCallback, participants, callType, subject, "");
	}
	
	/**
	 * The participants come as a Set of URIs, so a URI given twice in the caller's set counts
	 * once.
	 */
	public native void startConferenceCall(
		StartConferenceCallCallback startCallback,
		Set<URI> participants,
		CallDefinitions.CallType callType,
		String subject,
		String details);
	
	/**
	 * Takes URIs of existing calls to merge instead of participants, and defaults subject and
	 * details to empty strings like the other start families.
	 */
	public void startConferenceCallMergingCalls(StartConferenceCallCallback startCallback, Set<URI> callsToMerge, CallDefinitions.CallType callType) {
		startConferenceCallMergingCalls(startCallback, callsToMerge, callType, "", "");
	}
	
	public void startConferenceCallMergingCalls(StartConferenceCallCallback startCallback, Set<URI> callsToMerge, CallDefinitions.CallType callType, String subject) {
		startConferenceCallMergingCalls(startCallback, callsToMerge, callType, subject, "");
	}
	
	public native void startConferenceCallMergingCalls(StartConferenceCallCallback startCallback, Set<URI> callsToMerge, CallDefinitions.CallType callType, String subject, String details);
	
	/**
	 * Combines a set of participants with one existing call URI; the defaults for subject and
	 * details follow the same pattern as the plain start overloads.
	 */
	public void startConferenceCallWithCall(
			StartConferenceCallCallback startCallback,
			Set<URI> participants,
			URI call,
			CallDefinitions.CallType callType) {
		startConferenceCallWithCall(startCallback, participants, call, callType, "", "");
	}
	
	public void startConferenceCallWithCall(
			StartConferenceCallCallback startCallback,
			Set<URI> participants,
			URI call,
			CallDefinitions.CallType callType,
			String subject) {
		startConferenceCallWithCall(startCallback, participants, call, callType, subject, "");
	}
	
	public native void startConferenceCallWithCall(
		StartConferenceCallCallback startCallback,
		Set<URI> participants,
		URI call,
		CallDefinitions.CallType callType,
		String subject,
		String details);
	
	public native void unholdConferenceCall(
		ConferenceCallActionCallback actionCallback,
		URI conferenceCall);

	public native void unholdConferenceCallParticipant(
		ConferenceCallParticipantActionCallback actionCallback,
		URI conferenceCall,
		URI participant);

	//
	// Events
	//
	
	public interface EventAttachingConferenceCallCallback {
		/**
		 * Reports a conference together with the call type and the URI of the call being attached
		 * to it.
		 */
		void onEventAttachingConferenceCall(
			ConferenceCallInfo conferenceCallInfo,
			CallDefinitions.CallType callType,
			URI callToAttach);
	}
	
	public interface EventConferenceCallQualityCallback {
		/**
		 * Gives separate mean-opinion-score values for the uplink and downlink directions.
		 */
		void onEventConferenceCallQuality(
			ConferenceCallInfo conferenceCallInfo,
			CallDefinitions.MeanOpinionScore mosUplink,
			CallDefinitions.MeanOpinionScore mosDownlink);
	}
	
	public interface EventConferenceCallUpdatedCallback {
		void onEventConferenceCallUpdated(
			ConferenceCallInfo conferenceCallInfo);
	}

	public interface EventConferenceCallParticipantUpdatedCallback {
		/**
		 * Passes only the conference URI plus the changed participant, not the whole
		 * ConferenceCallInfo.
		 */
		void onEventConferenceCallParticipantUpdated(
			URI conferenceCall,
			ConferenceCallParticipant participant);
	}
	
	public interface EventIncomingConferenceCallCallback {
		void onEventIncomingConferenceCall(
			ConferenceCallInfo conferenceCallInfo,
			CallDefinitions.CallType incomingCallType);
	}
	
	public interface EventModifyConferenceCallTypeStateCallback {
		/**
		 * iSentModifyRequest tells whether the state change belongs to a request this side sent or
		 * to one it received.
		 */
		void onEventModifyConferenceCallTypeState(
			URI conferenceCall,
			CallDefinitions.CallType modifyCallType,
			CallDefinitions.ModifyCallTypeState modifyCallTypeState,
			CallDefinitions.ModifyCallTypeStateReason reason,
			boolean iSentModifyRequest);
	}
	
	/**
	 * Maps each callback to the native subscription id it got. Keys are compared with the
	 * callback's equals and hashCode, and the map object itself is the lock used by the matching
	 * subscribe and unsubscribe methods.
	 */
	private HashMap<EventAttachingConferenceCallCallback, Long> eventAttachingConferenceCallSubscriptions = new HashMap<EventAttachingConferenceCallCallback, Long>();
	
	/**
	 * Returns the id the unsubscribe counterpart needs; that id is reachable only through the map,
	 * so it has to be stored.
	 */
	private native long jniSubscribeEventAttachingConferenceCall(EventAttachingConferenceCallCallback callback);
	
	private native void jniUnsubscribeEventAttachingConferenceCall(long subscriptionId);
	
	private HashMap<EventConferenceCallQualityCallback, Long> eventConferenceCallQualitySubscriptions = new HashMap<EventConferenceCallQualityCallback, Long>();
	
	private native long jniSubscribeEventConferenceCallQuality(EventConferenceCallQualityCallback callback);
	
	private native void jniUnsubscribeEventConferenceCallQuality(long subscriptionId);
	
	private HashMap<EventConferenceCallUpdatedCallback, Long> eventConferenceCallUpdatedSubscriptions = new HashMap<EventConferenceCallUpdatedCallback, Long>();
	
	private native long jniSubscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback callback);
	
	private native void jniUnsubscribeEventConferenceCallUpdated(long subscriptionId);
	
	private HashMap<EventConferenceCallParticipantUpdatedCallback, Long> eventConferenceCallParticipantUpdatedSubscriptions = new HashMap<EventConferenceCallParticipantUpdatedCallback, Long>();
	
	private native long jniSubscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback callback);
	
	private native void jniUnsubscribeEventConferenceCallParticipantUpdated(long subscriptionId);
	
	private HashMap<EventIncomingConferenceCallCallback, Long> eventIncomingConferenceCallSubscriptions = new HashMap<EventIncomingConferenceCallCallback, Long>();
	
	private native long jniSubscribeEventIncomingConferenceCall(EventIncomingConferenceCallCallback callback);
	
	private native void jniUnsubscribeEventIncomingConferenceCall(long subscriptionId);
	
	private HashMap<EventModifyConferenceCallTypeStateCallback, Long> eventModifyConferenceCallTypeStateSubscriptions = new HashMap<EventModifyConferenceCallTypeStateCallback, Long>();
	
	private native long jniSubscribeEventModifyConferenceCallTypeState(EventModifyConferenceCallTypeStateCallback callback);
	
	private native void jniUnsubscribeEventModifyConferenceCallTypeState(long subscriptionId);
	
	/**
	 * Keyed by the pair of callback and URI filter, so one callback can hold several native
	 * subscriptions, one per filter.
	 */
	private FilteredEventCallbackCollection<EventConferenceCallUpdatedCallback, URI, Void> filteredEventConferenceCallUpdatedSubscriptions = new FilteredEventCallbackCollection<EventConferenceCallUpdatedCallback, URI, Void>();
	
	private native long jniSubscribeFilteredEventConferenceCallUpdated(EventConferenceCallUpdatedCallback callback, URI filter);
	
	private native void jniUnsubscribeFilteredEventConferenceCallUpdated(long subscriptionId);
	
	private FilteredEventCallbackCollection<EventConferenceCallParticipantUpdatedCallback, URI, Void> filteredEventConferenceCallParticipantUpdatedSubscriptions = new FilteredEventCallbackCollection<EventConferenceCallParticipantUpdatedCallback, URI, Void>();
	
	private native long jniSubscribeFilteredEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback callback, URI filter);
	
	private native void jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(long subscriptionId);
	
	/**
	 * Holding the lock across the check, the native call and the put means two threads that
	 * subscribe the same callback at once cause only one native subscription. A second call with a
	 * callback already present is a no-op.
	 */
	public void subscribeEventAttachingConferenceCall(EventAttachingConferenceCallCallback callback) {
		synchronized (eventAttachingConferenceCallSubscriptions) {
			if (!eventAttachingConferenceCallSubscriptions.containsKey(callback)) {
				long subscriptionId = jniSubscribeEventAttachingConferenceCall(callback);
				eventAttachingConferenceCallSubscriptions.put(callback, subscriptionId);
			}
		}
	}
	
	public void subscribeEventConferenceCallQuality(EventConferenceCallQualityCallback callback) {
		synchronized (eventConferenceCallQualitySubscriptions) {
			if (!eventConferenceCallQualitySubscriptions.containsKey(callback)) {
				long subscriptionId = jniSubscribeEventConferenceCallQuality(callback);
				eventConferenceCallQualitySubscriptions.put(callback, subscriptionId);
			}
		}
	}
	
	/**
	 * The unfiltered updated subscription is kept in its own map, separate from the filtered
	 * collection, so the same callback can be registered both ways.
	 */
	public void subscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback callback) {
		synchronized (eventConferenceCallUpdatedSubscriptions) {
			if (!eventConferenceCallUpdatedSubscriptions.containsKey(callback)) {
				long subscriptionId = jniSubscribeEventConferenceCallUpdated(callback);
				eventConferenceCallUpdatedSubscriptions.put(callback, subscriptionId);
			}
		}
	}
	
	public void subscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback callback) {
		synchronized (eventConferenceCallParticipantUpdatedSubscriptions) {
			if (!eventConferenceCallParticipantUpdatedSubscriptions.containsKey(callback)) {
				long subscriptionId = jniSubscribeEventConferenceCallParticipantUpdated(callback);
				eventConferenceCallParticipantUpdatedSubscriptions.put(callback, subscriptionId);
			}
		}
	}
	
	public void subscribeEventIncomingConferenceCall(EventIncomingConferenceCallCallback callback) {
		synchronized (eventIncomingConferenceCallSubscriptions) {
			if (!eventIncomingConferenceCallSubscriptions.containsKey(callback)) {
				long subscriptionId = jniSubscribeEventIncomingConferenceCall(callback);
				eventIncomingConferenceCallSubscriptions.put(callback, subscriptionId);
			}
		}
	}
	
	public void subscribeEventModifyConferenceCallTypeState(EventModifyConferenceCallTypeStateCallback callback) {
		synchronized (eventModifyConferenceCallTypeStateSubscriptions) {
			if (!eventModifyConferenceCallTypeStateSubscriptions.containsKey(callback)) {
				long subscriptionId = jniSubscribeEventModifyConferenceCallTypeState(callback);
				eventModifyConferenceCallTypeStateSubscriptions.put(callback, subscriptionId);
			}
		}
	}
	
	/**
	 * The duplicate check is per pair: subscribing callback A with conference URI X and then with
	 * URI Y makes two native subscriptions, while repeating A with X does nothing.
	 */
	public void subscribeFilteredEventConferenceCallUpdated(EventConferenceCallUpdatedCallback callback, URI filter) {
		synchronized (filteredEventConferenceCallUpdatedSubscriptions) {
			if (!filteredEventConferenceCallUpdatedSubscriptions.contains(callback, filter)) {
				long subscriptionId = jniSubscribeFilteredEventConferenceCallUpdated(callback, filter);
				filteredEventConferenceCallUpdatedSubscriptions.put(callback, filter, subscriptionId);
			}
		}
	}

	public void subscribeFilteredEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback callback, URI filter) {
		synchronized (filteredEventConferenceCallParticipantUpdatedSubscriptions) {
			if (!filteredEventConferenceCallParticipantUpdatedSubscriptions.contains(callback, filter)) {
				long subscriptionId = jniSubscribeFilteredEventConferenceCallParticipantUpdated(callback, filter);
				filteredEventConferenceCallParticipantUpdatedSubscriptions.put(callback, filter, subscriptionId);
			}
		}
	}
	
	/**
	 * remove returns null for a callback that was never subscribed or was already removed, in
	 * which case nothing is sent to native code. The entry is dropped before the native call,
	 * under the same lock as subscribe.
	 */
	public void unsubscribeEventAttachingConferenceCall(EventAttachingConferenceCallCallback callback) {
		synchronized (eventAttachingConferenceCallSubscriptions) {
			Long subscriptionId = eventAttachingConferenceCallSubscriptions.remove(callback);
			if (subscriptionId != null) {
				jniUnsubscribeEventAttachingConferenceCall(subscriptionId);
			}
		}
	}
	
	public void unsubscribeEventConferenceCallQuality(EventConferenceCallQualityCallback callback) {
		synchronized (eventConferenceCallQualitySubscriptions) {
			Long subscriptionId = eventConferenceCallQualitySubscriptions.remove(callback);
			if (subscriptionId != null) {
				jniUnsubscribeEventConferenceCallQuality(subscriptionId);
			}
		}
	}
	
	public void unsubscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback callback) {
		synchronized (eventConferenceCallUpdatedSubscriptions) {
			Long subscriptionId = eventConferenceCallUpdatedSubscriptions.remove(callback);
			if (subscriptionId != null) {
				jniUnsubscribeEventConferenceCallUpdated(subscriptionId);
			}
		}
	}
	
	public void unsubscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback callback) {
		synchronized (eventConferenceCallParticipantUpdatedSubscriptions) {
			Long subscriptionId = eventConferenceCallParticipantUpdatedSubscriptions.remove(callback);
			if (subscriptionId != null) {
				jniUnsubscribeEventConferenceCallParticipantUpdated(subscriptionId);
			}
		}
	}
	
	/**
	 * As with the other unsubscribe methods, unsubscribing twice is harmless because the second
	 * remove finds no id.
	 */
	public void unsubscribeEventIncomingConferenceCall(EventIncomingConferenceCallCallback callback) {
		synchronized (eventIncomingConferenceCallSubscriptions) {
			Long subscriptionId = eventIncomingConferenceCallSubscriptions.remove(callback);
			if (subscriptionId != null) {
				jniUnsubscribeEventIncomingConferenceCall(subscriptionId);
			}
		}
	}
	
	public void unsubscribeEventModifyConferenceCallTypeState(EventModifyConferenceCallTypeStateCallback callback) {
		synchronized (eventModifyConferenceCallTypeStateSubscriptions) {
			Long subscriptionId = eventModifyConferenceCallTypeStateSubscriptions.remove(callback);
			if (subscriptionId != null) {
				jniUnsubscribeEventModifyConferenceCallTypeState(subscriptionId);
			}
		}
	}
	
	/**
	 * Takes no filter, so it releases every id that remove(callback) returns for this callback,
	 * one native unsubscribe per id.
	 */
	public void unsubscribeFilteredEventConferenceCallUpdated(EventConferenceCallUpdatedCallback callback) {
		synchronized (filteredEventConferenceCallUpdatedSubscriptions) {
			for (Long subscriptionId : filteredEventConferenceCallUpdatedSubscriptions.remove(callback)) {
				jniUnsubscribeFilteredEventConferenceCallUpdated(subscriptionId);
			}
		}
	}

	/**
	 * The loop runs while the lock is held, so a concurrent subscribe for this collection waits
	 * until all of these native unsubscribes have finished.
	 */
	public void unsubscribeFilteredEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback callback) {
		synchronized (filteredEventConferenceCallParticipantUpdatedSubscriptions) {
			for (Long subscriptionId : filteredEventConferenceCallParticipantUpdatedSubscriptions.remove(callback)) {
				jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(subscriptionId);
			}
		}
	}

}
