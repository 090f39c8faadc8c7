// Stand-in for org.webrtc.MediaConstraints of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public class MediaConstraints {
}
