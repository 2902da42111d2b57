/* Stand-in for the pjsua2 SIP stack (no network, no sound): a log line handed to the LogWriter. */
package org.pjsip.pjsua2;

public class LogEntry {
    public final String msg;

    LogEntry(String msg) {
        this.msg = msg;
    }
}
