// Stand-in for the cloud-call SDK (a cloud telephony and sign-in service): the session events a workstation reports.
package com.tencent.tccc;

import android.os.Bundle;

public abstract class TCCCListener {
    public enum EndedReason { LocalBye, RemoteBye }

    // The stand-in has no servers to lose, so it never reports one.
    public enum TCCCServerType { }

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
    }

    public void onNewSession(TCCCTypeDef.ITCCCSessionInfo info) {
    }

    public void onEnded(EndedReason reason, String reasonMessage, String sessionId) {
    }

    public void onAccepted(String sessionId) {
    }

    public void onConnectionLost(TCCCServerType serverType) {
    }

    public void onTryToReconnect(TCCCServerType serverType) {
    }

    public void onConnectionRecovery(TCCCServerType serverType) {
    }
}
