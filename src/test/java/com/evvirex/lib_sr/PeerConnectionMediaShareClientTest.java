/*
 * Checks that PeerConnectionMediaShareClient answers a server offer by sending its local audio and
 * video. The callback turns each local description into one string made of the client index, the
 * SDP type and the SDP text, and pushes it into mEvents. Errors are pushed with the same index
 * prefix, and every other callback is ignored. The test takes the first event as the answer and
 * checks its media sections.
 */
package com.evvirex.lib_sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.Events;
import com.evvirex.lib_sr.unit.EglUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PeerConnectionMediaShareClientTest {
    private final Events mEvents = new Events();

    private final PeerConnectionMediaShareClient.PeerConnectionEvents mCallback =
            new PeerConnectionMediaShareClient.PeerConnectionEvents() {
        // For example, client index 1 producing an answer gives "1:answer:v=0...".
        public void onLocalDescription(SessionDescription sdp, int index) { mEvents.add(index + ":" + sdp.type.canonicalForm() + ":" + sdp.description); }
        public void onIceCandidate(IceCandidate candidate, int index) { }
        public void onIceCandidatesRemoved(IceCandidate[] candidates, int index) { }
        public void onIceConnected(int index) { }
        public void onIceDisconnected(int index) { }
        public void onConnected(int index) { }
        public void onDisconnected(int index) { }
        public void onPeerConnectionClosed(int index) { }
        public void onPeerConnectionStatsReady(StatsReport[] reports, int index) { }
        public void onPeerConnectionError(String description, int index) { mEvents.add(index + ":error:" + description); }
    };

    /** The server offers to receive audio and video; the answer sends the local tracks. */
    @Test
    public void remoteOfferIsAnsweredWithLocalMedia() throws Exception {
        PeerConnectionMediaShareClient client = new PeerConnectionMediaShareClient(1,
                RuntimeEnvironment.getApplication(), EglUtils.getRootEglBase(), mCallback);
        client.setIceServers(Collections.singletonList(PeerConnection.IceServer.builder("stun:127.0.0.1:3478").createIceServer()));
        // A minimal offer with two recvonly media sections, mids a and v.
        client.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:a\r\na=recvonly\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:v\r\na=recvonly\r\n"));

        // The first event should be the answer; an error event here fails the startsWith check and
        // shows the error text as the message.
        String answer = mEvents.next();
        assertTrue(answer, answer.startsWith("1:answer:"));
        // Each answered section keeps its mid, becomes sendonly and carries an a=msid line, which
        // shows a local track was attached to it.
        assertTrue(answer, answer.matches("(?s).*m=audio.*a=mid:a\r\na=sendonly\r\na=msid:.*m=video.*a=mid:v\r\na=sendonly\r\na=msid:.*"));
        // Splitting on "m=" yields one more piece than there are sections, so 2 means the answer
        // has exactly the two offered sections.
        assertEquals(2, answer.split("m=").length - 1);
    }
}
