package com.dalmedex.qtbclient;

/**
 * The agent as the last login left it. The settings come with the login answer.
 */
public class LoginInfo {
    public long clientID;
    public String account;
    public String token;
    public AgentSetting agentSetting;
    public CallSetting callSetting;

    public static class AgentSetting {
        // JSON text, e.g. {"iceServers":[{"urls":"stun:x"}]}
        public String mediasoupSetting;
    }

    /**
     * How the media engine is configured for "normal" calls.
     */
    public static class CallSetting {
        public boolean enableExternalTransport;
        public String stunHost;
        public boolean strictAudio;
    }
}
