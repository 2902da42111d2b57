/*
 * Callbacks through which the call layer reports incoming calls, state changes and errors.
 */
package com.zenrorel.pjsip

import org.pjsip.pjsua2.OnIncomingCallParam

interface EkyCallListener {
    fun onIncomingCall(prm: OnIncomingCallParam?, phoneNum: String, callIdString: String)
    fun onCallState(call: EkyCall?)
    fun onCallError(errorMsg: String? = null, call: EkyCall? = null)
}
