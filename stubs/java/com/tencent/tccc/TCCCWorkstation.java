// Stand-in for the cloud-call SDK's workstation (a cloud telephony and sign-in service; no network, no sound):
// keeps the seat's login and its one session, and plays the far end: an outgoing call is accepted after
// RING_MS, remoteCall/remoteHangup ring in and hang up. Callbacks arrive later on the main thread, as the SDK's do.
package com.tencent.tccc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class TCCCWorkstation {
    private static final long RING_MS = 1000;
    private static TCCCWorkstation sInstance;
    private static boolean sConsole;

    public TCCCListener listener;
    private TCCCTypeDef.TCCCLoginInfo loginInfo;
    private TCCCTypeDef.ITCCCSessionInfo session;
    private boolean accepted;
    private boolean muted;

    public static synchronized TCCCWorkstation sharedInstance(Context context) {
        if (sInstance == null) sInstance = new TCCCWorkstation();
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        if (sInstance == null) return;
        sInstance.listener = null;
        sInstance.loginInfo = null;
        sInstance.session = null;
        sInstance = null;
    }

    public static void setConsoleEnabled(boolean enabled) {
        sConsole = enabled;
    }

    public void login(TCCCTypeDef.TCCCLoginParams params, TXValueCallback<TCCCTypeDef.TCCCLoginInfo> callback) {
        log("login " + params.userId + "@" + params.sdkAppId);
        // This stub only checks that userId, sdkAppId and token are present and never verifies the
        // token, whereas the real SDK's login checks the token with its service.
        if (TextUtils.isEmpty(params.userId) || params.sdkAppId == 0 || TextUtils.isEmpty(params.token)) {
            loginInfo = null;
            post(() -> callback.onError(400, "userId, sdkAppId and token are required"));
            return;
        }
        TCCCTypeDef.TCCCLoginInfo info = new TCCCTypeDef.TCCCLoginInfo();
        info.userId = params.userId;
        loginInfo = info;
        post(() -> callback.onSuccess(info));
    }

    public void checkLogin(TXCallback callback) {
        boolean login = loginInfo != null;
        post(() -> {
            if (login) callback.onSuccess();
            else callback.onError(403, "not logged in");
        });
    }

    public void resetSip(boolean force) {
        // No SIP connection is kept here; only the request is noted.
        log("resetSip " + force);
    }

    public void call(TCCCTypeDef.TCCCStartCallParams params, TXCallback callback) {
        log("call " + params.to + " uui=" + params.uui);
        if (loginInfo == null || session != null) {
            int code = loginInfo == null ? 403 : 486;
            post(() -> callback.onError(code, code == 403 ? "not logged in" : "a session is in progress"));
            return;
        }
        post(callback::onSuccess);
        TCCCTypeDef.ITCCCSessionInfo info = open(TCCCTypeDef.TCCCSessionDirection.CallOut, loginInfo.userId, params.to);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (session != info || listener == null) return;
            accepted = true;
            listener.onAccepted(info.sessionId);
        }, RING_MS);
    }

    public void answer(TXCallback callback) {
        boolean ringing = session != null && !accepted && session.sessionDirection == TCCCTypeDef.TCCCSessionDirection.CallIn;
        log("answer " + ringing);
        if (ringing) accepted = true;
        post(() -> {
            if (ringing) callback.onSuccess();
            else callback.onError(404, "no incoming session to answer");
        });
    }

    public void terminate() {
        end(TCCCListener.EndedReason.LocalBye, "local hang-up");
    }

    public void mute() {
        if (session != null) muted = true;
        log("mute " + muted);
    }

    public void unmute() {
        if (session != null) muted = false;
        log("mute " + muted);
    }

    /** The far end calls the logged-in seat; ignored while no seat is logged in or a session is open. */
    public static synchronized void remoteCall(String fromUserId) {
        TCCCWorkstation w = sInstance;
        if (w == null || w.loginInfo == null || w.session != null) return;
        w.open(TCCCTypeDef.TCCCSessionDirection.CallIn, fromUserId, w.loginInfo.userId);
    }

    /** The far end hangs up the current session. */
    public static synchronized void remoteHangup() {
        if (sInstance != null) sInstance.end(TCCCListener.EndedReason.RemoteBye, "remote hang-up");
    }

    private TCCCTypeDef.ITCCCSessionInfo open(TCCCTypeDef.TCCCSessionDirection direction, String from, String to) {
        TCCCTypeDef.ITCCCSessionInfo info = new TCCCTypeDef.ITCCCSessionInfo();
        info.sessionId = UUID.randomUUID().toString();
        info.sessionDirection = direction;
        info.fromUserId = from;
        info.toUserId = to;
        session = info;
        accepted = false;
        muted = false;
        log("session " + info.sessionId + " " + direction + " " + from + " -> " + to);
        TCCCListener l = listener;
        if (l != null) post(() -> l.onNewSession(info));
        return info;
    }

    private void end(TCCCListener.EndedReason reason, String message) {
        TCCCTypeDef.ITCCCSessionInfo info = session;
        if (info == null) return;
        session = null;
        log("ended " + info.sessionId + " " + reason);
        TCCCListener l = listener;
        if (l != null) post(() -> l.onEnded(reason, message, info.sessionId));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void log(String message) {
        if (sConsole) System.out.println("[tccc] " + message);
    }
}
