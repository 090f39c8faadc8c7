// Stand-in for io.github.crow_misia.mediasoup.Consumer of the native mediasoup client for Android (an app brings
// the real one). Pausing disables its track; closing ends it.
package io.github.crow_misia.mediasoup;

import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpReceiver;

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
    private volatile boolean closed;
    volatile Listener listener;

    public Consumer(String id, String producerId, String kind, String appData, MediaStreamTrack track) {
        this.id = id;
        this.producerId = producerId;
        this.kind = kind;
        this.appData = appData == null ? "{}" : appData;
        this.track = track;
    }

    public String getId() { return id; }

    public String getProducerId() { return producerId; }

    public String getKind() { return kind; }

    public MediaStreamTrack getTrack() { return track; }

    public String getAppData() { return appData; }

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
