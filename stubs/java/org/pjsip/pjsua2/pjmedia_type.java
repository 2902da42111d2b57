/* Stand-in for the pjsua2 SIP stack (no network, no sound): media types. */
package org.pjsip.pjsua2;

public class pjmedia_type {
    public static final int PJMEDIA_TYPE_AUDIO = 1;
}
