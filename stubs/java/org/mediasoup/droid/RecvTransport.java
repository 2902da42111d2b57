// Stand-in for mediasoup-client's receive transport (no media): a consumer gets a remote track of its
// kind; closing the transport closes them.
package org.mediasoup.droid;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

public class RecvTransport extends Transport {
    private final List<Consumer> consumers = new ArrayList<>();

    RecvTransport(Listener listener, String id, String iceParameters, String iceCandidates, String dtlsParameters,
                  PeerConnection.RTCConfiguration rtcConfig) {
        super(listener, id, iceParameters, iceCandidates, dtlsParameters, rtcConfig);
    }

    public Consumer consume(String id, String producerId, String kind, String rtpParameters) {
        connect();
        Consumer consumer = new Consumer(id, producerId, kind, rtpParameters);
        consumers.add(consumer);
        return consumer;
    }

    @Override
    public void close() {
        super.close();
        for (Consumer consumer : consumers) {
            consumer.close();
        }
    }
}
