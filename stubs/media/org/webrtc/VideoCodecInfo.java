// Stand-in for org.webrtc.VideoCodecInfo of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

import java.util.Map;

public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
    }
}
