/*
 * Holds, immutably, whether transcription after a recording is on and which model id it uses, and
 * toJSONObject writes these under the keys enabled and modelId.
 */
package live.videosdk.rtc.android.lib.transcription;

import live.videosdk.rtc.android.lib.JsonUtils;

import org.json.JSONObject;

/** Transcription made after a recording or HLS stream ends. */
public class PostTranscriptionConfig {
    private final boolean enabled;
    private final String modelId;

    public PostTranscriptionConfig(boolean enabled, String modelId) {
        this.enabled = enabled;
        this.modelId = modelId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * Each call builds a new JSONObject, so changing the result leaves this config untouched.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        JsonUtils.jsonPut(obj, "enabled", enabled);
        JsonUtils.jsonPut(obj, "modelId", modelId);
        return obj;
    }
}
