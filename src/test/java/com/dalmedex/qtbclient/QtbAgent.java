/*
 * A test-side WebSocket agent that connects to a local server and logs in with a password made
 * from its account, keeping the returned token. Every later send carries that account and token.
 * onMessage parses each incoming frame into JSON and queues it, and next drains the queue until
 * the wanted type arrives.
 */
package com.dalmedex.qtbclient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** A second agent speaking the protocol by hand (QtbClient is one per process). */
class QtbAgent extends WebSocketClient {
    /**
     * Filled by onMessage on the socket's thread and read by next on the test thread.
     */
    private final BlockingQueue<JsonObject> in = new LinkedBlockingQueue<>();
    private final String account;
    private String token;

    QtbAgent(int port, String account) throws Exception {
        super(URI.create("ws://127.0.0.1:" + port + "/?clientId=agent" + account));
        this.account = account;
        connectBlocking();
        // Sent while token is still null, so the login message carries no token value.
        send("login", "password", account + "pwd", "loginType", "A");
        token = next("onLogin").get("token").getAsString();
    }

    void send(String type, String... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("account", account);
        o.addProperty("token", token);
        // kv alternates keys and values: ("password", "7pwd") adds password=7pwd; an odd count
        // throws on the last key.
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        send(o.toString());
    }

    JsonObject next(String type) throws InterruptedException {
        // Messages of other types are dropped, not requeued, and the wait fails once a five-second
        // poll comes back empty.
        for (JsonObject o; (o = in.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (type.equals(o.get("type").getAsString())) return o;
        }
        throw new AssertionError(account + " got no " + type);
    }

    @Override
    public void onMessage(String message) {
        in.add(JsonParser.parseString(message).getAsJsonObject());
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
