/*
 * Holds SIP account credentials and builds SIP URIs from them; every URI uses realm and port,
 * never host, and dataType starts as digest regardless of authenticationType.
 */
package com.zenrorel.pjsip

import java.io.Serializable

data class EkySipAccountData(
    val username: String? = null,
    val password: String? = null,
    val realm: String? = null,
    val host: String? = null,
    val port: Int = DEFAULT_SIP_PORT,
    var authenticationType: String = AUTH_TYPE_DIGEST
) : Serializable {
    // 凭据数据类型，默认为 Digest
    var dataType = PJSIP_CRED_DATA_DIGEST

    /**
     * Port is not checked because it always has a value, 57049 unless one is given.
     */
    fun isValid(): Boolean =
        !username.isNullOrEmpty() && !password.isNullOrEmpty() && !host.isNullOrEmpty() && !realm.isNullOrEmpty()

    fun getIdUri(): String {
        // For username 1001, realm r and the default port this gives sip:1001@r:57049.
        return "sip:$username@$realm:$port"
    }

    fun getRegistrarUri(): String {
        return "sip:$realm:$port"
    }

    fun getCallSipUri(phoneNum: String): String {
        return "sip:$phoneNum@$realm:$port"
    }

    companion object {
        private const val DEFAULT_SIP_PORT = 57049

        const val AUTH_TYPE_DIGEST = "Digest"
        const val AUTH_TYPE_PLAIN = "plain"

        const val PJSIP_CRED_DATA_PLAIN_PASSWD = 0
        const val PJSIP_CRED_DATA_DIGEST = 1
    }
}
