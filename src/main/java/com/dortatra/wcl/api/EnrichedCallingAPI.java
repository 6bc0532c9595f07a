package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.EnrichedCallingSharedModuleData;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap.EnrichedCallingSharedMap;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedsketch.EnrichedCallingSharedSketch;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.List;

/**
 * Enriched-calling operations: SharedSketch, SharedMap, Call Composer and PostCall. Results arrive
 * through the callback interfaces, and each subscribe method returns an EventSubscription to pass
 * back to unsubscribe.
 */
public class EnrichedCallingAPI {

	/**
	 * Handle to the COMLib this API was created with; it is assigned only in the constructor.
	 */
	private COMLib m_comlib;

	/**
	 * Package-private, so instances are created inside com.dortatra.wcl.api and not by applications.
	 */
	EnrichedCallingAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	/**
	 * Callback called when a requested PostCall has been stored in the local
	 * DBMO.
	 */
	public interface PostCallStoredCallback {
		/**
		 * Event fired when a requested PostCall has been stored (but not
		 * necessarily sent yet) in the local DBMO.
		 * 
		 * @param fileInfo
		 *            object containing all the information for the PostCall
		 *            file transfer
		 */
		public void onPostCallStored(EnrichedCallingPostCall postCall, FileTransferInfo fileInfo);
	}

	/**
	 * The event corresponding to a received PostCall.
	 * <p>
	 * This event is first received with a PostCall in the QUEUED state. The
	 * same object will later be updated to FILE_NOT_FOUND, REMOTE_FAILED,
	 * RECEIVED, or SEEN. When in the RECEIVED state, both the PostCall object
	 * and the FileTransferInfo object will contain used for playing back the
	 * message locally.
	 * <p>
	 * This callback is also used for outgoing PostCalls, where local users will
	 * be notified when the message is stored locally (QUEUED), then sent to the
	 * server (SENT, or FILE_NOT_FOUND), then sent to the remote user's device
	 * (REMOTE_FAILED or RECEIVED).
	 */
	public interface EventIncomingPostCallCallback {
		/**
		 * Event fired when a PostCall is received, even if the PostCall has not
		 * been fully transferred yet.
		 * <p>
		 * This event is first received with a PostCall in the QUEUED state. The
		 * same object will later be updated to FILE_NOT_FOUND, REMOTE_FAILED,
		 * RECEIVED, or SEEN. When in the RECEIVED state, both the PostCall
		 * object and the FileTransferInfo object will contain used for playing
		 * back the message locally.
		 * <p>
		 * This callback is also used for outgoing PostCalls, where local users
		 * will be notified when the message is stored locally (QUEUED), then
		 * sent to the server (SENT, or FILE_NOT_FOUND), then sent to the remote
		 * user's device (REMOTE_FAILED or RECEIVED).
		 * 
		 * @param postCall
		 *            object containing all the information for the PostCall
		 * @param fileInfo
		 *            object containing all the information for the PostCall
		 *            file transfer
		 */
		public void onIncomingPostCall(EnrichedCallingPostCall postCall, FileTransferInfo fileInfo);
	}

	/**
	 * The event corresponding to a state update for a received or sent
	 * PostCall.
	 * <p>
	 * This event is first received with a PostCall in the QUEUED state. The
	 * same object will later be updated to SENT, FILE_NOT_FOUND,
	 * REMOTE_FAILED, RECEIVED, or SEEN.
	 * <p>
	 * This event reports both state changes for outgoing sent by the local
	 * user, as well as incoming PostCalls received from remote users. When in
	 * the RECEIVED state, here too, both the PostCall object and the
	 * FileTransferInfo object will contain used for playing back the message
	 * locally.
	 */
	public interface EventPostCallStateChangeCallback {
		/**
		 * Event fired when a PostCall has its state changed.
		 * <p>
		 * This event is first received with a PostCall in the QUEUED state. The
		 * same object will later be updated to SENT, FILE_NOT_FOUND,
		 * REMOTE_FAILED, RECEIVED, or SEEN.
		 * <p>
		 * This event reports both state changes for outgoing sent by the local
		 * user, as well as incoming PostCalls received from remote users. When
		 * in the RECEIVED state, here too, both the PostCall object and the
		 * FileTransferInfo object will contain used for playing back the
		 * message locally.
		 * 
		 * @param postCall
		 *            object containing all the information for the PostCall
		 * @param fileInfo
		 *            object containing all the information for the PostCall
		 *            file transfer
		 */
		public void onPostCallStateChange(EnrichedCallingPostCall postCall, FileTransferInfo fileInfo);
	}

	/**
	 * Callback called when a requested CallComposer has been stored in the
	 * local DBMO.
	 * <p>
	 * This is called when the entire process of composing the Call Composer is
	 * concluded and the CallComposer should be stored somewhere in the local
	 * DBMO.
	 */
	public interface EventIncomingCallComposerCallback {
		/**
		 * Event fired when a new CallComposer is received.
		 * <p>
		 * This is called when the entire process of composing the Call Composer
		 * is concluded and the CallComposer should be stored somewhere in the
		 * local DBMO.
		 * 
		 * @param composer
		 *            object containing all the information for the CallComposer
		 * @param fileInfo
		 *            object containing all the information for the CallComposer
		 *            file transfer
		 */
		public void onIncomingCallComposer(EnrichedCallingCallComposer composer, FileTransferInfo fileInfo);
	}

	/**
	 * Callback called when a CallComposerFile has changed state in the local
	 * DBMO.
	 */
	public interface EventCallComposerFileStateChangeCallback {
		/**
		 * Event fired when a CallComposerFile has been stored (incomplete) in
		 * the local DBMO.
		 * 
		 * @param fileInfo
		 *            object containing all the information for the CallComposer
		 *            file transfer
		 */
		public void onCallComposerFileStateChanged(FileTransferInfo fileInfo);
	}

	/**
	 * Callback called when the state of a CallComposer is updated in the local
	 * DBMO.
	 * <p>
	 * This is called multiple times: when the CallComposer is first added to
	 * the local DBMO with the last required CallComposerFiles, then again as
	 * the callID is assigned to that CallComposer in the local DBMO. The second
	 * time this is called, the CallComposer is displayed in the UI where the
	 * image can be displayed.
	 */
	public interface EventCallComposerStateChangeCallback {
		/**
		 * Event fired when a CallComposer has its state updated to the local
		 * DBMO.
		 * <p>
		 * This is called multiple times: when the CallComposer is first added
		 * to the local DBMO with the last required CallComposerFiles, then
		 * again as the callID is assigned to that CallComposer in the local
		 * DBMO. The second time this is called, the CallComposer is displayed in
		 * the UI where the image can be displayed.
		 * 
		 * @param composer
		 *            object containing all the information for the CallComposer
		 * @param fileInfo
		 *            object containing all the information for the CallComposer
		 *            file transfer
		 */
		public void onCallComposerStateChanged(EnrichedCallingCallComposer composer, FileTransferInfo fileInfo);
	}

	/**
	 * Callback called when a requested SharedModule (SharedSketch or
	 * SharedMap) has been stored in the local DBMO.
	 */
	public interface SharedModuleDataStoredCallback {
		/**
		 * Event fired when a SharedModule has been stored in the local DBMO.
		 * 
		 * @param data
		 *            object containing all the information for the SharedModule
		 */
		public void onSharedModuleDataStored(EnrichedCallingSharedModuleData data);
	}

	/**
	 * Callback called when a requested list of SharedModuleActions has been
	 * stored in the local DBMO.
	 */
	public interface SendSharedSketchActionsCallback {
		/**
		 * Event fired when a list of SharedModuleActions (as part of a
		 * SharedSketch session) has been stored in the local DBMO.
		 * 
		 * @param delta
		 *            list containing all the information for the
		 *            SharedModuleAction
		 */
		public void onSharedSketchActionsStored(List<EnrichedCallingSharedModuleAction> delta);
	}

	/**
	 * Callback called when a requested list of SharedModuleActions has been
	 * stored in the local DBMO.
	 */
	public interface SendSharedMapActionsCallback {
		/**
		 * Event fired when a list of SharedModuleActions (as part of a
		 * SharedMap session) has been stored in the local DBMO.
		 * 
		 * @param delta
		 *            list containing all the information for the
		 *            SharedModuleAction
		 */
		public void onSharedMapActionsStored(List<EnrichedCallingSharedModuleAction> delta);
	}

	/**
	 * Callback called when a requested data for a SharedModule has been loaded
	 * from the DBMO.
	 * <p>
	 * This callback is used for SharedSketch as well as SharedMap data.
	 */
	public interface LoadSharedModuleDataCallback {

		/**
		 * Callback called when a requested data for a SharedModule has been
		 * loaded from the DBMO.
		 * <p>
		 * This callback is used for SharedSketch as well as SharedMap data.
		 * 
		 * @param loadData
		 *            Represents the data for a SharedModule which was loaded
		 *            from the DBMO.
		 */
		public void onSharedModuleDataLoaded(EnrichedCallingSharedModuleData loadData);
	}

	/**
	 * The event corresponding to an incoming SharedSketch.
	 * <p>
	 * This is simply an initial SharedSketch without data, similar to the one
	 * created on outgoing SharedSketches. Its primary use is to hold a callID
	 * and to later control the sending of updates to that SharedSketch to and
	 * from the remote user. Please consult the <em>Enriched Calling Developer
	 * Guide</em> for further information.
	 */
	public interface EventIncomingSharedSketchCallback {

		/**
		 * Event fired when a SharedSketch is first received from a remote user.
		 * <p>
		 * This is simply an initial SharedSketch without data, similar to the
		 * one created on outgoing SharedSketches. Its primary use is to hold a
		 * callID and to later control the sending of updates to that
		 * SharedSketch to and from the remote user. Please consult the
		 * <em>Enriched Calling Developer Guide</em> for further information.
		 * 
		 * @param sharedSketch
		 *            object containing all the information for the SharedSketch
		 */
		public void onIncomingSharedSketch(EnrichedCallingSharedSketch sharedSketch);
	}

	/**
	 * The event corresponding to an incoming SharedMap.
	 * <p>
	 * This is simply an initial SharedMap without data, similar to the one
	 * created on outgoing SharedMaps.
	 */
	public interface EventIncomingSharedMapCallback {

		/**
		 * Event fired when a SharedMap is first received from a remote user.
		 * <p>
		 * This is simply an initial SharedMap without data, similar to the one
		 * created on outgoing SharedMaps.
		 * 
		 * @param sharedMap
		 *            object containing all the information for the SharedMap
		 */
		public void onIncomingSharedMap(EnrichedCallingSharedMap sharedMap);
	}

	/**
	 * The event corresponding to an incoming SharedSketch list of
	 * SharedModuleActions.
	 */
	public interface EventIncomingSharedSketchActionsCallback {

		/**
		 * Event fired when a SharedModuleActions update is received from a
		 * remote user.
		 * 
		 * @param fromPeerID
		 *            the remote user the update was received from
		 * @param delta
		 *            list containing all the information for the
		 *            SharedModuleAction
		 */
		public void onIncomingSharedSketchActions(URI fromPeerID, List<EnrichedCallingSharedModuleAction> delta);
	}

	/**
	 * The event corresponding to an incoming SharedMap list of
	 * SharedModuleActions.
	 */
	public interface EventIncomingSharedMapActionsCallback {

		/**
		 * Event fired when a SharedModuleActions is first received from a
		 * remote user.
		 * 
		 * @param fromPeerID
		 *            the remote user the update was received from
		 * @param delta
		 *            list containing all the information for the
		 *            SharedModuleAction
		 */
		public void onIncomingSharedMapActions(URI fromPeerID, List<EnrichedCallingSharedModuleAction> delta);
	}

	/**
	 * The event corresponding to a state update for a received or sent
	 * SharedSketch.
	 */
	public interface EventSharedSketchStateChangeCallback {

		/**
		 * Event fired when the state of a SharedSketch was updated.
		 * 
		 * @param sharedSketch
		 *            object containing all the information for the SharedSketch
		 */
		public void onSharedSketchStateChanged(EnrichedCallingSharedSketch sharedSketch);
	}

	/**
	 * The event corresponding to a state update for a received or sent
	 * SharedSketch list of SharedModuleActions.
	 */
	public interface EventSharedSketchActionsStateChangeCallback {

		/**
		 * Event fired when a list of SharedModuleActions is sent or received
		 * for a received or sent SharedSketch.
		 * 
		 * @param fromPeerID
		 *            the peer of the SharedSketch session
		 * @param delta
		 *            list containing all the information for the
		 *            SharedModuleAction
		 */
		public void onSharedSketchActionsStateChanged(URI fromPeerID, List<EnrichedCallingSharedModuleAction> delta);
	}

	/**
	 * The event corresponding to a state update for a received or sent
	 * SharedMap.
	 */
	public interface EventSharedMapStateChangeCallback {

		/**
		 * Event fired when the state of a SharedMap was updated.
		 * 
		 * @param sharedMap
		 *            object containing all the information for the SharedMap
		 */
		public void onSharedMapStateChanged(EnrichedCallingSharedMap sharedMap);
	}

	/**
	 * The event corresponding to a state update for a received or sent
	 * SharedMap list of SharedModuleActions.
	 */
	public interface EventSharedMapActionsStateChangeCallback {

		/**
		 * Event fired when a list of SharedModuleActions is sent or received
		 * for a received or sent SharedMap.
		 * 
		 * @param fromPeerID
		 *            the peer of the SharedMap session
		 * @param delta
		 *            list containing all the information for the
		 *            SharedModuleAction
		 */
		public void onSharedMapActionsStateChanged(URI fromPeerID, List<EnrichedCallingSharedModuleAction> delta);
	}

	/**
	 * Starts a SharedSketch session with a peer.
	 * 
	 * @param sharedSketchStoredCb
	 *            fired when the SharedSketch has been stored in the local DBMO
	 * @param peerID
	 *            the peer to share the sketch with
	 */
	native public void startSharedSketch(SharedModuleDataStoredCallback sharedSketchStoredCb, URI peerID);

	/**
	 * Accept a specified SharedSketch for a given callID.
	 * <p>
	 * Only enriched calling capable sketch peers can accept a SharedSketch.
	 * 
	 * @param callID
	 *            call ID value of the pending call which will receive the
	 *            SharedSketch
	 */
	public native void acceptSharedSketch(int callID);

	/**
	 * Load SharedSketch data for a given SharedSketch (and callID) which was
	 * previously initiated or accepted.
	 * 
	 * @param loadSharedSketchCb
	 *            fired with the loaded data from the DBMO
	 * @param callID
	 *            call ID value of the call for which we want to load the
	 *            SharedSketch data
	 */
	public native void loadSharedSketch(LoadSharedModuleDataCallback loadSharedSketchCb, int callID);

	/**
	 * Sends a rejection for a specified SharedSketch.
	 * <p>
	 * Only enriched calling capable sketch peers can reject a SharedSketch.
	 * 
	 * @param callID
	 *            call ID value of the pending call which will receive the
	 *            rejection for the SharedSketch
	 */
	public native void rejectSharedSketch(int callID);

	/**
	 * Stop a specified SharedSketch for a given callID.
	 * <p>
	 * Only enriched calling capable sketch peers can stop a SharedSketch.
	 * 
	 * @param callID
	 *            call ID value of the pending call which will receive the
	 *            stopping operation for the SharedSketch
	 */
	public native void stopSharedSketch(int callID);

	/**
	 * Sends a group of SharedModuleActions to the remote peer.
	 * <p>
	 * Only sketch peers can send updates to a SharedSketch.
	 * 
	 * @param sharedSketchActionsStored
	 *            fired when the SharedSketch updates for a specific callID are
	 *            stored
	 * @param peerID
	 *            me or any of the participants that the SharedSketch is
	 *            intended for
	 * @param sharedSketchActions
	 *            the new SharedModuleActions for the SharedSketch
	 */
	public native void sendSharedSketchActions(SendSharedSketchActionsCallback sharedSketchActionsStored, URI peerID,
			List<EnrichedCallingSharedModuleAction> sharedSketchActions);

	/**
	 * Sets the SharedSketch snapshot.
	 * <p>
	 * Represents the final image of the sketch saved on the file system.
	 * 
	 * @param callID
	 *            call ID value of the call for which we want to set the
	 *            snapshot path
	 * @param fileStorePath
	 *            The disk location of the final snapshot of the shared sketch
	 */
	public native void setSharedSketchFinalSnapshotPath(int callID, FileStorePath fileStorePath);

	/**
	 * Subscribe to an incoming SharedSketchAction for a specified SharedSketch.
	 * 
	 * @param incomingSharedSketchActionsCb
	 *            fired when the incoming SharedSketch actions for any callID
	 *            are sent
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeIncomingSharedSketchActionsEvent(
			EventIncomingSharedSketchActionsCallback incomingSharedSketchActionsCb);

	/**
	 * This event is fired when a SharedSketch associated to a given callID is
	 * incoming.
	 * 
	 * @param incomingSharedSketchCb
	 *            fired when an incoming SharedSketch is received
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeIncomingSharedSketchEvent(
			EventIncomingSharedSketchCallback incomingSharedSketchCb);

	/**
	 * This event is fired when the SharedSketch associated to a given callID
	 * has the state changed (can be started, stopped or interrupted).
	 * 
	 * @param sharedSketchStateChangedCb
	 *            fired when the SharedSketch for the specified callID is
	 *            stopped, started or interrupted
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeSharedSketchStateChangeEvent(
			EventSharedSketchStateChangeCallback sharedSketchStateChangedCb);

	/**
	 * This event is fired when a SharedSketch list of SharedModuleActions has
	 * the state changed.
	 * 
	 * @param sharedSketchActionsStateChangedCb
	 *            fired when the SharedSketch actions for the specified callID
	 *            are updated
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeSharedSketchActionsStateChangeEvent(
			EventSharedSketchActionsStateChangeCallback sharedSketchActionsStateChangedCb);

	/**
	 * Starts a SharedMap session with a peer.
	 * 
	 * @param sharedMapStoredCb
	 *            fired when the SharedMap has been stored in the local DBMO
	 * @param peerID
	 *            the peer to share the map with
	 * @param sharedMapLocation
	 *            location to be shared
	 */
	native public void startSharedMap(SharedModuleDataStoredCallback sharedMapStoredCb, URI peerID, GeoURI sharedMapLocation);

	/**
	 * Accept a specified SharedMap for a given callID.
	 * <p>
	 * Only enriched calling capable map peers can accept a SharedMap.
	 * 
	 * @param callID
	 *            call ID value of the pending call which will receive the
	 *            SharedMap
	 */
	public native void acceptSharedMap(int callID);

	/**
	 * Load SharedMap data for a given SharedMap (and callID) which was
	 * previously initiated or accepted.
	 * 
	 * @param loadSharedMapCb
	 *            fired with the loaded data from the DBMO
	 * @param callID
	 *            call ID value of the call for which we want to load the
	 *            SharedMap data
	 */
	public native void loadSharedMap(LoadSharedModuleDataCallback loadSharedMapCb, int callID);

	/**
	 * Sends a rejection for a specified SharedMap.
	 * <p>
	 * Only enriched calling capable map peers can reject a SharedMap.
	 * 
	 * @param callID
	 *            call ID value of the pending call which will receive the
	 *            rejection for the SharedMap
	 */
	public native void rejectSharedMap(int callID);

	/**
	 * Stop a specified SharedMap for a given callID.
	 * <p>
	 * Only enriched calling capable map peers can stop a SharedMap.
	 * 
	 * @param callID
	 *            call ID value of the pending call which will receive the
	 *            stopping operation for the SharedMap
	 */
	public native void stopSharedMap(int callID);

	/**
	 * Sends a group of SharedModuleActions to the remote peer.
	 * <p>
	 * Only enriched calling capable map peers can send updates to a SharedMap.
	 * 
	 * @param sharedMapActionsStored
	 *            fired when the SharedMap updates for a specific callID are
	 *            stored
	 * @param peerID
	 *            me or any of the participants that the SharedMap is intended
	 *            for
	 * @param sharedMapActions
	 *            the new SharedModuleActions for the SharedMap
	 */
	public native void sendSharedMapActions(SendSharedMapActionsCallback sharedMapActionsStored, URI peerID,
			List<EnrichedCallingSharedModuleAction> sharedMapActions);

	/**
	 * Sets the SharedMap snapshot.
	 * <p>
	 * Represents the final image of the map saved on the file system.
	 * 
	 * @param callID
	 *            call ID value of the call for which we want to set the
	 *            snapshot path
	 * @param fileStorePath
	 *            The disk location of the final snapshot of the shared map
	 */
	public native void setSharedMapFinalSnapshotPath(int callID, FileStorePath fileStorePath);

	/**
	 * Subscribe to an incoming SharedMapAction for a specified SharedMap and
	 * callID.
	 * 
	 * @param incomingSharedMapActionsCb
	 *            fired when the incoming SharedMap actions are received
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeIncomingSharedMapActionsEvent(
			EventIncomingSharedMapActionsCallback incomingSharedMapActionsCb);

	/**
	 * This event is fired when a SharedMap associated to a given callID is
	 * incoming.
	 * 
	 * @param incomingSharedMapCb
	 *            fired when an incoming SharedMap is received
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeIncomingSharedMapEvent(EventIncomingSharedMapCallback incomingSharedMapCb);

	/**
	 * This event is fired when the SharedMap associated to a given callID has
	 * the state changed (can be started, stopped or interrupted).
	 * 
	 * @param sharedMapStateChangedCb
	 *            fired when the SharedMap for any callID is stopped, started or
	 *            interrupted
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeSharedMapStateChangeEvent(
			EventSharedMapStateChangeCallback sharedMapStateChangedCb);

	/**
	 * This event is fired when a SharedMap list of SharedModuleActions has the
	 * state changed
	 * 
	 * @param sharedMapActionsStateChangedCb
	 *            fired when the SharedMap actions are updated for any callID
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeSharedMapActionsStateChangeEvent(
			EventSharedMapActionsStateChangeCallback sharedMapActionsStateChangedCb);

	/*
	 * Enriched calling functions
	 */

	public native void sendCallComposerInfo(EnrichedCallingCallComposer composer);

	/**
	 * Convenience overload for callers without a call ID. It forwards -1, which cannot collide
	 * with a non-negative call ID.
	 */
	public void sendLateCallComposerInfo(URI peer, String composerId, boolean important) {
		sendLateCallComposerInfo(peer, composerId, important, -1);
	}

	/**
	 * Sends late Call Composer information for a peer.
	 * 
	 * @param peer
	 *            URI of the peer we are composing this call for
	 * @param composerId
	 *            ID of the Call Composer
	 * @param important
	 *            whether the Call Composer is marked as important
	 * @param callId
	 *            unique ID for the current call
	 */
	native public void sendLateCallComposerInfo(URI peer, String composerId, boolean important, int callId);

	/**
	 * Notify compose location of pulled out message for the background call
	 * action.
	 * <p>
	 * This should be a textual description of the state of the call composer
	 * when the user decides to leave the call.
	 * 
	 * @param from
	 *            sender's identity
	 * @param partialMessage
	 *            the message 'pulled out' from the Call Composer
	 * @param callID
	 *            ID of the call
	 */
	public native void sendLateCallComposerInfoFile(URI from, String partialMessage, int callID);

	/**
	 * Set that the Call Composer is displayed.
	 * <p>
	 * Reset the unseen status of the Call Composer.
	 * 
	 * @param callID
	 *            ID of the call
	 */
	public native void setCallComposerDisplayed(int callID);

	/**
	 * Set that the new Post Call is displayed.
	 * 
	 * @param callID
	 *            ID of the call
	 */
	public native void setPostCallDisplayed(int callID);

	/**
	 * Send a Call Composer file.
	 * 
	 * @param from
	 *            sender's identity
	 * @param callID
	 *            ID of the call
	 */
	public native void sendCallComposerFile(URI from, int callID);

	/**
	 * Send the text reason of the call.
	 * 
	 * @param peerID
	 *            URI of the peer
	 * @param textReason
	 *            text message reason
	 */
	public native void sendTextReason(PostCallStoredCallback postCallStoredCb, URI peerID, String textReason);

	/**
	 * Forwards -1 as the duration; the int literal widens to -1L for the long parameter. A
	 * negative duration cannot be a measured length, so it stays distinct from every real value,
	 * including 0 ms.
	 */
	public void sendVoiceNote(PostCallStoredCallback postCallStoredCb, URI peerID, int fileID) {
		sendVoiceNote(postCallStoredCb, peerID, fileID, -1);
	}

	/**
	 * Send a voice note to explain to the peer why the call was not answered.
	 * 
	 * @param peerID
	 *            URI of the peer
	 * @param fileID
	 *            ID of the voice note file
	 * @param duration
	 *            Duration of the message in milliseconds
	 */
	public native void sendVoiceNote(PostCallStoredCallback postCallStoredCb, URI peerID, int fileID, long duration);

	/**
	 * Subscribe to an incoming CallComposer event. For more information on the
	 * callback, please consult
	 * {@link EnrichedCallingAPI.EventIncomingCallComposerCallback}.
	 * 
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeIncomingCallComposerEvent(
			EventIncomingCallComposerCallback incomingCallComposerCb);

	/**
	 * Subscribe to an late CallComposer event for a specified callID. For more
	 * information on the callback, please consult
	 * {@link EnrichedCallingAPI.EventCallComposerFileStateChangeCallback}
	 * 
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeCallComposerFileStateChangedEvent(
			EventCallComposerFileStateChangeCallback callComposerFileStateChangedCb);

	/**
	 * Subscribe to a CallComposer state-changed event for a specified callID.
	 * For more information on the callback, please consult
	 * {@link EnrichedCallingAPI.EventCallComposerStateChangeCallback}
	 * 
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeCallComposerStateChangedEvent(
			EventCallComposerStateChangeCallback callComposerStateChangedCb);

	/**
	 * Subscribe to a PostCall event. For more information on the callback,
	 * please consult
	 * {@link EnrichedCallingAPI.EventIncomingPostCallCallback}
	 * <p>
	 * This event will be fired when a either when an outgoing PostCall is first
	 * created, or when a PostCallis first received.
	 * 
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribeIncomingPostCallEvent(EventIncomingPostCallCallback postCallCb);

	/**
	 * Subscribe to a PostCall state-changed event. For more information on the
	 * callback, please consult
	 * {@link EnrichedCallingAPI.EventPostCallStateChangeCallback}
	 * <p>
	 * This event will be fired when the state of either an outgoing or an
	 * incoming PostCall changes. (QUEUED, SENT, FILE_NOT_FOUND,
	 * REMOTE_FAILED, RECEIVED, or SEEN)
	 * 
	 * @return An EventSubscription object that can be used to unsubscribe to
	 *         the event.
	 */
	native public EventSubscription subscribePostCallStateChangedEvent(EventPostCallStateChangeCallback postCallCb);

	/**
	 * Unsubscribe to a previously subscribed event
	 * 
	 * @param subscription
	 *            An EventSubscription object that was previously returned by
	 *            one of the subscribe methods
	 */
	native public void unsubscribe(EventSubscription subscription);
}
