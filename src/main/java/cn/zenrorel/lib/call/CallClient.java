/*
 * Wraps the call library's shared client in a lazily created, process-wide singleton and forwards
 * connect, login, logout, answer, hang-up and dial requests straight to it. The nested listener
 * base class supplies empty or log-only bodies for the library's callback methods, so subclasses
 * override only the events they handle. Login is the one request that also records a start event
 * in the login scene log before it is sent.
 */
package cn.zenrorel.lib.call;

import android.util.Log;

import com.dalmedex.qtbclient.LoginType;
import com.dalmedex.qtbclient.QtbClient;
import com.dalmedex.qtbclient.QtbClientListener;
import com.dalmedex.qtbclient.TargetType;

class CallClient {

    private static final String TAG = "CallClientTag";
    /**
     * Volatile so that the double-checked locking in get() never hands another thread a reference
     * to a partly constructed instance.
     */
    private static volatile CallClient sInstance = null;

    private final QtbClient mRealCallClient;

    /**
     * Abstract only to force subclassing; the callbacks listed here do nothing, except the three
     * monitor events, which write a debug line under TAG.
     */
    public abstract static class CallClientListener implements QtbClientListener {

        @Override
        public void onCallEstablished(String callId, String mediaInfo) {

        }

        @Override
        public void onMediaBuild(String callId, String rtcAddress) {

        }

        @Override
        public void onTransferError(int failCode, final String message) {

        }

        @Override
        public void onTransferSuccess() {

        }

        @Override
        public void onTransferToMeSuccess(String callId, String tel) {
        }

        @Override
        public void onStartConferenceError(int failCode, String errorMsg) {

        }

        @Override
        public void onStartConferenceSuccess() {

        }

        /**
         * 成员离开会议
         */
        @Override
        public void onOtherLeaveConference(String callId) {

        }

        @Override
        public void onStartMonitorToMe(String message) {
            Log.d(TAG, "onStartMonitorToMe::   message = " + message);
        }

        @Override
        public void onStartMonitor() {
            Log.d(TAG, "onStartMonitor::");
        }

        @Override
        public void onMonitorStopped() {
            Log.d(TAG, "onMonitorStopped::");
        }

        @Override
        public void onQuestionBuild(String callId, TargetType targetType, String buildInfo) {
        }

        @Override
        public void onQuestionError(String callId, String message) {
        }

        @Override
        public void onQuestionCalling(String callId, String phone) {
        }

        @Override
        public void onQuestionCancel(String callId) {
        }

    }

    private CallClient() {
        // Every request below goes to this one shared library client, so the wrapper adds no state
        // of its own.
        mRealCallClient = QtbClient.shareClient();
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each creating one.
     */
    public static CallClient get() {
        if (sInstance == null) {
            synchronized (CallClient.class) {
                if (sInstance == null) {
                    sInstance = new CallClient();
                }
            }
        }

        return sInstance;
    }

    void connect(String pushAddress) {
        mRealCallClient.Connect(pushAddress);
    }

    void login(String seatNo, String password) {
        CallLogUtils.sLoginLog.onStart();
        // The start event is logged before sending, so an attempt is recorded even if the library
        // call then throws; LoginType.A and the null last argument are passed unchanged on every
        // login.
        mRealCallClient.sendLogin(seatNo, password, LoginType.A, null);
    }

    void logout() {
        mRealCallClient.sendLogout();
    }

    void answerCall(String callId) {
        mRealCallClient.sendAnswerCall(callId);
    }

    void dropCall(String callId) {
        mRealCallClient.sendDropCall(callId);
    }

    void call(String phone) {
        // Routing depends only on an "@" in the string: "8001@host" goes to sendCallOther with
        // false, while "13800000000" goes to sendCall with null; a null phone throws before either
        // is reached.
        if (phone.contains("@"))//拨打分机
            mRealCallClient.sendCallOther(phone, false);
        else//拨打手机号
            mRealCallClient.sendCall(phone, null);
    }
}
