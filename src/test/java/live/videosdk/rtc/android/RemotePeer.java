package live.videosdk.rtc.android;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Another participant for tests: a plain socket.io client on the stand-in's signaling socket, speaking the
 * protocol of stubs/README.md. Requests answer synchronously; every event is kept (as {method, data}) for
 * {@link #await}, and events that carry an ack are acked with {}.
 */
public final class RemotePeer implements AutoCloseable {
    private static final long TIMEOUT_MS = StandInMeeting.TIMEOUT_MS;
    private static final String[] ACKED = {"newConsumer", "enableMic", "disableMic", "enableWebcam", "disableWebcam",
            "pinStateChanged", "statsData", "close"};

    public final String id;
    private final Socket socket;
    private final List<JSONObject> events = new ArrayList<>();
    private String sendTransportId;

    /** Connects to {@code wss://<socketUrl>} with the path {@code <socketPath>/socket.io} and waits for connectionSuccess. */
    public RemotePeer(String socketUrl, String socketPath, String roomId, String peerId, String token) throws Exception {
        this.id = peerId;
        IO.Options opts = new IO.Options();
        opts.transports = new String[]{"websocket"};
        opts.reconnection = false;
        opts.path = socketPath + "/socket.io";
        opts.query = "roomId=" + roomId + "&peerId=" + peerId + "&secret=" + token + "&mode=SEND_AND_RECV";
        socket = IO.socket("https://" + socketUrl, opts);
        socket.on("connectionSuccess", args -> keep("connectionSuccess", args[0]));
        socket.on("notification", args -> keep(null, args[0]));
        socket.on("batchNotification", args -> {
            JSONArray batch = (JSONArray) args[0];
            for (int i = 0; i < batch.length(); i++) keep(null, batch.opt(i));
        });
        for (String event : ACKED) {
            socket.on(event, args -> {
                keep(event, args.length > 0 ? args[0] : null);
                if (args.length > 1 && args[args.length - 1] instanceof Ack) ((Ack) args[args.length - 1]).call(new JSONObject());
            });
        }
        socket.connect();
        await("connectionSuccess");
    }

    /** Sends a request and returns the answer's data ({status: "ok", ...} or {status: "error", errorCode, message}). */
    public JSONObject request(String method, JSONObject data) throws Exception {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        JSONObject req = new JSONObject().put("method", method).put("request", true).put("data", data);
        socket.emit("request", new Object[]{req}, args -> answer.complete(((JSONObject) args[0]).optJSONObject("data")));
        return answer.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Joins with a receiving transport, able to receive the router's codecs but those of {@code lacking} mime types; returns the join answer. */
    public JSONObject join(String displayName, String... lacking) throws Exception {
        JSONObject caps = request("getRouterRtpCapabilities", new JSONObject()).getJSONObject("rtpCapabilities");
        JSONArray codecs = caps.getJSONArray("codecs");
        for (int i = codecs.length() - 1; i >= 0; i--) if (Arrays.asList(lacking).contains(codecs.getJSONObject(i).getString("mimeType"))) codecs.remove(i);
        JSONObject joined = request("join", new JSONObject().put("displayName", displayName)
                .put("mode", "SEND_AND_RECV").put("rtpCapabilities", caps));
        request("createWebRtcTransport", new JSONObject().put("producing", false).put("consuming", true));
        return joined;
    }

    /** Produces a track of {@code kind} ("audio"/"video") on a sending transport; returns the producer id. */
    public String produce(String kind, JSONObject appData) throws Exception {
        if (sendTransportId == null) {
            sendTransportId = request("createWebRtcTransport", new JSONObject().put("producing", true).put("consuming", false))
                    .getString("id");
        }
        return request("produce", new JSONObject().put("transportId", sendTransportId).put("kind", kind)
                .put("rtpParameters", new JSONObject().put("codecs", new JSONArray().put(new JSONObject()
                        .put("mimeType", kind + ("video".equals(kind) ? "/VP8" : "/opus"))))).put("appData", appData)).getString("id");
    }

    /** Waits for the next event or notification named {@code method}, removes it and returns its data. */
    public JSONObject await(String method) throws InterruptedException, JSONException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (events) {
            while (true) {
                for (JSONObject e : events) {
                    if (method.equals(e.optString("method"))) {
                        events.remove(e);
                        return e.optJSONObject("data");
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError(id + " got no " + method + "; got " + events);
                events.wait(left);
            }
        }
    }

    private void keep(String event, Object payload) {
        try {
            JSONObject e = event == null ? (JSONObject) payload : new JSONObject().put("method", event).put("data", payload);
            synchronized (events) {
                events.add(e);
                events.notifyAll();
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void close() {
        socket.off();
        socket.close();
    }
}
