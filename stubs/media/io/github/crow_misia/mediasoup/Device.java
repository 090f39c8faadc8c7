// Stand-in for io.github.crow_misia.mediasoup.Device of the native mediasoup client for Android (an app brings the
// real one). Its RTP capabilities are the router's as loaded; it can produce a kind the router has codecs for.
package io.github.crow_misia.mediasoup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class Device {
    private final PeerConnectionFactory peerConnectionFactory;
    private volatile String rtpCapabilities;

    public Device(PeerConnectionFactory peerConnectionFactory) {
        this.peerConnectionFactory = peerConnectionFactory;
    }

    public void load(String routerRtpCapabilities, PeerConnection.RTCConfiguration rtcConfig) {
        rtpCapabilities = routerRtpCapabilities;
    }

    public boolean getLoaded() { return rtpCapabilities != null; }

    public String getRtpCapabilities() { return rtpCapabilities; }

    public boolean canProduce(String kind) {
        checkLoaded();
        try {
            JSONArray codecs = new JSONObject(rtpCapabilities).optJSONArray("codecs");
            for (int i = 0; codecs != null && i < codecs.length(); i++) {
                if (kind.equals(codecs.getJSONObject(i).optString("kind"))) return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters,
            PeerConnection.RTCConfiguration rtcConfig, String appData) {
        checkLoaded();
        return new SendTransport(listener, id, appData, peerConnectionFactory);
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id, String iceParameters,
            String iceCandidates, String dtlsParameters, String sctpParameters,
            PeerConnection.RTCConfiguration rtcConfig, String appData) {
        checkLoaded();
        return new RecvTransport(listener, id, appData);
    }

    public void dispose() {}

    private void checkLoaded() {
        if (!getLoaded()) throw new IllegalStateException("not loaded");
    }
}
