// Stand-in for mediasoup-client's transport (no network): keeps the server's parameters and asks its
// listener to connect it before its first producer or consumer.
package org.mediasoup.droid;

import org.webrtc.PeerConnection;

public abstract class Transport {
    public interface Listener {
        void onConnect(Transport transport, String dtlsParameters);
    }

    final Listener listener;
    private final String id;
    private final String iceParameters;
    private final String iceCandidates;
    private final String dtlsParameters;
    private final PeerConnection.RTCConfiguration rtcConfig;
    private boolean connected;
    private boolean closed;

    Transport(Listener listener, String id, String iceParameters, String iceCandidates, String dtlsParameters,
              PeerConnection.RTCConfiguration rtcConfig) {
        this.listener = listener;
        this.id = id;
        this.iceParameters = iceParameters;
        this.iceCandidates = iceCandidates;
        this.dtlsParameters = dtlsParameters;
        this.rtcConfig = rtcConfig;
    }

    public String getId() {
        return id;
    }

    void connect() {
        if (!connected) {
            connected = true;
            // The DTLS parameters passed to onConnect are a fixed role alone here, whereas the
            // library passes the local DTLS parameters with their fingerprints.
            listener.onConnect(this, "{\"role\":\"client\"}");
        }
    }

    public void close() {
        closed = true;
    }
}
