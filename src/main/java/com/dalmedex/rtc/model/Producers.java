/*
 * Maps producer id to a wrapper that holds the producer and its last score. addProducer keys each
 * wrapper by the producer's own id. The pause, resume and score methods look the wrapper up by id
 * and expect that id to be present.
 */
package com.dalmedex.rtc.model;

import org.json.JSONArray;
import org.mediasoup.droid.Producer;

import java.util.HashMap;
import java.util.Map;

/**
 * The local producers by id. Pausing and resuming here pauses and resumes the producer itself.
 */
public class Producers {
    /**
     * Pairs a producer with the last score reported for it.
     */
    public static class ProducersWrapper {
        private final Producer mProducer;
        private JSONArray mScore;

        ProducersWrapper(Producer producer) {
            mProducer = producer;
        }

        public Producer getProducer() {
            return mProducer;
        }
    }

    private final Map<String, ProducersWrapper> mProducers = new HashMap<>();

    public void addProducer(Producer producer) {
        mProducers.put(producer.getId(), new ProducersWrapper(producer));
    }

    public ProducersWrapper removeProducer(String producerId) {
        return mProducers.remove(producerId);
    }

    public void setProducerPaused(String producerId) {
        // Calls pause on the Producer itself. The wrapper keeps no paused flag of its own.
        mProducers.get(producerId).mProducer.pause();
    }

    public void setProducerResumed(String producerId) {
        mProducers.get(producerId).mProducer.resume();
    }

    public void setProducerScore(String producerId, JSONArray score) {
        mProducers.get(producerId).mScore = score;
    }

    public void clear() {
        // Drops the wrappers only; nothing is called on the producers.
        mProducers.clear();
    }
}
