/*
 * init must run before any other method, because every save and load goes through prefs. The
 * client ID and the login are stored together as one AgentSession JSON under the key login, so
 * saving the client ID rewrites the rest as well. Gson skips transient fields, so a loaded session
 * has its field defaults for state and empty call maps.
 */
package com.dalmedex.qtbclient.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps the terminal's clientId and the last login in SharedPreferences across restarts.
 */
public class LoginCache {

    private static final Gson gson = new Gson();
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("qtbclient", Context.MODE_PRIVATE);
    }

    public static void saveClientId(long clientId) {
        AgentSession.getInstance().clientID = clientId;
        saveLogin(AgentSession.getInstance());
    }

    public static void saveLogin(AgentSession info) {
        prefs.edit().putString("login", gson.toJson(info)).apply();
    }

    public static AgentSession loadLogin() {
        String json = prefs.getString("login", null);
        // Returns a new AgentSession or null, and does not itself replace getInstance().
        return json == null ? null : gson.fromJson(json, AgentSession.class);
    }
}
