/*
 * Turns each remote offer into a local answer and passes signalling and connection events to the
 * PeerConnectionEvents owner. Public calls, and every WebRTC callback that reads or writes state,
 * are posted to one executor, so the mutable fields are only touched from its thread and need no
 * locks. An offer goes into setRemoteDescription. SDPObserver's first onSetSuccess then asks for
 * an answer, onCreateSuccess sets that answer locally, and the second onSetSuccess hands it out
 * and flushes the queued remote candidates. Once an error has been reported, isError stops later
 * SDP steps and candidate adds.
 */
package com.evvirex.lib_sr;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One media-share connection, numbered by its index in RtcClient's list. The server offers; this
 * client answers with a local audio and video track. The connection is made when the first offer
 * arrives, with the ICE servers set by then. Work runs on one single-threaded executor and every
 * event carries the index.
 */
public class PeerConnectionMediaShareClient {
    private static final String TAG = "MediaShareClient";
    /**
     * Both local tracks are added under this one stream id, so the remote side receives them as a
     * single stream.
     */
    private static final String STREAM_ID = "ARDAMS";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";

    /**
     * Static, so one thread is shared by every instance; work from all connections runs one task
     * at a time, in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Each call made by this class comes from the executor thread and carries this client's index.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp, int connectionIndex);

        void onIceCandidate(IceCandidate candidate, int connectionIndex);

        void onIceCandidatesRemoved(IceCandidate[] candidates, int connectionIndex);

        void onIceConnected(int connectionIndex);

        void onIceDisconnected(int connectionIndex);

        void onConnected(int connectionIndex);

        void onDisconnected(int connectionIndex);

        void onPeerConnectionClosed(int connectionIndex);

        void onPeerConnectionStatsReady(StatsReport[] reports, int connectionIndex);

        void onPeerConnectionError(String description, int connectionIndex);
    }

    private final int index;
    private final PeerConnectionEvents events;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    /**
     * Read only when the connection is created, so servers set after the first offer do not reach
     * the connection.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private VideoSource videoSource;
    /**
     * Null from the moment a remote offer is applied until an answer is created; onSetSuccess uses
     * it to tell the remote set from the local set.
     */
    private SessionDescription localSdp;
    // Remote candidates wait here until the local answer is set.
    private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Once true it never resets, which blocks later SDP steps, candidate adds and any further
     * error event.
     */
    private boolean isError = false;

    /** eglBase is the shared root EGL context; the video source used here does not take it. */
    public PeerConnectionMediaShareClient(int index, Context appContext, EglBase eglBase, PeerConnectionEvents events) {
        this.index = index;
        this.events = events;
        // Initialization is queued before any other task of this instance, and the executor runs
        // tasks in order, so it always precedes connection creation.
        executor.execute(() -> PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()));
    }

    public void setIceServers(List<PeerConnection.IceServer> iceServers) {
        // The list is copied on the caller's thread, so later changes the caller makes to its own
        // list do not reach the executor.
        List<PeerConnection.IceServer> servers = new ArrayList<>(iceServers);
        executor.execute(() -> this.iceServers = servers);
    }

    /** A remote offer: the answer follows through onLocalDescription. */
    public void setRemoteDescription(SessionDescription desc) {
        executor.execute(() -> {
            if (isError) {
                return;
            }
            // Only the first offer creates the connection; later offers reuse it with the ICE
            // servers captured then.
            if (peerConnection == null) {
                createPeerConnectionInternal();
            }
            // Clearing the answer makes the next onSetSuccess take the createAnswer branch.
            localSdp = null;
            Log.d(TAG, "Set remote SDP " + index);
            peerConnection.setRemoteDescription(sdpObserver, desc);
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        executor.execute(() -> {
            // The queue stays non-null until the first answer has been set, then becomes null for
            // good, so later candidates go straight to the connection.
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else if (peerConnection != null && !isError) {
                peerConnection.addIceCandidate(candidate);
            }
        });
    }

    private void createPeerConnectionInternal() {
        // A new factory is built with default builder options for each connection.
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), pcObserver);

        audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        peerConnection.addTrack(localAudioTrack, Collections.singletonList(STREAM_ID));

        // The false argument marks the source as not a screencast.
        videoSource = factory.createVideoSource(false);
        VideoTrack localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        peerConnection.addTrack(localVideoTrack, Collections.singletonList(STREAM_ID));
        Log.d(TAG, "Media share peer connection created " + index);
    }

    /**
     * The log line is written on the calling thread, while the event is posted; the isError check
     * inside the task means only the first error reaches the owner.
     */
    private void reportError(String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        executor.execute(() -> {
            if (!isError) {
                events.onPeerConnectionError(errorMessage, index);
                isError = true;
            }
        });
    }

    /**
     * WebRTC calls these methods on its own threads; handlers that notify the owner re-post to the
     * executor so events are serialized with the rest of the work.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            executor.execute(() -> events.onIceCandidate(candidate, index));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            executor.execute(() -> events.onIceCandidatesRemoved(candidates, index));
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // For example, CONNECTED produces onIceConnected, while FAILED goes through
            // reportError and also sets isError.
            executor.execute(() -> {
                Log.d(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected(index);
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected(index);
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            executor.execute(() -> {
                Log.d(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected(index);
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected(index);
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    reportError("DTLS connection failed.");
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dc) {
            Log.d(TAG, "New Data channel " + dc.label());
        }

        @Override
        public void onRenegotiationNeeded() {
            // The server offers; this side only answers.
        }
    }

    /**
     * Setting the remote offer leads to createAnswer; setting the answer reports it and adds the
     * queued remote candidates.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription desc) {
            // Storing the answer before setLocalDescription is what lets the following
            // onSetSuccess recognise a local set.
            executor.execute(() -> {
                localSdp = desc;
                if (peerConnection != null && !isError) {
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
                // Trace: the offer is set while localSdp is null, so this branch creates an
                // answer; onCreateSuccess stores it and sets it, and on this second success
                // localSdp is non-null, so the else branch runs.
                if (localSdp == null) {
                    Log.d(TAG, "Remote offer set, create answer " + index);
                    peerConnection.createAnswer(sdpObserver, new MediaConstraints());
                } else {
                    events.onLocalDescription(localSdp, index);
                    if (queuedRemoteCandidates != null) {
                        for (IceCandidate candidate : queuedRemoteCandidates) {
                            peerConnection.addIceCandidate(candidate);
                        }
                        // Setting the queue to null stops addRemoteIceCandidate from queueing
                        // again.
                        queuedRemoteCandidates = null;
                    }
                }
            });
        }

        /**
         * Both failures end this connection's SDP flow through isError.
         */
        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
