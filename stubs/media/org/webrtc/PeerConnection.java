// Stand-in for org.webrtc.PeerConnection of the native WebRTC for Android library (an app brings the real one):
// only the ICE server and configuration types the room layer hands to mediasoup.
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public enum IceTransportPolicy { RELAY, NOHOST, ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportPolicy iceTransportPolicy = IceTransportPolicy.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private PeerConnection() {}
}
