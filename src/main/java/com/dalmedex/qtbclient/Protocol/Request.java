/*
 * Each nested class is one outgoing message. Its constructor sets the inherited type to the wire
 * name, and its fields, together with the account and token from OnBaseUser, become the JSON body.
 * ServerConnection.send writes these with Gson and keeps each MakeCall by its rID until the answer
 * arrives.
 */
package com.dalmedex.qtbclient.Protocol;

import com.dalmedex.qtbclient.CallType;
import com.dalmedex.qtbclient.LoginType;
import com.dalmedex.qtbclient.Protocol.Base.OnBaseUser;
import com.dalmedex.qtbclient.TargetType;

/**
 * One class per outgoing message; type is the wire string, answered by the Response class of the
 * same name ("unhold" by OnUnHold's "onUnhold").
 */
public class Request {
    /**
     * The account is set through setAccount. Password, login type and domain are private with
     * setters only, but Gson still writes them into the request.
     */
    public static class Login extends OnBaseUser {
        private String password;
        private LoginType loginType;
        private String domain;

        public Login() { type = "login"; }

        public void setAccount(String account) { this.account = account; }

        public void setPassword(String password) { this.password = password; }

        public void setLoginType(LoginType loginType) { this.loginType = loginType; }

        public void setDomain(String domain) { this.domain = domain; }
    }

    public static class Logout extends OnBaseUser {
        public Logout() { type = "logout"; }
    }

    public static class MakeCall extends OnBaseUser {
        /**
         * calleeType goes out as its number through ServerConnection's adapter, and callType goes
         * out by name. When the answer is read, callType Text makes this a question session rather
         * than a call.
         */
        public TargetType calleeType;
        public String callee;
        public CallType callType;
        public String caller;

        public MakeCall() { type = "makeCall"; }
    }

    /**
     * callID names the call to answer, as given in the ring message.
     */
    public static class AnswerCall extends OnBaseUser {
        public String callID;

        public AnswerCall() { type = "answerCall"; }
    }

    public static class DropCall extends OnBaseUser {
        public String callID;

        public DropCall() { type = "dropCall"; }
    }

    public static class Dtmf extends OnBaseUser {
        public String dtmf;

        public Dtmf() { type = "dtmf"; }
    }

    public static class Hold extends OnBaseUser {
        public Hold() { type = "hold"; }
    }

    public static class UnHold extends OnBaseUser {
        public UnHold() { type = "unhold"; }
    }

    public static class Park extends OnBaseUser {
        public Park() { type = "park"; }
    }

    public static class Process extends OnBaseUser {
        public Process() { type = "process"; }
    }

    public static class Wait extends OnBaseUser {
        public Wait() { type = "wait"; }
    }

    /**
     * The answer, OnSync, restores calls into AgentSession and replays the messages it carries.
     */
    public static class Sync extends OnBaseUser {
        public int maxNum;
        public String filterType;

        public Sync() { type = "sync"; }
    }

    public static class TransferCall extends OnBaseUser {
        public TransferCall() { type = "transferCall"; }
    }

    public static class StartConference extends OnBaseUser {
        public String callID;

        public StartConference() { type = "startConference"; }
    }
}
