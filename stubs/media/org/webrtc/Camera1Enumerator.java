// Stand-in for org.webrtc.Camera1Enumerator of the native WebRTC for Android library (an app brings the real one).
// Device names are the android.hardware.Camera indexes.
package org.webrtc;

import android.hardware.Camera;

/**
 * Unknown names answer false for both facings here, where the library throws
 * IllegalArgumentException. Capturers are the synthetic CameraCapturer, not the library's
 * Camera1Capturer.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {}

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(i);
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private int facing(String deviceName) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Integer.parseInt(deviceName), info);
            return info.facing;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler);
    }
}
