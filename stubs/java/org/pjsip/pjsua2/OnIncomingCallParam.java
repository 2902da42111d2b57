/* Stand-in for the pjsua2 SIP stack (no network, no sound): incoming call callback parameter. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    public int callId;
}
