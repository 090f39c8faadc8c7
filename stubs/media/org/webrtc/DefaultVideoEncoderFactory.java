// Stand-in for org.webrtc.DefaultVideoEncoderFactory of the native WebRTC for Android library (an app brings the
// real one). Offers VP8, VP9 and H264; its encoders encode nothing and answer OK (those of failingCodec ERROR).
package org.webrtc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private static final List<String> CODECS = Arrays.asList("VP8", "VP9", "H264");

    /** Stand-in only: the encoders of this codec answer ERROR, as a broken hardware encoder would. */
    public static volatile String failingCodec;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {}

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return CODECS.contains(info.name) ? new Encoder(info.name) : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return CODECS.stream().map(name -> new VideoCodecInfo(name, new HashMap<>())).toArray(VideoCodecInfo[]::new);
    }

    private static class Encoder implements VideoEncoder {
        private final String name;

        Encoder(String name) { this.name = name; }

        @Override public VideoCodecStatus initEncode(Settings settings, Callback callback) { return VideoCodecStatus.OK; }
        @Override public VideoCodecStatus release() { return VideoCodecStatus.OK; }
        @Override public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
            return name.equals(failingCodec) ? VideoCodecStatus.ERROR : VideoCodecStatus.OK;
        }
        @Override public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) { return VideoCodecStatus.OK; }
        @Override public ScalingSettings getScalingSettings() { return new ScalingSettings(); }
        @Override public String getImplementationName() { return "stand-in " + name; }
    }
}
