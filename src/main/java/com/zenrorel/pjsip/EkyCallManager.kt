/*
 * Wraps one pjsua2 Endpoint and one EkySipAccount in a single process-wide object, and creates
 * both lazily on first use. The calls must come in order: initSdk creates, initializes and starts
 * the library; setSipAccount then opens a UDP transport, registers the account and stores the
 * account data that isLogin checks; outgoingCall needs both of these. Answer, hang-up and mute
 * requests go to the account, which holds the map of active calls. libDestroy drops the stored
 * data, destroys the library and empties the account.
 */
package com.zenrorel.pjsip

import android.util.Log
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.LogEntry
import org.pjsip.pjsua2.LogWriter
import org.pjsip.pjsua2.SwigPVoidChild
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_state

/**
 * @Description: PJSIP voip管理类
 */
object EkyCallManager {

    /**
     * Created on first access and shared by every method here, so in normal use the libGetState
     * check in initSdk is what creates it.
     */
    private val endpoint: Endpoint by lazy { Endpoint() }

    /**
     * Constructing this object does not register anything with the library; only account.create in
     * setSipAccount does.
     */
    private val account: EkySipAccount by lazy { EkySipAccount(endpoint) }

    /**
     * Non-null only after setSipAccount has finished its whole try block; isLogin and outgoingCall
     * depend on it, and libDestroy resets it.
     */
    private var ekySipAccountData: EkySipAccountData? = null

    private const val TAG = "EkyCallManagerTag"

    /**
     * Sends each pjsua log entry to Logcat under TAG; it is kept in a field, so the writer object
     * stays referenced while the config points to it.
     */
    private val logWriter: LogWriter by lazy {
        object : LogWriter() {
            override fun write(entry: LogEntry) {
                Log.d(TAG, entry.msg)
            }
        }
    }

    /**
     * 初始化
     */
    @JvmStatic
    fun initSdk() {
        // States are compared by their order, so any state after NULL means libCreate has already
        // run and a repeated initSdk does nothing.
        if(endpoint.libGetState() > pjsua_state.PJSUA_STATE_NULL) {
            Log.d("zzz", "sdk yet init")
            return
        }
        val epConfig = EpConfig()
        epConfig.logConfig.writer = logWriter
        // 清除decor中值为128和256的标志位
        epConfig.logConfig.decor = epConfig.logConfig.decor and 384L.inv()

        // If libInit throws after libCreate succeeded, the state is no longer NULL, so a later
        // initSdk returns at the check above instead of retrying.
        try {
            endpoint.libCreate()
            endpoint.libInit(epConfig)
        } catch (exception: Exception) {
            Log.d("zzz", "lib init error::  ${exception.message}")
            return
        }

        // A failed start is only logged; the state then stays below RUNNING, so outgoingCall
        // answers with "please init lib".
        try {
            endpoint.libStart()
            Log.d("zzz", "lib start success")
        } catch (exception: Exception) {
            Log.d("zzz", "lib start error::  ${exception.message}")
        }
    }

    /**
     * 配置sip信息
     */
    @JvmStatic
    fun setSipAccount(
        data: EkySipAccountData?,
        ekyCallListener: EkyCallListener? = null,
    ) {
        // Once data is stored, a second registration is refused; because the data is stored last,
        // a failed attempt leaves isLogin false.
        if(isLogin()) {
            Log.d("zzz", "account yet add")
            return
        }

        // Null data, or data whose isValid is false, returns here silently without telling the
        // listener.
        val ekySipAccountData = data?.takeIf { it.isValid() } ?: return

        try {
            // Binds a UDP transport to the configured port; if that throws, the catch only logs it
            // and no account is created.
            val sipTpConfig = TransportConfig()
            sipTpConfig.port = ekySipAccountData.port
            endpoint.transportCreate(
                pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
                sipTpConfig
            )

            val accountConfig = AccountConfig()
            accountConfig.idUri = ekySipAccountData.getIdUri()
            val username = ekySipAccountData.username
            val password = ekySipAccountData.password
            // The default credential list is cleared, so only the single entry built from the
            // account data is sent.
            val authCreds = accountConfig.sipConfig?.authCreds
            authCreds?.let {
                it.clear()
                it.add(
                    AuthCredInfo(
                        ekySipAccountData.authenticationType,
                        ekySipAccountData.realm,
                        username,
                        ekySipAccountData.dataType,
                        password
                    )
                )
            }
            accountConfig.priority = 100
            accountConfig.regConfig?.let {
                it.timeoutSec = 0
                it.retryIntervalSec = 1
                it.registrarUri = ekySipAccountData.getRegistrarUri()
                Log.d("zzz", "regConfig::  ${it.registrarUri}")
            }
            // NAT穿越、ICE配置
            accountConfig.natConfig?.let {
                //开启ICE
                it.iceEnabled = true
                // 强制使用公网IP
                it.sdpNatRewriteUse = 1
                // Via头使用公网IP
                it.viaRewriteUse = 1
                Log.d("zzz", "----natConfig----")
            }

            Log.d("zzz", "username= ${username};realm= ${ekySipAccountData.realm}")
            // The true argument makes this the default account; the listener is set afterwards, so
            // a call that arrives in between gets the previous listener.
            account.create(accountConfig, true)
            account.setCallListener(ekyCallListener)
            // Stored only after the transport, the account and the listener have all been set up
            // without an exception.
            this.ekySipAccountData = ekySipAccountData

            Log.d("zzz", "state = ${endpoint.libGetState()}")
        } catch (exception: Exception) {
            Log.d("zzz", "setSipAccount error::  ${exception.message}")
        }
    }

    /**
     * 外呼电话
     */
    @JvmStatic
    fun outgoingCall(phoneNum: String?, listener: EkyCallListener? = null) {
        // Three checks in order: number, running library, then account data; each failure reports
        // through onCallError and returns, so the caller never receives an exception.
        if(phoneNum.isNullOrEmpty()) {
            listener?.onCallError("error::  phoneNum is empty")
            return
        }

        if(endpoint.libGetState() != pjsua_state.PJSUA_STATE_RUNNING) {
            listener?.onCallError("error::  please init lib")
            return
        }

        if(ekySipAccountData?.isValid() != true) {
            listener?.onCallError("error::  please set sip account")
            return
        }


        try {
            // -1 is pjsua2's invalid call id, so this object is bound to a real call only when
            // makeCall succeeds.
            val call = EkyCall(endpoint, account, -1, listener)
            val callOpParam = CallOpParam(true)
            call.setUserData(SwigPVoidChild("---userData---"))
            call.makeCall(ekySipAccountData?.getCallSipUri(phoneNum), callOpParam)
            // Tracked only after makeCall returns, so the map key is the id assigned by that call.
            // A call that throws is never tracked; the listener gets the error.
            account.addActiveCall(call)
            Log.d("zzz", "callId = ${call.id}")
        } catch (exception: Exception) {
            Log.d("zzz", "outgoingCall error::  ${exception.message}")
            listener?.onCallError("error::  ${exception.message}")
        }
    }

    /**
     * 是否已登录
     */
    @JvmStatic
    fun isLogin(): Boolean {
        // Being logged in means the account data is stored; it does not reflect the registration
        // result seen in onRegState.
        return ekySipAccountData != null
    }

    /**
     * 是否有活动通话
     */
    @JvmStatic
    fun hasActiveCall(): Boolean = account.hasActiveCall()

    /**
     * 注销
     */
    @JvmStatic
    fun libDestroy() {
        try {
            // Teardown runs only while account data is stored; the data is cleared first, so if
            // libDestroy throws, isLogin is already false and account.clear is skipped.
            if(isLogin()) {
                ekySipAccountData = null
                endpoint.libDestroy()
                account.clear()
            }
        } catch (exception: Exception) {
            Log.d("zzz", "libDestroy error::  ${exception.message}")
        }
    }

    /**
     * 接听电话
     */
    @JvmStatic
    fun answer(callId: Int? = null) {
        // A null or untracked id acts on every tracked call; see EkySipAccount for how each method
        // chooses its target.
        account.answer(callId)
    }

    /**
     * 挂断通话
     */
    @JvmStatic
    fun hangUpCall(callId: Int? = null) {
        account.hangUpCall(callId)
    }

    /**
     * 设置麦克风开启/关闭
     */
    @JvmStatic
    fun toggleMute(callId: Int? = null) {
        account.toggleMute(callId)
    }
}
