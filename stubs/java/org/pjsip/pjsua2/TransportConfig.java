/* Stand-in for the pjsua2 SIP stack (no network, no sound): a SIP transport setting. */
package org.pjsip.pjsua2;

public class TransportConfig {
    public int port;
}
