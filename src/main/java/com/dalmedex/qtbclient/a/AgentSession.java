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

    private static AgentSession f = new AgentSession();

    public transient StateType b = StateType.Agent_NoLogin;
    // calls, questions and question settings, by call ID
    final transient Map<String, CallInfo> g = new ConcurrentHashMap<>();
    final transient Map<String, CallInfo> i = new ConcurrentHashMap<>();
    final transient Map<String, QuestionDescInfo> j = new ConcurrentHashMap<>();

    public static AgentSession e() {
        return f;
    }

    public static AgentSession a(AgentSession info) {
        f = info;
        return info;
    }

    public boolean b() {
        return b != StateType.Agent_NoLogin;
    }

    /**
     * A copy, so callers may forget calls while iterating.
     */
    public Set<String> c() {
        return new HashSet<>(g.keySet());
    }

    public CallInfo c(String id) {
        return g.get(id);
    }

    public CallInfo d(String id) {
        return i.get(id);
    }

    public QuestionDescInfo e(String id) {
        return j.get(id);
    }

    public void a(Base.OnBaseUser request) {
        request.account = account;
        request.token = token;
    }

    public void a() {
        b = StateType.Agent_NoLogin;
        token = null;
        g.clear();
        i.clear();
        j.clear();
    }

    public void b(String id) {
        g.remove(id);
        i.remove(id);
        j.remove(id);
    }
}
