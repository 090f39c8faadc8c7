// Stands in for the platform's servers (REST config, Socket.IO signaling, PubSub WebSocket) on loopback
// over TLS; not part of the SDK. It accepts any non-empty token. The protocol is the table in stubs/README.md.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.engineio.server.utils.ParseQS;
import io.socket.socketio.server.SocketIoServer;
import live.videosdk.rtc.android.lib.VideoSDKError;
import org.conscrypt.Conscrypt;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Two loopback ports: HTTPS for REST ({@link #port()}, what the SDK's {@code signalingBaseUrl} names) and WSS
 * ({@link #socketPort()}) for the signaling socket ({@code <socketPath>/socket.io/}) and PubSub ({@code /pubsub}).
 * Every socket event runs on one thread ({@link #post}), so the room state needs no locks.
 */
public final class StandInServer {
    static final String SOCKET_PATH = "/signaling";
    /** Where the observability config of a test points the OTLP/HTTP traces and the backend log. */
    public static final String TRACES_PATH = "/v1/traces";
    public static final String LOGS_PATH = "/logs";
    // the protocol's encoding of iceServers: the constants UrlFactory.decrypt decodes with
    private static final String ICE_KEY = "REPLACE_WITH_32_CHAR_AES_KEY_XXX";
    private static final String ICE_IV = "y^LKkEGk0FwxjQ#B";

    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-loop");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer https;
    private WebSocketServer wss;
    private EngineIoServer engineIo;
    final Signaling signaling;
    final PubSub pubSub;
    private volatile JSONObject observability;
    private volatile int refusals;
    /** The spans received on {@link #TRACES_PATH}, each {@code {name, attributes: {key: value}}}. */
    public final List<JSONObject> traces = new CopyOnWriteArrayList<>();
    /** The JSON bodies posted to {@link #LOGS_PATH}. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private StandInServer(String fingerprint) {
        signaling = new Signaling(this, fingerprint);
        pubSub = new PubSub(this);
    }

    /** Starts both ports; {@code port} 0 picks a free one. */
    public static StandInServer start(String keystorePath, String password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password.toCharArray());
        // Conscrypt when it can run: under Robolectric it becomes the first provider, and from then on the JVM's
        // own TLS fails to set up its EC groups, which would break a server started before that (in @BeforeClass)
        SSLContext ctx = Conscrypt.isAvailable() ? SSLContext.getInstance("TLS", Conscrypt.newProvider()) : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        Certificate cert = ks.getCertificate(ks.aliases().nextElement());
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())) {
            fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        StandInServer s = new StandInServer(fp.toString());
        s.startWss(ctx);
        s.startHttps(ctx, port);
        return s;
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public int socketPort() {
        return wss.getPort();
    }

    /** The config's {@code observability} object; null (the default) leaves it out. */
    public void setObservability(JSONObject observability) {
        this.observability = observability;
    }

    /** A consumer's state on the server, {paused, spatialLayer, temporalLayer} (-1: no layer asked); null when there is none. */
    public JSONObject consumer(String consumerId) throws Exception {
        CompletableFuture<JSONObject> state = new CompletableFuture<>();
        post(() -> state.complete(signaling.consumer(consumerId)));
        return state.get(5, TimeUnit.SECONDS);
    }

    /**
     * The server stops answering the signaling socket: every signaling connection is dropped and the next
     * {@code refusals} connection attempts are refused (Integer.MAX_VALUE: all of them).
     */
    public void dropSignaling(int refusals) {
        this.refusals = refusals;
        for (WebSocket conn : wss.getConnections()) {
            if (conn.getAttachment() instanceof Eio) conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
    }

    /**
     * Ends a room's RECORDING, LIVESTREAM, HLS or TRANSCRIPTION (while it starts or runs) as the platform does on its
     * own: every peer gets the job's _STOPPED state with {@code errorCode}, e.g. 5001 (RECORDING_FAILED).
     */
    public void stopOnItsOwn(String roomId, String job, int errorCode) {
        post(() -> signaling.stopOnItsOwn(roomId, job, errorCode));
    }

    public void stop() {
        https.stop(0);
        try {
            wss.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        engineIo.shutdown();
        loop.shutdownNow();
    }

    void post(Runnable task) {
        after(0, task);
    }

    void after(long delayMs, Runnable task) {
        if (loop.isShutdown()) return;
        loop.schedule(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void startHttps(SSLContext ctx, int port) throws IOException {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/infra/v1/meetings/sdk-init-config", this::serverConfig);
        https.createContext(TRACES_PATH, this::observe);
        https.createContext(LOGS_PATH, this::observe);
        https.createContext("/v1/files", this::files);
        https.start();
    }

    private void serverConfig(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        int status = 200;
        String reply;
        try {
            String roomId = body.trim().startsWith("{") ? new JSONObject(body).optString("roomId") : "";
            VideoSDKError refusal = token == null || token.trim().isEmpty() ? VideoSDKError.INVALID_TOKEN
                    : roomId.trim().isEmpty() ? VideoSDKError.INVALID_MEETING_ID : null;
            if (refusal != null) {
                status = refusal == VideoSDKError.INVALID_TOKEN ? 401 : 400;
                reply = new JSONObject().put("error", refusal.getMessage()).put("code", refusal.getCode()).toString();
            } else {
                String socketUrl = host + ":" + socketPort();
                JSONArray ice = new JSONArray().put(new JSONObject().put("urls", "stun:" + host + ":3478"));
                JSONObject data = new JSONObject().put("baseUrl", socketUrl).put("socketUrl", socketUrl)
                        .put("socketPath", SOCKET_PATH).put("iceServers", encryptIce(ice.toString()));
                if (observability != null) data.put("observability", observability);
                reply = new JSONObject().put("data", data).toString();
            }
        } catch (Exception e) {
            status = 500;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Records and prints the spans of an OTLP/HTTP protobuf export or a posted log, and answers 200 with no body. */
    private void observe(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (ex.getRequestURI().getPath().equals(LOGS_PATH)) {
                JSONObject log = new JSONObject(new String(body, StandardCharsets.UTF_8));
                logs.add(log);
                System.out.println("stand-in server: log " + log);
            } else {
                // ExportTraceServiceRequest: resource_spans(1) > scope_spans(2) > spans(2): name(5), attributes(9)
                for (Object rs : fields(body).getOrDefault(1, List.of()))
                    for (Object ss : fields((byte[]) rs).getOrDefault(2, List.of()))
                        for (Object sp : fields((byte[]) ss).getOrDefault(2, List.of())) {
                            JSONObject span = span(fields((byte[]) sp));
                            traces.add(span);
                            System.out.println("stand-in server: span " + span);
                        }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** A span's name and its string attributes (KeyValue: key(1), value(2) > string_value(1)). */
    private static JSONObject span(Map<Integer, List<Object>> span) throws Exception {
        JSONObject attributes = new JSONObject();
        for (Object kv : span.getOrDefault(9, List.of())) {
            Map<Integer, List<Object>> pair = fields((byte[]) kv);
            List<Object> value = fields((byte[]) pair.get(2).get(0)).getOrDefault(1, List.of());
            attributes.put(text(pair.get(1).get(0)), value.isEmpty() ? JSONObject.NULL : text(value.get(0)));
        }
        return new JSONObject().put("name", text(span.get(5).get(0))).put("attributes", attributes);
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    /** The fields of one protobuf message by number: byte[] when length-delimited, else the number. */
    private static Map<Integer, List<Object>> fields(byte[] b) {
        Map<Integer, List<Object>> fields = new LinkedHashMap<>();
        ByteBuffer in = ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) {
            long key = varint(in);
            Object value;
            switch ((int) (key & 7)) {
                case 0: value = varint(in); break;
                case 1: value = in.getLong(); break;
                case 5: value = in.getInt(); break;
                case 2: value = new byte[(int) varint(in)]; in.get((byte[]) value); break;
                default: throw new IllegalArgumentException("wire type " + (key & 7));
            }
            fields.computeIfAbsent((int) (key >>> 3), k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static long varint(ByteBuffer in) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = in.get();
            v |= (long) (x & 0x7f) << shift;
            if (x >= 0) return v;
        }
    }

    /** {@code POST /v1/files?fileName=NAME} keeps the body and answers {@code {url}}; {@code GET} that URL answers the bytes. */
    private void files(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String fileName = ParseQS.decode(String.valueOf(ex.getRequestURI().getRawQuery())).get("fileName");
        int status = 200;
        byte[] out;
        if (token == null || token.trim().isEmpty()) {
            status = 401;
            out = fileError(VideoSDKError.INVALID_TOKEN.getMessage());
        } else if (ex.getRequestMethod().equals("POST") && path.equals("/v1/files") && fileName != null && !fileName.isEmpty()) {
            String id = UUID.randomUUID().toString();
            files.put(path + "/" + id + "/" + fileName, body);
            String url = "https://" + ex.getRequestHeaders().getFirst("Host") + path + "/" + id + "/"
                    + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            out = Signaling.obj("url", url).toString().getBytes(StandardCharsets.UTF_8);
        } else if (ex.getRequestMethod().equals("GET") && files.containsKey(path)) {
            out = files.get(path);
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        } else {
            status = ex.getRequestMethod().equals("GET") ? 404 : 400;
            out = fileError(status == 404 ? "no file " + path : "POST /v1/files needs a fileName");
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] fileError(String message) {
        return Signaling.obj("error", message).toString().getBytes(StandardCharsets.UTF_8);
    }

    static String encryptIce(String json) throws Exception {
        StringBuilder padded = new StringBuilder(json);
        while (padded.toString().getBytes(StandardCharsets.UTF_8).length % 16 != 0) padded.append(' ');
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ICE_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(ICE_IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** engine.io's websocket over a Java-WebSocket connection. */
    private static final class Eio extends EngineIoWebSocket {
        final WebSocket conn;
        final Map<String, String> query;
        final Map<String, List<String>> headers = new HashMap<>();

        Eio(WebSocket conn, ClientHandshake hs, Map<String, String> query) {
            this.conn = conn;
            this.query = query;
            hs.iterateHttpFields().forEachRemaining(h -> headers.put(h, List.of(hs.getFieldValue(h))));
        }

        @Override public Map<String, String> getQuery() { return query; }
        @Override public Map<String, List<String>> getConnectionHeaders() { return headers; }
        @Override public void write(String message) { if (conn.isOpen()) conn.send(message); }
        @Override public void write(byte[] message) { if (conn.isOpen()) conn.send(message); }
        @Override public void close() { conn.close(); }
    }

    private void startWss(SSLContext ctx) throws InterruptedException {
        EngineIoServerOptions options = EngineIoServerOptions.newFromDefault();
        options.setScheduledExecutorService(loop);
        engineIo = new EngineIoServer(options);
        new SocketIoServer(engineIo).namespace("/").on("connection", args -> signaling.onConnection(args[0]));
        CountDownLatch started = new CountDownLatch(1);
        wss = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
                String path = hs.getResourceDescriptor();
                int q = path.indexOf('?');
                Map<String, String> query = q < 0 ? new HashMap<>() : ParseQS.decode(path.substring(q + 1));
                String route = q < 0 ? path : path.substring(0, q);
                if (route.endsWith("/socket.io/") && refusals > 0) {
                    refusals--;
                    conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "not answering");
                } else if (route.endsWith("/socket.io/")) {
                    Eio eio = new Eio(conn, hs, query);
                    conn.setAttachment(eio);
                    post(() -> engineIo.handleWebSocket(eio));
                } else if (route.equals("/pubsub")) {
                    post(() -> pubSub.onOpen(conn, query));
                } else {
                    conn.close(1008, "unknown path " + route);
                }
            }
            @Override public void onMessage(WebSocket conn, String message) {
                Object a = conn.getAttachment();
                if (a instanceof Eio) post(() -> ((Eio) a).emit("message", message));
            }
            @Override public void onMessage(WebSocket conn, ByteBuffer message) {
                byte[] b = new byte[message.remaining()];
                message.get(b);
                Object a = conn.getAttachment();
                if (a instanceof Eio) post(() -> ((Eio) a).emit("message", (Object) b));
                else post(() -> pubSub.onFrame(conn, b));
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                Object a = conn.getAttachment();
                if (a instanceof Eio) post(() -> ((Eio) a).emit("close"));
                else post(() -> pubSub.onClose(conn));
            }
            @Override public void onError(WebSocket conn, Exception ex) {
                Object a = conn == null ? null : conn.getAttachment();
                if (a instanceof Eio) post(() -> ((Eio) a).emit("error", "websocket error", String.valueOf(ex.getMessage())));
            }
            @Override public void onStart() {
                started.countDown();
            }
        };
        wss.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));
        wss.setReuseAddr(true);
        wss.start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("wss did not start");
    }

    /**
     * Args: [keystore (target/standin.p12)] [password (standin)] [https port (8443)] [observability]; with the
     * fourth the config's observability points the traces and the backend log at this server. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        String ks = args.length > 0 ? args[0] : "target/standin.p12";
        String pw = args.length > 1 ? args[1] : "standin";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        StandInServer s = start(ks, pw, port);
        if (args.length > 3 && args[3].equals("observability")) {
            String base = "https://localhost:" + s.port();
            s.setObservability(new JSONObject().put("jwt", "stand-in")
                    .put("traces", new JSONObject().put("enabled", true).put("pbEndPoint", base + TRACES_PATH))
                    .put("logs", new JSONObject().put("enabled", true).put("endPoint", base + LOGS_PATH))
                    .put("metaData", new JSONObject().put("userId", "stand-in")));
        }
        System.out.println("stand-in server: https://localhost:" + s.port() + " (signalingBaseUrl \"localhost:" + s.port()
                + "\"), signaling and PubSub on wss://localhost:" + s.socketPort());
        Thread.currentThread().join();
    }
}
