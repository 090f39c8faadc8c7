/*
 * Checks how VideoEncoderFactoryWrapper counts encode errors of the hardware encoder it wraps. A
 * stub encoder answers each encode with the field next, or throws when it is null, and the error
 * callback appends the consecutive count it receives to counts, so each test compares that list
 * with the run of results it drove.
 */
package live.videosdk.rtc.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderWrapperTest {
    private final List<Integer> counts = new ArrayList<>();
    private VideoCodecStatus next;

    /** A hardware encoder whose encode answers `next`, or throws when it is null. */
    private class HardwareEncoder implements VideoEncoder {
        @Override public VideoCodecStatus initEncode(Settings settings, Callback callback) { return VideoCodecStatus.OK; }
        @Override public VideoCodecStatus release() { return VideoCodecStatus.OK; }
        @Override public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) { return VideoCodecStatus.OK; }
        @Override public ScalingSettings getScalingSettings() { return null; }
        @Override public String getImplementationName() { return "hw"; }

        @Override
        public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
            if (next == null) throw new IllegalStateException("encoder died");
            return next;
        }
    }

    private VideoEncoder encoder(String codec) {
        VideoEncoderFactory hardware = new VideoEncoderFactory() {
            @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return new HardwareEncoder(); }
            @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
        };
        // Only the consecutive count from the callback is kept; the other arguments are ignored.
        return new VideoEncoderFactoryWrapper(hardware,
                (name, isHw, method, type, number, e, consecutive) -> counts.add(consecutive))
                .createEncoder(new VideoCodecInfo(codec, new HashMap<>()));
    }

    @Test
    public void consecutiveErrorsAreCountedUpToTheFallbackThresholdAndOkResetsTheCount() {
        VideoEncoder encoder = encoder("H264");
        next = VideoCodecStatus.ERROR;
        // Null frame and info are fine because the stub never reads them.
        for (int i = 0; i < 4; i++) encoder.encode(null, null);
        next = null;
        // The thrown exception still reaches the caller and counts as the fifth error in a row.
        assertThrows(IllegalStateException.class, () -> encoder.encode(null, null));
        next = VideoCodecStatus.OK;
        // OK reports nothing and resets the run, so the TIMEOUT after it is reported as 1: four
        // errors and the throw give 1 to 5, then 1.
        encoder.encode(null, null);
        next = VideoCodecStatus.TIMEOUT;
        encoder.encode(null, null);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 1), counts);
    }

    @Test
    public void vp8ErrorsAreReportedWithoutCounting() {
        VideoEncoder encoder = encoder("VP8");
        next = VideoCodecStatus.ERROR;
        encoder.encode(null, null);
        encoder.encode(null, null);
        // For VP8 each error is still reported, but with a count of 0.
        assertEquals(Arrays.asList(0, 0), counts);
    }
}
