// Stand-in for io.github.crow_misia.mediasoup.Producer of the native mediasoup client for Android (an app brings
// the real one).
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;

public class Producer {
    public interface Listener {
        void onTransportClose(Producer producer);
    }

    private final String id;
    private final String kind;
    private final String appData;
    private volatile MediaStreamTrack track;
    private volatile boolean closed;
    volatile Listener listener;
    volatile String rtpParameters = "{}";
    volatile RtpSender rtpSender;

    /** appData: a JSON object text, or "null" when none was given. */
    public Producer(String id, String kind, String appData, MediaStreamTrack track) {
        this.id = id;
        this.kind = kind;
        this.appData = appData == null ? "null" : appData;
        this.track = track;
    }

    public String getId() { return id; }

    public String getKind() { return kind; }

    public MediaStreamTrack getTrack() { return track; }

    public String getAppData() { return appData; }

    public String getRtpParameters() { return rtpParameters; }

    public RtpSender getRtpSender() { return rtpSender; }

    public void setTrack(MediaStreamTrack track) { this.track = track; }

    public void close() {
        if (!closed && rtpSender != null) rtpSender.dispose();
        closed = true;
    }

    void transportClosed() {
        if (closed) return;
        close();
        if (listener != null) listener.onTransportClose(this);
    }
}
