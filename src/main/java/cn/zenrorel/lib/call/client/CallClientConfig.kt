/*
 * Holds one process-wide set of call login settings. newInstance always returns the same mutable
 * object, so every holder sees every write.
 */
package cn.zenrorel.lib.call.client

class CallClientConfig private constructor() {
    var username: String? = null
    var password: String? = null
    var realm: String? = null
    var host: String? = null
    var authenticationType: String = AUTH_TYPE_DIGEST
    /**
     * port is read-only and always 57049.
     */
    val port = DEFAULT_SIP_PORT
    var token: String? = null
    var sdkAppId: Long = 0

    companion object {
        private const val DEFAULT_SIP_PORT = 57049
        const val AUTH_TYPE_DIGEST = "Digest"

        /**
         * The SYNCHRONIZED lazy builds only one instance even if several threads race on first
         * access.
         */
        private val clientConfig: CallClientConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CallClientConfig()
        }

        fun newInstance(): CallClientConfig {
            return clientConfig
        }
    }
}
