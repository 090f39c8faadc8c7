// Stand-in for io.github.crow_misia.mediasoup.Producer of the native mediasoup client for Android (an app brings
// the real one). Its transport's stats count the frames of its track.
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;
import org.webrtc.VideoTrack;

public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final String id;
    private final String kind;
    private final String appData;
    private volatile MediaStreamTrack track;
    volatile boolean closed;
    volatile Listener listener;
    final Transport.Count count = new Transport.Count();
    volatile String rtpParameters = "{}";
    volatile RtpSender rtpSender;

    /** appData: a JSON object text, or "null" when none was given. */
    public Producer(String id, String kind, String appData, MediaStreamTrack track) {
        this.id = id;
        this.kind = kind;
        this.appData = appData == null ? "null" : appData;
        this.track = track;
        if (track instanceof VideoTrack) ((VideoTrack) track).addSink(count);
    }

    public String getId() { return id; }

    public String getKind() { return kind; }

    public MediaStreamTrack getTrack() { return track; }

    public String getAppData() { return appData; }

    public String getRtpParameters() { return rtpParameters; }

    public RtpSender getRtpSender() { return rtpSender; }

    /**
     * Moves only the frame counter; nothing passes the new track to the RtpSender built in
     * SendTransport.produce, whereas the real Producer's track replacement also sets it on its
     * sender.
     */
    public void setTrack(MediaStreamTrack track) {
        if (this.track instanceof VideoTrack) ((VideoTrack) this.track).removeSink(count);
        this.track = track;
        if (track instanceof VideoTrack) ((VideoTrack) track).addSink(count);
    }

    public void close() {
        if (!closed && rtpSender != null) rtpSender.dispose();
        if (track instanceof VideoTrack) ((VideoTrack) track).removeSink(count);
        closed = true;
    }

    void transportClosed() {
        if (closed) return;
        close();
        if (listener != null) listener.onTransportClose(this);
    }
}
