// Stand-in for org.webrtc.FrameCryptorFactory of the native WebRTC for Android library (webrtc-sdk flavour; an app
// brings the real one). Nothing is encrypted.
package org.webrtc;

public class FrameCryptorFactory {
    public static FrameCryptorKeyProvider createFrameCryptorKeyProvider(boolean sharedKey, byte[] ratchetSalt,
            int ratchetWindowSize, byte[] uncryptedMagicBytes) {
        return new FrameCryptorKeyProvider();
    }
}
