// Stand-in for org.webrtc.audio.AudioDeviceModule of the native WebRTC for Android library (an app brings the real one).
package org.webrtc.audio;

public interface AudioDeviceModule {
    /** Gives up the caller's reference; the stand-in holds nothing native. */
    void release();
}
