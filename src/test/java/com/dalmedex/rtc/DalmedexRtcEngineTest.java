/*
 * Exercises the RTC engine singleton against a stub room server on a fresh port, with Robolectric
 * shadow cameras standing in for a back camera with id 0 and a front camera with id 1. The
 * engine's events and those of a second participant, a Room built directly, are turned into "event
 * uid type" strings by recorder and gathered in two lists. Any mediaId an event carries is stored
 * under that same key, so video views can later be bound to a chosen track. Tests poll the lists
 * with await for up to five seconds, then check pause, recording and camera state on the server
 * and on the shadows.
 */
package com.dalmedex.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;

import com.dalmedex.rtc.View.DalmedexVideoView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.room.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class DalmedexRtcEngineTest {
    /**
     * The engine is a singleton that lives across tests, so tearDown must leave its room.
     */
    private final DalmedexRtcEngine engine = DalmedexRtcEngine.getInstance();
    /**
     * Appended from engine callback threads while the test thread polls it; the copy-on-write list
     * lets containsAll run without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> peerEvents = new CopyOnWriteArrayList<>();
    /** "event uid type" -> mediaId */
    private final Map<String, String> mediaIds = new ConcurrentHashMap<>();
    private Application app;
    private RoomServer server;
    /**
     * Stays null in tests that never add a second participant, which is why tearDown checks it.
     */
    private Room peer;

    @Before
    public void setUp() throws Exception {
        // Cameras are registered before the engine is set up, and switchCamera's check relies on
        // these ids.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        server = new RoomServer(freePort());
        server.startAndWait();
        app = RuntimeEnvironment.getApplication();
        DalmedexRtcEngine.Initialize(app);
        // The engine is pointed at the stub and given the recorder that fills events.
        engine.setup("127.0.0.1:" + server.getPort(), recorder(events), null);
    }

    @After
    public void tearDown() throws Exception {
        // Called even when the test has already left or never joined.
        engine.leaveRoom();
        if (peer != null) {
            peer.close();
        }
        server.stop(1000);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static int freePort() throws Exception {
        // ServerSocket(0) lets the system pick a port; the socket closes on return, so the room
        // server can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private IRtcEngineEventHandler recorder(List<String> log) {
        return (event, params) -> {
            // With uid p2 and type video, onUserMediaOpen becomes "onUserMediaOpen p2 video"; a
            // missing uid prints as null, as in "onSelfMediaOpen null audio"; null params leave
            // the bare event name.
            String key = params == null ? event : event + " " + params.get("uid") + " " + params.get("type");
            if (params != null && params.get("mediaId") != null) {
                // A later event with the same key replaces the stored id.
                mediaIds.put(key, (String) params.get("mediaId"));
            }
            log.add(key);
        };
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms and fails with "timed out" once 5000 ms have passed
        // without it holding.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static void await(List<String> log, String... expected) throws InterruptedException {
        // containsAll ignores order and count, so one earlier occurrence satisfies the wait.
        await(() -> log.containsAll(Arrays.asList(expected)));
    }

    /** The engine joins r1 and has produced; then the second peer joins with mic and camera. */
    private void joinBoth() throws InterruptedException {
        engine.joinRoom("r1", "me");
        // The engine must have opened both of its own tracks before the peer joins, so the peer
        // sees them on arrival.
        await(events, "onSelfJoin", "onSelfMediaOpen null audio", "onSelfMediaOpen null video");
        peer = new Room(recorder(peerEvents));
        peer.Join("r1", "p2", null);
        // The peer must see the engine and both of its tracks, and must also have opened its own
        // video.
        await(peerEvents, "onSelfJoin", "onUserJoined me null", "onUserMediaOpen me audio", "onUserMediaOpen me video",
                "onSelfMediaOpen null video");
        await(events, "onUserJoined p2 null", "onUserMediaOpen p2 audio", "onUserMediaOpen p2 video");
    }

    @Test
    public void joinAndLeaveRaiseRoomEvents() throws Exception {
        joinBoth();
        // Closing the peer makes the engine see its tracks close and then the user leave.
        peer.close();
        await(peerEvents, "onSelfLeft");
        await(events, "onUserMediaClose p2 audio", "onUserMediaClose p2 video", "onUserLeft p2 null");

        // joining another room leaves this one: a peer still in it sees the engine go
        peerEvents.clear();
        peer = new Room(recorder(peerEvents));
        peer.Join("r1", "p2", null);
        await(peerEvents, "onUserJoined me null");
        // Joining r2 while still in r1 leaves r1 first, which the peer sees as the engine leaving.
        engine.joinRoom("r2", "me");
        await(peerEvents, "onUserLeft me null");
        engine.leaveRoom();
        // Two onSelfLeft events are expected: one from leaving r1 on the switch and one from
        // leaving r2 here.
        await(() -> Collections.frequency(events, "onSelfLeft") == 2);
    }

    @Test
    public void mediaControlsRecordAndEnd() throws Exception {
        joinBoth();
        engine.disableAudio();
        engine.disableVideo();
        // Disabling pauses the engine's producers on the server; enabling resumes them.
        await(() -> server.isPaused("r1", "me", "audio") && server.isPaused("r1", "me", "video"));
        engine.enableAudio();
        engine.enableVideo();
        await(() -> !server.isPaused("r1", "me", "audio") && !server.isPaused("r1", "me", "video"));

        // Both peers opened the front camera (1); the engine's switch opens the back one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        engine.switchCamera();
        await(() -> ShadowCamera.getLastOpenedCameraId() == 0);

        engine.startRecord();
        await(() -> server.isRecording("r1"));
        engine.stopRecord();
        await(() -> !server.isRecording("r1"));

        // end closes the room for both participants, not only for the engine.
        engine.end();
        await(events, "onSelfLeft");
        await(peerEvents, "onSelfLeft");
    }

    @Test
    public void rendererViewsBindLocalAndRemoteVideo() throws Exception {
        joinBoth();
        DalmedexVideoView local = engine.CreateRendererView(app);
        DalmedexVideoView remote = engine.CreateRendererView(app);
        assertTrue(local.bindLocal());
        // A second bindLocal on a view already bound to the camera returns false, and after unbind
        // it returns true again.
        assertFalse("bound to the camera track", local.bindLocal());
        // The media id comes from the peer's video-open event recorded under that key.
        assertTrue(remote.bindRemote(mediaIds.get("onUserMediaOpen p2 video")));
        assertFalse("bound to p2's video", remote.bindRemote(mediaIds.get("onUserMediaOpen p2 video")));
        local.unbind();
        assertTrue(local.bindLocal());
        // The peer can bind the engine's video by the media id it received.
        assertNotNull(peer.setupRemoteVideo(mediaIds.get("onUserMediaOpen me video"), remote));
    }

    /** Relay with the login settings' ICE servers; capabilities without a video producer send no camera. */
    @Test
    public void optionWithoutVideoProducerSendsMicOnly() throws Exception {
        // A TURN server with credentials, given in the same JSON form as the login settings.
        List<IceServer> iceServers = new Gson().fromJson("[{\"urls\":\"turn:127.0.0.1:3478\",\"username\":\"u\",\"credential\":\"p\"}]",
                new TypeToken<List<IceServer>>() {}.getType());
        engine.setRtcIceServers(iceServers);
        Map<String, List<String>> capabilities = new HashMap<>();
        capabilities.put("audio", Arrays.asList("producer", "consumer"));
        // Video may only be consumed, so the engine opens no camera track of its own.
        capabilities.put("video", Collections.singletonList("consumer"));
        engine.joinRoom("r1", "me", new DalmedexRoomOption(true, capabilities));
        await(events, "onSelfJoin", "onSelfMediaOpen null audio");
        peer = new Room(recorder(peerEvents));
        peer.Join("r1", "p2", null);
        await(events, "onUserMediaOpen p2 audio", "onUserMediaOpen p2 video");
        await(peerEvents, "onUserMediaOpen me audio");
        assertFalse(events.contains("onSelfMediaOpen null video"));
        assertFalse(peerEvents.contains("onUserMediaOpen me video"));
        DalmedexVideoView local = engine.CreateRendererView(app);
        assertTrue(local.bindLocal());
        // Unlike a view bound to the camera, bindLocal keeps returning true here, since nothing is
        // bound.
        assertTrue("nothing was bound", local.bindLocal());
    }

    /** Without a room the controls do nothing; a room server that can't be reached closes the room. */
    @Test
    public void controlsWithoutRoomAndUnreachableServer() throws Exception {
        // Every control is called without a room, and none of them may throw.
        engine.leaveRoom();
        engine.switchCamera();
        engine.disableVideo();
        engine.startRecord();
        engine.end();
        // A freshly freed port has no server listening, so the join fails and the room closes with
        // onSelfLeft and no onSelfJoin.
        engine.setup("127.0.0.1:" + freePort(), recorder(events), null);
        engine.joinRoom("r1", "me");
        await(events, "onSelfLeft");
        assertFalse(events.contains("onSelfJoin"));
    }
}
