/*
 * RoomClient's states: join sets CONNECTING, a failed join ends at FAILED, and leaving ends at
 * CLOSED.
 */
package live.videosdk.rtc.android.lib;

public enum MeetingState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    FAILED,
    CLOSING,
    CLOSED
}
