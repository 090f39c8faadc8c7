// Stand-in for org.webrtc.PeerConnection of the native WebRTC for Android library (an app brings the real one):
// only the ICE server and configuration types the room layer hands to mediasoup.
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public static class IceServer {
        private IceServer() {}

        public static Builder builder(List<String> urls) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public Builder setUsername(String username) { return this; }

            public Builder setPassword(String password) { return this; }

            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private PeerConnection() {}
}
