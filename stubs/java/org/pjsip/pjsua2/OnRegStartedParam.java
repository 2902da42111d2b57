/* Stand-in for the pjsua2 SIP stack (no network, no sound): callback parameter. */
package org.pjsip.pjsua2;

public class OnRegStartedParam {
}
