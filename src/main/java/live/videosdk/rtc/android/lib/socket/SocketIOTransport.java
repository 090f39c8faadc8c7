/*
 * Opens a Socket.IO connection for signaling and turns it into callbacks. Outgoing requests are
 * wrapped in a {method, request, data} envelope and emitted from a dedicated worker thread.
 * Results, server events and connection changes are posted to the main looper. isConnected is
 * shared across these threads. Only the server's "connectionSuccess" event sets it to true, and
 * disconnects, connection errors, exhausted reconnects and close() clear it. Requests made while
 * it is false fail at once. A room event can close the transport through the listener registered
 * with Singleton.
 */
package live.videosdk.rtc.android.lib.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.AckWithTimeout;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IO signaling transport; requests are emitted on a worker thread
 * and results are delivered on the main thread.
 */
public class SocketIOTransport {
    private static final String TAG = "SocketIOTransport";
    private static final int MAX_RECONNECT_ATTEMPTS = 7;
    private static final int MAX_RECONNECT_DELAY = 5000;
    private volatile boolean isConnected = false;
    private static final long REQUEST_TIMEOUT_MS = 20000;

    private final Socket socket;
    private SocketListener socketListener;
    private final Handler mainHandler;
    private final Handler workerHandler;

    /**
     * off() removes every registered handler before closing, so the socket's own disconnect events
     * no longer reach the listener; the room listener is unregistered so it cannot trigger close()
     * again. The worker thread ends after the requests it already holds; later ones fail at once.
     */
    public void close() {
        if (socket != null) {
            socket.off();
            socket.close();
        }
        isConnected = false;
        workerHandler.getLooper().quitSafely();
        Singleton.removeRoomEventListener(roomEventListener);
    }

    /**
     * closeSocket calls onDisconnect straight away on the calling thread, not through mainHandler.
     */
    final RoomEventListener roomEventListener = new RoomEventListener() {
        @Override
        public void closeSocket() {
            SdkTracer.internal("Socket disconnecting...", ComponentCategory.NETWORK);
            SocketIOTransport.this.close();
            socketListener.onDisconnect();
        }
    };

    /**
     * Order matters: the socket and its handlers are set up first, then both Handlers are built,
     * and connect() comes last, because the handlers post to mainHandler and events can only
     * arrive after connect().
     */
    public SocketIOTransport(String url, SocketListener listener, String channelName) {
        this.socketListener = listener;

        try {
            IO.Options opts = new IO.Options();
            opts.transports = new String[] { "websocket" };
            opts.reconnection = true;
            // The manager retries up to 7 times with the delay capped at 5000 ms; after that,
            // reconnect_failed reports WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED through onClose.
            opts.reconnectionAttempts = MAX_RECONNECT_ATTEMPTS;
            opts.reconnectionDelayMax = MAX_RECONNECT_DELAY;
            // Use the custom signaling path when provided
            String socketPath = (channelName != null && !channelName.isEmpty() && !channelName.equals("null"))
                    ? channelName + "/socket.io" : "/socket.io";
            opts.path = socketPath;

            socket = IO.socket(url, opts);
            setupSocketListeners();
        } catch (Exception e) {
            // Any setup failure, such as a malformed URL, is rethrown unchecked, so the object is
            // never built.
            throw new RuntimeException(e);
        }
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread workerThread = new HandlerThread("SocketWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        Singleton.addRoomEventListener(roomEventListener);
        connect(listener);
    }

    /**
     * Connect to socket asynchronously
     */
    public void connect(SocketListener listener) {
        SdkTracer.internal("Socket connecting...", ComponentCategory.NETWORK);
        // Replaces the listener, so every later event and callback goes to the one passed here.
        this.socketListener = listener;
        socket.connect();
    }

    public interface SocketListener {
        void onOpen();
        void onClose(Ack ack, String reason);
        void onError(String error);
        void onMessage(String message);
        void onStatsData(String message, StatsCallback callback);
        void onRequest(String message, Ack ack);
        void onReconnecting();
        // Called after the socket has been closed by a room event.
        void onDisconnect();
    }

    /**
     * Runs on the worker thread; every outcome, success or failure, is posted to the main thread
     * exactly once.
     */
    public void request(String method, JSONObject data, RequestCallback callback) {
        boolean posted = workerHandler.post(() -> {
            if (socket == null) {
                mainHandler.post(() -> callback.onError("Socket is null"));
                return;
            }

            // isConnected turns true only after the server sends "connectionSuccess", so requests
            // made between socket connect and that event fail here.
            if (!isConnected) {
                mainHandler.post(() -> callback.onError("Socket not connected - attempting reconnection"));
                return;
            }

            try {
                JSONObject requestData = new JSONObject();
                requestData.put("method", method);
                requestData.put("request", true);
                requestData.put("data", data);

                // Guards against a late acknowledgement and the timeout both reaching the
                // callback; whichever sets the flag first wins.
                AtomicBoolean settled = new AtomicBoolean(false);
                socket.emit("request", requestData, new AckWithTimeout(REQUEST_TIMEOUT_MS) {
                    @Override
                    public void onSuccess(Object... args) {
                        if (!settled.compareAndSet(false, true)) return;

                        if (args.length > 0) {
                            try {
                                // A string reply is parsed as JSON; a null or unparsable first
                                // argument is handled by the catch below, which reports "Invalid
                                // response format".
                                JSONObject response = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(args[0].toString());
                                JSONObject dataResponse = response.optJSONObject("data");

                                if (dataResponse != null) {
                                    if ("error".equals(dataResponse.optString("status"))) {
                                        // Error response
                                        String errorMessage = dataResponse.optString("message", "Something went wrong");
                                        // Missing fields fall back: a reply with status "error"
                                        // and no code or message yields "Error 0: Something went
                                        // wrong".
                                        int errorCode = dataResponse.optInt("errorCode", 0);
                                        mainHandler.post(() -> callback.onError("Error " + errorCode + ": " + errorMessage));
                                    } else if ("ok".equals(dataResponse.optString("status"))) {
                                        // Success response with data
                                        mainHandler.post(() -> callback.onSuccess(dataResponse));
                                    } else {
                                        // Response with any other status
                                        mainHandler.post(() -> callback.onSuccess(dataResponse));
                                    }
                                } else {

                                    // A reply without a "data" object calls onSuccess with no
                                    // arguments, which SocketIO reports as an acknowledged status.
                                    mainHandler.post(callback::onSuccess);
                                }
                            } catch (Exception e) {
                                mainHandler.post(() -> callback.onError("Invalid response format"));
                            }
                        } else {
                            mainHandler.post(() -> callback.onError("No response data"));
                        }
                    }

                    // Called by AckWithTimeout when the response doesn't arrive within the timeout
                    @Override
                    public void onTimeout() {
                        // The timer is stopped before the settle check so it can't fire again.
                        cancelTimer();
                        if (!settled.compareAndSet(false, true)) return;
                        mainHandler.post(() -> callback.onError("Socket disconnected - request aborted"));
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError("Error during emit: " + e.getMessage()));
            }
        });
        if (!posted) {
            mainHandler.post(() -> callback.onError("Socket is closed"));
        }
    }

    public interface RequestCallback {
        void onSuccess(Object... args);
        void onError(Object... args);
    }

    private void setupSocketListeners() {
       setupConnectionStateEvents();

        // Each server event name maps to one handler; names are distinct, so the HashMap's
        // iteration order doesn't affect registration.
        Map<String, SocketEventHandler> eventHandlers = new HashMap<>();

        // Notifications carry no reply: the ack passed in is ignored.
        eventHandlers.put("notification",
                (response, ack) -> socketListener.onMessage(response));

        eventHandlers.put("batchNotification",
                (response, ack) -> socketListener.onMessage(response));

        // These events pass the server's ack through, so the listener can reply to the server.
        eventHandlers.put("newConsumer",
                (response, ack) -> socketListener.onRequest(response, ack));

        eventHandlers.put("statsData", this::handleStatsData);

        eventHandlers.put("enableMic",
                (response, ack) -> socketListener.onRequest(response, ack));
        eventHandlers.put("disableMic",
                (response, ack) -> socketListener.onRequest(response, ack));
        eventHandlers.put("enableWebcam",
                (response, ack) -> socketListener.onRequest(response, ack));
        eventHandlers.put("disableWebcam",
                (response, ack) -> socketListener.onRequest(response, ack));
        eventHandlers.put("pinStateChanged",
                (response, ack) -> socketListener.onRequest(response, ack));
        // onClose takes the ack first and the wrapped payload as its reason, the reverse of the
        // handler's parameter order.
        eventHandlers.put("close",
                (response, ack) -> socketListener.onClose(ack, response));

        for (Map.Entry<String, SocketEventHandler> entry : eventHandlers.entrySet()) {
            registerSocketEvent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Setup connection state monitoring
     */
    private void setupConnectionStateEvents() {
        // Connection state events
        socket.io().on("open", args -> {
        });

        // Events on socket.io() belong to the reconnecting manager, and those on socket belong to
        // this namespace.
        socket.io().on("reconnect", args -> {
        });

        socket.io().on("reconnect_attempt", args -> {
        });

        // Reconnection failed (all attempts exhausted)
        socket.io().on("reconnect_failed", args -> {
            handleReconnectFailed();
        });

        // Listen for connectionSuccess event from server/transport
        socket.on("connectionSuccess", args -> {
            handleConnectionSuccess();
        });

        socket.on("connect_error", this::handleConnectionError);

        // Disconnection
        socket.on("disconnect", args -> {
            // This runs on the socket's event thread, not the main thread, and sends no listener
            // callback.
            isConnected = false;
        });
    }

    /**
     * Register a socket event handler with proper error handling
     */
    private void registerSocketEvent(String eventName, SocketEventHandler handler) {
        // Events with no arguments are traced and dropped, and their handler never runs.
        socket.on(eventName, args -> {
            if (args.length > 0) {
                try {
                    // Wrap the event payload with its method name
                    JSONObject response = new JSONObject();
                    // The payload is wrapped as {"method": eventName, "data": payload}, so a
                    // listener can tell events apart by "method".
                    response.put("method", eventName);
                    response.put("data", args[0]);

                    // Extract acknowledgment if present
                    Ack ack = args.length > 1 && args[1] instanceof Ack ? (Ack) args[1] : null;

                    // Process on main thread
                    mainHandler.post(() -> {
                        try {
                            handler.handle(response.toString(), ack);
                        } catch (Exception e) {
                            // The handler runs on the main thread, so its errors are caught here
                            // rather than on the socket thread.
                            handleError(eventName, e, ack);
                        }
                    });
                } catch (Exception e) {
                    SdkTracer.error("Error handling " + eventName + " event: " + e.getMessage(), ComponentCategory.NETWORK);
                }
            } else {
                SdkTracer.internal("Received empty " + eventName + " event", ComponentCategory.NETWORK);
            }
        });
    }

    private void handleError(String eventName, Exception e, Ack ack) {
        SdkTracer.error(eventName + " Error: " +e.getMessage(), ComponentCategory.NETWORK);
        if (ack != null) {
            try {
                // The server gets {"error": message} as the acknowledgement, so it knows the event
                // failed.
                ack.call(new JSONObject().put("error", e.getMessage()));
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void handleStatsData(String response, Ack ack) {
        // With no listener the stats event is dropped, and the server never gets an
        // acknowledgement.
        if (socketListener != null) {
            socketListener.onStatsData(response, new StatsCallback() {
                @Override
                public void onStatsReady(JSONObject stats) {
                    if (ack != null) {
                        // The collected stats become the acknowledgement for the server's
                        // "statsData" event.
                        ack.call(stats);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handleError("statsData", e, ack);
                }
            });
        }
    }

    private void handleConnectionSuccess() {
        // This is the only place isConnected becomes true, which opens request() to emits.
        isConnected = true;
        SdkTracer.internal("Socket connected successfully", ComponentCategory.NETWORK);

        mainHandler.post(() -> {
            if (socketListener != null) {
                socketListener.onOpen();
            }
        });
    }

    /**
     * Handle reconnect_failed — Socket.IO gave up trying to reconnect.
     */

    private void handleReconnectFailed() {
        // Clears the flag so pending and new requests fail at once instead of waiting for their
        // timeout.
        isConnected = false;
        SdkTracer.error("Socket reconnection failed - max attempts exhausted", ComponentCategory.NETWORK);
        mainHandler.post(() -> {
            if (socketListener != null) {
                // Notify listener that reconnection is no longer possible
                socketListener.onClose(null, LeaveReason.WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED.name());
            }
        });
    }
    private void handleConnectionError(Object[] args) {
        isConnected = false;
        String errorMessage = getErrorMessage(args);

        // While the manager is still retrying, the listener gets onReconnecting first; in both
        // branches onError follows with the same message.
        if (socket.io().isReconnecting()) {
            SdkTracer.warn("Socket reconnecting...", ComponentCategory.NETWORK);

            mainHandler.post(() -> {
                if (socketListener != null) {
                    socketListener.onReconnecting();
                }
            });
        } else {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("error", errorMessage);
            SdkTracer.error("Socket connection error", ComponentCategory.NETWORK, attrs);
        }

        mainHandler.post(() -> {
            if (socketListener != null) {
                socketListener.onError(errorMessage);
            }
        });
    }

    private String getErrorMessage(Object[] args) {
        if (args != null && args.length > 0) {
            Object error = args[0];
            // An Exception with no message yields null here, not the fallback text.
            return error instanceof Exception
                    ? ((Exception) error).getMessage()
                    : error.toString();
        }
        return "Unknown connection error";
    }

    public interface StatsCallback {
        void onStatsReady(JSONObject stats);
        void onError(Exception e);
    }

    /**
     * May throw; registerSocketEvent catches the exception and passes it to handleError.
     */
    private interface SocketEventHandler {
        void handle(String response, Ack ack) throws Exception;
    }
}
