/*
 * Immutable notice holding a type, a text and a timeout. The two-argument constructor uses a
 * timeout of 0.
 */
package com.dalmedex.rtc.model;

public class Notify {
    private final String type;
    private final String text;
    private final int timeout;

    public Notify(String type, String text) {
        this(type, text, 0);
    }

    public Notify(String type, String text, int timeout) {
        this.type = type;
        this.text = text;
        this.timeout = timeout;
    }
}
