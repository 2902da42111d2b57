package com.dalmedex.qtbclient.a;

import android.content.Context;

import com.dalmedex.qtbclient.CallInfo;
import com.dalmedex.qtbclient.CallType;
import com.dalmedex.qtbclient.Constant;
import com.dalmedex.qtbclient.LoginInfo;
import com.dalmedex.qtbclient.Protocol.Base;
import com.dalmedex.qtbclient.Protocol.Media;
import com.dalmedex.qtbclient.Protocol.Request;
import com.dalmedex.qtbclient.Protocol.Response;
import com.dalmedex.qtbclient.QtbClient;
import com.dalmedex.qtbclient.QtbClientListener;
import com.dalmedex.qtbclient.QuestionDescInfo;
import com.dalmedex.qtbclient.StateType;
import com.dalmedex.qtbclient.TargetType;
import com.dalmedex.rtc.DalmedexRtcEngine;
import com.dalmedex.rtc.Util.UrlFactory;
import com.dalmedex.xnRtc.CallWraper.CallWraperBase;
import com.dalmedex.xnRtc.CallWraper.WebrtcUdpTransportBase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The websocket connection to the call-center server. Requests go out as JSON; every message that
 * comes in is read by its type, kept in AgentSession, runs or stops the call's media and reaches the
 * listener. Callbacks run on OkHttp's thread.
 */
public class ServerConnection extends WebSocketListener {

    private static final OkHttpClient k = new OkHttpClient();
    private static final N n = new N();
    // StateType and TargetType travel as their numbers
    private static final Gson g = new GsonBuilder()
            .registerTypeAdapter(StateType.class, n)
            .registerTypeAdapter(TargetType.class, n)
            .create();

    private final String u;
    private WebSocket w;
    // 0 connecting, 1 open, 2 closed
    private volatile int s = 2;
    private Timer t;
    private QtbClientListener l;
    private boolean up;
    private Context x;
    // the calls whose media runs in CallWraperBase and in the RTC room
    private String mc;
    private String rc;
    // the normal media of each call, until it is released
    private final Map<String, Media.MediaDescNormal> nm = new ConcurrentHashMap<>();
    // MakeCall requests by rID, until answered
    private final Map<Integer, Request.MakeCall> p = new ConcurrentHashMap<>();

    public ServerConnection(String addr) {
        u = addr;
    }

    public void b() {
        s = 0;
        w = k.newWebSocket(new okhttp3.Request.Builder().url(u).build(), this);
    }

    public boolean d() {
        return s == 1;
    }

    public boolean c() {
        return s == 2;
    }

    public void a() {
        q();
        w.close(1000, null);
    }

    public void e() {
        if (c()) b();
    }

    public void a(QtbClientListener listener) {
        l = listener;
    }

    public void a(boolean isUploadLog, Context context) {
        up = isUploadLog;
        x = context;
    }

    public int b(Base.Type request) {
        if (!d()) return Constant.NoConnect;
        if (request instanceof Request.MakeCall) p.put(request.rID, (Request.MakeCall) request);
        return w.send(g.toJson(request)) ? 0 : Constant.SendFailed;
    }

    public void a(Request.DropCall request) {
        f(request.callID);
    }

    @Override
    public void onOpen(WebSocket webSocket, okhttp3.Response response) {
        s = 1;
        t = new Timer(true);
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                b(new Base.Type("heartBeat"));
            }
        }, 0, 20000);
        l.onConnect();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        a(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(code, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        q();
        l.onDisconnect(code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
        q();
        l.onDisconnect(-1);
    }

    private void q() {
        s = 2;
        if (t != null) t.cancel();
    }

    private void a(String text) {
        Base.OnResult r = Base.Type.GetResponseClass(text);
        if (r == null || r.type == null) return;
        AgentSession i = AgentSession.getInstance();
        switch (r.type) {
            case Response.OnLogin.s_type: {
                Response.OnLogin o = g.fromJson(text, Response.OnLogin.class);
                if (!o.isSuccess()) {
                    l.onLoginError(o.errorCode, o.desc);
                    break;
                }
                i.account = o.account;
                i.token = o.token;
                if (o.addition != null) {
                    i.agentSetting = o.addition.agentSetting;
                    i.callSetting = o.addition.callSetting;
                }
                LoginCache.saveLogin(i);
                s(o.state);
                l.onLoginSuccess();
                break;
            }
            case Response.OnLogout.s_type:
                if (r.isSuccess()) {
                    i.reset();
                    l.onLogoutSuccess();
                } else l.onLogoutError(r.errorCode, r.desc);
                break;
            case Response.OnHeartBeat.s_type:
                break;
            case Response.OnRing.s_type: {
                Response.OnRing o = g.fromJson(text, Response.OnRing.class);
                CallInfo ci = ci(o.callID, o.caller, o.callee, o.callType, o.callerType);
                if (o.callType == CallType.Text) {
                    i.questions.put(o.callID, ci);
                    s(StateType.Agent_Ringing);
                    l.onQuestionCalling(o.callID, o.caller);
                    break;
                }
                i.calls.put(o.callID, ci);
                s(StateType.Agent_Ringing);
                l.onCallIn(o.callID, o.caller, o.callType);
                break;
            }
            case Response.OnMakeCall.s_type: {
                Response.OnMakeCall o = g.fromJson(text, Response.OnMakeCall.class);
                Request.MakeCall mk = p.remove(o.rID);
                boolean question = mk.callType == CallType.Text;
                if (!o.isSuccess()) {
                    if (question) l.onQuestionError(o.callID, o.desc);
                    else l.onCallError(o.errorCode, o.desc);
                    break;
                }
                CallInfo ci = ci(o.callID, i.account, mk.callee, mk.callType, mk.calleeType);
                if (question) {
                    i.questions.put(o.callID, ci);
                    s(o.state);
                    break;
                }
                i.calls.put(o.callID, ci);
                s(o.state);
                l.onCalling(o.callID);
                break;
            }
            case Response.OnAnswerCall.s_type: {
                Response.OnAnswerCall o = g.fromJson(text, Response.OnAnswerCall.class);
                if (o.isSuccess()) s(o.state);
                else l.onCallError(o.errorCode, o.desc);
                break;
            }
            case Response.OnEstablished.s_type: {
                Response.OnEstablished o = g.fromJson(text, Response.OnEstablished.class);
                Media md = o.media;
                if ("text".equals(md.mediaType)) {
                    Media.MediaDescText d = md.getMediaDescText();
                    QuestionDescInfo info = new QuestionDescInfo();
                    info.notifyTimeout = d.notifyTimeout;
                    info.sessionTimeout = d.sessionTimeout;
                    i.questionDescs.put(o.callID, info);
                    s(o.state);
                    l.onQuestionBuild(o.callID, i.getQuestion(o.callID).targetType, md.descString());
                    break;
                }
                s(o.state);
                if ("normal".equals(md.mediaType)) n(o.callID, md.getMediaDescNormal());
                else if ("mediasoup".equals(md.mediaType) && QtbClient.shareClient().isConfigMediaDalmedexRtc())
                    r(o.callID, md.getMediaDescMediasoup());
                l.onCallEstablished(o.callID, md.descString());
                break;
            }
            case Response.OnMediaTransportReady.s_type: {
                Response.OnMediaTransportReady o = g.fromJson(text, Response.OnMediaTransportReady.class);
                l.onMediaBuild(o.callID, o.media.descString());
                break;
            }
            case Response.OnEstablishedReal.s_type: {
                Response.OnEstablishedReal o = g.fromJson(text, Response.OnEstablishedReal.class);
                s(o.state);
                l.onCallEstablishedReal(o.callID);
                break;
            }
            case Response.OnCallReleased.s_type: {
                Response.OnCallReleased o = g.fromJson(text, Response.OnCallReleased.class);
                // still in the conference: another member left it
                if (o.state == StateType.Agent_ConferencePreside || o.state == StateType.Agent_ConferenceJoin) {
                    l.onOtherLeaveConference(o.callID);
                    break;
                }
                f(o.callID);
                boolean question = i.getQuestion(o.callID) != null;
                i.forgetCall(o.callID);
                if (question) {
                    s(o.state);
                    l.onQuestionCancel(o.callID);
                    break;
                }
                s(o.state);
                l.onCallReleased(o.callID, o.desc, o.otherSide);
                break;
            }
            case Response.OnDropCall.s_type: {
                Response.OnDropCall o = g.fromJson(text, Response.OnDropCall.class);
                if (o.isSuccess()) s(o.state);
                else if (i.getQuestion(o.callID) != null) l.onQuestionError(o.callID, o.desc);
                else l.onCallError(o.errorCode, o.desc);
                break;
            }
            case Response.OnHold.s_type:
                s(g.fromJson(text, Response.OnHold.class).state);
                break;
            case Response.OnUnHold.s_type:
                // a consult's media stopped the held call's: it runs again
                if (mc == null) nm.forEach(this::n);
                s(g.fromJson(text, Response.OnUnHold.class).state);
                break;
            case Response.OnWait.s_type:
                s(g.fromJson(text, Response.OnWait.class).state);
                break;
            case Response.OnPark.s_type:
                s(g.fromJson(text, Response.OnPark.class).state);
                break;
            case Response.OnProcess.s_type:
                s(g.fromJson(text, Response.OnProcess.class).state);
                break;
            // "onTransferCall" answers the transferring agent (OnTransfer) and tells the one who
            // takes the call (onTransferToMe, the only one with a callID)
            case Response.OnTransfer.s_type: {
                Response.onTransferToMe o = g.fromJson(text, Response.onTransferToMe.class);
                if (o.callID != null) {
                    CallInfo ci = i.getCall(o.callID);
                    if (ci != null) ci.caller = o.otherSide;
                    s(o.state);
                    l.onTransferToMeSuccess(o.callID, o.otherSide);
                    break;
                }
                Response.OnTransfer ot = g.fromJson(text, Response.OnTransfer.class);
                if (ot.isSuccess()) {
                    s(ot.state);
                    l.onTransferSuccess();
                } else l.onTransferError(ot.errorCode, ot.desc);
                break;
            }
            case Response.onJoinConference.s_type:
                s(g.fromJson(text, Response.onJoinConference.class).state);
                break;
            case Response.OnStartConference.s_type: {
                Response.OnStartConference o = g.fromJson(text, Response.OnStartConference.class);
                if (o.isSuccess()) {
                    s(o.state);
                    l.onStartConferenceSuccess();
                } else l.onStartConferenceError(o.errorCode, o.desc);
                break;
            }
            case Response.OnForceLogout.s_type: {
                Response.OnForceLogout o = g.fromJson(text, Response.OnForceLogout.class);
                for (String id : i.getCallIds()) f(id);
                i.reset();
                l.onForceLogout(o.state.getValue(), o.desc);
                break;
            }
            case Response.OnDtmf.s_type:
                if (!r.isSuccess()) l.onCallError(r.errorCode, r.desc);
                break;
            case Response.onStartMonitor.s_type:
                l.onStartMonitor();
                break;
            case Response.onStartMonitorToMe.s_type:
                l.onStartMonitorToMe(g.fromJson(text, Response.onStartMonitorToMe.class).otherSide);
                break;
            case Response.onMonitorStopped.s_type:
            case Response.OnStopMonitor.s_type:
                l.onMonitorStopped();
                break;
            case Response.OnSystem.s_type: {
                Response.OnSystem o = g.fromJson(text, Response.OnSystem.class);
                if (up && o.data != null && "uploadLog".equals(o.data.type)) {
                    String call = i.getCallIds().isEmpty() ? null : i.getCallIds().iterator().next();
                    l.onUploadLog(call, new File(x.getFilesDir(), "log").getPath(), g.toJson(o.data));
                }
                break;
            }
            case Response.OnSync.s_type: {
                Response.OnSync o = g.fromJson(text, Response.OnSync.class);
                if (o.agentData != null) {
                    y(o.agentData.callData);
                    y(o.agentData.holdCallData);
                }
                s(o.state);
                // the synced messages (e.g. a ringing call) are read as if they came now
                if (o.data != null) {
                    for (JsonElement e : o.data.getAsJsonArray()) a(e.toString());
                }
                break;
            }
        }
    }

    private void s(StateType state) {
        AgentSession.getInstance().state = state;
        l.onStateChanged(state);
    }

    private void y(Response.OnSync.CallData d) {
        if (d != null) AgentSession.getInstance().calls.put(d.callID, ci(d.callID, d.caller, d.callee, null, d.callerType));
    }

    private static CallInfo ci(String id, String caller, String callee, CallType type, TargetType target) {
        CallInfo ci = new CallInfo();
        ci.callID = id;
        ci.caller = caller;
        ci.callee = callee;
        ci.callType = type;
        ci.targetType = target;
        return ci;
    }

    private void n(String id, Media.MediaDescNormal d) {
        LoginInfo.CallSetting cs = AgentSession.getInstance().callSetting;
        CallWraperBase cw = CallWraperBase.getInstance();
        cw.Config(cs.enableExternalTransport, cs.stunHost, cs.strictAudio);
        cw.CreateCallAndAudioDevice();
        WebrtcUdpTransportBase tr = cw.AudioTransport();
        tr.SetDalmedexTransport(d.isTrans());
        if (d.isTrans()) {
            tr.SetRemoteIPHostPort(d.transServerIp, d.transServerMediaPort);
            cw.SendAgent(AgentSession.getInstance().account, AgentSession.getInstance().clientID);
        } else tr.SetRemoteIPHostPort(d.audioWanIp, d.audioPort);
        cw.Start();
        mc = id;
        nm.put(id, d);
    }

    private void r(String id, Media.MediaDescMediasoup d) {
        UrlFactory.setAddress(d.serverAddr);
        DalmedexRtcEngine.getInstance().joinRoom(d.roomId, AgentSession.getInstance().account);
        rc = id;
    }

    private void f(String id) {
        nm.remove(id);
        if (mc != null && mc.equals(id)) {
            CallWraperBase.getInstance().Stop();
            mc = null;
        }
        if (rc != null && rc.equals(id)) {
            DalmedexRtcEngine.getInstance().leaveRoom();
            rc = null;
        }
    }

    private static class N implements JsonSerializer<Object>, JsonDeserializer<Object> {
        @Override
        public JsonElement serialize(Object o, Type type, JsonSerializationContext c) {
            return new JsonPrimitive(o instanceof StateType ? ((StateType) o).getValue() : ((TargetType) o).getValue());
        }

        @Override
        public Object deserialize(JsonElement j, Type type, JsonDeserializationContext c) {
            if (type == StateType.class) return StateType.getByValue(j.getAsInt());
            for (TargetType v : TargetType.values()) {
                if (v.getValue() == j.getAsInt()) return v;
            }
            return null;
        }
    }
}
