/* Stand-in for the pjsua2 SIP stack (no network, no sound): call flags. */
package org.pjsip.pjsua2;

public class pjsua_call_flag {
    public static final int PJSUA_CALL_INCLUDE_DISABLED_MEDIA = 4;
}
