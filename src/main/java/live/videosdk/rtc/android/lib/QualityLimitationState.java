/*
 * Whether a quality limitation has been detected or has resolved.
 */
package live.videosdk.rtc.android.lib;

public enum QualityLimitationState {
    DETECTED,
    RESOLVED
}
