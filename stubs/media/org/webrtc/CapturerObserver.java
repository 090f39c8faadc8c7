// Stand-in for org.webrtc.CapturerObserver of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
