/*
 * Stores the local participant's id, display name and device, plus eight boolean flags for
 * capabilities and for operations in progress. Each value is written through its own setter.
 */
package com.dalmedex.rtc.model;

/**
 * The local participant. clear keeps who it is and resets what it is doing.
 */
public class Me {
    private String id;
    private String displayName;
    /**
     * A DeviceInfo such as the one DeviceInfo.androidDevice builds. clear leaves it set.
     */
    private DeviceInfo device;
    private boolean canSendMic;
    private boolean canSendCam;
    private boolean canChangeCam;
    private boolean audioOnly;
    private boolean audioOnlyInProgress;
    private boolean audioMuted;
    private boolean restartIceInProgress;
    private boolean camInProgress;

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public void setCanSendMic(boolean canSendMic) {
        this.canSendMic = canSendMic;
    }

    public void setCanSendCam(boolean canSendCam) {
        this.canSendCam = canSendCam;
    }

    public void setCanChangeCam(boolean canChangeCam) {
        this.canChangeCam = canChangeCam;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setAudioOnlyInProgress(boolean audioOnlyInProgress) {
        this.audioOnlyInProgress = audioOnlyInProgress;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public void setRestartIceInProgress(boolean restartIceInProgress) {
        this.restartIceInProgress = restartIceInProgress;
    }

    public void setCamInProgress(boolean camInProgress) {
        this.camInProgress = camInProgress;
    }

    /**
     * Sets all eight booleans back to false, their Java default. Afterwards the object differs
     * from a new Me only in id, displayName and device.
     */
    public void clear() {
        canSendMic = false;
        canSendCam = false;
        canChangeCam = false;
        audioOnly = false;
        audioOnlyInProgress = false;
        audioMuted = false;
        restartIceInProgress = false;
        camInProgress = false;
    }
}
