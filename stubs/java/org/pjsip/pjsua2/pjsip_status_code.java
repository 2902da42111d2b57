/* Stand-in for the pjsua2 SIP stack (no network, no sound): SIP status codes. */
package org.pjsip.pjsua2;

public class pjsip_status_code {
    public static final int PJSIP_SC_RINGING = 180;
    public static final int PJSIP_SC_OK = 200;
    public static final int PJSIP_SC_BUSY_HERE = 486;
    public static final int PJSIP_SC_DECLINE = 603;
}
