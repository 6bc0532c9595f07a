/*
 * A thin facade over the conversation API, reached through m_comlib.apis().conversation(); every
 * public method looks that chain up again on each call instead of caching it. Commands such as
 * accept, reject, resume, cancel and setDisplayed take an integer id and return nothing. Queries
 * and sends take a one-shot callback, wrapped in an anonymous ConversationAPI adapter that skips a
 * null callback. Event subscriptions wrap the caller's callback the same way but without a null
 * check, and return the EventSubscription that unsubscribe expects. Filtered variants pass their
 * extra URI or id to the conversation API unchanged; any filtering happens there.
 */
package com.dortatra.wcl.api;

import android.util.Pair;

import com.dortatra.wcl.EntryId;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferBundle;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Date;
import java.util.List;

public class FileTransferAPI {
	/**
	 * Written only by the constructor, and dereferenced by every method without a check.
	 */
	private COMLib m_comlib = null;
	
	/**
	 * Package-private, so only code in com.dortatra.wcl.api can create one. comlib is stored as given
	 * and dereferenced on every call, so it must be non-null.
	 */
	FileTransferAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	// accept file transfer
	public void acceptFileTransfer(int fileTransferId, FileStorePath customPath) {
		// customPath is forwarded as is, with no null check here, to the conversation API's
		// acceptFile.
		m_comlib.apis().conversation().acceptFile(fileTransferId, customPath);
	}
	
	// get file transfer info callback
	public interface FileTransferInfoCallback {
		// callback
		void onFileTransferInfo(FileTransferInfo fileInfo);
	}

	// get file transfer info
	public void getFileTransferInfo(final FileTransferInfoCallback cb, int fileTransferfId) {
		// The FileTransferInfo comes back through the adapter, not as a return value. Note the
		// argument order: the callback comes first and the id second, as in the conversation call.
		// The parameter is spelled fileTransferfId.
		m_comlib.apis().conversation().getFileTransferInfo(new ConversationAPI.FileCallback() {

			@Override
			public void onFile(FileTransferInfo fileInfo) {
				// Because of this check, a caller may pass a null cb; the lookup still runs and
				// its result is simply dropped.
				if (cb != null)
					cb.onFileTransferInfo(fileInfo);
			}
		}, fileTransferfId);
	}
	
	// ignore warning
	public void ignoreWarning(URI uri) {
		// Only the URI is forwarded, and nothing here ties it to a transfer id.
		m_comlib.apis().conversation().ignoreWarning(uri);
	}

	// reject file transfer
	public void rejectFileTransfer(int fileTransferId) {
		// Forwards to rejectFile with the same id; no result or callback comes back to the caller.
		m_comlib.apis().conversation().rejectFile(fileTransferId);
	}

	// resume file transfer
	public void resumeFileTransfer(int fileTransferId) {
		// Forwards to resumeFile; as with reject, nothing is returned and failures are not
		// reported here.
		m_comlib.apis().conversation().resumeFile(fileTransferId);
	}

	// revoke callback
	public interface RevokeFileTransferCallback {
		// callback
		void onFileTransferRevoked(boolean result);
	}
	
	// revoke file transfer
	public void revokeFileTransfer(final RevokeFileTransferCallback cb, int fileTransferId) {
		// Revocation goes through the generic revokeEntry path, so the id is wrapped in an
		// EntryId. Its first argument, 2, is the same one setFileTransferDisplayed uses; changing
		// it in one method and not the other would make them disagree about what fileTransferId
		// refers to.
		m_comlib.apis().conversation().revokeEntry(new ConversationAPI.RevokeCallback() {
			@Override
			public void onRevoke(boolean result) {
				// A null cb is tolerated, so the revocation still runs and its boolean result is
				// dropped.
				if (cb != null)
					cb.onFileTransferRevoked(result);
			}
		}, new EntryId(2, fileTransferId));
	}

	// set file transfer bundle as displayed
	public void setFileTransferBundleDisplayed(int bundleId) {
		// This is the same call as setFileTransferDisplayed, but with 4 as the EntryId's first
		// argument, so bundleId is passed under a different first value from transfer ids.
		m_comlib.apis().conversation().setDisplayed(new EntryId(4, bundleId));
	}

	// set file transfer as displayed
	public void setFileTransferDisplayed(int fileTransferId) {
		// Uses 2 as the EntryId's first argument, which must match the value revokeFileTransfer
		// uses for a single transfer id.
		m_comlib.apis().conversation().setDisplayed(new EntryId(2, fileTransferId));
	}

	// send file transfer callback
	public interface SendFileTransferCallback {
		// callback
		void onFileTransferSent(FileTransferInfo fileInfo);
	}

	// send file transfer
	public void startFileTransfer(final SendFileTransferCallback cb, URI dest, FileData fileData) {
		// Defaults the technology to FT_TECH_NONE. Callers that need a specific Tech value use the
		// four-argument overload; both end in the same sendFile call.
		startFileTransfer(cb, dest, fileData, FileTransferInfo.Tech.FT_TECH_NONE);
	}
	
	// send file transfer
	public void startFileTransfer(final SendFileTransferCallback cb, URI dest, FileData fileData, FileTransferInfo.Tech ft_tech) {
		// The FileTransferInfo of the send comes back through a FileCallback adapter, the same
		// adapter type getFileTransferInfo uses. It is dropped when cb is null.
		m_comlib.apis().conversation().sendFile(new ConversationAPI.FileCallback() {
			@Override
			public void onFile(FileTransferInfo fileInfo) {
				if (cb != null)
					cb.onFileTransferSent(fileInfo);
			}
		}, dest, fileData, ft_tech);
	}

	// send file transfer bundle callback
	public interface SendFileTransferBundleCallback {
		// callback
		void onFileTransferBundleSent(FileTransferBundle fileBundle);
	}

	// send file transfer bundle
	public void startFileTransfer(final SendFileTransferBundleCallback cb, URI dest, List<FileData> fileDataList) {
		// This overload is chosen by callback type. Passing a SendFileTransferBundleCallback and a
		// list sends the files together through sendBundle and reports one FileTransferBundle, not
		// a FileTransferInfo per file. fileDataList is handed over unchanged, and an empty list is
		// not rejected here.
		m_comlib.apis().conversation().sendBundle(new ConversationAPI.BundleCallback() {
			@Override
			public void onFileBundle(FileTransferBundle fileBundle) {
				if (cb != null)
					cb.onFileTransferBundleSent(fileBundle);
			}
		}, dest, fileDataList);
	}

	// terminate file transfer
	public void terminateFileTransfer(int fileTransferId) {
		// Exposed as terminate but forwarded to cancelFile. No result is returned.
		m_comlib.apis().conversation().cancelFile(fileTransferId);
	}

	// event file transfer bundle state changed callback
	public interface EventFileTransferBundleStateChangedCallback {
		// callback
		void onEventFileTransferBundleStateChanged(FileTransferBundle fileBundle);
	}

	/**
	 * Unlike the one-shot calls, cb is not null-checked. A null cb is accepted at subscribe time
	 * and fails with NullPointerException only when an event is delivered. Each call builds a new
	 * wrapper, so the returned EventSubscription is the only handle this class gives for undoing
	 * it.
	 */
	public EventSubscription subscribeFileTransferBundleStateChangedEvent(final EventFileTransferBundleStateChangedCallback cb) {
    	return m_comlib.apis().conversation().subscribeFileTransferBundleStateChangedEvent(new ConversationAPI.EventFileTransferBundleStateChangedCallback() {
        	@Override
        	public void onEventFileTransferBundleStateChanged(FileTransferBundle fileBundle)
        	{                            
        		cb.onEventFileTransferBundleStateChanged(fileBundle);
        	}
    	});
	}

	// event file transfer added callback
	public interface EventFileTransferAddedCallback {
		// callback
		void onEventFileTransferAdded(FileTransferInfo fileInfo);
	}

	/**
	 * Same wrapping as the bundle state subscription: cb must be non-null, and the returned
	 * EventSubscription must be kept for unsubscribe.
	 */
	public EventSubscription subscribeFileTransferAddedEvent(final EventFileTransferAddedCallback cb) {
        return m_comlib.apis().conversation().subscribeFileTransferAddedEvent(new ConversationAPI.EventFileTransferAddedCallback() {
        	@Override
        	public void onEventFileTransferAdded(FileTransferInfo fileTransferInfo)
        	{                                                
        		cb.onEventFileTransferAdded(fileTransferInfo);
        	}
    	});
	}

	// event file transfer state changed callback
	public interface EventFileTransferStateChangedCallback {
		// callback
		void onEventFileTransferStateChanged(FileTransferInfo fileInfo);
	}

	/**
	 * Same pattern. The event's FileTransferInfo is passed through untouched.
	 */
	public EventSubscription subscribeFileTransferStateChangedEvent(final EventFileTransferStateChangedCallback cb) {
        return m_comlib.apis().conversation().subscribeFileTransferStateChangedEvent(new ConversationAPI.EventFileTransferStateChangedCallback() {
        	@Override
        	public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        		cb.onEventFileTransferStateChanged(fileTransferInfo);
        	}
        });
	}

	// event file transfer bundle progress callback
	public interface EventFileTransferBundleProgressCallback {
		// callback
		void onEventFileTransferBundleProgress(int bundleId, long dloadedBytes, long totalBytes);
	}

	/**
	 * Progress values arrive as longs, so sizes above the int range are carried as is. cb must be
	 * non-null.
	 */
	public EventSubscription subscribeFileTransferBundleProgressEvent(final EventFileTransferBundleProgressCallback cb) {
    	return m_comlib.apis().conversation().subscribeFileTransferBundleProgressEvent(new ConversationAPI.EventFileTransferBundleProgressCallback() {
        	@Override
        	public void onEventFileTransferBundleProgress(int bundleId, long dloadedBytes, long totalBytes)
        	{                            
        		cb.onEventFileTransferBundleProgress(bundleId, dloadedBytes, totalBytes);
        	}
    	});
	}

	/**
	 * Besides the byte counts, each event carries the current step and a Pair in stepsCompleted;
	 * both are passed from the conversation API without conversion.
	 */
	public interface EventFileTransferProgressCallback {
		void onEventFileTransferProgress(int fileId, long dloadedBytes, long totalBytes, FileTransferDefinitions.FileTransferProgressStep step, Pair<Long, Long> stepsCompleted);
	}
	
	// event file transfer progress call back
	public EventSubscription subscribeFileTransferProgressEvent(final EventFileTransferProgressCallback cb) {
        // Arguments are forwarded in the same order. Swapping two parameters of the same type,
        // such as dloadedBytes and totalBytes, in either interface would compile but silently
        // exchange their values.
        return m_comlib.apis().conversation().subscribeFileTransferProgressEvent(new ConversationAPI.EventFileTransferProgressCallback() {          
			@Override
			public void onEventFileTransferProgress(int fileId, long dloadedBytes, long totalBytes, FileTransferDefinitions.FileTransferProgressStep step, Pair<Long, Long> stepsCompleted) {
				cb.onEventFileTransferProgress(fileId, dloadedBytes, totalBytes, step, stepsCompleted);
			}
		});
	}

	// event file transfer bundle incoming callback
	public interface EventFileTransferBundleIncomingCallback {
		// callback
		void onEventIncomingFileTransferBundle(FileTransferBundle fileTransferBundle, int conversationId);
	}

	/**
	 * conversationId is forwarded next to the bundle unchanged, and cb must be non-null.
	 */
	public EventSubscription subscribeIncomingFileTransferBundleEvent(final EventFileTransferBundleIncomingCallback cb) {
    	return m_comlib.apis().conversation().subscribeIncomingFileTransferBundleEvent(new ConversationAPI.EventFileTransferBundleIncomingCallback() {
        	@Override
        	public void onEventIncomingFileTransferBundle(FileTransferBundle fileTransferBundle, int conversationId)
        	{
        		cb.onEventIncomingFileTransferBundle(fileTransferBundle, conversationId);
        	}
    	});
	}

	// event file transfer incoming callback
	public interface EventFileTransferIncomingCallback {
		// callback
		void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo, int conversationId);
	}

	/**
	 * The same as the bundle variant, but for a single FileTransferInfo.
	 */
	public EventSubscription subscribeIncomingFileTransferEvent(final EventFileTransferIncomingCallback cb) {
        return m_comlib.apis().conversation().subscribeIncomingFileTransferEvent(new ConversationAPI.EventFileTransferIncomingCallback() {
        	@Override
        	public void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo, int conversationId)
        	{                            
        		cb.onEventIncomingFileTransfer(fileTransferInfo, conversationId);
        	}
    	});
	}

	// filtered subscriptions
	
	// filtered event file transfer bundle state changed callback
	public EventSubscription subscribeFilteredFileTransferBundleStateChangedEvent(final EventFileTransferBundleStateChangedCallback cb, URI sessionUri) {
    	// It reuses the unfiltered callback interface, so one implementation can serve both kinds
    	// of subscription. sessionUri is passed through as the filter, and the returned handle
    	// still goes to the same unsubscribe.
    	return m_comlib.apis().conversation().subscribeFilteredFileTransferBundleStateChangedEvent(new ConversationAPI.EventFileTransferBundleStateChangedCallback() {
        	@Override
        	public void onEventFileTransferBundleStateChanged(FileTransferBundle fileBundle)
        	{                            
        		cb.onEventFileTransferBundleStateChanged(fileBundle);
        	}
    	}, sessionUri);
	}

	// filtered event file transfer added callback
	public EventSubscription subscribeFilteredFileTransferAddedEvent(final EventFileTransferAddedCallback cb, URI sessionUri) {
        // sessionUri is the only filter argument, and it goes to the conversation API unchanged.
        return m_comlib.apis().conversation().subscribeFilteredFileTransferAddedEvent(new ConversationAPI.EventFileTransferAddedCallback() {
        	@Override
        	public void onEventFileTransferAdded(FileTransferInfo fileTransferInfo)
        	{                                                
        		cb.onEventFileTransferAdded(fileTransferInfo);
        	}
    	}, sessionUri);
	}

	// filtered event file transfer state changed callback
	public EventSubscription subscribeFilteredFileTransferStateChangedEvent(final EventFileTransferStateChangedCallback cb, URI sessionUri) {
        // Same filtering by sessionUri as the other filtered session events.
        return m_comlib.apis().conversation().subscribeFilteredFileTransferStateChangedEvent(new ConversationAPI.EventFileTransferStateChangedCallback() {
        	@Override
        	public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        		cb.onEventFileTransferStateChanged(fileTransferInfo);
        	}
        }, sessionUri);
	}

	// event file transfer participant state updated callback
	public interface EventFileTransferParticipantStateUpdatedCallback
	{
		// callback
		public void onEventFileTransferParticipantStateUpdated(URI gcUri, int interfaceId, URI participantId, FileTransferInfo.DispositionState groupChatState, Date dateTime);
	}

	// filtered event file transfer participant state callback
	public EventSubscription subscribeFilteredFileTransferParticipantStateEvent(final EventFileTransferParticipantStateUpdatedCallback cb, URI groupChatUri, int fileTransferId) {
		// The filter is the pair groupChatUri and fileTransferId. The gcUri, interfaceId,
		// participantId, DispositionState and Date of each event are forwarded untouched.
		return m_comlib.apis().conversation().subscribeFilteredFileTransferParticipantStateEvent(new ConversationAPI.EventFileTransferParticipantStateUpdatedCallback() {
        	@Override
        	public void onEventFileTransferParticipantStateUpdated(URI gcUri, int interfaceId, URI participantId, FileTransferInfo.DispositionState groupChatState, Date dateTime)
        	{                            
        		cb.onEventFileTransferParticipantStateUpdated(gcUri, interfaceId, participantId, groupChatState, dateTime);
        	}
    	}, groupChatUri, fileTransferId);
	}
	
	// filtered event file transfer bundle progress callback
	public EventSubscription subscribeFilteredFileTransferBundleProgressEvent(final EventFileTransferBundleProgressCallback cb, int fileBundleId) {
    	// Inside the adapter, bundleId is the value the event reports; fileBundleId is only the
    	// filter argument and is never passed to cb.
    	return m_comlib.apis().conversation().subscribeFilteredFileTransferBundleProgressEvent(new ConversationAPI.EventFileTransferBundleProgressCallback() {
        	@Override
        	public void onEventFileTransferBundleProgress(int bundleId, long dloadedBytes, long totalBytes) {                            
        		cb.onEventFileTransferBundleProgress(bundleId, dloadedBytes, totalBytes);
        	}
    	}, fileBundleId);
	}

	// filtered event file transfer progress call back
	public EventSubscription subscribeFilteredFileTransferProgressEvent(final EventFileTransferProgressCallback cb, int fileId) {
        // The adapter's fileId parameter shadows the method's fileId. So cb receives the id
        // carried by the event, not the filter value, even though the two share a name.
        return m_comlib.apis().conversation().subscribeFilteredFileTransferProgressEvent(new ConversationAPI.EventFileTransferProgressCallback() {          
			@Override
			public void onEventFileTransferProgress(int fileId, long dloadedBytes, long totalBytes, FileTransferDefinitions.FileTransferProgressStep step, Pair<Long, Long> stepsCompleted) {
				cb.onEventFileTransferProgress(fileId, dloadedBytes, totalBytes, step, stepsCompleted);
			}
		}, fileId);
	}

	// filtered event file transfer bundle incoming callback
	public EventSubscription subscribeFilteredIncomingFileTransferBundleEvent(final EventFileTransferBundleIncomingCallback cb, URI incomingEvStoreUri) {
    	// incomingEvStoreUri is forwarded as the filter, and conversationId still comes from the
    	// event.
    	return m_comlib.apis().conversation().subscribeFilteredIncomingFileTransferBundleEvent(new ConversationAPI.EventFileTransferBundleIncomingCallback() {
        	@Override
        	public void onEventIncomingFileTransferBundle(FileTransferBundle fileTransferBundle, int conversationId)
        	{
        		cb.onEventIncomingFileTransferBundle(fileTransferBundle, conversationId);
        	}
    	}, incomingEvStoreUri);
	}

	// filtered event file transfer incoming callback
	public EventSubscription subscribeFilteredIncomingFileTransferEvent(final EventFileTransferIncomingCallback cb, URI incomingEvStoreUri) {
        // Same filter argument as the bundle variant, incomingEvStoreUri.
        return m_comlib.apis().conversation().subscribeFilteredIncomingFileTransferEvent(new ConversationAPI.EventFileTransferIncomingCallback() {
        	@Override
        	public void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo, int conversationId)
        	{                            
        		cb.onEventIncomingFileTransfer(fileTransferInfo, conversationId);
        	}
    	}, incomingEvStoreUri);
	}

	// unsubscribe
	public void unsubscribe(EventSubscription eventSubscription) {
		// Takes the EventSubscription returned by any subscribe method here, filtered or not,
		// since all of them go through the conversation API.
		m_comlib.apis().conversation().unsubscribe(eventSubscription);
	}
	
}
