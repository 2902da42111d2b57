// Stand-in for WebRTC's camera enumerator: lists the device's cameras (android.hardware.Camera) by index.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator {
    /**
     * Names are bare indices here, unlike WebRTC's, which also state the camera's facing and
     * orientation.
     */
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(i);
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public CameraVideoCapturer createCapturer(String deviceName) {
        return new Camera1Capturer(deviceName);
    }
}
