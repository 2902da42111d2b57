/*
 * Wraps one server connection and the shared AgentSession behind a lazily created singleton that
 * an agent app drives with int-returning commands. Init must run first: it sets up the login
 * cache, the RTC engine and the call wrapper, and picks clientId from the cache or the clock.
 * Connect then opens a ServerConnection whose address carries clientId, and the listener set here
 * is forwarded to it. Most send methods pass checkState(), build a Protocol request, attach
 * session credentials and return connection.send(). Failures come back as Constant codes or -1
 * rather than as exceptions.
 */
package com.dalmedex.qtbclient;

import android.content.Context;

import com.dalmedex.qtbclient.Protocol.Request;
import com.dalmedex.qtbclient.a.AgentSession;
import com.dalmedex.qtbclient.a.LoginCache;
import com.dalmedex.qtbclient.a.ServerConnection;
import com.dalmedex.rtc.DalmedexRtcEngine;
import com.dalmedex.xnRtc.CallWraper.CallWraperBase;

import java.net.URI;
import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QtbClient {

	/**
	 * Kept on the client so that a connection created by a later Connect still receives it;
	 * setListener also pushes it to the current connection.
	 */
	private QtbClientListener listener;
	private static QtbClient instance;
	/**
	 * Shared by all instances: Init sets it from the cache or the clock, sendLogout sets it to 0,
	 * and Connect regenerates it when it is 0 or less.
	 */
	private static long clientId 							= 0;							// 终端ID
    private static Context context;
	/**
	 * Read back by isConfigMediaDalmedexRtc; the client itself does not act on it.
	 */
	private static boolean mediaDalmedexRtcConfigured		= false;

	/**
	 * Null until the first Connect.
	 */
	private ServerConnection connection = null;

	/**
	 * Returns 0 once a new connection has been started. An existing connection blocks a new one
	 * (Constant.DuplicateConnection) unless connection.isClosed() is true.
	 */
	public int Connect(String addr) {
		URI uri = null;
		try {
			// URI.create throws IllegalArgumentException for malformed syntax, which leaves uri
			// null and yields BadAddress; no network check happens here.
			uri = URI.create(addr);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if(uri == null) {
			return Constant.BadAddress;
		}

		if(connection != null && !connection.isClosed()) {
			return Constant.DuplicateConnection;
		}

		// The ID is appended as a query string, so an address A with clientId 1234567890123
		// becomes A + "?clientId=1234567890123".
		addr += "?clientId=";
		// Runs after a logout has cleared clientId. The new time-based ID is also saved in LoginCache.
		if(clientId <= 0) {
			clientId = new Date().getTime();
			LoginCache.saveClientId(clientId);
		}
		addr += clientId;

		// The listener is set before connect() so that callbacks raised while connecting can reach
		// it.
		connection = new ServerConnection(addr);
		connection.setListener(listener);
		connection.connect();
		return 0;
	}

	public void configMediaDalmedexRtc() {
		mediaDalmedexRtcConfigured = true;
	}

	public boolean isConfigMediaDalmedexRtc() {
		return mediaDalmedexRtcConfigured;
	}

	public int sendAnswerCall(String callID) {
		int res = checkState();
		if(res != 0) {
			return res;
		}


		Request.AnswerCall request = new Request.AnswerCall();
		request.callID = callID;
		AgentSession.getInstance().addCredentials(request);
		return connection.send(request);
	}

	public int sendCall(String callee, String extraJSON) {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		Request.MakeCall makeCall = new Request.MakeCall();
		AgentSession.getInstance().addCredentials(makeCall);

		// Gateway targets are always placed as voice calls, and extraJSON travels in the caller
		// field instead of in a separate payload.
		makeCall.calleeType = TargetType.Gateway;
		makeCall.callee = callee;
		makeCall.callType = CallType.Voice;

		makeCall.caller = extraJSON;

		return connection.send(makeCall);
	}

	public int sendCallKeyword(String callee, boolean isVideo) {
		int res = checkState();
		if(res != 0) {
			return res;
		}


		Request.MakeCall makeCall = new Request.MakeCall();
		AgentSession.getInstance().addCredentials(makeCall);
		makeCall.calleeType = TargetType.Keyword;
		makeCall.callee = callee;
		// This builds the same request as sendCallOther except for the target type, which is
		// Keyword here and Agent there; isVideo picks Video or Voice.
		makeCall.callType = isVideo ? CallType.Video : CallType.Voice;

		return connection.send(makeCall);
	}

	public int sendCallOther(String callee, boolean isVideo) {
		int res = checkState();
		if(res != 0) {
			return res;
		}


		Request.MakeCall makeCall = new Request.MakeCall();
		AgentSession.getInstance().addCredentials(makeCall);

		makeCall.calleeType = TargetType.Agent;
		makeCall.callee = callee;
		makeCall.callType = isVideo ? CallType.Video : CallType.Voice;

		return connection.send(makeCall);
	}

	public int sendDTMF(String dtmf) {
		int res = checkState();
		if(res != 0) {
			return res;
		}


		Request.Dtmf dtmfRequest = new Request.Dtmf();
		AgentSession.getInstance().addCredentials(dtmfRequest);

		dtmfRequest.dtmf = dtmf;

		return connection.send(dtmfRequest);
	}

	/**
	 * This method tests only isLoggedIn(), not checkState(), so the connection state is not checked.
	 */
	public int sendDropCall(String callID) {
		if(!AgentSession.getInstance().isLoggedIn())
			return Constant.NoLogin;

		// State values at or below Agent_Waiting (NoLogin 0, Waiting 1) mean there is no call to
		// drop, so 0 is returned without sending; Agent_Ringing (2) and above go on to send the
		// drop.
		if(AgentSession.getInstance().state.getValue() <= StateType.Agent_Waiting.getValue()) {
			// 不需要挂断
			return 0;
		}

		Request.DropCall dropCall = new Request.DropCall();
		AgentSession.getInstance().addCredentials(dropCall);
		dropCall.callID = callID;

		// Media is released through the connection before the drop request is sent.
		connection.releaseMedia(dropCall);

		return connection.send(dropCall);
	}

	public int sendHold() {
		int res = checkState();
		if(res != 0) {
			return res;
		}


		Request.Hold holdCall = new Request.Hold();
		AgentSession.getInstance().addCredentials(holdCall);

		return connection.send(holdCall);
	}

	public int sendLogin(String username, String pwd, LoginType loginType, String domain){
		try{
			// A nonzero checkState (not connected, or connected but not logged in) sends a Login.
			// A result of 0 means the agent is already logged in, so success and Agent_Waiting are
			// reported to the listener without contacting the server. Any exception, such as one
			// from a null username or connection, is swallowed and -1 is returned. -1 is also
			// returned when the agent is already logged in but no listener is set.
			if(checkState() != 0) {
				// Only the account is trimmed; the password is sent as given.
				username = username.trim();
				Request.Login login = new Request.Login();
				login.setAccount(username);
				login.setPassword(pwd);
				login.setLoginType(loginType);
				login.setDomain(domain);

				return connection.send(login);
			}

			// 已登录时直接回调登录成功
			if(listener != null) {
				listener.onLoginSuccess();
				listener.onStateChanged(StateType.Agent_Waiting);
				return 0;
			}
		}catch (Exception e) {
		}
		return -1;
	}

	public int sendLogout() {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		Request.Logout logout = new Request.Logout();
		AgentSession.getInstance().addCredentials(logout);

		// Credentials are attached to the request before the session is reset. Clearing clientId
		// makes the next Connect generate a new time-based ID.
		clientId = 0;
		AgentSession.getInstance().reset();

		return connection.send(logout);
	}

	public int sendParking() {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		Request.Park park = new Request.Park();
		AgentSession.getInstance().addCredentials(park);

		return connection.send(park);
	}

	public int sendProcess() {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		Request.Process process = new Request.Process();
		AgentSession.getInstance().addCredentials(process);

		return connection.send(process);
	}

	public int sendQuestionCancel(String callID) {
		// Cancelling a question follows the same rules as dropping a call, including the early 0
		// when the state is at or below Agent_Waiting.
		return sendDropCall(callID);
	}

	public int sendQuestionWithAgent(String account){
		int res = checkState();
		if(res != 0) {
			return res;
		}
		Request.MakeCall makeCall = new Request.MakeCall();
		AgentSession.getInstance().addCredentials(makeCall);

		makeCall.calleeType = TargetType.Agent;
		makeCall.callee = account;
		// A question differs from a call only by the Text call type; sendQuestionWithKeyWord does
		// the same with a Keyword target.
		makeCall.callType = CallType.Text;

		return connection.send(makeCall);
	}
	public int sendQuestionWithKeyWord(String keyword){
		int res = checkState();
		if(res != 0) {
			return res;
		}
		Request.MakeCall makeCall = new Request.MakeCall();
		AgentSession.getInstance().addCredentials(makeCall);

		makeCall.calleeType = TargetType.Keyword;
		makeCall.callee = keyword;
		makeCall.callType = CallType.Text;

		return connection.send(makeCall);
	}

	public int sendSync() {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		// Nothing is sent and 0 is returned when the session state is Agent_NoLogin; otherwise the
		// sync asks for at most one record, filtered on "onRing".
		if(AgentSession.getInstance().state != StateType.Agent_NoLogin) {
			Request.Sync sync = new Request.Sync();
			AgentSession.getInstance().addCredentials(sync);
			sync.maxNum = 1;
			sync.filterType = "onRing";

			return connection.send(sync);
		}
		return 0;
	}

	public int sendTransferCall() {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		// Only Agent_TalkUnderHold (12) allows a transfer; any other state returns -1 without
		// sending.
		if(!AgentSession.getInstance().state.equals(StateType.Agent_TalkUnderHold)) {
			// 必须通话保持中才能转接
			return -1;
		}

		Request.TransferCall transferCall = new Request.TransferCall();
		AgentSession.getInstance().addCredentials(transferCall);

		return connection.send(transferCall);
	}

	public int sendUnHold() {
		int res = checkState();
		if(res != 0) {
			return res;
		}


		Request.UnHold unHold = new Request.UnHold();
		AgentSession.getInstance().addCredentials(unHold);

		return connection.send(unHold);
	}

	public int sendWait() {
		int res = checkState();
		if(res != 0) {
			return res;
		}

		// Every call in AgentSession.getCallIds() is dropped before the Wait request goes out.
		clearCall();

		Request.Wait request = new Request.Wait();
		AgentSession.getInstance().addCredentials(request);


		return connection.send(request);
	}

	public int startConference(String callID) {
		// Unlike most commands, checkState() is not called, so only the session state is checked
		// before sending.
		if(!AgentSession.getInstance().state.equals(StateType.Agent_TalkUnderHold)) {
			// 必须通话保持中才能发起会议
			return -1;
		}

		Request.StartConference request = new Request.StartConference();
		request.callID = callID;
		AgentSession.getInstance().addCredentials(request);

		return connection.send(request);
	}

	public int startMonitor(String code) {
		// Returns -1 and sends nothing; stopMonitor behaves the same way.
		return -1;
	}

	public int stopMonitor(String code) {
		return -1;
	}

	/**
	 * clientId is always overwritten. The current time is used first, then replaced by the value
	 * from LoginCache.loadLogin() when that is non-null; otherwise the time-based value is saved.
	 */
	public static void Init(Context applicationContext) {
        // The context is stored for later use by setUploadTag, and the cache is initialized before
        // loadLogin or saveClientId use it.
        context = applicationContext;
		// 初始化缓存
		LoginCache.init(applicationContext);
		//初始化媒体处理
		DalmedexRtcEngine.Initialize(context);

		CallWraperBase.Init(context);

		// 生成一个唯一 ID，同一个端的一直不变
		clientId = new Date().getTime();
		AgentSession info = LoginCache.loadLogin();
		if(info != null) {
			// setInstance installs the cached session as the shared AgentSession, and its clientID
			// becomes this client's ID.
			clientId = AgentSession.setInstance(info).clientID;
		}else {
			LoginCache.saveClientId(clientId);
		}
	}

	private int checkState() {
		// The connection is checked first, so a client that is both disconnected and logged out
		// gets NoConnect rather than NoLogin.
		if(connection == null || !connection.isConnected()) {
			return Constant.NoConnect;
		}

		if(!AgentSession.getInstance().isLoggedIn()) {
			return Constant.NoLogin;
		}

		return 0;
	}

	public static QtbClient shareClient() {
		// Created on the first call; every later caller shares this instance and its connection.
		if(instance == null) {
			instance = new QtbClient();
		}

		return instance;
	}

	public int DisConnect() {
		// Only closes the connection and keeps the object, so Connect can replace it once
		// isClosed() is true and resume can reconnect it.
		if(connection != null)
			connection.close();

		return 0;
	}

	protected void release() {
		DisConnect();
	}

	protected void resume() {
		// Reconnects the existing connection; does nothing if Connect has never been called.
		if(connection != null)
			connection.reconnect();
	}

	public void clearCall() {

		Set<String> calls =  AgentSession.getInstance().getCallIds();
		// For each tracked call ID a drop is sent, subject to sendDropCall's state rules, and the
		// call is then removed from the session cache even when no drop was sent.
		if(!calls.isEmpty()) {

			for (String call : calls) {
				sendDropCall(call);
				// 清理缓存
				AgentSession.getInstance().forgetCall(call);
			}
		}
	}

	public CallInfo getCallInfoById(String callID) {
		return AgentSession.getInstance().getCall(callID);
	}

	public CallInfo getQuestionById(String callId){
		return AgentSession.getInstance().getQuestion(callId);
	}

	public String getIceServers(){
		LoginInfo info = getLoginInfo();
		// Returns the "iceServers" array of the agent's media setting as JSON text, so
		// {"iceServers":[{"urls":"u"}]} gives [{"urls":"u"}]. A missing or blank setting,
		// malformed JSON or a missing key yields null.
		if(info != null && info.agentSetting != null && info.agentSetting.mediasoupSetting != null && !"".equals(info.agentSetting.mediasoupSetting.trim())) {
			try {
				JSONObject json = new JSONObject(info.agentSetting.mediasoupSetting);
				JSONArray iceServers = json.getJSONArray("iceServers");
				return iceServers.toString();
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public LoginInfo getLoginInfo() {
		// The shared AgentSession itself is returned as the LoginInfo, so callers see the same
		// object the commands update.
		return AgentSession.getInstance();
	}

	public void setListener(QtbClientListener listener) {
		this.listener = listener;
		if(this.connection != null)
			this.connection.setListener(listener);
	}

	public QuestionDescInfo getQuestionDescInfo(String callId){
    	return AgentSession.getInstance().getQuestionDesc(callId);

	}

	public void setUploadTag(boolean isUploadLog){
		// The flag goes only to an existing connection and is not stored, so calling this before
		// Connect has no effect.
		if(this.connection != null)
			this.connection.setUploadLog(isUploadLog, context);
	}
}
