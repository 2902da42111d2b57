/*
 * Runs the shared call-center client end to end under Robolectric against a stub room server and a
 * stub call-center server, both started on port 0 for each test and read back with getPort. A
 * dynamic proxy catches every listener callback and queues it as a string made of the method name
 * and its arguments. Each test reads the client's behaviour from those strings through await,
 * which also keeps every event it passes over in seen. Tests act through the client, through a
 * second agent (QtbAgent) on the same server, and through the server's HTTP side, which places and
 * hangs up phone calls and pushes upload requests. setUp connects the client before each test, and
 * tearDown disconnects it and resets the agent session.
 */
package com.dalmedex.qtbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmedex.qtbclient.a.AgentSession;
import com.dalmedex.rtc.DalmedexRtcEngine;
import com.dalmedex.xnRtc.CallWraper.CallWraperBase;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.callcenter.CallCenterServer;
import stubs.room.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class QtbClientTest {

    /**
     * The number phoneCall dials; the transfer and conference checks expect it back as the other
     * side of the call.
     */
    static final String PHONE = "13800001111";

    RoomServer room;
    CallCenterServer server;
    /**
     * The client is a shared instance, so whatever one test leaves connected or logged in reaches
     * the next test unless tearDown disconnects it and resets the session.
     */
    final QtbClient client = QtbClient.shareClient();
    /**
     * Written by the listener proxy on whatever thread the client calls back on, and drained by
     * await on the test thread; the blocking queue makes that hand-over wait-free for the writer.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Only the test thread touches this list; it grows with every event await consumes and feeds
     * the failure messages and the whole-test checks such as "no onCallError".
     */
    final List<String> seen = new ArrayList<>();
    /**
     * Set by the test thread and read inside the proxy on the callback thread, hence volatile.
     */
    volatile boolean syncOnLogin;

    @Before
    public void setUp() throws Exception {
        room = new RoomServer(0);
        room.startAndWait();
        // The property is set before the call-center server is built and launched, and it carries
        // the room server's actual port.
        System.setProperty("callcenter.roomServer", "127.0.0.1:" + room.getPort());
        server = new CallCenterServer(0, 0, new File("../stubs/data/seats.json"), 100);
        server.launch();
        // Init must run before the listener is set and before Connect.
        QtbClient.Init(RuntimeEnvironment.getApplication());
        // Each listener method gets the same handler, which records the call and returns null;
        // returning null suits listener methods declared void.
        client.setListener((QtbClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{QtbClientListener.class},
                (p, m, args) -> {
                    // Arrays.toString gives the bracketed form, so onStateChanged with
                    // Agent_Waiting becomes "onStateChanged[Agent_Waiting]", and a method without
                    // arguments is recorded by its bare name.
                    events.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
                    // what QtbClientListener tells the app to do on login
                    if (syncOnLogin && m.getName().equals("onLoginSuccess")) events.add("sync " + client.sendSync());
                    return null;
                }));
        // a late answer on the previous test's connection may have set the state after its tearDown
        AgentSession.getInstance().reset();
        // Connect returns 0 when it accepts the address; waiting for onConnect means every test
        // starts on an open connection.
        assertEquals(0, client.Connect("ws://127.0.0.1:" + server.getPort() + "/"));
        await("onConnect");
    }

    @After
    public void tearDown() throws Exception {
        // The client disconnects while the server is still up, and the session is reset
        // afterwards, so a reply that arrived during the test cannot carry its state into the next
        // one.
        client.DisConnect();
        AgentSession.getInstance().reset();
        server.stop();
        room.stop(500);
    }

    /** The next event starting with prefix; the events passed on the way stay in seen. */
    String await(String prefix) throws InterruptedException {
        // The 5-second limit applies to each poll, not to the whole wait, so a steady stream of
        // unrelated events can keep the loop going longer; a null poll ends it.
        for (String e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            seen.add(e);
            if (e.startsWith(prefix)) return e;
        }
        // The message lists every event seen so far in the test, not only those of this wait.
        throw new AssertionError("no " + prefix + " after " + seen);
    }

    static String id(String event) {
        // The first argument of a recorded event: "onCalling[X, 13800001111]" loses everything up
        // to the bracket, leaving "X, 13800001111]", and splitting on a comma or closing bracket
        // keeps "X". An event without a bracket has indexOf -1, so the whole string is split.
        return event.substring(event.indexOf('[') + 1).split("[,\\]]")[0];
    }

    String http(String path) throws Exception {
        // A GET to the call-center stub's HTTP port that returns only the first line of the body;
        // for /call, that line is the id of the new call.
        try (Scanner s = new Scanner(new URL("http://127.0.0.1:" + server.httpPort() + path).openStream())) {
            return s.nextLine();
        }
    }

    void login() throws InterruptedException {
        // The account is passed with surrounding spaces, and the first test's check that the
        // stored account is 1001 relies on them being trimmed.
        assertEquals(0, client.sendLogin(" 1001 ", "1001pwd", LoginType.A, null));
        // Because await consumes as it goes, the state change must arrive before onLoginSuccess;
        // if the order were reversed, onLoginSuccess would be skipped here and the next wait would
        // time out.
        await("onStateChanged[Agent_Waiting]");
        await("onLoginSuccess");
    }

    /** A call to a phone number, answered by the gateway; returns its id. */
    String phoneCall() throws InterruptedException {
        // The second argument is JSON user data for the call; 0 means the request was accepted
        // locally.
        assertEquals(0, client.sendCall(PHONE, "{\"orderId\":7}"));
        String id = id(await("onCalling"));
        // The prefix pins the third argument's JSON to begin with the direct transMode.
        await("onCallEstablished[" + id + ", {\"transMode\":\"direct\"");
        await("onCallEstablishedReal[" + id + "]");
        return id;
    }

    // Job 11: connect, login, force logout, logout, disconnect.
    @Test
    public void connectLoginForceLogoutLogoutDisconnect() throws Exception {
        login();
        assertEquals("1001", client.getLoginInfo().account);
        // A second agent logging in with the same seat makes the server push the first client out.
        QtbAgent other = new QtbAgent(server.getPort(), "1001");
        assertEquals("onForceLogout[0, 坐席已在其他设备登录]", await("onForceLogout"));
        // Once forced out, the client refuses commands with NoLogin before anything is sent.
        assertEquals(Constant.NoLogin, client.sendHold());
        login();
        // Logging back in pushes the second agent out in turn.
        other.next("onForceLogout");
        assertEquals(0, client.sendLogout());
        await("onLogoutSuccess");
        assertEquals(Constant.NoLogin, client.sendWait());
        client.DisConnect();
        await("onDisconnect");
        // After DisConnect the client answers NoConnect, which is checked ahead of the login
        // state.
        assertEquals(Constant.NoConnect, client.sendLogout());
    }

    // Job 12: calls to a phone, to another agent, to a keyword, from a phone; answer; drop; DTMF.
    @Test
    public void callsAnswerDropDtmf() throws Exception {
        login();
        String id = phoneCall();
        assertEquals(0, client.sendDTMF("5"));
        assertEquals(0, client.sendDropCall(id));
        // A call dropped by this side is released as local, with its own seat as the third
        // argument.
        await("onCallReleased[" + id + ", local, 1001]");

        QtbAgent b = new QtbAgent(server.getPort(), "1002");
        client.sendCallOther("1002", false);
        id = id(await("onCalling"));
        // next returns the second agent's event as JSON, so its fields can be read directly.
        JsonObject ring = b.next("onRing");
        assertEquals("1001", ring.get("caller").getAsString());
        b.send("answerCall", "callID", id);
        await("onCallEstablished[" + id);
        b.send("dropCall", "callID", id);
        // When the other agent drops, the release names remote and that agent's seat.
        await("onCallReleased[" + id + ", remote, 1002]");

        client.sendCallKeyword("service", false);
        id = id(await("onCalling"));
        // The keyword call must ring the second agent with the same call id this client saw in
        // onCalling.
        assertEquals(id, b.next("onRing").get("callID").getAsString());
        b.send("dropCall", "callID", id);
        await("onCallReleased[" + id);

        // An inbound phone call to seat 1001, placed through HTTP; the response line is its id.
        id = http("/call?from=13900002222&to=1001");
        assertEquals("onCallIn[" + id + ", 13900002222, Voice]", await("onCallIn"));
        assertEquals("13900002222", client.getCallInfoById(id).caller);
        client.sendAnswerCall(id);
        await("onCallEstablishedReal[" + id + "]");
        http("/hangup?call=" + id);
        await("onCallReleased[" + id + ", remote, 13900002222]");
        // Checks every event of the test, including those skipped on the way by await.
        assertFalse(seen.toString(), seen.toString().contains("onCallError"));
    }

    // Job 12, video: with the RTC media configured, an answered video call joins its room; the drop leaves it.
    @Test
    public void videoCallJoinsRoom() throws Exception {
        login();
        QtbAgent b = new QtbAgent(server.getPort(), "1002");
        // The RTC media must be configured before the call for the answered video call to join a
        // room.
        client.configMediaDalmedexRtc();
        // RTC engine events go into the same queue with an "rtc " prefix, so await can wait for
        // them between client events.
        DalmedexRtcEngine.getInstance().setRtcEngineEventHandler((event, params) -> events.add("rtc " + event));
        client.sendCallOther("1002", true);
        String id = id(await("onCalling"));
        b.send("answerCall", "callID", b.next("onRing").get("callID").getAsString());
        // The established event's JSON must name a room whose id equals the call id.
        assertTrue(await("onCallEstablished[" + id).contains("\"roomId\":\"" + id + "\""));
        await("rtc onSelfJoin");
        client.sendDropCall(id);
        await("rtc onSelfLeft");
    }

    // Job 13: hold, unhold, transfer to an agent, conference with an agent.
    @Test
    public void holdUnholdTransferConference() throws Exception {
        login();
        QtbAgent b = new QtbAgent(server.getPort(), "1002");
        String id = phoneCall();
        client.sendHold();
        await("onStateChanged[Agent_Holding]");
        client.sendUnHold();
        await("onStateChanged[Agent_Talking]");
        client.sendHold();
        await("onStateChanged[Agent_Holding]");
        client.sendCallOther("1002", false);
        // Calling out while holding moves the agent to dialling-under-hold instead of dialling.
        await("onStateChanged[Agent_DialUnderHold]");
        String consult = id(await("onCalling"));
        b.send("answerCall", "callID", b.next("onRing").get("callID").getAsString());
        await("onStateChanged[Agent_TalkUnderHold]");
        // The transfer hands the held phone call to the consulted agent; both local calls are
        // released before onTransferSuccess.
        assertEquals(0, client.sendTransferCall());
        await("onCallReleased[" + id);
        await("onCallReleased[" + consult);
        await("onTransferSuccess");
        JsonObject taken = b.next("onTransferCall");
        // The second agent receives the transfer with the phone number as its other side.
        assertEquals(PHONE, taken.get("otherSide").getAsString());
        b.send("dropCall", "callID", consult);

        id = phoneCall();
        client.sendHold();
        client.sendCallOther("1002", false);
        consult = id(await("onCalling"));
        b.send("answerCall", "callID", b.next("onRing").get("callID").getAsString());
        await("onStateChanged[Agent_TalkUnderHold]");
        // The conference is started with the consult call's id, while the phone call is still
        // held.
        assertEquals(0, client.startConference(consult));
        await("onStartConferenceSuccess");
        // The state is read straight from the agent session, not from an event.
        assertEquals(StateType.Agent_ConferencePreside, AgentSession.getInstance().state);
        assertEquals(PHONE, b.next("onJoinConference").get("newOtherSide").getAsString());
        // Hanging up the consult call over HTTP makes it leave the conference, and the client
        // reports it by the consult id.
        http("/hangup?call=" + consult);
        await("onOtherLeaveConference[" + consult + "]");
    }

    // Job 13 with job 20: after a consult that the other agent drops, the unheld call's media runs again.
    @Test
    public void mediaRunsAgainAfterConsult() throws Exception {
        File log = File.createTempFile("xnrtc", ".log");
        // From here on, the media engine writes its state lines to the temporary file, which the
        // checks below read as text.
        CallWraperBase.InitLog(log.getPath());
        login();
        QtbAgent b = new QtbAgent(server.getPort(), "1002");
        String id = phoneCall();
        client.sendHold();
        client.sendCallOther("1002", false);
        String consult = id(await("onCalling"));
        b.send("answerCall", "callID", b.next("onRing").get("callID").getAsString());
        await("onCallEstablished[" + consult);
        b.send("dropCall", "callID", consult);
        await("onCallReleased[" + consult);
        String engine = new String(Files.readAllBytes(log.toPath()));
        // Once the consult is released, the log must already name a remote address ending in
        // 20004, and its last line must show sending and receiving both off.
        assertTrue(engine, engine.contains("remote 127.0.0.1:20004") && engine.endsWith("sending=0 receiving=0\n"));
        client.sendUnHold();
        await("onStateChanged[Agent_Talking]");
        engine = new String(Files.readAllBytes(log.toPath()));
        // Cuts the text at the last remote line, so only the latest media setup is checked.
        engine = engine.substring(engine.lastIndexOf("remote 127.0.0.1:"));
        assertTrue(engine, engine.startsWith("remote 127.0.0.1:20002") && engine.endsWith("sending=1 receiving=1\n"));
        client.sendDropCall(id);
        await("onCallReleased[" + id);
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("sending=0 receiving=0\n"));
    }

    // Job 14: park, process, wait, and sync of a ringing call.
    @Test
    public void parkProcessWaitSync() throws Exception {
        // Set before login so the proxy calls sendSync from inside onLoginSuccess.
        syncOnLogin = true;
        login();
        // "sync 0" means the sendSync made during the login callback returned 0.
        assertEquals("sync 0", await("sync"));
        client.sendParking();
        await("onStateChanged[Agent_Parking]");
        client.sendProcess();
        await("onStateChanged[Agent_ForeProcess]");
        client.sendWait();
        await("onStateChanged[Agent_Waiting]");
        String id = http("/call?from=13900002222&to=1001");
        await("onCallIn[" + id);
        // Dropping the local record of the ringing call makes the next sync rebuild it: the state
        // returns to ringing and onCallIn is delivered again.
        AgentSession.getInstance().forgetCall(id);
        client.sendSync();
        await("onStateChanged[Agent_Ringing]");
        await("onCallIn[" + id + ", 13900002222, Voice]");
        assertEquals(id, client.getCallInfoById(id).callID);
    }

    // Job 15: question sessions with an agent and by keyword, their info and cancel on either side.
    @Test
    public void questions() throws Exception {
        login();
        QtbAgent b = new QtbAgent(server.getPort(), "1002");
        client.sendQuestionWithAgent("1002");
        JsonObject ring = b.next("onRing");
        // A question session rings the other agent as a Text call.
        assertEquals("Text", ring.get("callType").getAsString());
        String id = ring.get("callID").getAsString();
        await("onStateChanged[Agent_Dialing]");
        // The caller cancels before any answer and gets onQuestionCancel for the same id.
        assertEquals(0, client.sendQuestionCancel(id));
        await("onQuestionCancel[" + id + "]");
        assertEquals(id, b.next("onCallReleased").get("callID").getAsString());

        client.sendQuestionWithKeyWord("sales");
        id = b.next("onRing").get("callID").getAsString();
        // When the callee drops a keyword question, the caller sees it as a cancel.
        b.send("dropCall", "callID", id);
        await("onQuestionCancel[" + id + "]");
        assertEquals(id, b.next("onCallReleased").get("callID").getAsString());

        // The second agent starts a Text session to seat 1001, which puts this client in the
        // ringing state.
        b.send("makeCall", "calleeType", "1", "callee", "1001", "callType", "Text");
        id = id(await("onQuestionCalling"));
        assertEquals("1002", client.getQuestionById(id).caller);
        assertEquals(StateType.Agent_Ringing, AgentSession.getInstance().state);
        client.sendAnswerCall(id);
        // The third argument's JSON must begin with a notifyTimeout of 60, while the session's
        // description reports a sessionTimeout of 120.
        assertTrue(await("onQuestionBuild").startsWith("onQuestionBuild[" + id + ", Agent, {\"notifyTimeout\":60"));
        assertEquals(120, client.getQuestionDescInfo(id).sessionTimeout);
        assertEquals(0, client.sendQuestionCancel(id));
        await("onStateChanged[Agent_Waiting]");
        await("onQuestionCancel[" + id + "]");
        JsonObject released = b.next("onCallReleased");
        assertEquals(id, released.get("callID").getAsString());
        // The other side's release carries this agent's new state as the enum's numeric value.
        assertEquals(StateType.Agent_Waiting.getValue(), released.get("state").getAsInt());
    }

    // Job 16: ICE servers from the login settings; the upload-log tag.
    @Test
    public void iceServersAndUploadLog() throws Exception {
        login();
        // The ICE servers come from the settings returned at login, as a JSON array string.
        assertEquals("[{\"urls\":\"stun:127.0.0.1:3478\"}]", client.getIceServers());
        client.setUploadTag(true);
        http("/upload?seat=1001&url=http://127.0.0.1/log");
        String upload = await("onUploadLog");
        // With the tag on, the request is delivered with a null first argument and the app's files
        // directory plus /log as the path.
        assertTrue(upload, upload.startsWith("onUploadLog[null, " + RuntimeEnvironment.getApplication().getFilesDir() + "/log, "));
        assertTrue(upload, upload.contains("\"url\":\"http://127.0.0.1/log\""));
        client.setUploadTag(false);
        http("/upload?seat=1001&url=http://127.0.0.1/log");
        // The parking state change is waited for after the second upload request; the count of
        // exactly one onUploadLog in seen shows that the second request, made with the tag off,
        // raised no event.
        client.sendParking();
        await("onStateChanged[Agent_Parking]");
        assertEquals(1, seen.stream().filter(e -> e.startsWith("onUploadLog")).count());
    }

    // Rules: login errors, the checks before sending, and the server's refusals.
    @Test
    public void stateChecksAndErrorCodes() throws Exception {
        // A second Connect while already connected is refused.
        assertEquals(Constant.DuplicateConnection, client.Connect("ws://127.0.0.1:" + server.getPort() + "/"));
        // A space in the path makes the address invalid.
        assertEquals(Constant.BadAddress, client.Connect("ws://127.0.0.1:" + server.getPort() + "/call center"));
        assertEquals(Constant.NoLogin, client.sendCall(PHONE, null));
        // A null account is rejected with -1 before any request is sent.
        assertEquals(-1, client.sendLogin(null, "x", LoginType.A, null));
        client.sendLogin("1001", "wrong", LoginType.A, null);
        assertEquals("onLoginError[401, 坐席账号或密码错误]", await("onLoginError"));
        login();
        // Dropping an unknown call id still returns 0, since the request itself is sent.
        assertEquals(0, client.sendDropCall("C9"));
        // Without a consult call, both transfer and conference return -1.
        assertEquals(-1, client.sendTransferCall());
        assertEquals(-1, client.startConference("C9"));
        client.sendCallOther("1003", false);
        assertEquals("onCallError[404, 被叫不在线或忙]", await("onCallError"));
        // Logging in again while already logged in succeeds and reports the waiting state once
        // more.
        client.sendLogin("1001", "1001pwd", LoginType.A, null);
        await("onLoginSuccess");
        assertEquals("onStateChanged[Agent_Waiting]", await("onStateChanged"));
        assertFalse(seen.toString(), seen.contains("onCalling"));
    }
}
