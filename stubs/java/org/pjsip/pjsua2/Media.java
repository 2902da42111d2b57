/* Stand-in for the pjsua2 SIP stack (no network, no sound): a media port of a call or of the sound device. */
package org.pjsip.pjsua2;

public class Media {
}
