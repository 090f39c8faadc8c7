/*
 * An immutable pair of text and timestamp, built directly or from a JSON object with the keys text
 * and timestamp.
 */
package live.videosdk.rtc.android;

import org.json.JSONObject;

/** One piece of an agent conversation's transcript. */
public class TranscriptionSegment {
    private final String text;
    private final long timestamp;

    public TranscriptionSegment(String text, long timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }

    public static TranscriptionSegment fromJSON(JSONObject data) {
        // Missing keys give empty text and a timestamp of 0 instead of throwing.
        return new TranscriptionSegment(data.optString("text"), data.optLong("timestamp"));
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
