/*
 * Checks that CallerInfo's display name is the quoted name in a remote SIP URI and, when the URI
 * has no quoted name, its user part.
 */
package com.zenrorel.pjsip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.pjsip.pjsua2.CallInfo;

public class CallerInfoTest {

    static String displayName(String remoteUri) {
        CallInfo info = new CallInfo();
        info.remoteUri = remoteUri;
        return new CallerInfo(info).getDisplayName();
    }

    @Test
    public void displayNameElseUserPartOfRemoteUri() {
        assertEquals("Ann", displayName("\"Ann\" <sip:1001@host>"));
        assertEquals("1001", displayName("<sip:1001@host>"));
    }
}
