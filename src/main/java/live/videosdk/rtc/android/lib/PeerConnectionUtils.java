/*
 * Builds and owns the WebRTC media pipeline: one PeerConnectionFactory, the microphone audio
 * source, the camera capturer with its video source, and a separate screen-share capturer with its
 * own source. The track-creating methods build what is missing on demand, in the chain factory,
 * then source, then capturer, so a caller can ask for a track first. The factory gets an encoder
 * wrapper whose error callback counts failures and, past a threshold, asks the room client to
 * switch to VP8. It also gets an audio module whose sample callback can mix queued system-audio
 * chunks into the recorded stream. dispose, stopCapture and stopScreenShareCapture tear these
 * objects down and null their fields, so a later call rebuilds them.
 */
package live.videosdk.rtc.android.lib;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.MainThread;
import androidx.annotation.RequiresApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.listeners.VideoFrameProcessor;
import live.videosdk.rtc.android.mediaDevice.VideoDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Normally reached through getInstance, but the constructor is public. The static fields (the
 * factory, the preferred face, the frame processor and BUFFER_SIZE) are shared by every instance,
 * while capturers and sources belong to each instance.
 */
public class PeerConnectionUtils {

    private static final String TAG = "PeerConnectionUtils";
    /**
     * Defaults to "front". createCamCapture overwrites it with the chosen device's facing-mode
     * name, and getBitMap passes it to the bitmap conversion.
     */
    private static String mPreferCameraFace = "front";
    /**
     * Static, so one processor applies to every camera source built with the default observer.
     * Null means frames pass through unchanged.
     */
    private static VideoFrameProcessor videoProcessor;
    /**
     * When true, the default capture observer keeps an I420 copy of each outgoing frame for
     * getBitMap, which switches it back off after one conversion.
     */
    private boolean storeImageBuffer = false;
    /**
     * Holds the latest stored frame. It is guarded by this instance's monitor, which both the
     * capture observer and the synchronized getBitMap take.
     */
    private VideoFrame.I420Buffer i420Buffer;
    public void setStoreImageBuffer(boolean val){
        storeImageBuffer = val;
    }

    // Always return the singleton SharedEglContext EGL context, shared by camera and screen share.
    public static EglBase.Context getEglContext() {
        return SharedEglContext.getInstance().getContext();
    }

    public static void setPreferCameraFace(String preferCamera) {mPreferCameraFace = preferCamera;}

    public static String getPreferCameraFace() {return mPreferCameraFace;}

    public static void addVideoProcessor(VideoFrameProcessor videoFrameProcessor) {videoProcessor = videoFrameProcessor;}

    public static void removeVideoProcessor() {videoProcessor = null;}
    /**
     * Guards sysBufferList between rawSysAudio, which adds chunks, and the samples-ready callback,
     * which removes them; the two can be called from different threads.
     */
    private final Object bufferLock = new Object();
    /**
     * Byte length of the first recorded chunk, and fixed after that. When system audio is enabled,
     * every array the samples callback returns is at least this long.
     */
    public static Integer BUFFER_SIZE;
    /**
     * First-in, first-out queue of system-audio chunks. Each samples callback takes at most one
     * chunk from the head.
     */
    private List<byte[]> sysBufferList;

    /**
     * Turns on mixing of queued system audio into the recorded stream. When false, the callback
     * returns the recorded bytes untouched.
     */
    public boolean enableSystemAudio = false;
    private static PeerConnectionUtils instance;

    /**
     * Number of consecutive encoder errors, with a non-VP8 codec, that triggers the switch to VP8.
     */
    private static final int ENCODER_FALLBACK_THRESHOLD = 5;
    private VideoEncoderFactoryWrapper mEncoderFactoryWrapper;

    public PeerConnectionUtils() {
        sysBufferList = new LinkedList<>();
    }

    /**
     * Creates the shared instance lazily. The second null check inside the class lock means
     * concurrent first calls construct it only once.
     */
    public static PeerConnectionUtils getInstance() {
        if (instance == null) {
            synchronized (PeerConnectionUtils.class) {
                if (instance == null) {
                    instance = new PeerConnectionUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Static and public, so disposing it through any instance nulls it for all of them. Every lazy
     * creator in this class checks it and rebuilds it when it is null.
     */
    public static PeerConnectionFactory mPeerConnectionFactory;
    private AudioSource mAudioSource;
    private VideoSource mVideoSource;
    private VideoSource mScreenShareVideoSource;
    private CameraVideoCapturer mCamCapture;
    private SurfaceTextureHelper surfaceTextureHelper;
    private ScreenCapturerAndroid mScreenShareCapture;
    private SurfaceTextureHelper screenShareTextureHelper;

    /**
     * Builds a factory whose encoders and decoders are bound to the shared EGL context, stores it
     * in the static field and returns it. It replaces any factory already stored, which is why the
     * callers check the field before calling.
     */
    public PeerConnectionFactory createPeerConnectionFactory(Context context) {
        SdkTracer.internal("createPeerConnectionFactory()", ComponentCategory.MEDIA);

        // Create a new PeerConnectionFactory instance - using Hardware encoder and decoder.
        PeerConnectionFactory.Options options = null;
        // Passing null options leaves the builder on its defaults.
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        builder.setOptions(options);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = null;

        AudioDeviceModule adm = createJavaAudioDevice(context);

        // Instantiate Hardware and Fallback Factories
        DefaultVideoEncoderFactory defaultEncoderFactory = new DefaultVideoEncoderFactory(
                PeerConnectionUtils.getEglContext(), // EGL context
                true,  // enableIntelVp8Encoder
                true   // enableH264HighProfile
        );

        // The wrapper gets onEncoderError as its callback; this is how encoder failures reach the
        // VP8 fallback logic below.
        mEncoderFactoryWrapper = new VideoEncoderFactoryWrapper(
                defaultEncoderFactory,
                this::onEncoderError
        );

        defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(PeerConnectionUtils.getEglContext());

        mPeerConnectionFactory = builder
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(mEncoderFactoryWrapper)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();
        adm.release();
        return mPeerConnectionFactory;
    }

    /* Called by VideoEncoderFactoryWrapper on any encoder status change.
     * After ENCODER_FALLBACK_THRESHOLD consecutive errors with a non-VP8 codec, falls back to VP8. */
    private void onEncoderError(String codecName, boolean isHardware, String event, String status,
            int errorCode, Exception ex, int consecutiveErrors) {
        // Compact label: "VideoEncoder [<codec>] <method> <status> (hw=true, errors=N)"
        String msg = "VideoEncoder [" + codecName + "] "
                + event + " " + status
                + " (hw=" + isHardware + ", errors=" + consecutiveErrors + ")";
        // Negative codes go to the internal trace and all others to the info trace, so the two
        // kinds of report land at different trace levels.
        if (errorCode < 0) {
            SdkTracer.internal(msg, ComponentCategory.MEDIA);
        } else {
            SdkTracer.info(msg, ComponentCategory.MEDIA);
        }

        // VP8 is the fallback itself — never attempt to fall back away from it.
        if (VideoCodec.VP8.name().equalsIgnoreCase(codecName)) {
            return;
        }
        // Example: with H264, errors 1 through 4 only get logged. The fifth consecutive error
        // triggers the switch, provided a room client exists and no fallback is already running.
        // The in-progress check stops later errors from starting a second fallback.
        if (consecutiveErrors >= ENCODER_FALLBACK_THRESHOLD && Singleton.roomClient != null
                && !Singleton.roomClient.isVideoCodecFallbackInProgress()) {
            SdkTracer.warn("VideoEncoder FALLBACK: " + codecName + " -> VP8 after "
                    + consecutiveErrors + " errors", ComponentCategory.MEDIA);
            // Clears the wrapper's hardware error count before switching, so counting restarts
            // from zero.
            mEncoderFactoryWrapper.resetHwEncoderErrors();
            Singleton.roomClient.videoCodecFallback(VideoCodec.VP8.name());
            JSONObject error = Errors.getErrors(VideoSDKError.ERROR_VIDEO_PRODUCE_CODEC_NOT_SUPPORTED.getCode());
            if(error != null) {
                // Each listener gets the codec-not-supported error on the main handler. Nothing is
                // posted if Errors has no entry for that code.
                Singleton.getMainHandler().post(() -> {
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(error);
                    }
                });
            }
        }
    }

    /**
     * Builds the Java audio module. Its error callbacks only trace, and its samples callback
     * decides which bytes are returned for each recorded chunk.
     */
    private AudioDeviceModule createJavaAudioDevice(Context context) {
        SdkTracer.internal("createJavaAudioDevice()", ComponentCategory.MEDIA);
        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                SdkTracer.error("onWebRtcAudioRecordInitError: " + errorMessage, ComponentCategory.MEDIA);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                SdkTracer.error("onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage,
                        ComponentCategory.MEDIA);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                SdkTracer.error("onWebRtcAudioRecordError: " + errorMessage, ComponentCategory.MEDIA);
            }
        };

        // Set audio track error callbacks.
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                SdkTracer.error("onWebRtcAudioTrackInitError: " + errorMessage, ComponentCategory.MEDIA);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                SdkTracer.error("onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage,
                        ComponentCategory.MEDIA);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                SdkTracer.error("onWebRtcAudioTrackError: " + errorMessage, ComponentCategory.MEDIA);
            }
        };

        // Called once per recorded chunk. It returns either the recording as is, or a mix with one
        // queued system-audio chunk, padded up to BUFFER_SIZE.
        JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback = audioSamples -> {
            // The first chunk fixes BUFFER_SIZE for the rest of the process, because the field is
            // static and this class never resets it.
            if(BUFFER_SIZE == null) PeerConnectionUtils.BUFFER_SIZE = audioSamples.getData().length;
            if(enableSystemAudio == false) return audioSamples.getData();

            byte[] sysBuffer = null;
            byte[] appBuffer;
            byte buffer[] = audioSamples.getData();

            appBuffer = buffer;

            // Takes at most one chunk per callback, under bufferLock. If the queue is empty, the
            // recording passes through unmixed but is still padded below.
            synchronized (bufferLock) {
                if (!sysBufferList.isEmpty()) {
                    sysBuffer = sysBufferList.remove(0);
                }
            }

            if (sysBuffer == null || buffer == null) {
                appBuffer = buffer;
            } else {
                // Worked example: BUFFER_SIZE is 960, the recording is 960 bytes and the system
                // chunk is 640 bytes. maxLength is 640, the loop mixes bytes 0 to 639, and bytes
                // 640 to 959 of the mixed buffer stay zero.
                int maxLength = Math.min(sysBuffer.length, appBuffer.length);
                byte[] mixedBuffer = new byte[BUFFER_SIZE]; // Create a new buffer to hold the mixed data


                // Ensure we do not go out of bounds for reading the audio data
                for (int i = 0; i + 1 < maxLength && i + 1 < BUFFER_SIZE; i += 2) {
                    // Convert bytes to shorts (assuming little endian)
                    int sample1 = (appBuffer[i] & 0xFF) | (appBuffer[i + 1] << 8);
                    int sample2 = (i + 1 < sysBuffer.length) ? (sysBuffer[i] & 0xFF) | (sysBuffer[i + 1] << 8) : 0;

                    // Mix the samples
                    int mixedSample = sample1 + sample2;

                    // Clamp the mixed sample to the range of short to avoid overflow
                    if (mixedSample > Short.MAX_VALUE) {
                        mixedSample = Short.MAX_VALUE;
                    } else if (mixedSample < Short.MIN_VALUE) {
                        mixedSample = Short.MIN_VALUE;
                    }

                    // Convert back to byte array
                    mixedBuffer[i] = (byte) (mixedSample & 0xFF);
                    // The unsigned shift followed by the mask keeps only the high byte of the
                    // 16-bit result.
                    mixedBuffer[i + 1] = (byte) ((mixedSample >>> 8) & 0xFF);
                }

                // Fill the rest of the mixed buffer with zero if maxLength is less than BUFFER_SIZE
                if (maxLength < BUFFER_SIZE) {
                    Arrays.fill(mixedBuffer, maxLength, BUFFER_SIZE, (byte) 0);
                }

                // Assign the mixed buffer to the appBuffer for further processing
                appBuffer = mixedBuffer;
            }
            // Reached on both paths. An unmixed recording shorter than BUFFER_SIZE is copied into
            // a zeroed array of BUFFER_SIZE bytes.
            if (appBuffer.length < BUFFER_SIZE) {
                // If appBuffer is smaller than BUFFER_SIZE, pad it with zeros
                byte[] paddedBuffer = new byte[BUFFER_SIZE];
                System.arraycopy(appBuffer, 0, paddedBuffer, 0, appBuffer.length);
                appBuffer = paddedBuffer; // Now appBuffer is BUFFER_SIZE long
            }
            return appBuffer;
        };
        return JavaAudioDeviceModule.builder(context)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setSamplesReadyCallback(samplesReadyCallback)
                .createAudioDeviceModule();
    }

    /**
     * Scans every codec on the device and returns true at the first encoder whose supported types
     * contain mimeType, ignoring case, so "video/avc" matches "VIDEO/AVC". Decoders are skipped,
     * and no match returns false.
     */
    public boolean isCodecSupported(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates the factory first if none exists. Each call replaces mAudioSource with a new source
     * built from empty constraints.
     */
    public void createAudioSource(Context context) {
        SdkTracer.internal("createAudioSource()", ComponentCategory.MEDIA);
        if (mPeerConnectionFactory == null) {
            createPeerConnectionFactory(context);
        }
        MediaConstraints audioConstraints = new MediaConstraints();
        mAudioSource = mPeerConnectionFactory.createAudioSource(audioConstraints);
    }

    /**
     * Chooses a camera and stores its capturer in mCamCapture. If the device is known to VideoSDK,
     * it also records it as the selected device and updates the preferred face. Throws
     * IllegalStateException, after notifying listeners, when no capturer could be made.
     */
    private void createCamCapture(Context context, String facingType, String cameraDeviceId) {
        SdkTracer.internal("createCamCapture()", ComponentCategory.MEDIA);
        CameraEnumerator enumerator;
        // Uses Camera2 where the device supports it and the older Camera1 enumerator otherwise.
        if(Camera2Enumerator.isSupported(context)){
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator();
        }

        VideoDeviceInfo videoDeviceInfo = null;
        // Without a device id, pick a camera matching the requested facing mode
        if (cameraDeviceId == null) {
            String deviceId = null;
            // Any facingType ending in "front" asks for a front camera; every other value asks for
            // a camera that is not front-facing.
            boolean isFrontFacing = facingType.endsWith("front");
            String[] deviceNames = enumerator.getDeviceNames();
            // Takes the first name whose facing matches. On each pass it searches the VideoSDK
            // device set, so videoDeviceInfo tracks the deviceId chosen so far.
            for (String name : deviceNames) {
                if (isFrontFacing) {
                    if (enumerator.isFrontFacing(name)) {
                        deviceId = name;
                    }
                } else {
                    if (!enumerator.isFrontFacing(name)) {
                        deviceId = name;
                    }
                }

                Set<VideoDeviceInfo> videoDeviceInfos = VideoSDK.getVideoDevices();

                for(VideoDeviceInfo videoDevice : videoDeviceInfos) {
                    if(videoDevice.getDeviceId().equals(deviceId)) {
                        videoDeviceInfo = videoDevice;
                    }
                }
                // Stops at the first match; without the break, a later matching camera would
                // overwrite the choice.
                if (!TextUtils.isEmpty(deviceId)) break;
            }
            // Only create a capturer when at least one camera exists
            if (deviceNames.length != 0) {

                // Example: facingType "back" on a device whose only camera is front-facing finds
                // no match. The first listed camera is then used, and the mismatch is traced.
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = deviceNames[0];
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put("needFrontFacing", isFrontFacing);
                    attributes.put("selectedDevice", deviceId);
                    SdkTracer.info("Not able to find camera device with provided facingMode", ComponentCategory.MEDIA, attributes);
                }

                // A camera error is traced and then runs onCamError; every other camera event is
                // only traced.
                mCamCapture = enumerator.createCapturer(deviceId, new CameraVideoCapturer.CameraEventsHandler() {
                    @Override
                    public void onCameraError(String s) {
                        SdkTracer.error("onCameraError, " + s, ComponentCategory.MEDIA);
                        onCamError();
                    }

                    @Override
                    public void onCameraDisconnected() {
                        SdkTracer.warn("onCameraDisconnected", ComponentCategory.MEDIA);
                    }

                    @Override
                    public void onCameraFreezed(String s) {
                        SdkTracer.warn("onCameraFreezed, " + s, ComponentCategory.MEDIA);
                    }

                    @Override
                    public void onCameraOpening(String s) {
                        SdkTracer.internal("onCameraOpening, " + s, ComponentCategory.MEDIA);
                    }

                    @Override
                    public void onFirstFrameAvailable() {
                        SdkTracer.internal("onFirstFrameAvailable", ComponentCategory.MEDIA);
                    }

                    @Override
                    public void onCameraClosed() {
                        SdkTracer.internal("onCameraClosed", ComponentCategory.MEDIA);
                    }
                });
            }

        } else {
            Set<VideoDeviceInfo> videoDeviceInfos = VideoSDK.getVideoDevices();

            for(VideoDeviceInfo videoDevice : videoDeviceInfos) {
                if(videoDevice.getDeviceId().equals(cameraDeviceId)) {
                    videoDeviceInfo = videoDevice;
                }
            }
            // A given device id skips facing matching. It goes to the enumerator as is and is
            // looked up in VideoSDK's device set only for the selection bookkeeping.
            mCamCapture = enumerator.createCapturer(cameraDeviceId, new CameraVideoCapturer.CameraEventsHandler() {
                @Override
                public void onCameraError(String s) {
                    SdkTracer.error("onCameraError, " + s, ComponentCategory.MEDIA);
                    onCamError();
                }

                @Override
                public void onCameraDisconnected() {
                    SdkTracer.warn("onCameraDisconnected", ComponentCategory.MEDIA);
                }

                @Override
                public void onCameraFreezed(String s) {
                    SdkTracer.warn("onCameraFreezed, " + s, ComponentCategory.MEDIA);
                }

                @Override
                public void onCameraOpening(String s) {
                    SdkTracer.internal("onCameraOpening, " + s, ComponentCategory.MEDIA);
                }

                @Override
                public void onFirstFrameAvailable() {
                    SdkTracer.internal("onFirstFrameAvailable", ComponentCategory.MEDIA);
                }

                @Override
                public void onCameraClosed() {
                    SdkTracer.internal("onCameraClosed", ComponentCategory.MEDIA);
                }
            });

        }

        // Only a device known to VideoSDK updates the selection and the preferred face, which
        // takes the enum name of its facing mode.
        if(videoDeviceInfo != null) {
            VideoSDK.setSelectedVideoDevice(videoDeviceInfo);
            setPreferCameraFace(videoDeviceInfo.getFacingMode().name());
        }

        // Null here means no camera names were enumerated or the enumerator gave no capturer.
        // Listeners get the camera-access error before the exception; if a listener fails, that is
        // traced and the exception is still thrown.
        if (mCamCapture == null) {
            JSONObject errors = Errors.getErrors(VideoSDKError.ERROR_CAMERA_ACCESS.getCode());
            if (errors != null) {
                try {
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(errors);
                    }
                } catch (Exception e) {
                    SdkTracer.warn("PeerConnectionUtils | Exception", ComponentCategory.MEDIA);
                }

            }

            SdkTracer.error("error in PeerConnectionUtils :: createCamCapture(): Failed to create Camera Capture", ComponentCategory.MEDIA);
            throw new IllegalStateException("Failed to create Camera Capture");
        }
    }

    /**
     * Handles a capturer error. It asks the room client to disable the camera, then sends the
     * camera-access error to the backend trace and to every listener. If the "message" key is
     * missing, only a warning follows the disable.
     */
    private void onCamError() {
        if (Singleton.roomClient != null) {
            Singleton.roomClient.disableCam(null, null);
        }
        JSONObject errors = Errors.getErrors(VideoSDKError.ERROR_CAMERA_ACCESS.getCode());
        if (errors != null) {
            try {
                String camErrorMessage = errors.getString("message");
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("error", "Error in Camera :: Not able to open camera.");
                SdkTracer.backendError(camErrorMessage, ComponentCategory.MEDIA, attributes);
                for (RoomEventListener listener : Singleton.getListeners()) {
                    listener.onError(errors);
                }
            } catch (JSONException jsonException) {
                SdkTracer.warn("PeerConnectionUtils | jsonException", ComponentCategory.MEDIA);
            }

        }
    }

    /**
     * Does nothing when no camera capturer exists. The id names the target camera, and the handler
     * receives the outcome of the switch.
     */
    public void switchCam(final CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler, String cameraId) {
        SdkTracer.internal("switchCam()", ComponentCategory.MEDIA);
        if (mCamCapture != null) {
            mCamCapture.switchCamera(cameraSwitchHandler, cameraId);
        }
    }

    /**
     * Builds the camera path: it creates the factory and capturer if missing, then a new
     * non-screencast source and a texture helper on a thread named "CaptureThread". Capture starts
     * at width by height and fps before the source is returned. Each call replaces mVideoSource
     * and surfaceTextureHelper.
     */
    @MainThread
    public VideoSource createVideoSource(Context context, int height, int width, int fps,
                                         String facingType, CapturerObserver capturerObserver, String cameraDeviceId) {
        SdkTracer.internal("createVideoSource()", ComponentCategory.MEDIA);
        if (mPeerConnectionFactory == null) {
            createPeerConnectionFactory(context);
        }
        if (mCamCapture == null) {
            createCamCapture(context, facingType, cameraDeviceId);
        }
        mVideoSource = mPeerConnectionFactory.createVideoSource(false);
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
        // A caller-supplied observer is used as given, so frames reach mVideoSource only if that
        // observer forwards them. The default observer below forwards every non-null frame.
        if(capturerObserver == null) {
            capturerObserver = new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    mVideoSource.getCapturerObserver().onCapturerStarted(success);
                }

                @Override
                public void onCapturerStopped() {
                    mVideoSource.getCapturerObserver().onCapturerStopped();
                }

                @Override
                public void onFrameCaptured(VideoFrame videoFrame) {
                    if (videoFrame != null) {
                        // Only apply video processor if explicitly set via addVideoProcessor()
                        if (videoProcessor != null) {
                            // The processor may return a new frame or null; on null the original
                            // frame is sent on.
                            VideoFrame processedFrame = videoProcessor.onFrameCaptured(videoFrame);
                            if (processedFrame != null) {
                                videoFrame = processedFrame;
                            }
                        }
                        mVideoSource.getCapturerObserver().onFrameCaptured(videoFrame);
                        if(storeImageBuffer){
                            // Locks the instance, as the synchronized getBitMap does, so a
                            // conversion never sees the buffer while it is being released and
                            // replaced. Each stored frame releases the previous copy.
                            synchronized (PeerConnectionUtils.this) {
                                if (i420Buffer != null) {
                                    i420Buffer.release();
                                }
                                i420Buffer = videoFrame.getBuffer().toI420();
                            }
                        }
                    } else {
                        SdkTracer.error("Error in createVideoSource() :: videoFrame not found", ComponentCategory.MEDIA);
                    }
                }
            };
        }
        // initialize must come before startCapture. startCapture takes width first, then height.
        mCamCapture.initialize(surfaceTextureHelper, context, capturerObserver);
        mCamCapture.startCapture(width, height, fps);
        return mVideoSource;
    }

    /**
     * Converts the latest stored frame to an image string at the requested size, using the current
     * camera face. It then turns storing off and releases the buffer. Returns null when no frame
     * has been stored, so callers first call setStoreImageBuffer(true) and wait for a frame.
     */
    public synchronized String getBitMap(int imageHeight,int imageWidth,Context context){
        String imgString = null;
        if(i420Buffer!=null){
            BitmapVideoFrameConversion bitmapVideoFrameConversion= new BitmapVideoFrameConversion();
            imgString = bitmapVideoFrameConversion.i420toBitmapConversion(i420Buffer,PeerConnectionUtils.getPreferCameraFace(),imageHeight,imageWidth,context);
            setStoreImageBuffer(false);
            i420Buffer.release();
            i420Buffer  = null;
        }
        return imgString;
    }

    /**
     * Creates the audio source, and the factory with it, on first use. Later calls wrap the same
     * source in new tracks.
     */
    public AudioTrack createAudioTrack(Context context, String id) {
        SdkTracer.internal("createAudioTrack()", ComponentCategory.MEDIA);
        if (mAudioSource == null) {
            createAudioSource(context);
        }
        return mPeerConnectionFactory.createAudioTrack(id, mAudioSource);
    }

    /**
     * A supplied source is wrapped directly and nothing is created, so the factory must already
     * exist in that case. Otherwise the camera source is built on first use with the given size,
     * rate, facing and device, and reused after that.
     */
    public VideoTrack createVideoTrack(Context context, String id, int frameHeight, int frameWidth, int fps, String facingType, VideoSource videoSource, String cameraDeviceId) {
        SdkTracer.internal("createVideoTrack()", ComponentCategory.MEDIA);
        if (videoSource != null) {
            return mPeerConnectionFactory.createVideoTrack(id, videoSource);
        } else {
            if (mVideoSource == null) {
                createVideoSource(context, frameHeight, frameWidth, fps, facingType, null,cameraDeviceId);
            }
            return mPeerConnectionFactory.createVideoTrack(id, mVideoSource);
        }
    }

    /**
     * Releases only the audio source; the factory and the camera objects stay.
     */
    public void stopAudioSource() {
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
    }

    /**
     * Tears down in dependency order: camera capturer, camera source, audio source, then the
     * shared factory and WebRTC's internal tracing. If the capturer throws, the error is traced
     * and mCamCapture keeps its value. Screen-share objects are released by
     * stopScreenShareCapture.
     */
    public void dispose() {
        SdkTracer.internal("dispose()", ComponentCategory.MEDIA);
        if (mCamCapture != null) {
            try {
                mCamCapture.stopCapture();
                mCamCapture.dispose();
                mCamCapture = null;
            } catch (Exception e) {
                SdkTracer.error("Error in PeerConnectionUtils :: dispose(): " + e.getMessage(), ComponentCategory.MEDIA);
                e.printStackTrace();
            }
        }
        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
        if (mPeerConnectionFactory != null) {
            // Release PeerConnectionFactory global.
            // After calling this method, ensure that any existing descendant of the PeerConnectionFactory is disposed of.
            mPeerConnectionFactory.stopAecDump();
            mPeerConnectionFactory.dispose();
            mPeerConnectionFactory = null;
        }
        // These tracer calls run whether or not a factory existed.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    /**
     * Stops camera capture but keeps the factory and the audio source, so a later
     * createVideoSource can restart the camera on the same factory.
     */
    public void stopCapture() {
        try {
            // Stop and dispose camera capturer first
            if (mCamCapture != null) {
                try {
                    mCamCapture.stopCapture();
                    mCamCapture.dispose();
                    mCamCapture = null;
                } catch (Exception e) {
                    SdkTracer.error("Error in PeerConnectionUtils :: stopCapture(): " + e.getMessage(), ComponentCategory.MEDIA);
                }
            }

            // Stop and dispose SurfaceTextureHelper
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.stopListening();
                // Capture handler before nulling - ensures dispose runs on the correct thread
                Handler textureHandler = surfaceTextureHelper.getHandler();
                final SurfaceTextureHelper helperToDispose = surfaceTextureHelper;
                // The field is cleared at once, so a new capture can create its own helper while
                // the old one is disposed later on its own handler thread.
                surfaceTextureHelper = null;
                if (textureHandler != null) {
                    textureHandler.post(() -> {
                        try {
                            // A helper whose texture is still in use is left undisposed.
                            if (!helperToDispose.isTextureInUse()) {
                                helperToDispose.dispose();
                            }
                        } catch (Exception e) {
                            SdkTracer.error("Error disposing SurfaceTextureHelper: " + e.getMessage(), ComponentCategory.MEDIA);
                        }
                    });
                }
            }

            // Stop and dispose video source
            if (mVideoSource != null) {
                mVideoSource.dispose();
                mVideoSource = null;
            }
        } catch (Exception e) {
            SdkTracer.error("Error in PeerConnectionUtils :: stopCapture(): " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }

    /**
     * Wraps the projection permission result Intent in a ScreenCapturerAndroid. When the
     * projection stops, that is only traced.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createScreenShareCapture(Intent data) {
        SdkTracer.internal("createScreenShareCapture()", ComponentCategory.MEDIA);
        mScreenShareCapture = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                SdkTracer.internal("Screen Capture Stop", ComponentCategory.MEDIA);
            }
        });

        if (mScreenShareCapture == null) {
            SdkTracer.error("error in PeerConnectionUtils :: createScreenShareCapture(): Failed to create ScreenShare Capture", ComponentCategory.MEDIA);
            throw new IllegalStateException("Failed to create ScreenShare Capture");
        }
    }

    /**
     * Creates the factory and the capturer if they are missing, then a new source flagged as
     * screencast by the capturer, on a helper thread named "ScreenCaptureThread". Capture size
     * defaults to the display's pixels, at 10 frames per second.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @MainThread
    private void createScreenShareVideoSource(Context context, Intent data, JSONObject videoConstraints) {
        SdkTracer.internal("createScreenShareVideoSource()", ComponentCategory.MEDIA);
        if (mPeerConnectionFactory == null) {
            createPeerConnectionFactory(context);
        }
        if (mScreenShareCapture == null) {
            createScreenShareCapture(data);
        }
        mScreenShareVideoSource = mPeerConnectionFactory.createVideoSource(mScreenShareCapture.isScreencast());
        screenShareTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", getEglContext());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int frameRate = 10;

        // Keys are read in the order width, height, frameRate. A missing key throws after the
        // earlier ones are set: for example, if width and height are given but frameRate is not,
        // capture uses the given size at 10 fps.
        if (videoConstraints != null) {
            try {
                screenWidth = videoConstraints.getInt("width");
                screenHeight = videoConstraints.getInt("height");
                frameRate = videoConstraints.getInt("frameRate");
            } catch (JSONException e) {
                SdkTracer.error("Error in PeerConnectionUtils :: createScreenShareVideoSource(): " + e.getMessage(), ComponentCategory.MEDIA);
                e.printStackTrace();
            }
        }

        mScreenShareCapture.initialize(screenShareTextureHelper, context, mScreenShareVideoSource.getCapturerObserver());
        mScreenShareCapture.startCapture(screenWidth, screenHeight, frameRate);
    }

    /**
     * Each call builds a fresh screen-share source, creating the factory and capturer if needed,
     * and wraps the source in a track with the given id.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoTrack createScreenShareVideoTrack(Context context, String id, Intent data, JSONObject videoConstraints) {
        SdkTracer.internal("createScreenShareVideoTrack()", ComponentCategory.MEDIA);
        createScreenShareVideoSource(context, data, videoConstraints);
        return mPeerConnectionFactory.createVideoTrack(id, mScreenShareVideoSource);
    }

    /**
     * Stops and disposes the capturer, then the source, then the helper, nulling each so the next
     * share starts fresh. If the capturer throws, the error is traced and the source and helper
     * are still released.
     */
    public void stopScreenShareCapture() {
        if (mScreenShareCapture != null) {
            try {
                mScreenShareCapture.stopCapture();
                mScreenShareCapture.dispose();
                mScreenShareCapture = null;
            } catch (Exception e) {
                SdkTracer.error("Error in PeerConnectionUtils :: stopScreenShareCapture: " + e.getMessage(), ComponentCategory.MEDIA);
                e.printStackTrace();
            }
        }
        if (mScreenShareVideoSource != null) {
            mScreenShareVideoSource.dispose();
            mScreenShareVideoSource = null;
        }
        if (screenShareTextureHelper != null) {
            screenShareTextureHelper.dispose();
            screenShareTextureHelper = null;
        }
    }

    /**
     * Adds chunks to the mixing queue. It copies the first len bytes into a new array so the
     * caller can reuse buffer, and ignores null or non-positive lengths. The samples callback
     * drains one chunk per recorded chunk.
     */
    public void rawSysAudio(byte[] buffer, int len){
        synchronized (bufferLock) {
            if(buffer!=null && len>0) {
                byte[] readBuffer = new byte[len];
                System.arraycopy(buffer, 0, readBuffer, 0, len);
                sysBufferList.add(readBuffer);
            }
        }
    }

    /**
     * Valid only while a screen-share capturer exists: the field is null before
     * createScreenShareVideoTrack and after stopScreenShareCapture.
     */
    public MediaProjection getMediaProjection() {
        return mScreenShareCapture.getMediaProjection();
    }
}
