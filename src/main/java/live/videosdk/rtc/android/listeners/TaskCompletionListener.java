/*
 * Ends a task with either a T result or an E error.
 */
package live.videosdk.rtc.android.listeners;

public interface TaskCompletionListener<T, E> {
    void onComplete(T result);

    void onError(E error);
}
