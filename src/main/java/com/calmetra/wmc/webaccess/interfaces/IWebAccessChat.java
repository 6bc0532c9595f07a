package com.calmetra.wmc.webaccess.interfaces;

import android.util.Pair;

import com.calmetra.wmc.webaccess.listeners.WebAccessChatEventsListener;
import com.calmetra.wmc.webaccess.objects.WebCapabilities;
import com.calmetra.wmc.webaccess.objects.WebEntry;

import java.io.File;
import java.util.List;

/**
 * Chat component of web access. Requests that can fail report through a callback. leaveGroupChat,
 * muteGroup, unmuteGroup, onActiveChat, onFocusChanged and sendIsTyping return nothing and take no
 * callback, so their result is not reported to the caller. getCachedCapabilities answers
 * synchronously from the cache. getCapabilities answers later through CapabilitiesCallback, and
 * later changes for a destination arrive as onCapabilitiesUpdate. getMutedGroups returns mute-end
 * timestamps, not the duration that was given to muteGroup, so the two values must not be compared
 * directly. Groups are addressed by their group URI and file transfers by an int transfer id.
 * getFileTransferContent saves into dirPath under fileName and hands the file back only through
 * the callback.
 */
public interface IWebAccessChat
{
    /**
     * Subscribe to the web access chat component for event notification.
     *
     * @param listener see {@link WebAccessChatEventsListener}
     */
    void subscribe(WebAccessChatEventsListener listener);

    /**
     * Unsubscribe to the web access chat component for event notification.
     */
    void unsubscribe();

    /**
     * Get the currently muted groups.
     *
     * @return a list with pairs of muted group URIs and their corresponding mute-end timestamps.
     */
    List<Pair<String, Long>> getMutedGroups();

    /**
     * Get the capabilities of a given destination.
     *
     * @param number   destination.
     * @param callback result callback, see {@link CapabilitiesCallback}.
     */
    void getCapabilities(String number, CapabilitiesCallback callback);

    /**
     * Get a cached version of the capabilities of a given destination.
     *
     * @param number destination.
     * @return web capabilities.
     */
    WebCapabilities getCachedCapabilities(String number);

    /**
     * Forward a set of web entries to a given destination.
     *
     * @param number   destination.
     * @param entries  web entries to forward.
     * @param callback result callback, see {@link SimpleChatCallback}.
     */
    void forward(String number, String subject, List<WebEntry> entries, SimpleChatCallback callback);

    /**
     * Hint the engine with the currently opened chat.
     *
     * @param uri destination uri. (null if no chat is open)
     */
    void onActiveChat(String uri);

    /**
     * Hint the engine that the current UI focus has changed.
     *
     * @param hasFocus true if there is UI focus.
     */
    void onFocusChanged(boolean hasFocus);

    /**
     * Send a text message.
     *
     * @param entry    the text message entry.
     * @param callback result callback, see {@link SendMessageCallback}.
     */
    void sendTextMessage(WebEntry entry, SendMessageCallback callback);

    /**
     * Send a file transfer.
     *
     * @param entry    the file transfer entry.
     * @param callback result callback, see {@link SendMessageCallback}.
     */
    void sendFileTransfer(WebEntry entry, SendMessageCallback callback);

    /**
     * Send a location.
     *
     * @param entry    location entry.
     * @param callback result callback, see {@link SendMessageCallback}.
     */
    void sendLocation(WebEntry entry, SendMessageCallback callback);

    /**
     * Create group chat.
     *
     * @param subject      group subject.
     * @param participants list of participants for the created group chat.
     * @param callback     result callback, see {@link GroupChatCreatedCallback}.
     */
    void createGroupChat(String subject, List<String> participants, GroupChatCreatedCallback callback);

    /**
     * Invite participants to a group chat.
     *
     * @param groupUri     destination of the group.
     * @param participants list of destinations to invite to the group chat.
     * @param callback     result callback, see {@link SimpleChatCallback}.
     */
    void inviteParticipants(String groupUri, List<String> participants, SimpleChatCallback callback);

    /**
     * Leave a group chat.
     *
     * @param groupUri destination to leave.
     */
    void leaveGroupChat(String groupUri);

    /**
     * Accept a file transfer invite.
     *
     * @param transferId the transfer id.
     * @param callback   result callback, see {@link SimpleChatCallback}.
     */
    void acceptFileTransfer(int transferId, SimpleChatCallback callback);

    /**
     * Get the file associated with a transfer.
     * <p>
     * The file can be received through the callback.
     *
     * @param transferId the transfer id.
     * @param dirPath    the path in which to save the found file.
     * @param fileName   the file name.
     * @param callback   result callback, see {@link GetFileTransferContentCallback}.
     */
    void getFileTransferContent(int transferId, String dirPath, String fileName, GetFileTransferContentCallback callback);

    /**
     * Mute a group chat destination.
     *
     * @param groupUri destination.
     * @param duration mute duration.
     */
    void muteGroup(String groupUri, long duration);

    /**
     * Remove mute from a destination.
     *
     * @param groupUri destination.
     */
    void unmuteGroup(String groupUri);

    /**
     * Cancel an ongoing file transfer.
     *
     * @param transferId the transfer id.
     * @param callback   result callback, see {@link SimpleChatCallback}.
     */
    void cancelFileTransfer(int transferId, SimpleChatCallback callback);

    /**
     * Resume a cancelled file transfer.
     *
     * @param transferId the transfer id.
     * @param callback   result callback, see {@link SimpleChatCallback}.
     */
    void resumeFileTransfer(int transferId, SimpleChatCallback callback);

    /**
     * Sends a typing indicator for the conversation at uri; isTyping false clears it. There is no
     * callback, so a failure is not reported to the caller.
     */
    void sendIsTyping(String uri, boolean isTyping);

    /**
     * Callback for sent messages. The appropriate method is called depending on the
     * outcome.
     */
    interface SendMessageCallback
    {
        /**
         * Called in case of success.
         *
         * @param entry the sent web entry.
         */
        void onMessageSent(WebEntry entry);

        /**
         * Called in case of failure.
         *
         * @param errorCode    result error code.
         * @param errorMessage error message.
         */
        void onFailed(int errorCode, String errorMessage);
    }

    /**
     * Callback used to get the capabilities of a given destination.
     */
    interface CapabilitiesCallback
    {
        /**
         * Called after a request is sent.
         *
         * @param capabilities capabilities of the requested destination
         */
        void onCapabilities(WebCapabilities capabilities);
    }


    /**
     * Callback used to get the result of any operation done in this interface.
     */
    interface SimpleChatCallback
    {
        /**
         * Called after the operation is done.
         *
         * @param success   true in case of successful operation.
         * @param errorCode error cause in case of failure.
         * @param message   detailed message, if needed.
         */
        void onResult(boolean success, int errorCode, String message);
    }

    /**
     * Callback used to get the file of requested file transfer.
     */
    interface GetFileTransferContentCallback
    {
        /**
         * Called after received the file content of a transfer request.
         *
         * @param file media file.
         */
        void onFile(File file, String filename);
    }

    /**
     * Callback used to get the URI of the created group chat.
     */
    interface GroupChatCreatedCallback
    {
        /**
         * Called after group chat creation request is sent.
         *
         * @param groupUri group chat number.
         */
        void onGroupChatCreated(String groupUri);
    }

}
