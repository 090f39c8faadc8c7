/*
 * Wraps either a local mediasoup Producer or a remote Consumer as one media stream with an id, a
 * kind and a WebRTC track. The kind comes from the producer or consumer, except that JSON appData
 * marked share:true renames it to "share", or "shareAudio" for audio. Participant keys
 * its stream map by this id and filters streams by this kind.
 */
package live.videosdk.rtc.android;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

public class Stream {
    private final String id;
    /**
     * Not final because the consumer constructor sets it in several branches. It can stay null
     * when parsing fails, or when a share consumer's track is neither video nor audio.
     */
    private String kind;
    private final MediaStreamTrack track;
    private Producer producer;
    private Consumer consumer;

    public Stream(Producer producer) {
        boolean isShare = false;
        try {
            // appData is treated as a JSON string, and the literal "null" is treated as empty. If
            // parsing fails, isShare stays false, so the stream keeps the producer's own kind.
            JSONObject producerAppData = producer.getAppData().equals("null") ? new JSONObject() : new JSONObject(producer.getAppData());
            isShare = producerAppData.optBoolean("share", false);
        } catch (JSONException e) {
            SdkTracer.error("Error in Stream() :: producer: "+e.getMessage(), ComponentCategory.MEDIA);
            e.printStackTrace();
        }
        this.id = producer.getId();
        this.kind = isShare ? ("audio".equals(producer.getKind()) ? "shareAudio" : "share") : producer.getKind();
        this.track = producer.getTrack();
        this.producer = producer;
    }

    public Stream(Consumer consumer) {
        try {
            JSONObject consumerObject = consumer.getAppData().equals("null") ? new JSONObject() : new JSONObject(consumer.getAppData());
            // For a share consumer, the kind comes from the track: video becomes "share" and audio
            // becomes "shareAudio". A consumer not marked as share keeps getKind().
            if (consumerObject.has("share") && consumerObject.getBoolean("share")) {
                if (consumer.getTrack().kind().equals("video")) {
                    this.kind = "share";
                }
                if (consumer.getTrack().kind().equals("audio")) {
                    this.kind = "shareAudio";
                }
            } else {
                this.kind = consumer.getKind();
            }
        } catch (JSONException e) {
            SdkTracer.error("Error in Stream() :: consumer: "+e.getMessage(), ComponentCategory.MEDIA);
            e.printStackTrace();
        }
        this.id = consumer.getId();
        this.track = consumer.getTrack();
        this.consumer = consumer;
    }

    /**
     * Only consumer-built streams set consumer. For a producer-built Stream, this passes null to
     * roomClient; the same applies to resume.
     */
    public void pause() {
        Singleton.roomClient.pauseConsumer(consumer);
    }

    public void resume() {
        Singleton.roomClient.resumeConsumer(consumer);
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public Producer getProducer() {
        return producer;
    }


    public Consumer getConsumer() {
        return consumer;
    }
}
