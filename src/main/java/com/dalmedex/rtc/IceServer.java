package com.dalmedex.rtc;

/**
 * One ICE server as the login settings give it (read with Gson), e.g.
 * {"urls":"turn:host:3478","username":"u","credential":"p"}.
 */
public class IceServer {
    String urls;
    String username;
    String credential;
}
