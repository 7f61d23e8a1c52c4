// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A channel of a PeerConnection: its messages travel as frames on the connection's TCP link (see
 * PeerConnection). It is OPEN while the link is up; observer calls come on the connection's
 * signaling thread.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final PeerConnection peerConnection;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection peerConnection, String label) {
        this.peerConnection = peerConnection;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /** False when the channel is not open or the link fails. */
    public boolean send(Buffer buffer) {
        return state == State.OPEN && peerConnection.sendFrame(buffer);
    }

    public void close() {
        if (state != State.CLOSED) {
            state = State.CLOSED;
            peerConnection.post(this::notifyStateChange);
        }
    }

    public void dispose() {
        observer = null;
        state = State.CLOSED;
        peerConnection.removeDataChannel(this);
    }

    void setState(State newState) {
        state = newState;
    }

    void notifyStateChange() {
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    void deliver(Buffer buffer) {
        Observer o = observer;
        if (o != null && state == State.OPEN) {
            o.onMessage(buffer);
        }
    }
}
