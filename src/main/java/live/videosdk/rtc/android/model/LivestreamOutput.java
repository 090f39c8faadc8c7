/*
 * Holds one livestream destination's URL and stream key, both fixed at construction, and writes
 * them into a JSON object under the keys url and streamKey.
 */
package live.videosdk.rtc.android.model;

import live.videosdk.rtc.android.lib.JsonUtils;

import org.json.JSONObject;

/** One RTMP destination of a livestream. */
public class LivestreamOutput {
    private final String url;
    private final String streamKey;

    public LivestreamOutput(String url, String streamKey) {
        this.url = url;
        this.streamKey = streamKey;
    }

    public String getUrl() {
        return url;
    }

    public String getStreamKey() {
        return streamKey;
    }

    /**
     * Builds a fresh JSONObject on each call, so a caller can change the result without affecting
     * this output.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        JsonUtils.jsonPut(obj, "url", url);
        JsonUtils.jsonPut(obj, "streamKey", streamKey);
        return obj;
    }
}
