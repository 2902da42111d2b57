package com.dalmedex.qtbclient;

/**
 * A call or question the agent takes part in. targetType is the kind of the other side.
 */
public class CallInfo {
    public String callID;
    public String caller;
    public String callee;
    public CallType callType;
    public TargetType targetType;
}
