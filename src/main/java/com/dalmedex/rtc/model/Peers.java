/*
 * Uses two HashMaps keyed by peer id: one holds the info object the server sent, the other that
 * peer's consumers by consumer id. removePeer and clear act on both maps together.
 */
package com.dalmedex.rtc.model;

import com.dalmedex.rtc.Util.JsonUtils;

import org.json.JSONObject;
import org.mediasoup.droid.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * The other peers by id: what the server told of each and the consumers of its media.
 */
public class Peers {
    private final Map<String, JSONObject> mPeersInfo = new HashMap<>();
    private final Map<String, Map<String, Consumer>> mPeersConsumers = new HashMap<>();

    public void addPeer(String peerId, JSONObject peerInfo) {
        mPeersInfo.put(peerId, peerInfo);
    }

    public void setPeerDisplayName(String peerId, String displayName) {
        JsonUtils.jsonPut(mPeersInfo.get(peerId), "displayName", displayName);
    }

    public void removePeer(String peerId) {
        mPeersInfo.remove(peerId);
        mPeersConsumers.remove(peerId);
    }

    public void addConsumer(String peerId, Consumer consumer) {
        // computeIfAbsent creates the peer's inner map for its first consumer, so this works even
        // before addPeer. A later consumer with the same id replaces the earlier one.
        mPeersConsumers.computeIfAbsent(peerId, k -> new HashMap<>()).put(consumer.getId(), consumer);
    }

    public void removeConsumer(String peerId, String consumerId) {
        Map<String, Consumer> consumers = mPeersConsumers.get(peerId);
        // A peer with no consumer map is skipped rather than throwing.
        if (consumers != null) {
            consumers.remove(consumerId);
        }
    }

    public void clear() {
        mPeersInfo.clear();
        mPeersConsumers.clear();
    }
}
