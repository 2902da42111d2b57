// Stand-in for WebRTC's audio source (no sound): keeps the constraints it was made with.
package org.webrtc;

public class AudioSource {
    private final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
