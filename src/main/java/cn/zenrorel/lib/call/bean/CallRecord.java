/*
 * One call record: its start time, the customer's name and the customer's mobile.
 */
package cn.zenrorel.lib.call.bean;

/**
 * 通话记录
 */
public class CallRecord {
    public String startTime;
    public String customerName;
    public String customerMobile;
}
