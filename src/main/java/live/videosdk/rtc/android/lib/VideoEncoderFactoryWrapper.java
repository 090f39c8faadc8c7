package live.videosdk.rtc.android.lib;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

/**
 * A {@link VideoEncoderFactory} decorator that creates {@link VideoEncoderWrapper} instances,
 * each of which reports encoder failures through an {@link EncoderErrorCallback}.
 */
public class VideoEncoderFactoryWrapper implements VideoEncoderFactory {

    private final VideoEncoderFactory delegate;
    private final EncoderErrorCallback errorCallback;
    private final AtomicInteger hwEncoderErrorCount = new AtomicInteger(0);

    /**
     * Callback fired when an encoder error is detected.
     */
    public interface EncoderErrorCallback {
        void onEncoderError(
                String codecName,
                boolean isHwEncoder,
                String method,
                String errorType,
                int errorNumber,
                @Nullable Exception exception,
                int consecutiveCount
        );
    }

    /**
     * @param delegate      The actual factory that creates encoder instances
     * @param errorCallback Callback for forwarding errors. May be null.
     */
    public VideoEncoderFactoryWrapper(VideoEncoderFactory delegate,
                                       @Nullable EncoderErrorCallback errorCallback) {
        this.delegate = delegate;
        this.errorCallback = errorCallback;
    }

    @Nullable
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo codecInfo) {
        VideoEncoder encoder = delegate.createEncoder(codecInfo);
        if (encoder == null) return null;

        return new VideoEncoderWrapper(encoder, codecInfo.name, errorCallback, this);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return delegate.getSupportedCodecs();
    }

    @Override
    public VideoCodecInfo[] getImplementations() {
        return delegate.getImplementations();
    }

    @Nullable
    @Override
    public VideoEncoderSelector getEncoderSelector() {
        return delegate.getEncoderSelector();
    }

    /** Atomically increment and return the running HW encoder error counter. */
    int trackHwEncoderError() {
        return hwEncoderErrorCount.incrementAndGet();
    }

    /** Reset the HW encoder error counter. */
    void resetHwEncoderErrors() {
        hwEncoderErrorCount.set(0);
    }
}
