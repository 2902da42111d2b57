/* Stand-in for the pjsua2 SIP stack (no network, no sound): an audio port of the conference bridge (0 is the sound device, a call's is its id + 1). */
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    final int port;

    AudioMedia(int port) {
        this.port = port;
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) {
        Endpoint.instance().connect(port, sink.port, true);
    }

    public void stopTransmit(AudioMedia sink) {
        Endpoint.instance().connect(port, sink.port, false);
    }
}
