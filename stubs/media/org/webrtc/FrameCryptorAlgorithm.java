// Stand-in for org.webrtc.FrameCryptorAlgorithm of the native WebRTC for Android library (webrtc-sdk flavour; an app
// brings the real one).
package org.webrtc;

public enum FrameCryptorAlgorithm {
    AES_GCM
}
