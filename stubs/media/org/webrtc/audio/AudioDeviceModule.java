// Stand-in for org.webrtc.audio.AudioDeviceModule of the native WebRTC for Android library (an app brings the real one).
package org.webrtc.audio;

public interface AudioDeviceModule {
}
