/*
 * Runs three Robolectric tests that drive the call library, the RTC engine and a Cordova plug-in
 * from the host side, against servers started on local ports. App calls Utils.init and
 * CallManager.init before each test. waitFor polls a condition while it moves the paused main
 * looper forward, so work that other threads post back to the main thread gets to run. callLibrary
 * logs a seat in, looks up a customer, calls out, hangs up after at least one second and waits
 * until the API server holds one record. rtcEngine has a second peer join a room before the engine
 * does, and casign sends three plug-in actions in order through a web view that prints every
 * plugin result.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import cn.zenrorel.lib.call.CallActivity;
import cn.zenrorel.lib.call.CallConfig;
import cn.zenrorel.lib.call.CallInfo;
import cn.zenrorel.lib.call.CallManager;
import cn.zenrorel.lib.call.CallService;
import cn.zenrorel.lib.call.Customer;
import cn.zenrorel.lib.call.R;
import cn.zenrorel.lib.call.api.Callback;
import cn.zenrorel.lib.call.api.CallRepository;
import cn.zenrorel.lib.call.bean.RemoteCustomer;

import com.blankj.utilcode.util.Utils;
import com.dalmedex.rtc.DalmedexRtcEngine;
import com.dalmedex.rtc.Room;
import com.google.gson.Gson;
import com.zenrorel.eky.lib.Casign;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;
import stubs.callcenter.CallCenterServer;
import stubs.room.RoomServer;

/** The host app's part, with Robolectric as Android: the call library, the RTC engine and the Casign plug-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostAppExample.App.class)
public class HostAppExample {

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Utils.init(this);
            CallManager.init(this);
        }
    }

    /**
     * Polls up to 1000 times. Each round moves the main looper 10 ms and sleeps 10 ms of real
     * time, so about ten seconds pass before the AssertionError. Network threads get real time,
     * and anything they post to the main looper gets run.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checked once more, so a condition that turned true during the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Test
    public void callLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // frames only as the clock moves: the call screen's wave animates forever
        // The port comes from the api.port system property, or 8092 when it is unset. The data
        // folder is resolved against the working directory, and the token matches the apiAuthToken
        // in the config below.
        ApiServer api = new ApiServer(Integer.getInteger("api.port", 8092), new File("../stubs/data"), "api-token");
        api.start();
        // The WebSocket port and the HTTP port each come from a system property with a default,
        // and the seats are read from seats.json.
        CallCenterServer center = new CallCenterServer(Integer.getInteger("callcenter.port", 8090),
                Integer.getInteger("callcenter.http.port", 8091), new File("../stubs/data/seats.json"), 1000);
        center.launch();
        // RECORD_AUDIO is granted on the shadow application before login, so any check for it
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Prints each call state change and ignores duration and info changes.
        CallManager.get().addCallListener(new CallManager.CallListener() {
            public void onCallStateChanged() { System.out.println("call state: " + CallInfo.current().getCallState()); }
            public void onCallDurationChanged() { }
            public void onCallInfoChanged() { }
        });

        // Gson's fromJson reads this single-quoted, unquoted-key JSON leniently. callServerUrl
        // points at the local call-center WebSocket port, and apiUrl points at the API server.
        CallConfig config = new Gson().fromJson("{seatUseFlag:true,callType:'',env:'test',seatName:'1001',seatPassword:'1001pwd',"
                + "callServerUrl:'ws://127.0.0.1:" + center.getPort() + "/',apiAuthToken:'api-token',apiUrl:'" + api.baseUrl() + "'}", CallConfig.class);
        // A plain Activity, set up through its lifecycle, is the host that login and callOut
        // receive.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CallManager.get().login(host, config);
        // Confirms the AlertDialog shown most recently, the one from login, with its positive
        // button. The looper is then moved 100 ms so the work it posted runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Robolectric does not run started services by itself, so the service intent that login
        // produced is taken from the shadow application, and the service is created and started by
        // hand.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Login counts as done once the API server has received a log whose text contains the
        // seat-login success message.
        waitFor(() -> api.logs().toString().contains("登陆坐席成功"));
        System.out.println("seat 1001 logged in");

        // A one-element array lets the anonymous callback set a value that the lambda below can
        // read, because captured locals must be effectively final.
        Customer[] found = new Customer[1];
        CallRepository.get().getCustomerInfo(config, null, "13900002222", new Callback<List<RemoteCustomer>>() {
            // Keeps the first Customer that fromRemote builds for the looked-up number.
            public void onSuccess(List<RemoteCustomer> data) { found[0] = Customer.fromRemote(data, "13900002222").get(0); }
            public void onFailure(String message) { System.out.println("lookup failed: " + message); }
        });
        waitFor(() -> found[0] != null);
        System.out.println("customer found: " + found[0].name + " " + found[0].phone);

        CallManager.get().callOut(host, found[0]);
        // Builds the CallActivity from the intent that callOut started and sets it up, so its
        // views exist for the click below.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> CallInfo.current().isEstablished());
        // Duration is in milliseconds, so the call has run for at least one second before hang-up.
        waitFor(() -> CallInfo.current().duration >= 1000);
        // Clicking llRefuse ends the call. The wait below then expects exactly one stored record
        // for the customer's phone.
        screen.findViewById(R.id.llRefuse).performClick();
        waitFor(() -> api.records(found[0].phone).size() == 1);
        System.out.println("record stored: " + api.records(found[0].phone));
        System.out.println("logs received: " + api.logs().size());
        center.stop(1000, "example done");
        api.stop();
    }

    @Test
    public void rtcEngine() throws Exception {
        // The port comes from room.port, or 8093 when it is unset. startAndWait returns once the
        // server is ready for setup to connect.
        RoomServer server = new RoomServer(Integer.getInteger("room.port", 8093));
        server.startAndWait();
        DalmedexRtcEngine.Initialize(RuntimeEnvironment.getApplication());
        DalmedexRtcEngine engine = DalmedexRtcEngine.getInstance();
        boolean[] joined = new boolean[1];
        // The event callback sets joined when onUserMediaOpen arrives, and that is what the second
        // wait looks for.
        engine.setup("127.0.0.1:" + server.getPort(), (event, params) -> {
            System.out.println("rtc event: " + event + " " + params);
            if ("onUserMediaOpen".equals(event)) joined[0] = true;
        }, null);
        boolean[] present = new boolean[1];
        // The peer joins first. Because of |=, present stays true once onSelfJoin has been seen,
        // so the engine joins a room that already has a member.
        Room peer = new Room((event, params) -> present[0] |= "onSelfJoin".equals(event));
        peer.Join("demo", "second-peer", null);
        waitFor(() -> present[0]);
        // The engine joins the same room, demo, as user example only after the peer is present.
        engine.joinRoom("demo", "example");
        waitFor(() -> joined[0]);
        engine.leaveRoom();
        peer.close();
        server.stop(1000);
    }

    @Test
    public void casign() throws Exception {
        // The theme is set before setup because AppCompatActivity requires an AppCompat theme when
        // its content is created.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        // Each result the plug-in sends is printed with its callback id, status name and message
        // instead of going to a page.
        CordovaWebView webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                System.out.println("casign " + callbackId + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
            }
        };
        activity.setContentView(webView.getView());
        Casign plugin = new Casign();
        // Wires the plug-in to the activity, the web view and the preferences under its service
        // name, the way Cordova sets up the plug-ins it loads.
        plugin.privateInitialize("Casign", new CordovaInterfaceImpl(activity), webView, preferences);
        // Each row pairs an action name with its JSON arguments, and the rows run in the order
        // listed.
        String[][] calls = {{"startCasignSDK", "{\"clientId\":\"client-1\",\"environment\":1}"},
                {"certDown", "{\"mobile\":\"13800000000\"}"}, {"signUniqueIdList", "{\"uniqueIds\":[\"doc-1\",\"doc-2\"]}"}};
        for (String[] call : calls) {
            // Every action goes through the single execute action, with the name first and the
            // arguments second. The CallbackContext id is the action name, so each printed result
            // shows which call it answers.
            plugin.execute("invokeCaSingnNativeServer", new JSONArray().put(call[0]).put(new JSONObject(call[1])), new CallbackContext(call[0], webView));
            // One second of looper time lets the work the plug-in posts to the main thread run
            // before the next action.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
