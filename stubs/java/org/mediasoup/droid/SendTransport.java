// Stand-in for mediasoup-client's send transport (no media): a producer gets the RTP parameters of the
// device's codecs of its track's kind and the id the listener's onProduce returns; closing closes them.
package org.mediasoup.droid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

public class SendTransport extends Transport {
    public interface Listener extends Transport.Listener {
        String onProduce(Transport transport, String kind, String rtpParameters);
    }

    private final String rtpCapabilities;
    private final List<Producer> producers = new ArrayList<>();

    SendTransport(Listener listener, String id, String iceParameters, String iceCandidates, String dtlsParameters,
                  PeerConnection.RTCConfiguration rtcConfig, String rtpCapabilities) {
        super(listener, id, iceParameters, iceCandidates, dtlsParameters, rtcConfig);
        this.rtpCapabilities = rtpCapabilities;
    }

    public Producer produce(MediaStreamTrack track) {
        connect();
        JSONObject rtpParameters = new JSONObject();
        try {
            JSONArray codecs = new JSONArray();
            // Only the device's codecs of the track's kind go into the RTP parameters here,
            // whereas the library builds them from the negotiated session, with encodings and
            // header extensions.
            JSONArray all = new JSONObject(rtpCapabilities).getJSONArray("codecs");
            for (int i = 0; i < all.length(); i++) {
                if (track.kind().equals(all.getJSONObject(i).optString("kind"))) {
                    codecs.put(all.getJSONObject(i));
                }
            }
            rtpParameters.put("codecs", codecs);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Producer producer = new Producer(((Listener) listener).onProduce(this, track.kind(), rtpParameters.toString()), track);
        producers.add(producer);
        return producer;
    }

    @Override
    public void close() {
        super.close();
        for (Producer producer : producers) {
            producer.close();
        }
    }
}
