package com.dortatra.wcl.api;

import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The send, load and revoke methods are native and answer through the callback interfaces declared
 * here. Shorter overloads fill in TECH_NONE or FT_TECH_NONE and a null opaqueTag, then call the
 * native form.
 */
public class BroadcastAPI {
    private COMLib m_comlib;

    /**
     * Package-private, so only code in com.dortatra.wcl.api creates this object.
     */
    BroadcastAPI(COMLib comlib) {
        m_comlib = comlib;
    }

//<editor-fold desc="Inner Classes">

    public static class EntriesList {
        /**
         * The three maps share one shape, an Integer key mapped to a list of URIs, with one map
         * per entry kind: files, locations and messages.
         */
        private final Map<Integer, java.util.List<URI>> mFilesList;
        private final Map<Integer, java.util.List<URI>> mLocations;
        private final Map<Integer, java.util.List<URI>> mMessages;

        /**
         * The constructor is private, so no other Java class can create an EntriesList. The maps
         * are stored as given, without copying, and nothing here rejects null.
         */
        private EntriesList(final Map<Integer, List<URI>> filesList, final Map<Integer, List<URI>> locationsList, final Map<Integer, List<URI>> messagesList)
        {
            mFilesList = filesList;
            mLocations = locationsList;
            mMessages = messagesList;
        }

        /**
         * Returns the stored map itself, so changes a caller makes are seen by every other holder
         * of this EntriesList. The final fields fix only the references, not the map contents.
         */
        public Map<Integer, java.util.List<URI>> getFiles()
        {
            return mFilesList;
        }

        public Map<Integer, java.util.List<URI>> getLocations()
        {
            return mLocations;
        }

        public Map<Integer, java.util.List<URI>> getMessages()
        {
            return mMessages;
        }
    }

    /**
     * Defines the signature of the callback used to receive response to the {@link #loadGroup(LoadGroupCallback, URI)}
     * and {@link #loadGroup(LoadGroupCallback, Set)} methods.
     */
    public interface LoadGroupCallback
    {
        /**
         * {@link #loadGroup(LoadGroupCallback, URI)}
         * {@link #loadGroup(LoadGroupCallback, Set)}
         * @param groupInfo {@link GroupChatInfo} object containing the information about the Broadcast Group.
         */
        void onGroupLoaded(final GroupChatInfo groupInfo);
    }

    /**
     * Defines the signature of the callback used to receive response to the {@link #revokeFile(RevokeCallback, int, URI)},
     * {@link #revokeMessage(RevokeCallback, int, URI)} and {@link #revokeLocation(RevokeCallback, int, URI)}
     * methods.
     */
    public interface RevokeCallback
    {
        /**
         * {@link #revokeFile(RevokeCallback, int, URI)}
         * {@link #revokeMessage(RevokeCallback, int, URI)}
         * {@link #revokeLocation(RevokeCallback, int, URI)}
         * @param success The result of this operation:
         *                <ul>
         *                  <li>true: The revocation process was successfully completed.</li>
         *                  <li>false: The revocation process was not successful.</li>
         *                </ul>
         */
        void onRevoked(boolean success);
    }

    /**
     * Defines the signature of the callback used to receive response to {@link #sendFile(FileCallback, Set, FileData, FileTransferInfo.Tech, String)}
     * method.
     */
    public interface FileCallback
    {
        /**
         * {@link #sendFile(FileCallback, Set, FileData)}
         * {@link #sendFile(FileCallback, URI, Set, FileData)}
         * {@link #loadFile(FileCallback, int)}
         * @param fileInfo {@link FileTransferInfo} of the uploaded or loaded file
         */
        void onFile(final FileTransferInfo fileInfo);

    }

    /**
     * Defines the signature of the callback used to receive response to {@link #sendLocation(LocationCallback, Set, Location, String)}
     * and {@link #sendPlace(LocationCallback, Set, Place, String)} methods.
     */
    public interface LocationCallback
    {
        /**
         * {@link #loadLocation(LocationCallback, int)}
         * {@link #sendLocation(LocationCallback, Set, Location)}
         * {@link #sendLocation(LocationCallback, URI, Set, Location)}
         * {@link #sendPlace(LocationCallback, Set, Place)}
         * {@link #sendPlace(LocationCallback, URI, Set, Place)}
         * @param location {@link Location} of the uploaded or loaded location
         */
        void onLocation(final Location location);
    }

    /**
     * Defines the signature of the callback used to receive response to {@link #sendMessage(MessageCallback, Set, byte[], MediaType, ChatMessage.Tech, String)}
     * and {@link #sendMessage(MessageCallback, URI, Set, byte[], MediaType, ChatMessage.Tech, String)} methods.
     */
    public interface MessageCallback
    {
        /**
         * {@link #loadMessage(MessageCallback, int)}
         * {@link #sendMessage(MessageCallback, Set, byte[], MediaType)}
         * {@link #sendMessage(MessageCallback, Set, byte[], MediaType, String)}
         * {@link #sendMessage(MessageCallback, Set, byte[], MediaType, ChatMessage.Tech)}
         * {@link #sendMessage(MessageCallback, Set, byte[], MediaType, ChatMessage.Tech, String)}
         * {@link #sendMessage(MessageCallback, URI, Set, byte[], MediaType)}
         * {@link #sendMessage(MessageCallback, URI, Set, byte[], MediaType, String)}
         * {@link #sendMessage(MessageCallback, URI, Set, byte[], MediaType, ChatMessage.Tech)}
         * {@link #sendMessage(MessageCallback, URI, Set, byte[], MediaType, ChatMessage.Tech, String)}
         * @param message {@link GroupChatMessage} of the loaded or sent message
         */
        void onMessage(final GroupChatMessage message);
    }

    /**
     * Defines the signature of the callback used to receive response to {@link #loadRevocableEntries(LoadEntriesListCallback, URI)}
     * method.
     */
    public interface LoadEntriesListCallback
    {
        /**
         * {@link #loadRevocableEntries(LoadEntriesListCallback, URI)}
         * @param entriesList {@link EntriesList} object containing information about all entries that are revocable.
         */
        void onEntriesList(EntriesList entriesList);
    }

    /**
     * Defines the signature of the callback used to receive response to {@link #loadRevocableGroups(LoadGroupURIsListCallback)}
     * method.
     */
    public interface LoadGroupURIsListCallback
    {
        /**
         * {@link #loadRevocableGroups(LoadGroupURIsListCallback)}
         * @param groupURIs list containing the groupURIs of all Broadcast Groups that have at least one revocable entry.
         */
        void onGroupURIsList(final List<URI> groupURIs);
    }

    /** Event for a file is updated (for example, the file name)
     * @param cb The {@link EventFileUpdatedCallback} callback to be triggered to report events.
     * @return The subscription object.
     */
    public native EventSubscription subscribeEventFileUpdated(EventFileUpdatedCallback cb);

    /**
     * Event for the file revocation state change.<br>
     * In order to list the revocable files use any of the {@link #loadGroup(LoadGroupCallback, URI)},
     * {@link #loadGroup(LoadGroupCallback, Set)}, {@link #loadRevocableEntries(LoadEntriesListCallback, URI)},
     * {@link #loadRevocableGroups(LoadGroupURIsListCallback)} methods.
     * @param cb The {@link EventEntryRevocationStateChangedCallback} callback to be triggered to report events.
     * @return The subscription object.
     */
    public native EventSubscription subscribeEventFileRevocationStateChanged(EventEntryRevocationStateChangedCallback cb);

    /** Event for a location is updated (for example, the place name)
     * @param cb The {@link EventLocationUpdatedCallback} callback to be triggered to report events.
     * @return The subscription object.
     */
    public native EventSubscription subscribeEventLocationUpdated(EventLocationUpdatedCallback cb);

    /**
     * Event for the location revocation state change.<br>
     * In order to list the revocable location use any of the {@link #loadGroup(LoadGroupCallback, URI)},
     * {@link #loadGroup(LoadGroupCallback, Set)}, {@link #loadRevocableEntries(LoadEntriesListCallback, URI)},
     * {@link #loadRevocableGroups(LoadGroupURIsListCallback)} methods.
     * @param cb The {@link EventEntryRevocationStateChangedCallback} callback to be triggered to report events.
     * @return The subscription object.
     */
    public native EventSubscription subscribeEventLocationRevocationStateChanged(EventEntryRevocationStateChangedCallback cb);

    /** Event for a message is updated (for example, the message content)
     * @param cb The {@link EventMessageUpdatedCallback} callback to be triggered to report events.
     * @return The subscription object.
     */
    public native EventSubscription subscribeEventMessageUpdated(EventMessageUpdatedCallback cb);

    /**
     * Event for the message revocation state change.<br>
     * In order to list the revocable messages use any of the {@link #loadGroup(LoadGroupCallback, URI)},
     * {@link #loadGroup(LoadGroupCallback, Set)}, {@link #loadRevocableEntries(LoadEntriesListCallback, URI)},
     * {@link #loadRevocableGroups(LoadGroupURIsListCallback)} methods.
     * @param cb The {@link EventEntryRevocationStateChangedCallback} callback to be triggered to report events.
     * @return The subscription object.
     */
    public native EventSubscription subscribeEventMessageRevocationStateChanged(EventEntryRevocationStateChangedCallback cb);

    /** Event for a filtered file is updated (for example, the file name)
     * @param cb The {@link EventFileUpdatedCallback} callback to be triggered to report events.
     * @param groupURI Receives updates for entries that belong only to this {@link URI}.
     * @return The subscription object.
     */
    public native EventSubscription subscribeFilteredEventFileUpdated(EventFileUpdatedCallback cb, final URI groupURI);

    /** Event for a filtered location is updated (for example, the place name)
     * @param cb The {@link EventLocationUpdatedCallback} callback to be triggered to report events.
     * @param groupURI Receives updates for entries that belong only to this {@link URI}.
     * @return The subscription object.
     */
    public native EventSubscription subscribeFilteredEventLocationUpdated(EventLocationUpdatedCallback cb, final URI groupURI);

    /** Event for a filtered message is updated (for example, the message content)
     * @param cb The {@link EventMessageUpdatedCallback} callback to be triggered to report events.
     * @param groupURI Receives updates for entries that belong only to this {@link URI}.
     * @return The subscription object.
     */
    public native EventSubscription subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb, final URI groupURI);

    /**
     * {@link #subscribeEventFileUpdated(EventFileUpdatedCallback)}
     * {@link #subscribeFilteredEventFileUpdated(EventFileUpdatedCallback, URI)}
     */
    public  interface EventFileUpdatedCallback
    {
        /**
         * Shared by the global and the group-filtered subscriptions, so one instance subscribed to
         * both cannot tell which one fired.
         */
        void onEventFileUpdated(FileTransferInfo info);
    }

    /**
     * {@link #subscribeEventLocationUpdated(EventLocationUpdatedCallback)}
     * {@link #subscribeFilteredEventLocationUpdated(EventLocationUpdatedCallback, URI)}
     */
    public interface EventLocationUpdatedCallback
    {
        void onEventLocationUpdated(Location location);
    }


    /**
     * {@link #subscribeEventFileRevocationStateChanged(EventEntryRevocationStateChangedCallback)}
     * {@link #subscribeEventLocationRevocationStateChanged(EventEntryRevocationStateChangedCallback)}
     * {@link #subscribeEventMessageRevocationStateChanged(EventEntryRevocationStateChangedCallback)}
     */
    public interface EventEntryRevocationStateChangedCallback
    {
        /**
         * One interface serves files, locations and messages, and the arguments carry no entry
         * kind. Subscribe a separate instance per kind to tell them apart.
         */
        void onEntryRevocationStateChanged(URI groupURI, int entryId, URI participant,boolean revoked);
    }

    /**
     * {@link #subscribeFilteredEventFileProgressUpdated(EventFileProgressUpdatedCallback, int)}
     */
    public interface EventFileProgressUpdatedCallback
    {
        /**
         * The byte counts are long, so files beyond Integer.MAX_VALUE bytes (about 2 GiB) fit
         * without overflow. A percentage in long arithmetic is bytesTransfered * 100 / totalBytes,
         * so 512 * 100 / 2048 = 25; check totalBytes for zero first.
         */
        void onEventFileProgressUpdated(int fileId, long bytesTransfered, long totalBytes, FileTransferDefinitions.FileTransferProgressStep ftProgressStep, Pair<Long, Long> transferRate);
    }

    /**
     * This will invoked each time a file transfer send progress is updated through {@link #sendFile(FileCallback, Set, FileData, String)}
     * @param cb The {@link EventFileProgressUpdatedCallback} callback to be triggered to report events.
     * @param fileId The id of the file to receive updates for.
     * @return The subscription object.
     */
    public native EventSubscription subscribeFilteredEventFileProgressUpdated(EventFileProgressUpdatedCallback cb, int fileId);

    /**
     * Event for a file participant's state is updated
     * @param cb The {@link EventFileParticipantStateUpdatedCallback} callback to be triggered to report events
     * @param fileId The id of the file to receive updates for.
     * @return The subscription object
     */
    public native EventSubscription subscribeFilteredEventFileParticipantStateUpdated(EventFileParticipantStateUpdatedCallback cb, int fileId);

    /**
     * {@link #subscribeFilteredEventFileParticipantStateUpdated(EventFileParticipantStateUpdatedCallback, int)}
     */
    public interface EventFileParticipantStateUpdatedCallback
    {
        /**
         * File and location participant updates both use FileTransferInfo.DispositionState, while
         * message updates use ChatMessage.State.
         */
        void onEventFileParticipantStateUpdated(int fileId, URI participant, FileTransferInfo.DispositionState state, Date stateTimestamp);
    }


    /** Event for a location participant's state is updated
     * @param cb The {@link EventLocationParticipantStateUpdatedCallback} callback to be triggered to report events.
     * @param locationId The id of the location to receive updates for.
     * @return The subscription object.
     */
    public native EventSubscription subscribeFilteredEventLocationParticipantStateUpdated(EventLocationParticipantStateUpdatedCallback cb, int locationId);

    /**
     * {@link #subscribeFilteredEventLocationParticipantStateUpdated(EventLocationParticipantStateUpdatedCallback, int)}
     */
    public interface EventLocationParticipantStateUpdatedCallback
    {
        /**
         * Uses the same DispositionState type as files, so one mapping of states serves both.
         */
        void onEventLocationParticipantStateUpdated(int locationId, URI participant, FileTransferInfo.DispositionState state, Date stateTimestamp);
    }

    /**
     * {@link #subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback, URI)}
     */
    public interface EventMessageUpdatedCallback
    {
        /**
         * Shared by the global and the group-filtered message subscriptions, as the file callback
         * is.
         */
        void onEventMessageUpdated(GroupChatMessage message);
    }

    /**
     * {@link #subscribeFilteredEventMessageParticipantStateUpdated(EventMessageParticipantStateUpdatedCallback, int)}
     */
    public interface EventMessageParticipantStateUpdatedCallback
    {
        /**
         * The state type here is ChatMessage.State, unlike the DispositionState used for files and
         * locations.
         */
        void onEventMessageParticipantStateUpdated(int messageId, URI participant, ChatMessage.State state, Date stateTimestamp);
    }

    /** Event for a message participant's state is updated (for example, the read state changed)
     * @param cb The {@link EventMessageParticipantStateUpdatedCallback} callback to be triggered to report events.
     * @param messageId The id of the message to receive updates for.
     * @return The subscription object.
     */
    public native EventSubscription subscribeFilteredEventMessageParticipantStateUpdated(EventMessageParticipantStateUpdatedCallback cb, int messageId);

    /**
     * Removes events (callbacks) subscription.
     * @param sub The subscription to delete.
     */
    @SuppressWarnings("unused")
    public native void unsubscribe(EventSubscription sub);
//</editor-fold>

    public native void resendMessage(int messageId, Set<URI> recipients);

    /**
     * Retry sending a file that previously failed.
     * @param contentId The content id to retry.
     * @param recipients a {@link Set} containing the recipients of the file
     */
    public native void resendFile(int contentId, Set<URI> recipients);

    /**
     * Full native form without a group URI. The overloads below end here with
     * ChatMessage.Tech.TECH_NONE, a null opaqueTag, or both.
     */
    public native void sendMessage(MessageCallback cb, Set<URI> recipients, byte[] content, MediaType contentType, ChatMessage.Tech tech, String opaqueTag);

    /**
     * Defaults to TECH_NONE and no opaqueTag.
     */
    public void sendMessage(MessageCallback cb, Set<URI> recipients, byte[] content, MediaType contentType)
    {
        sendMessage(cb, recipients, content, contentType, ChatMessage.Tech.TECH_NONE, null);
    }

    /**
     * Only tech is chosen; opaqueTag stays null.
     */
    public void sendMessage(MessageCallback cb, Set<URI> recipients, byte[] content, MediaType contentType, ChatMessage.Tech tech)
    {
        sendMessage(cb, recipients, content, contentType, tech, null);
    }

    /**
     * A literal null as the last argument matches both this overload and the Tech one, so the call
     * does not compile. Cast the null to String or ChatMessage.Tech.
     */
    public void sendMessage(MessageCallback cb, Set<URI> recipients, byte[] content, MediaType contentType, String opaqueTag)
    {
        sendMessage(cb, recipients, content, contentType, ChatMessage.Tech.TECH_NONE, opaqueTag);
    }

    /**
     * Send a conversation message to a list of recipients using a given technology.
     * @param cb The {@link MessageCallback} callback to be triggered to report events.
     * @param groupURI The {@link URI} of the group.
     * @param recipients A {@link Set} containing the recipients of the message.
     * @param content Contains the item to be sent, for example is text/message.
     * @param contentType The {@link MediaType} to be sent.
     * @param tech used to send the message
     * @param opaqueTag {@link String} associated with the message if supplied
     */
    public native void sendMessage(MessageCallback cb, URI groupURI, Set<URI> recipients, byte[] content, MediaType contentType, ChatMessage.Tech tech, String opaqueTag);

    /**
     * Group form with the defaults TECH_NONE and a null opaqueTag.
     */
    public void sendMessage(MessageCallback cb, URI groupURI, Set<URI> recipients, byte[] content, MediaType contentType)
    {
        sendMessage(cb, groupURI, recipients, content, contentType, ChatMessage.Tech.TECH_NONE, null);
    }

    /**
     * A literal null as the last argument also matches the Tech overload below and does not
     * compile without a cast.
     */
    public void sendMessage(MessageCallback cb, URI groupURI, Set<URI> recipients, byte[] content, MediaType contentType, String opaqueTag)
    {
        sendMessage(cb, groupURI, recipients, content, contentType, ChatMessage.Tech.TECH_NONE, opaqueTag);
    }

    /**
     * {@link #sendMessage(MessageCallback, URI, Set, byte[], MediaType)}
     */
    public void sendMessage(MessageCallback cb, URI groupURI, Set<URI> recipients, byte[] content, MediaType contentType, ChatMessage.Tech tech)
    {
        // Only tech is chosen; opaqueTag stays null.
        sendMessage(cb, groupURI, recipients, content, contentType, tech, null);
    }

    //
    // Location Entry
    //
    public native void resendLocation(int locationId, Set<URI> recipients);

    public native void resendPlace(int locationId, Set<URI> recipients);

    /**
     * Sends a place message to a list of recipients.
     *
     * @param cb The {@link LocationCallback} callback to be triggered to report events.
     * @param participants containing the recipients of the message
     * @param place   {@link Place} object containing the place message to be sent.
     * @param opaqueTag {@link String} associated with the message if supplied
     */
    public native void sendPlace(LocationCallback cb, Set<URI> participants, Place place, String opaqueTag);

    /**
     * No opaqueTag is attached.
     */
    public void sendPlace(LocationCallback cb, Set<URI> recipients, Place place)
    {
        sendPlace(cb, recipients, place, null);
    }

    /**
     * Sends a place message to a list of recipients.
     *
     * @param cb The {@link LocationCallback} callback to be triggered to report events.
     * @param groupURI The {@link URI} of the group.
     * @param participants containing the recipients of the message
     * @param place   {@link Place} object containing the place message to be sent.
     * @param opaqueTag {@link String} associated with the message if supplied
     */
    public native void sendPlace(LocationCallback cb, URI groupURI, Set<URI> participants, Place place, String opaqueTag);

    /**
     * Group form; no opaqueTag is attached.
     */
    public void sendPlace(LocationCallback cb, URI groupURI, Set<URI>participants, Place place)
    {
        sendPlace(cb, groupURI, participants, place, null);
    }

    /**
     * Sends a location to a list of recipients.
     * @param cb The {@link LocationCallback} callback to be triggered to report events.
     * @param recipients A {@link Set} containing the recipients of the message.
     * @param location   {@link Location} object containing the location to be sent.
     * @param opaqueTag {@link String} associated with the message if supplied
     */
    public native void sendLocation(LocationCallback cb, Set<URI> recipients, Location location, String opaqueTag);

    /**
     * No opaqueTag is attached.
     */
    public void sendLocation(LocationCallback cb, Set<URI> recipients, Location location)
    {
        sendLocation(cb, recipients, location, null);
    }

    /**
     * Sends a location to a list of recipients.
     * @param cb The {@link LocationCallback} callback to be triggered to report events.
     * @param groupURI The {@link URI} of the group.
     * @param recipients A {@link Set} containing the recipients of the message.
     * @param location   {@link Location} object containing the location to be sent.
     * @param opaqueTag {@link String} associated with the message if supplied
     */
    public native void sendLocation(LocationCallback cb, URI groupURI, Set<URI> recipients, Location location, String opaqueTag);

    /**
     * {@link #sendLocation(LocationCallback, java.util.Set, Location)}
     */
    public void sendLocation(LocationCallback cb, URI groupURI, Set<URI>participants, Location location)
    {
        // Group form; no opaqueTag is attached.
        sendLocation(cb, groupURI, participants, location, null);
    }

    //
    // File Transfer
    //

    /**
     * Cancels an in progress or queued file transfer.
     * @param contentId The content id to cancel.
     */
    public native void cancelFile(int contentId);

    /**
     * Manually resume a canceled file transfer.
     * @param contentId The content id to resume.
     */
    public native void resumeFile(int contentId);

    /**
     * Sends a file to a list of recipients using a given technology.
     * @param cb The {@link FileCallback} callback to be triggered to report events.
     * @param groupURI The {@link URI} of the group.
     * @param recipients A {@link Set} containing the recipients of the message.
     * @param fileData {@link FileData} object, containing the required information about the file to be sent.
     * @param tech used for the transfer
     * @param opaqueTag {@link String} associated with the message if supplied
     */
    public native void sendFile(FileCallback cb, URI groupURI, Set<URI> recipients, FileData fileData, FileTransferInfo.Tech tech, String opaqueTag);

    /**
     * Native form without a group URI. The shorter overloads below fill in FT_TECH_NONE, a null
     * opaqueTag, or both.
     */
    public native void sendFile(FileCallback cb, Set<URI> recipients, FileData fileData, FileTransferInfo.Tech tech, String opaqueTag);

    /**
     * Defaults the transfer technology to FT_TECH_NONE.
     */
    public void sendFile(FileCallback cb, Set<URI> recipients, FileData fileData, String opaqueTag)
    {
        sendFile(cb, recipients, fileData, FileTransferInfo.Tech.FT_TECH_NONE, opaqueTag);
    }

    /**
     * Defaults to FT_TECH_NONE and no opaqueTag.
     */
    public void sendFile(FileCallback cb, Set<URI> recipients, FileData fileData)
    {
        sendFile(cb, recipients, fileData, FileTransferInfo.Tech.FT_TECH_NONE, null);
    }

    /**
     * Group form with the defaults FT_TECH_NONE and a null opaqueTag.
     */
    public void sendFile(FileCallback cb, URI groupURI, Set<URI> recipients, FileData fileData)
    {
        sendFile(cb, groupURI, recipients, fileData, FileTransferInfo.Tech.FT_TECH_NONE, null);
    }

    /**
     * A literal null as the last argument also matches the Tech overload below, so the call does
     * not compile without a cast.
     */
    public void sendFile(FileCallback cb, URI groupURI, Set<URI> recipients, FileData fileData, String opaqueTag)
    {
        sendFile(cb, groupURI, recipients, fileData, FileTransferInfo.Tech.FT_TECH_NONE, opaqueTag);
    }

    /**
     * Only tech is chosen; opaqueTag stays null.
     */
    public void sendFile(FileCallback cb, URI groupURI, Set<URI> recipients, FileData fileData, FileTransferInfo.Tech tech)
    {
        sendFile(cb, groupURI,recipients, fileData, tech, null);
    }

//
// Revoke
//

    /**
     * Revoke a message by ID in all participant's device.
     * @param cb The {@link RevokeCallback} callback to be triggered to report events.
     * @param contentId  the ID of the message to be revoked
     * @param groupURI The {@link URI} of the group.
     */
    public native void revokeMessage(RevokeCallback cb, int contentId, URI groupURI);

    /**
     * Revoke a file by ID in all participant's device.
     * @param cb The {@link RevokeCallback} callback to be triggered to report events.
     * @param contentId  a int referring to the id of the file
     * @param groupURI The {@link URI} of the group.
     */
    public native void revokeFile(RevokeCallback cb, int contentId, URI groupURI);

    /**
     * Revoke a location by ID in all participant's device.
     * @param cb The {@link RevokeCallback} callback to be triggered to report events.
     * @param contentId  the ID of the location to be revoked
     * @param groupURI The {@link URI} of the group.
     */
    public native void revokeLocation(RevokeCallback cb, int contentId, URI groupURI);

    /**
     * Load all revocable entries of a group.
     * @param cb The {@link LoadEntriesListCallback} callback to be triggered to report events
     * @param groupURI The {@link URI} of the group
     */
    public native void loadRevocableEntries(LoadEntriesListCallback cb, URI groupURI);

    /**
     * Fetch a list of {@link com.dortatra.wcl.URI} of all groups
     * which have a revocable entry (file, location or message).
     * @param cb The {@link LoadGroupURIsListCallback} callback to be triggered to report events
     */
    public native void loadRevocableGroups(LoadGroupURIsListCallback cb);

    /**
     * Fetch information about a {@link GroupChatInfo}.
     * @param cb The {@link LoadGroupCallback} callback reference where the response to this action will be sent.
     * @param groupURI The {@link URI} of the group
     *
     */
    public native void loadGroup(LoadGroupCallback cb, URI groupURI);

    /**
     * Looks the group up by its participant set instead of its URI. The answer still arrives as
     * one GroupChatInfo in onGroupLoaded.
     */
    public native void loadGroup(LoadGroupCallback cb, Set<URI> participants);

    /**
     * Fetch {@link FileTransferInfo} of a file
     * @param cb The {@link FileCallback} callback reference where the response to this action will be sent.
     * @param fileId An int representing a file
     *
     */
    public native void loadFile(FileCallback cb, int fileId);

    /**
     * Fetch information about a {@link Location}
     * @param cb The {@link LocationCallback} callback reference where the response to this action will be sent.
     * @param locationId An int representing a location
     *
     */
    public native void loadLocation(LocationCallback cb, int locationId);
    /**
     * Fetch information about a {@link GroupChatMessage}
     * @param cb The {@link MessageCallback} callback reference where the response to this action will be sent.
     * @param messageId An int representing a message
     */
    public native void loadMessage(MessageCallback cb, int messageId);
}
