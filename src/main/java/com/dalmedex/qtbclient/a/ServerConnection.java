/*
 * Holds one OkHttp WebSocket to the call-center server and acts as its listener. send turns a
 * request into JSON with a Gson that writes StateType and TargetType as numbers. onOpen starts a
 * 20-second heartbeat that stops whenever the connection is marked closed. handleMessage reads the
 * type of each incoming text, parses the text into the matching Response class, updates
 * AgentSession and the agent state, starts or stops media for the call, and then tells the
 * listener. Normal media runs through CallWraperBase and mediasoup media through the RTC engine's
 * room, each tied to one call ID.
 */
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

    /**
     * A single OkHttpClient serves every connection, so they all share its threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * One adapter instance serves both enum types and tells them apart by runtime class or
     * requested type.
     */
    private static final NumberAdapter numberAdapter = new NumberAdapter();
    // StateType and TargetType travel as their numbers
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(StateType.class, numberAdapter)
            .registerTypeAdapter(TargetType.class, numberAdapter)
            .create();

    /**
     * OkHttp's Request.Builder accepts ws and wss addresses here and throws on one it cannot
     * parse.
     */
    private final String url;
    private WebSocket webSocket;
    // 0 connecting, 1 open, 2 closed
    private volatile int status = 2;
    /**
     * A new timer is created on each open and cancelled by markClosed, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer heartBeatTimer;
    private QtbClientListener listener;
    /**
     * uploadLog and context are both set by setUploadLog and are read only for uploadLog system
     * messages.
     */
    private boolean uploadLog;
    private Context context;
    // the calls whose media runs in CallWraperBase and in the RTC room
    private String mediaCallID;
    private String roomCallID;
    // the normal media of each call, until it is released
    private final Map<String, Media.MediaDescNormal> normalMedia = new ConcurrentHashMap<>();
    // MakeCall requests by rID, until answered
    private final Map<Integer, Request.MakeCall> makeCalls = new ConcurrentHashMap<>();

    public ServerConnection(String addr) {
        url = addr;
    }

    /**
     * Marks the connection as connecting straight away, so reconnect will not open a second socket
     * while this one is opening. Requests are accepted only after onOpen sets status 1.
     */
    public void connect() {
        status = 0;
        webSocket = client.newWebSocket(new okhttp3.Request.Builder().url(url).build(), this);
    }

    public boolean isConnected() {
        return status == 1;
    }

    public boolean isClosed() {
        return status == 2;
    }

    /**
     * Marks the connection closed before closing the socket, so send refuses new requests and the
     * heartbeat stops at once.
     */
    public void close() {
        markClosed();
        webSocket.close(1000, null);
    }

    /**
     * Connects again only from the closed state and does nothing while connecting or open.
     */
    public void reconnect() {
        if (isClosed()) connect();
    }

    public void setListener(QtbClientListener listener) {
        this.listener = listener;
    }

    public void setUploadLog(boolean isUploadLog, Context context) {
        uploadLog = isUploadLog;
        this.context = context;
    }

    /**
     * Returns 0 on success, NoConnect when the socket is not open, and SendFailed when OkHttp
     * refuses the text, as it does once closing or when its outgoing queue is full. A MakeCall is
     * stored by rID so that its answer, which carries the same rID, can recover the callee and the
     * call type.
     */
    public int send(Base.Type request) {
        if (!isConnected()) return Constant.NoConnect;
        if (request instanceof Request.MakeCall) makeCalls.put(request.rID, (Request.MakeCall) request);
        return webSocket.send(gson.toJson(request)) ? 0 : Constant.SendFailed;
    }

    /**
     * Stops only the local media for the call; nothing is sent to the server here.
     */
    public void releaseMedia(Request.DropCall request) {
        stopMedia(request.callID);
    }

    @Override
    public void onOpen(WebSocket webSocket, okhttp3.Response response) {
        // The first beat goes out at once and then every 20 000 ms on a daemon timer thread. While
        // the socket is not open, send drops the beat.
        status = 1;
        heartBeatTimer = new Timer(true);
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                send(new Base.Type("heartBeat"));
            }
        }, 0, 20000);
        // setListener must have run before connect, because every callback here uses the listener.
        listener.onConnect();
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        handleMessage(text);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answering the server's close with the same code completes the close handshake, which
        // leads to onClosed.
        webSocket.close(code, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        markClosed();
        listener.onDisconnect(code);
    }

    /**
     * A failure also goes through markClosed, and the listener gets -1 in place of a close code.
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
        markClosed();
        listener.onDisconnect(-1);
    }

    private void markClosed() {
        status = 2;
        if (heartBeatTimer != null) heartBeatTimer.cancel();
    }

    private void handleMessage(String text) {
        // This first parse gives only the common result fields used to pick a case. Each case then
        // parses the full text into its own Response class, and a type with no case is ignored.
        Base.OnResult result = Base.Type.GetResponseClass(text);
        if (result == null || result.type == null) return;
        AgentSession agent = AgentSession.getInstance();
        switch (result.type) {
            case Response.OnLogin.s_type: {
                Response.OnLogin msg = gson.fromJson(text, Response.OnLogin.class);
                if (!msg.isSuccess()) {
                    listener.onLoginError(msg.errorCode, msg.desc);
                    break;
                }
                // Account, token and settings are stored and saved through LoginCache before the
                // state changes, so a listener reacting to onLoginSuccess sees a complete session.
                // When addition is absent, the earlier settings are kept.
                agent.account = msg.account;
                agent.token = msg.token;
                if (msg.addition != null) {
                    agent.agentSetting = msg.addition.agentSetting;
                    agent.callSetting = msg.addition.callSetting;
                }
                LoginCache.saveLogin(agent);
                setState(msg.state);
                listener.onLoginSuccess();
                break;
            }
            case Response.OnLogout.s_type:
                // A successful logout clears the state, the token and all calls, while a failed
                // one leaves the session unchanged.
                if (result.isSuccess()) {
                    agent.reset();
                    listener.onLogoutSuccess();
                } else listener.onLogoutError(result.errorCode, result.desc);
                break;
            case Response.OnHeartBeat.s_type:
                break;
            case Response.OnRing.s_type: {
                Response.OnRing msg = gson.fromJson(text, Response.OnRing.class);
                // Text calls are questions and go into the questions map, and other calls go into
                // calls. In both cases the state becomes Ringing before the listener hears of it.
                CallInfo call = callInfo(msg.callID, msg.caller, msg.callee, msg.callType, msg.callerType);
                if (msg.callType == CallType.Text) {
                    agent.questions.put(msg.callID, call);
                    setState(StateType.Agent_Ringing);
                    listener.onQuestionCalling(msg.callID, msg.caller);
                    break;
                }
                agent.calls.put(msg.callID, call);
                setState(StateType.Agent_Ringing);
                listener.onCallIn(msg.callID, msg.caller, msg.callType);
                break;
            }
            case Response.OnMakeCall.s_type: {
                Response.OnMakeCall msg = gson.fromJson(text, Response.OnMakeCall.class);
                // The request kept by send supplies what the answer lacks: whether it is a
                // question, the callee and the callee's type. The agent's own account is the
                // caller. A successful question only changes the state, while a call also reports
                // onCalling.
                Request.MakeCall makeCall = makeCalls.remove(msg.rID);
                boolean question = makeCall.callType == CallType.Text;
                if (!msg.isSuccess()) {
                    if (question) listener.onQuestionError(msg.callID, msg.desc);
                    else listener.onCallError(msg.errorCode, msg.desc);
                    break;
                }
                CallInfo call = callInfo(msg.callID, agent.account, makeCall.callee, makeCall.callType, makeCall.calleeType);
                if (question) {
                    agent.questions.put(msg.callID, call);
                    setState(msg.state);
                    break;
                }
                agent.calls.put(msg.callID, call);
                setState(msg.state);
                listener.onCalling(msg.callID);
                break;
            }
            case Response.OnAnswerCall.s_type: {
                Response.OnAnswerCall msg = gson.fromJson(text, Response.OnAnswerCall.class);
                // Answering a call only sets the state, because the call was stored when it rang.
                if (msg.isSuccess()) setState(msg.state);
                else listener.onCallError(msg.errorCode, msg.desc);
                break;
            }
            case Response.OnEstablished.s_type: {
                Response.OnEstablished msg = gson.fromJson(text, Response.OnEstablished.class);
                Media media = msg.media;
                // For text media the timeouts are kept per call, and onQuestionBuild reads the
                // question's target type, so the question must already be stored by its ring or
                // make-call answer. For other media the state changes first. Normal media starts
                // at once, and mediasoup media joins a room only when the client is configured for
                // the RTC engine.
                if ("text".equals(media.mediaType)) {
                    Media.MediaDescText desc = media.getMediaDescText();
                    QuestionDescInfo info = new QuestionDescInfo();
                    info.notifyTimeout = desc.notifyTimeout;
                    info.sessionTimeout = desc.sessionTimeout;
                    agent.questionDescs.put(msg.callID, info);
                    setState(msg.state);
                    listener.onQuestionBuild(msg.callID, agent.getQuestion(msg.callID).targetType, media.descString());
                    break;
                }
                setState(msg.state);
                if ("normal".equals(media.mediaType)) startNormalMedia(msg.callID, media.getMediaDescNormal());
                else if ("mediasoup".equals(media.mediaType) && QtbClient.shareClient().isConfigMediaDalmedexRtc())
                    joinRoom(msg.callID, media.getMediaDescMediasoup());
                listener.onCallEstablished(msg.callID, media.descString());
                break;
            }
            case Response.OnMediaTransportReady.s_type: {
                Response.OnMediaTransportReady msg = gson.fromJson(text, Response.OnMediaTransportReady.class);
                listener.onMediaBuild(msg.callID, msg.media.descString());
                break;
            }
            case Response.OnEstablishedReal.s_type: {
                Response.OnEstablishedReal msg = gson.fromJson(text, Response.OnEstablishedReal.class);
                // Only the state changes here; media was started on OnEstablished.
                setState(msg.state);
                listener.onCallEstablishedReal(msg.callID);
                break;
            }
            case Response.OnCallReleased.s_type: {
                Response.OnCallReleased msg = gson.fromJson(text, Response.OnCallReleased.class);
                // still in the conference: another member left it
                if (msg.state == StateType.Agent_ConferencePreside || msg.state == StateType.Agent_ConferenceJoin) {
                    listener.onOtherLeaveConference(msg.callID);
                    break;
                }
                // The question check comes before forgetCall because forgetCall removes the
                // question too. Media stops and the call is forgotten before the state changes.
                stopMedia(msg.callID);
                boolean question = agent.getQuestion(msg.callID) != null;
                agent.forgetCall(msg.callID);
                if (question) {
                    setState(msg.state);
                    listener.onQuestionCancel(msg.callID);
                    break;
                }
                setState(msg.state);
                listener.onCallReleased(msg.callID, msg.desc, msg.otherSide);
                break;
            }
            case Response.OnDropCall.s_type: {
                Response.OnDropCall msg = gson.fromJson(text, Response.OnDropCall.class);
                // A successful drop only sets the state, and the call stays in AgentSession until
                // an OnCallReleased for it is read. An error goes to onQuestionError when the ID
                // belongs to a question.
                if (msg.isSuccess()) setState(msg.state);
                else if (agent.getQuestion(msg.callID) != null) listener.onQuestionError(msg.callID, msg.desc);
                else listener.onCallError(msg.errorCode, msg.desc);
                break;
            }
            case Response.OnHold.s_type:
                // Hold, unhold, wait, park and process answers are read only for their new state.
                setState(gson.fromJson(text, Response.OnHold.class).state);
                break;
            // mediaCallID is null when no normal media runs, so every kept description is started
            // again. With several of them, the one started last becomes mediaCallID.
            case Response.OnUnHold.s_type:
                // a consult's media stopped the held call's: it runs again
                if (mediaCallID == null) normalMedia.forEach(this::startNormalMedia);
                setState(gson.fromJson(text, Response.OnUnHold.class).state);
                break;
            case Response.OnWait.s_type:
                setState(gson.fromJson(text, Response.OnWait.class).state);
                break;
            case Response.OnPark.s_type:
                setState(gson.fromJson(text, Response.OnPark.class).state);
                break;
            case Response.OnProcess.s_type:
                setState(gson.fromJson(text, Response.OnProcess.class).state);
                break;
            // "onTransferCall" answers the transferring agent (OnTransfer) and tells the one who
            // takes the call (onTransferToMe, the only one with a callID)
            case Response.OnTransfer.s_type: {
                // The text is read as onTransferToMe first, and its callID decides which of the
                // two messages it is. On the receiving side, the stored call takes the
                // transferring side as its new caller.
                Response.onTransferToMe msg = gson.fromJson(text, Response.onTransferToMe.class);
                if (msg.callID != null) {
                    CallInfo call = agent.getCall(msg.callID);
                    if (call != null) call.caller = msg.otherSide;
                    setState(msg.state);
                    listener.onTransferToMeSuccess(msg.callID, msg.otherSide);
                    break;
                }
                Response.OnTransfer transfer = gson.fromJson(text, Response.OnTransfer.class);
                if (transfer.isSuccess()) {
                    setState(transfer.state);
                    listener.onTransferSuccess();
                } else listener.onTransferError(transfer.errorCode, transfer.desc);
                break;
            }
            case Response.onJoinConference.s_type:
                setState(gson.fromJson(text, Response.onJoinConference.class).state);
                break;
            case Response.OnStartConference.s_type: {
                Response.OnStartConference msg = gson.fromJson(text, Response.OnStartConference.class);
                if (msg.isSuccess()) {
                    setState(msg.state);
                    listener.onStartConferenceSuccess();
                } else listener.onStartConferenceError(msg.errorCode, msg.desc);
                break;
            }
            case Response.OnForceLogout.s_type: {
                Response.OnForceLogout msg = gson.fromJson(text, Response.OnForceLogout.class);
                // stopMedia needs the call IDs, so every call's media is stopped before reset
                // clears the calls. The state reaches the listener as its number.
                for (String id : agent.getCallIds()) stopMedia(id);
                agent.reset();
                listener.onForceLogout(msg.state.getValue(), msg.desc);
                break;
            }
            case Response.OnDtmf.s_type:
                // A DTMF answer reaches the listener only when it failed.
                if (!result.isSuccess()) listener.onCallError(result.errorCode, result.desc);
                break;
            case Response.onStartMonitor.s_type:
                listener.onStartMonitor();
                break;
            case Response.onStartMonitorToMe.s_type:
                listener.onStartMonitorToMe(gson.fromJson(text, Response.onStartMonitorToMe.class).otherSide);
                break;
            // Both the notice and the answer for a stopped monitor end in onMonitorStopped.
            case Response.onMonitorStopped.s_type:
            case Response.OnStopMonitor.s_type:
                listener.onMonitorStopped();
                break;
            case Response.OnSystem.s_type: {
                Response.OnSystem msg = gson.fromJson(text, Response.OnSystem.class);
                // Passed on only for an uploadLog message, and only after setUploadLog enabled it
                // with a context. The call ID is any one of the current calls, since the set has
                // no order, or null when there are none. The path is the log folder under the
                // app's files directory.
                if (uploadLog && msg.data != null && "uploadLog".equals(msg.data.type)) {
                    String call = agent.getCallIds().isEmpty() ? null : agent.getCallIds().iterator().next();
                    listener.onUploadLog(call, new File(context.getFilesDir(), "log").getPath(), gson.toJson(msg.data));
                }
                break;
            }
            case Response.OnSync.s_type: {
                Response.OnSync msg = gson.fromJson(text, Response.OnSync.class);
                // Held and active calls are restored first, without a call type. Then the state is
                // set, and each message in data goes through this same method as if it had just
                // arrived.
                if (msg.agentData != null) {
                    addSyncedCall(msg.agentData.callData);
                    addSyncedCall(msg.agentData.holdCallData);
                }
                setState(msg.state);
                // the synced messages (e.g. a ringing call) are read as if they came now
                if (msg.data != null) {
                    for (JsonElement e : msg.data.getAsJsonArray()) handleMessage(e.toString());
                }
                break;
            }
        }
    }

    /**
     * Every state change goes through here: the shared session is updated before the listener is
     * told.
     */
    private void setState(StateType state) {
        AgentSession.getInstance().state = state;
        listener.onStateChanged(state);
    }

    private void addSyncedCall(Response.OnSync.CallData data) {
        if (data != null) AgentSession.getInstance().calls.put(data.callID, callInfo(data.callID, data.caller, data.callee, null, data.callerType));
    }

    private static CallInfo callInfo(String id, String caller, String callee, CallType type, TargetType target) {
        CallInfo call = new CallInfo();
        call.callID = id;
        call.caller = caller;
        call.callee = callee;
        call.callType = type;
        call.targetType = target;
        return call;
    }

    /**
     * Reads callSetting from the last login answer, so normal media needs a login that carried it.
     * With isTrans, audio goes to the trans server's IP and media port and the agent's account and
     * client ID are sent. Otherwise audio goes to the audio WAN address and port. The ID and
     * description are kept for stopMedia and for unhold.
     */
    private void startNormalMedia(String id, Media.MediaDescNormal desc) {
        LoginInfo.CallSetting setting = AgentSession.getInstance().callSetting;
        CallWraperBase call = CallWraperBase.getInstance();
        call.Config(setting.enableExternalTransport, setting.stunHost, setting.strictAudio);
        call.CreateCallAndAudioDevice();
        WebrtcUdpTransportBase transport = call.AudioTransport();
        transport.SetDalmedexTransport(desc.isTrans());
        if (desc.isTrans()) {
            transport.SetRemoteIPHostPort(desc.transServerIp, desc.transServerMediaPort);
            call.SendAgent(AgentSession.getInstance().account, AgentSession.getInstance().clientID);
        } else transport.SetRemoteIPHostPort(desc.audioWanIp, desc.audioPort);
        call.Start();
        mediaCallID = id;
        normalMedia.put(id, desc);
    }

    private void joinRoom(String id, Media.MediaDescMediasoup desc) {
        // Points UrlFactory at the server named in the description before joining, then joins
        // under the agent's account.
        UrlFactory.setAddress(desc.serverAddr);
        DalmedexRtcEngine.getInstance().joinRoom(desc.roomId, AgentSession.getInstance().account);
        roomCallID = id;
    }

    private void stopMedia(String id) {
        // The description is always dropped, but running media stops only when it belongs to this
        // ID, so releasing one call leaves another call's media running.
        normalMedia.remove(id);
        if (mediaCallID != null && mediaCallID.equals(id)) {
            CallWraperBase.getInstance().Stop();
            mediaCallID = null;
        }
        if (roomCallID != null && roomCallID.equals(id)) {
            DalmedexRtcEngine.getInstance().leaveRoom();
            roomCallID = null;
        }
    }

    /**
     * Serialising writes getValue of either enum. Deserialising sends a StateType through
     * getByValue, and otherwise searches the TargetType values, so an unknown number gives null.
     */
    private static class NumberAdapter implements JsonSerializer<Object>, JsonDeserializer<Object> {
        @Override
        public JsonElement serialize(Object src, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(src instanceof StateType ? ((StateType) src).getValue() : ((TargetType) src).getValue());
        }

        @Override
        public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            if (type == StateType.class) return StateType.getByValue(json.getAsInt());
            for (TargetType value : TargetType.values()) {
                if (value.getValue() == json.getAsInt()) return value;
            }
            return null;
        }
    }
}
