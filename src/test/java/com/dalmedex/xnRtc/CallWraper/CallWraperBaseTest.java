/*
 * Runs the call library's full path, from login config through the service and the call screen, to
 * check the media engine by reading the log file that InitLog points it at. setUp starts a
 * call-center stub and an API stub, grants the microphone permission, pauses the choreographer and
 * initialises CallManager. acceptCallFromPhone logs seat 1001 in, places an inbound phone call
 * over HTTP and presses accept. Each test then checks the tail of the engine log. tearDown
 * destroys the screen, logs out, disconnects the shared client and resets the agent session.
 */
package com.dalmedex.xnRtc.CallWraper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import cn.zenrorel.lib.call.CallActivity;
import cn.zenrorel.lib.call.CallConfig;
import cn.zenrorel.lib.call.CallInfo;
import cn.zenrorel.lib.call.CallManager;
import cn.zenrorel.lib.call.CallService;
import cn.zenrorel.lib.call.R;

import com.dalmedex.qtbclient.QtbClient;
import com.dalmedex.qtbclient.StateType;
import com.dalmedex.qtbclient.a.AgentSession;
import com.google.gson.Gson;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.api.ApiServer;
import stubs.callcenter.CallCenterServer;

/** The native call-media engine under the call-center client's calls; its log tells its state. */
@RunWith(RobolectricTestRunner.class)
public class CallWraperBaseTest {

    Application app;
    CallCenterServer server;
    ApiServer api;
    File engineLog;
    ActivityController<CallActivity> screen;

    @Before
    public void setUp() throws Exception {
        // the call screen's ripple animates forever: frames only as the test's clock moves
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = new CallCenterServer(0, 0, new File("../stubs/data/seats.json"), 100);
        server.launch();
        // The token given here is the same apiAuthToken the login config sends.
        api = new ApiServer(0, new File("../stubs/data"), "tk");
        api.start();
        engineLog = File.createTempFile("xnrtc", ".log");
        // Set before any call so the engine's whole history for the test lands in this file.
        CallWraperBase.InitLog(engineLog.getPath());
        CallManager.init(app);
    }

    @After
    public void tearDown() throws Exception {
        // The screen is null if the test failed before the call screen opened.
        if (screen != null) screen.destroy();
        CallManager.get().logout();
        QtbClient.shareClient().DisConnect();
        AgentSession.getInstance().reset();
        server.stop();
        api.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds, each moving the main looper's clock on by 10 ms and sleeping 10 ms of
        // real time, so posted UI work runs while network threads also get real time; that is
        // about 3 seconds at most before the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    String engine() throws Exception {
        return new String(Files.readAllBytes(engineLog.toPath()));
    }

    String http(String path) throws Exception {
        try (Scanner s = new Scanner(new URL("http://127.0.0.1:" + server.httpPort() + path).openStream())) {
            return s.nextLine();
        }
    }

    /** Seat 1001 logs in on the default backend; a phone calls it and the seat accepts on the call screen. */
    String acceptCallFromPhone() throws Exception {
        // Gson parses this leniently, so the unquoted names and single quotes are accepted; the
        // config points at the two stubs started in setUp.
        CallConfig config = new Gson().fromJson("{seatUseFlag:true,callType:'',seatName:'1001',seatPassword:'1001pwd',env:'test',apiAuthToken:'tk',"
                + "apiUrl:'" + api.baseUrl() + "',callServerUrl:'ws://127.0.0.1:" + server.getPort() + "/'}", CallConfig.class);
        CallManager.get().startLogin(app, config);
        // Robolectric only records the service start, so the test builds the service from that
        // intent and runs create and startCommand itself.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> AgentSession.getInstance().state == StateType.Agent_Waiting);
        String callId = http("/call?from=13800001111&to=1001");
        // The incoming call starts the call screen by intent; the test waits for the intent, then
        // builds the activity from it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.ivAccept).performClick();
        waitFor(() -> CallInfo.current().isEstablished());
        return callId;
    }

    // Job 20: the engine is configured and started toward the call's media address, and stops on release.
    @Test
    public void engineRunsWhileCallIsEstablished() throws Exception {
        String callId = acceptCallFromPhone();
        String log = engine();
        // The engine must have been configured with the STUN server, then given a remote media
        // address, and left sending and receiving.
        assertTrue(log, log.contains("configured external=1 stun=127.0.0.1:3478"));
        // Only the address prefix is checked, so any port starting with 200 passes.
        assertTrue(log, log.contains("remote 127.0.0.1:200"));
        assertTrue(log, log.endsWith("sending=1 receiving=1\n"));

        http("/hangup?call=" + callId);
        waitFor(() -> CallInfo.current().isReleased());
        // After the hangup, the last log line must show the media stopped.
        assertTrue(engine().endsWith("sending=0 receiving=0\n"));
    }

    // Mute on the call screen of a default-backend call sets the engine's input mute.
    @Test
    public void muteOnCallScreenReachesEngine() throws Exception {
        acceptCallFromPhone();
        screen.get().findViewById(R.id.ivMute).performClick();
        // The log is read straight after the click with no wait, so the mute must reach the engine
        // within the click itself; a second click turns it back off.
        assertTrue(engine().endsWith("input muted=1\n"));
        screen.get().findViewById(R.id.ivMute).performClick();
        assertTrue(engine().endsWith("input muted=0\n"));
    }
}
