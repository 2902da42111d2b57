package cn.zenrorel.lib.call;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import cn.zenrorel.lib.call.client.CallClientFactory;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.tccc.TCCCWorkstation;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.api.ApiServer;

/** The cloud-call backend (callType "tencent") over the SDK stand-in, which plays the far end. */
@RunWith(RobolectricTestRunner.class)
public class TencentCallTest {
    static final String TOKEN = "api-token";
    static final String PHONE = "13800001111";

    Application app;
    Activity host;
    ApiServer api;
    ServiceController<CallService> service;
    ActivityController<CallActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What utilcodex's init provider does when the host app starts.
        Utils.init(app);
        // The call screen's WaveView animates for ever: frames come only as tick() moves the clock.
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        api = new ApiServer(0, new File("../stubs/data"), TOKEN);
        api.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TCCCWorkstation.remoteHangup();
        tick();
        // a service left running would keep its call timer ticking into the next test
        if (service != null) service.destroy();
        if (screen != null) screen.destroy();
        CallManager.get().setUpdateCallClientConfigListener(null);
        CallManager.get().logout();
        api.stop();
    }

    CallConfig config(String managerId) {
        return new Gson().fromJson("{seatUseFlag:true,callType:'tencent',seatName:'agent-7',token:'tk',env:'test',managerId:'" + managerId
                + "',apiAuthToken:'" + TOKEN + "',apiUrl:'" + api.baseUrl() + "'}", CallConfig.class);
    }

    static void tick() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            tick();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the CallService command that the library has just started, as Android would. */
    void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        service = service == null ? Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
        tick();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick();
    }

    /** The seat confirms the login dialog. */
    void login(CallConfig config) {
        CallManager.get().login(host, config);
        confirm();
        runService();
    }

    CallActivity openScreen() {
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return screen.get();
    }

    View lastWindow() {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return windows.get(windows.size() - 1);
    }

    /** Calls the customer out and waits until the far end has accepted. */
    CallActivity callOut() throws InterruptedException {
        login(config("1400000001"));
        Customer customer = new Customer();
        customer.phone = PHONE;
        CallManager.get().callOut(host, customer);
        CallActivity activity = openScreen();
        waitFor(() -> CallInfo.current().callId != null);
        assertEquals("正在呼叫中…请稍等", text(activity, R.id.tvHint));
        waitFor(() -> CallInfo.current().isEstablished());
        return activity;
    }

    // Job 2: the confirmed login signs the seat in to the cloud-call service.
    @Test
    public void loginSignsSeatIn() {
        login(config("1400000001"));
        assertTrue(CallClientFactory.newInstance().isLogin());
        assertFalse(CallClientFactory.newInstance().isNeedUpdateConfig());
    }

    // Job 2, error path: without an sdkAppId (managerId) the service refuses; the code is shown.
    @Test
    public void loginWithoutSdkAppIdFails() throws Exception {
        login(config(""));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertTrue(toast.getText().toString().startsWith("code = 400"));
        assertFalse(CallClientFactory.newInstance().isLogin());
        assertTrue(CallClientFactory.newInstance().isNeedUpdateConfig());
    }

    // Job 3: logout signs out and the service forgets the seat, so the far end can no longer ring it.
    @Test
    public void logoutForgetsSeat() {
        login(config("1400000001"));
        CallManager.get().logout();
        assertFalse(CallClientFactory.newInstance().isLogin());
        assertNull(CallManager.get().getCallConfig());
        TCCCWorkstation.remoteCall(PHONE);
        tick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // the destroyed client signs in again on a live service, which rings it
        CallClientFactory.newInstance().loginClient();
        tick();
        TCCCWorkstation.remoteCall(PHONE);
        tick();
        assertTrue(CallClientFactory.newInstance().hasActiveCall());
    }

    // Job 4: dial, ringing, accepted, duration ticks, hang up, record posted, screen closes.
    @Test
    public void callOutIsAcceptedAndHungUp() throws Exception {
        CallActivity activity = callOut();
        waitFor(() -> !text(activity, R.id.tvCallDuration).isEmpty());
        assertEquals("通话中 " + CallUtils.getFriendlyTime(CallInfo.current().duration), text(activity, R.id.tvCallDuration));

        // A second call-out during the call is refused; the call and its screen stay.
        Customer other = new Customer();
        other.phone = "13900002222";
        CallManager.get().callOut(host, other);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("正在通话中，请挂断后再拨", toast.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(PHONE, CallInfo.current().callee);

        activity.findViewById(R.id.llRefuse).performClick();
        waitFor(() -> CallInfo.current().isReleased());
        assertEquals("已挂断", text(activity, R.id.tvHint));
        waitFor(() -> api.records(PHONE).size() == 1);
        JsonObject record = api.records(PHONE).get(0).getAsJsonObject();
        assertEquals(CallInfo.current().callId, record.get("callId").getAsString());
        assertEquals(35, record.get("callUid").getAsString().length());
        waitFor(activity::isFinishing);
    }

    // Job 4: a call-out before login: the host updates the client config, login then places the held call.
    @Test
    public void callOutBeforeLoginIsPlacedAfterLogin() throws Exception {
        login(config(""));
        CallConfig[] updated = {null};
        CallManager.get().setUpdateCallClientConfigListener(new UpdateCallClientConfigListener() {
            public void onUpdateCallClientConfig(Context context) {
                updated[0] = config("1400000001");
                CallManager.get().startLogin(context, updated[0]);
            }

            public void onWaitingLogin() {
            }
        });
        Customer customer = new Customer();
        customer.phone = PHONE;
        CallManager.get().callOut(host, customer);
        confirm();
        assertEquals(updated[0], CallManager.get().getCallConfig());
        runService();
        waitFor(() -> CallClientFactory.newInstance().isLogin());
        openScreen();
        assertEquals(PHONE, CallInfo.current().callee);
        waitFor(() -> CallInfo.current().isEstablished());
    }

    // Job 6: the far end calls in, the customer is looked up, the seat accepts, the far end hangs up.
    @Test
    public void incomingCallAcceptedThenRemoteHangup() throws Exception {
        login(config("1400000001"));
        TCCCWorkstation.remoteCall(PHONE);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        CallActivity activity = openScreen();
        assertEquals(PHONE, CallInfo.current().caller);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAccept).getVisibility());
        waitFor(() -> "张三".equals(text(activity, R.id.tvCaller)));

        activity.findViewById(R.id.ivAccept).performClick();
        waitFor(() -> CallInfo.current().isEstablished());
        TCCCWorkstation.remoteHangup();
        waitFor(() -> CallInfo.current().isReleased());
        assertEquals("对方已挂断", text(activity, R.id.tvHint));
        waitFor(() -> api.records(PHONE).size() == 1);
    }

    // Job 6, fault mended in ViewHelper: accept in the floating window answers the cloud call.
    @Test
    public void incomingCallAcceptedInFloatingWindow() throws Exception {
        login(config("1400000001"));
        // The app goes to the background (utilcodex's flag; other tests leave activities started).
        Field background = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl").getDeclaredField("mIsBackground");
        Field instance = background.getDeclaringClass().getDeclaredField("INSTANCE");
        background.setAccessible(true);
        instance.setAccessible(true);
        background.set(instance.get(null), true);
        ShadowSettings.setCanDrawOverlays(true);
        TCCCWorkstation.remoteCall(PHONE);
        waitFor(() -> lastWindow().findViewById(R.id.ivAccept) != null);
        lastWindow().findViewById(R.id.ivAccept).performClick();
        openScreen();
        waitFor(() -> CallInfo.current().isEstablished());
    }

    // Job 7: mute, hands-free, minimize to the small window and back to the call screen.
    @Test
    public void callScreenControls() throws Exception {
        CallActivity activity = callOut();
        activity.findViewById(R.id.ivMute).performClick();
        assertEquals("开启麦克风", text(activity, R.id.tvMute));
        activity.findViewById(R.id.ivMute).performClick();
        assertEquals("关闭麦克风", text(activity, R.id.tvMute));
        activity.findViewById(R.id.ivHandsFree).performClick();
        assertEquals("取消免提", text(activity, R.id.tvHandsFree));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.ivZoomOut).performClick();
        assertTrue(activity.isFinishing());
        runService();
        lastWindow().findViewById(R.id.rlContainer).performClick();
        screen.destroy();
        CallActivity back = openScreen();
        assertTrue(back.getIntent().getBooleanExtra("reentry", false));
        assertTrue(CallInfo.current().isEstablished());
    }
}
