/* Stand-in for the pjsua2 SIP stack (no network, no sound): a SIP account; incoming calls reach the default account through onIncomingCall. */
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;

    public void create(AccountConfig cfg, boolean makeDefault) {
        Endpoint.instance().addAccount(this, cfg, makeDefault);
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onIncomingSubscribe(OnIncomingSubscribeParam prm) {
    }

    public void onRegStarted(OnRegStartedParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onMwiInfo(OnMwiInfoParam prm) {
    }

    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
    }

    public void onTypingIndication(OnTypingIndicationParam prm) {
    }
}
