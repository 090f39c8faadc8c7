// Stand-in for org.webrtc.FrameCryptorFactory of the native WebRTC for Android library (webrtc-sdk flavour; an app
// brings the real one). Nothing is encrypted.
package org.webrtc;

public class FrameCryptorFactory {
    public static FrameCryptorKeyProvider createFrameCryptorKeyProvider(boolean sharedKey, byte[] ratchetSalt,
            int ratchetWindowSize, byte[] uncryptedMagicBytes) {
        return new FrameCryptorKeyProvider(sharedKey);
    }

    public static FrameCryptor createFrameCryptorForRtpSender(PeerConnectionFactory factory, RtpSender rtpSender,
            String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
        return new FrameCryptor(participantId, keyProvider);
    }

    public static FrameCryptor createFrameCryptorForRtpReceiver(PeerConnectionFactory factory, RtpReceiver rtpReceiver,
            String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
        return new FrameCryptor(participantId, keyProvider);
    }
}
