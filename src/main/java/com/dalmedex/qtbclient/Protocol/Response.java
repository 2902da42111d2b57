/*
 * Declares the server's reply and event messages as Gson targets, each naming in a static s_type
 * the type string it answers to. Classes extending OnResult also inherit errorCode, desc, account,
 * token, type and rID; those extending OnBaseUser lack the result fields; OnRing extends Type, so
 * it has only type and rID besides its own. Any field the JSON omits stays null, or zero and false
 * for primitives.
 */
package com.dalmedex.qtbclient.Protocol;

import com.google.gson.JsonElement;
import com.dalmedex.qtbclient.CallType;
import com.dalmedex.qtbclient.LoginInfo.AgentSetting;
import com.dalmedex.qtbclient.LoginInfo.CallSetting;
import com.dalmedex.qtbclient.LoginType;
import com.dalmedex.qtbclient.Protocol.Base.OnBaseUser;
import com.dalmedex.qtbclient.Protocol.Base.OnResult;
import com.dalmedex.qtbclient.Protocol.Base.Type;
import com.dalmedex.qtbclient.StateType;
import com.dalmedex.qtbclient.TargetType;

public class Response {
    public static class OnLogin extends OnResult {
        /**
         * Static, so Gson neither reads nor writes it; the incoming type string lands in the
         * inherited type field instead.
         */
        public static final String s_type = "onLogin";

        /**
         * Gson turns a state string with no matching StateType constant into null rather than
         * failing the parse.
         */
        public StateType state;
        public LoginType loginType;
        public String managerID;
        public String deptID;
        public String mediasoupSetting;
        /**
         * Nested object; each setting stays null when the JSON object lacks it.
         */
        public OnAddition addition;

        public final static class OnAddition {
            public CallSetting callSetting;
            public AgentSetting agentSetting;
        }
    }

    public static class OnLogout extends OnResult {
        public static final String s_type = "onLogout";
    }

    public static class OnAnswerCall extends OnResult {
        public static final String s_type = "onAnswerCall";

        public StateType state;
        public String callID;
    }

    public static class OnHeartBeat extends OnResult {
        public static final String s_type = "onHeartBeat";
    }

    /**
     * Extends Type rather than OnResult, so a ring event carries no errorCode, desc, account or
     * token.
     */
    public static class OnRing extends Type {
        public static final String s_type = "onRing";

        public String callID;
        public String caller;
        public String callee;
        public CallType callType;
        public TargetType callerType;
    }

    public static class OnHold extends OnBaseUser {
        public static final String s_type = "onHold";

        public StateType state;
    }

    public static class OnUnHold extends OnBaseUser {
        public static final String s_type = "onUnhold";

        public StateType state;
    }

    public static class OnWait extends OnBaseUser {
        public static final String s_type = "onWait";

        public StateType state;
    }

    public static class OnPark extends OnBaseUser {
        public static final String s_type = "onPark";

        public StateType state;
    }

    public static class onTransferToMe extends OnResult {
        /**
         * Shares the onTransferCall string with OnTransfer, so the type field alone cannot tell
         * which of the two shapes a reply has.
         */
        public static final String s_type = "onTransferCall";

        public StateType state;
        public String callID;
        public String otherSide;
        /**
         * Its description stays raw JSON until the Media getter matching mediaType is called.
         */
        public Media media;
    }

    public static class OnCallReleased extends OnBaseUser {
        public static final String s_type = "onCallReleased";

        public StateType state;
        public String callID;
        public String otherSide;
        public String desc;
    }

    public static class OnMakeCall extends OnResult {
        public static final String s_type = "onMakeCall";

        public StateType state;
        public String callID;
    }

    public static class onJoinConference extends OnBaseUser {
        public static final String s_type = "onJoinConference";

        public StateType state;
        public String callID;
        public String newOtherSide;
    }

    /**
     * Extends OnBaseUser, so unlike OnEstablishedReal it has no errorCode to check.
     */
    public static class OnEstablished extends OnBaseUser {
        public static final String s_type = "onEstablished";

        public StateType state;
        public String callID;
        public String callee;
        public Media media;
        public String otherSide;
    }

    public static class OnEstablishedReal extends OnResult {
        public static final String s_type = "onEstablishedReal";

        public StateType state;
        public String callID;
    }

    public static class OnForceLogout extends OnResult {
        public static final String s_type = "onForceLogout";

        public StateType state;
    }

    public static class OnDtmf extends OnResult {
        public static final String s_type = "onDtmf";
    }

    public static class onStartMonitor extends OnResult {
        public static final String s_type = "onStartMonitor";

        public String otherSide;
        public Media media;
    }

    /**
     * Same fields as onStartMonitor; only the type string differs.
     */
    public static class onStartMonitorToMe extends OnResult {
        public static final String s_type = "onStartMonitorToMe";

        public String otherSide;
        public Media media;
    }

    public static class onMonitorStopped extends OnResult {
        public static final String s_type = "onMonitorStopped";
    }

    public static class OnStopMonitor extends OnResult {
        public static final String s_type = "onStopMonitor";
    }

    public static class OnDropCall extends OnResult {
        public static final String s_type = "onDropCall";

        public StateType state;
        public String callID;
        public String otherSide;
    }

    /**
     * Like OnHold, OnWait and OnPark, it carries only a state besides account and token.
     */
    public static class OnProcess extends OnBaseUser {
        public static final String s_type = "onProcess";

        public StateType state;
    }

    public static class OnTransfer extends OnResult {
        public static final String s_type = "onTransferCall";

        public StateType state;
    }

    public static class OnStartConference extends OnResult {
        public static final String s_type = "onStartConference";

        public StateType state;
    }

    public static class OnMediaTransportReady extends OnResult {
        public static final String s_type = "onMediaTransportReady";

        public String callID;
        public StateType state;
        public Media media;
    }


    public static class OnSystem extends OnResult {
        public static final String s_type = "system";
        /**
         * Resolves to this package's System class, which shadows java.lang.System throughout the
         * package.
         */
        public System data;
    }

    public static class OnSync extends OnResult {
        public static final String s_type = "onSync";
        public StateType state;
        public AgentData agentData;
        /**
         * Untyped JsonElement, so any JSON shape here parses without error and is left for the
         * caller to interpret.
         */
        public JsonElement data;

        public static class AgentData {
            public StateType state;
            public LoginType loginType;
            /**
             * Two call snapshots of one shape; either stays null when the JSON omits it.
             */
            public CallData callData;
            public CallData holdCallData;
        }

        public static class CallData {
            public String callID;
            public String caller;
            public String callee;
            /**
             * Plain string, unlike the enum-typed callerType, so any direction text passes through
             * unchecked.
             */
            public String callDirection;
            public TargetType callerType;
            public Media media;
        }
    }
}
