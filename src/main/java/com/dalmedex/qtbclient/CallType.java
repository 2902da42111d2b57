package com.dalmedex.qtbclient;

/**
 * Travels by name. Text marks a question session rather than a voice or video call.
 */
public enum CallType {
    Voice,
    Video,
    Text
}
