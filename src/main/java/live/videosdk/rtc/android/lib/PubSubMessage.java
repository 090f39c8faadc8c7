/*
 * A mutable holder for one PubSub message. The no-argument constructor leaves every field null and
 * the timestamp 0, and the setters fill them in. RoomClient hands these to listeners one at a
 * time, in live batches, or as a topic's persisted history.
 */
package live.videosdk.rtc.android.lib;

import org.json.JSONObject;

/**
 * A message published on a PubSub topic.
 */
public class PubSubMessage {
    private String id;
    private String topic;
    private String message;
    private String senderId;
    private String senderName;
    private long timestamp;
    /**
     * Kept by reference, so setPayload and getPayload share the caller's JSONObject.
     */
    private JSONObject payload;

    public PubSubMessage() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTopic() { return topic; }

    public void setTopic(String topic) { this.topic = topic; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getSenderId() { return senderId; }

    public void setSenderId(String senderId) { this.senderId = senderId; }

    public String getSenderName() { return senderName; }

    public void setSenderName(String senderName) { this.senderName = senderName; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public JSONObject getPayload() { return payload; }

    public void setPayload(JSONObject payload) { this.payload = payload; }
}
