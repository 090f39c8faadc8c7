/*
 * Delivers either a typed value or an error message string.
 */
package live.videosdk.rtc.android.listeners;

public interface RealtimeStoreCallback<T> {
    void onSuccess(T value);

    void onError(String error);
}
