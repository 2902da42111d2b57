/*
 * Turns each handled QtbClientListener callback into an Android Message and posts it to the given
 * Handler, so the receiver deals with SDK events on the thread of that Handler's looper, keyed by
 * the MSG_ codes. Each handled callback logs its arguments first and then posts exactly one
 * message. Error callbacks pack the code and text into one "code_text" string, while the call-in
 * and release callbacks pack a map. The remaining callbacks at the end are empty and post nothing.
 */
package cn.zenrorel.lib.call

import android.os.Handler
import android.os.Message
import android.util.Log

import com.dalmedex.qtbclient.CallType
import com.dalmedex.qtbclient.QtbClientListener
import com.dalmedex.qtbclient.StateType
import com.dalmedex.qtbclient.TargetType

/**
 * handler receives every posted message, and its looper decides which thread handles them.
 */
class CallClientListenerImpl(val handler: Handler) : QtbClientListener {

    companion object {
        /**
         * The codes group by kind: 5x for connection, 6x for login and logout, 2xx for calls and
         * 300 for state. No callback here sends 202.
         */
        const val MSG_CONNECT = 50
        const val MSG_DISCONNECT = 51
        const val MSG_LOGIN_SUCCESS = 60
        const val MSG_LOGIN_ERROR = 61
        const val MSG_LOGOUT_SUCCESS = 62
        const val MSG_LOGOUT_ERROR = 63
        const val MSG_FORCE_LOGOUT = 64

        const val MSG_CALL_IN = 200
        const val MSG_CALLING = 201
        const val MSG_CALL_ERROR = 203
        const val MSG_CALL_ESTABLISHED = 204
        const val MSG_CALL_ESTABLISHED_REAL = 205
        const val MSG_CALL_RELEASED = 206

        const val MSG_STATE_CHANGED = 300

        private const val TAG = "CallClientImplTag"
    }

    override fun onConnect() {
        debug("onConnect")
        sendMessage(MSG_CONNECT)
    }

    override fun onDisconnect(code: Int) {
        debug("onDisconnect", "code=$code")
        sendMessage(MSG_DISCONNECT, code)
    }

    override fun onLoginSuccess() {
        debug("onLoginSuccess")
        sendMessage(MSG_LOGIN_SUCCESS)
    }

    override fun onLoginError(code: Int, errMsg: String?) {
        // Example: code 401 with errMsg null gives "401_null", because Kotlin string templates
        // render null as "null".
        debug("onLoginError", "$code" + "_$errMsg")
        sendMessage(MSG_LOGIN_ERROR, "$code" + "_$errMsg")
    }

    override fun onLogoutSuccess() {
        debug("onLogoutSuccess")
        sendMessage(MSG_LOGOUT_SUCCESS)
    }

    override fun onLogoutError(code: Int, errMsg: String?) {
        debug("onLogoutError", "code:$code ; errorMsg:$errMsg")
        sendMessage(MSG_LOGOUT_ERROR, "$code" + "_$errMsg")
    }

    override fun onForceLogout(code: Int, errMsg: String?) {
        debug("onForceLogout", "code:$code ; errorMsg:$errMsg")
        sendMessage(MSG_FORCE_LOGOUT, "$code" + "_$errMsg")
    }

    override fun onCallIn(callId: String?, caller: String?, callType: CallType?) {
        debug("onCallIn", "caller:$caller ; callId:$callId")
        // msg.obj is a Map<String, String?> with the keys "caller" and "callId". callType is
        // neither logged nor sent.
        sendMessage(
            MSG_CALL_IN, mapOf(
                "caller" to caller,
                "callId" to callId
            )
        )
    }

    override fun onCalling(callId: String?) {
        debug("onCalling", "callId:$callId")
        sendMessage(MSG_CALLING, callId)
    }

    override fun onCallError(code: Int, errorMsg: String?) {
        debug("onCallError", "code:$code ; errorMsg:$errorMsg")
        sendMessage(MSG_CALL_ERROR, "$code" + "_$errorMsg")
    }

    override fun onCallEstablished(callId: String?, message: String?) {
        debug("onCallEstablished", "callId:$callId ; message:$message")
        // message is only logged, so receivers get callId alone.
        sendMessage(MSG_CALL_ESTABLISHED, callId)
    }

    override fun onCallEstablishedReal(callId: String?) {
        debug("onCallEstablishedReal", "callId:$callId")
        sendMessage(MSG_CALL_ESTABLISHED_REAL, callId)
    }

    override fun onCallReleased(callId: String?, message: String?, phoneNum: String?) {
        debug("onCallReleased", "callId:$callId ; message:$message ; phoneNum:$phoneNum")
        // phoneNum only appears in the log and is not put into the map.
        sendMessage(
            MSG_CALL_RELEASED, mapOf(
                "callId" to callId,
                "message" to message
            )
        )
    }

    override fun onStateChanged(stateType: StateType?) {
        debug("onStateChanged", "stateType:${stateType?.value}")
        // The StateType object itself, possibly null, becomes msg.obj. The log shows only its
        // value.
        sendMessage(MSG_STATE_CHANGED, stateType)
    }

    private fun sendMessage(what: Int, obj: Any? = null) {
        // Message.obtain takes a message from the shared pool instead of allocating one. The
        // Handler owns it once it has been sent.
        val msg = Message.obtain()
        msg.what = what
        if (obj != null) {
            msg.obj = obj
        }
        // Handler.sendMessage returns false when the looper is quitting, and that result is not
        // checked here.
        handler.sendMessage(msg)
    }

    private fun debug(methodName: String, msg: String? = null) {
        // A null msg logs just the method name followed by "::" and two spaces.
        Log.d(TAG, "$methodName::  ${msg ?: ""}")
    }

    /**
     * The conference, monitor, question and transfer callbacks below post no message.
     */
    override fun onMediaBuild(callId: String?, message: String?) {}

    override fun onMonitorStopped() {}

    override fun onOtherLeaveConference(callId: String?) {}

    override fun onQuestionBuild(callId: String?, targetType: TargetType?, target: String?) {}

    override fun onQuestionCalling(callId: String?, message: String?) {}

    override fun onQuestionCancel(callId: String?) {}

    override fun onQuestionError(callId: String?, message: String?) {}

    override fun onStartConferenceError(code: Int, errMsg: String?) {}

    override fun onStartConferenceSuccess() {}

    override fun onStartMonitor() {}

    override fun onStartMonitorToMe(callId: String?) {}

    override fun onTransferError(code: Int, errMsg: String?) {}

    override fun onTransferSuccess() {}

    override fun onTransferToMeSuccess(callId: String?, message: String?) {}
}
