/* Stand-in for the pjsua2 SIP stack (no network, no sound): registration callback parameter. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    public int status;
}
