/*
 * Adapts the TCCC workstation SDK to ICallClient: it logs an agent in with credentials from
 * CallClientConfig, places, answers, mutes and ends calls, and reports outcomes to the optional
 * CallEventListener. The client registers itself as the SDK listener, so session callbacks
 * (onNewSession, onEnded, onError) maintain the sessionInfo and uuid state that hasActiveCall,
 * getCallId and the end-of-call extras read. An outgoing call first confirms the login through
 * checkLogin and only then dials. libDestroy clears every field and the shared SDK instance, so
 * the next SDK access builds and registers a fresh one.
 */
package cn.zenrorel.lib.call.client

import android.os.Bundle
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.tencent.tccc.TCCCListener
import com.tencent.tccc.TCCCTypeDef
import com.tencent.tccc.TCCCWorkstation
import com.tencent.tccc.TXCallback
import com.tencent.tccc.TXValueCallback
import java.util.UUID

class TencentCallClient(private val eventListener: CallEventListener? = null) : TCCCListener(),
    ICallClient {

    /**
     * Created on first use and again after libDestroy; console logging is only enabled in debug
     * builds, and this client becomes the listener for every session event.
     */
    private var sdk: TCCCWorkstation? = null
    /**
     * Because the new instance is stored in sdk inside also, this setup runs once per instance
     * rather than on every access.
     */
    private val callSdk: TCCCWorkstation
        get() = sdk ?: TCCCWorkstation.sharedInstance(Utils.getApp()).also {
            TCCCWorkstation.setConsoleEnabled(AppUtils.isAppDebug())
            it.listener = this@TencentCallClient
            sdk = it
        }
    /**
     * newInstance runs only on first access, so every later login reuses the same config object.
     */
    private val config by lazy { CallClientConfig.newInstance() }

    /**
     * Non-null only after a successful login; a failed checkLogin or libDestroy sets it back to
     * null, which is what isLogin reports.
     */
    private var loginInfo: TCCCTypeDef.TCCCLoginInfo? = null
    private var sessionInfo: TCCCTypeDef.ITCCCSessionInfo? = null
    /**
     * The uui of the last outgoing call, handed to the listener as callUuid in onEnded and then
     * cleared.
     */
    private var uuid: String? = null
    /**
     * Local mirror of the SDK mute state; it is reset on each new session and on libDestroy.
     */
    private var isMute: Boolean = false

    override fun loginClient() {
        val info = TCCCTypeDef.TCCCLoginParams().apply {
            userId = config.username
            sdkAppId = config.sdkAppId
            token = config.token
            type = TCCCTypeDef.TCCCLoginType.Agent
        }
        callSdk.login(info, object : TXValueCallback<TCCCTypeDef.TCCCLoginInfo>() {
            override fun onSuccess(res: TCCCTypeDef.TCCCLoginInfo) {
                loginInfo = res
                eventListener?.onLoginResult(true)
                LogUtils.d("=====登录成功=====")
            }

            override fun onError(code: Int, message: String?) {
                var info = "code = $code  ;  message = $message"
                LogUtils.d(info)
                // For code 408 the listener gets a hint to switch from Wi-Fi to mobile data
                // instead of the raw pair, which is still logged.
                if (code == 408) {
                    info = "如您当前手机连接wifi，请关闭wifi切换至手机网络再次尝试。"
                }
                eventListener?.onLoginResult(false, info)
            }

        })
    }

    /**
     * @param phone 被叫号码
     */
    override fun call(phone: String) {
        // On failure the listener receives both a login failure and a call error, and loginInfo is
        // cleared so isLogin returns false.
        callSdk.checkLogin(object : TXCallback {
            override fun onSuccess() {
                startCall(phone)
            }

            override fun onError(code: Int, message: String?) {
                LogUtils.d("未登录： code = $code  ;  message = $message")
                var info: String? = message
                when (code) {
                    // The 403 text replaces the message only for onLoginResult; onCallError still
                    // gets the SDK message. For 408 and 503 SIP is reset, but the call is not
                    // retried.
                    403 -> info = "坐席已下线，需要重新登陆"
                    408, 503 -> callSdk.resetSip(true)
                }
                eventListener?.onLoginResult(false, info)
                eventListener?.onCallError(code, message, null)
                loginInfo = null
            }
        })
    }

    private fun startCall(phone: String) {
        val info = TCCCTypeDef.TCCCStartCallParams().apply {
            to = phone
            remark = "Android"
            // Dashes are removed from the random UUID, giving "uid" plus 32 hex characters, 35
            // characters in all.
            uui = "uid" + UUID.randomUUID().toString().replace("-", "")
        }
        uuid = info.uui
        LogUtils.d("开始拨号::   phone=$phone  ;  uui=${info.uui}")
        // Success is only logged; the listener learns of the call through onNewSession.
        callSdk.call(info, object : TXCallback {
            override fun onSuccess() {
                LogUtils.d("=====拨号成功=====")
            }

            override fun onError(code: Int, message: String?) {
                LogUtils.d("拨号失败： code = $code  ;  message = $message")
                eventListener?.onCallError(code, message, null)
            }
        })
    }

    /**
     * callId is ignored; the current session is answered and reported with false, whereas
     * onAccepted reports true.
     */
    override fun answer(callId: Int?) {
        callSdk.answer(object : TXCallback {
            override fun onSuccess() {
                eventListener?.onCallAccepted(sessionInfo?.sessionId,false)
            }

            override fun onError(code: Int, message: String?) {
                LogUtils.d("code = $code  ;  message = $message")
                eventListener?.onCallError(code, message, null)
            }
        })
    }

    /**
     * callId is ignored; session state is cleared later, in onEnded.
     */
    override fun hangup(callId: Int?) {
        callSdk.terminate()
    }

    /**
     * 设置静音
     */
    override fun toggleMute(callId: Int?) {
        // The flag flips before the SDK call, whether or not a call is active.
        isMute = !isMute
        if (isMute) callSdk.mute() else callSdk.unmute()
    }

    override fun isLogin(): Boolean {
        return null != loginInfo
    }

    /**
     * @return 是否有通话
     */
    override fun hasActiveCall(): Boolean {
        return null != sessionInfo
    }

    /**
     * 获取通话callId
     */
    override fun getCallId(): String? {
        return sessionInfo?.sessionId
    }

    override fun libDestroy() {
        loginInfo = null
        sessionInfo = null
        uuid = null
        isMute = false
        // sdk is nulled so the callSdk getter builds a new instance instead of reusing the
        // destroyed one.
        sdk = null
        TCCCWorkstation.destroySharedInstance()
    }

    // TCCCListener start ===================================================================
    override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
        super.onError(errCode, errMsg, extraInfo)
        eventListener?.onCallError(errCode, errMsg, extraInfo)
        // Clearing the session makes hasActiveCall return false after any SDK error.
        sessionInfo = null
    }

    override fun onWarning(warningCode: Int, warningMsg: String?, extraInfo: Bundle?) {
        super.onWarning(warningCode, warningMsg, extraInfo)
    }

    override fun onNewSession(info: TCCCTypeDef.ITCCCSessionInfo?) {
        super.onNewSession(info)
        sessionInfo = info
        isMute = false
        // The remote party is toUserId for outgoing calls and fromUserId otherwise; a null id
        // becomes an empty string.
        val isCallOut = (info?.sessionDirection == TCCCTypeDef.TCCCSessionDirection.CallOut)
        val extras = Bundle()
        //记录呼叫/来电的对方号码，之后根据场景进行使用
        var phoneNum = Regex("^[1]\\d{10}$").find(if (isCallOut) (info?.toUserId ?: "") else (info?.fromUserId ?: ""))?.value
        if (phoneNum == null) {
            phoneNum = (if (isCallOut) (info?.toUserId ?: "") else (info?.fromUserId ?: ""))
                .removePrefix("0086")
        }

        LogUtils.d("phoneNum = $phoneNum")
        extras.putString("callNumber", phoneNum)
        eventListener?.onCalling(info?.sessionId ?: "", isCallOut, extras)
    }

    override fun onEnded(reason: EndedReason?, reasonMessage: String?, sessionId: String?) {
        super.onEnded(reason, reasonMessage, sessionId)
        val extras = Bundle()
        // uuid is set only in startCall, so for a session that did not start there it can be null
        // here.
        extras.putString("callUuid", uuid)
        eventListener?.onCallEnded(sessionId, reasonMessage, extras)
        sessionInfo = null
        uuid = null
    }

    override fun onAccepted(sessionId: String?) {
        super.onAccepted(sessionId)
        // Fires when the remote side accepts, as opposed to the local answer path.
        eventListener?.onCallAccepted(sessionId, true)
    }

    override fun onConnectionLost(serverType: TCCCServerType?) {
        super.onConnectionLost(serverType)
    }

    override fun onTryToReconnect(serverType: TCCCServerType?) {
        super.onTryToReconnect(serverType)
    }

    override fun onConnectionRecovery(serverType: TCCCServerType?) {
        super.onConnectionRecovery(serverType)
    }
// TCCCListener end ===================================================================
}
