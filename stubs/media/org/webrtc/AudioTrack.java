// Stand-in for org.webrtc.AudioTrack of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) { super(id, "audio"); }
}
