/* Stand-in for the pjsua2 SIP stack (no network, no sound): library settings. */
package org.pjsip.pjsua2;

public class EpConfig {
    public final LogConfig logConfig = new LogConfig();

    public static class LogConfig {
        public LogWriter writer;
        /** Decorations the stand-in applies: 128 ends each line with a newline, 256 with a CR before it. */
        public long decor = 384;
    }
}
