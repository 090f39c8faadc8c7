// Stand-in for io.github.crow_misia.mediasoup.SendTransport of the native mediasoup client for Android (an app
// brings the real one). produce blocks like the real one: connect on first use, then onProduce, whose answer is
// the producer's id. A video producer's RtpSender runs an encoder of the producer's codec on its frames.
package io.github.crow_misia.mediasoup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpParameters;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendTransport extends Transport {
    public interface Listener extends Transport.Listener {
        String onProduce(Transport transport, String kind, String rtpParameters, String appData);
    }

    private final Listener listener;
    private final PeerConnectionFactory peerConnectionFactory;
    private final List<Producer> producers = new CopyOnWriteArrayList<>();

    SendTransport(Listener listener, String id, PeerConnectionFactory peerConnectionFactory) {
        super(listener, id);
        this.listener = listener;
        this.peerConnectionFactory = peerConnectionFactory;
    }

    /** codec: a codec capability JSON object or a codec name such as "H264"; null means VP8 / opus. */
    public Producer produce(Producer.Listener producerListener, MediaStreamTrack track,
            List<RtpParameters.Encoding> encodings, String codecOptions, String codec, String appData) {
        connectIfNeeded();
        String kind = track.kind();
        String rtpParameters;
        try {
            rtpParameters = rtpParameters(kind, encodings, codec);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String id = listener.onProduce(this, kind, rtpParameters, appData == null ? "{}" : appData);
        Producer producer = new Producer(id, kind, appData == null ? "null" : appData, track);
        producer.listener = producerListener;
        producer.rtpParameters = rtpParameters;
        producer.rtpSender = new RtpSender(peerConnectionFactory, track, mimeType(rtpParameters).substring(kind.length() + 1));
        producers.add(producer);
        return producer;
    }

    private static String mimeType(String rtpParameters) {
        try {
            return new JSONObject(rtpParameters).getJSONArray("codecs").getJSONObject(0).getString("mimeType");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds only a single-codec mimeType list plus the given encodings, and codecOptions is never
     * used. The real transport derives full RTP parameters (payload types, clock rates, header
     * extensions) from negotiated SDP.
     */
    private static String rtpParameters(String kind, List<RtpParameters.Encoding> encodings, String codec)
            throws JSONException {
        String mimeType = codec == null ? kind + ("video".equals(kind) ? "/VP8" : "/opus")
                : codec.trim().startsWith("{") ? new JSONObject(codec).getString("mimeType") : kind + "/" + codec;
        JSONArray encodingsJson = new JSONArray();
        if (encodings != null) {
            for (RtpParameters.Encoding encoding : encodings) {
                encodingsJson.put(new JSONObject()
                        .put("rid", encoding.rid)
                        .put("active", encoding.active)
                        .put("maxBitrate", encoding.maxBitrateBps)
                        .put("maxFramerate", encoding.maxFramerate)
                        .put("scaleResolutionDownBy", encoding.scaleResolutionDownBy)
                        .put("scalabilityMode", encoding.scalabilityMode));
            }
        }
        return new JSONObject()
                .put("codecs", new JSONArray().put(new JSONObject().put("mimeType", mimeType)))
                .put("encodings", encodingsJson)
                .toString();
    }

    @Override
    void report(JSONArray reports) throws JSONException {
        for (Producer producer : producers) {
            if (producer.closed) continue;
            String id = producer.getId();
            reports.put(codec("codec-" + id, producer.getRtpParameters()))
                    .put(new JSONObject().put("type", "media-source").put("id", "source-" + id)
                            .put("trackIdentifier", producer.getTrack().id()))
                    .put(producer.count.report(false, producer.getKind()).put("id", "outbound-" + id)
                            .put("mediaSourceId", "source-" + id).put("codecId", "codec-" + id));
        }
    }

    @Override
    void closeChildren() {
        for (Producer producer : producers) producer.transportClosed();
        producers.clear();
    }
}
