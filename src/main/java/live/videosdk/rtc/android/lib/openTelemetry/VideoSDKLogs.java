/*
 * Sends log records as JSON over HTTP POST to an endpoint read from logConfig, tagged with room,
 * peer, session and device details. Callers set the public static fields first. Each createLog
 * overload fills in defaults and passes to sendLog, which checks the config and builds the body.
 * sendLog then calls pushLog, which posts it on the calling thread with jwtKey as the
 * Authorization header.
 */
package live.videosdk.rtc.android.lib.openTelemetry;

import android.os.Build;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoSDKLogs {
    public static String meetingId =null;
    public static String peerId= null;
    public static JSONObject logConfig=null;
    public static String jwtKey;
    public static String sessionId;
    public static boolean debugMode;
    public static void createLog(String message, String logLevel){
        sendLog(message,logLevel,null,false);
    }
    public static void createLog(String message, String logLevel, Map attributes){
        sendLog(message,logLevel,attributes,false);
    }
    public static void createLog(String message, String logLevel,boolean dashboardLog){
        sendLog(message,logLevel,null, dashboardLog);
    }
    public static void createLog(String message, String logLevel,Map attributes,boolean dashboardLog){
        sendLog(message,logLevel,attributes,dashboardLog);
    }

    private static void sendLog(String message, String logLevel,Map attributes,boolean dashboardLog) {
        JSONObject body = new JSONObject();
        JSONObject attribute = new JSONObject();
        try {
            // Logging is skipped when logConfig is null, or when meetingId, peerId and jwtKey are
            // all null.
            if ((meetingId == null && peerId == null && jwtKey == null) || logConfig == null) {
                return;
            }
            // optBoolean gives false and optString gives an empty string when the key is absent,
            // so a missing enabled flag or endpoint also stops the send.
            boolean enableLogs = logConfig.optBoolean("enabled");
            String endPoint = logConfig.optString("endPoint");
            if (!enableLogs || endPoint.isEmpty()) {
                return;
            }
            attribute.put("SDK", "android-sdk");
            // With Android's JSONObject a null value removes the key, so a null meetingId, peerId
            // or sessionId simply leaves that attribute out.
            attribute.put("roomId", meetingId);
            attribute.put("peerId", peerId);
            attribute.put("sessionId",sessionId);
            attribute.put("modelName", android.os.Build.MODEL);
            attribute.put("brand", android.os.Build.BRAND);
            attribute.put("osVersion", android.os.Build.VERSION.RELEASE);
            // Caller attributes are added after the defaults, so a key such as roomId in the map
            // replaces the default value. Keys and values are stored as their toString text.
            if (attributes != null) {

                Set set = attributes.entrySet();
                Iterator itr = set.iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    attribute.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }

            // For createLog("joined", "INFO") the body holds logText "joined", logType "INFO", the
            // attributes object, the current debugMode and dashboardLog false.
            body.put("logText", message);
            body.put("logType", logLevel);
            body.put("attributes", attribute);
            body.put("debugMode", VideoSDKLogs.debugMode);
            body.put("dashboardLog", dashboardLog);

            pushLog(body, endPoint);
        } catch (JSONException e) {
            Timber.e("Error in VideoSDKLogs :: createLog %s ", e.getMessage());
        }
    }

    private static void pushLog(JSONObject bodyJson, String endPoint) {
        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(bodyJson.toString(), MediaType.get("application/json"));
        Request request = new Request.Builder()
                .url(endPoint)
                .post(body)
                .addHeader("Authorization", jwtKey)
                .build();

        // execute blocks until the server answers or the call fails. Try-with-resources closes the
        // response, and any exception here is only logged.
        try (Response response = client.newCall(request).execute()) {

            Timber.tag("TAG").d("pushLog: response %s", response.body().toString());

        } catch (Exception e) {
            Timber.tag("TAG").d("pushLog: response error %s", e.getMessage());

        }

    }

}
