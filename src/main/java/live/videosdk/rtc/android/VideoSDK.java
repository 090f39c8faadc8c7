/*
 * Holds the process-wide static state for the SDK: the auth token, tracing outputs, selected audio
 * and video devices, the activity whose lifecycle drives the webcam, and the shared
 * PeerConnectionUtils that builds every local media track. initialize must run first, with the
 * Application object. It stores the context, registers lifecycle callbacks that turn the webcam
 * off on stop and back on on resume, and starts the AudioRoutingManager, whose callback keeps
 * selectedAudioDevice current and fans changes out to both listener styles. config must then set
 * the token before any initMeeting overload runs. Every initMeeting overload fills in defaults and
 * funnels into one private method, which validates input, builds RoomOptions and a RoomClient in
 * Singleton, and returns a Meeting.
 */
package live.videosdk.rtc.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import io.github.crow_misia.mediasoup.MediasoupClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import live.videosdk.rtc.android.lib.AppRTCAudioManager;
import live.videosdk.rtc.android.lib.BitrateMode;
import live.videosdk.rtc.android.lib.Errors;
import live.videosdk.rtc.android.lib.MeetingMode;
import live.videosdk.rtc.android.lib.PeerConnectionUtils;
import live.videosdk.rtc.android.lib.RoomClient;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.RoomOptions;
import live.videosdk.rtc.android.lib.Utils;
import live.videosdk.rtc.android.lib.VideoSDKError;
import live.videosdk.rtc.android.lib.audio.AudioDevice;
import live.videosdk.rtc.android.lib.audio.AudioRoutingManager;
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.EventCategory;
import live.videosdk.rtc.android.lib.tracing.InspectorOutput;
import live.videosdk.rtc.android.lib.tracing.LogLevel;
import live.videosdk.rtc.android.lib.tracing.LogcatOutput;
import live.videosdk.rtc.android.lib.tracing.OutputTarget;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.tracing.TelemetryOutput;
import live.videosdk.rtc.android.listeners.VideoFrameProcessor;
import live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo;
import live.videosdk.rtc.android.mediaDevice.DeviceInfo;
import live.videosdk.rtc.android.mediaDevice.FacingMode;
import live.videosdk.rtc.android.mediaDevice.VideoDeviceInfo;
import live.videosdk.rtc.android.permission.Permission;
import live.videosdk.rtc.android.permission.PermissionHandler;
import live.videosdk.rtc.android.permission.Permissions;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Only static members, so all state here is shared by every caller in the process. Methods that
 * read appContext or audioRoutingManager depend on initialize having run. initMeeting depends on
 * config having set the token.
 */
public class VideoSDK {

    /**
     * Set by config and passed to every RoomClient built by initMeeting. It stays null until
     * config runs, and initMeeting rejects a null token.
     */
    private static String token;
    /**
     * One shared instance used for every camera, microphone and screen-share track. This is why
     * each create method stops the previous capture or source before building a new one.
     */
    private final static PeerConnectionUtils peerConnectionUtils = PeerConnectionUtils.getInstance();
    /**
     * Holds the video source from the most recent camera track creation, whichever overload made
     * it. Each successful call overwrites it.
     */
    private static VideoSource mVideoSource;
    private final static String TAG = "VideoSDK";

    /**
     * Loaded once when the class initializes and returned unchanged by getErrorCodes.
     */
    private final static JSONObject errorCodes = Errors.getErrorCodes();

    /**
     * Assigned in initialize. getVideoDevices passes it to the camera enumerators.
     */
    private static Context appContext;
    /**
     * Written by the routing callback started in initialize and by setSelectedAudioDevice. It
     * stays null until one of them runs, so the first setAudioDeviceChangeListener call can report
     * null.
     */
    private static AudioDeviceInfo selectedAudioDevice;
    /**
     * Only stored and returned here. setSelectedVideoDevice does not switch the camera in the
     * shown code.
     */
    private static VideoDeviceInfo selectedVideoDevice;
    /**
     * When non-null, only this activity's resume and stop events toggle the webcam.
     * onActivityDestroyed clears it when that activity is destroyed.
     */
    private static Activity meetingActivity;
    /** The activity resumed last; with no meetingActivity, only its stop means the app left the screen. */
    private static Activity resumedActivity;

    /**
     * Public and mutable. createCameraVideoTrackInternal overwrites it on every successful call,
     * resetting it to 3 when no maxLayer is given.
     */
    public static Integer maxLayer = 3;
    /**
     * Overwritten the same way as maxLayer by createCameraVideoTrackInternal, falling back to
     * BALANCED when null.
     */
    public static BitrateMode bitrateMode = BitrateMode.BALANCED;

    /**
     * Callback for createScreenShareVideoTrack, because that track is built asynchronously after a
     * delay. It receives null when no capture intent is given or the profile is unknown.
     */
    public interface CustomTrackListener {
        void onTrackReady(CustomStreamTrack videoTrack);
    }

    /**
     * Receives the selected device and the full set of available devices whenever the routing
     * manager reports a change, and once right away when registered through
     * setAudioDeviceChangeListener.
     */
    public interface AudioDeviceChangeEvent {
        void onAudioDeviceChanged(AudioDeviceInfo selectedAudioDevice, Set<AudioDeviceInfo> audioDevices);
    }

    public static AppRTCAudioManager audioManager = new AppRTCAudioManager();

    /**
     * Receives the same device changes as audioDeviceChangeEvent, but translated into
     * AppRTCAudioManager.AudioDevice values. Devices whose names have no matching constant are
     * left out.
     */
    public static AppRTCAudioManager.AudioManagerEvents audioManagerEvents;
    /**
     * Fired first from the routing callback, before audioManagerEvents.
     */
    public static AudioDeviceChangeEvent audioDeviceChangeEvent;

    /**
     * Replaced with a fresh set on every getVideoDevices call, so it reflects only the most recent
     * enumeration.
     */
    static Set<VideoDeviceInfo> videoDevices = new HashSet<>();

    /**
     * Callers pass one of these, but the private initMeeting receives it as a String via name(). A
     * null value falls back to UDP_OVER_TCP in every public overload.
     */
    public enum PreferredProtocol {
        UDP_ONLY, UDP_OVER_TCP, TCP_ONLY
    }

    /**
     * Returns whatever config last stored, or null before config is called.
     */
    public static String getToken() {
        return token;
    }

    /**
     * Passed as the last argument to RoomClient when a meeting is created. Changing it affects
     * only meetings initialised afterwards.
     */
    private static boolean debugMode = true;

    /**
     * Checked on every activity resume and stop event. Setting it false stops the SDK from
     * toggling the webcam, but leaves the callbacks registered.
     */
    private static boolean enableActivityLifecycle = true;

    /**
     * Stays null until setKeyProvider receives a provider that has a sharedKey or key. A later
     * null argument leaves it unchanged.
     */
    private static BaseKeyProvider keyProvider;

    /**
     * AudioRoutingManager instance for data sync and modern audio routing
     */
    public static volatile AudioRoutingManager audioRoutingManager;

    /**
     * Initialize application context
     * 
     * <p>Must be called when Application Object Created.</p>
     *
     * <p>task is done:</p>
     * <ul>
     *     <li>Initialization of MediasoupClient</li>
     *     <li>Saves the application context to the VideoSDK class for later use.</li>
     *     <li>Registers an Activity Lifecycle Callbacks to track the lifecycle of activities within the application.</li>
     *     <li>Initializes the AudioRoutingManager for data sync and modern audio routing.</li>
     *     <li>Starts the AudioRoutingManager and sets a listener for device changes.</li>
     * </ul>
     *
     * @param context context of the application
     */
    public static void initialize(final Context context) {
        // Initialize the MediasoupClient
        MediasoupClient.initialize((Application) context, (level, tag, throwable, messageFormat, args) -> {});

        // The maintainer's logcat output is on from the start; disableLogcatForMaintainer turns it off.
        enableLogcatForMaintainer();

        // Start span for initialization
        SpanScope initializedSpan = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .startSpan("SDK Initialized", null, null, ComponentCategory.MEETING);
        
        // Enable telemetry by default
        enableTelemetry();
        
        // Stored after telemetry is enabled. getVideoDevices relies on this value, so it must not
        // be called before initialize. The casts above also require the argument to be the
        // Application object, or a ClassCastException is thrown.
        appContext = context;
        
        // The span covers only MediasoupClient setup, telemetry enabling and storing the context.
        // It ends before the lifecycle callbacks and audio routing are set up.
        SdkTracer.endSpan(initializedSpan);
        
        ((Application) context).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(@NonNull Activity activity) {

                    }

                    // Turns the camera back on when the app returns to the foreground. webCamOn
                    // acts only if webCamOff turned it off earlier, so a camera the user disabled
                    // stays off.
                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        resumedActivity = activity;
                        // With no meetingActivity set, any activity resuming triggers webCamOn.
                        // With one set, only that activity does, so switching between other
                        // screens leaves the camera alone.
                        if (enableActivityLifecycle) {
                            if (meetingActivity != null) {
                                if (activity.equals(meetingActivity)) {
                                    VideoSDK.webCamOn();
                                }
                            } else {
                                VideoSDK.webCamOn();
                            }
                        }
                    }

                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {

                    }

                    // Mirrors onActivityResumed. The stop of the tracked activity, or when none is
                    // tracked the stop of the activity resumed last (no other screen of the app
                    // took its place), turns the camera off through webCamOff.
                    @Override
                    public void onActivityStopped(@NonNull Activity activity) {
                        // This check is the only thing setEnableActivityLifecycle controls. The
                        // callbacks stay registered either way.
                        if (enableActivityLifecycle) {
                            if (meetingActivity != null) {
                                if (activity.equals(meetingActivity)) {
                                    VideoSDK.webCamOff();
                                }
                            } else if (activity.equals(resumedActivity)) {
                                VideoSDK.webCamOff();
                            }
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

                    }

                    // Runs whether or not lifecycle handling is enabled. This ensures the static
                    // field never keeps a destroyed activity, after which any activity's events
                    // toggle the camera again.
                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        if (activity.equals(meetingActivity)) {
                            meetingActivity = null;
                        }
                        if (activity.equals(resumedActivity)) {
                            resumedActivity = null;
                        }
                    }
                });

        // Initialize AudioRoutingManager for data sync and modern audio routing
        audioRoutingManager = new AudioRoutingManager(context);
        
        // Set error listeners for AudioRoutingManager
        audioRoutingManager.setOnAudioRouteFailedListener(failedDevice -> {
            // When the routing manager reports a failed route, the error entry that
            // Errors.getErrors returns for 3010 goes to every room listener. Nothing is sent if
            // that lookup returns null.
            JSONObject errorJSON = Errors.getErrors(VideoSDKError.ERROR_BLUETOOTH_AUDIO_ROUTE_FAILED.getCode());
            if (errorJSON != null) {
                for (RoomEventListener listener : Singleton.getListeners()) {
                    listener.onError(errorJSON);
                }
            }
        });

        // Same broadcast pattern as the route-failure listener, using the entry for 3011 when
        // Bluetooth permission is denied.
        audioRoutingManager.setOnBluetoothPermissionDeniedListener(() -> {
            JSONObject errorJSON = Errors.getErrors(VideoSDKError.ERROR_BLUETOOTH_PERMISSION_DENIED.getCode());
            if (errorJSON != null) {
                for (RoomEventListener listener : Singleton.getListeners()) {
                    listener.onError(errorJSON);
                }
            }
        });
        
        // Start it with the defined selection logic
        audioRoutingManager.start((activeDevices, selectedDevice, availableDevices) -> {
            // Create modern AudioDeviceInfo
            AudioDeviceInfo selectedDeviceInfo = new AudioDeviceInfo(selectedDevice.name(), selectedDevice.name());
            
            // Store the selected device
            selectedAudioDevice = selectedDeviceInfo;

            // Trigger modern audio device change event
            if (audioDeviceChangeEvent != null) {
                // The modern event fires only when a listener is registered. It receives a freshly
                // built device set from getAudioDevices, not the availableDevices argument.
                SdkTracer.traceEvent("Emitting Device Change Event", null, (SpanScope) null, ComponentCategory.MEDIA, EventCategory.TELEMETRY);
                audioDeviceChangeEvent.onAudioDeviceChanged(selectedDeviceInfo, getAudioDevices());
            }
            
            // Trigger legacy audio manager events for backward compatibility
            if (audioManagerEvents != null) {
                // Convert to legacy AudioDevice enum
                try {
                    // Translates by enum constant name. If the selected device has no same-named
                    // AppRTCAudioManager.AudioDevice, valueOf throws and the outer catch skips the
                    // whole legacy notification.
                    AppRTCAudioManager.AudioDevice legacySelectedDevice = AppRTCAudioManager.AudioDevice.valueOf(selectedDevice.name());
                    Set<AppRTCAudioManager.AudioDevice> legacyAvailableDevices = new HashSet<>();
                    // Each available device is translated on its own. One without a matching
                    // constant is dropped by the inner catch, and the rest are still reported.
                    for (AudioDevice modernDevice : availableDevices) {
                        try {
                            AppRTCAudioManager.AudioDevice legacyDevice = AppRTCAudioManager.AudioDevice.valueOf(modernDevice.name());
                            legacyAvailableDevices.add(legacyDevice);
                        } catch (IllegalArgumentException e) {
                            // Skip devices that don't have legacy equivalents
                        }
                    }
                    SdkTracer.traceEvent("Emitting Device Change Event", null, (SpanScope) null, ComponentCategory.MEDIA, EventCategory.TELEMETRY);
                    // Example: if the available devices are SPEAKER_PHONE and a device with no
                    // matching constant, the legacy listener receives only SPEAKER_PHONE, along
                    // with the selected device.
                    audioManagerEvents.onAudioDeviceChanged(legacySelectedDevice, legacyAvailableDevices);
                } catch (IllegalArgumentException e) {
                    // Skip if device doesn't have legacy equivalent
                }
            }
        });
    }
    /**
     * set KeyProvider used for end-to-end encryption
     *
     * @param provider KeyProvider with a sharedKey or key set; ignored when null
     */
    public static void setKeyProvider(BaseKeyProvider provider) {
        // A null provider is silently ignored, so any previously set provider stays in place.
        // Passing null does not clear end-to-end encryption.
        if (provider != null) {
            // A provider must carry at least one of the two keys. A provider with neither is
            // rejected before it replaces the current one.
            if (provider.sharedKey == null && provider.key == null) {
                throw new IllegalArgumentException("KeyProvider must have sharedKey or key to be set. Please call setSharedKey() or setKey() before passing the provider.");
            }
            keyProvider = provider;
        }
    }

    /**
     * get KeyProvider
     * @return KeyProvider
     */
    public static BaseKeyProvider getKeyProvider() {
        return keyProvider;
    }

    /**
     * set activity that will be used for lifecycle management
     *
     * @param activity activity to be used for lifecycle management
     */
    public static void setActivityForLifeCycle(@NonNull Activity activity) {
        // Restricts the camera toggling in the lifecycle callbacks to this activity. The reference
        // is dropped automatically when that activity is destroyed.
        meetingActivity = activity;
    }

    /**
     * set enable or disable activity lifecycle. when enable then WebCamOff() method called when user close the meeting activity by minimize or tap
     * to recents button and WebCamOn() called when user open the Meeting activity again.
     *
     * @param enableActivityLifecycle true if you want lifecycle behaviour else false.
     */
    public static void setEnableActivityLifecycle(boolean enableActivityLifecycle) {
        // Read on every resume and stop event, so the change takes effect with the next lifecycle
        // event.
        VideoSDK.enableActivityLifecycle = enableActivityLifecycle;
    }

    /**
     * Configuration of VideoSDK
     *
     * @param token token
     */
    public static void config(String token) {
        // Stored before logging. A later initMeeting picks up whatever token was set most
        // recently.
        VideoSDK.token = token;
        
        // Start config span
        Map<String, Object> configAttributes = new HashMap<>();
        // Only a marker string is logged, never the token value: "<redacted>" when a token is
        // present, "null" otherwise.
        configAttributes.put("token", token != null ? "<redacted>" : "null");
        SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .info("Configuring VideoSDK with token", ComponentCategory.MEETING, configAttributes);
    }

    /**
     * set debug logs enabled or disabled
     * @param debugMode boolean indicating whether debug logs should be enabled
     */
        public static void setDebugMode(boolean debugMode) {
            // Not applied to any existing meeting. It is read only when initMeeting builds the
            // next RoomClient.
            VideoSDK.debugMode = debugMode;
        }

        // Singleton instances for telemetry and inspector
        private static TelemetryOutput telemetryOutput = null;
        /**
         * Each of these three fields holds the registered output or null. A null field means that
         * output is not registered with SdkTracer.
         */
        private static InspectorOutput inspectorOutput = null;
        private static LogcatOutput logcatOutput = null;

        /**
         * Set log level
         * 
         * @param level LogLevel
         */
        public static void setLogLevel(LogLevel level) {
            // Applies the level globally in SdkTracer, then logs the change through the tracer
            // itself.
            SdkTracer.setLogLevel(level);
            SdkTracer.info("VideoSDK Log Level set to: " + level.name(), ComponentCategory.MEETING);
        }

        /**
         * Get current log level
         * 
         * @return Current LogLevel
         */
        public static LogLevel getLogLevel() {
            return SdkTracer.getLogLevel();
        }

        /**
         * Enable maintainer logcat output (internal use only)
         */
        private static void enableLogcatForMaintainer() {
            // Registers the logcat output at most once. Repeat calls do nothing while an instance
            // is held.
            if (logcatOutput == null) {
                logcatOutput = new LogcatOutput();
                SdkTracer.registerOutput(logcatOutput);
                SdkTracer.internal("VideoSDK Logcat Output Enabled", ComponentCategory.INTERNAL);
            }
        }

        /**
         * Idempotent: the null check keeps telemetry from being registered twice. This matters
         * because both initialize and every initMeeting call this method.
         */
        public static void enableTelemetry() {
            if (telemetryOutput == null) {
                telemetryOutput = new TelemetryOutput();
                SdkTracer.registerOutput(telemetryOutput);
            }
        }

        /**
         * Unregisters the output and drops the reference so a later enableTelemetry registers a
         * fresh one. However, the next initMeeting turns telemetry back on, because it calls
         * enableTelemetry.
         */
        public static void disableTelemetry() {
            if (telemetryOutput != null) {
                SdkTracer.unregisterOutput(telemetryOutput);
                telemetryOutput = null;
            }
        }

        /**
         * Reports only whether this class holds a registered TelemetryOutput.
         */
        public static boolean isTelemetryEnabled() {
            return telemetryOutput != null;
        }

        /**
         * Enable inspector for debugging
         */
        public static void enableInspector() {
            // Same register-once pattern as telemetry. The instance stays available through
            // getInspectorOutput until disableInspector runs.
            if (inspectorOutput == null) {
                inspectorOutput = new InspectorOutput();
                SdkTracer.registerOutput(inspectorOutput);
            }
        }

        /**
         * Disable inspector
         */
        public static void disableInspector() {
            // After this, getInspectorOutput returns null. A later enableInspector creates a new
            // instance, so anything read from the old one is not carried over.
            if (inspectorOutput != null) {
                SdkTracer.unregisterOutput(inspectorOutput);
                inspectorOutput = null;
            }
        }

        /**
         * Get inspector output for debugging
         */
        public static InspectorOutput getInspectorOutput() {
            // Returns null whenever the inspector is not enabled.
            return inspectorOutput;
        }

        /**
         * Disable maintainer logcat output
         */
        public static void disableLogcatForMaintainer() {
            // Undoes enableLogcatForMaintainer. It has no effect when logcat output is not
            // registered.
            if (logcatOutput != null) {
                SdkTracer.unregisterOutput(logcatOutput);
                logcatOutput = null;
            }
        }

        /**
         * Check if maintainer logcat is enabled
         */
        public static boolean isMaintainerLogcatEnabled() {
            // True only while a LogcatOutput registered by this class is held.
            return logcatOutput != null;
        }

    /**
     * initialize a Meeting
     *
     * @param context            Application context
     * @param meetingId          meetingId (not null)
     * @param name               name of a participant
     * @param micEnabled         Capturing mic enabled true/false
     * @param webcamEnabled      Capturing webcam enabled true/false
     * @param participantId      Unique Id of a participant
     * @param mode               mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream        multiStream can be true or false
     * @param customTracks       A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData           metaData for participants
     * @param signalingBaseUrl   signalingBaseUrl for connecting to another server on recv only mode default value null
     * @param preferredProtocol  The preferred protocol with which user wants to connect default value UDP_OVER_TCP
     * @param codecSwitchEnabled Codec switching enabled default value true
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable String signalingBaseUrl, @Nullable PreferredProtocol preferredProtocol, boolean codecSwitchEnabled) {
        // Converts a null protocol to "UDP_OVER_TCP" and keeps batching on. Note that the private
        // target takes the protocol before mode, so the argument order differs from this
        // signature.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, preferredProtocol != null ? preferredProtocol.name() : "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, signalingBaseUrl, codecSwitchEnabled, true);
    }

    /**
     * initialize a Meeting
     *
     * @param context           Application context
     * @param meetingId         meetingId (not null)
     * @param name              name of a participant
     * @param micEnabled        Capturing mic enabled true/false
     * @param webcamEnabled     Capturing webcam enabled true/false
     * @param participantId     Unique Id of a participant
     * @param mode              mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream       multiStream can be true or false
     * @param customTracks      A Map containing customAudio and CustomVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData          metaData for participants
     * @param signalingBaseUrl  signalingBaseUrl for connecting to another server on recv only mode default value null
     * @param preferredProtocol The preferred protocol with which user wants to connect default value UDP_OVER_TCP
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable String signalingBaseUrl, @Nullable PreferredProtocol preferredProtocol) {
        // Defaults: codec switching on and batching on. Like every overload, it passes a null
        // preferredProtocol on as "UDP_OVER_TCP".
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, preferredProtocol != null ? preferredProtocol.name() : "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, signalingBaseUrl, true, true);

    }

    /**
     * initialize a Meeting
     *
     * @param context            Application context
     * @param meetingId          meetingId (not null)
     * @param name               name of a participant
     * @param micEnabled         Capturing mic enabled true/false
     * @param webcamEnabled      Capturing webcam enabled true/false
     * @param participantId      Unique Id of a participant
     * @param mode               mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream        multiStream can be true or false
     * @param customTracks       A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData           metaData for participants
     * @param signalingBaseUrl   signalingBaseUrl for connecting to another server on recv only mode default value null
     * @param preferredProtocol  The preferred protocol with which user wants to connect default value UDP_OVER_TCP
     * @param codecSwitchEnabled Codec switching enabled default value true
     * @param enableBatching     Transport batching enabled (default: true). Set to false to force individual remoteEvent processing if your application overrides default participant/stream event handlers.
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable String signalingBaseUrl, @Nullable PreferredProtocol preferredProtocol, boolean codecSwitchEnabled, boolean enableBatching) {
        // The only public overload that exposes enableBatching, which it passes through unchanged.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, preferredProtocol != null ? preferredProtocol.name() : "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, signalingBaseUrl, codecSwitchEnabled, enableBatching);
    }

    /**
     * initialize a Meeting
     *
     * @param context        Application context
     * @param meetingId      meetingId (not null)
     * @param name           name of a participant
     * @param micEnabled     Capturing mic enabled true/false
     * @param webcamEnabled  Capturing webcam enabled true/false
     * @param participantId  unique participantId of a participant
     * @param mode           mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream    multiStream can be true or false
     * @param customTracks   A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData       metaData for participants
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData) {
        // Fills in every default: protocol "UDP_OVER_TCP", no signalingBaseUrl, codec switching
        // on, batching on.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, null, true, true);
    }

    /**
     * initialize a Meeting
     *
     * @param context            Application context
     * @param meetingId          meetingId (not null)
     * @param name               name of a participant
     * @param micEnabled         Capturing mic enabled true/false
     * @param webcamEnabled      Capturing webcam enabled true/false
     * @param participantId      unique participantId of a participant
     * @param mode               mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream        multiStream can be true or false
     * @param customTracks       A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData           metaData for participants
     * @param codecSwitchEnabled Codec switching enabled default value true
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled, boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks, JSONObject metaData, boolean codecSwitchEnabled) {
        // Same as the defaults-only overload, except the caller chooses codec switching.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, null, codecSwitchEnabled, true);
    }

    /**
     * initialize a Meeting
     *
     * @param context           Application context
     * @param meetingId         meetingId (not null)
     * @param name              name of a participant
     * @param micEnabled        Capturing mic enabled true/false
     * @param webcamEnabled     Capturing webcam enabled true/false
     * @param participantId     unique participantId of a participant
     * @param mode              mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream       multiStream can be true or false
     * @param customTracks      A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData          metaData for participants
     * @param signalingBaseUrl  signalingBaseUrl for connecting to another server on recv only mode default value null
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable String signalingBaseUrl) {
        // Passes signalingBaseUrl through and keeps the default protocol, codec switching and
        // batching.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, signalingBaseUrl, true, true);
    }

    /**
     * initialize a Meeting
     *
     * @param context            Application context
     * @param meetingId          meetingId (not null)
     * @param name               name of a participant
     * @param micEnabled         Capturing mic enabled true/false
     * @param webcamEnabled      Capturing webcam enabled true/false
     * @param participantId      unique participantId of a participant
     * @param mode               mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream        multiStream can be true or false
     * @param customTracks       A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData           metaData for participants
     * @param signalingBaseUrl   signalingBaseUrl for connecting to another server on recv only mode default value null
     * @param codecSwitchEnabled Codec switching enabled default value true
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable String signalingBaseUrl, boolean codecSwitchEnabled) {
        // Passes signalingBaseUrl and codecSwitchEnabled through. The protocol is fixed at
        // "UDP_OVER_TCP" and batching stays on.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, signalingBaseUrl, codecSwitchEnabled, true);
    }

    /**
     * initialize a Meeting
     *
     * @param context            Application context
     * @param meetingId          meetingId (not null)
     * @param name               name of a participant
     * @param micEnabled         Capturing mic enabled true/false
     * @param webcamEnabled      Capturing webcam enabled true/false
     * @param participantId      unique participantId of a participant
     * @param mode               mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream        multiStream can be true or false
     * @param customTracks       A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData           metaData for participants
     * @param preferredProtocol  The preferred protocol with which user wants to connect default value UDP_OVER_TCP
     * @param codecSwitchEnabled Codec switching enabled default value true
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable PreferredProtocol preferredProtocol, boolean codecSwitchEnabled) {
        // Takes a protocol but no signalingBaseUrl, so null is passed for it.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, preferredProtocol != null ? preferredProtocol.name() : "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, null, codecSwitchEnabled, true);
    }

    /**
     * initialize a Meeting
     *
     * @param context           Application context
     * @param meetingId         meetingId (not null)
     * @param name              name of a participant
     * @param micEnabled        Capturing mic enabled true/false
     * @param webcamEnabled     Capturing webcam enabled true/false
     * @param participantId     unique participantId of a participant
     * @param mode              mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream       multiStream can be true or false
     * @param customTracks      A Map containing customAudio and customVideo Tracks created using createAudioTrack() and createCameraVideoTrack()
     * @param metaData          metaData for participants
     * @param preferredProtocol the preferred protocol of user at the time of joining meeting
     * @return Meeting instance. check {@link Meeting}
     */
    public static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled,
                                      boolean webcamEnabled, @Nullable String participantId, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks,
                                      JSONObject metaData, @Nullable PreferredProtocol preferredProtocol) {
        // Protocol only. Codec switching and batching both stay on and signalingBaseUrl is null.
        return initMeeting(context, meetingId, name, micEnabled, webcamEnabled, participantId, preferredProtocol != null ? preferredProtocol.name() : "UDP_OVER_TCP", mode, multiStream, customTracks, metaData, null, true, true);

    }

    /**
     * initialize a Meeting
     *
     * @param context            Application context
     * @param meetingId          meetingId (not null)
     * @param name               name of a participant
     * @param micEnabled         Capturing mic enabled true/false
     * @param webcamEnabled      Capturing webcam enabled true/false
     * @param participantId      unique participantId of a participant
     * @param preferredProtocol  the preferred protocol of user at the time of joining meeting
     * @param mode               mode can be SEND_AND_RECV, RECV_ONLY, SIGNALLING_ONLY, CONFERENCE or VIEWER
     * @param multiStream        multiStream can be true or false
     * @param customTracks       A Map containing customAudio and customVideo Tracks created using createAudioTrack() and
     *                           createCameraVideoTrack() methods.
     * @param metaData           metaData for participants
     * @param signalingBaseUrl   signalingBaseUrl for connecting to another server on recv only mode default value null
     * @param codecSwitchEnabled Codec switching enabled default value true
     * @param enableBatching     Transport batching enabled (default: true). Set to false to force individual remoteEvent processing if your application overrides default participant/stream event handlers.
     * @return Meeting instance. check {@link Meeting}
     */
    private static Meeting initMeeting(Context context, String meetingId, String name, boolean micEnabled, boolean webcamEnabled, @Nullable String participantId, String preferredProtocol, String mode, boolean multiStream, Map<String, CustomStreamTrack> customTracks, JSONObject metaData, String signalingBaseUrl, boolean codecSwitchEnabled, boolean enableBatching) {
        
        // Start span for meeting initialization
        Map<String, Object> meetingAttributes = new HashMap<>();
        // Null meetingId and mode are recorded as the text "null", so building the span attributes
        // never throws before validation.
        meetingAttributes.put("meetingId", meetingId != null ? meetingId : "null");
        meetingAttributes.put("micEnabled", String.valueOf(micEnabled));
        meetingAttributes.put("webcamEnabled", String.valueOf(webcamEnabled));
        meetingAttributes.put("mode", mode != null ? mode : "null");
        meetingAttributes.put("multiStream", String.valueOf(multiStream));
        
        // The span is ended as failed before each of the two NullPointerExceptions below, so the
        // trace records why initialisation stopped.
        SpanScope initMeetingSpan = SdkTracer.to(OutputTarget.TO_CLIENT_LOGCAT, OutputTarget.TO_LOGCAT)
            .startSpan("Initializing the meeting", meetingAttributes, null, ComponentCategory.MEETING, EventCategory.TELEMETRY);

        // meetingId is checked before the token, so a call missing both reports the meetingId
        // first.
        if (meetingId == null) {
            SdkTracer.endSpan(initMeetingSpan, false, "meetingId not provided");
            throw new NullPointerException("meetingId not provided");
        }

        // Enable telemetry by default
        enableTelemetry();

        // Requires config to have run. Telemetry has already been re-enabled by this point, even
        // if this check fails.
        if (token == null) {
            SdkTracer.endSpan(initMeetingSpan, false, "Token not provided");
            throw new NullPointerException("Token not provided, please provide token in VideoSDK.config() method.");
        }

        String peerId;
        if (participantId != null) {
            // Use custom participantId (can be alphanumeric, UUID, etc.)
            if (participantId.isEmpty()) {
                // An empty participantId is treated like a missing one. Both get a random
                // 8-character id from Utils.getRandomString.
                peerId = Utils.getRandomString(8);
            } else {
                peerId = participantId;
            }
        } else {
            // Any non-empty participantId is used exactly as given, with no format check.
            peerId = Utils.getRandomString(8);
        }

        // Only null gets a random 6-character name. An empty string is passed on as the display
        // name.
        if (name == null) {
            name = Utils.getRandomString(6);
        }

        // This path always enables both producing and consuming. The mode string below, passed
        // separately to RoomClient, is what distinguishes send-and-receive from receive-only.
        RoomOptions mOptions = new RoomOptions();
        mOptions.setProduce(true);
        mOptions.setConsume(true);
        mOptions.setMicEnabled(micEnabled);
        mOptions.setWebcamEnabled(webcamEnabled);
        mOptions.setMultiStream(multiStream);
        // Batching and codec switching come straight from the overload that was called. Most
        // overloads pass true for both.
        mOptions.setEnableBatching(enableBatching);

        mOptions.setCodecSwitchEnabled(codecSwitchEnabled);

        // The comparison ignores case, and anything unrecognised falls back to "UDP_OVER_TCP". For
        // example, "tcp_only" becomes "TCP_ONLY", while "QUIC" becomes "UDP_OVER_TCP".
        if (!preferredProtocol.toUpperCase(Locale.ROOT).equals("UDP_ONLY") && !preferredProtocol.toUpperCase(Locale.ROOT).equals("UDP_OVER_TCP") && !preferredProtocol.toUpperCase(Locale.ROOT).equals("TCP_ONLY")) {
            mOptions.setPreferredProtocol("UDP_OVER_TCP");
        } else {
            // Stores the upper-cased form, so RoomOptions only ever receives one of the three enum
            // names.
            mOptions.setPreferredProtocol(preferredProtocol.toUpperCase());
        }

        // A fresh RoomStore replaces any earlier one in Singleton each time a meeting is
        // initialised. The RoomClient and the local participant below both read from this new
        // store.
        Singleton.roomStore = new RoomStore();

        // A null mode defaults to SEND_AND_RECV. Any other value must match one of the five
        // MeetingMode names exactly, including case.
        if (mode == null) {
            mode = MeetingMode.SEND_AND_RECV.toString();
        }

        // An unknown mode throws java.lang.Error rather than an Exception, so callers that catch
        // only Exception will not intercept it.
        if (!(mode.equals(MeetingMode.SEND_AND_RECV.toString()) || mode.equals(MeetingMode.SIGNALLING_ONLY.toString()) || mode.equals(MeetingMode.RECV_ONLY.toString()) || mode.equals(MeetingMode.CONFERENCE.toString()) || mode.equals(MeetingMode.VIEWER.toString()))) {
            throw new Error("mode can only be either SEND_AND_RECV, SIGNALLING_ONLY, RECV_ONLY, CONFERENCE, or VIEWER");
        }

        // Replaces Singleton.roomClient, the object that webCamOn and webCamOff act on. The token
        // and debugMode are read at this moment, so later config or setDebugMode calls do not
        // reach this meeting.
        Singleton.roomClient = new RoomClient(context, Singleton.roomStore, meetingId, peerId, name, false, false, mOptions, token, mode, customTracks, metaData, signalingBaseUrl, debugMode);

        // The local participant's id and display name are read back from the store handed to the
        // RoomClient, not taken from peerId and name directly.
        Me me = Singleton.roomStore.getMe().getValue();
        Participant localParticipant = new Participant(me.getId(), me.getDisplayName(), true, mode, metaData);

        // The span is marked successful here. The returned Meeting wraps the original meetingId
        // and the local Participant built from the store.
        SdkTracer.endSpan(initMeetingSpan, true, "Meeting initialized successfully");
        return new Meeting(meetingId, localParticipant);
    }

    /**
     * Gets error codes
     *
     * @return JSONObject of errors code
     */
    public static JSONObject getErrorCodes() {
        // Returns the JSONObject loaded once at class initialisation.
        return errorCodes;
    }

    /**
     * Putting the "".equals call first means a null key is handled without a NullPointerException.
     * Both null and "" return true.
     */
    private static boolean isNullOrEmpty(String key) {
        return "".equals(key) || null == key;
    }

    /**
     * Starts true and is cleared only by webCamOff. This lets webCamOn tell a camera the SDK
     * turned off apart from one the user turned off.
     */
    private static boolean isWebCamOn = true;

    /**
     * make webcam of current running session in user of an participant continue again when activity get resume
     */
    private static void webCamOn() {

        // Example: the user enables the camera, the app is backgrounded (webCamOff sets the flag
        // to false), then resumed; enableCam runs and the flag returns to true. If the user had
        // disabled the camera beforehand, webCamOff does nothing, the flag stays true, and resume
        // leaves the camera off.
        if (Singleton.isUserInMeeting && !isWebCamOn) {
            Singleton.roomClient.enableCam(null, null);
            isWebCamOn = true;
        }
    }

    /**
     * make webcam of the user of the current running session stopped on activity get stop
     */
    private static void webCamOff() {
        // Acts only during a meeting and only while the RoomClient reports the camera enabled.
        // Clearing the flag records that the SDK itself disabled it.
        if (Singleton.isUserInMeeting && Singleton.roomClient.isWebcamEnabled()) {
            Singleton.roomClient.disableCam(null, null);
            isWebCamOn = false;
        }
    }

    /**
     * Creates a Video CustomStreamTrack with specified quality and facing direction
     *
     * @param encoderConfig    encoding profile to be used for the stream
     * @param facingMode       facing direction of the camera (Front or Back)
     * @param optimizationMode priority of video/quality
     * @param multiStream      simulcast
     * @param context          context of the application
     * @param videoDeviceInfo  videoDeviceInfo to be used for creating video track
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode, boolean multiStream, Context context, VideoDeviceInfo videoDeviceInfo) {
        // All five public overloads without an observer route to createCameraVideoTrackInternal.
        // Unspecified maxLayer, bitrateMode and videoCodec are passed as null, so maxLayer resets
        // to 3 and bitrateMode to BALANCED.
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode, multiStream, context, videoDeviceInfo, null, null, null);
    }

    /**
     * Creates a Video CustomStreamTrack with specified quality and facing direction
     *
     * @param encoderConfig    encoding profile to be used for the stream
     * @param facingMode       facing direction of the camera (Front or Back)
     * @param optimizationMode priority of video/quality
     * @param multiStream      simulcast
     * @param context          context of the application
     * @param videoDeviceInfo  videoDeviceInfo to be used for creating video track
     * @param maxLayer         max layer for simulcast stream (1, 2 or 3 layers)
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode, boolean multiStream, Context context, VideoDeviceInfo videoDeviceInfo, Integer maxLayer) {
        // Only maxLayer is given. Because the internal method overwrites both statics, bitrateMode
        // is reset to BALANCED as a side effect.
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode, multiStream, context, videoDeviceInfo, maxLayer, null, null);
    }

    /**
     * Creates a Video CustomStreamTrack with specified quality and facing direction
     *
     * @param encoderConfig    encoding profile to be used for the stream
     * @param facingMode       facing direction of the camera (Front or Back)
     * @param optimizationMode priority of video/quality
     * @param multiStream      simulcast
     * @param context          context of the application
     * @param videoDeviceInfo  videoDeviceInfo to be used for creating video track
     * @param bitrateMode      simulcast encode mode
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode, boolean multiStream, Context context, VideoDeviceInfo videoDeviceInfo, BitrateMode bitrateMode) {
        // Only bitrateMode is given, so VideoSDK.maxLayer is reset to 3 on success.
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode, multiStream, context, videoDeviceInfo, null, bitrateMode, null);
    }

    /**
     * Creates a Video CustomStreamTrack with specified quality and facing direction
     *
     * @param encoderConfig    encoding profile to be used for the stream
     * @param facingMode       facing direction of the camera (Front or Back)
     * @param optimizationMode priority of video/quality
     * @param multiStream      simulcast
     * @param context          context of the application
     * @param videoDeviceInfo  videoDeviceInfo to be used for creating video track
     * @param maxLayer         max layer for simulcast stream (1, 2 or 3 layers)
     * @param bitrateMode      simulcast encode mode
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode, boolean multiStream, Context context, VideoDeviceInfo videoDeviceInfo, Integer maxLayer, BitrateMode bitrateMode) {
        // Sets both simulcast statics from the arguments. No videoCodec is passed.
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode, multiStream, context, videoDeviceInfo, maxLayer, bitrateMode, null);
    }

    /**
     * Creates a Video CustomStreamTrack with specified quality and facing direction
     *
     * @param encoderConfig    encoding profile to be used for the stream
     * @param facingMode       facing direction of the camera (Front or Back)
     * @param optimizationMode priority of video/quality
     * @param multiStream      simulcast
     * @param context          context of the application
     * @param videoDeviceInfo  videoDeviceInfo to be used for creating video track
     * @param maxLayer         max layer for simulcast stream (1, 2 or 3 layers)
     * @param bitrateMode      simulcast encode mode
     * @param videoCodec       video codec selection
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode, boolean multiStream, Context context, VideoDeviceInfo videoDeviceInfo, Integer maxLayer, BitrateMode bitrateMode, VideoCodec videoCodec) {
        // Full form that also forwards videoCodec to the CustomStreamTrack constructor.
        return createCameraVideoTrackInternal(encoderConfig, facingMode, optimizationMode, multiStream, context, videoDeviceInfo, maxLayer, bitrateMode, videoCodec);
    }

    /**
     * Creates a Video CustomStreamTrack with specified quality and facing direction
     *
     * @param encoderConfig    encoding profile to be used for the stream
     * @param facingMode       facing direction of the camera (Front or Back)
     * @param optimizationMode priority of video/quality
     * @param multiStream      simulcast
     * @param context          context of the application
     * @param observer         observer receiving the captured frames
     * @param videoDeviceInfo  videoDeviceInfo to be used for creating video track
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createCameraVideoTrack(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode, boolean multiStream, Context context, CapturerObserver observer, VideoDeviceInfo videoDeviceInfo) {
        VideoTrack videoTrack;
        
        // Start span for custom video track creation
        Map<String, Object> trackAttributes = new HashMap<>();
        // The trace attribute shows the profile key that will actually be used: a null or empty
        // config is recorded as "h480p_w720p", matching the fallback applied further down.
        trackAttributes.put("config", encoderConfig != null && !isNullOrEmpty(encoderConfig) ? encoderConfig : "h480p_w720p");
        trackAttributes.put("facingMode", facingMode != null ? facingMode : "front");
        trackAttributes.put("multiStream", String.valueOf(multiStream));
        
        SpanScope videoTrackSpan = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .startSpan("Creating Custom Video Track", trackAttributes, null, ComponentCategory.MEDIA);
        
        // On missing camera permission, the error entry for 3004 is traced and sent to every room
        // listener, the span is marked failed, and the caller receives null instead of an
        // exception.
        if (!checkPermission(context, Manifest.permission.CAMERA)) {
            JSONObject errorJSON = Errors.getErrors(VideoSDKError.ERROR_CAMERA_ACCESS_DENIED.getCode());
            if (errorJSON != null) {
                try {
                    Map<String, Object> errorAttributes = new HashMap<>();
                    errorAttributes.put("error", "Error in createCameraVideoTrack() :: Permission not allowed");
                    SdkTracer.backendError(errorJSON.getString("message"), ComponentCategory.MEDIA, errorAttributes);
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(errorJSON);
                    }
                } catch (JSONException e) {
                    SdkTracer.warn("createCameraVideoTrack() | jsonException", ComponentCategory.MEDIA);
                }
            }
            
            SdkTracer.endSpan(videoTrackSpan, false, "Error: Camera permission denied");
            return null;
        }

        // Any running capture on the shared PeerConnectionUtils is stopped before the new source
        // is created. This path never opens a second capture alongside the old one.
        peerConnectionUtils.stopCapture();

        // The default profile is applied after the permission check, so a denied permission
        // returns before any profile lookup.
        if (isNullOrEmpty(encoderConfig)) {
            encoderConfig = "h480p_w720p";
        }

        try {
            // An unknown profile key makes getJSONObject throw JSONException. The catch below
            // turns that into a failed span and a null return.
            JSONObject videoProfile = Config.getVideoProfiles().getJSONObject(encoderConfig);
            // Unlike the internal variant, this overload hands the caller's CapturerObserver to
            // the source. A null videoDeviceInfo passes a null device id, leaving camera choice to
            // facingMode.
            mVideoSource = peerConnectionUtils.createVideoSource(context, videoProfile.getInt("height"), videoProfile.getInt("width"), videoProfile.getInt("frameRate"), facingMode, observer, videoDeviceInfo != null ? videoDeviceInfo.getDeviceId() : null);
            // Uses the same height, width and frameRate from the profile as the source, so the
            // track and its source agree on format.
            videoTrack = peerConnectionUtils.createVideoTrack(context, "video", videoProfile.getInt("height"), videoProfile.getInt("width"), videoProfile.getInt("frameRate"), facingMode, mVideoSource, videoDeviceInfo != null ? videoDeviceInfo.getDeviceId() : null);

            // This overload leaves VideoSDK.maxLayer and bitrateMode untouched, and passes no
            // videoCodec to CustomStreamTrack.
            CustomStreamTrack customVideoStream = new CustomStreamTrack(videoTrack, encoderConfig, peerConnectionUtils, optimizationMode, multiStream, mVideoSource, facingMode);
            
            SdkTracer.endSpan(videoTrackSpan, true, "Custom Video Track created successfully");
            return customVideoStream;
        } catch (Exception e) {
            // Any failure during source or track creation, including a bad profile, ends here. The
            // stack trace is printed and the method falls through to return null.
            SdkTracer.endSpan(videoTrackSpan, false, "Error: Not able to create videoTrack");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Checks the permission against the current process, returning true only for
     * PERMISSION_GRANTED.
     */
    private static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shared body of the observer-less createCameraVideoTrack overloads. It checks camera
     * permission, stops any existing capture, resolves the encoder profile, builds a source and
     * track, then records the simulcast settings in the statics. It returns null on denied
     * permission or any failure.
     */
    private static CustomStreamTrack createCameraVideoTrackInternal(String encoderConfig, String facingMode, CustomStreamTrack.VideoMode optimizationMode,
                                                                    boolean multiStream, Context context, VideoDeviceInfo videoDeviceInfo,
                                                                    Integer maxLayer, BitrateMode bitrateMode, VideoCodec videoCodec) {
        VideoTrack videoTrack;

        // Start span for custom video track creation
        Map<String, Object> trackAttributes = new HashMap<>();
        trackAttributes.put("config", encoderConfig != null && !isNullOrEmpty(encoderConfig) ? encoderConfig : "h480p_w720p");
        trackAttributes.put("facingMode", facingMode != null ? facingMode : "front");
        trackAttributes.put("multiStream", String.valueOf(multiStream));
        // The trace records the values that will be stored: a null maxLayer shows as "3" and a
        // null bitrateMode as "BALANCED".
        trackAttributes.put("maxLayer", String.valueOf(maxLayer != null ? maxLayer : 3));
        trackAttributes.put("bitrateMode", bitrateMode != null ? bitrateMode.name() : "BALANCED");

        SpanScope videoTrackSpan = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .startSpan("Creating Custom Video Track", trackAttributes, null, ComponentCategory.MEDIA);

        if (!checkPermission(context, Manifest.permission.CAMERA)) {
            JSONObject errorJSON = Errors.getErrors(VideoSDKError.ERROR_CAMERA_ACCESS_DENIED.getCode());
            if (errorJSON != null) {
                try {
                    Map<String, Object> errorAttributes = new HashMap<>();
                    errorAttributes.put("error", "Error in createCameraVideoTrack() :: Permission not allowed");
                    SdkTracer.backendError(errorJSON.getString("message"), ComponentCategory.MEDIA, errorAttributes);
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(errorJSON);
                    }
                } catch (JSONException e) {
                    SdkTracer.warn("createCameraVideoTrack() | jsonException", ComponentCategory.MEDIA);
                }
            }
            SdkTracer.endSpan(videoTrackSpan, false, "Error: Camera permission denied");
            return null;
        }

        // Stopping the previous capture before creating the new source is what lets repeated calls
        // swap cameras on the single shared PeerConnectionUtils.
        peerConnectionUtils.stopCapture();

        if (isNullOrEmpty(encoderConfig)) {
            encoderConfig = "h480p_w720p";
        }

        try {
            // The profile is resolved by key from Config.getVideoProfiles(). A missing key throws,
            // and the statics below are then left unchanged.
            JSONObject videoProfile = Config.getVideoProfiles().getJSONObject(encoderConfig);
            mVideoSource = peerConnectionUtils.createVideoSource(context, videoProfile.getInt("height"), videoProfile.getInt("width"), videoProfile.getInt("frameRate"), facingMode, null, videoDeviceInfo != null ? videoDeviceInfo.getDeviceId() : null);
            videoTrack = peerConnectionUtils.createVideoTrack(context, "video", videoProfile.getInt("height"), videoProfile.getInt("width"), videoProfile.getInt("frameRate"), facingMode, mVideoSource, videoDeviceInfo != null ? videoDeviceInfo.getDeviceId() : null);

            // Configuration based on setting either maxLayer, bitrateMode or both
            VideoSDK.maxLayer = (maxLayer != null) ? maxLayer : 3;
            // Set only after the source and track are built, so a failed call keeps the previous
            // values. Any successful call without arguments resets them; for example, a call with
            // maxLayer 2 followed by one with null leaves maxLayer at 3.
            VideoSDK.bitrateMode = (bitrateMode != null) ? bitrateMode : BitrateMode.BALANCED;

            // Forwards videoCodec, which may be null, to the CustomStreamTrack constructor.
            CustomStreamTrack customVideoStream = new CustomStreamTrack(videoTrack, encoderConfig, peerConnectionUtils, optimizationMode, multiStream, mVideoSource, facingMode, videoCodec);

            SdkTracer.endSpan(videoTrackSpan, true, "Custom Video Track created successfully");
            return customVideoStream;
        } catch (Exception e) {
            SdkTracer.endSpan(videoTrackSpan, false, "Error: Not able to create videoTrack");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates an Audio CustomStreamTrack with specified encoderConfig
     *
     * @param encoderConfig optional encoding profile to be used for an audio stream
     * @param context       context of application
     * @return CustomStreamTrack
     */
    public static CustomStreamTrack createAudioTrack(String encoderConfig, Context context) {
        AudioTrack audioTrack;

        // Start span for audio track creation
        Map<String, Object> trackAttributes = new HashMap<>();
        trackAttributes.put("config", encoderConfig != null && !isNullOrEmpty(encoderConfig) ? encoderConfig : "speech_standard");

        SpanScope audioTrackSpan = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .startSpan("Creating Custom Audio Track", trackAttributes, null, ComponentCategory.MEDIA);

        // Mirrors the camera check, using RECORD_AUDIO and the error entry for 3003. Listeners are
        // notified and null is returned.
        if (!checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            JSONObject errorJSON = Errors.getErrors(VideoSDKError.ERROR_MIC_ACCESS_DENIED.getCode());
            if (errorJSON != null) {
                try {
                    Map<String, Object> errorAttributes = new HashMap<>();
                    errorAttributes.put("error", "Error in createAudioTrack() :: Permission not allowed");
                    SdkTracer.backendError(errorJSON.getString("message"), ComponentCategory.MEDIA, errorAttributes);
                    for (RoomEventListener listener : Singleton.getListeners()) {
                        listener.onError(errorJSON);
                    }
                } catch (JSONException e) {
                    SdkTracer.warn("createAudioTrack() | jsonException", ComponentCategory.MEDIA);
                }
            }
            
            SdkTracer.endSpan(audioTrackSpan, false, "Error: Microphone permission denied");
            return null;
        }
        // The existing audio source on the shared utils is stopped before a new microphone track
        // is created, so only one local mic source is active.
        peerConnectionUtils.stopAudioSource();

        if (isNullOrEmpty(encoderConfig)) {
            encoderConfig = "speech_standard";
        }

        // The track is created with the fixed id "mic". The encoderConfig, defaulted to
        // "speech_standard", goes only to CustomStreamTrack.
        audioTrack = peerConnectionUtils.createAudioTrack(context, "mic");

        // No try/catch surrounds creation here. Any exception from createAudioTrack propagates to
        // the caller, and the span is left open.
        CustomStreamTrack customAudioStream = new CustomStreamTrack(audioTrack, encoderConfig, peerConnectionUtils);
        
        SdkTracer.endSpan(audioTrackSpan);
        return customAudioStream;
    }

    /**
     * Creates a custom ScreenShare Video Track
     *
     * @param encoderConfig optional encoding profile to be used for a screen share stream
     * @param data          screen share capture intent from an activity result
     * @param context       context of application
     * @param listener      callback method that is triggered on video track is created
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void createScreenShareVideoTrack(String encoderConfig, Intent data, Context context, CustomTrackListener listener) {
        // With no capture intent, the listener is called at once with null and no service is
        // started. The listener must therefore be non-null even on this path.
        if (data == null) {
            listener.onTrackReady(null);
            return;
        }
        // Stops any earlier screen-share capture before starting the service for the new one.
        peerConnectionUtils.stopScreenShareCapture();

        Intent intent = new Intent(context, ScreenShareService.class);
        // The capture is delayed 2000 ms on a Handler built with no arguments. That Handler runs
        // on the calling thread's Looper, so this method must be called from a thread with a
        // Looper, such as the main thread.
        context.startService(intent);

        // Give the screen share service time to start before capturing
        new Handler().postDelayed(() -> {
            JSONObject videoProfile;
            try {
                // A null encoderConfig selects the "h720p_15fps" profile. However, the null itself
                // is still passed to CustomStreamTrack below.
                videoProfile = (encoderConfig != null) ? Config.getScreenShareProfiles().getJSONObject(encoderConfig) : Config.getScreenShareProfiles().getJSONObject("h720p_15fps");

                // The track is created with the fixed id "share" from the intent and the chosen
                // profile.
                VideoTrack videoTrack = peerConnectionUtils.createScreenShareVideoTrack(context, "share", data, videoProfile);
                CustomStreamTrack customVideoStream = new CustomStreamTrack(videoTrack, encoderConfig, peerConnectionUtils);

                listener.onTrackReady(customVideoStream);
            } catch (JSONException e) {
                // On a missing profile, JSONException is printed, the service stops and the
                // listener receives null.
                e.printStackTrace();
                context.stopService(intent);
                listener.onTrackReady(null);
            }
        }, 2000);
    }

    /**
     * Merges video devices and audio devices into one set of DeviceInfo. Audio entries carry a
     * null facing mode. Both enumeration methods are called fresh, so each call re-queries cameras
     * and the routing manager.
     */
    public static Set<DeviceInfo> getDevices() {
        Set<DeviceInfo> deviceInfos = new HashSet<>();

        // Calling getVideoDevices also replaces the static videoDevices set as a side effect.
        Set<VideoDeviceInfo> videoDeviceInfos = getVideoDevices();
        for (VideoDeviceInfo videoDeviceInfo : videoDeviceInfos) {
            DeviceInfo deviceInfo = new DeviceInfo(videoDeviceInfo.getLabel(), videoDeviceInfo.getKind(), videoDeviceInfo.getDeviceId(), videoDeviceInfo.getFacingMode());
            deviceInfos.add(deviceInfo);
        }

        Set<AudioDeviceInfo> audioDeviceInfos = getAudioDevices();
        for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfos) {
            // Audio devices are named after AudioDevice constants, so label and deviceId are the
            // same string here.
            DeviceInfo deviceInfo = new DeviceInfo(audioDeviceInfo.getLabel(), audioDeviceInfo.getKind(), audioDeviceInfo.getDeviceId(), null);
            deviceInfos.add(deviceInfo);
        }

        return deviceInfos;
    }

    /**
     * Method is used for getting all available video devices
     *
     * @return set of video devices
     */
    public static Set<VideoDeviceInfo> getVideoDevices() {
        // The static set is replaced, not cleared. A set returned by an earlier call keeps its old
        // contents.
        videoDevices = new HashSet<>();

        CameraEnumerator enumerator;
        // Requires appContext from initialize. Camera2 is used when the device reports support for
        // it; otherwise Camera1Enumerator is used.
        boolean camera2Supported = Camera2Enumerator.isSupported(appContext);
        
        // Start span for video devices retrieval
        Map<String, Object> videoDevicesAttributes = new HashMap<>();
        videoDevicesAttributes.put("camera2Supported", String.valueOf(camera2Supported));
        SpanScope videoDevicesSpan = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .startSpan("Getting Video Devices", videoDevicesAttributes, null, ComponentCategory.MEDIA);

        if (camera2Supported) {
            enumerator = new Camera2Enumerator(appContext);
        } else {
            enumerator = new Camera1Enumerator();
        }

        // These defaults apply only before the first camera is examined. Each camera's facing mode
        // and label are set from the enumerator's front or back check.
        FacingMode facingMode = FacingMode.front;
        String label = "Front Camera";
        for (String deviceName : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(deviceName)) {
                facingMode = FacingMode.front;
                // Example: a front camera named "1" gets the label "Camera 1 (Front Camera)". Its
                // enumerator name becomes the deviceId.
                label = "Camera " + deviceName + " (Front Camera)";
            } else if (enumerator.isBackFacing(deviceName)) {
                facingMode = FacingMode.back;
                label = "Camera " + deviceName + " (Back Camera)";
            }
            VideoDeviceInfo videoDeviceInfo = new VideoDeviceInfo(label, deviceName, facingMode);
            videoDevices.add(videoDeviceInfo);
        }
        
        // End span for video devices retrieval
        List<String> videoDeviceLabels = new ArrayList<>();
        for (VideoDeviceInfo device : videoDevices) {
            videoDeviceLabels.add(device.getLabel() + " [" + device.getFacingMode() + "]");
        }
        // The end message lists each camera as label plus facing mode, for example "Camera 0 (Back
        // Camera) [back]".
        SdkTracer.endSpan(videoDevicesSpan, true, "Video devices retrieved: " + videoDeviceLabels);

        return videoDevices;
    }

    /**
     * Get all available audio devices
     *
     * @return Set of available audio devices
     */
    public static Set<AudioDeviceInfo> getAudioDevices() {
        // Start span for audio devices retrieval
        SpanScope audioDevicesSpan = SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT)
            .startSpan("Getting Audio Devices", null, null, ComponentCategory.MEDIA);

        // Stays empty until initialize has created the routing manager, so calls made earlier
        // return an empty set instead of throwing.
        Set<AudioDeviceInfo> audioDevices = new HashSet<>();
        
        // Convert modern AudioDevice to AudioDeviceInfo
        if (audioRoutingManager != null) {
            // Each AudioDevice constant becomes an AudioDeviceInfo whose label and deviceId are
            // both the constant's name. setSelectedAudioDevice relies on that deviceId.
            for (AudioDevice device : audioRoutingManager.getAvailableDevices()) {
                audioDevices.add(new AudioDeviceInfo(device.name(), device.name()));
            }
        }
        
        // End span for audio devices retrieval
        List<String> audioDeviceLabels = new ArrayList<>();
        for (AudioDeviceInfo device : audioDevices) {
            audioDeviceLabels.add(device.getLabel());
        }
        SdkTracer.endSpan(audioDevicesSpan, true, "Audio devices retrieved: " + audioDeviceLabels);

        return audioDevices;
    }

    /**
     * set audioDeviceChange callback method
     *
     * @param audioDeviceChangeEvent callback
     */
    public static void setAudioDeviceChangeListener(AudioDeviceChangeEvent audioDeviceChangeEvent) {
        // Replaces any earlier listener. Passing null removes it, and nothing is fired.
        VideoSDK.audioDeviceChangeEvent = audioDeviceChangeEvent;
        if (audioDeviceChangeEvent != null) {
            // Fires once immediately with the current state. The selected device can be null if
            // the routing manager has not yet reported a selection.
            audioDeviceChangeEvent.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }

    /**
     * get selected audio device
     *
     * @return AudioDeviceInfo
     */
    public static AudioDeviceInfo getSelectedAudioDevice() {
        // Reflects whichever happened last: a setSelectedAudioDevice call or a routing callback.
        // The callback overwrites it with the device actually chosen.
        return selectedAudioDevice;
    }

    /**
     * Get the currently active (routed) audio device
     *
     * @return AudioDeviceInfo of active device, or null if not available
     */
    public static AudioDeviceInfo getActiveAudioDevice() {
        // Queries the routing manager on each call and wraps the result in a new AudioDeviceInfo.
        // It returns null before initialize.
        if (audioRoutingManager != null) {
            AudioDevice activeDevice = audioRoutingManager.getActiveDevice();
            return new AudioDeviceInfo(activeDevice.name(), activeDevice.name());
        }
        return null;
    }

    /**
     * set selected audio device
     *
     * @param selectedAudioDevice audio device to route audio to
     */
    public static void setSelectedAudioDevice(@NonNull AudioDeviceInfo selectedAudioDevice) {
        // The field is updated before routing is attempted. If the routing manager later reports a
        // different selection, its callback overwrites this value.
        VideoSDK.selectedAudioDevice = selectedAudioDevice;

        // Use modern AudioRoutingManager for audio routing
        if (audioRoutingManager != null) {
            // deviceId must equal an AudioDevice constant name, as the ids from getAudioDevices
            // do. Any other id makes valueOf throw IllegalArgumentException after the field above
            // has already changed.
            audioRoutingManager.selectDevice(AudioDevice.valueOf(selectedAudioDevice.getDeviceId()));
        }
    }

    /**
     * Set proximity sensor enabled/disabled
     *
     * @param enabled true to enable proximity sensor, false to disable
     */
    public static void setProximityEnabled(boolean enabled) {
        // Ignored before initialize, because there is no routing manager yet.
        if (audioRoutingManager != null) {
            audioRoutingManager.setProximityEnabled(enabled);
        }
    }

    /**
     * set media mode to streaming or talking
     *
     * @see {@link AudioRoutingManager#MEDIA_MODE_STREAMING}
     * @see {@link AudioRoutingManager#MEDIA_MODE_TALKING}
     *
     * @param mode MEDIA_MODE_STREAMING or MEDIA_MODE_TALKING
     */
    public static void setMediaMode(int mode) {
        // Like setProximityEnabled, this does nothing until initialize has created the routing
        // manager. The int is passed through without validation.
        if (audioRoutingManager != null) {
            audioRoutingManager.setMediaMode(mode);
        }
    }

    /**
     * get selected video device
     *
     * @return VideoDeviceInfo
     */
    public static VideoDeviceInfo getSelectedVideoDevice() {
        // Returns only what setSelectedVideoDevice stored, or null if it was never called.
        return selectedVideoDevice;
    }

    /**
     * set selected video device
     *
     * @param selectedVideoDevice video device to be stored as selected
     */
    public static void setSelectedVideoDevice(@NonNull VideoDeviceInfo selectedVideoDevice) {
        // Only records the choice. To use it, the caller must pass the device to
        // createCameraVideoTrack.
        VideoSDK.selectedVideoDevice = selectedVideoDevice;
    }

    /**
     * Requests a list of permissions to perform operations of VideoSDK for an activity with rationale and custom options
     * Example permissions include (video and audio)
     *
     * @param context           Pass activity context
     * @param permission        A Collection/List which includes audio,video and bluetooth
     * @param rationale         if you want ask permission again then pass rationale to alert user why he needs to accept permission
     * @param options           custom options
     * @param permissionHandler PermissionHandler callback instance
     */
    public static void checkPermissions(Context context, List<Permission> permission, String rationale, Permissions.Options options, PermissionHandler permissionHandler) {
        // Builds manifest permission names in a fixed order: audio, then camera, then Bluetooth.
        // Audio adds two entries, MODIFY_AUDIO_SETTINGS and RECORD_AUDIO.
        List<String> permissionList = new ArrayList<>();
        if (permission.contains(Permission.audio)) {
            permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission.contains(Permission.video)) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permission.contains(Permission.bluetooth)) {
            // BLUETOOTH_CONNECT is requested only on Android 12 (API 31) and later. On older
            // versions, asking for bluetooth adds nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // All four overloads build the same list. They differ only in whether rationale and
        // options are passed or replaced with null. An empty input list is still passed on, as an
        // empty array.
        Permissions.check(context, permissionList.toArray(new String[0]), rationale, options, permissionHandler);
    }

    /**
     * Requests a list of permissions to perform operations of VideoSDK for an activity
     * Example permissions include (video and audio)
     *
     * @param context           Pass activity context
     * @param permission        A Collection/List which includes audio,video and bluetooth
     * @param permissionHandler PermissionHandler callback instance
     */
    public static void checkPermissions(Context context, List<Permission> permission, PermissionHandler permissionHandler) {
        // Same mapping as the full overload. Both rationale and options are sent as null below.
        List<String> permissionList = new ArrayList<>();
        if (permission.contains(Permission.audio)) {
            permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission.contains(Permission.video)) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permission.contains(Permission.bluetooth)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // No rationale and default options: the handler receives the outcome of a plain request.
        Permissions.check(context, permissionList.toArray(new String[0]), null, null, permissionHandler);
    }

    /**
     * Requests a list of permissions to perform operations of VideoSDK for an activity with rationale
     * Example permissions include (video and audio)
     *
     * @param context           Pass activity context
     * @param permission        A Collection/List which includes audio,video and bluetooth
     * @param rationale         if you want ask permission again then pass rationale to alert user why he needs to accept permission
     * @param permissionHandler PermissionHandler callback instance
     */
    public static void checkPermissions(Context context, List<Permission> permission, String rationale, PermissionHandler permissionHandler) {
        // Same permission mapping. Only the rationale is forwarded.
        List<String> permissionList = new ArrayList<>();
        if (permission.contains(Permission.audio)) {
            permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission.contains(Permission.video)) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permission.contains(Permission.bluetooth)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // options is null here, while the rationale is passed through.
        Permissions.check(context, permissionList.toArray(new String[0]), rationale, null, permissionHandler);
    }

    /**
     * Requests a list of permissions to perform operations of VideoSDK for an activity with custom options
     * Example permissions include (video and audio)
     *
     * @param context           Pass activity context
     * @param permission        A Collection/List which includes audio,video and bluetooth
     * @param options           custom permissions options
     * @param permissionHandler PermissionHandler callback instance
     */
    public static void checkPermissions(Context context, List<Permission> permission, Permissions.Options options, PermissionHandler permissionHandler) {
        // Same permission mapping. Only the custom options are forwarded.
        List<String> permissionList = new ArrayList<>();
        if (permission.contains(Permission.audio)) {
            permissionList.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permission.contains(Permission.video)) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (permission.contains(Permission.bluetooth)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        // rationale is null, so only the options affect how the request is shown.
        Permissions.check(context, permissionList.toArray(new String[0]), null, options, permissionHandler);
    }

    /**
     * Applies the given VideoFrameProcessor to each video frame for processing
     *
     * @param videoFrameProcessor The VideoFrameProcessor implementation that will process each video frame
     */
    public static void applyVideoProcessor(VideoFrameProcessor videoFrameProcessor) {
        // Registered statically on the PeerConnectionUtils class rather than on the shared
        // instance, so it is not tied to any one track created here.
        PeerConnectionUtils.addVideoProcessor(videoFrameProcessor);
    }

    /**
     * Method for removing the applied video processor
     */
    public static void removeVideoProcessor() {
        // Takes no argument and removes the processor through the same static PeerConnectionUtils
        // entry point used to add it.
        PeerConnectionUtils.removeVideoProcessor();
    }
}
