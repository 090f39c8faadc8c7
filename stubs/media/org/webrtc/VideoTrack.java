// Stand-in for org.webrtc.VideoTrack of the native WebRTC for Android library (an app brings the real one).
// Frames from its source go to every sink while the track is live and enabled. A remote track (a consumer's)
// gets small synthetic frames, standing in for the decoded stream, while it has sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final FrameFeed remoteFeed;

    public VideoTrack(String id, boolean remote) {
        super(id, "video");
        remoteFeed = remote ? new FrameFeed(this::deliver) : null;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
        if (remoteFeed != null && live()) remoteFeed.start(64, 48, 15);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
        if (remoteFeed != null && sinks.isEmpty()) remoteFeed.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (remoteFeed != null) remoteFeed.stop();
        sinks.clear();
    }

    void deliver(VideoFrame frame) {
        if (!live() || !enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
