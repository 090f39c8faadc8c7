// Stand-in for io.github.crow_misia.mediasoup.RecvTransport of the native mediasoup client for Android (an app
// brings the real one). consume blocks like the real one and connects on first use; a video consumer's track gets
// small synthetic frames standing in for the decoded remote stream.
package io.github.crow_misia.mediasoup;

import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecvTransport extends Transport {
    public interface Listener extends Transport.Listener {
    }

    private final List<Consumer> consumers = new CopyOnWriteArrayList<>();

    RecvTransport(Listener listener, String id) {
        super(listener, id);
    }

    public Consumer consume(Consumer.Listener consumerListener, String id, String producerId, String kind,
            String rtpParameters, String appData) {
        connectIfNeeded();
        MediaStreamTrack track = "video".equals(kind) ? new VideoTrack(id, true) : new AudioTrack(id);
        Consumer consumer = new Consumer(id, producerId, kind, appData, track);
        consumer.listener = consumerListener;
        consumer.rtpParameters = rtpParameters;
        consumers.add(consumer);
        return consumer;
    }

    @Override
    void report(JSONArray reports) throws JSONException {
        for (Consumer consumer : consumers) {
            if (consumer.closed) continue;
            String codecId = "codec-" + consumer.getId();
            reports.put(codec(codecId, consumer.rtpParameters)).put(consumer.count.report(true, consumer.getKind())
                    .put("trackIdentifier", consumer.getTrack().id()).put("codecId", codecId));
        }
    }

    @Override
    void closeChildren() {
        for (Consumer consumer : consumers) consumer.transportClosed();
        consumers.clear();
    }
}
