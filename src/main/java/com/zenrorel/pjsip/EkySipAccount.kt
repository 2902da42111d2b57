/*
 * Subclasses a pjsua2 Account and keeps the map of live calls, keyed by pjsua call id, for the
 * manager object. onIncomingCall answers each incoming call with Ringing when no call is tracked,
 * or with Busy Here when one is; only the first call is stored and reported. answer, hangUpCall
 * and toggleMute act on one call when its id is tracked, and otherwise on every tracked call.
 * Outgoing calls come in through addActiveCall, and entries leave through removeCall or clear. The
 * other callbacks only log and defer to the base class.
 */
package com.zenrorel.pjsip

import android.util.Log
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnIncomingSubscribeParam
import org.pjsip.pjsua2.OnInstantMessageParam
import org.pjsip.pjsua2.OnInstantMessageStatusParam
import org.pjsip.pjsua2.OnMwiInfoParam
import org.pjsip.pjsua2.OnRegStartedParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.OnTypingIndicationParam
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsua_call_flag

/**
 * @Description: sip账户类
 */
internal class EkySipAccount(private val endpoint: Endpoint): Account() {
    /**
     * Maps a pjsua call id to its EkyCall wrapper; it holds both incoming and outgoing calls.
     */
    private val activeCalls: MutableMap<Int, EkyCall> by lazy { mutableMapOf<Int, EkyCall>() }
    /**
     * Passed to each EkyCall built for an incoming call; setCallListener replaces it and clear
     * sets it to null.
     */
    private var listener: EkyCallListener? = null

    override fun onIncomingCall(prm: OnIncomingCallParam?) {
        Log.d("zzz", "onIncomingCall::  callID = ${prm?.callId}")
        super.onIncomingCall(prm)
        // super runs first, even when prm is null.
        prm ?: return

        val callOpParam = CallOpParam()
        // 使call参数实例化
        val call = EkyCall(endpoint, this, prm.callId, listener)

        // 默认接听第一个呼入
        val hasActiveCall = hasActiveCall()
        // Example: with one call tracked, a second incoming call gets 486 Busy Here and is neither
        // stored nor reported; with none tracked, it gets 180 Ringing, is stored and is reported.
        callOpParam.statusCode = if (hasActiveCall) {
            pjsip_status_code.PJSIP_SC_BUSY_HERE
        } else {
            pjsip_status_code.PJSIP_SC_RINGING
        }

        try {
            // A provisional 180 keeps the call pending until answer() sends 200 OK; a final 486
            // rejects it.
            call.answer(callOpParam)
            // 是否已有一路呼入
            if(hasActiveCall) return

            // 保存来电
            activeCalls[prm.callId] = call
            // A null displayName reaches the listener as an empty string.
            val callerInfo = CallerInfo(call.info)
            Log.d("zzz", "onIncomingCall::  info = ${call.info.remoteUri}")
            Log.d("zzz", "onIncomingCall::  callIdStr = ${call.info.callIdString}")
            listener?.onIncomingCall(prm, callerInfo.displayName ?: "", call.info.callIdString)

        } catch (exception: Exception) {
            Log.d("zzz", "onIncomingCall::  errorMessage = ${exception.message}")
        }
    }

    /**
     * This override and the ones below only log, then keep the Account default behaviour.
     */
    override fun onIncomingSubscribe(prm: OnIncomingSubscribeParam?) {
        Log.d("zzz", "=====onIncomingSubscribe=====")
        super.onIncomingSubscribe(prm)
    }

    override fun onRegStarted(prm: OnRegStartedParam?) {
        Log.d("zzz", "=====onRegStarted=====")
        super.onRegStarted(prm)
    }

    override fun onRegState(prm: OnRegStateParam?) {
        Log.d("zzz", "=====onRegState=====> state = ${prm?.status}")
        super.onRegState(prm)
    }

    override fun onInstantMessage(prm: OnInstantMessageParam?) {
        Log.d("zzz", "=====onInstantMessage=====")
        super.onInstantMessage(prm)
    }

    override fun onMwiInfo(prm: OnMwiInfoParam?) {
        Log.d("zzz", "=====onMwiInfo=====")
        super.onMwiInfo(prm)
    }

    override fun onInstantMessageStatus(prm: OnInstantMessageStatusParam?) {
        Log.d("zzz", "=====onInstantMessageStatus=====")
        super.onInstantMessageStatus(prm)
    }

    override fun onTypingIndication(prm: OnTypingIndicationParam?) {
        Log.d("zzz", "=====onTypingIndication=====")
        super.onTypingIndication(prm)
    }

    /**
     * 接听电话
     */
    fun answer(callId: Int? = null) {
        Log.d("zzz", "answer::  callID = ${callId}")
        val callOpParam = CallOpParam()
        // One audio stream, disabled media lines kept in the answer, final status 200 OK.
        callOpParam.opt.audioCount = 1
        callOpParam.opt.flag = pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA
        callOpParam.statusCode = pjsip_status_code.PJSIP_SC_OK
        try {
            // Unlike hangUpCall and toggleMute, id 0 counts here; an untracked id such as 5 falls
            // through and answers every tracked call.
            if (callId != null && activeCalls.get(callId) != null) {
                activeCalls[callId]?.answer(callOpParam)
                return
            }
            // An exception on one call ends the loop, so calls later in the map are not answered.
            for (key in activeCalls.keys) {
                activeCalls[key]?.answer(callOpParam)
            }
        } catch (exception: Exception) {
            Log.d("zzz", "answer::  errorMsg ${exception.message}")
        }
    }

    /**
     * 挂断通话
     */
    fun hangUpCall(callId: Int? = null) {
        // Only positive, tracked ids pick a single call; for example, callId 0 or null hangs up
        // every tracked call.
        if(null != callId && callId > 0 && activeCalls[callId] != null) {
            activeCalls[callId]?.hangUp()
            return
        }
        for (key in activeCalls.keys) {
            // The entries stay in the map; they leave only through removeCall or clear.
            activeCalls[key]?.hangUp()
        }
    }

    /**
     * 设置麦克风开启/关闭
     */
    fun toggleMute(callId: Int? = null) {
        // Uses the same selection rule as hangUpCall: only a positive, tracked id targets one
        // call.
        if(null != callId && callId > 0 && activeCalls[callId] != null) {
            activeCalls[callId]?.toggleMute()
            return
        }
        for (key in activeCalls.keys) {
            activeCalls[key]?.toggleMute()
        }
    }

    /**
     * A null or unknown id finds no entry, so nothing is removed and nothing is logged.
     */
    fun removeCall(callId: Int?) {
        activeCalls.let {
            if (it[callId] != null) {
                it.remove(callId)
                Log.d("zzz", "EkySipAccount: removeCall success ; size = ${it.size}")
            }
        }
    }

    fun addActiveCall(call: EkyCall?) {
        // Keyed by call.id at the moment of the call, so it must come after makeCall has assigned
        // the id; a null call is ignored.
        call?.let { activeCalls[it.id] = it }
    }

    /**
     * 是否有活动通话
     */
    fun hasActiveCall(): Boolean = !activeCalls.isEmpty()

    fun setCallListener(listener: EkyCallListener?) {
        this.listener = listener
    }

    /**
     * Drops every entry without hanging any call up; incoming calls created after this get a null
     * listener.
     */
    fun clear() {
        activeCalls.clear()
        listener = null
    }
}
