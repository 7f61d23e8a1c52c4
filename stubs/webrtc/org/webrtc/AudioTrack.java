// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

/** Audio plays nothing here; the volume is only kept. */
public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
