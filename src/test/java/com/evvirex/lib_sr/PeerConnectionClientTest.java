package com.evvirex.lib_sr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.Events;
import com.evvirex.lib_sr.unit.EglUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

/** The test plays the remote peer: a TCP server on 127.0.0.1 speaking the data-channel framing. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {
    /**
     * Queue filled by mCallback and drained by until(); events come out in the order the client
     * reported them.
     */
    private final Events mEvents = new Events();

    /**
     * Candidate removal is the one event not recorded, so no test can wait on it.
     */
    private final PeerConnectionClient.PeerConnectionEvents mCallback = new PeerConnectionClient.PeerConnectionEvents() {
        public void onLocalDescription(SessionDescription sdp) { mEvents.add(sdp); }
        public void onIceCandidate(IceCandidate candidate) { mEvents.add(candidate); }
        public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        public void onIceConnected() { mEvents.add("connected"); }
        public void onIceDisconnected() { mEvents.add("disconnected"); }
        public void onPeerConnectionClosed() { mEvents.add("closed"); }
        public void onPeerConnectionStatsReady(RTCStatsReport report) { mEvents.add(report); }
        public void onPeerConnectionError(String description) { mEvents.add("error:" + description); }
        public void onDataChannelMessage(byte[] data) { mEvents.add(data); }
    };

    /** Set up as RtcClient does: receive-only media and a data channel with WebRTC's defaults. */
    private PeerConnectionClient offer() throws InterruptedException {
        // A fresh Init supplies every DataChannelParameters field, so the channel gets the same
        // settings a default Init would give.
        DataChannel.Init init = new DataChannel.Init();
        PeerConnectionClient client = new PeerConnectionClient(RuntimeEnvironment.getApplication(),
                EglUtils.getRootEglBase(), new PeerConnectionClient.PeerConnectionParameters(true, false, false,
                1280, 720, 30, 5000, 5000, "H264 High", true, false, 128, "opus", true,
                false, false, false, false, false, false, false, false, false,
                new PeerConnectionClient.DataChannelParameters(init.ordered, init.maxRetransmitTimeMs,
                        init.maxRetransmits, init.protocol, init.negotiated, init.id)), mCallback);
        client.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        client.createPeerConnection(new ProxyVideoSink(), Collections.emptyList());
        // The resulting offer is not returned; it arrives later as a SessionDescription event,
        // which callers read through until().
        client.createOffer();
        return client;
    }

    private static IceCandidate candidate(int port) {
        return new IceCandidate("0", 0, "candidate:1 1 tcp 2122260223 127.0.0.1 " + port + " typ host");
    }

    private static SessionDescription answer(SessionDescription offer) {
        // The offer's media sections are recvonly; changing each to a=sendonly turns it into an
        // answer from a peer that sends, and every other line is copied unchanged.
        return new SessionDescription(SessionDescription.Type.ANSWER, offer.description.replace("a=recvonly", "a=sendonly"));
    }

    /** The next event that equals a String or is of a class; others are skipped. */
    @SuppressWarnings("unchecked")
    private <T> T until(Object stringOrClass) throws InterruptedException {
        // Skipped events are consumed, so a later until() call can never see them.
        while (true) {
            Object e = mEvents.next();
            // A Class argument matches by isInstance (e.g. IceCandidate.class); anything else
            // matches by equals, so an "error:..." marker must match its whole text.
            if (stringOrClass instanceof Class ? ((Class<?>) stringOrClass).isInstance(e) : stringOrClass.equals(e)) {
                return (T) e;
            }
        }
    }

    @Test
    public void sessionWithPeer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 covers the single connection
        // expected.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // With this timeout, accept() throws after 10 s if the client never connects, instead
            // of blocking the test forever.
            peer.setSoTimeout(10_000);
            PeerConnectionClient client = offer();
            SessionDescription offer = until(SessionDescription.class);
            assertEquals(SessionDescription.Type.OFFER, offer.type);
            // (?s) lets .* cross line breaks; the pattern requires video, then audio, then
            // application, with the first two recvonly.
            assertTrue(offer.description, offer.description.matches("(?s).*m=video.*a=recvonly.*m=audio.*a=recvonly.*m=application.*"));
            // At least one local candidate must be gathered before the answer is applied.
            until(IceCandidate.class);

            client.setRemoteDescription(answer(offer));
            // The remote candidate names the listener's own port, so the client's ICE check opens
            // a TCP connection that accept() below receives.
            client.addRemoteIceCandidate(candidate(peer.getLocalPort()));
            try (Socket socket = peer.accept()) {
                until("connected");
                // The frame on the wire is a 4-byte big-endian length (3), one byte equal to 1,
                // and then the payload bytes.
                client.sendDataChannel(new byte[]{1, 2, 3});
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(3, in.readInt());
                assertEquals(1, in.readByte());
                byte[] sent = new byte[3];
                in.readFully(sent);
                assertArrayEquals(new byte[]{1, 2, 3}, sent);

                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // The same framing in reverse: length 2, the byte 1, then {7, 8}, which the client
                // passes to onDataChannelMessage.
                out.writeInt(2);
                out.writeByte(1);
                out.write(new byte[]{7, 8});
                out.flush();
                assertArrayEquals(new byte[]{7, 8}, until(byte[].class));

                // Stats every 50 ms; waiting for two reports shows they repeat rather than arrive
                // once.
                client.enableStatsEvents(true, 50);
                until(RTCStatsReport.class);
                until(RTCStatsReport.class);
            }
            // Closing the socket at the end of the block above is what makes the client report the
            // disconnect.
            until("disconnected");
            client.close();
            until("closed");
        }
    }

    /** A candidate given before the answer waits for it; a peer that cannot be reached is an error. */
    @Test
    public void earlyCandidateOfUnreachablePeer() throws Exception {
        int port;
        // Binding and then closing a listener leaves a free loopback port on which nothing
        // accepts.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        PeerConnectionClient client = offer();
        SessionDescription offer = until(SessionDescription.class);
        // This reverses the order used in sessionWithPeer: the candidate comes before
        // setRemoteDescription.
        client.addRemoteIceCandidate(candidate(port));
        client.setRemoteDescription(answer(offer));
        // The full error text the client reports once ICE fails.
        until("error:ICE connection failed.");
        client.close();
        until("closed");
    }
}
