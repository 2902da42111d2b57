// Stand-in for WebRTC's camera capturer (no frames): opens, switches and releases the device's camera
// (android.hardware.Camera) and tells its observer.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class Camera1Capturer implements CameraVideoCapturer {
    private String cameraName;
    private CapturerObserver capturerObserver;
    private Camera camera;

    Camera1Capturer(String cameraName) {
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Width, height and framerate are ignored and the camera opens on the calling thread,
        // whereas WebRTC's capturer opens it on its camera thread in a matching format.
        camera = Camera.open(Integer.parseInt(cameraName));
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        camera.release();
        camera = null;
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        cameraName = String.valueOf((Integer.parseInt(cameraName) + 1) % count);
        camera.release();
        camera = Camera.open(Integer.parseInt(cameraName));
        switchEventsHandler.onCameraSwitchDone(new Camera1Enumerator().isFrontFacing(cameraName));
    }
}
