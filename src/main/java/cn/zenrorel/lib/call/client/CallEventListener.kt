package cn.zenrorel.lib.call.client

import android.os.Bundle

/**
 * 拨号客户端回调事件监听
 */
interface CallEventListener {
    /**
     * 登录结果
     */
    fun onLoginResult(isSuccess: Boolean, message: String? = null)

    /**
     * 拨号过程中的呼叫状态
     */
    fun onCalling(callId: String?, isCallOut: Boolean, extraInfo: Bundle?)

    /**
     * 接听电话
     */
    fun onCallAccepted(callId: String?, isCallOut: Boolean = false)

    /**
     * 拨号错误
     */
    fun onCallError(errCode: Int, errMsg: String?, extraInfo: Bundle?)

    /**
     * 通话结束
     */
    fun onCallEnded(callId: String?, reasonMessage: String?, extraInfo: Bundle?)
}
