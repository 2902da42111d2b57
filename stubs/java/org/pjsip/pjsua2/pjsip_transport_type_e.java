/* Stand-in for the pjsua2 SIP stack (no network, no sound): transport types. */
package org.pjsip.pjsua2;

public class pjsip_transport_type_e {
    public static final int PJSIP_TRANSPORT_UDP = 1;
}
