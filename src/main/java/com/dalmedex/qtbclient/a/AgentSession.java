package com.dalmedex.qtbclient.a;

import com.dalmedex.qtbclient.CallInfo;
import com.dalmedex.qtbclient.LoginInfo;
import com.dalmedex.qtbclient.Protocol.Base;
import com.dalmedex.qtbclient.QuestionDescInfo;
import com.dalmedex.qtbclient.StateType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent of the current login: its state, calls and questions. Only the LoginInfo part is
 * cached (LoginCache), so a restored one starts logged out.
 */
public class AgentSession extends LoginInfo {

    private static AgentSession instance = new AgentSession();

    public transient StateType state = StateType.Agent_NoLogin;
    // calls, questions and question settings, by call ID
    final transient Map<String, CallInfo> calls = new ConcurrentHashMap<>();
    final transient Map<String, CallInfo> questions = new ConcurrentHashMap<>();
    final transient Map<String, QuestionDescInfo> questionDescs = new ConcurrentHashMap<>();

    public static AgentSession getInstance() {
        return instance;
    }

    public static AgentSession setInstance(AgentSession info) {
        instance = info;
        return info;
    }

    public boolean isLoggedIn() {
        return state != StateType.Agent_NoLogin;
    }

    /**
     * A copy, so callers may forget calls while iterating.
     */
    public Set<String> getCallIds() {
        return new HashSet<>(calls.keySet());
    }

    public CallInfo getCall(String id) {
        return calls.get(id);
    }

    public CallInfo getQuestion(String id) {
        return questions.get(id);
    }

    public QuestionDescInfo getQuestionDesc(String id) {
        return questionDescs.get(id);
    }

    public void addCredentials(Base.OnBaseUser request) {
        request.account = account;
        request.token = token;
    }

    public void reset() {
        state = StateType.Agent_NoLogin;
        token = null;
        calls.clear();
        questions.clear();
        questionDescs.clear();
    }

    public void forgetCall(String id) {
        calls.remove(id);
        questions.remove(id);
        questionDescs.remove(id);
    }
}
