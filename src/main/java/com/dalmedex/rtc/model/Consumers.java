/*
 * Keeps the consumers in a concurrent map from consumer id to a wrapper that adds pause flags,
 * current layers and a score to each consumer. addConsumer creates a wrapper. The pause, layer and
 * score setters find that wrapper by id and overwrite one part of it, so each setter expects the
 * id to have been added and not yet removed.
 */
package com.dalmedex.rtc.model;

import org.json.JSONArray;
import org.mediasoup.droid.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The consumers of the other peers' media by id. Concurrent, because renderer views look consumers
 * up from the UI thread while the room updates them.
 */
public class Consumers {
    /**
     * Per-consumer state: the consumer, a codec-support flag fixed at creation, one pause flag for
     * each side, the current spatial and temporal layers, and the last score.
     */
    public static class ConsumerWrapper {
        private final Consumer mConsumer;
        private final boolean mSupportedCodecPayload;
        private boolean mLocallyPaused;
        private boolean mRemotelyPaused;
        /**
         * Both layers stay -1 until setConsumerCurrentLayers first runs for this consumer.
         */
        private int mSpatialLayer = -1;
        private int mTemporalLayer = -1;
        private JSONArray mScore;

        /**
         * Package-private, so only Consumers builds wrappers. supportedCodecPayload cannot change
         * for the life of the wrapper.
         */
        ConsumerWrapper(Consumer consumer, boolean supportedCodecPayload) {
            mConsumer = consumer;
            mSupportedCodecPayload = supportedCodecPayload;
        }

        public Consumer getConsumer() {
            return mConsumer;
        }
    }

    private final Map<String, ConsumerWrapper> mConsumers = new ConcurrentHashMap<>();

    public void addConsumer(String consumerId, Consumer consumer, boolean supportedCodecPayload) {
        // put replaces any wrapper already stored under this id, which resets its pause flags,
        // layers and score.
        mConsumers.put(consumerId, new ConsumerWrapper(consumer, supportedCodecPayload));
    }

    public ConsumerWrapper removeConsumer(String consumerId) {
        return mConsumers.remove(consumerId);
    }

    public ConsumerWrapper getConsumer(String consumerId) {
        return mConsumers.get(consumerId);
    }

    /**
     * originator is "local" (paused here) or "remote" (paused by its producer).
     */
    public void setConsumerPaused(String consumerId, String originator) {
        setPaused(consumerId, originator, true);
    }

    public void setConsumerResumed(String consumerId, String originator) {
        setPaused(consumerId, originator, false);
    }

    private void setPaused(String consumerId, String originator, boolean paused) {
        // For an unknown or removed id, get returns null and the field write below throws
        // NullPointerException.
        ConsumerWrapper wrapper = mConsumers.get(consumerId);
        // The literal is the receiver, so a null originator does not throw. Like any value other
        // than "local", null sets the remote flag.
        if ("local".equals(originator)) {
            wrapper.mLocallyPaused = paused;
        } else {
            wrapper.mRemotelyPaused = paused;
        }
    }

    public void setConsumerCurrentLayers(String consumerId, int spatialLayer, int temporalLayer) {
        ConsumerWrapper wrapper = mConsumers.get(consumerId);
        wrapper.mSpatialLayer = spatialLayer;
        wrapper.mTemporalLayer = temporalLayer;
    }

    public void setConsumerScore(String consumerId, JSONArray score) {
        mConsumers.get(consumerId).mScore = score;
    }

    public void clear() {
        mConsumers.clear();
    }
}
