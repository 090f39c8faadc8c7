// Stand-in for org.webrtc.VideoEncoderFactory of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public interface VideoEncoderFactory {
    interface VideoEncoderSelector {
    }

    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();

    default VideoCodecInfo[] getImplementations() { return getSupportedCodecs(); }

    default VideoEncoderSelector getEncoderSelector() { return null; }
}
