/*
 * Lists the states a media stream can be reported as being in.
 */
package live.videosdk.rtc.android.lib;

public enum StreamState {
    FREEZE_DETECTED,
    FREEZE_RESOLVED,
    ACTIVE,
    ENDED,
    STUCK,

}
