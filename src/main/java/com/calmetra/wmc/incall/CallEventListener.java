package com.calmetra.wmc.incall;

import com.ixvoza.common_library.callplus.incall.ExternalInCallEventsListener;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;

/**
 * Callback that handles the events from the call.
 *
 */
public interface CallEventListener {

    /**
     * Called when the call status changes.
     *
     * @param inCall Flag indicating if the call is ongoing.
     */
    void onCallStatusChanged(boolean inCall);

    /**
     * Called when certain information about the call changes (e.g. the call's information).
     *
     * @param info Call information.
     */
    void onCallInfoChanged(ExternalInCallEventsListener.CallInfo info);

    /**
     * Called when the return to call status changes.
     *
     * @param returnToCallStatus Current status of the event.
     */
    void onReturnToCallChanged(int returnToCallStatus);

    /**
     * Called when the status for <b>Video Share</b> changes.
     *
     * @param videoShareStatus Current status of the event.
     */
    void onVideoShareChanged(int videoShareStatus);

    /**
     * Called when the precise status of the <b>Video Share</b> changes.
     *
     * @param vsStatus       New status of the <b>Video Share</b>.
     * @param videoSessionUp Flag indicating if the video session is up.
     */
    void onVideoSharePreciseStatusChanged(VideoSharePreciseStatus vsStatus, boolean videoSessionUp);

    /**
     * Called when the answer button changes.
     *
     * @param answerStatus Current status of the event.
     */
    void onAnswerChanged(int answerStatus);

    /**
     * Called when the hang up button changes.
     *
     * @param hangupStatus Current status of the event.
     */
    void onHangupChanged(int hangupStatus);

    /**
     * Called when the dialpad button changes.
     *
     * @param dialpadStatus Current status of the event.
     */
    void onDialpadChanged(int dialpadStatus);

    /**
     * Called when the mute button changes.
     *
     * @param mutedStatus Current status of the event.
     */
    void onMuteChanged(int mutedStatus);

    /**
     * Called when the speaker button changes.
     *
     * @param speakerStatus Current status of the event.
     */
    void onSpeakerChanged(int speakerStatus);
}
