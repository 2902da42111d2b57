/*
 * Gson-mapped base message types: Type holds a type string and request id, OnBaseUser adds account
 * and token, OnResult adds an error code and description; GetResponseClass parses any JSON reply
 * as OnResult, returning null when parsing fails.
 */
package com.dalmedex.qtbclient.Protocol;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class Base {

    public static class Type {
        public String type;
        public Type() {
            // Each construction, including Gson parsing through this no-arg constructor, takes the
            // next static counter value; a parsed rID from the JSON then overwrites it.
            this.rID = ++lastRid;
        }
        public Type(String type) {
            this.type = type;
            this.rID = ++lastRid;
        }
        public Integer rID;

        private static Integer lastRid = 0;
        private static Gson gson = new Gson();

        public static OnResult GetResponseClass(String str) {
            OnResult rClass = null;

            try {
                rClass = gson.fromJson(str, OnResult.class);
            } catch (JsonParseException ignored) {
                return null;
            }
            if (rClass == null) return null;
            return rClass;
        }
    }

    public static class OnBaseUser extends Type {
        public OnBaseUser() {}
        public String account;
        public String token;
    }

    public static class OnResult extends OnBaseUser {
        public int errorCode;
        public String desc;

        /**
         * A reply lacking errorCode also counts as success, since the int defaults to 0.
         */
        public boolean isSuccess() {
            return errorCode == 0;
        }
    }
}
