package com.dortatra.wcl.api;

import android.util.Pair;

import com.dortatra.wcl.ChatDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.EntryId;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferBundle;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Date;
import java.util.List;

/**
 * This class regroups all the messaging and file-transfer operations
 */
public class ConversationAPI
{
	/**
	 * Handle to the COMLib this API was created with; it is assigned only in the constructor and
	 * never reassigned in this class.
	 */
	private COMLib m_comlib;

	/**
	 * Package-private, so applications cannot build a ConversationAPI themselves; instances come
	 * from code in com.dortatra.wcl.api that already holds the COMLib.
	 */
	ConversationAPI(COMLib comlib)
	{
		m_comlib = comlib;
	}

	/**
	 * Defer a message to be sent at a later date
	 * @param cb Callback that will be called when the message is stored in the MO, if null the method won't return any value
	 * @param destination The ID of the user the message will be sent to
	 * @param content The content of the message to be sent
	 * @param deferredTimestamp The time at which the message should be sent, in UTC time. Local time will automatically get converted to UTC
	 */
	public void deferMessage(MessageCallback cb, URI destination, String content, Date deferredTimestamp)
	{
		// Convenience overload: the content is always tagged as text/plain and the opaque tag is
		// the empty string. Callers that send another MIME type or need a tag must call the
		// six-argument native method directly.
		deferMessage(cb, destination, content, deferredTimestamp, new MediaType("text/plain"), "");
	}

	/**
	 * Defer a message to be sent at a later date
	 * @param cb Callback that will be called when the message is stored in the MO, if null the method won't return any value
	 * @param destination The ID of the user the message will be sent to
	 * @param content The content of the message to be sent
	 * @param deferredTimestamp The time at which the message should be sent, in UTC time. Local time will automatically get converted to UTC
	 * @param contentType The MediaType / MIME type of the content contained in 'content'
	 * @param opaqueTag An opaque string associated to this object
	 */
	native public void deferMessage(MessageCallback cb, URI destination, String content, Date deferredTimestamp, MediaType contentType, String opaqueTag);

	/**
	 * Interface for the callback returning a message after it is stored
	 */
	public interface MessageCallback {
		/**
		 * Called when a message is stored in DBMO
		 * @param message The object representation of the message stored
		 */
		void onMessage(ChatMessage message);
	}

	/**
	 * Cancel any pending file transfer (can be used on both sending and receiving sides)
	 * @param fileID ID of the file transfer
	 */
	native public void cancelFile(int fileID);

	/**
	 * Accept an incoming file
	 * @param fileID ID of the file
	 * @param downloadPath the download path to use when the file is downloaded
	 */
	native public void acceptFile(int fileID, FileStorePath downloadPath);

	/**
	 * Accept an incoming file
	 * @param fileID ID of the file
	 */
	public void acceptFile(int fileID)
	{
		// Forwards a null download path to the native overload. Which location is then used is
		// decided on the native side, not here.
		acceptFile(fileID, null);
	}

	/**
	 * Reject an incoming file
	 * @param fileID ID of the file
	 */
	native public void rejectFile(int fileID);

	/**
	 * Get information about a file transfer
	 * @param cb Callback triggered when the info is returned from DBMO
	 * @param fileID The ID of the file transfer
	 */
	native public void getFileTransferInfo(FileCallback cb, int fileID);

	/**
	 * Mark a message as displayed
	 * @param entryId The ID of the message in EntryId format
	 */
	native public void setDisplayed(EntryId entryId);

	/**
	 * Notify the core that we are (not) typing on the specified chat
	 * @param userOrGroupId The ID of the user or group we are (not) typing on
	 * @param isTyping Is the user typing
	 */
	native public void sendIsTyping(URI userOrGroupId, boolean isTyping);

	/**
	 * Revoke an entry
	 * @param cb Callback receiving whether the revoke succeeded
	 * @param entryId The ID of the entry in EntryId format
	 */
	native public void revokeEntry(RevokeCallback cb, EntryId entryId);

	/**
	 * The result carries only a success flag, not the revoked entry. Callers that need the entry
	 * afterwards must look it up again with the EntryId they passed to revokeEntry.
	 */
	public interface RevokeCallback {
		void onRevoke(boolean success);
	}

	/**
	 * Notify the core to resume an incomplete file transfer
	 * @param fileID The ID of the file transfer
	 */
	native public void resumeFile(int fileID);

	/**
	 * Notify the core to start sending all the files
	 * @param cb The callback returning a bundle after the files are stored
	 * @param destination The URI of the remote user we are sending files to
	 * @param fileData A list of FileData objects describing the files to send
	 * @param tech The technology to use for said file bundle
	 */
	native public void sendBundle(BundleCallback cb, URI destination, List<FileData> fileData, FileTransferInfo.Tech tech);

	/**
	 * Single-file counterpart of sendBundle: the stored transfer comes back through FileCallback
	 * as one FileTransferInfo instead of a FileTransferBundle.
	 */
	native public void sendFile(FileCallback cb, URI destination, FileData fileData, FileTransferInfo.Tech tech);

	/**
	 * Notify the core to start sending all the files
	 * @param cb The callback returning a bundle after the files are stored
	 * @param destination The URI of the remote user we are sending files to
	 * @param fileData A list of FileData objects describing the files to send
	 */
	void sendBundle(BundleCallback cb, URI destination, List<FileData> fileData)
	{
		// Package-private, unlike the public native overload, so only code in com.dortatra.wcl.api can
		// rely on FT_TECH_NONE being filled in as the default technology.
		sendBundle(cb, destination, fileData, FileTransferInfo.Tech.FT_TECH_NONE);
	}

	/**
	 * Package-private default for sendFile. Like the bundle variant, it fills in FT_TECH_NONE when
	 * no technology is chosen.
	 */
	void sendFile(FileCallback cb, URI destination, FileData fileData)
	{
		sendFile(cb, destination, fileData, FileTransferInfo.Tech.FT_TECH_NONE);
	}

	/**
	 * Receives the stored bundle from sendBundle, one call per request.
	 */
	public interface BundleCallback {
        void onFileBundle(FileTransferBundle bundle);
    }

	/**
	 * Shared by getFileTransferInfo and sendFile, so the same handler can serve both a lookup and
	 * a new outgoing transfer.
	 */
	public interface FileCallback {
		void onFile(FileTransferInfo file);
	}

	public interface EventMessageAddedCallback {
		void onEventMessageAdded(ChatMessage message);
	}

	public interface EventMessageUpdatedCallback {
		void onEventMessageUpdated(ChatMessage message);
	}

	public interface EventChatbotMessageCallback {
		void onEventChatbotMessage(ChatbotMessage message);
	}

	/**
	 * Local typing is keyed by the destination ('to'), the mirror of the remote typing callback
	 * below, which is keyed by the sender ('from').
	 */
	public interface EventSelfIsTypingCallback {
		void onEventSelfIsTyping(URI to, boolean isTyping);
	}

	public interface EventUserIsTypingCallback {
		void onEventUserIsTyping(URI from, boolean isTyping);
	}

	/**
	 * Reports the new chat state together with the URI of the conversation it belongs to, so one
	 * subscriber can track several conversations.
	 */
	public interface EventChatStateChangedCallback {
		void onEventChatStateChanged(URI from, ChatDefinitions.ChatState state);
	}

	/**
	 * category is handed through as a raw int with no Java-side mapping, for bundles as well as
	 * for single transfers below.
	 */
	public interface EventFileTransferBundleIncomingCallback {
		void onEventIncomingFileTransferBundle(FileTransferBundle bundle, int category);
	}

	public interface EventFileTransferIncomingCallback {
		void onEventIncomingFileTransfer(FileTransferInfo file, int category);
	}

	/**
	 * Fired for each state change of a transfer, as opposed to EventFileTransferAddedCallback,
	 * which is fired when a transfer is first added.
	 */
	public interface EventFileTransferStateChangedCallback {
		void onEventFileTransferStateChanged(FileTransferInfo file);
	}

	public interface EventFileTransferAddedCallback {
		void onEventFileTransferAdded(FileTransferInfo file);
	}

	public interface EventFileTransferBundleStateChangedCallback {
		void onEventFileTransferBundleStateChanged(FileTransferBundle bundle);
	}

	/**
	 * Bundle progress is identified by the int bundle ID only. transferred and total are longs, so
	 * sizes above 2^31 - 1 bytes still fit.
	 */
	public interface EventFileTransferBundleProgressCallback {
		void onEventFileTransferBundleProgress(int bundleID, long transferred, long total);
	}

	/**
	 * Overall progress is transferred out of total. step names the phase the report belongs to,
	 * and stepProgress carries a separate pair of counts for that phase, independent of the
	 * overall pair.
	 */
	public interface EventFileTransferProgressCallback {
		void onEventFileTransferProgress(int fileID, long transferred, long total, FileTransferDefinitions.FileTransferProgressStep step, Pair<Long, Long> stepProgress);
	}

	/**
	 * Subscribe to the event triggered when a new message is added to DBMO.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeEventMessageAdded(EventMessageAddedCallback cb);

	/**
	 * Subscribe to the event triggered when a new message for a specific conversation is added to DBMO.
	 * @param cb The callback to call when such an event happens.
	 * @param from The URI of the conversation we're wishing to get events for.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredEventMessageAdded(EventMessageAddedCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when an existing message is updated in DBMO.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeEventMessageUpdated(EventMessageUpdatedCallback cb);

	/**
	 * Subscribe to the event triggered when an existing message of a specific conversation is updated in DBMO.
	 * @param cb The callback to call when such an event happens.
	 * @param from The URI of the conversation we're wishing to get events for.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when a new chatbot message has been received.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeIncomingChatbotMessageEvent(EventChatbotMessageCallback cb);

	/**
	 * Subscribe to the event triggered when a chatbot message from a particular user has been received.
	 * @param cb The callback to call when such an event happens.
	 * @param from The URI of the user from whom we're wishing to get chatbot messages.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredIncomingChatbotMessageEvent(EventChatbotMessageCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when a local user is typing.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeEventSelfIsTyping(EventSelfIsTypingCallback cb);

	/**
	 * Subscribe to the event triggered when a local user is typing to a specific remote user.
	 * @param cb The callback to call when such an event happens.
	 * @param to The URI of the user from whom we're wishing to get typing events.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb, URI to);

	/**
	 * Subscribe to the event triggered when a remote user is typing.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeEventUserIsTyping(EventUserIsTypingCallback cb);

	/**
	 * Subscribe to the event triggered when a remote user is typing a specific user.
	 * @param cb The callback to call when such an event happens.
	 * @param from The URI of the user from whom we're wishing to get typing events.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when chatstate for a conversation has changed.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeEventChatStateChanged(EventChatStateChangedCallback cb);

	/**
	 * Subscribe to the event triggered when the chatstate of a specific conversation is changed.
	 * @param cb The callback to call when such an event happens.
	 * @param from The URI of the user from whom we're wishing to get chatstate change events.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredEventChatStateChanged(EventChatStateChangedCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when a file transfer bundle is received.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb);

	/**
	 * Subscribe to the event triggered when a file transfer bundle is received from a specific user.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when a file transfer is received.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb);

	/**
	 * Subscribe to the event triggered when a file transfer is received from a specific user.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb, URI from);

	/**
	 * Subscribe to the event triggered when chatstate of a file transfer has changed.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb);

	/**
	 * Subscribe to the event triggered when a particular file transfer state change.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb, URI fileID);

	/**
	 * Subscribe to the event triggered when a file transfer is added.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFileTransferAddedEvent(EventFileTransferAddedCallback cb);

	/**
	 * Subscribe to the event triggered when a particular file transfer is added.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredFileTransferAddedEvent(EventFileTransferAddedCallback cb, URI fileID);

	/**
	 * Subscribe to the event triggered when a file transfer bundle state changes.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb);

	/**
	 * Subscribe to the event triggered when a particular file transfer bundle state changes.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb, URI fileId);

	/**
	 * Subscribe to the event triggered when a file transfer bundle progresses.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb);

	/**
	 * Subscribe to the event triggered when a particular file transfer bundle progresses.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb, int fileId);

	/**
	 * Subscribe to the event triggered when a file transfer progresses.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb);

	/**
	 * Subscribe to the event triggered when a particular file transfer progresses.
	 * @param cb The callback to call when such an event happens.
	 * @return An EventSubscription object that can be used to unsubscribe to the event.
	 */
	native public EventSubscription subscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb, int fileId);


	/**
	 * Send a location object to a specific chat
	 * @param cb A callback to receive an empty location object describing the stored location (transfer has not started yet)
	 * @param destination The URI of the entity to send the location to
	 * @param location The location object to send
	 * @param tech The technology to use for transferring the location
	 */
	native public void sendLocation(LocationCallback cb, URI destination, Location location, FileTransferInfo.Tech tech);

	/**
	 * Send a location object to a specific chat
	 * @param cb A callback to receive an empty location object describing the stored location (transfer has not started yet)
	 * @param destination The URI of the entity to send the location to
	 * @param location The location object to send
	 */
	public void sendLocation(LocationCallback cb, URI destination, Location location)
	{
		// Defaults the technology to FT_TECH_NONE, the same default the file-transfer overloads
		// use.
		sendLocation(cb, destination, location, FileTransferInfo.Tech.FT_TECH_NONE);
	}

	/**
	 * Interface for the callback returning a location after it is stored
	 */
	public interface LocationCallback {
		/**
		 * Called when a location is stored in DBMO
		 * @param location The location stored
		 */
		void onLocation(Location location);
	}

	/**
	 * Send a place object to a specific chat
	 * @param cb A callback to receive an empty location object describing the stored place (transfer has not started yet)
	 * @param destination The URI of the entity to send the place to
	 * @param place The place object to send
	 * @param tech The technology to use for transferring the place
	 */
	native public void sendPlace(LocationCallback cb, URI destination, Place place, String opaqueTag, FileTransferInfo.Tech tech);

	/**
	 * Send a place object to a specific chat
	 * @param cb A callback to receive an empty location object describing the stored place (transfer has not started yet)
	 * @param destination The URI of the entity to send the place to
	 * @param place The place object to send
	 */
	public void sendPlace(LocationCallback cb, URI destination, Place place)
	{
		// Unlike the message overloads, which pass an empty string, this one passes null for the
		// opaque tag. It also passes FT_TECH_NONE for the technology.
		sendPlace(cb, destination, place, null, FileTransferInfo.Tech.FT_TECH_NONE);
	}

	/**
	 * Looks up a stored location by its int id. The result comes back asynchronously through
	 * LocationCallback rather than as a return value.
	 */
	native public void getLocationShare(LocationCallback cb, int id);

	/**
	 * Location state events are scoped to one location id. The ByURI variant below narrows them
	 * further to a single remote URI.
	 */
	native public EventSubscription subscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int id);
	native public EventSubscription subscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int id, URI from);

	/**
	 * Receives the location id alongside the Location object, so one callback instance can serve
	 * several subscriptions.
	 */
	public interface EventLocationStateChangedCallback
	{
		void onEventLocationStateChanged(int locationID, Location location);
	}

	/**
	 * Progress subscriptions take the location id; the ById variant also takes a peer id as a
	 * second filter.
	 */
	native public EventSubscription subscribeLocationProgressEvent(EventLocationProgressCallback fileCallback, int locationID);
	native public EventSubscription subscribeLocationProgressEventById(EventLocationProgressCallback cb, int locationId, int peerId);

	/**
	 * sourceID identifies where the progress report comes from. transferred and total are longs,
	 * as in the file-transfer progress callbacks.
	 */
	public interface EventLocationProgressCallback
	{
		void onEventLocationProgress(int locationID, int sourceID, long transferred, long total);
	}

	/**
	 * Even the unfiltered incoming-location subscription takes a location id. The ByURI variant
	 * adds a sender URI on top of it.
	 */
	native public EventSubscription subscribeIncomingLocationEvent(EventIncomingLocationCallback fileCallback, int locationID);
	native public EventSubscription subscribeIncomingLocationEventByURI(EventIncomingLocationCallback fileCallback, int locationID, URI from);

	/**
	 * The first argument is the subscription ID, not a location ID, so a handler shared by several
	 * subscriptions can tell which one fired.
	 */
	public interface EventIncomingLocationCallback
	{
		void onEventIncomingLocation(int subscriptionID, Location location, int category);
	}

	/**
	 * Reports one participant's disposition state for a file, with the time it applied. In a
	 * group, the same fileID can fire once per participant.
	 */
	public interface EventFileTransferParticipantStateUpdatedCallback
	{
		void onEventFileTransferParticipantStateUpdated(URI fromPeerID, int fileID, URI participantID, FileTransferInfo.DispositionState state, Date time);
	}

	/**
	 * Filtered on both the peer URI and the file ID; there is no unfiltered variant in this class.
	 */
	native public EventSubscription subscribeFilteredFileTransferParticipantStateEvent(EventFileTransferParticipantStateUpdatedCallback fileCallback, URI from, int fileID);

	/**
	 * Same shape as the file-transfer participant callback, with a leading subscription ID and a
	 * location ID in place of the file ID.
	 */
	public interface EventLocationParticipantStateUpdatedCallback
	{
		void onEventLocationParticipantStateUpdated(int subscriptionID, URI fromPeerID, int locationID, URI participantID, FileTransferInfo.DispositionState state, Date time);
	}

	/**
	 * Filtered by subscription ID, peer URI and location ID together.
	 */
	native public EventSubscription subscribeFilteredLocationParticipantStateEvent(EventLocationParticipantStateUpdatedCallback fileCallback, int subscriptionID, URI from, int locationID);

	/**
	 * Unsubscribe to a previously subscribed event
	 * @param subscription An EventSubscription object that was previously returned by one of the subscribe methods
	 */
	native public void unsubscribe(EventSubscription subscription);

	/**
	 * Ignore the warning of an untrusted peer for a specific user.
	 * @param destination The URI of the entity to ignore trust warning for.
	 */
	native public void ignoreWarning(URI destination);

	/**
	 * Resend a message using another technology.
	 * @param entryID The ID of the message.
	 * @param tech The technology to use for resending the message.
	 */
	native public void resendMessage(int entryID, ChatMessage.Tech tech);

	/**
	 * Resend a message using another technology.
	 * @param entryID The ID of the message.
	 */
	public void resendMessage(int entryID)
	{
		// Uses ChatMessage.Tech.TECH_NONE. This is the message technology enum, not
		// FileTransferInfo.Tech as used by the file and location methods.
		resendMessage(entryID, ChatMessage.Tech.TECH_NONE);
	}

	/**
	 * Notify the core to send a message with the specified content to an URI.
	 * @param cb The callback to receive the ChatMessage object if the message is stored successfully
	 * @param destination The URI of the entity to send the message to
	 * @param content String representation of the message body
	 * @param contentType The MediaType / MIME type of the content contained in 'content'
	 * @param tech The technology to use to send the message
	 * @param opaqueTag An opaque string associated to this object
	 * @param resendIfUntrusted Set to true to trigger resend of messages where the recipient was untrusted
	 */
	native public void sendMessage(MessageCallback cb, URI destination, String content, MediaType contentType, ChatMessage.Tech tech, String opaqueTag, boolean resendIfUntrusted);

	/**
	 * Notify the core to send a message with the specified content to an URI.
	 * @param cb The callback to receive the ChatMessage object if the message is stored successfully
	 * @param destination The URI of the entity to send the message to
	 * @param content String representation of the message body
	 * @param contentType The MediaType / MIME type of the content contained in 'content'
	 * @param tech The technology to use to send the message
	 * @param opaqueTag An opaque string associated to this object
	 */
	public void sendMessage(MessageCallback cb, URI destination, String content, MediaType contentType, ChatMessage.Tech tech, String opaqueTag)
	{
		// Defaults resendIfUntrusted to false, so messages to an untrusted recipient are not
		// resent through this overload.
		sendMessage(cb, destination, content, contentType, tech, opaqueTag, false);
	}

	/**
	 * Notify the core to send a message with the specified content to an URI.
	 * @param cb The callback to receive the ChatMessage object if the message is stored successfully
	 * @param destination The URI of the entity to send the message to
	 * @param content String representation of the message body
	 * @param contentType The MediaType / MIME type of the content contained in 'content'
	 * @param tech The technology to use to send the message
	 */
	public void sendMessage(MessageCallback cb, URI destination, String content, MediaType contentType, ChatMessage.Tech tech)
	{
		// The opaque tag defaults to the empty string, matching deferMessage, rather than null as
		// in sendPlace.
		sendMessage(cb, destination, content, contentType, tech, "");
	}

	/**
	 * Notify the core to send a message with the specified content to an URI.
	 * @param cb The callback to receive the ChatMessage object if the message is stored successfully
	 * @param destination The URI of the entity to send the message to
	 * @param content String representation of the message body
	 * @param contentType The MediaType / MIME type of the content contained in 'content'
	 */
	public void sendMessage(MessageCallback cb, URI destination, String content, MediaType contentType)
	{
		// Every sendMessage overload ends at the seven-argument native method. Here that means
		// TECH_NONE, an empty tag and resendIfUntrusted false.
		sendMessage(cb, destination, content, contentType, ChatMessage.Tech.TECH_NONE, "");
	}

}
