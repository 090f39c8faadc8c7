/*
 * Lists the supported video codecs, each with a bitrate multiplier, and scales a base bitrate by
 * that multiplier. Every multiplier is currently 1.0, so scaling returns the base value.
 */
package live.videosdk.rtc.android;

public enum VideoCodec {
    VP8(1.0),
    VP9(1.0),
    AV1(1.0),
    H264(1.0);

    private final double multiplier;

    VideoCodec(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getMultiplier() {
        return multiplier;
    }

    /**
     * Calculates effective bitrate based on codec multiplier
     */
    public static int getEffectiveBitrate(VideoCodec codec, int baseBitrate) {
        if (codec != null && baseBitrate > 0) {
            return (int) Math.round(baseBitrate * codec.getMultiplier());
        }
        return baseBitrate;
    }
}
