/* Stand-in for the pjsua2 SIP stack (no network, no sound): what the stack knows of a call; Call.getInfo() returns a copy. */
package org.pjsip.pjsua2;

import java.util.Collections;
import java.util.List;

public class CallInfo implements Cloneable {
    private static final String[] STATE_TEXT = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};

    public int id;
    public String callIdString;
    public String remoteUri;
    public int state;
    public String lastReason = "";
    public List<CallMediaInfo> media = Collections.emptyList();
    /** Audio streams offered or answered, active once the call connects. */
    int audioCount;
    Call call;

    public String getStateText() {
        return STATE_TEXT[state];
    }

    CallInfo copy() {
        try {
            return (CallInfo) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class CallMediaInfo {
        public final int type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
        public final int status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    }
}
