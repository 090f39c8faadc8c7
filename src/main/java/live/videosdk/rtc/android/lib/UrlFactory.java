/*
 * Builds meeting invitation links and fetches signaling and ICE configuration over HTTPS with
 * OkHttp. Both fetch methods POST the room id as JSON with the secret as the Authorization header.
 * They then compose a wss URL carrying room, peer, secret and mode as query parameters and decrypt
 * the iceServers field into a JSON array. getWebSocketUrl falls back to the fixed host on any
 * failure, while getServerConfig rethrows and also returns observability settings. The requests
 * use execute, which blocks the calling thread until the response arrives.
 */
package live.videosdk.rtc.android.lib;

import android.util.Base64;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlFactory {

    private static final String HOSTNAME = "call-api.example";
    /**
     * Its bytes are the AES key used by decrypt; AES accepts only 16, 24 or 32 byte keys, so any
     * replacement must keep one of those lengths.
     */
    private static final String KEY = "REPLACE_WITH_32_CHAR_AES_KEY_XXX";

    /**
     * forceH264 wins when both flags are set; the room id is inserted as given, without URL
     * encoding.
     */
    public static String getInvitationLink(final String roomId, boolean forceH264, boolean forceVP9) {
        String url =  String.format(Locale.US, "https://%s/?roomId=%s", HOSTNAME, roomId);

        if(forceH264) {
            url += "&forceH264=true";
        } else if(forceVP9){
            url += "&forceVP9=true";
        }

        return url;
    }

    /**
     * Never throws: a failed request, unreadable body or missing data object lands in the catch
     * and yields a URL on the fixed host with no iceServers entry.
     */
    @Async
    public static JSONObject getWebSocketUrl(String roomId, String peerId, String secret, String mode) {
        final OkHttpClient client = new OkHttpClient();
        final JSONObject jsonBody = new JSONObject();
        JsonUtils.jsonPut(jsonBody, "roomId", roomId);
        final RequestBody body = RequestBody.create(jsonBody.toString(),  MediaType.get("application/json; charset=utf-8"));
        final Request request = new Request.Builder().url("https://api.example/infra/v1/meetings/sdk-init-config").post(body).addHeader("Authorization", secret).build();
        final JSONObject data = new JSONObject();
        try (final Response response = client.newCall(request).execute()) {
            JSONObject responseJson = JsonUtils.toJsonObject(response.body().string());
            responseJson = responseJson.optJSONObject("data");
            // If data is absent, optJSONObject returned null and this call throws into the
            // fallback below.
            JsonUtils.jsonPut(data, "webSocketUrl", String.format(Locale.US, "wss://%s/?roomId=%s&peerId=%s&secret=%s&mode=%s", responseJson.optString("baseUrl"), roomId, peerId, secret, mode));
            // decrypt returns null on any failure, so the value put for iceServers may be null
            // even when the request succeeded.
            JsonUtils.jsonPut(data, "iceServers", decrypt(responseJson.optString("iceServers").getBytes()));
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            JsonUtils.jsonPut(data, "webSocketUrl",  String.format(Locale.US, "wss://%s/?roomId=%s&peerId=%s&secret=%s&mode=%s", HOSTNAME, roomId, peerId, secret, mode));
            return data;
        }
    }

    /**
     * The text is base64-decoded, then AES-CBC decrypted without padding, so its decoded length
     * must be a multiple of 16 bytes, and any padding bytes are not stripped before JSON parsing.
     * Any failure returns null.
     */
    private static JSONArray decrypt(final byte[] cipherText) {
        try {
            byte[] base64DecodedText = Base64.decode(cipherText, Base64.DEFAULT);
            // CBC needs a 16-byte IV, so this string must stay 16 single-byte characters.
            final String iv = "y^LKkEGk0FwxjQ#B";
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            final SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes(), "AES");
            final IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] original = cipher.doFinal(base64DecodedText);
            // Decodes with the platform default charset.
            String originalString = new String(original);
            final JSONArray jsonArray = new JSONArray(originalString);
            return jsonArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getWebSocketUrl, this method lets failures propagate. An error field in the body
     * throws ErrorException when its code is nonzero and a plain Exception otherwise, and a
     * missing data object also throws. A non-empty signalingBaseUrl replaces the default API host.
     */
    @Async
    public static JSONObject getServerConfig(final String roomId, final String peerId, final String secret, final String mode, final String signalingBaseUrl) throws Exception {
        final OkHttpClient client = new OkHttpClient();
        final JSONObject jsonBody = new JSONObject();
        JsonUtils.jsonPut(jsonBody, "roomId", roomId);
        final RequestBody body = RequestBody.create(jsonBody.toString(),  MediaType.get("application/json; charset=utf-8"));
        String baseUrl = "api.example";
        if(signalingBaseUrl != null && !signalingBaseUrl.isEmpty()) {
            baseUrl = signalingBaseUrl;
        }
        final Request request = new Request.Builder().url("https://" + baseUrl + "/infra/v1/meetings/sdk-init-config").post(body).addHeader("Authorization", secret).build();
        final JSONObject data = new JSONObject();

        try (final Response response = client.newCall(request).execute()) {
            JSONObject responseJson = JsonUtils.toJsonObject(response.body().string());

            if (responseJson.has("error")) {

                String message = responseJson.optString("error");
                int code = responseJson.optInt("code");

                if (code != 0) {
                    throw new ErrorException(code, message);
                } else {
                    throw new Exception(message);
                }
            }

            JSONObject dataObject = responseJson.optJSONObject("data");

            if (dataObject == null) {
                throw new Exception("No data found in response");
            }

            JSONObject observability = dataObject.optJSONObject("observability");

            String url = dataObject.optString("baseUrl");
            String socketPath = dataObject.optString("socketPath");
            String socketUrl = dataObject.optString("socketUrl");

            if(!socketUrl.isEmpty() || !socketUrl.isBlank()) {
                url = socketUrl; // priority on socketUrl
            }

            // lib=socket is appended here only, not in getWebSocketUrl's URL.
            String webSocketUrl =  String.format(Locale.US, "wss://%s/?roomId=%s&peerId=%s&secret=%s&mode=%s&lib=socket", url, roomId, peerId, secret, mode);

            JsonUtils.jsonPut(data, "baseUrl", url);
            JsonUtils.jsonPut(data, "webSocketUrl", webSocketUrl);
            JsonUtils.jsonPut(data, "iceServers", decrypt(dataObject.optString("iceServers").getBytes()));

            // The four observability keys appear only when the response has that object.
            if(observability != null) {
                JsonUtils.jsonPut(data, "observabilityJwt", observability.optString("jwt"));
                JsonUtils.jsonPut(data, "traces", observability.optJSONObject("traces"));
                JsonUtils.jsonPut(data, "logs", observability.optJSONObject("logs"));
                JsonUtils.jsonPut(data, "metaData", observability.optJSONObject("metaData"));
            }
            // optString yields an empty string when socketPath is absent, so this key is always
            // present.
            JsonUtils.jsonPut(data, "socketPath", socketPath);

            return data;
        } catch (Exception e) {
            throw e;
        }
    }
}
