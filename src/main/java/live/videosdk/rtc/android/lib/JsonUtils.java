package live.videosdk.rtc.android.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /** Puts the value, or removes the key when the value is null; never throws. */
    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Parses the text, or gives an empty object when it isn't a JSON object. */
    public static JSONObject toJsonObject(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
