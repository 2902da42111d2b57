/* Stand-in for the pjsua2 SIP stack (no network, no sound): account settings. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings are plain public fields here, whereas the pjsua2 classes expose them through getters
 * and setters.
 */
public class AccountConfig {
    public String idUri;
    public int priority;
    public final AccountSipConfig sipConfig = new AccountSipConfig();
    public final AccountRegConfig regConfig = new AccountRegConfig();
    public final AccountNatConfig natConfig = new AccountNatConfig();

    public static class AccountSipConfig {
        public final List<AuthCredInfo> authCreds = new ArrayList<>();
    }

    public static class AccountRegConfig {
        public String registrarUri;
        public int timeoutSec;
        public int retryIntervalSec;
    }

    public static class AccountNatConfig {
        public boolean iceEnabled;
        public int sdpNatRewriteUse;
        public int viaRewriteUse;
    }
}
