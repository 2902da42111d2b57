// Stand-in for WebRTC's video source (no frames): keeps its native handle and whether its capturer runs.
package org.webrtc;

public class VideoSource {
    private final long nativeSource;
    private boolean capturing;

    public VideoSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                capturing = success;
            }

            @Override
            public void onCapturerStopped() {
                capturing = false;
            }
        };
    }
}
