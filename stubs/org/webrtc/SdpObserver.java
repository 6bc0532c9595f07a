/*
 * Stand-in for the WebRTC library (org.webrtc), which no registry here serves: a plain stand-in.
 * It has no media or network engine, so every peer connection reports that it cannot be set up and
 * web access goes on over its WebSocket channel. Called members only.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
