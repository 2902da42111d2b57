/*
 * Describes the running Android device. androidDevice fills flag, name and version from the
 * platform's Build values, and toJSONObject writes those three fields under keys with the same
 * names.
 */
package com.dalmedex.rtc.model;

import android.os.Build;

import com.dalmedex.rtc.Util.JsonUtils;

import org.json.JSONObject;

public class DeviceInfo {
    private String flag;
    private String name;
    private String version;

    public static DeviceInfo androidDevice() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.flag = "android";
        // The name is "Android " followed by Build.DEVICE.
        deviceInfo.name = "Android " + Build.DEVICE;
        deviceInfo.version = Build.VERSION.RELEASE;
        return deviceInfo;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        JsonUtils.jsonPut(json, "flag", flag);
        JsonUtils.jsonPut(json, "name", name);
        JsonUtils.jsonPut(json, "version", version);
        return json;
    }
}
