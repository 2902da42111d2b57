/* Stand-in for the pjsua2 SIP stack (no network, no sound): library states. */
package org.pjsip.pjsua2;

public class pjsua_state {
    public static final int PJSUA_STATE_NULL = 0;
    public static final int PJSUA_STATE_CREATED = 1;
    public static final int PJSUA_STATE_INIT = 2;
    public static final int PJSUA_STATE_RUNNING = 4;
}
