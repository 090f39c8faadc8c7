package live.videosdk.rtc.android.lib.model;

import org.json.JSONObject;

/** A remote participant as the server describes it: {id, displayName, mode, metaData, isAgent}. */
public class Peer {
    private final JSONObject info;

    public Peer(JSONObject info) {
        this.info = info;
    }

    public String getId() {
        return info.optString("id");
    }
}
