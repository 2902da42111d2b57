package com.dalmedex.qtbclient;

/**
 * Travels by name in the login request.
 */
public enum LoginType {
    A
}
