package cn.zenrorel.lib.call.client

/**
 * 拨号客户端接口
 */
interface ICallClient {
    /**
     * 登录拨号远端
     */
    fun loginClient()

    /**
     * 呼叫
     */
    fun call(phone: String)

    /**
     * 接听
     */
    fun answer(callId: Int? = null)

    /**
     * 结束
     */
    fun hangup(callId: Int? = null)

    /**
     * 禁音
     */
    fun toggleMute(callId: Int? = null)

    /**
     * 是否已登录
     */
    fun isLogin(): Boolean

    /**
     * 当前运行的 sessionID
     */
    fun getCallId(): String?

    /**
     * 释放拨号相关资源
     */
    fun libDestroy()

    /**
     * 是否有通话
     */
    fun hasActiveCall(): Boolean = false
}
