/*
 * Numeric codes for the kinds of call target. The codes skip 5, 6 and 14, and QtbClient uses only
 * Agent, Gateway and Keyword.
 */
package com.dalmedex.qtbclient;

public enum TargetType {
    Agent(1),
    Gateway(2),
    Keyword(3),
    Group(4),
    CUser(7),
    WeChatSubUser(8),
    WebUser(9),
    WeiBoUser(10),
    EmailUser(11),
    WeChatUser(12),
    Skill(13),
    WeChatRpa(15);

    private final int value;

    private TargetType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
