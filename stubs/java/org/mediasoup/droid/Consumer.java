// Stand-in for mediasoup-client's consumer (no media): its ids, kind, RTP parameters, a remote track of
// its kind and closed state.
package org.mediasoup.droid;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class Consumer {
    private final String id;
    private final String producerId;
    private final String rtpParameters;
    private final MediaStreamTrack track;
    private boolean closed;

    Consumer(String id, String producerId, String kind, String rtpParameters) {
        this.id = id;
        this.producerId = producerId;
        this.rtpParameters = rtpParameters;
        this.track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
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

    public void close() {
        closed = true;
    }
}
