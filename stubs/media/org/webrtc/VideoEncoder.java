// Stand-in for org.webrtc.VideoEncoder of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

public interface VideoEncoder {
    class Settings {
    }

    class EncodeInfo {
    }

    class BitrateAllocation {
    }

    class RateControlParameters {
    }

    class ScalingSettings {
    }

    class EncoderInfo {
    }

    class ResolutionBitrateLimits {
    }

    interface Callback {
    }

    VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);

    VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);

    /**
     * Returns OK without calling setRateAllocation, unlike the real default, which forwards
     * bitrate and framerate to it.
     */
    default VideoCodecStatus setRates(RateControlParameters rcParameters) { return VideoCodecStatus.OK; }

    ScalingSettings getScalingSettings();

    String getImplementationName();

    default EncoderInfo getEncoderInfo() { return new EncoderInfo(); }

    default ResolutionBitrateLimits[] getResolutionBitrateLimits() { return new ResolutionBitrateLimits[0]; }

    default boolean isHardwareEncoder() { return true; }

    default long createNative(long webrtcEnvRef) { return 0; }
}
