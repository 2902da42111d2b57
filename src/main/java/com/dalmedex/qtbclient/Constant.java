package com.dalmedex.qtbclient;

/**
 * Codes the client returns itself, before anything reaches the server.
 */
public class Constant {
    public static final int NoConnect = 1;
    public static final int NoLogin = 2;
    public static final int BadAddress = 3;
    public static final int DuplicateConnection = 4;
    public static final int SendFailed = 5;
}
