// Stand-in for org.webrtc.audio.JavaAudioDeviceModule of the native WebRTC for Android library, in the modified
// build whose samples callback returns the buffer to record (an app brings the real one). It opens no AudioRecord;
// deliverRecordedSamples hands samples to the callback the way the recording thread would.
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

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) { this.data = data; }

        public byte[] getData() { return data; }
    }

    public static class Builder {
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioTrackErrorCallback audioTrackErrorCallback;
        private SamplesReadyCallback samplesReadyCallback;

        private Builder() {}

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            audioRecordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            audioTrackErrorCallback = callback;
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            samplesReadyCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(samplesReadyCallback); }
    }

    private final SamplesReadyCallback samplesReadyCallback;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    public static Builder builder(Context context) { return new Builder(); }

    /** Stand-in only: what the recording thread would send for these samples. */
    public byte[] deliverRecordedSamples(AudioSamples samples) {
        return samplesReadyCallback == null ? samples.getData() : samplesReadyCallback.onWebRtcAudioRecordSamplesReady(samples);
    }
}
