// Stand-in for WebRTC's capturer observer (no frames): told when capture starts and stops.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
