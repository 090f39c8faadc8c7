// Stand-in for org.webrtc.VideoDecoderFactory of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public interface VideoDecoderFactory {
}
