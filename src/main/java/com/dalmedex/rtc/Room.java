/*
 * Connects one client to a media room server. Join opens a websocket, and once it is open joinImpl
 * loads the router's RTP capabilities into a mediasoup Device, creates a send and a receive
 * transport, joins, and produces the microphone and possibly the camera. Each request stores a
 * future in mSent under a rising id and blocks the single work thread until the websocket listener
 * thread completes it. Notifications and every public action except the setup methods are posted
 * to that thread, so they run one at a time in arrival order. close runs once and then stops the
 * thread's looper.
 */
package com.dalmedex.rtc;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalmedex.rtc.Util.JsonUtils;
import com.dalmedex.rtc.Util.PeerConnectionUtils;
import com.dalmedex.rtc.Util.UrlFactory;
import com.dalmedex.rtc.model.Consumers;
import com.dalmedex.rtc.model.DeviceInfo;
import com.dalmedex.rtc.model.RoomStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mediasoup.droid.Consumer;
import org.mediasoup.droid.Device;
import org.mediasoup.droid.Producer;
import org.mediasoup.droid.RecvTransport;
import org.mediasoup.droid.SendTransport;
import org.mediasoup.droid.Transport;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * One session in a room of the room server: JSON requests (answered by responses with the same id)
 * and notifications over a websocket. All work runs in order on the room's own thread, so events
 * reach the handler on that thread.
 */
public class Room {
    /**
     * Upper bound on the wait for one response; with one work thread, a silent server holds up
     * every queued task for up to this long per request.
     */
    private static final int REQUEST_TIMEOUT_S = 10;

    private final IRtcEngineEventHandler mEventHandler;
    private final RoomStore mStore = new RoomStore();
    private final Handler mWorkHandler;
    /**
     * Pending requests by id; an entry lives only while request waits, so a response that arrives
     * after a timeout finds nothing and is dropped.
     */
    private final Map<Integer, CompletableFuture<JSONObject>> mSent = new ConcurrentHashMap<>();
    /**
     * Only touched on the work thread, so the pre-increment in request needs no locking; the first
     * id is 1.
     */
    private int mLastRequestId;
    private WebSocket mWebSocket;
    private SendTransport mSendTransport;
    private RecvTransport mRecvTransport;
    private CameraVideoCapturer mCapturer;
    private Producer mMicProducer;
    /**
     * Volatile because setupLocalVideo reads it on the caller's thread while joinImpl writes it on
     * the work thread.
     */
    private volatile Producer mCamProducer;
    /**
     * Lets close run only once, though onClosing, onFailure, a failed join and the app can all
     * call it.
     */
    private boolean mClosed;

    public Room(IRtcEngineEventHandler eventHandler) {
        mEventHandler = eventHandler;
        // Dedicated looper: posted tasks run here one after another, and blocking requests wait
        // here rather than on the caller's or the websocket's thread.
        HandlerThread thread = new HandlerThread("Room");
        thread.start();
        mWorkHandler = new Handler(thread.getLooper());
    }

    public void Join(String roomId, String peerId, DalmedexRoomOption option) {
        // Without ICE servers both transports get a null configuration.
        Join(roomId, peerId, option, null);
    }

    /**
     * The camera is produced unless the option's "video" capabilities lack "producer".
     */
    public void Join(String roomId, String peerId, DalmedexRoomOption option, List<IceServer> iceServers) {
        String url = UrlFactory.getProtooUrl(roomId, peerId);
        // With no option the camera is allowed; with one, its "video" list must exist and hold
        // "producer", so ["consumer"] gives false and only the microphone is produced.
        List<String> video = option == null ? null : option.getCapabilities().get("video");
        boolean canSendCam = option == null || (video != null && video.contains("producer"));
        // joinImpl is posted only from onOpen, so no request is sent before the socket is open.
        post("join", () -> {
            mStore.setRoomUrl(roomId, url, mEventHandler);
            mStore.setMe(peerId, "", DeviceInfo.androidDevice());
            mStore.setRoomState(RoomStore.ConnectionState.CONNECTING);
            mWebSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    post("join", () -> joinImpl(canSendCam, iceServers));
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    // Runs on the listener thread, not the work thread, which is what lets a
                    // response complete the future a blocked task is waiting on; handled on the
                    // work thread it would only be seen after the wait timed out.
                    handleMessage(text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // A server close and a socket failure both end the session through close.
                    close();
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    close();
                }
            });
        });
    }

    private void joinImpl(boolean canSendCam, List<IceServer> iceServers) {
        try {
            Device device = new Device();
            // The Device needs the router's capabilities before it can create any transport.
            device.load(request("getRouterRtpCapabilities", new JSONObject()).toString());
            // Stays null when no ICE servers were given; otherwise both transports share this
            // configuration.
            PeerConnection.RTCConfiguration rtcConfig = null;
            if (iceServers != null) {
                List<PeerConnection.IceServer> servers = new ArrayList<>();
                for (IceServer server : iceServers) {
                    servers.add(new PeerConnection.IceServer(server.urls, server.username, server.credential));
                }
                rtcConfig = new PeerConnection.RTCConfiguration(servers);
            }
            // Send transport: producing true, consuming false; the reply's id, ICE and DTLS
            // parameters go straight into createSendTransport.
            JSONObject info = createTransport(true);
            mSendTransport = device.createSendTransport(new SendTransport.Listener() {
                @Override
                public void onConnect(Transport transport, String dtlsParameters) {
                    connectTransport(transport, dtlsParameters);
                }

                @Override
                public String onProduce(Transport transport, String kind, String rtpParameters) {
                    JSONObject data = new JSONObject();
                    JsonUtils.jsonPut(data, "transportId", transport.getId());
                    JsonUtils.jsonPut(data, "kind", kind);
                    JsonUtils.jsonPut(data, "rtpParameters", JsonUtils.toJsonObject(rtpParameters));
                    // The server's producer id is handed back to mediasoup as the new producer's
                    // id.
                    return request("produce", data).optString("id");
                }
            }, info.optString("id"), info.optString("iceParameters"), info.optString("iceCandidates"),
                    info.optString("dtlsParameters"), rtcConfig);
            info = createTransport(false);
            // The receive transport reuses connectTransport as its connect callback.
            mRecvTransport = device.createRecvTransport(this::connectTransport, info.optString("id"),
                    info.optString("iceParameters"), info.optString("iceCandidates"), info.optString("dtlsParameters"), rtcConfig);

            JSONObject data = new JSONObject();
            JsonUtils.jsonPut(data, "device", DeviceInfo.androidDevice().toJSONObject());
            JsonUtils.jsonPut(data, "rtpCapabilities", JsonUtils.toJsonObject(device.getRtpCapabilities()));
            // Announces this device and its RTP capabilities; the reply lists the peers already in
            // the room, each added to the store below.
            JSONArray peers = request("join", data).optJSONArray("peers");
            mStore.setMediaCapabilities(true, canSendCam);
            mStore.setRoomState(RoomStore.ConnectionState.CONNECTED);
            for (int i = 0; i < peers.length(); i++) {
                JSONObject peer = peers.optJSONObject(i);
                mStore.addPeer(peer.optString("id"), peer);
            }

            // The microphone is produced regardless of canSendCam.
            mMicProducer = produce(PeerConnectionUtils.createAudioTrack("mic"));
            if (canSendCam) {
                mCapturer = PeerConnectionUtils.createCamCapturer();
                // Without a camera mCamProducer stays null, so setupLocalVideo returns null and
                // pausing or resuming video does nothing.
                if (mCapturer != null) {
                    mCamProducer = produce(PeerConnectionUtils.createVideoTrack(mCapturer, "cam"));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure here, including a timed-out request, becomes a notice and ends
            // the session rather than leaving it half joined.
            mStore.addNotify("Could not join the room: ", e);
            close();
        }
    }

    /**
     * Each transport is one-way: true asks the server for a sending transport, false for a
     * receiving one.
     */
    private JSONObject createTransport(boolean producing) {
        JSONObject data = new JSONObject();
        JsonUtils.jsonPut(data, "producing", producing);
        JsonUtils.jsonPut(data, "consuming", !producing);
        return request("createWebRtcTransport", data);
    }

    /**
     * Shared by both transports as their connect callback, sending the local DTLS parameters for
     * that transport id.
     */
    private void connectTransport(Transport transport, String dtlsParameters) {
        JSONObject data = new JSONObject();
        JsonUtils.jsonPut(data, "transportId", transport.getId());
        JsonUtils.jsonPut(data, "dtlsParameters", JsonUtils.toJsonObject(dtlsParameters));
        request("connectWebRtcTransport", data);
    }

    private Producer produce(MediaStreamTrack track) {
        Producer producer = mSendTransport.produce(track);
        mStore.addProducer(producer);
        return producer;
    }

    /**
     * Sends a request and waits on the room's thread for its response's data; an error response or
     * no answer in time throws.
     */
    private JSONObject request(String method, JSONObject data) {
        // The future is registered in mSent before the message is sent, so even an immediate
        // response finds it.
        int id = ++mLastRequestId;
        CompletableFuture<JSONObject> response = new CompletableFuture<>();
        mSent.put(id, response);
        JSONObject request = new JSONObject();
        JsonUtils.jsonPut(request, "request", true);
        JsonUtils.jsonPut(request, "id", id);
        JsonUtils.jsonPut(request, "method", method);
        JsonUtils.jsonPut(request, "data", data);
        mWebSocket.send(request.toString());
        try {
            // A timeout, an interrupt or an error response completed exceptionally all end up as
            // one IllegalStateException prefixed with the method, e.g. "produce: ...".
            return response.get(REQUEST_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(method + ": " + e.getMessage(), e);
        } finally {
            // Removal in finally keeps failed and timed-out requests from piling up in mSent.
            mSent.remove(id);
        }
    }

    private void handleMessage(String text) {
        JSONObject message = JsonUtils.toJsonObject(text);
        // Responses complete a waiting future right here; every other message is treated as a
        // notification.
        if (message.optBoolean("response")) {
            CompletableFuture<JSONObject> response = mSent.get(message.optInt("id"));
            // No future for this id means nobody is waiting any more, so the response is ignored.
            if (response == null) {
                return;
            }
            if (message.optBoolean("ok")) {
                response.complete(message.optJSONObject("data"));
            } else {
                response.completeExceptionally(new IllegalStateException(message.optString("errorReason")));
            }
        } else {
            String method = message.optString("method");
            JSONObject data = message.optJSONObject("data");
            // Posted so notifications are handled in order with the other tasks and a failing one
            // only becomes a notice.
            post(method, () -> handleNotification(method, data));
        }
    }

    private void handleNotification(String method, JSONObject data) {
        // Methods not listed are ignored.
        switch (method) {
            case "newPeer":
                mStore.addPeer(data.optString("id"), data);
                break;
            case "peerClosed":
                mStore.removePeer(data.optString("peerId"));
                break;
            case "newConsumer":
                Consumer consumer = mRecvTransport.consume(data.optString("id"), data.optString("producerId"),
                        data.optString("kind"), data.optString("rtpParameters"));
                // Stored under the sending peer and the consumer's id, which setupRemoteVideo
                // later looks up.
                mStore.addConsumer(data.optString("peerId"), consumer.getId(), consumer, true);
                break;
            case "consumerClosed":
                String consumerId = data.optString("consumerId");
                // The consumer itself is closed before the store drops it.
                mStore.getConsumers().getConsumer(consumerId).getConsumer().close();
                mStore.removeConsumer(data.optString("peerId"), consumerId);
                break;
            case "consumerPaused":
                // "remote" marks the pause as coming from the other side.
                mStore.setConsumerPaused(data.optString("consumerId"), "remote");
                break;
            case "consumerResumed":
                mStore.setConsumerResumed(data.optString("consumerId"), "remote");
                break;
        }
    }

    /**
     * Runs the task on the room's thread; a failure becomes the store's notice.
     */
    private void post(String action, Runnable task) {
        // Catching here keeps a failed task from propagating out of the looper; the action name
        // starts the notice.
        mWorkHandler.post(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                mStore.addNotify(action + " failed: ", e);
            }
        });
    }

    public void switchCamera() {
        post("switchCamera", () -> {
            // No capturer exists when the camera was not allowed or the device has none.
            if (mCapturer == null) {
                return;
            }
            mStore.setCamInProgress(true);
            // The switch finishes asynchronously; camInProgress stays true until one of the two
            // callbacks clears it.
            mCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    mStore.setCamInProgress(false);
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    mStore.addNotify("error", "Could not change cam: " + errorDescription);
                    mStore.setCamInProgress(false);
                }
            });
        });
    }

    public void disableVideo() {
        // First argument picks video (true) or audio, second pauses (true) or resumes.
        setPaused(true, true);
    }

    public void enableVideo() {
        setPaused(true, false);
    }

    public void disableAudio() {
        setPaused(false, true);
    }

    public void enableAudio() {
        setPaused(false, false);
    }

    /**
     * Pauses or resumes the camera or microphone producer on the server and here; nothing without
     * that producer.
     */
    private void setPaused(boolean video, boolean paused) {
        post(paused ? "pauseProducer" : "resumeProducer", () -> {
            // Read inside the task, so a pause posted before joinImpl produced anything finds null
            // and does nothing.
            Producer producer = video ? mCamProducer : mMicProducer;
            if (producer == null) {
                return;
            }
            JSONObject data = new JSONObject();
            JsonUtils.jsonPut(data, "producerId", producer.getId());
            // The server is told first; if the request throws, the store keeps its old state.
            request(paused ? "pauseProducer" : "resumeProducer", data);
            if (paused) {
                mStore.setProducerPaused(producer.getId());
            } else {
                mStore.setProducerResumed(producer.getId());
            }
            // Only the microphone also updates the muted flag.
            if (!video) {
                mStore.setAudioMutedState(paused);
            }
        });
    }

    public void startRecord() {
        // Recording requests send empty data and ignore the reply.
        post("startRecord", () -> request("startRecord", new JSONObject()));
    }

    public void stopRecord() {
        post("stopRecord", () -> request("stopRecord", new JSONObject()));
    }

    /**
     * Ends the room for every peer: the server closes their connections.
     */
    public void end() {
        post("end", () -> request("end", new JSONObject()));
    }

    /**
     * Leaves the room (also when the server closes the connection); later calls do nothing.
     */
    public void close() {
        post("close", () -> {
            if (mClosed) {
                return;
            }
            mClosed = true;
            // 1000 is the normal-closure code.
            mWebSocket.close(1000, null);
            if (mSendTransport != null) {
                mSendTransport.close();
            }
            if (mRecvTransport != null) {
                mRecvTransport.close();
            }
            if (mCapturer != null) {
                mCapturer.stopCapture();
            }
            mStore.setRoomState(RoomStore.ConnectionState.CLOSED);
            // quitSafely lets tasks already due finish, then stops the thread; tasks posted later
            // never run, so nothing of this Room runs after close.
            mWorkHandler.getLooper().quitSafely();
        });
    }

    /**
     * Binds the view to the camera track; null (nothing bound) without a camera producer.
     */
    public VideoTrack setupLocalVideo(VideoSink view) {
        // Read once from the volatile field so the null check and the use see the same producer.
        Producer producer = mCamProducer;
        if (producer == null) {
            return null;
        }
        // mCamProducer is only ever made from createVideoTrack, so its track is a VideoTrack.
        VideoTrack track = (VideoTrack) producer.getTrack();
        track.addSink(view);
        return track;
    }

    /**
     * Binds the view to the track of the consumer with id publishSid (an event's "mediaId"); null
     * when there is none.
     */
    public VideoTrack setupRemoteVideo(String publishSid, VideoSink view) {
        // Runs on the caller's thread; the consumer appears here only after a newConsumer
        // notification was handled on the work thread, and publishSid must name a video consumer
        // for the cast below.
        Consumers.ConsumerWrapper wrapper = mStore.getConsumers().getConsumer(publishSid);
        if (wrapper == null) {
            return null;
        }
        VideoTrack track = (VideoTrack) wrapper.getConsumer().getTrack();
        track.addSink(view);
        return track;
    }
}
