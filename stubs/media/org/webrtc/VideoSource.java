// Stand-in for org.webrtc.VideoSource of the native WebRTC for Android library (an app brings the real one).
// Its capturer observer passes each frame to the tracks made from it, and sets them live or ended as the capturer
// starts or stops.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { for (VideoTrack track : tracks) track.setLive(success); }
        @Override public void onCapturerStopped() { for (VideoTrack track : tracks) track.setLive(false); }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void dispose() { tracks.clear(); }
}
