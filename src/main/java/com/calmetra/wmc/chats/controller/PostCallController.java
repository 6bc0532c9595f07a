/*
 * Passes enriched-calling post-call events and per-transfer state changes on to a
 * CallHistoryListener, always delivering the listener calls on the UI thread. resume subscribes
 * the inner PostCallListener to incoming post calls and post-call state changes, and pause
 * unsubscribes those two. destroy drops the per-id file-transfer subscriptions and clears the
 * listener, after which callbacks do nothing. An incoming post call whose voice note matches the
 * transfer it arrives with starts a state subscription for that transfer. Any other post-call
 * event loads the call's history entry and reports it as an unanswered call. When a peer is set,
 * events from other peers are ignored.
 */
package com.calmetra.wmc.chats.controller;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.util.Collections;
import java.util.List;

/**
 * Controller to manage post call.
 *
 */
public class PostCallController implements GenericFileTransferAPI.StateChangedCallback, Lifecycle {

    private CallHistoryListener listener;
    private EventSubscription incomingPostCallSubscription;
    private EventSubscription stateChangedSubscription;
    private PostCallListener postCallListener = new PostCallListener();
    /**
     * When null, no peer filtering is applied and events from any peer are passed on.
     */
    private URI peer;

    /**
     * Constructor
     *
     * @param listener listener to be used
     */
    public PostCallController(CallHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Constructor
     *
     * @param listener listener to be used
     * @param peer     peer URI to filter events
     */
    public PostCallController(CallHistoryListener listener, URI peer) {
        this.listener = listener;
        this.peer = peer;
    }

    @Override
    public synchronized void resume() {
        // Each resume overwrites both stored subscriptions, so resume and pause are expected to
        // alternate for pause to release what resume created.
        incomingPostCallSubscription = COMLibApp.comLibInstance().apis().enrichedCalling().
                subscribeIncomingPostCallEvent(postCallListener);
        stateChangedSubscription = COMLibApp.comLibInstance().apis().enrichedCalling().
                subscribePostCallStateChangedEvent(postCallListener);
    }

    @Override
    public synchronized void pause() {
        COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(incomingPostCallSubscription);
        COMLibApp.comLibInstance().apis().enrichedCalling().unsubscribe(stateChangedSubscription);
    }

    @Override
    public synchronized void destroy() {
        COMLibApp.comLibInstance().apis().genericFileTransfer().unsubscribeStateChangedEventById(this);
        // Clearing the listener turns later state callbacks, pending history loads and already
        // queued UI runnables into no-ops.
        listener = null;
    }

    @Override
    public synchronized void onFileTransferStateChanged(final FileTransferInfo info) {
        if (listener == null) {
            return;
        }

        if ((peer == null || info.getPeer().equals(peer))) {
            UiThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is read again inside the runnable because destroy may clear it
                    // between posting and running.
                    CallHistoryListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onEventFileTransferStateChanged(info);
                    }
                }
            });
        }
    }

    /**
     * Specific listener to be used by call logs to be notified about events.
     */
    private class PostCallListener implements EnrichedCallingAPI.EventIncomingPostCallCallback,
            EnrichedCallingAPI.EventPostCallStateChangeCallback {

        /**
         * This method is called when a post call is received.
         *
         * @param receivedPostCall Post call received.
         * @param fileTransfer     Voice note.
         */
        @Override
        public void onIncomingPostCall(EnrichedCallingPostCall receivedPostCall, FileTransferInfo fileTransfer) {
            handlePostCall(receivedPostCall, fileTransfer, false);
        }

        /**
         * This method is called when a post call state changes.
         *
         * @param filePostCall    Post call.
         * @param fileTransferInfo Voice note transfer info.
         */
        @Override
        public void onPostCallStateChange(EnrichedCallingPostCall filePostCall, FileTransferInfo fileTransferInfo) {
            handlePostCall(filePostCall, fileTransferInfo, true);
        }

        private void handlePostCall(final EnrichedCallingPostCall postCall, FileTransferInfo fileTransferInfo, boolean stateChanged) {
            // Post calls with no peer are dropped even when no peer filter is set.
            if (postCall.getPeer() == null || (peer != null && !postCall.getPeer().equals(peer))) {
                return;
            }

            // The voice-note branch is taken only for incoming events, with a voice note id other
            // than -1 that equals the transfer id. For example, an incoming post call with voice
            // note 7 and transfer 7 subscribes to transfer 7. A state change, or transfer 8
            // instead of 7, loads the history entry instead.
            if (!stateChanged && postCall.getVoiceNoteFileId() != -1 && postCall.getVoiceNoteFileId() == fileTransferInfo.getId()) {
                // add voice note
                subscribeStateChanges(fileTransferInfo);
            } else {
                // add missed call (131072 is the post call history entry type)
                COMLibApp.comLibCoreInstance().apis().history().loadEntries(new HistoryAPI.ChatLoadedCallback() {
                    @Override
                    public void onChatLoaded(final List<HistoryEntry> unansweredCallEntries) {
                        // Only one id is requested, so exactly one entry is expected; a null,
                        // empty or larger result is ignored.
                        if (listener != null && unansweredCallEntries != null && unansweredCallEntries.size() == 1) {
                            UiThreadUtils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    CallHistoryListener currentListener = listener;
                                    if (currentListener != null) {
                                        currentListener.updateOrAddCallUnanswered(unansweredCallEntries.get(0));
                                    }
                                }
                            });
                        }
                    }
                }, 131072, Collections.singletonList(postCall.getId()));
            }
        }

    }

    private void subscribeStateChanges(FileTransferInfo fileTransfer) {
        // Only transfers that are idle, pending resume, queued, connecting or transferring get a
        // subscription; a transfer in any other state is not followed.
        if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_IDLE ||
                fileTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_RESUME ||
                fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE ||
                fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CONNECTING ||
                fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING) {
            COMLibApp.comLibInstance().apis().genericFileTransfer().subscribeStateChangedEventById(this, fileTransfer.getId());
        }
    }
}
