/*
 * Holds the client-side state of one mediasoup room: room info, the local participant, its
 * producers, remote peers with their consumers, and the latest notification. Callers push every
 * change through the setters and add/remove methods, which forward to these model objects. Adding
 * or removing producers, peers and consumers, and moving to CONNECTED or CLOSED, also report a
 * named event with a HashMap payload to the IRtcEngineEventHandler given in setRoomUrl. Moving to
 * CLOSED empties peers, me, producers and consumers so a later session starts clean.
 */
package com.dalmedex.rtc.model;

import android.text.TextUtils;
import android.util.Log;

import com.dalmedex.rtc.IRtcEngineEventHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mediasoup.droid.Consumer;
import org.mediasoup.droid.Producer;

public class RoomStore {
    /**
     * 房间连接状态
     */
    public enum ConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        CLOSED
    }
    private static final String TAG = "RoomStore";
    /**
     * Stays null until setRoomUrl, and every event call checks it first, so changes made before
     * then raise no events.
     */
    IRtcEngineEventHandler mRtcEventHandler;
    private RoomInfo roomInfo = new RoomInfo();
    private Me me = new Me();
    private Producers producers = new Producers();
    private Peers peers = new Peers();
    private Consumers consumers = new Consumers();
    /**
     * Only the newest notification is kept; each addNotify overload replaces this object instead
     * of queueing.
     */
    private Notify notify = new Notify("", "");

    public RoomStore() {}

    /**
     * Also installs the event handler; calling it again replaces the handler, and passing null
     * silences events.
     */
    public void setRoomUrl(String roomId, String url,IRtcEngineEventHandler eventHandler) {
        this.roomInfo.setRoomId(roomId);
        this.roomInfo.setUrl(url);
        mRtcEventHandler = eventHandler;
    }

    /**
     * The state is stored before the event fires, and the event fires before clearing, so a
     * handler reacting to onSelfLeft still sees the ended session's peers, producers and
     * consumers. NEW and CONNECTING change the state without any event.
     */
    public void setRoomState(ConnectionState state) {
        this.roomInfo.setConnectionState(state);
        if(this.mRtcEventHandler != null ){
            if(state == ConnectionState.CONNECTED){
                this.mRtcEventHandler.onEvent("onSelfJoin",null);
            }else if(state == ConnectionState.CLOSED){
                this.mRtcEventHandler.onEvent("onSelfLeft",null);
            }
        }
        // Room info such as id, url, active speaker and stats peer is kept on CLOSED; only the
        // session collections and the local participant are reset.
        if (ConnectionState.CLOSED.equals(state)) {
            this.peers.clear();
            this.me.clear();
            this.producers.clear();
            this.consumers.clear();
        }
    }

    public void setRoomActiveSpeaker(String peerId) {
        this.roomInfo.setActiveSpeakerId(peerId);
    }

    public void setRoomStatsPeerId(String peerId) {
        this.roomInfo.setStatsPeerId(peerId);
    }

    public void setRoomFaceDetection(boolean started) {
        this.roomInfo.setFaceDetection(started);
    }

    /** @noinspection WeakerAccess*/
    public void setMe(String peerId, String displayName, DeviceInfo deviceInfo) {
        this.me.setId(peerId);
        this.me.setDisplayName(displayName);
        this.me.setDevice(deviceInfo);
    }

    /** @noinspection WeakerAccess*/
    public void setMediaCapabilities(boolean
                                             canSendMic, boolean canSendCam) {
        this.me.setCanSendMic(canSendMic);
        this.me.setCanSendCam(canSendCam);
    }

    public void setCanChangeCam(boolean canChangeCam) {
        this.me.setCanChangeCam(canChangeCam);
    }

    public void setDisplayName(String displayName) {
        this.me.setDisplayName(displayName);
    }

    public void setAudioOnlyState(boolean enabled) {
        this.me.setAudioOnly(enabled);
    }

    public void setAudioOnlyInProgress(boolean inProgress) {
        this.me.setAudioOnlyInProgress(inProgress);
    }

    public void setAudioMutedState(boolean enabled) {
        this.me.setAudioMuted(enabled);
    }

    public void setRestartIceInProgress(boolean inProgress) {
        this.me.setRestartIceInProgress(inProgress);
    }

    public void setCamInProgress(boolean camInProgress) {
        this.me.setCamInProgress(camInProgress);
    }

    /**
     * The payload's type is the producer's kind as mediasoup reports it, e.g. "audio" or "video".
     */
    public void addProducer(Producer producer) {
        this.producers.addProducer(producer);
        if(this.mRtcEventHandler != null ){
            HashMap<String, Object> data = new HashMap<>();
            data.put("type",__getMediaType(producer.getKind()));
            this.mRtcEventHandler.onEvent("onSelfMediaOpen",data);
        }
    }

    public void setProducerPaused(String id) {
        this.producers.setProducerPaused(id);
    }

    public void setProducerResumed(String id) {
        this.producers.setProducerResumed(id);
    }

    /**
     * The kind for the onSelfMediaClose payload is read from the wrapper that the removal returns.
     */
    public void removeProducer(String producerId) {
        Producers.ProducersWrapper wrapper = this.producers.removeProducer(producerId);
        if(this.mRtcEventHandler != null ){
            HashMap<String, Object> data = new HashMap<>();
            data.put("type",__getMediaType(wrapper.getProducer().getKind()));
            this.mRtcEventHandler.onEvent("onSelfMediaClose",data);
        }
    }

    public void setProducerScore(String producerId, JSONArray score) {
        this.producers.setProducerScore(producerId, score);
    }

    /** @noinspection unused*/
    public void addDataProducer(Object dataProducer) {
    }

    public void addPeer(String peerId, JSONObject peer) {
        this.peers.addPeer(peerId,peer);
        if(this.mRtcEventHandler != null ){
            HashMap<String, Object> data = new HashMap<>();
            data.put("uid",peerId);
            this.mRtcEventHandler.onEvent("onUserJoined",data);
        }
    }

    public void setPeerDisplayName(String peerId, String displayName) {
        this.peers.setPeerDisplayName(peerId, displayName);
    }

    /**
     * Room-level references to the peer are cleared first: if it was the active speaker or the
     * peer whose stats are shown, that id becomes null. A null or empty peerId skips both checks
     * but still reaches peers.removePeer and onUserLeft.
     */
    public void removePeer(String peerId) {
        if (!TextUtils.isEmpty(peerId) && peerId.equals(this.roomInfo.getActiveSpeakerId())) {
            this.roomInfo.setActiveSpeakerId(null);
        }

        if (!TextUtils.isEmpty(peerId) && peerId.equals(this.roomInfo.getStatsPeerId())) {
            this.roomInfo.setStatsPeerId(null);
        }

        this.peers.removePeer(peerId);
        if(this.mRtcEventHandler != null ){
            HashMap<String, Object> data = new HashMap<>();
            data.put("uid",peerId);
            this.mRtcEventHandler.onEvent("onUserLeft",data);
        }
    }

    /**
     * The consumer is registered twice: in consumers by consumerId with its codec-support flag,
     * and under the owning peer. The event's mediaId comes from consumer.getId(), while
     * removeConsumer reports its consumerId argument, so the two ids must match for a listener to
     * pair open and close events.
     */
    public void addConsumer(String peerId, String consumerId, Consumer consumer, boolean supportedCodecPayload) {
        this.consumers.addConsumer(consumerId, consumer, supportedCodecPayload);
        this.peers.addConsumer(peerId, consumer);
        Log.i("mediasoup","-----------addConsumer:"+consumer.getId());
        if(this.mRtcEventHandler != null ){
            HashMap<String, Object> data = new HashMap<>();
            data.put("uid",peerId);
            data.put("type",__getMediaType(consumer.getKind()));
            data.put("mediaId",consumer.getId());
            this.mRtcEventHandler.onEvent("onUserMediaOpen",data);

        }
    }

    /**
     * onUserMediaClose is sent only when the consumer was found, since its kind comes from the
     * removed wrapper; the peer's reference is dropped either way, after the event.
     */
    public void removeConsumer(String peerId, String consumerId) {
        Log.i("mediasoup","-----------removeConsumer:"+consumerId);
        Consumers.ConsumerWrapper wrapper = this.consumers.removeConsumer(consumerId);
        if(wrapper != null){
            if(this.mRtcEventHandler != null ){
                HashMap<String, Object> data = new HashMap<>();
                data.put("uid",peerId);
                data.put("type",__getMediaType(wrapper.getConsumer().getKind()));
                data.put("mediaId",consumerId);
                this.mRtcEventHandler.onEvent("onUserMediaClose",data);

            }
        }
        this.peers.removeConsumer(peerId, consumerId);
    }

    /** @noinspection unused*/
    public void addDataConsumer(String peerId, Object dataConsumer) {
    }

    /** @noinspection unused*/
    public void removeDataConsumer(String peerId, String dataConsumerId) {
    }

    /** @noinspection unused*/
    public void removeDataProducer(String dataProducerId) {
    }

    public void setConsumerPaused(String consumerId, String originator) {
        this.consumers.setConsumerPaused(consumerId, originator);
    }

    public void setConsumerResumed(String consumerId, String originator) {
        this.consumers.setConsumerResumed(consumerId, originator);
    }

    public void setConsumerCurrentLayers(String consumerId, int spatialLayer, int temporalLayer) {
        this.consumers.setConsumerCurrentLayers(consumerId, spatialLayer, temporalLayer);
    }

    public void setConsumerScore(String consumerId, JSONArray score) {
        this.consumers.setConsumerScore(consumerId, score);
    }

    public void addNotify(String text) {
        this.notify = new Notify("info", text);
    }

    public void addNotify(String text, int timeout) {
        this.notify = new Notify("info", text, timeout);
    }

    /** @noinspection WeakerAccess*/
    public void addNotify(String type, String text) {
        this.notify = new Notify(type, text);
    }

    /**
     * The error message is appended with no separator, e.g. "Produce failed: " and "timeout" give
     * "Produce failed: timeout"; the type is "error".
     */
    public void addNotify(String text, Throwable error) {
        this.notify = new Notify("error", text + error.getMessage());
    }

    /**
     * The getters return the store's own model objects, not copies, so changes made through them
     * change the store.
     */
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public Me getMe() {
        return me;
    }

    public Notify getNotify() {
        return notify;
    }

    public Peers getPeers() {
        return peers;
    }

    public Producers getProducers() {
        return producers;
    }

    public Consumers getConsumers() {
        return consumers;
    }

    /**
     * Passes the mediasoup kind through unchanged, so event payloads carry it as is.
     */
    private String __getMediaType(String mediasoupMediaType) {
        return mediasoupMediaType;
    }
}
