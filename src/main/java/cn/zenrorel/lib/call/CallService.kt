/*
 * Runs a foreground Android service that logs a seat in to one of three call backends and turns
 * their callbacks into call state for the rest of the library. The companion starts the service
 * with an action, and onStartCommand sends login, view and outgoing-call actions to the matching
 * code. The EkyCall, CallEventListener and QtbClient callbacks can arrive on other threads, so
 * each one only posts a Message. The main-looper Handler then updates the shared CallInfo, the
 * CallManager state, the login logs and a one-second duration timer. onCreate must build the
 * handler before it registers the client listener.
 */
package cn.zenrorel.lib.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.TextUtils
import android.util.Log

import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CALLING
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CALL_ERROR
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CALL_ESTABLISHED
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CALL_ESTABLISHED_REAL
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CALL_IN
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CALL_RELEASED
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_CONNECT
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_DISCONNECT
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_FORCE_LOGOUT
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_LOGIN_ERROR
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_LOGIN_SUCCESS
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_LOGOUT_ERROR
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_LOGOUT_SUCCESS
import cn.zenrorel.lib.call.CallClientListenerImpl.Companion.MSG_STATE_CHANGED
import cn.zenrorel.lib.call.CallInfo.CallState
import cn.zenrorel.lib.call.api.Callback
import cn.zenrorel.lib.call.api.CallRepository
import cn.zenrorel.lib.call.bean.RemoteCustomer
import cn.zenrorel.lib.call.client.CallClientConfig
import cn.zenrorel.lib.call.client.CallClientFactory
import cn.zenrorel.lib.call.client.CallEventListener

import com.blankj.utilcode.util.ToastUtils
import com.dalmedex.qtbclient.QtbClient
import com.dalmedex.qtbclient.StateType
import com.zenrorel.pjsip.EkyCall
import com.zenrorel.pjsip.EkyCallListener
import com.zenrorel.pjsip.EkyCallManager
import com.zenrorel.pjsip.EkySipAccountData

import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.pjsip_inv_state

import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Implements both EkyCallListener and CallEventListener, so two backends report to the same
 * handler through matching message codes.
 */
@Suppress("unused")
class CallService : Service(), EkyCallListener,CallEventListener {
    companion object {
        private const val TAG = "CallService"

        /**
         * Handler-only codes for the duration tick and the customer-lookup result. They are posted
         * from this class, not from CallClientListenerImpl.
         */
        private const val MSG_DURATION = 100
        private const val MSG_CALL_INFO_CHANGED = 500

        /**
         * Returns without starting anything when the server, account or password is null or empty;
         * port and callType may be blank. From Android 8.0 the service is started as a foreground
         * service, which is why onCreate calls startForeground on those versions.
         */
        @JvmStatic
        fun login(context: Context, serverUrl: String?, account: String?, password: String?, callType: String = "",port :String?) {
            if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(account) ||
                TextUtils.isEmpty(password)
            ) {
                return
            }

            val intent = Intent(context, CallService::class.java)
            intent.action = Const.ACTION_LOGIN
            intent.putExtra(Const.KEY_SERVER_URL, serverUrl)
            intent.putExtra(Const.KEY_ACCOUNT, account)
            intent.putExtra(Const.KEY_PASSWORD, password)
            intent.putExtra(Const.KEY_CALL_TYPE, callType)
            intent.putExtra(Const.KEY_PORT, port)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 及以上
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Starts the service with only an action and no extras. This suits ACTION_ZOOM_IN and
         * ACTION_OUTGOING_CALL, which read nothing from the intent.
         */
        @JvmStatic
        fun startCallService(context: Context, action: String) {
            val intent = Intent(context, CallService::class.java)
            intent.action = action
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 及以上
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Lazy singletons, so nothing is fetched until first use. The handler and onDestroy touch
     * mCallManager, so it is created by then at the latest.
     */
    private val mCallClient by lazy { CallClient.get() }
    private val mCallManager by lazy { CallManager.get() }
    private val mCallRepository by lazy { CallRepository.get() }

    private val clientFactory : CallClientFactory by lazy  {
        CallClientFactory.newInstance()
    }

    /**
     * Captured once when the service object is built, and shared by the handler, the timer ticks
     * and the customer lookup.
     */
    private val mCallInfo: CallInfo = CallInfo.current()
    private var mViewHelper: ViewHelper? = null
    private var mHandler: Handler? = null
    private var mServerUrl: String? = null
    private var mAccount: String? = null
    private var mPassword: String? = null
    private var mPort: String? = null
    private var mTimer: Timer? = null
    private var mTimerTask: TimerTask? = null
    /**
     * Connection and login flags, written mostly on the main thread by the handler. isAutoLogin is
     * set true by login() and cleared by the first MSG_CONNECT, so later reconnects do not log in
     * again by themselves.
     */
    private var isLogin = false
    private var isConnect = false
    private var isAutoLogin = true

    /**
     * Set by onCallEnded, then sent and cleared by addCallRecord. It stays null on the EkyCall
     * path.
     */
    private var callUuid: String? = null

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Order matters here: initHandler must run before initClientListener, which throws if mHandler
     * is still null.
     */
    override fun onCreate() {
        super.onCreate()
        debug(TAG, "onCreate")
        initNotificationChannel()
        mViewHelper = ViewHelper(this, mCallClient, mCallManager)
        initHandler()
        initClientListener()
    }

    /**
     * Stops any running duration timer before the view helper is detached, so no MSG_DURATION
     * ticks are left pending.
     */
    override fun onDestroy() {
        stopCall()
        mViewHelper?.let { mCallManager.removeCallListener(it) }
        super.onDestroy()
    }

    /**
     * Intents with an unknown action are only logged. The return value keeps the framework's
     * default restart behaviour.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            when(intent.action) {
                Const.ACTION_LOGIN -> login(intent)
                Const.ACTION_ZOOM_IN -> mViewHelper?.displayCallSmallView()
                // Places an outgoing SIP call to the callee already stored in CallInfo, with this
                // service as the EkyCallListener.
                Const.ACTION_OUTGOING_CALL -> EkyCallManager.outgoingCall(mCallInfo.callee,this)
            }
            debug(TAG, "onStartCommand", action)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Stores the credentials first in every branch. The QtbClient branch needs them later in the
     * MSG_CONNECT handler, which logs in after the connection succeeds.
     */
    private fun login(intent: Intent) {
        initClientConfig()

        isAutoLogin = true
        mServerUrl = intent.getStringExtra(Const.KEY_SERVER_URL)
        mAccount = intent.getStringExtra(Const.KEY_ACCOUNT)
        mPassword = intent.getStringExtra(Const.KEY_PASSWORD)
        mPort = intent.getStringExtra(Const.KEY_PORT)
        val callType = intent.getStringExtra(Const.KEY_CALL_TYPE)
        // The call type picks the backend. Any value that matches neither constant, including an
        // empty one, falls through to the QtbClient path.
        if (Const.CALL_TYPE_IS_MO_GU_YUN == callType){

            EkyCallManager.initSdk()
            // Without a port the four-argument account data is used. With a port the text must
            // parse as an Int; for example "5060" becomes 5060, and a non-numeric port would throw
            // NumberFormatException here.
            EkyCallManager.setSipAccount(
                if (mPort.isNullOrEmpty()) EkySipAccountData(
                    mAccount,
                    mPassword,
                    mServerUrl,
                    mServerUrl
                )
                else EkySipAccountData(mAccount, mPassword, mServerUrl, mServerUrl, mPort!!.toInt()),
                this
            )
            val funcParam = mutableMapOf<String, String>()
            funcParam["isNeedConfig"] = ""
            CallLogUtils.sLoginLog.onStart(funcParam)
        }else if (Const.CALL_TYPE_IS_TENCENT == callType){
            // 腾讯云
            clientFactory.createCallClient(callType,this)
            // The login result comes back through onLoginResult, because this service was passed
            // to createCallClient as the listener.
            clientFactory.loginClient()
            val funcParam = mutableMapOf<String, String>()
            funcParam["isNeedConfig"] = ""
            CallLogUtils.sLoginLog.onStart(funcParam)
        }else{
            // When already connected, a live session is logged out before logging in again. When
            // not connected, the login is left to the MSG_CONNECT handler once connect succeeds.
            if (isConnect) {
                if (isLogin) {
                    mCallClient.logout()
                }
                mCallClient.login(mAccount, mPassword)
            } else {
                mCallManager.setConnecting(true)
                mCallClient.connect(mServerUrl)
                CallLogUtils.sLoginLog.onConnect("开始连接")
            }
        }



    }

    /**
     * Copies the seat name, token and manager id from the call config into the config returned by
     * CallClientConfig.newInstance(). A manager id that is null or not a Long, such as "12a",
     * becomes 0.
     */
    private fun initClientConfig() {
        val clientConfig = CallClientConfig.newInstance()
        val callConfig = mCallManager.callConfig
        clientConfig.username = callConfig.seatName
        clientConfig.token = callConfig.token
        clientConfig.sdkAppId = callConfig.managerId?.toLongOrNull() ?: 0
    }

    /**
     * Only on Android 8.0 and later does this create the channel and call startForeground with an
     * empty notification. That call must come soon after startForegroundService, and it is skipped
     * when no NotificationManager is returned.
     */
    private fun initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "Im_Channel"
            val name = "微信咨询消息通知"
            val notificationChannel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)

            val systemService = getSystemService(Context.NOTIFICATION_SERVICE)
            if (systemService is NotificationManager) {
                systemService.createNotificationChannel(notificationChannel)
                val notification = Notification.Builder(this, id)
                    .setContentTitle("")
                    .setContentText("")
                    .build()
                startForeground(1118210, notification)
            }
        }
    }

    /**
     * Bound to the main looper, so every state change, toast and listener call below runs on the
     * UI thread in the order the messages were posted.
     */
    private fun initHandler() {
        mHandler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    MSG_DURATION -> {
                        // Each tick adds one CallUtils.SECOND to the duration; three ticks after
                        // the call is answered, the duration has grown by three seconds.
                        mCallInfo.duration += CallUtils.SECOND
                        mCallManager.notifyCallDurationChanged()
                    }

                    MSG_CONNECT -> {
                        debug(TAG, "onConnect")
                        isConnect = true
                        // Logs in only on the first connect after login() and only if not already
                        // logged in. Clearing the flag first stops a later reconnect from logging
                        // in again.
                        if (isAutoLogin && !isLogin) {
                            isAutoLogin = false
                            mCallClient.login(mAccount, mPassword)
                        }
                        CallLogUtils.sLoginLog.onConnect("连接成功：isAutoLogin=$isAutoLogin ; isLogin=$isLogin")
                        mCallManager.setConnecting(false)
                    }

                    MSG_DISCONNECT -> {
                        debug(TAG, "onDisconnect", "code:: ${msg.what}")
                        if (isConnect) {
                            CallLogUtils.sLoginLog.onConnect("连接中断")
                        }
                        isConnect = false
                        mCallManager.notifyClientStateChanged(StateType.Agent_NoLogin)
                        mCallManager.setConnecting(false)
                    }

                    MSG_STATE_CHANGED -> {
                        val obj = msg.obj
                        if (obj is StateType) {
                            debug(TAG, "onStateChanged", "${obj.value}")
                            mCallManager.notifyClientStateChanged(obj)
                            CallLogUtils.sLoginLog.onStateChanged("state = ${obj.value}")
                        }
                    }

                    // The factory listener is told of the success through a fresh newInstance()
                    // call, not through clientFactory.
                    MSG_LOGIN_SUCCESS -> {
                        debug(TAG, "onLoginSuccess")
                        CallLogUtils.sLoginLog.onCompleted()
                        isLogin = true
                        CallClientFactory.newInstance().notifyCallClientLoginStatus(true)
                    }

                    MSG_LOGIN_ERROR -> {
                        val obj = msg.obj
                        if (obj != null) {
                            debug(TAG, obj.toString())
                            CallLogUtils.sLoginLog.onError(obj.toString())
                            ToastUtils.showShort(obj.toString())
                        }
                        // Any login error drops the seat to Agent_NoLogin, whether or not a
                        // message was attached.
                        isLogin = false
                        mCallManager.notifyClientStateChanged(StateType.Agent_NoLogin)
                        CallClientFactory.newInstance().notifyCallClientLoginStatus(false)
                    }

                    MSG_LOGOUT_SUCCESS -> {
                        debug(TAG, "onLogoutSuccess")
                        CallLogUtils.sLogoutLog.onCompleted()
                        isLogin = false
                        mCallManager.notifyClientStateChanged(StateType.Agent_NoLogin)
                    }

                    MSG_LOGOUT_ERROR -> {
                        val obj = msg.obj
                        if (obj != null) {
                            debug(TAG, "onLogoutError", obj.toString())
                            CallLogUtils.sLogoutLog.onError(obj.toString())
                        }
                    }

                    // A forced logout clears both flags, stops the timer and releases the call
                    // without writing a call record.
                    MSG_FORCE_LOGOUT -> {
                        val obj = msg.obj
                        if (obj != null) {
                            debug(TAG, "onForceLogout", obj.toString())
                        }
                        CallLogUtils.log("坐席被踢下线", CallInfo.current().getPatientInfo())
                        isLogin = false
                        isConnect = false
                        stopCall()
                        mCallManager.updateCallState(CallState.CALL_RELEASED)
                        mCallManager.notifyClientStateChanged(StateType.Agent_NoLogin)
                    }

                    MSG_CALL_ESTABLISHED_REAL -> {
                        val obj = msg.obj
                        if (obj is String) {
                            val callId = obj
                            debug(TAG, "onCallEstablishedReal", callId)
                            CallLogUtils.log("电话建立成功",
                                null, if (mCallInfo.callOut) "主叫" else "被叫")
                            // Only the call CallInfo is tracking starts the timer and records the
                            // start time; an answer reported for any other id is only logged.
                            if (mCallInfo.isCurrent(callId)) {
                                startCall()
                                mCallInfo.startTime = System.currentTimeMillis()
                                mCallManager.updateCallState(CallState.CALL_ESTABLISHED)
                            }
                        }
                    }

                    MSG_CALLING -> {
                        val obj = msg.obj
                        if (obj is String) {
                            debug(TAG, "onCalling", obj)
                            CallLogUtils.sCallOutLog.onCompleted(CallInfo.current().getPatientInfo())
                            mCallInfo.callId = obj
                        }
                        // Marks the call as outgoing even when no String id came with the message.
                        mCallInfo.callOut = true
                        mCallManager.updateCallState(CallState.RING)
                    }

                    MSG_CALL_IN -> {
                        val obj: Any? = msg.obj
                        if (obj is Map<*, *>) {
                            // Missing keys become empty strings. An incoming call from onCalling
                            // without a "callNumber" extra therefore looks up the customer with
                            // caller "".
                            val caller = (obj as Map<String, String?>)["caller"] ?: ""
                            val callId = obj["callId"] ?: ""
                            debug(TAG, "onCallIn", caller, callId)
                            CallLogUtils.resetTraceId()
                            CallLogUtils.sCallInLog.onStart(caller, callId, CallInfo.current().getPatientInfo())
                            // callIn resets CallInfo first, so the lookup's answer, however quick,
                            // is not wiped.
                            mCallManager.callIn(caller, callId)
                            getCustomerInfo(caller)
                        }
                        mCallManager.updateCallState(CallState.RING)
                    }

                    // Stops the timer and sets CALL_ERROR no matter which call the error names.
                    MSG_CALL_ERROR -> {
                        val obj = msg.obj
                        if (obj is String) {
                            debug(TAG, "onCallError", obj)
                            CallLogUtils.error("电话建立失败",
                                CallInfo.current().getPatientInfo(), if (mCallInfo.callOut) "主叫" else "被叫", obj)
                        }
                        stopCall()
                        mCallManager.updateCallState(CallState.CALL_ERROR)
                    }

                    MSG_CALL_RELEASED -> {
                        val obj = msg.obj
                        if (obj is Map<*, *>) {
                            val message = (obj as Map<String, String?>)["message"] ?: ""
                            val callId = obj["callId"] ?: ""
                            debug(TAG, "onCallReleased", callId, message)
                            CallLogUtils.log("电话断开成功",
                                CallInfo.current().getPatientInfo(), if (mCallInfo.callOut) "主叫" else "被叫")
                            // Only a release of the current call writes the record, stops the
                            // timer and sets CALL_RELEASED. addCallRecord runs first, while
                            // CallInfo still holds this call's start time and customer.
                            if (mCallInfo.isCurrent(callId)) {
                                addCallRecord()
                                stopCall()
                                mCallManager.updateCallState(CallState.CALL_RELEASED)
                            }
                        }
                    }

                    // Early media or ringing at the far end is only logged; the call state stays
                    // unchanged.
                    MSG_CALL_ESTABLISHED -> {
                        CallLogUtils.log("到达对方,等待对方接听",
                            CallInfo.current().getPatientInfo(),   if (mCallInfo.callOut) "主叫" else "被叫")
                    }

                    MSG_CALL_INFO_CHANGED -> mCallManager.notifyCallInfoChanged()
                }
            }
        }
    }

    /**
     * First run after one second, then every second. The ticks are posted to the handler, so
     * CallInfo.duration is changed only on the main thread.
     */
    private fun startCall() {
        mTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                mHandler?.sendEmptyMessage(MSG_DURATION)
            }
        }
        mTimerTask = task
        mTimer?.schedule(task, CallUtils.SECOND, CallUtils.SECOND)
    }

    /**
     * Can be called when no call is running; both fields are simply null then. The timer is
     * cancelled and its queue purged so it can be dropped.
     */
    private fun stopCall() {
        mTimerTask?.cancel()
        mTimerTask = null
        mTimer?.cancel()
        mTimer?.purge()
        mTimer = null
    }

    /**
     * The listener posts QtbClient events to mHandler, so a null handler stops here with an
     * exception instead of losing events later.
     */
    private fun initClientListener() {
        QtbClient.shareClient().setListener(CallClientListenerImpl(mHandler ?: throw NullPointerException()))
    }

    /**
     * The customer is cleared at once, so views shown before the async answer do not keep the
     * previous caller. On failure it stays null.
     */
    private fun getCustomerInfo(phone: String?) {
        mCallInfo.customer = null
        val callback: Callback<List<RemoteCustomer>> = object : Callback<List<RemoteCustomer>> {
            override fun onSuccess(data: List<RemoteCustomer>?) {
                val customers = Customer.fromRemote(data, phone)
                // The first match becomes the current customer, and the full list is kept for
                // choosing. An empty result leaves customer null.
                mCallInfo.customer = if (customers.isEmpty()) null else customers[0]
                mCallInfo.customers = customers
                // Posted back through the handler, so listeners hear about the change on the main
                // thread even when the callback runs elsewhere.
                sendMessage(MSG_CALL_INFO_CHANGED)
            }

            override fun onFailure(msg: String) {
            }
        }
        mCallRepository.getCustomerInfo(mCallManager.callConfig, null, phone, callback)
    }

    /**
     * Sends the formatted start time, the current call id and the customer's id, name and phone.
     * These are null when no customer was found.
     */
    private fun addCallRecord() {
        val date = CallUtils.dateFormat(mCallInfo.startTime)
        val customer = mCallInfo.customer
        val patientId = customer?.id
        val patientName = customer?.name
        val patientPhone = customer?.phone
        val callConfig = mCallManager.callConfig
        mCallRepository.addCallRecord(callConfig, mCallInfo.callId, patientId, patientName, patientPhone, null, date, callUuid)
        // Cleared after use, so a later call's record never carries this call's uuid.
        callUuid = null
    }

    /**
     * A null call fails at the non-null assertion. That exception and any other thrown while
     * reading call info are caught and logged.
     */
    override fun onCallState(call: EkyCall?) {
        try{
            debug("zzz","state = ${call!!.info.stateText}  ;  callId = ${call.info.id}  ; ${call.info.callIdString}")

            debug("zzz","state = ${call.info.state}")
            dealMoGuYunCallState(call.info)
        }catch (e:Exception){
            debug("zzz","onCallState error:  ${e.message}")
        }
    }

    /**
     * The text joins the pjsip state and the message, for example "null  ;  busy" when no call
     * object is given.
     */
    override fun onCallError(errorMsg: String?, call: EkyCall?) {
        sendMessage(MSG_CALL_ERROR,"${call?.info?.state}  ;  $errorMsg")
    }

    /**
     * Only the phone number and call id string are passed on. The pjsip parameters are used only
     * by this callback's caller.
     */
    override fun onIncomingCall(prm: OnIncomingCallParam?, phone: String, callIdString: String) {
        debug("zzz","onIncomingCall   phone=$phone  :  callIdString=$callIdString")

        sendMessage(MSG_CALL_IN, mapOf("caller" to phone, "callId" to callIdString))
    }

    /**
     * Maps pjsip invite states to handler codes: connecting starts the established flow, early is
     * only logged, calling marks an outgoing ring, and disconnected releases the call. Confirmed
     * and any other state post nothing.
     */
    private fun dealMoGuYunCallState(callInfo: org.pjsip.pjsua2.CallInfo?) {
        if (callInfo == null) return
        // pjsip invite states: 1 calling, 3 early, 4 connecting, 5 confirmed, 6 disconnected
        when(callInfo.state){
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED->{
                debug(TAG,"-----已接通-----")
            }
            pjsip_inv_state.PJSIP_INV_STATE_CONNECTING->{
                sendMessage(MSG_CALL_ESTABLISHED_REAL,callInfo.callIdString)
            }
            pjsip_inv_state.PJSIP_INV_STATE_EARLY ->{
                sendMessage(MSG_CALL_ESTABLISHED,callInfo.callIdString)
            }
            pjsip_inv_state.PJSIP_INV_STATE_CALLING ->{
                // A null id becomes "", so the handler's String check passes and the outgoing call
                // still gets an id.
                sendMessage(MSG_CALLING, callInfo.callIdString ?: "")
            }
            pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ->{
                val map: MutableMap<String, String> = LinkedHashMap()
                map["callId"] = callInfo.callIdString
                map["message"] = callInfo.lastReason
                sendMessage(MSG_CALL_RELEASED, map)
            }
        }
    }


    /**
     * Posts with no payload, as used for the call-info and login-success codes.
     */
    private fun sendMessage(what: Int) {
        sendMessage(what, null)
    }

    /**
     * Uses a pooled Message. If the handler is not built yet, the message is dropped without any
     * error.
     */
    private fun sendMessage(what: Int, obj: Any?) {
        val message = Message.obtain()
        message.what = what
        message.obj = obj
        mHandler?.sendMessage(message)
    }

    /**
     * Puts each part on its own line, and null parts show as "null"; debug(TAG, "a", null) logs
     * "\na\nnull".
     */
    fun debug(tag: String?, vararg messages: String?) {
        val sb = StringBuilder()
        for (message in messages) {
            sb.append("\n").append(message)
        }
        Log.d(tag, "$sb")
    }

    /**
     * Same layout as debug, logged at error level.
     */
    fun error(tag: String?, vararg messages: String?) {
        val sb = StringBuilder()
        for (message in messages) {
            sb.append("\n").append(message)
        }
        Log.e(tag, "$sb")
    }

    override fun onLoginResult(isSuccess: Boolean, message: String?) {
        // isLogin is set on the calling thread right away. The handler sets it again when message
        // MSG_LOGIN_SUCCESS or MSG_LOGIN_ERROR arrives.
        isLogin = isSuccess
        if (isSuccess){
            sendMessage(MSG_LOGIN_SUCCESS)
        }else{
            sendMessage(MSG_LOGIN_ERROR,message)
        }
    }

    /**
     * Like the EkyCall overload, this ends in MSG_CALL_ERROR, here with the numeric code in front
     * of the message text.
     */
    override fun onCallError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
        sendMessage(MSG_CALL_ERROR, "$errCode  ;  $errMsg")
    }



    /**
     * Outgoing calls post just the id. Incoming calls post a map whose caller is set only when the
     * extras carry "callNumber".
     */
    override fun onCalling(callId: String?, isCallOut: Boolean, extraInfo: Bundle?) {
        if (isCallOut){
            sendMessage(MSG_CALLING,callId)
        }else{
            val map = mutableMapOf<String, String?>("callId" to callId)
            extraInfo?.getString("callNumber")?.let {
                map["caller"] = it
            }
            sendMessage(MSG_CALL_IN, map)
        }
    }

    /**
     * A null id or reason becomes "", so the handler looks up the current call with an empty id.
     */
    override fun onCallEnded(callId: String?, reasonMessage: String?, extraInfo: Bundle?) {
        val map: MutableMap<String, String> = LinkedHashMap()
        map["callId"] = callId?:""
        map["message"] = reasonMessage?:""
        // callUuid is stored before posting MSG_CALL_RELEASED, so addCallRecord can send it along
        // with the record.
        callUuid = extraInfo?.getString("callUuid")
        sendMessage(MSG_CALL_RELEASED, map)
    }

    /**
     * Only a non-null id passes the handler's String check. A null id is dropped there, and no
     * timer is started.
     */
    override fun onCallAccepted(callId: String?, isCallOut: Boolean) {
        // A null callId gets past the String check in the MSG_CALL_ESTABLISHED_REAL handler, so no
        // timer is started.
        sendMessage(MSG_CALL_ESTABLISHED_REAL, callId)
    }

}
