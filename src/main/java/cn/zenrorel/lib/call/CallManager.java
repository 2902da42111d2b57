/*
 * Coordinates the seat (agent) login and the phone calls for the app through one shared instance.
 * The seat config lives in CallConfig's static storage, and every change to it resets both
 * repositories. callOut first checks whether the seat must log in. If it must, it shows a
 * confirmation dialog, parks the customer in callOutCustomer and registers itself as a
 * CallClientListener, so that onLoginResult can resume startCallOut once login succeeds. The
 * readiness test depends on the call type: hidcc checks the login and active-call state of
 * EkyCallManager and CallClientFactory, while the other types use mStateType, which is pushed in
 * through notifyClientStateChanged. Call state and info changes reach registered CallListeners
 * through the notify methods.
 */
package cn.zenrorel.lib.call;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.zenrorel.lib.call.api.CallLogRepository;
import cn.zenrorel.lib.call.api.CallRepository;
import cn.zenrorel.lib.call.client.CallClientFactory;
import cn.zenrorel.lib.call.client.CallClientListener;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.dalmedex.qtbclient.QtbClient;
import com.dalmedex.qtbclient.StateType;
import com.zenrorel.pjsip.EkyCallManager;

import java.util.ArrayList;
import java.util.List;

public class CallManager implements CallClientListener {

    /**
     * Volatile so that the double-checked locking in get() never hands out a partly constructed
     * instance.
     */
    private static volatile CallManager sCallManager;

    private final CallClient mCallClient = CallClient.get();

    /**
     * Replaced by a fresh CallInfo.obtain() on every outgoing or incoming call, and read by
     * updateCallState, so it starts from CallInfo.current() rather than null.
     */
    private CallInfo mCallInfo = CallInfo.current();

    // 当前工作状态
    private StateType mStateType = StateType.Agent_NoLogin;
    //坐席正在连接
    private boolean isConnecting = false;

    //需要打电话的病人信息
    private Customer callOutCustomer = null;

    /**
     * Needed when the call client reports isNeedUpdateConfig; without it, callOut only shows a
     * restart toast and drops the pending call.
     */
    private UpdateCallClientConfigListener updateCallClientConfigListener = null;

    /**
     * Both lists are created on first add and are iterated directly by the notify methods, so a
     * listener must not add or remove listeners from inside its callback.
     */
    private List<CallListener> mCallListener = null;
    private List<CallActionClickListener> mCallActionClickListener = null;

    /**
     * Callback set for screens that follow the active call; the three methods are fired by the
     * matching notify methods below.
     */
    public interface CallListener {
        // 通话状态改变
        void onCallStateChanged();

        // 通话时长改变
        void onCallDurationChanged();

        // 通话内容信息改变
        void onCallInfoChanged();
    }

    /**
     * Receives the action events forwarded by onCallActionClick.
     */
    public interface CallActionClickListener {
        // 点击操作事件
        void onClick(CallConfig.CallActionEvent actionEvent);
    }

    /**
     * Private so that the only instance comes from get().
     */
    private CallManager() {
    }

    /**
     * 初始化电话系统
     */
    public static void init(Application application) {
        // 初始化电话系统
        QtbClient.Init(application.getApplicationContext());
        // 初始化坐席配置信息
        CallConfig.init(application.getApplicationContext());
    }

    /**
     * 获取 {@link CallManager} 单例，单例模式
     */
    public static CallManager get() {
        // The first check skips the lock once the instance exists; the second stops two threads
        // that both saw null from creating two instances.
        if (sCallManager == null) {
            synchronized (CallManager.class) {
                if (sCallManager == null) {
                    sCallManager = new CallManager();
                }
            }
        }
        return sCallManager;
    }

    /**
     * 设置坐席的相关信息
     */
    public void setConfig(CallConfig callConfig) {
        // Called with null by logout as well, so the repositories are also reset when the seat
        // signs out.
        CallConfig.setConfig(callConfig);
        CallRepository.get().reset();
        CallLogRepository.get().reset();
    }

    /**
     * 当前坐席相关信息，包括身份认证相关信息
     */
    public CallConfig getCallConfig() {
        return CallConfig.getConfig();
    }

    public boolean isSeatAvailable() {
        CallConfig callConfig = getCallConfig();
        // All three must hold: a config, the seat-use flag, and a non-empty seat name. Every login
        // path and the dialog in callOut depend on this.
        return callConfig != null && callConfig.seatUseFlag && !TextUtils.isEmpty(callConfig.seatName);
    }

    /**
     * 大客户端坐席登录
     */
    public void login(Context context, CallConfig callConfig) {
        // A missing context or config is logged and ignored, leaving the stored config unchanged.
        if (context == null) {
            CallLogUtils.sLoginLog.onError("context is null");
            return;
        }
        if (callConfig == null) {
            CallLogUtils.sLoginLog.onError("callConfig is null");
            return;
        }
        // 更新坐席信息
        setConfig(callConfig);
        // The config is saved even when seats are disabled, but no login dialog is shown in that
        // case.
        if (!callConfig.seatUseFlag) {
            return;
        }

        // 坐席登录
        login(context);
    }

    /**
     * 大客户端坐席登录
     */
    public boolean login(Context context) {
        // The client is logged out before the dialog appears, so cancelling the dialog leaves it
        // logged out. The method returns true only when the dialog was shown.
        mCallClient.logout();
        if (context != null && isSeatAvailable()) {
            new AlertDialog.Builder(context)
                    .setTitle("是否登录坐席")
                    .setMessage("确认登录当前设备后，其他设备上已登录账号将被自动踢出")
                    .setPositiveButton("确定", (dialog, which) -> startLogin(context, null))
                    .setNegativeButton("取消", (dialog, which) -> CallLogUtils.sLoginLog.onError("手动取消"))
                    .create().show();
            return true;
        }
        return false;
    }

    /**
     * Performs the login itself, without a dialog. A null callConfig keeps the stored one, which
     * is why the dialog buttons pass null.
     */
    public void startLogin(Context context, CallConfig callConfig) {
        if (callConfig != null)
            // 更新坐席信息
            setConfig(callConfig);
        // 坐席登录
        if (context != null && isSeatAvailable()) {
            callConfig = getCallConfig();
            // The first named type passes the token as both the realm and the password arguments.
            // hidcc uses realm, seat name and seat password. Any other type logs out the client
            // and signs in with the server URL, account and password, an empty type and a null
            // port.
            switch (callConfig.getCallType()) {
                case Const.CALL_TYPE_IS_TENCENT:
                    CallService.login(context, callConfig.token, callConfig.seatName, callConfig.token
                            , callConfig.getCallType(), callConfig.port);
                    break;
                case Const.CALL_TYPE_IS_MO_GU_YUN:
                    CallService.login(context, callConfig.realm
                            , callConfig.seatName, callConfig.seatPassword
                            , callConfig.getCallType()
                            , callConfig.port);
                    break;
                default:
                    mCallClient.logout();
                    CallService.login(context, callConfig.getCallServerUrl()
                            , callConfig.getAccount(), callConfig.getPassword(), "", null);
                    break;
            }
        }
    }

    /**
     * Only configs with auto-login enabled try again, and it returns true only when the login
     * dialog was actually shown.
     */
    private boolean reLogin(Context context) {
        CallConfig callConfig = getCallConfig();
        if (callConfig != null && callConfig.isAutoLogin()) {
            return login(context);
        }
        return false;
    }

    /**
     * Clears the config first, then logs out the client and shuts down both SIP libraries; another
     * login must go through setConfig again.
     */
    public void logout() {
        CallLogUtils.sLogoutLog.onStart();
        setConfig(null);
        mCallClient.logout();

        EkyCallManager.libDestroy();
        CallClientFactory.newInstance().libDestroy();
    }

    /**
     * Because a null config yields false here, callOut returns on null config before reaching this
     * check. hidcc counts as logged in if either library reports it; the other types need login
     * only in Agent_NoLogin.
     */
    private boolean isNeedLogin() {
        CallConfig callConfig = getCallConfig();
        if (callConfig == null) {
            return false;
        }
        if (callConfig.isMoGuYunCall()) {
            return !EkyCallManager.isLogin() && !CallClientFactory.newInstance().isLogin();
        }
        return isClientNoLogin();
    }

    /**
     * 拨打电话
     */
    public void callOut(Context context, Customer customer) {
        if (customer == null) {
            CallLogUtils.sCallOutLog.onError("customer is null");
            return;
        }

        CallConfig callConfig = getCallConfig();
        if (callConfig == null) {
            CallLogUtils.sCallOutLog.onError("callConfig is null");
            return;
        }

        // When the seat is not available, nothing happens here at all: no toast and no log.
        if (isNeedLogin()) {
            if (context != null && isSeatAvailable()) {
                // Registered here so that onLoginResult can place the parked call once login
                // succeeds.
                CallClientFactory.newInstance().addCallClientListener(this);
                new AlertDialog.Builder(context)
                        .setTitle("是否登录坐席")
                        .setMessage("确认登录当前设备后，其他设备上已登录账号将被自动踢出")
                        .setPositiveButton("确定", (dialog, which) -> {
                            // If the client needs fresh config, the customer stays parked while
                            // the listener updates it; login is then expected to be started from
                            // that side.
                            if (CallClientFactory.newInstance().isNeedUpdateConfig()) {
                                if (updateCallClientConfigListener == null) {
                                    ToastUtils.showShort("程序异常，请重启App");
                                    return;
                                }
                                callOutCustomer = customer;
                                updateCallClientConfigListener.onUpdateCallClientConfig(context);
                            } else {
                                if (updateCallClientConfigListener != null)
                                    updateCallClientConfigListener.onWaitingLogin();
                                callOutCustomer = customer;
                                startLogin(context, callConfig);
                            }
                        })
                        .setNegativeButton("取消", (dialog, which) -> CallLogUtils.sLoginLog.onError("手动取消"))
                        .create().show();
            }
        } else {
            // Already logged in, so the dialog and the parking step are skipped.
            startCallOut(context, customer);
        }
    }

    /**
     * Places the call only when the seat is ready. A customer without a phone number is sent to
     * CustomerConfirmActivity instead. A busy or logged-out seat gets a toast, or a re-login
     * attempt.
     */
    public void startCallOut(Context context, Customer customer) {
        CallConfig callConfig = getCallConfig();
        if (callConfig == null) {
            return;
        }
        if (callConfig.isMoGuYunCall()) {
            if (EkyCallManager.isLogin() || CallClientFactory.newInstance().isLogin()) {
                // Either library having an active call blocks a second one.
                if (EkyCallManager.hasActiveCall() || CallClientFactory.newInstance().hasActiveCall()) {
                    CallUtils.toast("正在通话中，请挂断后再拨");
                    return;
                }
                if (TextUtils.isEmpty(customer.phone)) {
                    CustomerConfirmActivity.start(context, customer);
                    return;
                }
                // A new CallInfo must exist before CallActivity starts, because the log line below
                // reads it back through CallInfo.current().
                mCallInfo = CallInfo.obtain();
                mCallInfo.callOut(customer.phone);
                mCallInfo.customer = customer;
                CallActivity.start(context);
                CallLogUtils.resetTraceId();
                CallLogUtils.sCallOutLog.onStart(customer.phone, CallInfoExtensionKt.getPatientInfo(CallInfo.current()));
            } else {
                if (!reLogin(context)) {
                    CallUtils.toast("坐席未登录");
                }
                return;
            }
            return;
        }
        // For the other types, only Agent_Waiting allows dialling.
        if (isClientWaiting()) {
            if (TextUtils.isEmpty(customer.phone)) {
                CustomerConfirmActivity.start(context, customer);
                return;
            }
            mCallInfo = CallInfo.obtain();
            mCallInfo.callOut(customer.phone);
            mCallInfo.customer = customer;
            CallActivity.start(context);
            CallLogUtils.resetTraceId();
            CallLogUtils.sCallOutLog.onStart(customer.phone, CallInfoExtensionKt.getPatientInfo(CallInfo.current()));
        } else {
            // Checked before the state branches, so an ongoing connection wins over the
            // not-logged-in message.
            if (isConnecting) {
                ToastUtils.showShort("坐席连接中...");
                return;
            }
            if (isClientNoLogin()) {
                if (!reLogin(context)) {
                    CallUtils.toast("坐席未登录");
                }
            } else {
                // Any state other than waiting or not logged in is treated as an ongoing call.
                CallUtils.toast("正在通话中，请挂断后再拨");
            }
        }
    }

    /**
     * 来电
     */
    void callIn(String caller, String callId) {
        // hidcc takes the caller and id as given, while the other types look the id up in
        // QtbClient and ignore ids it does not know. No listener is notified here.
        CallConfig callConfig = getCallConfig();
        if (callConfig != null && callConfig.isMoGuYunCall()) {
            mCallInfo = CallInfo.obtain();
            mCallInfo.callIn(caller, callId);
            return;
        }

        // 查询CallInfo
        com.dalmedex.qtbclient.CallInfo callInfo = QtbClient.shareClient().getCallInfoById(callId);
        if (callInfo == null) {
            return;
        }
        mCallInfo = CallInfo.obtain();
        mCallInfo.callIn(callInfo.caller, callInfo.callID);
    }

    /**
     * 通话记录入口
     */
    public void startCallRecords(Context context, String phone) {
        // A missing config returns silently; only a disabled seat gets a toast.
        CallConfig callConfig = getCallConfig();
        if (callConfig == null) {
            return;
        }
        if (!callConfig.seatUseFlag) {
            ToastUtils.showShort("账号暂未配置座席，请配置座席后查看");
            return;
        }
        CallRecordsActivity.start(context, phone);
    }

    /**
     * 随着本地通话状态的同时，也更新通话状态
     */
    void updateCallState(CallInfo.CallState state) {
        // Relies on mCallInfo having been set by a call out or call in; listeners are told
        // afterwards.
        mCallInfo.updateCallState(state);
        notifyCallStateChanged();
    }

    /**
     * The contains check, based on equals, keeps one entry per listener, so adding the same
     * listener twice does not give double callbacks.
     */
    public void addCallListener(CallListener callListener) {
        if (mCallListener == null) {
            mCallListener = new ArrayList<>();
        }
        if (!mCallListener.contains(callListener)) {
            mCallListener.add(callListener);
        }
    }

    public void removeCallListener(CallListener callListener) {
        if (mCallListener != null) {
            mCallListener.remove(callListener);
        }
    }

    void notifyCallStateChanged() {
        if (mCallListener != null && !mCallListener.isEmpty()) {
            for (CallListener l : mCallListener) {
                l.onCallStateChanged();
            }
        }
    }

    void notifyCallDurationChanged() {
        if (mCallListener != null && !mCallListener.isEmpty()) {
            for (CallListener l : mCallListener) {
                l.onCallDurationChanged();
            }
        }
    }

    /**
     * Only stores the state and notifies no one; startCallOut and isNeedLogin read it through the
     * two helpers below.
     */
    void notifyClientStateChanged(StateType state) {
        mStateType = state;
    }

    void notifyCallInfoChanged() {
        if (mCallListener != null && !mCallListener.isEmpty()) {
            for (CallListener l : mCallListener) {
                l.onCallInfoChanged();
            }
        }
    }

    public void addCallActionClickListener(CallActionClickListener callActionClickListener) {
        if (mCallActionClickListener == null) {
            mCallActionClickListener = new ArrayList<>();
        }
        if (!mCallActionClickListener.contains(callActionClickListener)) {
            mCallActionClickListener.add(callActionClickListener);
        }
    }

    public void removeCallActionClickListener(CallActionClickListener callActionClickListener) {
        if (mCallActionClickListener != null) {
            mCallActionClickListener.remove(callActionClickListener);
        }
    }

    /**
     * Fans an action event out to every registered click listener, in the order they were added.
     */
    void onCallActionClick(CallConfig.CallActionEvent actionEvent) {
        if (mCallActionClickListener != null && !mCallActionClickListener.isEmpty()) {
            for (CallActionClickListener l : mCallActionClickListener) {
                l.onClick(actionEvent);
            }
        }
    }

    private boolean isClientNoLogin() {
        return mStateType == StateType.Agent_NoLogin;
    }

    private boolean isClientWaiting() {
        return mStateType == StateType.Agent_Waiting;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Set from outside; startCallOut reads it only when the seat is not in Agent_Waiting.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
    }

    /**
     * 坐席登录结果回调
     */
    @Override
    public void onLoginResult(boolean isLogin, String reason) {
        // Runs only on a successful login with a parked customer, using the top activity as the
        // context. Clearing the customer afterwards makes the resume happen once, and a failed
        // login leaves it parked for the next success.
        if (isLogin && callOutCustomer != null) {
            startCallOut(ActivityUtils.getTopActivity(), callOutCustomer);
            callOutCustomer = null;
        }
    }

    public void setUpdateCallClientConfigListener(UpdateCallClientConfigListener updateCallClientConfigListener) {
        this.updateCallClientConfigListener = updateCallClientConfigListener;
    }
}
