// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

/** Named by PeerConnection.Observer; this stand-in delivers remote tracks through transceivers only. */
public class MediaStream {
}
