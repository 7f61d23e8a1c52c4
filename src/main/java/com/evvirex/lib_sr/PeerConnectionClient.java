/*
 * Runs a receive-only WebRTC session on the side that makes the offer. The expected order is the
 * constructor (which queues global initialization), createPeerConnectionFactory,
 * createPeerConnection, createOffer, then setRemoteDescription with the answer; all of these queue
 * onto one executor, so a caller may issue them back to back. SDPObserver sets the created offer
 * locally and only then reports it through onLocalDescription, and remote candidates are held
 * until the answer is applied. The first error sets isError, after which offer, description,
 * candidate, data and stats work is skipped until a new factory is created. close disposes
 * everything and reports onPeerConnectionClosed.
 */
package com.evvirex.lib_sr;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The session's main peer connection: it offers one receive-only video transceiver (rendered to
 * the sink given to createPeerConnection), one receive-only audio transceiver and one data channel
 * for input and notifications. Every public method queues its work on one single-threaded
 * executor shared by all clients, so calls keep their order whatever thread makes them; events
 * are reported from that executor.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    private static final String DATA_CHANNEL_LABEL = "data";

    /**
     * Static and single-threaded, so tasks from every instance run one at a time in submission
     * order; the connection state below is changed only inside its tasks, apart from statsTimer,
     * which enableStatsEvents guards with the object's lock.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Copied field by field into DataChannel.Init in createPeerConnectionInternal; passing null
     * instead of an instance means no data channel is created.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Session settings. Only videoCallEnabled and dataChannelParameters shape the connection: the
     * client receives media and the server picks size, rate and codecs.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean saveInputAudioToFile;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final boolean useLegacyAudioDevice;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                        int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                        boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                                        boolean enableRtcEventLog, boolean useLegacyAudioDevice,
                                        DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.saveInputAudioToFile = saveInputAudioToFile;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.useLegacyAudioDevice = useLegacyAudioDevice;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Every callback below is delivered from a task on the shared executor, never directly from a
     * WebRTC thread or the caller's thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(RTCStatsReport report);

        void onPeerConnectionError(String description);

        void onDataChannelMessage(byte[] data);
    }

    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    private final PeerConnectionParameters peerConnectionParameters;
    private final PeerConnectionEvents events;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    /**
     * The offer made for the current connection; non-null also means an offer exists already,
     * which onCreateSuccess treats as an error, and closeInternal clears it.
     */
    private SessionDescription localSdp;
    // Remote candidates wait here until the remote description is set.
    private List<IceCandidate> queuedRemoteCandidates;
    private Timer statsTimer;
    /**
     * Set by the first reported error; only the task queued by createPeerConnectionFactory clears
     * it.
     */
    private boolean isError = false;
    /**
     * These two flags are kept so that tracks created later start in the last requested state.
     */
    private boolean enableAudio = true;
    private boolean renderVideo = true;

    /** eglBase is the shared root EGL context; the default decoders used here do not take it. */
    public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters peerConnectionParameters,
                                PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        // Queued here so global initialization runs before the factory task that
        // createPeerConnectionFactory adds later.
        executor.execute(() -> PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()));
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // Checked on the caller's thread, so it sees only a factory whose creating task has
        // already run.
        if (factory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }
        executor.execute(() -> {
            // A fresh factory clears any previous error, which lets the client run again after
            // close.
            isError = false;
            factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
            Log.d(TAG, "Peer connection factory created.");
        });
    }

    public void createPeerConnection(VideoSink remoteSink, List<PeerConnection.IceServer> iceServers) {
        executor.execute(() -> {
            try {
                createPeerConnectionInternal(remoteSink, iceServers);
            } catch (Exception e) {
                // Any exception during setup becomes one onPeerConnectionError, and isError then
                // blocks the offer and the later steps.
                reportError("Failed to create peer connection: " + e.getMessage());
            }
        });
    }

    private void createPeerConnectionInternal(VideoSink remoteSink, List<PeerConnection.IceServer> iceServers) {
        // With nothing built here, later steps find peerConnection null and return.
        if (factory == null || isError) {
            Log.e(TAG, "Peerconnection factory is not created");
            return;
        }
        // A fresh list turns on queuing: addRemoteIceCandidate holds candidates from here until
        // drainCandidates runs after the answer is set.
        queuedRemoteCandidates = new ArrayList<>();
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), pcObserver);

        // Both transceivers receive only, so the offer asks the server to send media and the
        // client sends no audio or video.
        RtpTransceiver.RtpTransceiverInit receiveOnly =
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        // With videoCallEnabled false no video transceiver is added, so remoteSink is never used.
        if (peerConnectionParameters.videoCallEnabled) {
            remoteVideoTrack = (VideoTrack) peerConnection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, receiveOnly).getReceiver().track();
            // renderVideo may already have been changed, because a setVideoEnabled task can run
            // before this one.
            remoteVideoTrack.setEnabled(renderVideo);
            if (remoteSink != null) {
                remoteVideoTrack.addSink(remoteSink);
            }
        }
        remoteAudioTrack = (AudioTrack) peerConnection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, receiveOnly).getReceiver().track();
        remoteAudioTrack.setEnabled(enableAudio);

        DataChannelParameters parameters = peerConnectionParameters.dataChannelParameters;
        if (parameters != null) {
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = parameters.ordered;
            init.negotiated = parameters.negotiated;
            init.maxRetransmits = parameters.maxRetransmits;
            init.maxRetransmitTimeMs = parameters.maxRetransmitTimeMs;
            init.id = parameters.id;
            init.protocol = parameters.protocol;
            // Created before the offer so it is part of the negotiated session; with null
            // parameters no channel exists and sendDataChannel drops its data.
            dataChannel = peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
            dataChannel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    Log.d(TAG, "Data channel state changed: " + dataChannel.label() + ": " + dataChannel.state());
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    // Copied out during the callback, which runs on a WebRTC thread, so the queued
                    // event owns its own array.
                    byte[] bytes = new byte[buffer.data.remaining()];
                    buffer.data.get(bytes);
                    executor.execute(() -> events.onDataChannelMessage(bytes));
                }
            });
        }
        Log.d(TAG, "Peer connection created.");
    }

    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                Log.d(TAG, "PC Create OFFER");
                // The result arrives in SDPObserver.onCreateSuccess, which sets it as the local
                // description.
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(SessionDescription desc) {
        executor.execute(() -> {
            if (peerConnection == null || isError) {
                return;
            }
            Log.d(TAG, "Set remote SDP.");
            // Expected to be the answer; its onSetSuccess then finds a remote description and
            // drains the held candidates.
            peerConnection.setRemoteDescription(sdpObserver, desc);
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection != null && !isError) {
                // Before the answer the list exists and candidates wait in it; after
                // drainCandidates sets it to null they go straight to the connection. Candidates
                // that arrive before createPeerConnection are dropped, because peerConnection is
                // still null.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void sendDataChannel(byte[] data) {
        executor.execute(() -> {
            if (dataChannel == null || isError) {
                Log.w(TAG, "send without a data channel");
                return;
            }
            // Sent as a binary frame; a false return is only logged, so that data is lost.
            if (!dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true))) {
                Log.w(TAG, "data channel send failed, state " + dataChannel.state());
            }
        });
    }

    /**
     * While enabled, stats are collected every periodMs and reported through
     * onPeerConnectionStatsReady. Enabling again restarts the period.
     */
    public synchronized void enableStatsEvents(boolean enable, int periodMs) {
        // Any running timer is cancelled first, so enabling twice never leaves two timers and
        // disabling always stops reports.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            // A daemon timer does not keep the process alive; with delay 0 the first collection is
            // immediate, so periodMs 1000 gives reports at about 0, 1000 and 2000 ms. periodMs
            // must be positive when enabling, or Timer.schedule throws.
            statsTimer = new Timer("stats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer only queues the work, so getStats touches peerConnection on the
                    // executor like every other access.
                    executor.execute(() -> getStats());
                }
            }, 0, periodMs);
        }
    }

    private void getStats() {
        if (peerConnection == null || isError) {
            return;
        }
        // The report arrives on a WebRTC thread and is posted back to the executor before it
        // reaches the listener.
        peerConnection.getStats(report -> executor.execute(() -> events.onPeerConnectionStatsReady(report)));
    }

    public void close() {
        executor.execute(this::closeInternal);
    }

    private void closeInternal() {
        Log.d(TAG, "Closing peer connection.");
        // Stopped first; a stats task already queued finds peerConnection null and returns.
        enableStatsEvents(false, 0);
        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        remoteVideoTrack = null;
        remoteAudioTrack = null;
        // The factory is disposed last, after the channel and connection it created.
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        // Clearing localSdp lets the next connection make its offer; the candidate list stays null
        // until createPeerConnection restarts queuing.
        localSdp = null;
        queuedRemoteCandidates = null;
        Log.d(TAG, "Closing peer connection done.");
        // Reported even when nothing had been created.
        events.onPeerConnectionClosed();
    }

    public void setAudioEnabled(boolean enable) {
        executor.execute(() -> {
            enableAudio = enable;
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enableAudio);
            }
        });
    }

    public void setAudioPlayout(boolean play) {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.setAudioPlayout(play);
            }
        });
    }

    public void setVolume(double volume) {
        executor.execute(() -> {
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setVolume(volume);
            }
        });
    }

    public void setVideoEnabled(boolean enable) {
        executor.execute(() -> {
            renderVideo = enable;
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(renderVideo);
            }
        });
    }

    /** Turns the received audio and video on or off together. */
    public void setMediaEnabled(boolean enable) {
        setAudioEnabled(enable);
        setVideoEnabled(enable);
    }

    private void reportError(String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        // Logged at once but reported from a queued task; only the first error reaches the
        // listener, and isError is set after that callback returns.
        executor.execute(() -> {
            if (!isError) {
                events.onPeerConnectionError(errorMessage);
                isError = true;
            }
        });
    }

    /**
     * Adds the held candidates in arrival order, then sets the list to null so later candidates
     * bypass it.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            Log.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Posted to the executor so the listener sees candidates in order with the other
            // events.
            executor.execute(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            executor.execute(() -> events.onIceCandidatesRemoved(candidates));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                Log.d(TAG, "IceConnectionState: " + newState);
                // Only CONNECTED, DISCONNECTED and FAILED are acted on; FAILED becomes an error
                // that stops further offer and candidate work, and every other state is only
                // logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Log.d(TAG, "PeerConnectionState: " + newState);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        /**
         * Remote tracks come from the transceivers made in createPeerConnectionInternal, so stream
         * events are ignored.
         */
        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dc) {
            // Channels opened by the far side are only logged; only the channel created here is
            // observed and used for sending.
            Log.d(TAG, "New Data channel " + dc.label());
        }

        @Override
        public void onRenegotiationNeeded() {
            // The offer is made once, by createOffer.
        }
    }

    /**
     * The client always offers: the offer is set locally, then reported; once the answer is set,
     * queued remote candidates are added.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription desc) {
            executor.execute(() -> {
                // A second created description within one connection is an error until close
                // resets localSdp.
                if (localSdp != null) {
                    reportError("Multiple SDP create.");
                    return;
                }
                localSdp = desc;
                if (peerConnection != null && !isError) {
                    Log.d(TAG, "Set local SDP from " + desc.type);
                    peerConnection.setLocalDescription(sdpObserver, desc);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                // No remote description yet means the local offer just finished, so it is
                // reported; otherwise the answer was applied and the held candidates are added.
                if (peerConnection.getRemoteDescription() == null) {
                    Log.d(TAG, "Local SDP set succesfully");
                    events.onLocalDescription(localSdp);
                } else {
                    Log.d(TAG, "Remote SDP set succesfully");
                    drainCandidates();
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Creation and set failures both become the single reported error.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
