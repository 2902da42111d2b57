/*
 * Callback handed to each Room; an event is a name plus a parameter map.
 */
package com.dalmedex.rtc;

import java.util.Map;

public interface IRtcEngineEventHandler {
    void onEvent(String event, Map<String, Object> params);
}
