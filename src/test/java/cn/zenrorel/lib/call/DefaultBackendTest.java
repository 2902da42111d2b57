/*
 * Robolectric tests of the default backend. QtbClient connects over WebSocket to a local
 * CallCenterServer, and logs and call records go to a local ApiServer. http() calls the
 * CallCenterServer's HTTP paths to raise calls, hang them up and probe seats. setUp starts both
 * servers and CallManager. tearDown destroys the service, disconnects the client, resets the agent
 * session and the manager's state, and stops both servers, so each test begins logged out. login,
 * confirmLogin and loggedIn repeat the user's steps up to the success log.
 */
package cn.zenrorel.lib.call;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.dalmedex.qtbclient.QtbClient;
import com.dalmedex.qtbclient.StateType;
import com.dalmedex.qtbclient.a.AgentSession;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.api.ApiServer;
import stubs.callcenter.CallCenterServer;

/** The default backend: CallManager, CallService and CallActivity over QtbClient and the call-center stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBackendTest {
    static final String TOKEN = "api-token";
    /**
     * The caller number whose lookup gives the customer 赵六. hangUpByPhone counts the records
     * posted for it.
     */
    static final String PHONE = "13900002222";

    Application app;
    ApiServer api;
    CallCenterServer server;
    ServiceController<CallService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Initializes the utility library whose lifecycle tracker
        // incomingCallThroughWindowAndScreen later changes by reflection.
        Utils.init(app);
        // the call screen's wave animation never ends
        ShadowChoreographer.setPaused(true);
        // Granted for every test up front.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        api = new ApiServer(0, new File("../stubs/data"), TOKEN);
        api.start();
        // Seats are read from seats.json. The WebSocket and HTTP ports are read back later through
        // getPort and httpPort.
        server = new CallCenterServer(0, 0, new File("../stubs/data/seats.json"), 100);
        server.launch();
        CallManager.init(app);
    }

    @After
    public void tearDown() throws Exception {
        // a service left running would keep its call timer ticking into the next test
        if (service != null) service.destroy();
        // Disconnects the client, clears its agent session, then tells CallManager the agent is
        // not logged in, so no login state carries over.
        QtbClient.shareClient().DisConnect();
        AgentSession.getInstance().reset();
        CallManager.get().notifyClientStateChanged(StateType.Agent_NoLogin);
        CallManager.get().setConfig(null);
        server.stop();
        api.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, about 3 s each of looper time and of real time.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    String http(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + path).openConnection();
            // A non-200 answer comes back as text such as "HTTP 404" instead of failing, so logout
            // can poll for that value.
            if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes());
            }
        } catch (Exception e) {
            // A connection error fails the test immediately.
            throw new AssertionError(e);
        }
    }

    /**
     * An empty callType selects the default backend. callServerUrl points QtbClient at the
     * CallCenterServer's WebSocket port.
     */
    CallConfig config(String password) {
        return new Gson().fromJson("{seatUseFlag:true,callType:'',env:'test',seatName:'1001',seatPassword:'" + password + "',callServerUrl:'ws://127.0.0.1:"
                + server.getPort() + "/',apiAuthToken:'" + TOKEN + "',apiUrl:'" + api.baseUrl() + "'}", CallConfig.class);
    }

    /** The seat confirms the login dialog, and Android runs the service command. */
    void login(String password) {
        // login opens the confirm dialog on a fresh activity. confirmLogin then accepts it.
        CallManager.get().login(Robolectric.buildActivity(android.app.Activity.class).setup().get(), config(password));
        confirmLogin();
    }

    void confirmLogin() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first confirm builds and creates the service with start id 1. Later confirms deliver
        // a new command to the same service with start id 2, as Android does for a service that is
        // already running.
        service = service == null ? Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1)
                : service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Runs the work the command posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    void loggedIn() throws InterruptedException {
        login("1001pwd");
        // Login finishes asynchronously. The success entry in the API's logs marks it.
        waitFor(() -> api.logs().toString().contains("登陆坐席成功"));
    }

    CallActivity openScreen() {
        return Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    static String text(CallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void hangUpByPhone(String id, int records) throws InterruptedException {
        http("/hangup?call=" + id);
        // Waits first for the client to see the release, then for the record count. That count
        // covers every call for PHONE in the current test, so callers pass the running total.
        waitFor(() -> CallInfo.current().isReleased());
        waitFor(() -> api.records(PHONE).size() == records);
    }

    // Job 2: a wrong password is refused with the server's code; the right one logs the seat in.
    @Test
    public void loginWrongPasswordThenRight() throws Exception {
        login("wrong");
        // The refusal appears as a toast made of the server's code, an underscore and its message.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("401_坐席账号或密码错误", toast.getText().toString());
        loggedIn();
    }

    // Job 3: logout reaches the server, which then no longer has the seat.
    @Test
    public void logout() throws Exception {
        loggedIn();
        CallManager.get().logout();
        // Once the seat is gone, /upload for it answers 404. Polling for that shows the logout
        // reached the server.
        waitFor(() -> http("/upload?seat=1001&url=x").equals("HTTP 404"));
    }

    // Job 4: dial, ringing, established (duration ticks), hang up, record posted, screen closes.
    @Test
    public void callOut() throws Exception {
        loggedIn();
        Customer customer = new Customer();
        customer.phone = "13800001111";
        CallManager.get().callOut(app, customer);
        CallActivity activity = openScreen();
        waitFor(() -> CallInfo.current().isEstablished());
        // Waits for at least one second of talk so the label shows a nonzero time.
        waitFor(() -> CallInfo.current().duration >= 1000);
        assertEquals("通话中 " + CallUtils.getFriendlyTime(CallInfo.current().duration), text(activity, R.id.tvCallDuration));
        // llRefuse hangs up the established call from the seat's side.
        activity.findViewById(R.id.llRefuse).performClick();
        waitFor(() -> CallInfo.current().isReleased());
        assertEquals("已挂断", text(activity, R.id.tvHint));
        waitFor(() -> api.records("13800001111").size() == 1);
        // Gives the screen 500 ms of looper time to finish after the record is posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    // Job 4: a call-out before login is held; after the confirmed login it goes out.
    @Test
    public void callOutBeforeLoginIsPlacedAfterLogin() throws Exception {
        // Only the config is set, with no login. callOut must therefore raise the login dialog
        // that confirmLogin accepts, and place the call afterwards.
        CallManager.get().setConfig(config("1001pwd"));
        Customer customer = new Customer();
        customer.phone = "13800001111";
        CallManager.get().callOut(Robolectric.buildActivity(android.app.Activity.class).setup().get(), customer);
        confirmLogin();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        openScreen();
        assertEquals("13800001111", CallInfo.current().callee);
        waitFor(() -> CallInfo.current().isEstablished());
        // The remote side hangs up using the call id the client holds.
        http("/hangup?call=" + CallInfo.current().callId);
        waitFor(() -> api.records("13800001111").size() == 1);
    }

    // Job 6: a phone calls in, first to the floating window (app in background), then to the call screen.
    @Test
    public void incomingCallThroughWindowAndScreen() throws Exception {
        loggedIn();
        // other tests leave activities started, so utilcodex's background flag is set here
        Class<?> lifecycle = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl");
        Field instance = lifecycle.getDeclaredField("INSTANCE"), background = lifecycle.getDeclaredField("mIsBackground");
        instance.setAccessible(true);
        background.setAccessible(true);
        // Sets the private flag on the lifecycle singleton so the app counts as in the background
        // and the call goes to the floating window.
        background.set(instance.get(null), true);
        ShadowSettings.setCanDrawOverlays(true);
        // /call returns the id of the new call, which is compared with CallInfo.current().callId.
        String id = http("/call?from=" + PHONE + "&to=1001");
        // the customer is looked up for the caller
        waitFor(() -> id.equals(CallInfo.current().callId) && CallInfo.current().customer != null && "赵六".equals(CallInfo.current().customer.name));
        // The floating window is the last view added to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        windows.get(windows.size() - 1).findViewById(R.id.ivAccept).performClick();
        waitFor(() -> CallInfo.current().isEstablished());
        hangUpByPhone(id, 1);

        // Without overlay permission the second call opens CallActivity. Clearing the started
        // activities makes openScreen take this call's intent.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).clearNextStartedActivities();
        String second = http("/call?from=" + PHONE + "&to=1001");
        waitFor(() -> second.equals(CallInfo.current().callId));
        CallActivity activity = openScreen();
        activity.findViewById(R.id.ivAccept).performClick();
        waitFor(() -> CallInfo.current().isEstablished());
        hangUpByPhone(second, 2);
        // A hangup from the remote side shows 对方已挂断, while a hangup by the seat in callOut shows
        // 已挂断.
        assertEquals("对方已挂断", text(activity, R.id.tvHint));
    }
}
