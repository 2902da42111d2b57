// Stand-in for mediasoup-client's producer (no media): its id, track, paused and closed state; pausing
// disables the track.
package org.mediasoup.droid;

import org.webrtc.MediaStreamTrack;

public class Producer {
    private final String id;
    private final MediaStreamTrack track;
    private boolean paused;
    private boolean closed;

    Producer(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return track.kind();
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public void pause() {
        paused = true;
        track.setEnabled(false);
    }

    public void resume() {
        paused = false;
        track.setEnabled(true);
    }

    public void close() {
        closed = true;
    }
}
