/* Stand-in for the pjsua2 SIP stack (no network, no sound): a call of an account; the stack reports its changes through onCallState and onCallMediaState. */
package org.pjsip.pjsua2;

public class Call {
    private final Endpoint ep = Endpoint.instance();
    private final Account acc;
    int id;
    private SWIGTYPE_p_void userData;

    /** callId -1 makes a call to dial with makeCall; an incoming call's id binds this object to it. */
    public Call(Account acc, int callId) {
        this.acc = acc;
        id = callId;
        ep.bind(this, callId);
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() {
        return ep.info(id).copy();
    }

    public void setUserData(SWIGTYPE_p_void userData) {
        this.userData = userData;
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        ep.dial(this, acc, dstUri, prm.opt.audioCount);
    }

    public void answer(CallOpParam prm) {
        ep.answer(id, prm.statusCode, prm.opt.audioCount);
    }

    public void hangup(CallOpParam prm) {
        ep.hangup(id, prm.statusCode);
    }

    public Media getMedia(int medIdx) {
        return medIdx < ep.info(id).media.size() ? new AudioMedia(id + 1) : null;
    }

    public AudioMedia getAudioMedia(int medIdx) {
        Media media = getMedia(medIdx);
        if (media == null) throw new IllegalStateException("no active audio at media index " + medIdx);
        return (AudioMedia) media;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
