/*
 * Builds the room server's WebSocket URL from the host:port stored by setAddress and the room and
 * peer ids given to each call.
 */
package com.dalmedex.rtc.Util;

import java.util.Locale;

public class UrlFactory {
    /**
     * host:port of the room server.
     */
    private static String sAddress;

    public static void setAddress(String address) {
        sAddress = address;
    }

    public static String getProtooUrl(String roomId, String peerId) {
        return String.format(Locale.US, "ws://%s/?roomId=%s&peerId=%s", sAddress, roomId, peerId);
    }
}
