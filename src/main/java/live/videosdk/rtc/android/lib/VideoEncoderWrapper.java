/*
 * Wraps a WebRTC video encoder so that init, encode, release and both rate-setting calls go to the
 * delegate and their status or exception comes back unchanged, while failures are reported to the
 * error callback on the side. A status other than OK is sent through checkStatus, and an exception
 * is sent through reportException before it is rethrown. For a hardware encoder whose codec name
 * is not VP8, negative statuses and every exception increment the counter held by the owning
 * factory, and an OK status resets it. Because that counter lives on the factory, all wrappers
 * from one factory share a single run count.
 */
package live.videosdk.rtc.android.lib;

import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoFrame;

/**
 * Decorator around a WebRTC {@link VideoEncoder} that reports failures. Detects:
 * <ul>
 *   <li>{@link VideoCodecStatus} != OK from init/encode/release/setRateAllocation/setRates</li>
 *   <li>Any exception thrown during init/encode/release/setRateAllocation/setRates</li>
 * </ul>
 *
 * <p>All errors are forwarded to {@link VideoEncoderFactoryWrapper.EncoderErrorCallback}.</p>
 */
public class VideoEncoderWrapper implements VideoEncoder {

    /**
     * The wrapped encoder; every call, whether reported or passed through, ends up here.
     */
    private final VideoEncoder delegate;
    private final String codecName;
    /**
     * Read once from the delegate in the constructor; checkStatus and reportException use this
     * cached value to decide whether a failure counts toward the shared hardware run.
     */
    private final boolean isHardware;
    /**
     * May be null. Both reporting helpers test it before use, so a null callback still lets the
     * hardware counter advance and reset.
     */
    private final VideoEncoderFactoryWrapper.EncoderErrorCallback errorCallback;
    /**
     * The factory that created this wrapper; only its hardware error counter is used here.
     */
    private final VideoEncoderFactoryWrapper factory;

    VideoEncoderWrapper(VideoEncoder delegate, String codecName,
                        VideoEncoderFactoryWrapper.EncoderErrorCallback errorCallback,
                        VideoEncoderFactoryWrapper factory) {
        this.delegate = delegate;
        this.codecName = codecName;
        this.isHardware = delegate.isHardwareEncoder();
        this.errorCallback = errorCallback;
        this.factory = factory;
    }

    // -------------------------------------------------------------------------
    // VideoEncoder interface — wrap every call that can fail
    // -------------------------------------------------------------------------

    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
        // Only Exception is caught. An Error thrown by the delegate passes straight through
        // without any report.
        try {
            VideoCodecStatus status = delegate.initEncode(settings, encodeCallback);
            // The check runs after the delegate returns. The status is returned as-is even when it
            // is not OK, so the wrapper never changes what the caller sees.
            checkStatus(status, "initEncode");
            return status;
        } catch (Exception e) {
            reportException("initEncode", e);
            // The same exception is rethrown once it has been reported, so callers see exactly the
            // failure the delegate raised.
            throw e;
        }
    }

    @Override
    public VideoCodecStatus release() {
        try {
            VideoCodecStatus status = delegate.release();
            checkStatus(status, "release");
            return status;
        } catch (Exception e) {
            reportException("release", e);
            throw e;
        }
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo encodeInfo) {
        try {
            VideoCodecStatus status = delegate.encode(frame, encodeInfo);
            checkStatus(status, "encode");
            return status;
        } catch (Exception e) {
            reportException("encode", e);
            throw e;
        }
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        try {
            VideoCodecStatus status = delegate.setRateAllocation(allocation, framerate);
            checkStatus(status, "setRateAllocation");
            return status;
        } catch (Exception e) {
            reportException("setRateAllocation", e);
            throw e;
        }
    }

    @Override
    public VideoCodecStatus setRates(RateControlParameters rcParameters) {
        try {
            VideoCodecStatus status = delegate.setRates(rcParameters);
            checkStatus(status, "setRates");
            return status;
        } catch (Exception e) {
            reportException("setRates", e);
            throw e;
        }
    }

    // -------------------------------------------------------------------------
    // Passthrough — no error reporting needed
    // -------------------------------------------------------------------------

    @Override
    public ScalingSettings getScalingSettings() {
        return delegate.getScalingSettings();
    }

    @Override
    public String getImplementationName() {
        return delegate.getImplementationName();
    }

    @Override
    public EncoderInfo getEncoderInfo() {
        return delegate.getEncoderInfo();
    }

    @Override
    public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
        return delegate.getResolutionBitrateLimits();
    }

    /**
     * Asks the delegate each time, unlike the isHardware field, which is fixed at construction.
     */
    @Override
    public boolean isHardwareEncoder() {
        return delegate.isHardwareEncoder();
    }

    /**
     * Passes the environment reference straight to the delegate and returns its native handle.
     */
    @Override
    public long createNative(long webrtcEnvRef) {
        return delegate.createNative(webrtcEnvRef);
    }

    /**
     * For a hardware H264 encoder, two negative encode results report consecutiveCount 1 and then
     * 2; an OK result then resets the counter, so the next error reports 1.
     */
    private void checkStatus(VideoCodecStatus status, String method) {
        // An OK result ends a run of consecutive hardware errors.
        if (status == VideoCodecStatus.OK && isHardware && !"VP8".equalsIgnoreCase(codecName)) {
            factory.resetHwEncoderErrors();
        }
        // The reset above comes first so an OK status clears the run before this early return. A
        // null status neither resets the counter nor is reported.
        if (status == null || status == VideoCodecStatus.OK) return;

        try {
            int totalHwErrors = 0;
            // Only negative status numbers join the hardware run. A positive non-OK status is
            // still reported, with consecutiveCount 0, and leaves the counter as it is. Software
            // and VP8 encoders always report 0.
            if (status.getNumber() < 0 && isHardware && !"VP8".equalsIgnoreCase(codecName)) {
                totalHwErrors = factory.trackHwEncoderError();
            }

            // The status name and number go out as errorType and errorNumber, with no exception
            // attached.
            if (errorCallback != null) {
                errorCallback.onEncoderError(
                        codecName,
                        isHardware,
                        method,
                        status.name(),
                        status.getNumber(),
                        null,
                        totalHwErrors
                );
            }
        } catch (Throwable t) {
            // Catches Throwable, including anything thrown by the callback, so a failure while
            // reporting can never reach the encoder call that triggered it.
            SdkTracer.warn("VideoEncoderWrapper | checkStatus reporting failed: " + t.getMessage(),
                    ComponentCategory.MEDIA);
        }
    }

    /**
     * Unlike checkStatus, this never resets the counter, so an exception always extends a hardware
     * run.
     */
    private void reportException(String method, Exception e) {
        try {
            int totalHwErrors = 0;
            // Every exception counts for a hardware non-VP8 encoder, whatever kind of failure it
            // was.
            if (isHardware && !"VP8".equalsIgnoreCase(codecName)) {
                totalHwErrors = factory.trackHwEncoderError();
            }

            if (errorCallback != null) {
                // Exceptions are reported with errorType "EXCEPTION", a fixed errorNumber of -999
                // and the exception itself, so receivers can tell them apart from status failures.
                errorCallback.onEncoderError(
                        codecName,
                        isHardware,
                        method,
                        "EXCEPTION",
                        -999,
                        e,
                        totalHwErrors
                );
            }
        } catch (Throwable t) {
            // As in checkStatus, a failure while reporting is only logged, and the original
            // exception is still rethrown by the caller.
            SdkTracer.warn("VideoEncoderWrapper | reportException itself failed: " + t.getMessage(),
                    ComponentCategory.MEDIA);
        }
    }
}
