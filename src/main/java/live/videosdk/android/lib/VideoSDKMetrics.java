package live.videosdk.android.lib;

/** Holder type for the SDK's metrics kept in Singleton; nothing fills it yet. */
public class VideoSDKMetrics {
}
