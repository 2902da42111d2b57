/*
 * Gson target for a system notice; times stay unparsed strings.
 */
package com.dalmedex.qtbclient.Protocol;

public class System {
    public String type;
    public String startTime;
    public String endTime;
    public String url;
}
