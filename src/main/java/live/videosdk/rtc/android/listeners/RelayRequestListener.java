/*
 * The app answers a relay request by calling accept or reject.
 */
package live.videosdk.rtc.android.listeners;

public interface RelayRequestListener {
    void accept();

    void reject();
}
