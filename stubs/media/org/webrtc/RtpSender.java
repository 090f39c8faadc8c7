// Stand-in for org.webrtc.RtpSender of the native WebRTC for Android library (an app brings the real one). A video
// sender runs an encoder of its codec, made by the factory's video encoder factory, on every frame of its track.
package org.webrtc;

import java.util.HashMap;

public class RtpSender {
    private final VideoTrack track;
    private final VideoEncoder encoder;
    private final VideoSink sink = this::encode;

    /** Stand-in constructor (the real one wraps a native sender); codecName: "VP8", "H264", ... */
    public RtpSender(PeerConnectionFactory factory, MediaStreamTrack track, String codecName) {
        VideoEncoderFactory encoders = factory != null ? factory.videoEncoderFactory : null;
        encoder = track instanceof VideoTrack && encoders != null
                ? encoders.createEncoder(new VideoCodecInfo(codecName, new HashMap<>())) : null;
        this.track = encoder != null ? (VideoTrack) track : null;
        if (encoder != null) {
            encoder.initEncode(new VideoEncoder.Settings(), null);
            this.track.addSink(sink);
        }
    }

    private void encode(VideoFrame frame) {
        try {
            encoder.encode(frame, new VideoEncoder.EncodeInfo());
        } catch (RuntimeException e) {
            // a failed encode drops the frame
        }
    }

    public void dispose() {
        if (encoder != null) {
            track.removeSink(sink);
            encoder.release();
        }
    }
}
