package com.dalmedex.qtbclient;

/**
 * When QtbClient.sendLogin finds the client already logged in, it fires onLoginSuccess and then
 * onStateChanged(Agent_Waiting) without sending a login. Handlers can therefore see both without a
 * server reply.
 */
public interface QtbClientListener {

    /**
     * Callback on wire protocol Connected
     * The app Should Send Login Message to the server
     */
    void onConnect();

    /**
     * Callback on wire protocol Disconnected
     */
    void onDisconnect(int code);

    /**
     * Callback on successfully login
     * Login Type should be sent by client Before login
     *
     * The App Should Send Sync Message to server,
     * So that the server will sync the Calls Associated the user
     */
    void onLoginSuccess();

    /**
     * Callback on login error
     *
     * @param errCode 	Error Code
     * @param errMsg 	Error Message
     */
    void onLoginError(int errCode, String errMsg);

    /**
     * Callback on successfully logout
     */
    void onLogoutSuccess();

    /**
     *
     * Callback on error on logout
     * @param errCode 	Error Code
     * @param errMsg 	Error Message
     */
    void onLogoutError(int errCode, String errMsg);

    /**
     * Callback on successfully make call to gateway/other agent/keyword
     * @param callID 	the call ID
     */
    void onCalling(String callID);

    /**
     * Callback on call established
     * @param callID 	the call ID
     * @param mediaInfo 	the media info
     */
    void onCallEstablished(String callID, String mediaInfo);

    /**
     * Callback on on a call released
     * A call may be Released after you make a call
     *
     * @param callID 	the call ID
     * @param releaseInitType 	who does this release initiated, local means the user 客户, remote means server
     * @param releaser 	who do this release
     */
    void onCallReleased(String callID, String releaseInitType, String releaser);

    /**
     * Callback when the media of a call is built
     *
     * @param callID 	the call ID
     * @param rtcAddress 	the rtc address
     */
    void onMediaBuild(String callID, String rtcAddress);

    /**
     * Callback on ringing from gateway/other agents
     *
     * @param callID 	the call ID
     * @param caller 	the caller
     * @param callType the calltype
     */
    void onCallIn(String callID, String caller, CallType callType);

    void onTransferSuccess();

    void onTransferToMeSuccess(String fromCallID, String toCallID);

    void onCallError(int answerFail,String message);

    void onStartConferenceSuccess();

    void onStartConferenceError(int failCode, String message);

    void onOtherLeaveConference(String callID);

    void onCallEstablishedReal(String callID);//真正建立了通话的callback

    void onTransferError(int failCode, String message);

    /**
     * @param state the state
     */
    void onStateChanged(StateType state);

   /**
     * Callback when the agent is forced to log out
     */
    void onForceLogout(int state, String errMsg);

    void onStartMonitor();

    void onMonitorStopped();

    void onStartMonitorToMe(String callID);

    void onQuestionCalling(String callID, String message);//问询进线开始振铃

    void onQuestionCancel(String callID);//问询结束

    void onQuestionError(String callId,String msg);

    void onQuestionBuild(String callID, TargetType calleeType, String buildInfo);

    /**
     * This is the only default method. Every other callback must be implemented, even if it is
     * left empty.
     */
    default void onUploadLog(String callId, String path, String info){}

}
