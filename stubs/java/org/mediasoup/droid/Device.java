// Stand-in for mediasoup-client's Device (no media): loaded with the router's RTP capabilities, it
// supports all of them and makes the send and receive transports.
package org.mediasoup.droid;

import org.webrtc.PeerConnection;

public class Device {
    private String rtpCapabilities;

    public void load(String routerRtpCapabilities) {
        rtpCapabilities = routerRtpCapabilities;
    }

    public String getRtpCapabilities() {
        return rtpCapabilities;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
                                             String iceCandidates, String dtlsParameters, PeerConnection.RTCConfiguration rtcConfig) {
        return new SendTransport(listener, id, iceParameters, iceCandidates, dtlsParameters, rtcConfig, rtpCapabilities);
    }

    public RecvTransport createRecvTransport(Transport.Listener listener, String id, String iceParameters,
                                             String iceCandidates, String dtlsParameters, PeerConnection.RTCConfiguration rtcConfig) {
        return new RecvTransport(listener, id, iceParameters, iceCandidates, dtlsParameters, rtcConfig);
    }
}
