/*
 * Java side of a native call engine from xnrtc_so: one process-wide instance holds an opaque
 * native handle, and each instance method forwards to a native function with that handle as first
 * argument. Init must supply an Android Context before StartCapture, which feeds a WebRTC
 * VideoCapturer into a native video source and sets the local preview sink; SetVideoRenderView
 * sets the remote sink. AudioTransport and VideoTransport hand out WebrtcUdpTransportBase wrappers
 * around native transport handles. dispose releases the native object and clears the singleton, so
 * the next getInstance builds a new one.
 */
package com.dalmedex.xnRtc.CallWraper;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;

public class CallWraperBase {


    static {
        // Runs once at class load, before any native call; c++_shared comes first because
        // libraries built against the shared C++ runtime need it loaded before them.
        System.loadLibrary("c++_shared");
        System.loadLibrary("xnrtc_so");
    }

    /**
     * Set by Init; StartCapture hands it to the capturer, so Init has to run before any capture.
     */
    private static Context s_context;
    public final static int CAPTURE_WIDTH = 300;
    public final static int CAPTURE_HEIGHT = 400;
    private static final int CAPTURE_FPS = 20;
    /**
     * Created by the first StartCapture with no shared context and a pixel-buffer config, then
     * reused by later captures and instances; dispose does not release it.
     */
    private static EglBase s_rootEglBase ;
    private static CallWraperBase s_CallWraperBase;
    /**
     * Opaque native pointer passed to every native call; dispose sets it to 0 after releasing the
     * native object.
     */
    private long nativeHandle;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Creates the instance on first use with nativeGetCallWraperBase(false) and returns that same
     * one until dispose clears it.
     */
    public static CallWraperBase getInstance(){
        if (s_CallWraperBase == null){
            s_CallWraperBase = new CallWraperBase(nativeGetCallWraperBase(false));
        }
        return s_CallWraperBase;
    }

    public static void Init(Context c){
        s_context = c;
        ContextUtils.initialize(c);
    }

    public CallWraperBase(long handle){
        nativeHandle = handle;
    }

    /**
     * The capturer is initialized with the helper, the context from Init and the native source's
     * observer before startCapture asks for 300x400 frames at 20 fps; the local sink is attached
     * only after that.
     */
    void StartCapture(VideoSink video, VideoCapturer videoCapture)
    {
        if (s_rootEglBase == null){
            s_rootEglBase = EglBase.create(null, EglBase.CONFIG_PIXEL_BUFFER);
        }
        // Create video capturer surfaceTextureHelper; the one of an earlier capture is released.
        if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
        surfaceTextureHelper = SurfaceTextureHelper.create("VideoCapThread", s_rootEglBase.getEglBaseContext());
        VideoSource source = new VideoSource(nativeSource(nativeHandle));
        CapturerObserver observer = source.getCapturerObserver();
        videoCapture.initialize(surfaceTextureHelper, s_context, observer);
        videoCapture.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS);
        nativeSetLocalView(nativeHandle, video);
    }

    public void SetVideoRenderView(VideoSink video)
    {
        nativeSetRemote(nativeHandle, video);
    }

    public void Config(boolean enableExternalTransport, String stunHost, boolean strictAudio){
        nativeConfig(nativeHandle, enableExternalTransport, stunHost, strictAudio);
    }

    public void CreateCallAndAudioDevice(){
        nativeCreateCallAndAudioDevice(nativeHandle);
    }

    public void Start(){
        nativeStart(nativeHandle);
    }

    public void Stop(){
        nativeStop(nativeHandle);
    }

    public void StartOnlySend(){
        nativeStartOnlySend(nativeHandle);
    }

    public void StartOnlyRecv(){
        nativeStartOnlyRecv(nativeHandle);
    }

    public WebrtcUdpTransportBase AudioTransport(){
        return new WebrtcUdpTransportBase(nativeAudioTransport(nativeHandle));
    }

    public WebrtcUdpTransportBase VideoTransport(){
        return new WebrtcUdpTransportBase(nativeVideoTransport(nativeHandle));
    }

    public void AddTabCall()
    {
    }

    public boolean SendTelephoneEvent(int code,
                                      int end,
                                      int inBand,
                                      int length){
        // The code argument is passed as the native event parameter, and the native result is
        // returned as is.
        return nativeSendTelephoneEvent(nativeHandle, code, end, inBand, length);
    }

    public void SendAgent(String agent, long id){
        // Sends the native initial heartbeat packet carrying agent and id.
        nativeSendInitHeartBeatPack(nativeHandle, agent, id);
    }

    public boolean SetInputMute(boolean muteStatus){
        return nativeSetInputMute(nativeHandle, muteStatus);
    }

    public int GetSoundQuality(){
        return nativeGetSoundQuality(nativeHandle);
    }


    public void removeTabCall()
    {
    }

    /**
     * Disposes the capture helper before releasing the native object, and clears the singleton so
     * getInstance starts over.
     */
    public void dispose(){
        if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
        nativeRelease(nativeHandle);
        s_CallWraperBase = null;
        nativeHandle = 0;
    }

    public static native long nativeGetCallWraperBase(boolean IsRegistered);
    public native void nativeAddTabCall(String module, short port);
    public native void nativeRemoveTabCall();
    public native void nativeConfig(long nativeHandle, boolean enableExternalTransport, String stunHost, boolean strictAudio);
    public native void nativeCreateCallAndAudioDevice(long nativeHandle);

    public native long nativeSource(long nativeHandle);
    public native long nativeSetLocalView(long nativeHandle, VideoSink localView);
    public native long nativeSetRemote(long nativeHandle, VideoSink remote);

    public native void nativeStart(long nativeHandle);
    public native void nativeStop(long nativeHandle);
    public native void nativeStartOnlySend(long nativeHandle);
    public native void nativeStartOnlyRecv(long nativeHandle);
    public native void nativeRelease(long nativeHandle);

    public native boolean nativeSetInputMute(long nativeHandle, boolean muted);
    public native int nativeGetSoundQuality(long nativeHandle);
    public static native void nativeInitLog(String path);

    public native long nativeAudioTransport(long nativeHandle);
    public native long nativeVideoTransport(long nativeHandle);
    public native boolean nativeSendTelephoneEvent(long nativeHandle,
                                                      int event,
                                                      int end,
                                                      int inBand,
                                                      int length);
    public native void nativeSendInitHeartBeatPack(long nativeHandle, String agent, long id);


    public static void InitLog(String path){
        nativeInitLog(path);
    }

}
