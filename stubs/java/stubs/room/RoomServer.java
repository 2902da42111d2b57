// Stand-in for the RTC room server (a small working replacement, no media): a websocket server on
// 127.0.0.1 speaking com.dalmedex.rtc.Room's JSON requests, responses and notifications. It keeps rooms
// and their peers, tells peers of joins and leaves, makes a consumer for every other peer of each new
// producer and closes them with it, answers record and end requests, and prints what it receives.
// Port: the constructor's argument; main takes args[0], else -Droom.port, else 4443.
package stubs.room;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class RoomServer extends WebSocketServer {
    /** The codecs this router offers. */
    private static final String ROUTER_RTP_CAPABILITIES = "{\"codecs\":["
            + "{\"kind\":\"audio\",\"mimeType\":\"audio/opus\",\"clockRate\":48000,\"channels\":2},"
            + "{\"kind\":\"video\",\"mimeType\":\"video/VP8\",\"clockRate\":90000}]}";

    private static class Peer {
        final String id;
        final String roomId;
        final WebSocket conn;
        final Set<String> transports = new HashSet<>();
        final Map<String, Producer> producers = new LinkedHashMap<>();
        JsonElement device;
        boolean joined;

        Peer(String id, String roomId, WebSocket conn) {
            this.id = id;
            this.roomId = roomId;
            this.conn = conn;
        }
    }

    private static class Producer {
        final String id = UUID.randomUUID().toString();
        final String kind;
        final JsonElement rtpParameters;
        /** consumer id -> the peer consuming */
        final Map<String, Peer> consumers = new LinkedHashMap<>();
        boolean paused;

        Producer(String kind, JsonElement rtpParameters) {
            this.kind = kind;
            this.rtpParameters = rtpParameters;
        }
    }

    private final Map<String, Map<String, Peer>> rooms = new HashMap<>();
    private final Set<String> recordingRooms = new HashSet<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public RoomServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws InterruptedException {
        new RoomServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("room.port", "4443"))).startAndWait();
    }

    /** Starts and returns once listening. */
    public void startAndWait() throws InterruptedException {
        start();
        started.await();
    }

    public synchronized boolean isRecording(String roomId) {
        return recordingRooms.contains(roomId);
    }

    /** Whether the peer's producer of this kind is paused. */
    public synchronized boolean isPaused(String roomId, String peerId, String kind) {
        for (Producer producer : rooms.get(roomId).get(peerId).producers.values()) {
            if (producer.kind.equals(kind)) {
                return producer.paused;
            }
        }
        throw new IllegalArgumentException("no " + kind + " producer of " + peerId);
    }

    @Override
    public void onStart() {
        System.out.println("RoomServer listening on " + getAddress());
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String descriptor = handshake.getResourceDescriptor();
        System.out.println("RoomServer <- open " + descriptor);
        Map<String, String> query = new HashMap<>();
        for (String pair : descriptor.substring(descriptor.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        Peer peer = new Peer(query.get("peerId"), query.get("roomId"), conn);
        conn.setAttachment(peer);
        rooms.computeIfAbsent(peer.roomId, k -> new LinkedHashMap<>()).put(peer.id, peer);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Peer peer = conn.getAttachment();
        System.out.println("RoomServer <- " + peer.roomId + "/" + peer.id + ": " + message);
        JsonObject request = JsonParser.parseString(message).getAsJsonObject();
        String method = request.get("method").getAsString();
        JsonObject response = json("response", true, "id", request.get("id"));
        try {
            response.add("data", handle(peer, method, request.getAsJsonObject("data")));
            response.addProperty("ok", true);
        } catch (RuntimeException e) {
            response.addProperty("ok", false);
            response.addProperty("errorReason", String.valueOf(e.getMessage()));
        }
        conn.send(response.toString());
        if ("end".equals(method)) {
            for (Peer other : new ArrayList<>(rooms.get(peer.roomId).values())) {
                other.conn.close(1000, "room ended");
            }
        }
    }

    private JsonObject handle(Peer peer, String method, JsonObject data) {
        Map<String, Peer> room = rooms.get(peer.roomId);
        switch (method) {
            case "getRouterRtpCapabilities":
                return JsonParser.parseString(ROUTER_RTP_CAPABILITIES).getAsJsonObject();
            case "createWebRtcTransport": {
                String id = UUID.randomUUID().toString();
                peer.transports.add(id);
                JsonArray candidates = new JsonArray();
                candidates.add(json("ip", "127.0.0.1", "port", getPort(), "protocol", "udp", "type", "host"));
                return json("id", id,
                        "iceParameters", json("usernameFragment", UUID.randomUUID().toString().substring(0, 8),
                                "password", UUID.randomUUID().toString()),
                        "iceCandidates", candidates,
                        "dtlsParameters", json("role", "auto"));
            }
            case "connectWebRtcTransport":
                if (!peer.transports.contains(data.get("transportId").getAsString())) {
                    throw new IllegalArgumentException("no transport " + data.get("transportId"));
                }
                return new JsonObject();
            case "join": {
                JsonArray peers = new JsonArray();
                for (Peer other : room.values()) {
                    if (other.joined) {
                        peers.add(json("id", other.id, "device", other.device));
                        notify(other, "newPeer", json("id", peer.id, "device", data.get("device")));
                    }
                }
                peer.device = data.get("device");
                peer.joined = true;
                for (Peer other : room.values()) {
                    for (Producer producer : other.producers.values()) {
                        consume(other, producer, peer);
                    }
                }
                return json("peers", peers);
            }
            case "produce": {
                if (!peer.joined) {
                    throw new IllegalStateException("not joined");
                }
                Producer producer = new Producer(data.get("kind").getAsString(), data.get("rtpParameters"));
                peer.producers.put(producer.id, producer);
                for (Peer other : room.values()) {
                    if (other != peer && other.joined) {
                        consume(peer, producer, other);
                    }
                }
                return json("id", producer.id);
            }
            case "pauseProducer":
            case "resumeProducer": {
                Producer producer = peer.producers.get(data.get("producerId").getAsString());
                if (producer == null) {
                    throw new IllegalArgumentException("no producer " + data.get("producerId"));
                }
                producer.paused = "pauseProducer".equals(method);
                for (Map.Entry<String, Peer> consumer : producer.consumers.entrySet()) {
                    notify(consumer.getValue(), producer.paused ? "consumerPaused" : "consumerResumed",
                            json("consumerId", consumer.getKey()));
                }
                return new JsonObject();
            }
            case "startRecord":
                recordingRooms.add(peer.roomId);
                return json("recording", true);
            case "stopRecord":
                recordingRooms.remove(peer.roomId);
                return json("recording", false);
            case "end":
                return new JsonObject();
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private void consume(Peer owner, Producer producer, Peer to) {
        String id = UUID.randomUUID().toString();
        producer.consumers.put(id, to);
        notify(to, "newConsumer", json("peerId", owner.id, "producerId", producer.id, "id", id,
                "kind", producer.kind, "rtpParameters", producer.rtpParameters));
    }

    /** A peer leaving closes the consumers of its producers and drops its own consumers. */
    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        System.out.println("RoomServer <- close " + peer.roomId + "/" + peer.id + " " + code + " " + reason);
        Map<String, Peer> room = rooms.get(peer.roomId);
        if (room == null || !room.remove(peer.id, peer)) {
            return;
        }
        for (Producer producer : peer.producers.values()) {
            for (Map.Entry<String, Peer> consumer : producer.consumers.entrySet()) {
                notify(consumer.getValue(), "consumerClosed", json("peerId", peer.id, "consumerId", consumer.getKey()));
            }
        }
        for (Peer other : room.values()) {
            for (Producer producer : other.producers.values()) {
                producer.consumers.values().removeIf(to -> to == peer);
            }
            if (peer.joined) {
                notify(other, "peerClosed", json("peerId", peer.id));
            }
        }
        if (room.isEmpty()) {
            rooms.remove(peer.roomId);
            recordingRooms.remove(peer.roomId);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("RoomServer error: " + ex);
    }

    private static void notify(Peer to, String method, JsonObject data) {
        if (to.conn.isOpen()) {
            to.conn.send(json("notification", true, "method", method, "data", data).toString());
        }
    }

    private static JsonObject json(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.add((String) pairs[i], value == null || value instanceof JsonElement ? (JsonElement) value
                    : value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                    : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
        }
        return json;
    }
}
