/*
 * Holds two publish settings, a persist flag and a list of peer ids, and writes them into a JSON
 * object. sendOnly starts as an empty list, and setSendOnly turns a null into an empty list too,
 * so toJSONObject always has a list to wrap in a JSONArray.
 */
package live.videosdk.rtc.android.model;

import java.util.ArrayList;
import java.util.List;

import live.videosdk.rtc.android.lib.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Publish options: keep the message for later subscribers, and deliver only to the listed peers. */
public class PubSubPublishOptions {
    private boolean persist;
    private List<String> sendOnly = new ArrayList<>();

    public boolean isPersist() {
        return persist;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    /**
     * Returns the held list itself, not a copy, so adding ids to it changes what toJSONObject
     * sends.
     */
    public List<String> getSendOnly() {
        return sendOnly;
    }

    public void setSendOnly(List<String> sendOnly) {
        this.sendOnly = sendOnly != null ? sendOnly : new ArrayList<>();
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        JsonUtils.jsonPut(obj, "persist", persist);
        JsonUtils.jsonPut(obj, "sendOnly", new JSONArray(sendOnly));
        return obj;
    }
}
