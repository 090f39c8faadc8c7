package live.videosdk.rtc.android.lib;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The errors an app can receive through onError, built from {@link VideoSDKError}.
 */
public class Errors {

    /** Every error's name with its code. */
    public static JSONObject getErrorCodes() {
        JSONObject codes = new JSONObject();
        for (VideoSDKError error : VideoSDKError.values()) {
            JsonUtils.jsonPut(codes, error.name(), error.getCode());
        }
        return codes;
    }

    /** The {code, name, message} of an error code, or null for a code that names no error. */
    @Nullable
    public static JSONObject getErrors(int code) {
        VideoSDKError error = VideoSDKError.fromCode(code);
        return error == null ? null : error.toJson();
    }
}
