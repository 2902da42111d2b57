/*
 * A plain holder for one reported log entry: device and app details, the function and place that
 * wrote it, its parameters, the config, the seat number, the scene, the result and any exception
 * text.
 */
package cn.zenrorel.lib.call.bean;

import org.json.JSONObject;

import java.util.Map;

/**
 * 上报的日志条目
 */
public class CallLog {
    public long timestamp;
    public String deviceId;
    public String osType;
    public String osVersion;
    public String appVersion;
    public String devModel;
    public String funcName;
    public String funcFile;
    public int lineNum;
    public Map<String, String> funcParam;
    public JSONObject configJson;
    public String seatNo;
    public String specScene;
    public String result;
    public String exceptionDesc;
}
