// Stand-in for org.webrtc.VideoCodecStatus of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public enum VideoCodecStatus {
    REQUEST_SLI(2),
    NO_OUTPUT(1),
    OK(0),
    ERROR(-1),
    LEVEL_EXCEEDED(-2),
    MEMORY(-3),
    ERR_PARAMETER(-4),
    ERR_SIZE(-5),
    TIMEOUT(-6),
    UNINITIALIZED(-7),
    ERR_REQUEST_SLI(-12),
    FALLBACK_SOFTWARE(-13),
    TARGET_BITRATE_OVERSHOOT(-14);

    private final int number;

    VideoCodecStatus(int number) { this.number = number; }

    public int getNumber() { return number; }
}
