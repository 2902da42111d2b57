/* Stand-in for the pjsua2 SIP stack (no network, no sound): receives the library log. */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
