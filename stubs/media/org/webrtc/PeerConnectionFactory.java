// Stand-in for org.webrtc.PeerConnectionFactory of the native WebRTC for Android library (an app brings the real one).
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Options, the audio device module, the decoder factory and media constraints are all ignored
 * here, and only the encoder factory is kept.
 */
public class PeerConnectionFactory {
    public static class Options {
    }

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;

        private Builder() {}

        public Builder setOptions(Options options) { return this; }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { return this; }

        /**
         * Unlike the library, this stub does not require a prior PeerConnectionFactory.initialize
         * call.
         */
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(videoEncoderFactory); }
    }

    /** The encoders of its video senders (RtpSender). */
    final VideoEncoderFactory videoEncoderFactory;

    private PeerConnectionFactory(VideoEncoderFactory videoEncoderFactory) {
        this.videoEncoderFactory = videoEncoderFactory;
    }

    public static Builder builder() { return new Builder(); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, false);
        source.tracks.add(track);
        return track;
    }

    public void stopAecDump() {}

    /**
     * Does nothing, so later calls still work, where the library throws once the factory is
     * disposed.
     */
    public void dispose() {}

    public static void stopInternalTracingCapture() {}

    public static void shutdownInternalTracer() {}
}
