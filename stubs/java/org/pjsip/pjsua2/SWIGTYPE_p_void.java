/* Stand-in for the pjsua2 SIP stack (no network, no sound): the opaque user-data pointer type. */
package org.pjsip.pjsua2;

public class SWIGTYPE_p_void {
}
