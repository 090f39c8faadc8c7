// Stand-in for org.webrtc.DefaultVideoDecoderFactory of the native WebRTC for Android library (an app brings the
// real one). Inert: remote frames come from the stand-in tracks.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
