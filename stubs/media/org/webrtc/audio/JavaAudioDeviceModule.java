// Stand-in for org.webrtc.audio.JavaAudioDeviceModule of the native WebRTC for Android library, in the modified
// build whose samples callback returns the buffer to record (an app brings the real one). It opens no AudioRecord.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface SamplesReadyCallback {
        byte[] onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final byte[] data;

        /**
         * Format, channel count and rate are dropped; the real class keeps them with getters.
         */
        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) { this.data = data; }

        public byte[] getData() { return data; }
    }

    /**
     * Each setter drops its callback, so none is ever called; the real builder passes them on.
     */
    public static class Builder {
        private Builder() {}

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { return this; }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    private JavaAudioDeviceModule() {}

    @Override
    public void release() {}

    public static Builder builder(Context context) { return new Builder(); }
}
