package live.videosdk.rtc.android.listeners;

import org.webrtc.VideoFrame;

/**
 * Processes each captured camera frame before it reaches the video source. Returning null keeps
 * the original frame.
 */
public interface VideoFrameProcessor {
    VideoFrame onFrameCaptured(VideoFrame frame);
}
