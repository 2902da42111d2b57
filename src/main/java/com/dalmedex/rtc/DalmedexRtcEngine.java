/*
 * Process-wide entry point that owns at most one Room at a time and forwards media and recording
 * calls to it. Initialize must run first: it stores the application context, then uses it to set
 * up MediasoupClient and the peer connection factory. setup or the setters store the server
 * address, ICE servers and event handler, and joinRoom closes any current room and builds a new
 * one from them. Each room call is skipped while no room is joined.
 */
package com.dalmedex.rtc;

import android.content.Context;

import com.dalmedex.rtc.Util.PeerConnectionUtils;
import com.dalmedex.rtc.Util.UrlFactory;
import com.dalmedex.rtc.View.DalmedexVideoView;

import java.util.List;

import org.mediasoup.droid.MediasoupClient;

public class DalmedexRtcEngine {

    /**
     * Created lazily by getInstance; the static Initialize does not create it.
     */
    private static DalmedexRtcEngine s_DalmedexRtcEngine;
    private static Context s_ApplicationContext;

    private IRtcEngineEventHandler m_eventHandler;
    private Room m_room;
    /**
     * Read only by the option-taking joinRoom, and only when that option asks for relay.
     */
    private List<IceServer> m_iceServers;

    public static void Initialize(Context applicationContext) {
        // Must be set before the two calls below, which read it back through
        // getApplicationContext.
        s_ApplicationContext = applicationContext;
        //初始化MediasoupClient
        MediasoupClient.initialize(getApplicationContext());
        //初始化PeerConnectionFactory
        PeerConnectionUtils.createPeerConnectionFactory(getApplicationContext());
    }

    public static Context getApplicationContext() {
        return s_ApplicationContext;
    }

    public static DalmedexRtcEngine getInstance() {
        if (s_DalmedexRtcEngine == null) {
            s_DalmedexRtcEngine = new DalmedexRtcEngine();
        }
        return s_DalmedexRtcEngine;
    }

    public void setRtcEngineEventHandler(IRtcEngineEventHandler eventHandler){
        m_eventHandler = eventHandler;
    }

    public void setRtcIceServers(List<IceServer> iceServers){
        m_iceServers = iceServers;
    }

    /**
     * The address goes into UrlFactory's static state, so every room built afterwards uses it.
     */
    public void setup(String address , IRtcEngineEventHandler eventHandler, List<IceServer> iceServers) {
        UrlFactory.setAddress(address);
        m_iceServers = iceServers;
        m_eventHandler = eventHandler;
    }

    public void joinRoom(String roomId, String peerId) {
        // The room takes the handler current at join time, so set it before joining. A room
        // still joined is left first.
        leaveRoom();
        m_room = new Room(m_eventHandler);
        m_room.Join(roomId,peerId,null);
    }
    public void joinRoom(String roomId, String peerId, DalmedexRoomOption inRoomOption) {
        leaveRoom();
        m_room = new Room(m_eventHandler);
        // With relay off the room gets null ICE servers; with no option the three-argument Join is
        // used, as in the other overload.
        if(inRoomOption != null){
            List<IceServer> iceServers = null;
            if(inRoomOption.isRelay()){
                iceServers = m_iceServers;
            }
            m_room.Join(roomId,peerId,inRoomOption,iceServers);
        }else {
            m_room.Join(roomId,peerId,null);
        }
    }

    public void switchCamera(){
        if(m_room != null){
            m_room.switchCamera();
        }
    }

    public void disableVideo(){
        if(m_room != null){
            m_room.disableVideo();
        }

    }

    public void enableVideo() {
        if(m_room != null) {
            m_room.enableVideo();
        }
    }

    /**
     * Nulling m_room after close turns later forwarding calls into no-ops, so leaveRoom can run
     * repeatedly.
     */
    public void leaveRoom() {
        if(m_room != null) {
            m_room.close();
            m_room = null;
        }
    }

    public void startRecord() {
        if(m_room != null) {
            m_room.startRecord();
        }
    }

    public void stopRecord() {
        if(m_room != null) {
            m_room.stopRecord();
        }
    }

    public void end() {
        if(m_room != null) {
            m_room.end();
        }
    }

    public void disableAudio() {
        if(m_room != null) {
            m_room.disableAudio();
        }
    }

    public void enableAudio() {
        if(m_room != null) {
            m_room.enableAudio();
        }
    }

    public DalmedexVideoView CreateRendererView(Context context){
        // The view gets whatever room is current at creation, null before any join, and shares the
        // peer connection factory's EGL context.
        DalmedexVideoView dalmedexVideoView = new DalmedexVideoView(context, m_room);
        dalmedexVideoView.init(PeerConnectionUtils.getEglContext(), null);
        return dalmedexVideoView;
    }
}
