/*
 * Wraps org.json calls so that a JSONException is printed instead of thrown, and callers always
 * get a usable result.
 */
package com.dalmedex.rtc.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A failed put is only printed, so the caller gets no sign that the key was not stored.
     */
    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a parse failure the empty object built first is returned, so invalid text looks the same
     * as "{}".
     */
    public static JSONObject toJsonObject(String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Same fallback as toJsonObject: unparseable text yields an empty array.
     */
    public static JSONArray toJsonArray(String data) {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}
