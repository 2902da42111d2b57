/* Stand-in for the pjsua2 SIP stack (no network, no sound): call media states. */
package org.pjsip.pjsua2;

public class pjsua_call_media_status {
    public static final int PJSUA_CALL_MEDIA_ACTIVE = 1;
    public static final int PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;
}
