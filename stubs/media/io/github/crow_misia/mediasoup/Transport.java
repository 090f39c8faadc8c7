// Stand-in for io.github.crow_misia.mediasoup.Transport of the native mediasoup client for Android (an app brings
// the real one). On its first produce or consume it calls onConnect with the client's DTLS parameters and then
// reports "connected"; closing it closes its producers and consumers. getStats reports what its producers' and
// consumers' tracks carry (see Count), with only the fields the SDK reads, unless a test set the stats.
package io.github.crow_misia.mediasoup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.ArrayDeque;

public abstract class Transport {
    public interface Listener {
        String onConnect(Transport transport, String dtlsParameters);

        void onConnectionStateChange(Transport transport, String newState);
    }

    private static final String DTLS_PARAMETERS = "{\"role\":\"client\",\"fingerprints\":[{\"algorithm\":\"sha-256\","
            + "\"value\":\"00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\"}]}";

    private final Listener listener;
    private final String id;
    private volatile String connectionState = "new";
    private volatile boolean closed;
    private volatile String stats;

    Transport(Listener listener, String id) {
        this.listener = listener;
        this.id = id;
    }

    public String getId() { return id; }

    public boolean getClosed() { return closed; }

    public String getStats() {
        if (stats != null) return stats;
        JSONArray reports = new JSONArray();
        try {
            report(reports);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reports.toString();
    }

    /** Stand-in only: the stats JSON array that getStats returns instead of its own reports. */
    public void setStats(String stats) { this.stats = stats; }

    /** Adds the reports of its open producers or consumers. */
    abstract void report(JSONArray reports) throws JSONException;

    /** The codec report of the first codec that rtpParameters name (mimeType "" when they name none). */
    static JSONObject codec(String id, String rtpParameters) throws JSONException {
        JSONArray codecs = new JSONObject(rtpParameters).optJSONArray("codecs");
        return new JSONObject().put("type", "codec").put("id", id)
                .put("mimeType", codecs != null ? codecs.getJSONObject(0).getString("mimeType") : "");
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            connectionState = "closed";
        }
        closeChildren();
    }

    abstract void closeChildren();

    synchronized void connectIfNeeded() {
        if (closed) throw new IllegalStateException("closed");
        if (!"new".equals(connectionState)) return;
        listener.onConnect(this, DTLS_PARAMETERS);
        connectionState = "connected";
        listener.onConnectionStateChange(this, connectionState);
    }

    /**
     * Counts the frames of a producer's or consumer's video track, as a sink of it (an audio track carries no
     * frames here, so its counts stay 0). A frame's bytes are its I420 size (the Y plane and the two chroma
     * planes), standing in for the encoded size; a frame is one packet, and none is lost on loopback.
     */
    static final class Count implements VideoSink {
        private final ArrayDeque<Long> lastSecond = new ArrayDeque<>();
        private long frames, bytes;
        private int width, height;

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            width = frame.getBuffer().getWidth();
            height = frame.getBuffer().getHeight();
            frames++;
            bytes += width * height + 2L * ((width + 1) / 2) * ((height + 1) / 2);
            lastSecond.add(System.nanoTime());
            framesInLastSecond();
        }

        /** The frame rate: the frames of the last second. */
        private int framesInLastSecond() {
            while (!lastSecond.isEmpty() && System.nanoTime() - lastSecond.peek() > 1e9) lastSecond.poll();
            return lastSecond.size();
        }

        /** An inbound-rtp (received) or outbound-rtp report; for video with the last frame's size and the frame rate. */
        synchronized JSONObject report(boolean received, String kind) throws JSONException {
            JSONObject report = received
                    ? new JSONObject().put("type", "inbound-rtp").put("packetsReceived", frames).put("packetsLost", 0)
                            .put("bytesReceived", bytes).put("timestamp", System.currentTimeMillis())
                    : new JSONObject().put("type", "outbound-rtp").put("bytesSent", bytes);
            return "video".equals(kind) ? report.put("framesPerSecond", framesInLastSecond())
                    .put("frameWidth", width).put("frameHeight", height) : report;
        }
    }
}
