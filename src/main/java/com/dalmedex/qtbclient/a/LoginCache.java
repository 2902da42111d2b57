package com.dalmedex.qtbclient.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Keeps the terminal's clientId and the last login in SharedPreferences across restarts.
 */
public class LoginCache {

    private static final Gson g = new Gson();
    private static SharedPreferences p;

    public static void a(Context context) {
        p = context.getSharedPreferences("qtbclient", Context.MODE_PRIVATE);
    }

    public static void a(Long clientId) {
        h.e().clientID = clientId;
        a(h.e());
    }

    public static void a(h info) {
        p.edit().putString("login", g.toJson(info)).apply();
    }

    public static h a() {
        String s = p.getString("login", null);
        return s == null ? null : g.fromJson(s, h.class);
    }
}
