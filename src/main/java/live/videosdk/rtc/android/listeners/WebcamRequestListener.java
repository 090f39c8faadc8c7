/*
 * Two no-argument callbacks, accept and reject, for answering a webcam request.
 */
package live.videosdk.rtc.android.listeners;

/**
 * A listener answers with exactly one of the two calls.
 */
public interface WebcamRequestListener {
    void accept();

    void reject();
}
