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
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.zenrorel.lib.call.api.CallRepository;

import com.google.gson.Gson;
import com.zenrorel.pjsip.EkyCallManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.pjsua_state;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import stubs.api.ApiServer;

/** The SIP backend (callType "hidcc") over the pjsua2 stand-in, which plays the far end. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {

    Application app;
    Activity host;
    ApiServer api;
    ServiceController<CallService> service;
    ActivityController<CallActivity> screen;
    final List<CallInfo.CallState> states = new ArrayList<>();
    final CallManager.CallListener recorder = new CallManager.CallListener() {
        public void onCallStateChanged() {
            states.add(CallInfo.current().getCallState());
        }

        public void onCallDurationChanged() {
        }

        public void onCallInfoChanged() {
        }
    };

    @Before
    public void setUp() throws Exception {
        // WaveView chains its animations forever: frames run only as the test's clock moves
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        api = new ApiServer(0, new File("../stubs/data"), "tk");
        api.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        CallManager.get().addCallListener(recorder);
    }

    @After
    public void tearDown() {
        CallRepository.get().reset();
        // a service left running would keep its call timer ticking into the next test
        if (service != null) service.destroy();
        if (screen != null) screen.destroy();
        CallManager.get().removeCallListener(recorder);
        CallManager.get().logout();
        api.stop();
    }

    CallConfig config(String password) {
        return new Gson().fromJson("{seatUseFlag:true,callType:'hidcc',seatName:'1001',realm:'127.0.0.1',port:'5060',env:'test',apiAuthToken:'tk',apiUrl:'"
                + api.baseUrl() + "',seatPassword:"
                + (password == null ? "null" : "'" + password + "'") + "}", CallConfig.class);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The seat confirms the login dialog; the foreground service it starts runs the login. */
    void login(CallConfig config) {
        CallManager.get().login(host, config);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) service = Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
    }

    /** Calls out to a customer through the call screen and waits for the far end to answer. */
    CallActivity callOut() throws InterruptedException {
        login(config("pw"));
        Customer customer = new Customer();
        customer.phone = "13800001111";
        CallManager.get().callOut(host, customer);
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> CallInfo.current().isEstablished());
        return screen.get();
    }

    static long mediaWired() {
        return ShadowLog.getLogsForTag("zzz").stream().filter(l -> l.msg.endsWith("startTransmit====")).count();
    }

    // Job 2: login creates, starts the library and adds the account.
    @Test
    public void loginStartsSipStackWithAccount() {
        login(config("pw"));
        assertTrue(EkyCallManager.isLogin());
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, Endpoint.instance().libGetState());
    }

    // Job 2, error path: a seat without password is not logged in, and a call-out asks to log in.
    @Test
    public void loginWithoutPasswordStaysLoggedOut() {
        login(config(null));
        assertNull(service);
        assertFalse(EkyCallManager.isLogin());
        Customer customer = new Customer();
        customer.phone = "13800001111";
        CallManager.get().callOut(host, customer);
        assertEquals("是否登录坐席", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // Job 3: logout destroys the library; a later login starts it again.
    @Test
    public void logoutDestroysSipStack() {
        login(config("pw"));
        CallManager.get().logout();
        assertFalse(EkyCallManager.isLogin());
        assertEquals(pjsua_state.PJSUA_STATE_NULL, Endpoint.instance().libGetState());
        login(config("pw"));
        assertEquals(pjsua_state.PJSUA_STATE_RUNNING, Endpoint.instance().libGetState());
    }

    // Job 4: dial, ringing, established on the call screen, hang up, record posted, the screen closes.
    @Test
    public void callOutRingsIsAnsweredAndHangsUp() throws Exception {
        CallActivity activity = callOut();
        assertEquals(CallInfo.CallState.RING, states.get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvCallDuration).getVisibility());
        assertTrue(EkyCallManager.hasActiveCall());

        activity.findViewById(R.id.llRefuse).performClick();
        waitFor(() -> CallInfo.current().isReleased());
        assertFalse(EkyCallManager.hasActiveCall());
        assertEquals("已挂断", ((TextView) activity.findViewById(R.id.tvHint)).getText().toString());
        waitFor(() -> api.records("13800001111").size() > 0 && activity.isFinishing());
    }

    // Job 7: mute cuts the microphone from the call, unmute links it again.
    @Test
    public void muteStopsMicrophoneTransmit() throws Exception {
        CallActivity activity = callOut();
        waitFor(() -> Endpoint.instance().isCaptureTransmitting());
        activity.findViewById(R.id.ivMute).performClick();
        assertFalse(Endpoint.instance().isCaptureTransmitting());
        assertEquals("开启麦克风", ((TextView) activity.findViewById(R.id.tvMute)).getText().toString());
        // the far end offers the media again: a muted call keeps its microphone cut
        long wired = mediaWired();
        Endpoint.instance().farEndReinvite();
        waitFor(() -> mediaWired() > wired);
        assertFalse(Endpoint.instance().isCaptureTransmitting());
        activity.findViewById(R.id.ivMute).performClick();
        assertTrue(Endpoint.instance().isCaptureTransmitting());
    }

    // Job 6: the far end calls, the seat accepts on the call screen, the far end hangs up.
    @Test
    public void incomingCallAnsweredThenRemoteHangup() throws Exception {
        login(config("pw"));
        // the customer lookup answers at once, on the thread that starts it, before the next line runs
        Method create = Class.forName("cn.zenrorel.lib.call.api.ApiCreator").getMethod("createClient", CallConfig.class);
        create.setAccessible(true);
        Field client = CallRepository.class.getDeclaredField("mHttpClient");
        client.setAccessible(true);
        client.set(CallRepository.get(), ((OkHttpClient) create.invoke(null, CallManager.get().getCallConfig())).newBuilder().dispatcher(new Dispatcher(
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                })).build());
        int id = Endpoint.instance().farEndCall("<sip:13800001111@127.0.0.1>");
        waitFor(() -> "13800001111".equals(CallInfo.current().caller) && CallInfo.current().customer != null);
        assertEquals(3, CallInfo.current().customers.size());
        assertTrue(CallInfo.current().isRing());
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.llAccept).getVisibility());
        assertEquals("张三", ((TextView) screen.get().findViewById(R.id.tvCaller)).getText().toString());

        screen.get().findViewById(R.id.ivAccept).performClick();
        waitFor(() -> CallInfo.current().isEstablished());
        Endpoint.instance().farEndHangup(id);
        waitFor(() -> CallInfo.current().isReleased());
        assertEquals("对方已挂断", ((TextView) screen.get().findViewById(R.id.tvHint)).getText().toString());
        assertFalse(EkyCallManager.hasActiveCall());
    }
}
