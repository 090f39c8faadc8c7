// Stand-in for org.webrtc.VideoSink of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
