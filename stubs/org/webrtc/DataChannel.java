/*
 * Stand-in for the WebRTC library (org.webrtc), which no registry here serves: a plain stand-in.
 * It has no media or network engine, so every peer connection reports that it cannot be set up and
 * web access goes on over its WebSocket channel. Called members only.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private Observer observer;
    private State state = State.CLOSED;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /** No channel is ever open here, so nothing is sent. */
    public boolean send(Buffer buffer) {
        return false;
    }

    public void dispose() {
        state = State.CLOSED;
        observer = null;
    }
}
