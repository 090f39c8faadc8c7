/*
 * Holds one webhook URL that is set at construction and never changed, and toJSONObject writes it
 * under the key webhookUrl in a new JSON object on every call.
 */
package live.videosdk.rtc.android.lib.transcription;

import live.videosdk.rtc.android.lib.JsonUtils;

import org.json.JSONObject;

/** Options of a realtime transcription started with Meeting.startTranscription. */
public class TranscriptionConfig {
    private final String webhookUrl;

    public TranscriptionConfig(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    public String getWebhookUrl() {
        return webhookUrl;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        JsonUtils.jsonPut(obj, "webhookUrl", webhookUrl);
        return obj;
    }
}
