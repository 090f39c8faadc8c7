/*
 * The cause of a quality limitation: bandwidth, CPU or congestion.
 */
package live.videosdk.rtc.android.lib;

public enum QualityLimitationType {
    BANDWIDTH,
    CPU,
    CONGESTION
}
