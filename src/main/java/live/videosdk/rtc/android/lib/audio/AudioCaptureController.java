/*
 * Captures audio that other apps play (media, game and unknown usages) through a MediaProjection
 * on Android Q and later, as 48 kHz mono 16-bit PCM, and hands each filled buffer to a callback.
 * initialize stores the projection. startCapture builds and starts an AudioRecord, then loops on
 * the calling thread, reading into one reused buffer. stopCapture clears the volatile flag that
 * ends that loop and releases the recorder. Because startCapture blocks until the flag goes false,
 * it runs on a worker thread and stopCapture is called from another thread.
 */
package live.videosdk.rtc.android.lib.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import live.videosdk.rtc.android.lib.PeerConnectionUtils;

public class AudioCaptureController {
    private static final String TAG = "AudioCaptureController";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecord;
    private final Context context;
    /**
     * Volatile so that a stopCapture call on another thread is seen by the read loop in
     * startCapture, which checks it before every read.
     */
    private volatile boolean isCapturing = false;

    private MediaProjection mediaProjection;

    // default buffer is 480 frames of this many bytes each
    private static final int BUFFER_SIZE_FACTOR = 2;

    private AudioCaptureCallback audioCaptureCallback;

    /**
     * The buffer passed in is the same array on every call and is overwritten by the next read, so
     * a receiver that keeps the data must copy the first size bytes before returning.
     */
    public interface AudioCaptureCallback {
        void onAudioBufferCaptured(byte[] buffer, int size);
    }

    public AudioCaptureController(Context context, AudioCaptureCallback callback) {
        this.context = context;
        this.audioCaptureCallback = callback;
    }

    /**
     * startCapture passes this projection to the playback-capture builder, so this must run first.
     */
    public void initialize(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    @SuppressLint("MissingPermission")
    public void startCapture() {
        // Playback capture only exists from API 29, so earlier versions log and return without
        // capturing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.e(TAG, "Audio playback capture requires Android Q+");
            return;
        }
        // A second call while the loop is running returns at once instead of opening another
        // recorder.
        if (isCapturing) {
            return;
        }

        // Without RECORD_AUDIO the method returns silently, with no log.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();

            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (minBuffer == AudioRecord.ERROR || minBuffer == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Failed to get minimum buffer size");
                return;
            }
            // With the default, 480 * 2 = 960 bytes. At 48000 samples per second of 2-byte mono
            // samples, that is 480 samples, or 10 ms of audio per read.
            int bufferSize = PeerConnectionUtils.BUFFER_SIZE != null ? PeerConnectionUtils.BUFFER_SIZE : 480 * BUFFER_SIZE_FACTOR;

            audioRecord = new AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(config)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AUDIO_FORMAT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(CHANNEL_CONFIG)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .build();

            // On these early failures isCapturing is still false, so stopCapture would do nothing;
            // the recorder is released here directly.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "Failed to initialize AudioRecord");
                audioRecord.release();
                return;
            }

            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Log.e(TAG, "Failed to start recording");
                audioRecord.release();
                return;
            }

            isCapturing = true;
            byte[] buffer = new byte[bufferSize];

            // Blocks here until isCapturing is cleared. A read of zero bytes is logged and
            // retried, while a negative error code calls stopCapture, which ends the loop.
            while (isCapturing) {
                int bytesRead = audioRecord.read(buffer, 0, bufferSize);
                if (bytesRead > 0) {
                    if (audioCaptureCallback != null) {
                        audioCaptureCallback.onAudioBufferCaptured(buffer, bytesRead);
                    }
                } else {
                    Log.e(TAG, "Failed to read audio buffer");
                    if (bytesRead < 0) {
                        stopCapture();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting audio capture", e);
            // Before the loop starts, isCapturing is false, so the recorder is released here and
            // the following stopCapture returns early. Once capturing, stopCapture does the stop
            // and release instead.
            if (!isCapturing && audioRecord != null) {
                audioRecord.release();
            }
            stopCapture();
        }
    }

    public void stopCapture() {
        // Returns early when not capturing, so repeated calls do nothing after the first.
        if (!isCapturing) {
            return;
        }
        // Clearing the flag first lets the loop in startCapture exit after its current read. Stop
        // and release errors are logged, and the reference is dropped either way.
        isCapturing = false;

        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing AudioRecord: " + e.getMessage());
            }
            audioRecord = null;
        }
    }
}
