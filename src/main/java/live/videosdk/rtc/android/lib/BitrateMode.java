package live.videosdk.rtc.android.lib;

/**
 * Video bitrate profile, from the lowest to the highest bitrate. The names are the keys of
 * Config's and SdkCapabilities' bitrate tables.
 */
public enum BitrateMode {
    BANDWIDTH_OPTIMIZED,
    BALANCED,
    HIGH_QUALITY
}
