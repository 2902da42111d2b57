/*
 * Shows the full-screen voice call screen and drives one call through one of three backends picked
 * by the configured call type: EkyCallManager (with CallService), CallClientFactory, or the
 * default CallClient. The activity registers with CallManager, and every state, duration and
 * customer event repaints the views from the shared CallInfo.current() object, which also holds
 * the mute, speakerphone, customer and end-state flags. onCreate builds the views and then asks
 * for microphone permission. Only once that permission is granted is audio routed and an outgoing
 * call placed. Leaving a live call shrinks it into an overlay through CallService, and an ended
 * call closes the screen after half a second.
 */
package cn.zenrorel.lib.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenrorel.lib.call.api.CallImageLoader;
import cn.zenrorel.lib.call.api.CallRepository;
import cn.zenrorel.lib.call.api.Callback;
import cn.zenrorel.lib.call.bean.RemoteCustomer;
import cn.zenrorel.lib.call.client.CallClientFactory;
import cn.zenrorel.lib.call.permission.PermissionUtils;

import com.blankj.utilcode.util.ObjectUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.dalmedex.xnRtc.CallWraper.CallWraperBase;
import com.zenrorel.pjsip.EkyCallManager;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves both view clicks and CallManager events, so it must be removed from
 * CallManager in onDestroy.
 */
public class CallActivity extends AppCompatActivity implements View.OnClickListener, CallManager.CallListener {

    private static final String TAG = "CallActivity";

    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created once and reposted, so the single removeCallbacks in onDestroy drops every pending
     * post of it.
     */
    private Runnable mFinishRunnable = null;

    private final CallClient mCallClient = CallClient.get();
    private final CallManager mCallManager = CallManager.get();
    /**
     * Captured at construction; every update method reads this same instance rather than looking
     * it up again.
     */
    private final CallInfo mCallInfo = CallInfo.current();
    /**
     * Stays null until microphone permission is granted; the toggle methods treat null as a cue to
     * ask for permission again.
     */
    private AudioManager mAudioManager;
    /**
     * True when the screen is reopened for a call already under way; it suppresses dialing and
     * triggers the customer lookup by number.
     */
    private boolean mReentry = false;
    /**
     * Normalized to "" in initData because a switch on a null String throws NullPointerException;
     * "" falls to each switch's default CallClient branch.
     */
    private String callType = "";

    /**
     * Must exist before updateCustomer runs, since updateCustomer may hand it the customer list;
     * onCreate keeps that order.
     */
    private CallCustomerAdapter mCustomerAdapter;

    // UI
    private TextView tvSwitchCustomer;
    private WaveView vWave;
    private AvatarView vAvatar;
    private TextView tvCaller;
    private LinearLayout llActionWrap;
    private TextView tvHint;
    private TextView tvCallDuration;

    private LinearLayout llMute;
    private LinearLayout llRefuse;
    private TextView tvRefuse;
    private LinearLayout llAccept;

    private LinearLayout llHandsFree;
    private ImageButton ivMute;
    private TextView tvMute;
    private ImageButton ivHandsFree;
    private TextView tvHandsFree;

    private LinearLayout llCustomers;
    private RecyclerView rvCustomers;

    /**
     * Opens the screen for a new call, so an outgoing call gets dialed once permission is granted.
     */
    static void start(Context context) {
        start(context, false);
    }

    /**
     * SINGLE_TOP keeps a second start from stacking another call screen on top of this one. When
     * started from an Activity, request code 9527 lets the caller receive the result set in
     * zoomIn; only a start from elsewhere needs a new task.
     */
    static void start(Context context, boolean reentry) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(context instanceof Activity ? Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Const.KEY_REENTRY, reentry);
        // 有 Activity BACK 功能
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 9527);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the slide-in from the top as the enter animation.
        overridePendingTransition(R.anim.call_top_in, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_layout_call);

        mCallManager.addCallListener(this);

        initData();
        initView();
        // Outgoing calls build the action bar once here; for incoming calls updateCustomer builds
        // it and rebuilds it on every customer change, because the incoming filter depends on the
        // current customer.
        if (mCallInfo.callOut) {
            initActionView();
        }
        initSwitchCustomerView();
        updateCustomer();
        updateCallView();
        updateCallDuration();
        updateMuteView();
        updateSpeakerphoneOnView();
        // Runs after every view is filled in, because the granted path may place the outgoing call
        // straight away.
        requestAudioPermission();
        loadPatientInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops CallManager from calling into the destroyed screen, and cancels a delayed close
        // that is still pending.
        mCallManager.removeCallListener(this);
        if (mFinishRunnable != null) {
            mHandler.removeCallbacks(mFinishRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        // llRefuse clicks arrive only while it is enabled; updateRefuseViewStatus disables it
        // while an incoming call rings.
        int id = v.getId();
        if (id == R.id.ivZoomOut) {
            onBackPressed();
        } else if (id == R.id.tvSwitchCustomer) {
            displaySwitchCustomerView();
        } else if (id == R.id.llRefuse) {
            refuse();
        } else if (id == R.id.ivAccept) {
            accept();
        } else if (id == R.id.ivMute) {
            toggleMute();
        } else if (id == R.id.ivHandsFree) {
            toggleSpeakerphoneOn();
        }
    }

    @Override
    public void onCallStateChanged() {
        updateCallView();
    }

    @Override
    public void onCallDurationChanged() {
        updateCallDuration();
    }

    @Override
    public void onCallInfoChanged() {
        updateCustomer();
    }

    @Override
    public void onBackPressed() {
        // Once the call has ended, back closes the screen normally; a live call is never hung up
        // by back, only minimized.
        if (mCallInfo.isEnd()) {
            super.onBackPressed();
        } else {
            // 检查是否开启了全局浮层权限
            if (PermissionUtils.checkPermission(CallActivity.this)) {
                zoomIn();
            } else {
                // The dialog sends the user to grant the floating-window permission and minimizes
                // only if that is granted; Cancel keeps the full screen.
                new AlertDialog.Builder(CallActivity.this)
                        .setMessage("为保证使用体验，请前往手机设置中心为当前应用授权显示悬浮窗")
                        .setPositiveButton("确定", (dialog, which) -> PermissionUtils.requestPermission(CallActivity.this,
                                have -> {
                                    if (have) {
                                        zoomIn();
                                    }
                                }))
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .create().show();
            }
        }
    }

    private void zoomIn() {
        // RESULT_OK reaches an Activity that started this screen with request code 9527.
        // super.onBackPressed skips this class's override, so the end-state and permission checks
        // do not run a second time.
        setResult(RESULT_OK);
        CallService.startCallService(CallActivity.this, Const.ACTION_ZOOM_IN);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation has to be set after finish to apply to this close.
        overridePendingTransition(0, R.anim.call_top_out);
    }

    private void requestAudioPermission() {
        RxPermissions permissions = new RxPermissions(CallActivity.this);
        // isGranted only checks and never prompts; an explanation dialog comes before the system
        // request.
        if (permissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
            onAudioPermissionGranted();
        } else {
            new AlertDialog.Builder(CallActivity.this)
                    .setMessage("当前应用需要使用麦克风功能，请前往授权")
                    .setPositiveButton("确定", (dialog, which) -> {
                        // A grant continues the setup; a refusal, like Cancel, falls to the dialog
                        // that offers the app's settings.
                        permissions.request(Manifest.permission.RECORD_AUDIO)
                                .subscribe(granted -> {
                                    if (granted) {
                                        onAudioPermissionGranted();
                                    } else {
                                        onAudioPermissionDenied();
                                    }
                                });
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        onAudioPermissionDenied();
                    })
                    .create().show();
        }
    }

    /**
     * The order matters here: the communication audio mode and the call's route (the earpiece for
     * a new call) are set before any outgoing call is placed.
     */
    private void onAudioPermissionGranted() {
        initAudioManager();
        setSpeakerphoneOn(mCallInfo.isSpeakerphoneOn);
        doCallOutIfNeed();
    }

    private void onAudioPermissionDenied() {
        // Confirm opens the app's settings page; Cancel closes the screen only for an outgoing
        // call, while an incoming call stays on screen.
        new AlertDialog.Builder(CallActivity.this)
                .setMessage("暂无权限！本功能需要您允许获得麦克风权限，请在设置-应用-权限中开启。去开启？")
                .setPositiveButton("确定", (dialog, which) -> {
                    CallUtils.launchAppDetailsSettings();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    if (CallInfo.current().callOut) {
                        finish();
                    }
                })
                .create().show();
    }

    private void initAudioManager() {
        // The communication mode is set before any routing change in setSpeakerphoneOn.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 置成通话模式
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            mReentry = intent.getBooleanExtra(Const.KEY_REENTRY, false);
            // The call type comes from the global CallConfig, not from the intent; only the
            // reentry flag is read from the intent.
            callType = CallConfig.getConfig().getCallType();
            if (callType == null) {
                callType = "";
            }
        }
    }

    private void initView() {
        tvSwitchCustomer = findViewById(R.id.tvSwitchCustomer);
        vWave = findViewById(R.id.vWave);
        vAvatar = findViewById(R.id.vAvatar);
        tvCaller = findViewById(R.id.tvCaller);
        llActionWrap = findViewById(R.id.llActionWrap);
        tvHint = findViewById(R.id.tvHint);
        tvCallDuration = findViewById(R.id.tvCallDuration);
        llMute = findViewById(R.id.llMute);
        llRefuse = findViewById(R.id.llRefuse);
        llRefuse.setOnClickListener(this);
        tvRefuse = findViewById(R.id.tvRefuse);
        llAccept = findViewById(R.id.llAccept);
        llHandsFree = findViewById(R.id.llHandsFree);
        ivMute = findViewById(R.id.ivMute);
        tvMute = findViewById(R.id.tvMute);
        ivHandsFree = findViewById(R.id.ivHandsFree);
        tvHandsFree = findViewById(R.id.tvHandsFree);

        tvSwitchCustomer.setOnClickListener(this);
        findViewById(R.id.ivZoomOut).setOnClickListener(this);
        findViewById(R.id.ivAccept).setOnClickListener(this);
        ivMute.setOnClickListener(this);
        ivHandsFree.setOnClickListener(this);
    }

    private void initActionView() {
        // Cleared first because incoming calls rebuild the bar on each customer change; a missing
        // config or an empty action list leaves the bar empty.
        llActionWrap.removeAllViews();
        CallConfig config = mCallManager.getCallConfig();
        if (config == null) return;
        if (config.getActionItems() == null || config.getActionItems().isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // 过滤掉不适用当前类型通话的菜单
        List<CallConfig.CallAction> actions = new ArrayList<>();
        // Outgoing calls drop in-only actions. Incoming calls drop out-only actions, and drop
        // "creatPatient" once a customer is known. Both drop "patientDetail" when there is no
        // customer id. For example, an incoming call with a customer whose id is set, and actions
        // [creatPatient, patientDetail, an out-only one], keeps only patientDetail.
        for (int i = 0; i < config.getActionItems().size(); i++) {
            CallConfig.CallAction action = config.getActionItems().get(i);
            if (mCallInfo.callOut) {
                // 呼出
                if (action.onlyCallIn()) {
                    continue;
                }
            } else {
                if (action.onlyCallOut()) {
                    continue;
                }
                // 非呼出且已有客户时，排除新建患者菜单
                if (action.getEventData() != null && "creatPatient".equals(action.getEventData().getName())
                        && mCallInfo.customer != null) {
                    continue;
                }
            }
            if (action.getEventData() != null && "patientDetail".equals(action.getEventData().getName())
                    && (mCallInfo.customer == null || TextUtils.isEmpty(mCallInfo.customer.id))) {
                continue;
            }
            actions.add(action);
        }
        int size = actions.size();
        for (int i = 0; i < size; i++) {
            CallConfig.CallAction action = actions.get(i);
            if (i > 0) {
                // Spacers go only between items: 4 dp when more than four actions show, otherwise
                // 14 dp, so five actions get four 4 dp gaps.
                int space = CallUtils.dp2px(size > 4 ? 4.0f : 14.0f);
                View viewSpace = new View(this);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(space, 0);
                viewSpace.setLayoutParams(lp);
                llActionWrap.addView(viewSpace);
            }
            // Inflated with no parent, so the root's layout_* attributes are ignored and
            // llActionWrap supplies default layout params when the view is added.
            View view = inflater.inflate(R.layout.call_layout_call_action, null);
            ImageView ivIcon = view.findViewById(R.id.ivIcon);
            TextView tvName = view.findViewById(R.id.tvName);
            tvName.setText(action.getName());
            // The event, if the action has one, is forwarded only with the overlay permission.
            // Without a known customer, a placeholder carrying just mCallInfo.caller is sent.
            // onBackPressed then always runs, which minimizes the screen or asks for the permission.
            view.setOnClickListener(v -> {
                if (PermissionUtils.checkPermission(this) && action.getEventData() != null) {
                    Customer customer = mCallInfo.customer;
                    if (customer == null) {
                        customer = new Customer();
                        customer.phone = mCallInfo.caller;
                    }
                    action.getEventData().setPatient(customer);
                    mCallManager.onCallActionClick(action.getEventData());
                }
                onBackPressed();
            });
            llActionWrap.addView(view);
            // An empty icon URL leaves whatever icon the item layout defines.
            if (!TextUtils.isEmpty(action.getIconUrl())) {
                CallImageLoader.get().load(this, action.getIconUrl(), ivIcon);
            }
        }
    }

    private void refuse() {
        // With no call id yet there is nothing to hang up, so the screen just closes.
        if (TextUtils.isEmpty(mCallInfo.callId)) {
            finish();
        } else {
            // The flag is set before hanging up, so the end-state hint reads "已挂断" instead of
            // blaming the other side. The screen itself closes later, through updateCallView, once
            // the call reaches the end state.
            mCallInfo.isReleasedByMyself = true;
            switch (callType) {
                case Const.CALL_TYPE_IS_MO_GU_YUN:
                    EkyCallManager.hangUpCall(null);
                    break;
                case Const.CALL_TYPE_IS_TENCENT:
                    CallClientFactory.newInstance().hangup(0);
                    break;
                default:
                    mCallClient.dropCall(mCallInfo.callId);
                    break;
            }
        }
    }


    /**
     * Uses the same permission flow as requestAudioPermission, but on a grant it answers the call
     * instead of setting up audio and dialing.
     */
    private void accept() {
        RxPermissions permissions = new RxPermissions(CallActivity.this);
        if (permissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
            answer();
        } else {
            new AlertDialog.Builder(CallActivity.this)
                    .setMessage("当前应用需要使用麦克风功能，请前往授权")
                    .setPositiveButton("确定", (dialog, which) -> {
                        permissions.request(Manifest.permission.RECORD_AUDIO)
                                .subscribe(granted -> {
                                    if (granted) {
                                        answer();
                                    } else {
                                        onAudioPermissionDenied();
                                    }
                                });
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        onAudioPermissionDenied();
                    })
                    .create().show();
        }
    }

    /**
     * The backend is picked as in refuse; only the default CallClient is given the call id.
     */
    private void answer() {
        switch (callType) {
            case Const.CALL_TYPE_IS_MO_GU_YUN:
                EkyCallManager.answer(null);
                break;
            case Const.CALL_TYPE_IS_TENCENT:
                CallClientFactory.newInstance().answer(0);
                break;
            default:
                mCallClient.answerCall(mCallInfo.callId);

                break;
        }
    }

    private void toggleMute() {
        if (mAudioManager == null) {
            requestAudioPermission();
            return;
        }

        // The shared flag flips first. The default backend receives the new value explicitly,
        // while the other two are only told to toggle.
        mCallInfo.toggleMute();
        switch (callType) {
            case Const.CALL_TYPE_IS_MO_GU_YUN:
                EkyCallManager.toggleMute(null);
                break;
            case Const.CALL_TYPE_IS_TENCENT:
                CallClientFactory.newInstance().toggleMute(null);
                break;
            default:
                CallWraperBase.getInstance().SetInputMute(mCallInfo.isMute);
                break;
        }
        updateMuteView();
    }

    private void updateMuteView() {
        boolean mute = mCallInfo.isMute;
        // The label names the action the next tap performs: while muted it offers to turn the
        // microphone back on.
        tvMute.setText(mute ? "开启麦克风" : "关闭麦克风");
        ivMute.setSelected(mute);
    }

    private void toggleSpeakerphoneOn() {
        if (mAudioManager == null) {
            requestAudioPermission();
            return;
        }
        mCallInfo.toggleSpeakerphoneOn();
        // The route and the button label both follow mCallInfo.isSpeakerphoneOn.
        setSpeakerphoneOn(mCallInfo.isSpeakerphoneOn);
        updateSpeakerphoneOnView();
    }

    private void setSpeakerphoneOn(boolean on) {
        // Before permission nothing is routed; onAudioPermissionGranted applies the stored flag
        // later.
        if (mAudioManager == null) return;
        // Turning the speaker on stops Bluetooth SCO, and turning it off starts SCO. In both cases
        // the speakerphone setting is applied last.
        if (on) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        } else {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        }
        mAudioManager.setSpeakerphoneOn(on);
    }

    private void updateSpeakerphoneOnView() {
        boolean handsfree = mCallInfo.isSpeakerphoneOn;
        tvHandsFree.setText(handsfree ? "取消免提" : "开启免提");
        ivHandsFree.setSelected(handsfree);
    }

    private void doCallOutIfNeed() {
        // On reentry the call already exists, so dialing again would place a second call.
        if (mReentry) return;
        if (mCallInfo.callOut) {
            switch (callType) {
                case Const.CALL_TYPE_IS_MO_GU_YUN:
                    // This backend dials through CallService with ACTION_OUTGOING_CALL instead of
                    // receiving the callee here.
                    CallService.startCallService(CallActivity.this, Const.ACTION_OUTGOING_CALL);
                    break;
                case Const.CALL_TYPE_IS_TENCENT:
                    CallClientFactory.newInstance().call(mCallInfo.callee);
                    break;
                default:
                    mCallClient.call(mCallInfo.callee);
                    break;
            }
        }
    }

    /**
     * Maps the call state onto the views. Ringing out shows the calling hint and the
     * mute/hands-free row; ringing in shows the invite hint and Accept. Established shows only the
     * duration and the mute row. Any state that is none of ringing, established or ended shows an
     * empty hint, the duration, Accept and the mute row.
     */
    private void updateCallView() {
        if (mCallInfo == null) return;

        boolean mute = false;
        boolean accept = false;
        boolean showDuration = false;
        boolean showHint;
        String hint;
        if (mCallInfo.isRing()) {
            hint = mCallInfo.callOut ? "正在呼叫中…请稍等" : "邀请你进行语言通话";
            accept = !mCallInfo.callOut;
            mute = mCallInfo.callOut;
            showHint = true;
        } else {
            if (this.mCallInfo.isEstablished()) {
                hint = "";
                showHint = false;
                showDuration = true;
                mute = true;
            } else {
                if (this.mCallInfo.isEnd()) {
                    // Precedence goes error, then own hang-up, then the other side; a call ended
                    // by refuse() without error therefore reads "已挂断".
                    hint = mCallInfo.isCallError() ? "通话异常" : mCallInfo.isReleasedByMyself ? "已挂断" : "对方已挂断";
                    showHint = true;
                    // An incoming call that ended before it was ever established keeps the Accept
                    // row; every other ended call keeps the mute row.
                    if (!mCallInfo.callOut && !mCallInfo.isCallEstablished()) {
                        accept = true;
                    } else {
                        mute = true;
                    }
                } else {
                    hint = "";
                    showHint = true;
                    showDuration = true;
                    accept = true;
                    mute = true;
                }
            }
        }
        tvHint.setText(hint);
        tvHint.setVisibility(showHint ? View.VISIBLE : View.GONE);
        tvCallDuration.setVisibility(showDuration ? View.VISIBLE : View.GONE);
        llAccept.setVisibility(accept ? View.VISIBLE : View.GONE);
        llMute.setVisibility(mute ? View.VISIBLE : View.GONE);
        // The hands-free row shares the mute row's visibility flag.
        llHandsFree.setVisibility(mute ? View.VISIBLE : View.GONE);

        updateRefuseViewStatus();

        Log.d("CallClientTag", "mCallInfo  callState is " + mCallInfo.getCallState());
        // An ended call schedules onBackPressed after 500 ms; since isEnd holds by then, it takes
        // the plain close path. Each repaint in the end state posts once more.
        if (mCallInfo.isEnd()) {
            if (mFinishRunnable == null) {
                mFinishRunnable = this::onBackPressed;
            }
            mHandler.postDelayed(mFinishRunnable, 500);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateRefuseViewStatus() {
        // While an incoming call rings, hang-up is dimmed to 0.3 alpha and setEnabled(false)
        // blocks its clicks.
        if (mCallInfo != null && mCallInfo.isRing() && !mCallInfo.callOut) {
            llRefuse.setAlpha(0.3f);
            llRefuse.setEnabled(false);
            tvRefuse.setText("不可挂断");
        } else {
            llRefuse.setAlpha(1f);
            llRefuse.setEnabled(true);
            tvRefuse.setText("挂断");
        }
    }

    private void updateCallDuration() {
        if (mCallInfo == null) return;
        // Outside the established state, the text keeps its last value.
        if (mCallInfo.isEstablished()) {
            tvCallDuration.setText("通话中 " + CallUtils.getFriendlyTime(mCallInfo.duration));
        }
    }

    private void updateCustomer() {
        if (!mCallInfo.callOut) {
            initActionView();
        }
        // Name, avatar and wave color are repainted on every customer change; without a customer
        // the wave takes the default color.
        tvCaller.setText(mCallInfo.getDisplayName());
        final String gender;
        Customer customer = mCallInfo.customer;
        if (customer != null) {
            gender = customer.gender;
            // 头像
            CallUtils.updateAvatar(this, vAvatar, customer, 4, mCallManager.getCallConfig().getApiAuthToken());

            // 展示切换患者入口
            if (!mCallInfo.callOut) {
                // The switch entry is updated only for incoming calls and shows only when more
                // than one candidate customer exists.
                List<Customer> list = mCallInfo.customers;
                boolean show = list != null && mCallInfo.customers.size() > 1;
                if (show) {
                    mCustomerAdapter.setNewInstance(mCallInfo.customers);
                }
                tvSwitchCustomer.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        } else {
            gender = "";
        }
        // 波纹
        int color = Const.AVATAR_DEFAULT_BORDER_END;
        // Only the exact codes "M" and "F" pick a gendered color; anything else keeps the default.
        if ("M".equals(gender)) {
            color = Const.AVATAR_MAN_BORDER_END;
        } else if ("F".equals(gender)) {
            color = Const.AVATAR_WOMAN_BORDER_END;
        }
        vWave.setWaveColor(color);
    }

    private void initSwitchCustomerView() {
        mCustomerAdapter = new CallCustomerAdapter();
        mCustomerAdapter.setOnItemClickListener((adapter, view, position) -> onCustomerItemClick(mCustomerAdapter.getItem(position)));
        llCustomers = findViewById(R.id.llCustomers);
        rvCustomers = findViewById(R.id.rvCustomers);
        // Tapping the mask or the close button hides the panel without changing the customer.
        findViewById(R.id.vCustomersMask).setOnClickListener(v -> dismissSwitchCustomerView());
        findViewById(R.id.ivCustomersClose).setOnClickListener(v -> dismissSwitchCustomerView());

        rvCustomers.setLayoutManager(new LinearLayoutManager(CallActivity.this));
        rvCustomers.addItemDecoration(new DividerItemDecoration(CallActivity.this, DividerItemDecoration.VERTICAL));
        rvCustomers.setAdapter(mCustomerAdapter);
    }

    private void displaySwitchCustomerView() {
        llCustomers.setVisibility(View.VISIBLE);
    }

    private void dismissSwitchCustomerView() {
        llCustomers.setVisibility(View.GONE);
    }

    private void onCustomerItemClick(Customer customer) {
        // Sets the chosen customer as current, then repaints. notifyDataSetChanged moves the
        // "current" marker, because convert compares customers by reference.
        mCallInfo.customer = customer;
        updateCustomer();
        dismissSwitchCustomerView();
        mCustomerAdapter.notifyDataSetChanged();
    }

    // 重入时按号码重新查询客户信息
    private void loadPatientInfo() {
        // The lookup is skipped when a customer with an id is already known.
        if (!mReentry) return;
        if (mCallInfo.customer != null && ObjectUtils.isNotEmpty(mCallInfo.customer.id)) return;

        final String phone;
        // Outgoing calls look up the callee's number and incoming calls the caller's; an empty
        // number means no lookup.
        if (mCallInfo.callOut) phone = mCallInfo.callee;
        else phone = mCallInfo.caller;
        if (ObjectUtils.isEmpty(phone)) {
            return;
        }

        CallRepository.get().getCustomerInfo(CallConfig.getConfig(), null, phone, new Callback<List<RemoteCustomer>>() {
            @Override
            public void onSuccess(List<RemoteCustomer> data) {
                final List<Customer> customers = Customer.fromRemote(data, phone);
                // The first match becomes the current customer and an empty result clears it. The
                // repaint goes through runOnUiThread whatever thread delivers the result; a
                // failure leaves CallInfo unchanged.
                mCallInfo.customer = customers.isEmpty() ? null : customers.get(0);
                mCallInfo.customers = customers;
                runOnUiThread(() -> {
                    onCallInfoChanged();
                });
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    /**
     * Draws one row per candidate customer: name, then age with birth date, then membership number
     * when the env is "em" or the medical record number otherwise; the row matching
     * mCallInfo.customer by reference is marked current.
     */
    private class CallCustomerAdapter extends BaseQuickAdapter<Customer, BaseViewHolder> {

        public CallCustomerAdapter() {
            super(R.layout.call_item_customer);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, Customer customer) {
            boolean current = mCallInfo.customer == customer;

            StringBuilder desc = new StringBuilder();
            desc.append(customer.getDisplayAge()).append("岁（").append(customer.getDisplayBirth()).append("）").append("\n");
            String env = mCallManager.getCallConfig().getEnv();
            if ("em".equals(env)) {
                desc.append("会员号：").append(customer.membershipId);
            } else {
                desc.append("病历号：").append(customer.emrNo);
            }

            holder.setText(R.id.tvName, customer.name)
                    .setText(R.id.tvDesc, desc)
                    .setVisible(R.id.tvCurrent, current);

            AvatarView avatarView = holder.getView(R.id.ivAvatar);
            CallUtils.updateAvatar(CallActivity.this, avatarView, customer, 1);
        }
    }
}
