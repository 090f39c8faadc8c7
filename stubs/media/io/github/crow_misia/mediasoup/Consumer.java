// Stand-in for io.github.crow_misia.mediasoup.Consumer of the native mediasoup client for Android (an app brings
// the real one). Pausing disables its track; closing ends it. Its transport's stats count the frames of its
// track.
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

public class Consumer {
    public interface Listener {
        void onTransportClose(Consumer consumer);
    }

    private final String id;
    private final String producerId;
    private final String kind;
    private final String appData;
    private final MediaStreamTrack track;
    private final RtpReceiver rtpReceiver = new RtpReceiver();
    volatile boolean closed;
    volatile Listener listener;
    volatile String rtpParameters = "{}";
    final Transport.Count count = new Transport.Count();

    public Consumer(String id, String producerId, String kind, String appData, MediaStreamTrack track) {
        this.id = id;
        this.producerId = producerId;
        this.kind = kind;
        this.appData = appData == null ? "{}" : appData;
        this.track = track;
        if (track instanceof VideoTrack) ((VideoTrack) track).addSink(count);
    }

    public String getId() { return id; }

    public String getProducerId() { return producerId; }

    public String getKind() { return kind; }

    public MediaStreamTrack getTrack() { return track; }

    public String getAppData() { return appData; }

    /**
     * Gives a receiver made here and tied to nothing, whereas the real Consumer returns the
     * RtpReceiver of its WebRTC transceiver.
     */
    public RtpReceiver getRtpReceiver() { return rtpReceiver; }

    public void pause() { track.setEnabled(false); }

    public void resume() { track.setEnabled(true); }

    public void close() {
        if (closed) return;
        closed = true;
        track.dispose();
    }

    void transportClosed() {
        if (closed) return;
        close();
        if (listener != null) listener.onTransportClose(this);
    }
}
