/*
 * Supplies device details from DeviceInfo.androidDevice() and returns empty strings for display
 * name and id.
 */
package com.dalmedex.rtc.model;

public class Info {
    public DeviceInfo getDevice() {
        return DeviceInfo.androidDevice();
    }

    public String getDisplayName() {
        return "";
    }

    public String getId() {
        return "";
    }
}
