// Stand-in for org.webrtc.RtpReceiver of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public class RtpReceiver {
    /** Stand-in constructor (the real one wraps a native receiver). */
    public RtpReceiver() {}
}
