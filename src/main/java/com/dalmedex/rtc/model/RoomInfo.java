/*
 * Holds room-level values: id, URL, connection state, active speaker id, stats peer id and a
 * face-detection flag. Each value is set on its own. Only the two peer ids have getters.
 */
package com.dalmedex.rtc.model;

public class RoomInfo {
    private String roomId;
    private String url;
    /**
     * Starts at NEW, so the state is not null unless a caller passes null to setConnectionState.
     */
    private RoomStore.ConnectionState connectionState = RoomStore.ConnectionState.NEW;
    private String activeSpeakerId;
    private String statsPeerId;
    private boolean faceDetection;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setConnectionState(RoomStore.ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public String getActiveSpeakerId() {
        return activeSpeakerId;
    }

    public void setActiveSpeakerId(String activeSpeakerId) {
        this.activeSpeakerId = activeSpeakerId;
    }

    public String getStatsPeerId() {
        return statsPeerId;
    }

    public void setStatsPeerId(String statsPeerId) {
        this.statsPeerId = statsPeerId;
    }

    public void setFaceDetection(boolean faceDetection) {
        this.faceDetection = faceDetection;
    }
}
