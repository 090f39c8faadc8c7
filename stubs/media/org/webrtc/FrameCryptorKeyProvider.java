// Stand-in for org.webrtc.FrameCryptorKeyProvider of the native WebRTC for Android library (webrtc-sdk flavour; an
// app brings the real one).
package org.webrtc;

public class FrameCryptorKeyProvider {
    FrameCryptorKeyProvider() {}
}
