// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

/** Legacy stats report: no member of it is used here. */
public class StatsReport {
}
