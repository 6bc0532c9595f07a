/*
 * Tracks connected video share sessions and reports share events to UX report while the current
 * call is with the session's peer. start() must run before any event arrives, because it creates
 * the session list that the callback reads and then subscribes. A session is identified by its
 * peer plus its direction, so an incoming and an outgoing session with one peer are tracked
 * separately. reportShareEvent reads the tracked count to tell a two-way share from a one-way one.
 */
package com.calmetra.wmc.incall;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.api.VideoShareAPI;
import com.dortatra.wcl.jni.LocalStringRef;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for receiving video share sessions and reporting its events to UX Report.
 *
 */
public class VideoShareManager implements VideoShareAPI.EventVideoShareStateChangedCallback {

    // Static instance.
    private static final VideoShareManager instance = new VideoShareManager();

    // The list of active video share sessions.
    private List<VideoShare> activeShares;

    /**
     * Private so the static instance is the only one.
     */
    private VideoShareManager() {
    }

    /**
     * Gets the instance of the class.
     */
    public static VideoShareManager getInstance() {
        return instance;
    }

    @Override
    public void onVideoShareStateChanged(VideoShare videoShare,
            LocalStringRef localStringRef) {
        // Locks the singleton so connect and disconnect events are handled one at a time.
        synchronized (VideoShareManager.this) {
            switch (videoShare.getState()) {
                case STATE_CONNECTED: {
                    // A session counts as already tracked when both peer and direction match.
                    // Repeated connected events for it are neither added nor reported again.
                    boolean alreadyContains = false;
                    for (VideoShare oldVS : activeShares) {
                        if (oldVS.getPeer().equals(videoShare.getPeer())
                                && oldVS.getIncoming() == videoShare.getIncoming()) {
                            alreadyContains = true;
                            break;
                        }
                    }
                    if (!alreadyContains) {
                        activeShares.add(videoShare);
                        // Reported after adding, so a second session in the opposite direction
                        // sees a size of 2 and reports two-way.
                        reportShareEvent(videoShare, false);
                    }
                }
                break;
                case STATE_DISCONNECTED: {
                    // Removes only the first match. Removing inside the loop works because a
                    // CopyOnWriteArrayList iterator walks a snapshot.
                    for (VideoShare vs : activeShares) {
                        if (vs.getPeer().equals(videoShare.getPeer())
                                && vs.getIncoming() == videoShare.getIncoming()) {
                            activeShares.remove(vs);
                            break;
                        }
                    }
                    // Only a declined session is reported, as rejected, even if it was never
                    // tracked. Other reasons just untrack it.
                    switch (videoShare.getStateDisconnectedReason()) {
                        case REASON_DECLINED: {
                            reportShareEvent(videoShare, true);
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the {@link VideoShareManager}.
     */
    public void start() {
        // Created before subscribing so the callback never reads a null list.
        activeShares = new CopyOnWriteArrayList<>();
        COMLibApp.comLibInstance().apis().videoShare().subscribeEventVideoShareStateChanged(this);
    }

    /**
     * Reports the event to ux report.
     */
    private void reportShareEvent(VideoShare videoShare, boolean isRejected) {
        // Nothing is reported unless CallManager matches this peer against the number of the
        // ongoing call.
        if (CallManager.getInstance().isInCallWith(videoShare.getPeer())) {
            String eventSubtype = "";
            if (isRejected) {
                eventSubtype = "video-share-send-rejected";
            } else if (activeShares.size() == 2) {
                eventSubtype = "video-share-two-way";
            } else if (videoShare.getIncoming()) {
                eventSubtype = "video-share-receive-only";
            } else {
                eventSubtype = "video-share-send-only";
            }
            String callOrigin = "";
            // Direction 0 maps to outgoing and 1 to incoming. The -1 returned when there is no
            // call info, or any other value, gives unknown.
            switch (CallManager.getInstance().getCallDirection()) {
                case 0:
                    callOrigin = "outgoing";
                    break;
                case 1:
                    callOrigin = "incoming";
                    break;
                default:
                    callOrigin = "unknown";
                    break;
            }
            // The share direction comes from the session itself, independent of the call
            // direction.
            UxReportEvents.sendIncallShareEvent(eventSubtype, callOrigin, videoShare.getIncoming() ?
                    "incoming" :
                    "outgoing", "rcs",
                    String.valueOf(false), String.valueOf(false), "", "");
        }
    }
}
