package com.dalmedex.rtc.Util;

import android.content.Context;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One factory and one EGL context for the process, shared by every room and renderer.
 */
public class PeerConnectionUtils {
    private static Context sContext;
    private static EglBase sEglBase;
    private static PeerConnectionFactory sFactory;

    public static void createPeerConnectionFactory(Context context) {
        sContext = context;
        sEglBase = EglBase.create();
        sFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static EglBase.Context getEglContext() {
        return sEglBase.getEglBaseContext();
    }

    public static AudioTrack createAudioTrack(String id) {
        return sFactory.createAudioTrack(id, sFactory.createAudioSource(new MediaConstraints()));
    }

    /**
     * The front camera if there is one, else the first; null when the device has no camera.
     */
    public static CameraVideoCapturer createCamCapturer() {
        Camera1Enumerator enumerator = new Camera1Enumerator();
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name);
            }
        }
        return names.length > 0 ? enumerator.createCapturer(names[0]) : null;
    }

    /**
     * Starts the capturer and returns a track of what it captures.
     */
    public static VideoTrack createVideoTrack(CameraVideoCapturer capturer, String id) {
        VideoSource source = sFactory.createVideoSource(false);
        capturer.initialize(SurfaceTextureHelper.create("CaptureThread", getEglContext()), sContext,
                source.getCapturerObserver());
        capturer.startCapture(640, 480, 30);
        return sFactory.createVideoTrack(id, source);
    }
}
