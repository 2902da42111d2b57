/* Stand-in for the pjsua2 SIP stack (no network, no sound): call operation parameters. */
package org.pjsip.pjsua2;

public class CallOpParam {
    public int statusCode;
    public final CallSetting opt = new CallSetting();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
        if (useDefaultCallSetting) opt.audioCount = 1;
    }

    public static class CallSetting {
        public int audioCount;
        public int flag;
    }
}
