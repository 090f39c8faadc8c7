/*
 * Turns the callback-based signaling transport into RxJava calls. Each request builds a JSON
 * payload, which a RequestGenerator may fill, and returns an Observable that emits one String and
 * completes, or fails with an Exception. The blocking variants subscribe to the same Observable
 * with a 20-second limit. They must run off the main thread, because the transport posts its
 * callbacks to the main looper and could not deliver a reply while that thread is blocked.
 */
package live.videosdk.rtc.android.lib.socket;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class SocketIO {
    private final SocketIOTransport socketIOTransport;

    public SocketIO(SocketIOTransport transport) {
        this.socketIOTransport = transport;
    }

    public void close() {
        socketIOTransport.close();
    }

    public Observable<String> request(String method) {
        return request(method, new JSONObject());
    }

    /**
     * The generator fills a fresh, empty object in place on the caller's thread, before anything
     * is sent.
     */
    public Observable<String> request(String method, @NonNull RequestGenerator requestGenerator) {
        JSONObject request = new JSONObject();
        requestGenerator.request(request);
        return request(method, request);
    }

    private Observable<String> request(String method, @NonNull JSONObject data) {
        // Observable.create runs this lambda only on subscription, so each subscriber sends its
        // own request.
        return Observable.create(emitter -> socketIOTransport.request(method, data,
                new SocketIOTransport.RequestCallback() {
                    @Override
                    public void onSuccess(Object... args) {
                        try {
                            String responseData;

                            // The transport calls onSuccess with no arguments when the reply has
                            // no "data" object; that case and a null first argument both become
                            // {"status":"acknowledged"}.
                            if (args != null && args.length > 0) {
                                Object responseObj = args[0];

                                if (responseObj == null) {
                                    responseData = new JSONObject().put("status", "acknowledged").toString();
                                } else if (responseObj instanceof JSONObject) {
                                    // From the transport this is the reply's inner "data" object,
                                    // so subscribers receive its JSON text.
                                    responseData = responseObj.toString();
                                } else {
                                    responseData = String.valueOf(responseObj);
                                }

                                // A disposed subscriber gets nothing; the reply is dropped.
                                if (!emitter.isDisposed()) {
                                    emitter.onNext(responseData);
                                    emitter.onComplete();
                                }
                            } else {
                                String emptyResponse = new JSONObject().put("status", "acknowledged").toString();
                                if (!emitter.isDisposed()) {
                                    emitter.onNext(emptyResponse);
                                    emitter.onComplete();
                                }
                            }
                        } catch (Exception e) {
                            // The only checked failure here is a JSON put, which is reported
                            // through the same error path.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Object... args) {
                        String errorMessage = "Something went wrong";

                        // The transport's text becomes the exception message, for example "Error
                        // 404: x" or "Socket not connected - attempting reconnection".
                        if (args != null && args.length > 0 && args[0] != null) {
                            errorMessage = args[0].toString();
                        }

                        if (!emitter.isDisposed()) {
                            emitter.onError(new Exception(errorMessage));
                        }
                    }
                }));
    }

    /**
     * Synchronous request with 20-second timeout.
     */
    @WorkerThread
    public String syncRequest(String method) throws Exception {
        return syncRequest(method, new JSONObject());
    }

    @WorkerThread
    public String syncRequest(String method, @NonNull RequestGenerator requestGenerator) throws Exception {
        JSONObject request = new JSONObject();
        requestGenerator.request(request);
        return syncRequest(method, request);
    }

    @WorkerThread
    private String syncRequest(String method, @NonNull JSONObject data) throws Exception {
        try {
            // blockingFirst waits for the single emission; an error from onError is rethrown here.
            return request(method, data).timeout(20, TimeUnit.SECONDS).blockingFirst();
        } catch (Throwable throwable) {
            // A checked TimeoutException may reach here wrapped by the blocking call, so its cause
            // is checked too.
            if (throwable instanceof TimeoutException
                    || throwable.getCause() instanceof TimeoutException) {
                throw new Exception("Signaling request timed out: " + method);
            }
            throw new Exception(throwable.getMessage());
        }
    }

    public interface RequestGenerator {
        void request(JSONObject data);
    }
}
