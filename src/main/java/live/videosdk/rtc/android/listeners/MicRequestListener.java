/*
 * Lets the app answer a mic request with accept or reject.
 */
package live.videosdk.rtc.android.listeners;

public interface MicRequestListener {
    void accept();

    void reject();
}
