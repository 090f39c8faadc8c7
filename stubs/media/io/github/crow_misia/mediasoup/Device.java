// Stand-in for io.github.crow_misia.mediasoup.Device of the native mediasoup client for Android (an app brings the
// real one). Its RTP capabilities are the router's as loaded.
package io.github.crow_misia.mediasoup;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class Device {
    private final PeerConnectionFactory peerConnectionFactory;
    private volatile String rtpCapabilities;

    public Device(PeerConnectionFactory peerConnectionFactory) {
        this.peerConnectionFactory = peerConnectionFactory;
    }

    /**
     * Keeps the router's capabilities verbatim and ignores rtcConfig, whereas the real Device
     * derives its own capabilities from the router's and the local codecs.
     */
    public void load(String routerRtpCapabilities, PeerConnection.RTCConfiguration rtcConfig) {
        rtpCapabilities = routerRtpCapabilities;
    }

    public String getRtpCapabilities() { return rtpCapabilities; }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters,
            PeerConnection.RTCConfiguration rtcConfig, String appData) {
        checkLoaded();
        return new SendTransport(listener, id, peerConnectionFactory);
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters,
            PeerConnection.RTCConfiguration rtcConfig, String appData) {
        checkLoaded();
        return new RecvTransport(listener, id);
    }

    public void dispose() {}

    private void checkLoaded() {
        if (rtpCapabilities == null) throw new IllegalStateException("not loaded");
    }
}
