package com.zenrorel.pjsip

import org.pjsip.pjsua2.CallInfo

/**
 * 来电方信息: displayName is the caller's display name in the remote URI, else its user part
 * ("Ann" <sip:1001@host> gives Ann; <sip:1001@host> gives 1001), else null.
 */
class CallerInfo(info: CallInfo) {
    val displayName: String?

    init {
        val uri = info.remoteUri ?: ""
        val name = uri.substringBefore('<', "").trim().trim('"')
        displayName = name.ifEmpty { Regex("sips?:([^@;>]+)@").find(uri)?.groupValues?.get(1) }
    }
}
