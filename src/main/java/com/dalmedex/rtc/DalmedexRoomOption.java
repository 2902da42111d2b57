/*
 * Holds per-join room settings: a relay flag and a map from media kind to allowed roles, with a
 * default map used when none is given.
 */
package com.dalmedex.rtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DalmedexRoomOption {
    private boolean isRelay;
    private Map<String, List<String>> capabilities;

    public boolean isRelay() {
        return isRelay;
    }

    public Map<String, List<String>> getCapabilities() {
        return capabilities;
    }

    public DalmedexRoomOption(boolean isRelay, Map<String, List<String>> capabilities)
    {
        this.isRelay = isRelay;
        // A null map is replaced by the default, so getCapabilities never returns null.
        if(capabilities != null){
            this.capabilities = capabilities;
        }else{
            this.capabilities = defaultCapabilities();
        }
    }

    Map<String, List<String>> defaultCapabilities()
    {
        // Video and audio share this one roles list, so a change made through either key shows
        // under both.
        List<String> roles = new ArrayList<>();
        roles.add("producer");
        roles.add("consumer");

        Map<String, List<String>> capabilities = new HashMap<>();
        capabilities.put("video", roles);
        capabilities.put("audio", roles);
        return capabilities;
    }
}
