// Stand-in for the camera capturers (org.webrtc.CameraCapturer) of the native WebRTC for Android library (an app
// brings the real one). A camera its enumerator lists delivers small synthetic I420 frames from a background
// thread; any other name fails with onCameraError.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/**
 * No camera is opened here: the SurfaceTextureHelper and Context are ignored, and frames are CPU
 * I420 buffers rather than the texture frames the library's capturers deliver.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private final FrameFeed feed = new FrameFeed(this::deliver);
    private volatile String cameraName;
    private volatile boolean firstFrame;
    private CapturerObserver observer;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // The check runs at once on the caller's thread, where the library opens the camera
        // asynchronously.
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            eventsHandler.onCameraError("Camera " + cameraName + " is not available");
            observer.onCapturerStarted(false);
            return;
        }
        eventsHandler.onCameraOpening(cameraName);
        observer.onCapturerStarted(true);
        firstFrame = true;
        feed.start(width, height, framerate);
    }

    private void deliver(VideoFrame frame) {
        if (firstFrame) {
            firstFrame = false;
            eventsHandler.onFirstFrameAvailable();
        }
        observer.onFrameCaptured(frame);
    }

    @Override
    public void stopCapture() {
        if (!feed.stop()) return;
        observer.onCapturerStopped();
        eventsHandler.onCameraClosed();
    }

    @Override
    public void dispose() { stopCapture(); }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera " + cameraName);
            return;
        }
        // Only the name changes here, and a running feed goes on as before, unlike the library,
        // which restarts capture on the new camera.
        this.cameraName = cameraName;
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    }
}
