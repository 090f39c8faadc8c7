// Stand-in for org.webrtc.AudioSource of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
