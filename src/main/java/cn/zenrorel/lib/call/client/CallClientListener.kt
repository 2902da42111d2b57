/*
 * Callback for the outcome of a login attempt, with an optional message.
 */
package cn.zenrorel.lib.call.client

interface CallClientListener {
    /**
     * 登录结果
     */
    fun onLoginResult(isSuccess: Boolean, message: String? = null)
}
