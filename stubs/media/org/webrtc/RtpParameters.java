// Stand-in for org.webrtc.RtpParameters of the native WebRTC for Android library (an app brings the real one):
// only the send encodings.
package org.webrtc;

public class RtpParameters {
    public static class Encoding {
        public String rid;
        public boolean active;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;
        public String scalabilityMode;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    private RtpParameters() {}
}
