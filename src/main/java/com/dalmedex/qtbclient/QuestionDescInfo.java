/*
 * Holds a question's session and notify timeouts, which default to 120 and 60.
 */
package com.dalmedex.qtbclient;

public class QuestionDescInfo {

    public int sessionTimeout = 120;

    public int notifyTimeout = 60;
}
