/*
 * Holds a media description whose JSON shape depends on mediaType; mediaDesc stays a raw
 * JsonElement, and each getter re-parses it with a new Gson into the matching typed class only
 * when mediaType names that kind, otherwise returning null.
 */
package com.dalmedex.qtbclient.Protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class Media {
    public String mediaType; // normal, mediasoup, text
    public JsonElement mediaDesc;

    public String descString() {
        // Returns the description re-serialised as compact JSON text, or null when the field is
        // absent.
        if (mediaDesc==null) return null;

        return mediaDesc.toString();
    }

    public MediaDescMediasoup getMediaDescMediasoup() {
        // mediaType must be non-null here or equals throws; the literal comparison is
        // case-sensitive, so only an exact lowercase match parses.
        if (mediaType.equals("mediasoup")) {
            return new Gson().fromJson(mediaDesc, MediaDescMediasoup.class);
        }
        return null;
    }

    public MediaDescNormal getMediaDescNormal() {
        if (mediaType.equals("normal")) {
            return new Gson().fromJson(mediaDesc, MediaDescNormal.class);
        }
        return null;
    }

    public MediaDescText getMediaDescText() {
        if (mediaType.equals("text")) {
            return new Gson().fromJson(mediaDesc, MediaDescText.class);
        }
        return null;
    }



    public class MediaDescMediasoup {
        public String token;
        public String roomId;
        public String serverAddr;
        public boolean onlyAudio;
    }

    public class MediaDescNormal {
        public String transMode;
        public String transServerIp;
        public short transServerPort;
        public short transServerMediaPort;
        public String audioProtocol;
        public String audioWanIp;
        public String audioLanIp;
        public short audioPort;
        public String audioCodec;

        /**
         * The constant is compared first, so a null transMode gives false from both checks instead
         * of throwing.
         */
        public boolean isDirect(){
            return "direct".equals(this.transMode);
        }

        public boolean isTrans() {
            return "trans".equals(this.transMode);
        }
    }

    public class MediaDescText {
        public int notifyTimeout;
        public int sessionTimeout;
    }
}
