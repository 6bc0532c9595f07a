/*
 * Stand-in for the WebRTC library (org.webrtc), which no registry here serves: a plain stand-in.
 * It has no media or network engine, so every peer connection reports that it cannot be set up and
 * web access goes on over its WebSocket channel. Called members only.
 */
package org.webrtc;

public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState signalingState);

        void onIceConnectionChange(IceConnectionState iceConnectionState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState iceGatheringState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String UNAVAILABLE = "WebRTC is not available on this device";

    private final Observer observer;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateFailure(UNAVAILABLE);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        sdpObserver.onSetFailure(UNAVAILABLE);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        sdpObserver.onSetFailure(UNAVAILABLE);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return false;
    }

    public void dispose() {
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }
}
