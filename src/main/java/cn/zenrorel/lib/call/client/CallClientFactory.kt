/*
 * Acts as one shared front for ICallClient. createCallClient chooses the concrete client from a
 * type string, and each ICallClient method then forwards to it. Only the Tencent type creates a
 * client, and any other value, including null, clears it. The factory also keeps a list of
 * CallClientListener objects and sends login results to them when notifyCallClientLoginStatus is
 * called. createCallClient has to run before the forwarding methods do anything.
 */
package cn.zenrorel.lib.call.client

import cn.zenrorel.lib.call.Const

/**
 * 拨号客户端工厂类
 */
class CallClientFactory private constructor() : ICallClient {

    companion object {
        /**
         * The single factory is built lazily under a lock, so every caller shares one client and
         * one listener list.
         */
        private val clientFactory: CallClientFactory by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CallClientFactory()
        }

        @JvmStatic
        fun newInstance(): CallClientFactory {
            return clientFactory
        }
    }

    /**
     * Stays null until createCallClient gets "tencent". While it is null, every call does nothing,
     * isLogin and hasActiveCall are false and getCallId is null.
     */
    private var callClient: ICallClient? = null

    /**
     * The list is a plain, unsynchronized list kept in insertion order. A listener added twice is
     * notified twice, and removing it drops only its first occurrence.
     */
    private val clientListeners by lazy { mutableListOf<CallClientListener>() }

    /**
     * Calling again replaces the current client without calling libDestroy on the old one.
     */
    fun createCallClient(callType: String?, listener: CallEventListener? = null) {
        callClient = when (callType) {
            Const.CALL_TYPE_IS_TENCENT -> TencentCallClient(listener)
            else -> null
        }
    }

    override fun loginClient() {
        callClient?.loginClient()
    }

    override fun call(phone: String) {
        callClient?.call(phone)
    }

    override fun answer(callId: Int?) {
        callClient?.answer(callId)
    }

    override fun hangup(callId: Int?) {
        callClient?.hangup(callId)
    }

    override fun toggleMute(callId: Int?) {
        callClient?.toggleMute(callId)
    }

    override fun isLogin(): Boolean {
        return callClient?.isLogin() ?: false
    }

    override fun getCallId(): String? {
        return callClient?.getCallId()
    }

    override fun hasActiveCall(): Boolean {
        return callClient?.hasActiveCall() ?: false
    }

    override fun libDestroy() {
        callClient?.libDestroy()
    }

    /**
     *  腾讯拨号客户端未登录时需要更新配置
     *  其他拨号类型，无需处理
     */
    fun isNeedUpdateConfig(): Boolean {
        // Example: a Tencent client that is not logged in gives true. Once it is logged in, or
        // with no client at all, this gives false.
        return callClient is TencentCallClient && !isLogin()
    }

    fun addCallClientListener(listener: CallClientListener) {
        clientListeners.add(listener)
    }

    fun removeCallClientListener(listener: CallClientListener) {
        clientListeners.remove(listener)
    }

    /**
     * Listeners are called synchronously on the caller's thread, in the order they were added.
     */
    fun notifyCallClientLoginStatus(isSuccess: Boolean, message: String? = null) {
        for (listener in clientListeners) {
            listener.onLoginResult(isSuccess, message)
        }
    }

}
