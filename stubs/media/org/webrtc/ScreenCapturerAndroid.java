// Stand-in for org.webrtc.ScreenCapturerAndroid of the native WebRTC for Android library (an app brings the real
// one). No MediaProjection: it delivers small synthetic I420 frames from a background thread.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * The permission Intent is ignored, and getMediaProjection gives null even while capturing.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    private volatile CapturerObserver capturerObserver;
    private final FrameFeed feed = new FrameFeed(frame -> capturerObserver.onFrameCaptured(frame));

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        capturerObserver.onCapturerStarted(true);
        feed.start(width, height, framerate);
    }

    @Override
    public void stopCapture() {
        if (!feed.stop()) return;
        capturerObserver.onCapturerStopped();
        // The library unregisters this callback before stopping its projection, so it never calls
        // onStop here as this stub does.
        mediaProjectionCallback.onStop();
    }

    @Override
    public void dispose() { stopCapture(); }

    public boolean isScreencast() { return true; }

    public MediaProjection getMediaProjection() { return null; }
}
