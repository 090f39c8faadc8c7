/*
 * Drives one meeting for the local participant. join() fetches the server config over HTTPS, opens
 * the signaling socket and, once the server confirms it, loads the mediasoup device, creates the
 * send and receive transports, joins the room and produces the mic and webcam enabled at init.
 * Every blocking call (signaling requests, produce, consume) runs on one worker thread, in order,
 * which also applies the server's messages; the transport delivers those on the main thread and
 * they are handed to the worker. Room events go to every listener in Singleton on the main thread.
 */
package live.videosdk.rtc.android.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Device;
import io.github.crow_misia.mediasoup.Producer;
import io.github.crow_misia.mediasoup.RecvTransport;
import io.github.crow_misia.mediasoup.SendTransport;
import io.github.crow_misia.mediasoup.Transport;
import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.videosdk.rtc.android.Config;
import live.videosdk.rtc.android.CustomStreamTrack;
import live.videosdk.rtc.android.PhoneCallBroadcastReceiver;
import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.lib.audio.AudioDevice;
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.socket.SocketIO;
import live.videosdk.rtc.android.lib.socket.SocketIOTransport;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig;
import live.videosdk.rtc.android.listeners.PubSubMessageListener;
import live.videosdk.rtc.android.listeners.RealtimeStoreCallback;
import live.videosdk.rtc.android.listeners.RealtimeStoreListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;
import live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo;
import live.videosdk.rtc.android.mediaDevice.FacingMode;
import live.videosdk.rtc.android.mediaDevice.VideoDeviceInfo;
import live.videosdk.rtc.android.model.LivestreamOutput;
import live.videosdk.rtc.android.model.PubSubSubscribeOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.FrameCryptor;
import org.webrtc.FrameCryptorAlgorithm;
import org.webrtc.FrameCryptorFactory;
import org.webrtc.FrameCryptorKeyProvider;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.VideoSource;

public class RoomClient {
    private static final String SHARE = "not yet: Screen share";
    private static final String REMOTE_STREAMS = "not yet: Remote streams: pause and resume, quality, viewport, adaptive subscriptions, rendering, stats and stream health";
    private static final String CONTROL = "not yet: Participant control: remote mic and webcam, remove, pin, mode, entry requests, active speaker";
    private static final String RECORDING = "not yet: Recording, livestream, HLS and transcription";
    private static final String PUBSUB = "not yet: PubSub, RealtimeStore, whiteboard and files";
    private static final String RELAY = "not yet: Media relay and switching meetings";
    /** The camera profile of the webcam the SDK opens itself, the same default as VideoSDK's. */
    private static final String CAM_PROFILE = "h480p_w720p";
    private static final Pattern ERROR_CODE = Pattern.compile("Error (\\d+):");

    private final Context context;
    private final RoomStore roomStore;
    private final String meetingId;
    private final String peerId;
    private final String displayName;
    private final RoomOptions options;
    private final String token;
    private final String mode;
    private final Map<String, CustomStreamTrack> customTracks;
    private final JSONObject metaData;
    private final String signalingBaseUrl;
    private final RoomMessageHandler messageHandler;
    private final PeerConnectionUtils peerConnectionUtils = PeerConnectionUtils.getInstance();
    private final HandlerThread workerThread = new HandlerThread("RoomClient");
    private final Handler worker;
    /** Registered while in the meeting: the phone's calls reach externalCallRinging/Started/Hangup. */
    private final PhoneCallBroadcastReceiver phoneCallReceiver = new PhoneCallBroadcastReceiver();
    private boolean phoneCallReceiverRegistered;

    private volatile MeetingState meetingState = MeetingState.DISCONNECTED;
    private JSONArray iceServers;
    private SocketIO socketIO;
    private Device device;
    private SendTransport sendTransport;
    private RecvTransport recvTransport;
    private volatile Producer micProducer;
    private volatile Producer camProducer;
    /** Tracks the SDK made itself (not an app's custom track), disposed with their producer. */
    private MediaStreamTrack ownMicTrack;
    private MediaStreamTrack ownCamTrack;
    /** The webcam's layers, kept for a codec fallback. */
    private List<RtpParameters.Encoding> camEncodings;
    private volatile boolean codecFallbackInProgress;
    /** The frame cryptors of the producers, by producer id, while a key provider is set. */
    private final Map<String, FrameCryptor> producerCryptors = new ConcurrentHashMap<>();

    /** VideoSDK passes false for both flags; nothing here reads them, nor debugMode yet. */
    public RoomClient(Context context, RoomStore roomStore, String meetingId, String peerId, String displayName,
                      boolean forceH264, boolean forceVP9, RoomOptions options, String token, String mode,
                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData, String signalingBaseUrl,
                      boolean debugMode) {
        this.context = context;
        this.roomStore = roomStore;
        this.meetingId = meetingId;
        this.peerId = peerId;
        this.displayName = displayName;
        this.options = options;
        this.token = token;
        this.mode = mode;
        this.customTracks = customTracks;
        this.metaData = metaData;
        this.signalingBaseUrl = signalingBaseUrl;
        this.messageHandler = new RoomMessageHandler(roomStore);
        roomStore.getMe().setValue(new Me(peerId, displayName));
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
    }

    interface Event {
        void fire(RoomEventListener listener);
    }

    /** Fires an event on the main thread to every room listener. */
    static void emit(Event event) {
        Singleton.getMainHandler().post(() -> {
            for (RoomEventListener listener : Singleton.getListeners()) {
                event.fire(listener);
            }
        });
    }

    static LeaveReason leaveReason(String reason) {
        try {
            return LeaveReason.valueOf(reason);
        } catch (IllegalArgumentException | NullPointerException e) {
            return LeaveReason.UNKNOWN;
        }
    }

    private static void emitError(int code) {
        JSONObject error = Errors.getErrors(code);
        if (error != null) {
            emit(l -> l.onError(error));
        }
    }

    /** A server refusal carries its code ("Error 4009: ..."); a request that timed out is 3013. */
    private static void emitError(Exception e, int fallbackCode) {
        String message = String.valueOf(e.getMessage());
        SdkTracer.error(message, ComponentCategory.MEETING);
        Matcher matcher = ERROR_CODE.matcher(message);
        int code = matcher.find() ? Integer.parseInt(matcher.group(1))
                : message.contains("timed out") ? VideoSDKError.OPERATION_TIMEOUT.getCode() : fallbackCode;
        emitError(Errors.getErrors(code) != null ? code : fallbackCode);
    }

    private void setState(MeetingState state) {
        meetingState = state;
        emit(l -> l.onMeetingStateChanged(state));
    }

    public MeetingState getMeetingState() {
        return meetingState;
    }

    // ---------------------------------------------------------------- join, leave, end

    public void join() {
        setState(MeetingState.CONNECTING);
        worker.post(() -> {
            JSONObject config;
            try {
                config = UrlFactory.getServerConfig(meetingId, peerId, token, mode, signalingBaseUrl);
            } catch (ErrorException e) {
                // The config server refused the request (a bad token, ...) with a code of its own.
                SdkTracer.error("getServerConfig refused: " + e.getMessage(), ComponentCategory.NETWORK);
                emitError(Errors.getErrors(e.getCode()) != null ? e.getCode() : VideoSDKError.ERROR_GET_SERVER_CONFIG_FAILED.getCode());
                setState(MeetingState.FAILED);
                return;
            } catch (Exception e) {
                SdkTracer.error("getServerConfig failed: " + e.getMessage(), ComponentCategory.NETWORK);
                emitError(VideoSDKError.ERROR_GET_SERVER_CONFIG_FAILED.getCode());
                setState(MeetingState.FAILED);
                return;
            }
            iceServers = config.optJSONArray("iceServers");
            socketIO = new SocketIO(new SocketIOTransport(config.optString("webSocketUrl"), socketListener,
                    config.optString("socketPath")));
        });
    }

    /** Runs on the worker once the server has confirmed the socket. */
    private void joinRoom() {
        try {
            JSONObject routerRtpCapabilities = request("getRouterRtpCapabilities").getJSONObject("rtpCapabilities");
            if (PeerConnectionUtils.mPeerConnectionFactory == null) {
                peerConnectionUtils.createPeerConnectionFactory(context);
            }
            device = new Device(PeerConnectionUtils.mPeerConnectionFactory);
            device.load(routerRtpCapabilities.toString(), rtcConfiguration());
            boolean sends = options.isProduce() && (mode.equals(MeetingMode.SEND_AND_RECV.name()) || mode.equals(MeetingMode.CONFERENCE.name()));
            boolean receives = options.isConsume() && (sends || mode.equals(MeetingMode.RECV_ONLY.name()));
            if (sends) {
                createSendTransport();
            }
            if (receives) {
                createRecvTransport();
            }
            JSONObject joined = request("join", "displayName", displayName, "mode", mode, "metaData", metaData,
                    "rtpCapabilities", new JSONObject(device.getRtpCapabilities()),
                    "device", new JSONObject().put("flag", "android").put("name", Build.MODEL).put("version", Build.VERSION.RELEASE));
            JSONArray peers = joined.optJSONArray("peers");
            for (int i = 0; peers != null && i < peers.length(); i++) {
                messageHandler.addPeer(peers.getJSONObject(i));
            }
        } catch (Exception e) {
            emitError(e, 0);
            leaveRoom(null);
            setState(MeetingState.FAILED);
            return;
        }
        Singleton.isUserInMeeting = true;
        ContextCompat.registerReceiver(context.getApplicationContext(), phoneCallReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
        phoneCallReceiverRegistered = true;
        setState(MeetingState.CONNECTED);
        emit(l -> l.onMeetingJoined());
        if (sendTransport != null && options.isMicEnabled()) {
            produceMic(customTrack("audio"), null);
        }
        if (sendTransport != null && options.isWebcamEnabled()) {
            produceCam(customTrack("video"), null);
        }
    }

    /** The app's custom track of that kind, whatever key it was given under. */
    private CustomStreamTrack customTrack(String kind) {
        if (customTracks != null) {
            for (CustomStreamTrack track : customTracks.values()) {
                if (track != null && track.getTrack() != null && kind.equals(track.getTrack().kind())) {
                    return track;
                }
            }
        }
        return null;
    }

    public void close(SpanScope parentSpan, LeaveReason reason) {
        if (meetingState == MeetingState.CLOSING || meetingState == MeetingState.CLOSED) {
            return;
        }
        setState(MeetingState.CLOSING);
        worker.post(() -> {
            try {
                request("leave");
            } catch (Exception e) {
                SdkTracer.warn("leave request failed: " + e.getMessage(), ComponentCategory.MEETING);
            }
            leaveRoom(reason);
        });
    }

    /** Ends the meeting for everyone: the server answers with a close event to every peer. */
    public void closeRoom() {
        worker.post(() -> {
            try {
                request("closeRoom");
            } catch (Exception e) {
                emitError(e, 0);
            }
        });
    }

    /**
     * Runs on the worker: releases the media and the socket. With a reason the meeting was joined
     * and is now left; without one, a join failed.
     */
    private void leaveRoom(LeaveReason reason) {
        if (meetingState == MeetingState.CLOSED) {
            return;
        }
        closeProducer(micProducer, ownMicTrack, false);
        closeProducer(camProducer, ownCamTrack, false);
        if (ownCamTrack != null) {
            peerConnectionUtils.stopCapture();
        }
        micProducer = camProducer = null;
        ownMicTrack = ownCamTrack = null;
        if (sendTransport != null) {
            sendTransport.close();
        }
        if (recvTransport != null) {
            recvTransport.close();
        }
        messageHandler.clear();
        if (socketIO != null) {
            socketIO.close();
        }
        if (device != null) {
            device.dispose();
        }
        Singleton.isUserInMeeting = false;
        if (phoneCallReceiverRegistered) {
            context.getApplicationContext().unregisterReceiver(phoneCallReceiver);
            phoneCallReceiverRegistered = false;
        }
        if (reason != null) {
            emit(l -> l.onMeetingLeft(reason));
            setState(MeetingState.CLOSED);
            workerThread.quitSafely();
        }
    }

    // ---------------------------------------------------------------- phone calls

    public void externalCallRinging() {
        externalCall("ringing", RoomEventListener::onExternalCallRinging);
    }

    public void externalCallStarted() {
        externalCall("started", RoomEventListener::onExternalCallStarted);
    }

    public void externalCallHangup() {
        externalCall("hangup", RoomEventListener::onExternalCallHangup);
    }

    /** The phone's call state while in the meeting: the listeners hear it and the others are told. */
    private void externalCall(String status, Event event) {
        if (meetingState != MeetingState.CONNECTED) {
            return;
        }
        emit(event);
        worker.post(() -> {
            try {
                request("externalCall", "status", status);
            } catch (Exception e) {
                SdkTracer.warn("externalCall failed: " + e.getMessage(), ComponentCategory.MEETING);
            }
        });
    }

    // ---------------------------------------------------------------- transports

    private JSONObject request(String method, Object... keysAndValues) throws Exception {
        return new JSONObject(socketIO.syncRequest(method, data -> {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                JsonUtils.jsonPut(data, (String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }));
    }

    private PeerConnection.RTCConfiguration rtcConfiguration() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (int i = 0; iceServers != null && i < iceServers.length(); i++) {
            JSONObject server = iceServers.optJSONObject(i);
            if (server == null) {
                continue;
            }
            List<String> urls = new ArrayList<>();
            JSONArray urlArray = server.optJSONArray("urls");
            for (int j = 0; urlArray != null && j < urlArray.length(); j++) {
                urls.add(urlArray.optString(j));
            }
            if (urlArray == null) {
                urls.add(server.optString("urls"));
            }
            servers.add(PeerConnection.IceServer.builder(urls).setUsername(server.optString("username"))
                    .setPassword(server.optString("credential")).createIceServer());
        }
        return new PeerConnection.RTCConfiguration(servers);
    }

    private String connectTransport(Transport transport, String dtlsParameters) {
        try {
            return request("connectWebRtcTransport", "transportId", transport.getId(),
                    "dtlsParameters", new JSONObject(dtlsParameters)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void traceState(Transport transport, String state) {
        SdkTracer.internal("transport " + transport.getId() + " " + state, ComponentCategory.TRANSPORT);
    }

    private void createSendTransport() throws Exception {
        JSONObject info = request("createWebRtcTransport", "producing", true, "consuming", false);
        sendTransport = device.createSendTransport(new SendTransport.Listener() {
            @Override
            public String onConnect(Transport transport, String dtlsParameters) {
                return connectTransport(transport, dtlsParameters);
            }

            @Override
            public void onConnectionStateChange(Transport transport, String newState) {
                traceState(transport, newState);
            }

            @Override
            public String onProduce(Transport transport, String kind, String rtpParameters, String appData) {
                try {
                    return request("produce", "transportId", transport.getId(), "kind", kind,
                            "rtpParameters", new JSONObject(rtpParameters), "appData", new JSONObject(appData)).getString("id");
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }, info.getString("id"), info.getJSONObject("iceParameters").toString(), info.getJSONArray("iceCandidates").toString(),
                info.getJSONObject("dtlsParameters").toString(), textOrNull(info.optJSONObject("sctpParameters")), rtcConfiguration(), null);
    }

    private void createRecvTransport() throws Exception {
        JSONObject info = request("createWebRtcTransport", "producing", false, "consuming", true);
        recvTransport = device.createRecvTransport(new RecvTransport.Listener() {
            @Override
            public String onConnect(Transport transport, String dtlsParameters) {
                return connectTransport(transport, dtlsParameters);
            }

            @Override
            public void onConnectionStateChange(Transport transport, String newState) {
                traceState(transport, newState);
            }
        }, info.getString("id"), info.getJSONObject("iceParameters").toString(), info.getJSONArray("iceCandidates").toString(),
                info.getJSONObject("dtlsParameters").toString(), textOrNull(info.optJSONObject("sctpParameters")), rtcConfiguration(), null);
    }

    private static String textOrNull(JSONObject json) {
        return json != null ? json.toString() : null;
    }

    // ---------------------------------------------------------------- mic and webcam

    public void enableMic(CustomStreamTrack customTrack, SpanScope parentSpan) {
        if (meetingState != MeetingState.CONNECTED) {
            emitError(VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED.getCode());
            return;
        }
        worker.post(() -> produceMic(customTrack, parentSpan));
    }

    /** requestedBy: the peer that asked this participant to turn it off, or null. */
    public void disableMic(SpanScope parentSpan, String requestedBy) {
        worker.post(() -> {
            Producer producer = micProducer;
            micProducer = null;
            closeProducer(producer, ownMicTrack, true);
            ownMicTrack = null;
        });
    }

    /** The audio devices the routing manager offers. */
    public Set<AudioDevice> getMics() {
        return new HashSet<>(VideoSDK.audioRoutingManager.getAvailableDevices());
    }

    /** Routes audio to that device; with a track, the mic producer sends that track from then on. */
    public void changeMic(AudioDevice audioDevice, CustomStreamTrack customTrack) {
        if (audioDevice != null) {
            VideoSDK.setSelectedAudioDevice(new AudioDeviceInfo(audioDevice.name(), audioDevice.name()));
        }
        if (customTrack != null) {
            worker.post(() -> {
                if (micProducer != null) {
                    micProducer.setTrack(customTrack.getTrack());
                    if (ownMicTrack != null) {
                        ownMicTrack.dispose();
                        ownMicTrack = null;
                    }
                }
            });
        }
    }

    public void enableCam(CustomStreamTrack customTrack, SpanScope parentSpan) {
        if (meetingState != MeetingState.CONNECTED) {
            emitError(VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED.getCode());
            return;
        }
        worker.post(() -> produceCam(customTrack, parentSpan));
    }

    /** requestedBy: the peer that asked this participant to turn it off, or null. */
    public void disableCam(SpanScope parentSpan, String requestedBy) {
        worker.post(() -> {
            Producer producer = camProducer;
            camProducer = null;
            closeProducer(producer, ownCamTrack, true);
            if (ownCamTrack != null) {
                peerConnectionUtils.stopCapture();
                ownCamTrack = null;
            }
        });
    }

    public boolean isWebcamEnabled() {
        return camProducer != null;
    }

    /** Switches the webcam to a camera facing the other way. */
    public void changeCam() {
        changeCam(null);
    }

    /** Switches the webcam's capturer to that camera; the producer keeps going. A failed switch gives 3007. */
    public void changeCam(String webcamId) {
        String target = webcamId;
        if (target == null) {
            for (VideoDeviceInfo device : VideoSDK.getVideoDevices()) {
                if (!device.getFacingMode().name().equals(PeerConnectionUtils.getPreferCameraFace())) {
                    target = device.getDeviceId();
                }
            }
        }
        if (target == null || !isWebcamEnabled()) {
            emitError(VideoSDKError.ERROR_CHANGE_WEBCAM.getCode());
            return;
        }
        String cameraId = target;
        peerConnectionUtils.switchCam(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                PeerConnectionUtils.setPreferCameraFace((isFrontCamera ? FacingMode.front : FacingMode.back).name());
                for (VideoDeviceInfo device : VideoSDK.getVideoDevices()) {
                    if (device.getDeviceId().equals(cameraId)) {
                        VideoSDK.setSelectedVideoDevice(device);
                    }
                }
            }

            @Override
            public void onCameraSwitchError(String error) {
                SdkTracer.error("changeWebcam failed: " + error, ComponentCategory.MEDIA);
                emitError(VideoSDKError.ERROR_CHANGE_WEBCAM.getCode());
            }
        }, cameraId);
    }

    private void produceMic(CustomStreamTrack customTrack, SpanScope parentSpan) {
        if (micProducer != null || sendTransport == null) {
            return;
        }
        try {
            MediaStreamTrack track = customTrack != null ? customTrack.getTrack()
                    : (ownMicTrack = peerConnectionUtils.createAudioTrack(context, "mic"));
            micProducer = produce(track, null, parentSpan);
        } catch (Exception e) {
            SdkTracer.error("enableMic failed: " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }

    private void produceCam(CustomStreamTrack customTrack, SpanScope parentSpan) {
        if (camProducer != null || sendTransport == null) {
            return;
        }
        try {
            List<RtpParameters.Encoding> encodings;
            MediaStreamTrack track;
            VideoCodec codec = null;
            if (customTrack != null) {
                track = customTrack.getTrack();
                codec = customTrack.getVideoCodec();
                encodings = videoEncodings(customTrack.getWidth(), customTrack.getHeight(), multiStream(customTrack.isMultiStream(), codec), codec);
            } else {
                JSONObject profile = Config.getVideoProfiles().getJSONObject(CAM_PROFILE);
                int width = profile.getInt("width");
                int height = profile.getInt("height");
                int fps = profile.getInt("frameRate");
                VideoDeviceInfo camera = VideoSDK.getSelectedVideoDevice();
                String cameraId = camera != null ? camera.getDeviceId() : null;
                String facing = PeerConnectionUtils.getPreferCameraFace();
                VideoSource source = peerConnectionUtils.createVideoSource(context, height, width, fps, facing, null, cameraId);
                track = ownCamTrack = peerConnectionUtils.createVideoTrack(context, "cam", height, width, fps, facing, source, cameraId);
                encodings = videoEncodings(width, height, options.isMultiStream(), null);
            }
            camEncodings = encodings;
            camProducer = produce(track, encodings, codecCapability(codec), parentSpan);
        } catch (Exception e) {
            SdkTracer.error("enableCam failed: " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }

    /** The simulcast layers SdkCapabilities computes for this size; null for a single layer. */
    private static List<RtpParameters.Encoding> videoEncodings(int width, int height, boolean multiStream, VideoCodec codec) throws JSONException {
        SdkCapabilities.setPresets();
        JSONArray computed = SdkCapabilities.computeVideoEncodings(false, width, height,
                new JSONObject().put("simulcast", multiStream), VideoSDK.maxLayer, VideoSDK.bitrateMode, codec);
        if (computed.length() == 0) {
            return null;
        }
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        for (int i = 0; i < computed.length(); i++) {
            JSONObject layer = computed.getJSONObject(i);
            RtpParameters.Encoding encoding = new RtpParameters.Encoding(layer.optString("rid", null), true,
                    layer.has("scaleResolutionDownBy") ? Double.valueOf(layer.getDouble("scaleResolutionDownBy")) : null);
            encoding.maxBitrateBps = layer.has("maxBitrate") ? Integer.valueOf(layer.getInt("maxBitrate")) : null;
            encoding.maxFramerate = layer.has("maxFramerate") ? Integer.valueOf(layer.getInt("maxFramerate")) : null;
            encodings.add(encoding);
        }
        return encodings;
    }

    private Producer produce(MediaStreamTrack track, List<RtpParameters.Encoding> encodings, SpanScope parentSpan) {
        return produce(track, encodings, null, parentSpan);
    }

    /** codec: the router's capability of the codec to send with (JSON text); null for the default. */
    private Producer produce(MediaStreamTrack track, List<RtpParameters.Encoding> encodings, String codec, SpanScope parentSpan) {
        Producer producer = sendTransport.produce(p -> SdkTracer.internal("producer transport closed", ComponentCategory.MEDIA),
                track, encodings, null, codec, "{}");
        emit(l -> l.onProducerAdd(producer, parentSpan));
        FrameCryptor cryptor = attachCryptor(producer.getRtpSender(), null, new Stream(producer).getKind(), peerId);
        if (cryptor != null) {
            producerCryptors.put(producer.getId(), cryptor);
        }
        return producer;
    }

    /** Runs on the worker; tells the server only while the meeting goes on. */
    private void closeProducer(Producer producer, MediaStreamTrack ownTrack, boolean tellServer) {
        if (producer == null) {
            return;
        }
        producer.close();
        FrameCryptor cryptor = producerCryptors.remove(producer.getId());
        if (cryptor != null) {
            cryptor.dispose();
        }
        if (ownTrack != null) {
            ownTrack.dispose();
        }
        if (tellServer) {
            try {
                request("closeProducer", "producerId", producer.getId());
            } catch (Exception e) {
                SdkTracer.warn("closeProducer failed: " + e.getMessage(), ComponentCategory.MEDIA);
            }
            emit(l -> l.onProducerRemove(producer.getId(), null));
        }
    }

    /**
     * The webcam's next frame as a Base64 JPEG at most maxHeight x maxWidth (0: no limit), handed to the listener on
     * the main thread; an error when no frame comes within 3 seconds.
     */
    public void captureImage(int maxHeight, int maxWidth, TaskCompletionListener<String, String> listener) {
        peerConnectionUtils.setStoreImageBuffer(true);
        new Thread(() -> {
            String image = null;
            try {
                for (int waited = 0; image == null && waited < 3000; waited += 20) {
                    Thread.sleep(20);
                    image = peerConnectionUtils.getBitMap(maxHeight, maxWidth, context);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String result = image;
            if (result == null) {
                peerConnectionUtils.setStoreImageBuffer(false);
            }
            Singleton.getMainHandler().post(() -> {
                if (result != null) {
                    listener.onComplete(result);
                } else {
                    listener.onError("No webcam frame came to capture");
                }
            });
        }, "captureImage").start();
    }

    // ---------------------------------------------------------------- codecs

    /** The video codecs of the router's capabilities: "VP8", "H264", ...; none before join. */
    public List<String> getAvailableVideoCodecs() {
        List<String> names = new ArrayList<>();
        for (JSONObject codec : routerVideoCodecs()) {
            names.add(codecName(codec.optString("mimeType")));
        }
        return names;
    }

    /** The codec the webcam is sent with; null while it is off. */
    public String getActiveVideoCodec() {
        Producer producer = camProducer;
        try {
            return producer == null ? null
                    : codecName(new JSONObject(producer.getRtpParameters()).getJSONArray("codecs").getJSONObject(0).getString("mimeType"));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isVideoCodecFallbackInProgress() {
        return codecFallbackInProgress;
    }

    /** The webcam's encoder keeps failing: the webcam is produced again with that codec and onCodecChanged tells of it. */
    public void videoCodecFallback(String codecName) {
        codecFallbackInProgress = true;
        worker.post(() -> {
            Producer producer = camProducer;
            try {
                if (producer != null) {
                    String previous = getActiveVideoCodec();
                    camProducer = null;
                    closeProducer(producer, null, true);
                    camProducer = produce(producer.getTrack(), camEncodings, codecCapability(VideoCodec.valueOf(codecName)), null);
                    emit(l -> l.onCodecChanged(null, codecName, previous, "video", null));
                }
            } catch (Exception e) {
                SdkTracer.error("videoCodecFallback failed: " + e.getMessage(), ComponentCategory.MEDIA);
            } finally {
                codecFallbackInProgress = false;
            }
        });
    }

    private List<JSONObject> routerVideoCodecs() {
        List<JSONObject> video = new ArrayList<>();
        try {
            JSONArray codecs = device != null ? new JSONObject(device.getRtpCapabilities()).optJSONArray("codecs") : null;
            for (int i = 0; codecs != null && i < codecs.length(); i++) {
                JSONObject codec = codecs.getJSONObject(i);
                if ("video".equals(codec.optString("kind")) && !codec.optString("mimeType").endsWith("/rtx")) {
                    video.add(codec);
                }
            }
        } catch (JSONException e) {
            SdkTracer.warn("rtpCapabilities unreadable: " + e.getMessage(), ComponentCategory.MEDIA);
        }
        return video;
    }

    private static String codecName(String mimeType) {
        return mimeType.substring(mimeType.indexOf('/') + 1).toUpperCase(Locale.ROOT);
    }

    /** The router's capability of that codec for produce; null (the default, VP8) for none, and with 3008 for one it lacks. */
    private String codecCapability(VideoCodec codec) {
        if (codec == null) {
            return null;
        }
        for (JSONObject capability : routerVideoCodecs()) {
            if (codecName(capability.optString("mimeType")).equals(codec.name())) {
                return capability.toString();
            }
        }
        emitError(VideoSDKError.ERROR_VIDEO_PRODUCE_CODEC_NOT_SUPPORTED.getCode());
        return null;
    }

    /** VP9 and AV1 scale in layers of one stream, so they are sent as one: 3009 when several were asked for. */
    private static boolean multiStream(boolean wanted, VideoCodec codec) {
        if (wanted && (codec == VideoCodec.VP9 || codec == VideoCodec.AV1)) {
            emitError(VideoSDKError.ERROR_MULTISTREAM_NOT_SUPPORTED.getCode());
            return false;
        }
        return wanted;
    }

    // ---------------------------------------------------------------- consumers

    private void consume(JSONObject data, Ack ack) {
        try {
            JSONObject appData = data.optJSONObject("appData");
            Consumer consumer = recvTransport.consume(c -> SdkTracer.internal("consumer transport closed", ComponentCategory.MEDIA),
                    data.getString("id"), data.getString("producerId"), data.getString("kind"),
                    data.getJSONObject("rtpParameters").toString(), appData != null ? appData.toString() : "{}");
            messageHandler.addConsumer(data.getString("peerId"), consumer);
            messageHandler.consumers.get(consumer.getId()).cryptor = attachCryptor(null, consumer.getRtpReceiver(),
                    new Stream(consumer).getKind(), data.getString("peerId"));
            if (ack != null) {
                ack.call(new JSONObject());
            }
        } catch (Exception e) {
            emitError(e, VideoSDKError.CREATE_CONSUMER_FAILED.getCode());
        }
    }

    /**
     * Meeting asks this for every new video consumer. "high" prefers the top spatial and temporal
     * layers, "low" the lowest.
     */
    public void setConsumerQuality(String consumerId, String quality) {
        int layer = "low".equals(quality) ? 0 : 2;
        worker.post(() -> {
            try {
                request("setConsumerPreferredLayers", "consumerId", consumerId, "spatialLayer", layer, "temporalLayer", layer);
                Consumers.ConsumerWrapper wrapper = roomStore.getConsumers().getValue().getConsumer(consumerId);
                if (wrapper != null) {
                    wrapper.setTemporalLayer(layer);
                }
            } catch (Exception e) {
                emitError(e, VideoSDKError.SET_QUALITY_FAILED.getCode());
            }
        });
    }

    // ---------------------------------------------------------------- end-to-end encryption

    /**
     * With a key provider set (VideoSDK.setKeyProvider), a frame cryptor on that sender or receiver, with the
     * provider's keys; its state changes reach onE2eeStateChanged. Null without one.
     */
    private FrameCryptor attachCryptor(RtpSender sender, RtpReceiver receiver, String kind, String participantId) {
        BaseKeyProvider provider = VideoSDK.getKeyProvider();
        if (provider == null) {
            return null;
        }
        FrameCryptorKeyProvider keys = provider.getKeyProvider();
        if (provider.sharedKey != null) {
            keys.setSharedKey(0, provider.sharedKey);
        }
        for (Map.Entry<String, String> key : provider.keyMap.entrySet()) {
            keys.setKey(key.getKey(), 0, key.getValue().getBytes());
        }
        FrameCryptor cryptor = sender != null
                ? FrameCryptorFactory.createFrameCryptorForRtpSender(PeerConnectionUtils.mPeerConnectionFactory, sender,
                        participantId, FrameCryptorAlgorithm.AES_GCM, keys)
                : FrameCryptorFactory.createFrameCryptorForRtpReceiver(PeerConnectionUtils.mPeerConnectionFactory, receiver,
                        participantId, FrameCryptorAlgorithm.AES_GCM, keys);
        cryptor.setObserver((id, state) -> {
            E2EEState e2eeState = e2eeState(state, sender != null);
            if (e2eeState != null) {
                emit(l -> l.onE2eeStateChanged(e2eeState, kind, participantId));
            }
        });
        cryptor.setEnabled(true);
        return cryptor;
    }

    /** A missing key fails the encryption of a sender and the decryption of a receiver; NEW and KEYRATCHETED tell nothing. */
    private static E2EEState e2eeState(FrameCryptor.FrameCryptionState state, boolean sending) {
        switch (state) {
            case OK:
                return sending ? E2EEState.EncryptionSuccess : E2EEState.DecryptionSuccess;
            case ENCRYPTIONFAILED:
                return E2EEState.EncryptionFailed;
            case DECRYPTIONFAILED:
                return E2EEState.DecryptionFailed;
            case MISSINGKEY:
                return sending ? E2EEState.EncryptionFailed : E2EEState.DecryptionFailed;
            case INTERNALERROR:
                return E2EEState.InternalError;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- signaling socket

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private final SocketIOTransport.SocketListener socketListener = new SocketIOTransport.SocketListener() {
        @Override
        public void onOpen() {
            // A reconnect confirms the socket again; only the first confirmation joins.
            if (meetingState == MeetingState.CONNECTING) {
                worker.post(RoomClient.this::joinRoom);
            }
        }

        @Override
        public void onClose(Ack ack, String reason) {
            // A server close event arrives wrapped as {method, data: {reason}}; a lost socket
            // gives the reason's name alone.
            JSONObject data = parse(reason).optJSONObject("data");
            LeaveReason leaveReason = leaveReason(data != null ? data.optString("reason") : reason);
            worker.post(() -> leaveRoom(leaveReason));
        }

        @Override
        public void onError(String error) {
            SdkTracer.warn("socket error: " + error, ComponentCategory.NETWORK);
        }

        @Override
        public void onMessage(String message) {
            JSONObject envelope = parse(message);
            JSONArray batch = envelope.optJSONArray("data");
            List<JSONObject> notifications = new ArrayList<>();
            for (int i = 0; batch != null && i < batch.length(); i++) {
                notifications.add(batch.optJSONObject(i));
            }
            if (batch == null && envelope.optJSONObject("data") != null) {
                notifications.add(envelope.optJSONObject("data"));
            }
            worker.post(() -> {
                for (JSONObject notification : notifications) {
                    JSONObject data = notification.optJSONObject("data");
                    messageHandler.handleNotification(notification.optString("method"), data != null ? data : new JSONObject());
                }
            });
        }

        @Override
        public void onStatsData(String message, SocketIOTransport.StatsCallback callback) {
            callback.onError(new UnsupportedOperationException(REMOTE_STREAMS));
        }

        @Override
        public void onRequest(String message, Ack ack) {
            JSONObject request = parse(message);
            if ("newConsumer".equals(request.optString("method"))) {
                JSONObject data = request.optJSONObject("data");
                worker.post(() -> consume(data != null ? data : new JSONObject(), ack));
            } else {
                SdkTracer.internal("Request not handled yet: " + request.optString("method"), ComponentCategory.NETWORK);
            }
        }

        @Override
        public void onReconnecting() {
            SdkTracer.warn("socket reconnecting", ComponentCategory.NETWORK);
        }

        @Override
        public void onDisconnect() {
            SdkTracer.internal("socket disconnected", ComponentCategory.NETWORK);
        }
    };

    // ---------------------------------------------------------------- jobs of later issues

    public void enableShare(Intent data, Boolean withAudio) {
        throw new UnsupportedOperationException(SHARE);
    }

    public void enableShare(CustomStreamTrack customTrack, boolean withAudio) {
        throw new UnsupportedOperationException(SHARE);
    }

    public void disableShare() {
        throw new UnsupportedOperationException(SHARE);
    }

    public void pauseConsumer(Consumer consumer) {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void resumeConsumer(Consumer consumer) {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void pauseAllConsumers(String kind) {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void resumeAllConsumers(String kind) {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void setViewPort(String consumerId, int width, int height) {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void enableAdaptiveSubscriptions() {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void disableAdaptiveSubscriptions() {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public JSONArray getVideoRemoteStats() {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public JSONObject getShareRemoteStats() {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public JSONObject getAudioRemoteStats() {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public JSONObject getConsumerRemoteStats(String consumerId) {
        throw new UnsupportedOperationException(REMOTE_STREAMS);
    }

    public void enablePeerMic(String peerId) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void disablePeerMic(String peerId) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void enablePeerWebcam(String peerId) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void disablePeerWebcam(String peerId) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void removePeer(String peerId) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void pinStateChange(JSONObject info) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void changeMode(String mode) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void respondEntry(String peerId, String decision) {
        throw new UnsupportedOperationException(CONTROL);
    }

    public void startRecording(String webhookUrl, String dirPath, JSONObject config, PostTranscriptionConfig transcription) {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void stopRecording() {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void startLivestream(List<LivestreamOutput> outputs, JSONObject config) {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void stopLivestream() {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void startHls(JSONObject config, PostTranscriptionConfig transcription) {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void stopHls() {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void startTranscription(TranscriptionConfig config) {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void stopTranscription() {
        throw new UnsupportedOperationException(RECORDING);
    }

    public void pubsubPublish(String topic, String message, JSONObject payload, JSONObject options) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void pubsubSubscribe(String topic, PubSubMessageListener listener, PubSubSubscribeOptions options, Runnable onFailure) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void pubsubUnsubscribe(String topic) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void realtimestoreSet(String key, String value, RealtimeStoreCallback<String> callback) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void realtimestoreGet(String key, RealtimeStoreCallback<String> callback) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void realtimestoreObserve(String key, RealtimeStoreListener listener) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void realtimestoreStopObservingKey(String key) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void startWhiteboard() {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void stopWhiteboard() {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void uploadBase64File(String base64Data, String token, String fileName, TaskCompletionListener<String, String> listener) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void fetchBase64File(String url, String token, TaskCompletionListener<String, String> listener) {
        throw new UnsupportedOperationException(PUBSUB);
    }

    public void requestMediaRelay(String destinationMeetingId, String token, List<String> kinds) {
        throw new UnsupportedOperationException(RELAY);
    }

    public void stopMediaRelay(String destinationMeetingId) {
        throw new UnsupportedOperationException(RELAY);
    }

    public void handleRelayRequestResponse(String decision, String relayPeerId, String relayMeetingId) {
        throw new UnsupportedOperationException(RELAY);
    }

    public void switchTo(String meetingId, String localPeerId, String token) {
        throw new UnsupportedOperationException(RELAY);
    }
}
