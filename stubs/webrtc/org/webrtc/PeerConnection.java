// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * No ICE, DTLS or RTP here. The SDP lists what was added (transceivers, tracks, a data channel).
 * The transport is one TCP connection to the host and port (5th and 6th tokens) of the first
 * remote candidate given to addIceCandidate: ICE and the connection go CONNECTED when it opens,
 * DISCONNECTED when the peer ends it, FAILED when it cannot be opened. Each data-channel message
 * is one frame on it: 4-byte big-endian payload length, 1 byte binary flag (1 binary, 0 text),
 * then the payload. getStats counts the bytes (frame headers included) and frames on it. Observer,
 * SdpObserver and stats callbacks run on one signaling thread per connection.
 */
public class PeerConnection {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m-line: what was added here, and the direction the remote side gave it. */
    private static final class Section {
        final String kind;
        String mid;
        String direction;
        MediaStreamTrack sendTrack;
        String streamId = "-";
        String remoteDirection;

        Section(String kind, String mid, String direction) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
        }
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<Section> sections = new ArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final Object sendLock = new Object();
    private final long sessionId = System.nanoTime() & Long.MAX_VALUE;
    private int sdpVersion = 1;
    private SignalingState signalingState = SignalingState.STABLE;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private boolean gathered = false;
    private boolean linkStarted = false;
    private String linkState = "in-progress";
    private Socket socket;
    private DataOutputStream out;
    private double roundTripTime = 0;
    private long bytesSent = 0;
    private long bytesReceived = 0;
    private long packetsSent = 0;
    private long packetsReceived = 0;
    private boolean audioPlayout = true;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                                      RtpTransceiver.RtpTransceiverInit init) {
        Section section = addSection(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? MediaStreamTrack.VIDEO_TRACK_KIND : MediaStreamTrack.AUDIO_TRACK_KIND, direction(init.direction));
        return transceiver(section);
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        Section section = null;
        for (Section s : sections) {
            if (s.kind.equals(track.kind()) && s.sendTrack == null) {
                section = s;
                break;
            }
        }
        if (section == null) {
            section = addSection(track.kind(), "sendrecv");
        }
        section.direction = section.direction.contains("recv") ? "sendrecv" : "sendonly";
        section.sendTrack = track;
        section.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
        return new RtpSender();
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        boolean hasApplication = false;
        for (Section s : sections) {
            hasApplication |= s.kind.equals("application");
        }
        if (!hasApplication) {
            addSection("application", null);
        }
        DataChannel channel = new DataChannel(this, label);
        if (out != null) {
            channel.setState(DataChannel.State.OPEN);
            post(channel::notifyStateChange);
        }
        dataChannels.add(channel);
        return channel;
    }

    /**
     * The constraints argument is ignored in this stub, unlike libwebrtc, where constraints can
     * steer the offer. The SDP lists only the sections added to this connection, and an offer
     * fails only once the connection is closed.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                sdp = signalingState == SignalingState.CLOSED ? null : buildSdp(false);
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    /**
     * The constraints argument is ignored here as well. An answer is built only in
     * HAVE_REMOTE_OFFER, and it keeps just the sections that the remote description matched.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                sdp = signalingState == SignalingState.HAVE_REMOTE_OFFER ? buildSdp(true) : null;
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than "
                        + "have-remote-offer or have-local-pranswer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next;
            boolean gather;
            synchronized (this) {
                next = nextState(sdp.type, true);
                if (next != null) {
                    localDescription = sdp;
                    signalingState = next;
                }
                gather = next != null && !gathered;
                gathered |= gather;
            }
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                        + signalingState);
                return;
            }
            observer.onSignalingChange(next);
            sdpObserver.onSetSuccess();
            if (gather) {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate(sections.isEmpty() ? "0" : sections.get(0).mid, 0,
                        "candidate:1 1 tcp 2122260223 127.0.0.1 9 typ host tcptype active"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next;
            synchronized (this) {
                next = nextState(sdp.type, false);
                if (next != null) {
                    remoteDescription = sdp;
                    signalingState = next;
                    applyRemote(sdp);
                }
            }
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                        + signalingState);
                return;
            }
            observer.onSignalingChange(next);
            sdpObserver.onSetSuccess();
        });
    }

    /** The first accepted candidate opens the link; false before a remote description. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Unlike libwebrtc, which runs ICE connectivity checks, this stub reads the candidate's
        // 5th and 6th tokens as a host and port. Only the first accepted candidate opens one plain
        // TCP connection to them. Later ones return true and do nothing, and a candidate with too
        // few tokens or a non-numeric port returns false.
        String[] tokens = candidate.sdp.trim().split("\\s+");
        final String host;
        final int port;
        try {
            host = tokens[4];
            port = Integer.parseInt(tokens[5]);
        } catch (RuntimeException e) {
            return false;
        }
        synchronized (this) {
            if (remoteDescription == null || signalingState == SignalingState.CLOSED) {
                return false;
            }
            if (linkStarted) {
                return true;
            }
            linkStarted = true;
        }
        setIceState(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        Thread link = new Thread(() -> runLink(host, port), "link");
        link.setDaemon(true);
        link.start();
        return true;
    }

    /**
     * One "candidate-pair" entry for the link (state "succeeded" while it is up) and one video
     * "inbound-rtp" entry per receiving video m-line, both counting what the link carried.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        // libwebrtc reports many more stats types with per-stream counters. Here there is at most
        // one candidate-pair entry and one inbound-rtp entry per receiving video m-line, all fed
        // by the link's whole byte and frame totals. The decoding counters are fixed at zero.
        post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new HashMap<>();
            synchronized (this) {
                if (linkStarted) {
                    Map<String, Object> pair = new HashMap<>();
                    pair.put("state", linkState);
                    pair.put("bytesSent", BigInteger.valueOf(bytesSent));
                    pair.put("bytesReceived", BigInteger.valueOf(bytesReceived));
                    pair.put("packetsSent", BigInteger.valueOf(packetsSent));
                    pair.put("packetsReceived", BigInteger.valueOf(packetsReceived));
                    pair.put("currentRoundTripTime", roundTripTime);
                    stats.put("CP0", new RTCStats(now, "candidate-pair", "CP0", pair));
                }
                for (Section s : sections) {
                    if (s.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND) && s.direction.contains("recv")) {
                        Map<String, Object> in = new HashMap<>();
                        in.put("kind", s.kind);
                        in.put("mediaType", s.kind);
                        in.put("bytesReceived", BigInteger.valueOf(bytesReceived));
                        in.put("packetsReceived", packetsReceived);
                        in.put("packetsLost", 0);
                        in.put("framesDecoded", 0L);
                        in.put("totalDecodeTime", 0.0);
                        stats.put("IT" + s.mid, new RTCStats(now, "inbound-rtp", "IT" + s.mid, in));
                    }
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    /**
     * Only the flag is kept in this stub, while libwebrtc starts or stops audio playout.
     */
    public synchronized void setAudioPlayout(boolean playout) {
        audioPlayout = playout;
    }

    public void close() {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            signalingState = SignalingState.CLOSED;
            closeLink();
        }
        post(() -> observer.onSignalingChange(SignalingState.CLOSED));
        setIceState(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
    }

    public void dispose() {
        close();
        signalingThread.shutdown();
    }

    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // disposed: nothing more is reported
        }
    }

    void removeDataChannel(DataChannel channel) {
        dataChannels.remove(channel);
    }

    /**
     * Each message is sent as a length-prefixed frame on the TCP link, not over SCTP on DTLS as in
     * libwebrtc. For example, a 3-byte text message writes 8 bytes and adds 8 to bytesSent. It
     * returns false when the link is down or the write fails.
     */
    boolean sendFrame(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] payload = new byte[data.remaining()];
        data.get(payload);
        synchronized (sendLock) {
            DataOutputStream stream;
            synchronized (this) {
                stream = out;
            }
            if (stream == null) {
                return false;
            }
            try {
                stream.writeInt(payload.length);
                stream.writeByte(buffer.binary ? 1 : 0);
                stream.write(payload);
                stream.flush();
            } catch (IOException e) {
                return false;
            }
        }
        synchronized (this) {
            bytesSent += 5 + payload.length;
            packetsSent++;
        }
        return true;
    }

    private void runLink(String host, int port) {
        long start = System.nanoTime();
        Socket s = new Socket();
        DataInputStream in;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            in = new DataInputStream(s.getInputStream());
            synchronized (this) {
                if (signalingState == SignalingState.CLOSED) {
                    s.close();
                    return;
                }
                socket = s;
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                // Unlike libwebrtc, whose round-trip time comes from ICE checks, this stub uses
                // the TCP connect time, in seconds, measured once.
                roundTripTime = (System.nanoTime() - start) / 1e9;
                linkState = "succeeded";
                for (DataChannel channel : dataChannels) {
                    channel.setState(DataChannel.State.OPEN);
                }
            }
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            linkEnded(IceConnectionState.FAILED, PeerConnectionState.FAILED);
            return;
        }
        setIceState(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        for (DataChannel channel : dataChannels) {
            post(channel::notifyStateChange);
        }
        try {
            while (true) {
                int length = in.readInt();
                boolean binary = in.readByte() == 1;
                if (length < 0 || length > MAX_FRAME_BYTES) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                synchronized (this) {
                    bytesReceived += 5 + length;
                    packetsReceived++;
                }
                post(() -> {
                    for (DataChannel channel : dataChannels) {
                        channel.deliver(new DataChannel.Buffer(ByteBuffer.wrap(payload), binary));
                    }
                });
            }
        } catch (IOException e) {
            linkEnded(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
        }
    }

    private void linkEnded(IceConnectionState iceState, PeerConnectionState state) {
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            closeLink();
        }
        setIceState(iceState, state);
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
    }

    // Called holding the lock.
    private void closeLink() {
        linkState = "failed";
        out = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private void setIceState(IceConnectionState iceState, PeerConnectionState state) {
        post(() -> {
            observer.onIceConnectionChange(iceState);
            observer.onConnectionChange(state);
        });
    }

    private Section addSection(String kind, String direction) {
        Section section = new Section(kind, String.valueOf(sections.size()), direction);
        sections.add(section);
        post(observer::onRenegotiationNeeded);
        return section;
    }

    private static RtpTransceiver transceiver(Section section) {
        boolean video = section.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
        MediaStreamTrack track = video ? new VideoTrack("video" + section.mid) : new AudioTrack("audio" + section.mid);
        return new RtpTransceiver(new RtpReceiver(track));
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction.name().toLowerCase(Locale.US).replace("_", "");
    }

    /**
     * Only offer and answer transitions exist here. Any other case gives null, and so an
     * onSetFailure, even where libwebrtc would accept a provisional answer. Examples are a local
     * answer without a remote offer, or a second offer before the answer.
     */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        }
        if (type == SessionDescription.Type.ANSWER && signalingState
                == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            return SignalingState.STABLE;
        }
        return null;
    }

    /** Matches each remote m-line to a section of its kind (a new receiving one if none is free). */
    private void applyRemote(SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        List<Section> ordered = new ArrayList<>();
        Section current = null;
        for (String line : sdp.description.split("\\r?\\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                String mid = String.valueOf(ordered.size());
                current = null;
                for (Section s : sections) {
                    if (!ordered.contains(s) && s.kind.equals(kind) && (offer || s.mid.equals(mid))) {
                        current = s;
                        break;
                    }
                }
                if (current == null) {
                    current = new Section(kind, mid, kind.equals("application") ? null : "recvonly");
                }
                // When the remote m-line has no direction attribute, it is taken as sendrecv. A
                // later a=sendrecv, sendonly, recvonly or inactive line overrides it.
                current.remoteDirection = "sendrecv";
                current.mid = offer ? mid : current.mid;
                ordered.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = offer ? line.substring(6).trim() : current.mid;
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.remoteDirection = line.substring(2);
            }
        }
        // For an offer, the sections are reordered to the remote m-line order, so that mids and
        // positions match the offerer. Sections the offer did not mention follow at the end.
        if (offer) {
            sections.removeAll(ordered);
            ordered.addAll(sections);
            sections.clear();
            sections.addAll(ordered);
        }
    }

    private String buildSdp(boolean answer) {
        StringBuilder media = new StringBuilder();
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section s : sections) {
            if (answer && s.remoteDirection == null) {
                continue;
            }
            bundle.append(' ').append(s.mid);
            if (s.kind.equals("application")) {
                media.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n")
                        .append("a=mid:").append(s.mid).append("\r\na=sctp-port:5000\r\n");
                continue;
            }
            String direction = s.direction;
            if (answer) {
                // Sending needs a track and a remote side that receives. Receiving needs a remote
                // side that sends. For example, a local sendrecv section with a track, against a
                // remote recvonly, answers sendonly.
                boolean send = direction.startsWith("send") && s.sendTrack != null
                        && (s.remoteDirection.equals("sendrecv") || s.remoteDirection.equals("recvonly"));
                boolean recv = direction.contains("recv") && s.remoteDirection.startsWith("send");
                direction = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
            }
            boolean video = s.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            // libwebrtc offers several codecs per m-line with ICE credentials and a DTLS
            // fingerprint. This stub lists one codec, H264 as payload 96 for video and opus as 111
            // otherwise, and neither of those attributes.
            media.append("m=").append(s.kind).append(video ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(s.mid).append("\r\na=").append(direction).append("\r\n");
            if (s.sendTrack != null && direction.startsWith("send")) {
                media.append("a=msid:").append(s.streamId).append(' ').append(s.sendTrack.id()).append("\r\n");
            }
            media.append("a=rtcp-mux\r\n").append(video ? "a=rtpmap:96 H264/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        // The version number grows with each SDP built, offer or answer, while the session id
        // stays fixed for the connection.
        return "v=0\r\no=- " + sessionId + " " + (sdpVersion++) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + bundle + "\r\n" + media;
    }
}
