/*
 * Drives one meeting for the local participant. join() fetches the server config over HTTPS, opens
 * the signaling socket and, once the server confirms it, loads the mediasoup device, creates the
 * send and receive transports, joins the room and produces the mic and webcam enabled at init.
 * Every blocking call (signaling requests, produce, consume) runs on one worker thread, in order,
 * which also applies the server's messages; the transport delivers those on the main thread and
 * they are handed to the worker. Room events go to every listener in Singleton on the main thread.
 */
package live.videosdk.rtc.android.lib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Device;
import io.github.crow_misia.mediasoup.Producer;
import io.github.crow_misia.mediasoup.RecvTransport;
import io.github.crow_misia.mediasoup.SendTransport;
import io.github.crow_misia.mediasoup.Transport;
import io.socket.client.Ack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import live.videosdk.rtc.android.Config;
import live.videosdk.rtc.android.CustomStreamTrack;
import live.videosdk.rtc.android.PhoneCallBroadcastReceiver;
import live.videosdk.rtc.android.ScreenShareService;
import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.character.CharacterConfig;
import live.videosdk.rtc.android.lib.audio.AudioCaptureController;
import live.videosdk.rtc.android.lib.audio.AudioDevice;
import live.videosdk.rtc.android.lib.e2ee.BaseKeyProvider;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.openTelemetry.VideoSDKTelemetry;
import live.videosdk.rtc.android.lib.pubsub.PubSubFastWsClient;
import live.videosdk.rtc.android.lib.pubsub.PubSubFastWsEvents;
import live.videosdk.rtc.android.lib.pubsub.PubSubHistorySink;
import live.videosdk.rtc.android.lib.pubsub.PubSubWireSubscribeConfig;
import live.videosdk.rtc.android.lib.socket.SocketIO;
import live.videosdk.rtc.android.lib.socket.SocketIOTransport;
import live.videosdk.rtc.android.lib.tracing.BackendLogOutput;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.EventCategory;
import live.videosdk.rtc.android.lib.tracing.OutputTarget;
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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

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
    /** The camera profile of the webcam the SDK opens itself, the same default as VideoSDK's. */
    private static final String CAM_PROFILE = "h480p_w720p";
    /** The screen-share profile VideoSDK.createScreenShareVideoTrack picks when given none. */
    private static final String SHARE_PROFILE = "h720p_15fps";
    /** The appData of a screen share's producers. */
    private static final String SHARE_APP_DATA = "{\"share\":true}";
    private static final Pattern ERROR_CODE = Pattern.compile("Error (\\d+):");

    private final Context context;
    private final RoomStore roomStore;
    private final String meetingId;
    private final String peerId;
    private final String displayName;
    private final RoomOptions options;
    private final String token;
    private volatile String mode;
    private final Map<String, CustomStreamTrack> customTracks;
    private final JSONObject metaData;
    private final String signalingBaseUrl;
    private final boolean debugMode;
    private final RoomMessageHandler messageHandler;
    private final WebRtcStatsMonitor statsMonitor;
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
    /** The backend log of this meeting, when the server config asks for one. */
    private BackendLogOutput backendLog;
    /** From the server config to the room joined (or the join failed). */
    private SpanScope joinSpan;
    /** The webcam's layers, kept for a codec fallback. */
    private List<RtpParameters.Encoding> camEncodings;
    private volatile boolean codecFallbackInProgress;
    /** The frame cryptors of the producers, by producer id, while a key provider is set. */
    private final Map<String, FrameCryptor> producerCryptors = new ConcurrentHashMap<>();
    private PubSubFastWsClient pubSubClient;
    /** The topics the app subscribed to, with their settings but no history: subscribed again in a meeting switched to. */
    private final Map<String, PubSubWireSubscribeConfig> pubSubTopics = new ConcurrentHashMap<>();
    private final AtomicBoolean whiteboardBusy = new AtomicBoolean();
    private final OkHttpClient http = new OkHttpClient();
    private final TransportListener transportListener = new TransportListener();
    private volatile Producer shareProducer;
    private Producer shareAudioProducer;
    /** The share track made from an Intent, and the share audio track: the SDK's own, disposed with their producers. */
    private MediaStreamTrack ownShareTrack;
    private MediaStreamTrack shareAudioTrack;
    private AudioCaptureController systemAudio;
    /** What was on when a mode change stopped producing; a change back turns it on again. */
    private boolean restoreMic;
    private boolean restoreCam;

    /** VideoSDK passes false for both flags; nothing here reads them. debugMode goes into the backend log. */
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
        this.debugMode = debugMode;
        this.messageHandler = new RoomMessageHandler(roomStore);
        this.statsMonitor = new WebRtcStatsMonitor(messageHandler.consumers);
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

    static void emitError(int code) {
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

    /** Whether the meeting is joined; before that an action fails with 3001. */
    private boolean joined() {
        if (meetingState != MeetingState.CONNECTED) {
            emitError(VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED.getCode());
            return false;
        }
        return true;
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
            startObservability(config);
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("meetingId", meetingId);
            attributes.put("peerId", peerId);
            attributes.put("mode", mode);
            attributes.put("signalingUrl", config.optString("webSocketUrl"));
            joinSpan = SdkTracer.to(OutputTarget.values())
                    .startSpan("Joining the meeting", attributes, null, ComponentCategory.MEETING, EventCategory.TELEMETRY);
            iceServers = config.optJSONArray("iceServers");
            socketIO = new SocketIO(new SocketIOTransport(config.optString("webSocketUrl"), socketListener,
                    config.optString("socketPath")));
        });
    }

    /**
     * With the config's observability: spans go to OpenTelemetry (its traces settings) unless the app disabled
     * telemetry, and traces routed to the backend are posted to its logs endpoint.
     */
    private void startObservability(JSONObject config) {
        if (!config.has("observabilityJwt")) {
            return;
        }
        String jwt = config.optString("observabilityJwt");
        if (VideoSDK.isTelemetryEnabled()) {
            VideoSDKTelemetry.init(meetingId, peerId, jwt, config.optJSONObject("traces"), config.optJSONObject("metaData"));
        }
        JSONObject logs = config.optJSONObject("logs");
        if (logs != null && logs.optBoolean("enabled")) {
            backendLog = new BackendLogOutput(logs.optString("endPoint"), jwt, meetingId, peerId, UUID.randomUUID().toString(), debugMode);
            SdkTracer.registerOutput(backendLog);
        }
    }

    /** Sends what telemetry holds and stops both outputs, so the next meeting starts its own. */
    private void stopObservability() {
        VideoSDKTelemetry telemetry = VideoSDKTelemetry.getInstance();
        if (telemetry != null) {
            telemetry.flush();
            VideoSDKTelemetry.resetInstance();
        }
        if (backendLog != null) {
            SdkTracer.unregisterOutput(backendLog);
            backendLog.shutdown();
            backendLog = null;
        }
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
            if (sends()) {
                createTransport(true);
            }
            if (receives()) {
                createTransport(false);
            }
        } catch (Exception e) {
            joinFailed(e);
            return;
        }
        requestJoin();
    }

    /** Runs on the worker: a join that failed after the server config releases what it made. */
    private void joinFailed(Exception e) {
        SdkTracer.endSpanWithError(joinSpan, String.valueOf(e.getMessage()));
        emitError(e, 0);
        leaveRoom(null);
        setState(MeetingState.FAILED);
    }

    private boolean sends() {
        return options.isProduce() && (mode.equals(MeetingMode.SEND_AND_RECV.name()) || mode.equals(MeetingMode.CONFERENCE.name()));
    }

    private boolean receives() {
        return options.isConsume() && (sends() || mode.equals(MeetingMode.RECV_ONLY.name()));
    }

    /**
     * Runs on the worker. A participant whose token asks to join is answered {entry: "waiting"}; it
     * sends join again once entryResponded allows it.
     */
    private void requestJoin() {
        try {
            JSONObject joined = request("join", "displayName", displayName, "mode", mode, "metaData", metaData,
                    "rtpCapabilities", new JSONObject(device.getRtpCapabilities()),
                    "device", new JSONObject().put("flag", "android").put("name", Build.MODEL).put("version", Build.VERSION.RELEASE));
            if ("waiting".equals(joined.optString("entry"))) {
                return;
            }
            JSONArray peers = joined.optJSONArray("peers");
            for (int i = 0; peers != null && i < peers.length(); i++) {
                messageHandler.addPeer(peers.getJSONObject(i));
            }
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("peers", peers != null ? peers.length() : 0);
            SdkTracer.debug("Room joined", ComponentCategory.MEETING, attributes, joinSpan);
        } catch (Exception e) {
            joinFailed(e);
            return;
        }
        Singleton.isUserInMeeting = true;
        statsMonitor.start(sendTransport, recvTransport);
        SdkTracer.endSpan(joinSpan);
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

    /** Runs on the worker when the host decided on this participant's entry request. */
    private void entryResponded(JSONObject data) {
        if (meetingState != MeetingState.CONNECTING || !peerId.equals(data.optString("peerId"))) {
            return;
        }
        if ("allowed".equals(data.optString("decision"))) {
            requestJoin();
        } else {
            leaveRoom(LeaveReason.JOIN_ROOM_FAILED);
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
     * Runs on the worker: releases the media and the socket. With a reason the listeners hear that the meeting
     * is left (an entry that was denied too) and the client closes; without one, a join failed.
     */
    private void leaveRoom(LeaveReason reason) {
        if (meetingState == MeetingState.CLOSED) {
            return;
        }
        statsMonitor.stop();
        closeProducer(micProducer, ownMicTrack, false);
        closeProducer(camProducer, ownCamTrack, false);
        if (ownCamTrack != null) {
            peerConnectionUtils.stopCapture();
        }
        stopShare(false);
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
        if (pubSubClient != null) {
            pubSubClient.close();
            pubSubClient = null;
        }
        if (device != null) {
            device.dispose();
        }
        stopObservability();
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

    /** Both transports connect through the server and trace their state; onProduce serves the send transport. */
    private final class TransportListener implements SendTransport.Listener, RecvTransport.Listener {
        @Override
        public String onConnect(Transport transport, String dtlsParameters) {
            try {
                return request("connectWebRtcTransport", "transportId", transport.getId(),
                        "dtlsParameters", new JSONObject(dtlsParameters)).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public void onConnectionStateChange(Transport transport, String newState) {
            SdkTracer.internal("transport " + transport.getId() + " " + newState, ComponentCategory.TRANSPORT);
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
    }

    /** The send transport when producing, else the receive transport, with the parameters the server gives. */
    private void createTransport(boolean producing) throws Exception {
        JSONObject info = request("createWebRtcTransport", "producing", producing, "consuming", !producing);
        String id = info.getString("id");
        String iceParameters = info.getJSONObject("iceParameters").toString();
        String iceCandidates = info.getJSONArray("iceCandidates").toString();
        String dtlsParameters = info.getJSONObject("dtlsParameters").toString();
        String sctpParameters = textOrNull(info.optJSONObject("sctpParameters"));
        if (producing) {
            sendTransport = device.createSendTransport(transportListener, id, iceParameters, iceCandidates, dtlsParameters,
                    sctpParameters, rtcConfiguration(), null);
            statsMonitor.updateSendTransport(sendTransport);
        } else {
            recvTransport = device.createRecvTransport(transportListener, id, iceParameters, iceCandidates, dtlsParameters,
                    sctpParameters, rtcConfiguration(), null);
            statsMonitor.updateRecvTransport(recvTransport);
        }
    }

    private static String textOrNull(JSONObject json) {
        return json != null ? json.toString() : null;
    }

    // ---------------------------------------------------------------- mic and webcam

    public void enableMic(CustomStreamTrack customTrack, SpanScope parentSpan) {
        if (!joined()) {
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
        if (!joined()) {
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
        if (micProducer != null || sendTransport == null || !sends()
                || customTrack == null && !permitted(Manifest.permission.RECORD_AUDIO, VideoSDKError.ERROR_MIC_ACCESS_DENIED)) {
            return;
        }
        try {
            MediaStreamTrack track = customTrack != null ? customTrack.getTrack()
                    : (ownMicTrack = peerConnectionUtils.createAudioTrack(context, "mic"));
            micProducer = produce(track, null, null, "{}", parentSpan);
        } catch (Exception e) {
            SdkTracer.error("enableMic failed: " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }

    private void produceCam(CustomStreamTrack customTrack, SpanScope parentSpan) {
        if (camProducer != null || sendTransport == null || !sends()
                || customTrack == null && !permitted(Manifest.permission.CAMERA, VideoSDKError.ERROR_CAMERA_ACCESS_DENIED)) {
            return;
        }
        try {
            List<RtpParameters.Encoding> encodings;
            MediaStreamTrack track;
            VideoCodec codec = null;
            int width;
            int height;
            if (customTrack != null) {
                track = customTrack.getTrack();
                codec = customTrack.getVideoCodec();
                width = customTrack.getWidth();
                height = customTrack.getHeight();
                encodings = videoEncodings(width, height, multiStream(customTrack.isMultiStream(), codec), codec);
            } else {
                JSONObject profile = Config.getVideoProfiles().getJSONObject(CAM_PROFILE);
                width = profile.getInt("width");
                height = profile.getInt("height");
                int fps = profile.getInt("frameRate");
                VideoDeviceInfo camera = VideoSDK.getSelectedVideoDevice();
                String cameraId = camera != null ? camera.getDeviceId() : null;
                String facing = PeerConnectionUtils.getPreferCameraFace();
                VideoSource source = peerConnectionUtils.createVideoSource(context, height, width, fps, facing, null, cameraId);
                track = ownCamTrack = peerConnectionUtils.createVideoTrack(context, "cam", height, width, fps, facing, source, cameraId);
                encodings = videoEncodings(width, height, options.isMultiStream(), null);
            }
            camEncodings = encodings;
            camProducer = produce(track, encodings, codecCapability(codec), camAppData(width, height, encodings), parentSpan);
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

    /** What SdkCapabilities.getAdaptivePreferredLayers reads on the consuming side: the size and its layers. */
    private static String camAppData(int width, int height, List<RtpParameters.Encoding> encodings) throws JSONException {
        JSONArray layers = new JSONArray();
        for (int i = 0; encodings != null && i < encodings.size(); i++) {
            layers.put(new JSONObject().put("scaleResolutionDownBy", encodings.get(i).scaleResolutionDownBy));
        }
        return new JSONObject().put("width", width).put("height", height).put("encodings", layers).toString();
    }

    /** codec: the router's capability of the codec to send with (JSON text); null for the default. */
    private Producer produce(MediaStreamTrack track, List<RtpParameters.Encoding> encodings, String codec, String appData, SpanScope parentSpan) {
        Producer producer = sendTransport.produce(p -> SdkTracer.internal("producer transport closed", ComponentCategory.MEDIA),
                track, encodings, null, codec, appData);
        emit(l -> l.onProducerAdd(producer, parentSpan));
        encrypt(producer);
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
            switchCodec(codecName, null, null);
            codecFallbackInProgress = false;
        });
    }

    /**
     * The server can't make causedBy's consumer of a producer of ours, whose codec that peer can't receive: with codec
     * switching on, a webcam sent with another codec than VP8 is produced again with VP8.
     */
    private void codecNotSupported(JSONObject data) {
        Producer producer = camProducer;
        String codec = codecName(data.optString("mimeType"));
        if (options.isCodecSwitchEnabled() && producer != null && producer.getId().equals(data.optString("producerId"))
                && !codec.equals(VideoCodec.VP8.name())) {
            switchCodec(VideoCodec.VP8.name(), codec, data.optString("peerId"));
        }
    }

    /** Runs on the worker: the webcam is produced again with that codec and onCodecChanged tells of it. */
    private void switchCodec(String codecName, String unsupported, String causedBy) {
        Producer producer = camProducer;
        try {
            if (producer != null) {
                String previous = getActiveVideoCodec();
                camProducer = null;
                closeProducer(producer, null, true);
                camProducer = produce(producer.getTrack(), camEncodings, codecCapability(VideoCodec.valueOf(codecName)), producer.getAppData(), null);
                emit(l -> l.onCodecChanged(unsupported, codecName, previous, "video", causedBy));
            }
        } catch (Exception e) {
            SdkTracer.error("switchCodec failed: " + e.getMessage(), ComponentCategory.MEDIA);
        }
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

    /** The SDK's own mic and camera need their permission, as VideoSDK's tracks do: without it onError gets {@code denied}. */
    private boolean permitted(String permission, VideoSDKError denied) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        emitError(denied.getCode());
        return false;
    }

    /** VP9 and AV1 scale in layers of one stream, so they are sent as one: 3009 when several were asked for. */
    private static boolean multiStream(boolean wanted, VideoCodec codec) {
        if (wanted && (codec == VideoCodec.VP9 || codec == VideoCodec.AV1)) {
            emitError(VideoSDKError.ERROR_MULTISTREAM_NOT_SUPPORTED.getCode());
            return false;
        }
        return wanted;
    }

    // ---------------------------------------------------------------- participant control

    public void enablePeerMic(String peerId) {
        control(VideoSDKError.ENABLE_PARTICIPANT_MIC_FAILED, "enablePeerMic", "peerId", peerId);
    }

    public void disablePeerMic(String peerId) {
        control(VideoSDKError.DISABLE_PARTICIPANT_MIC_FAILED, "disablePeerMic", "peerId", peerId);
    }

    public void enablePeerWebcam(String peerId) {
        control(VideoSDKError.ENABLE_PARTICIPANT_WEBCAM_FAILED, "enablePeerWebcam", "peerId", peerId);
    }

    public void disablePeerWebcam(String peerId) {
        control(VideoSDKError.DISABLE_PARTICIPANT_WEBCAM_FAILED, "disablePeerWebcam", "peerId", peerId);
    }

    public void removePeer(String peerId) {
        control(VideoSDKError.REMOVE_PARTICIPANT_FAILED, "removePeer", "peerId", peerId);
    }

    /** info: {peerId, state: {cam, share}}, the participant's whole pin state; all false is an unpin. */
    public void pinStateChange(JSONObject info) {
        // A copy: the request carries the state as it was when it was called.
        JSONObject state = parse(String.valueOf(info.optJSONObject("state")));
        boolean pin = state != null && (state.optBoolean("cam") || state.optBoolean("share"));
        control(pin ? VideoSDKError.PIN_FAILED : VideoSDKError.UNPIN_FAILED, "pinStateChange",
                "peerId", info.optString("peerId"), "state", state);
    }

    public void respondEntry(String peerId, String decision) {
        control(VideoSDKError.RESPOND_ENTRY_FAILED, "respondEntry", "peerId", peerId, "decision", decision);
    }

    /** A request whose refusal reaches onError with its code, or with {@code failure}'s; before join 3001. */
    private void control(VideoSDKError failure, String method, Object... keysAndValues) {
        if (!joined()) {
            return;
        }
        worker.post(() -> {
            try {
                request(method, keysAndValues);
            } catch (Exception e) {
                emitError(e, failure.getCode());
            }
        });
    }

    /**
     * Once the server takes the mode, a mode that doesn't send stops producing; a change back to one
     * that does makes the transports it lacks and turns on again what was on.
     */
    public void changeMode(String newMode) {
        worker.post(() -> {
            try {
                request("changeMode", "mode", newMode);
                mode = newMode;
                if (!sends()) {
                    restoreMic |= micProducer != null;
                    restoreCam |= camProducer != null;
                    disableMic(null, null);
                    disableCam(null, null);
                    return;
                }
                if (sendTransport == null) {
                    createTransport(true);
                }
                if (receives() && recvTransport == null) {
                    createTransport(false);
                }
                if (restoreMic) {
                    produceMic(null, null);
                }
                if (restoreCam) {
                    produceCam(null, null);
                }
                restoreMic = restoreCam = false;
            } catch (Exception e) {
                emitError(e, VideoSDKError.CHANGE_MODE_FAILED.getCode());
            }
        });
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
        worker.post(() -> setPreferredLayers(consumerId, layer, layer));
    }

    /** Prefers the layers that SdkCapabilities picks for a view of this size. */
    public void setViewPort(String consumerId, int width, int height) {
        worker.post(() -> {
            Consumers.ConsumerWrapper wrapper = roomStore.getConsumers().getValue().getConsumer(consumerId);
            JSONObject layers = SdkCapabilities.getAdaptivePreferredLayers(wrapper, width, height);
            if (layers == null) {
                SdkTracer.warn("setViewPort: no layers known for consumer " + consumerId, ComponentCategory.MEDIA);
                return;
            }
            setPreferredLayers(consumerId, layers.optInt("newPreferredSpatialLayer"), layers.optInt("newPreferredTemporalLayer"));
        });
    }

    private void setPreferredLayers(String consumerId, int spatialLayer, int temporalLayer) {
        try {
            request("setConsumerPreferredLayers", "consumerId", consumerId, "spatialLayer", spatialLayer, "temporalLayer", temporalLayer);
        } catch (Exception e) {
            emitError(e, VideoSDKError.SET_QUALITY_FAILED.getCode());
        }
    }

    /** A producer's Stream has no consumer: there is nothing to pause (4074) or resume (4075). */
    public void pauseConsumer(Consumer consumer) {
        pauseOrResume(consumer, true, VideoSDKError.PAUSE_STREAM_FAILED.getCode());
    }

    public void resumeConsumer(Consumer consumer) {
        pauseOrResume(consumer, false, VideoSDKError.RESUME_STREAM_FAILED.getCode());
    }

    private void pauseOrResume(Consumer consumer, boolean pause, int failure) {
        if (consumer == null) {
            emitError(failure);
            return;
        }
        worker.post(() -> {
            try {
                request(pause ? "pauseConsumer" : "resumeConsumer", "consumerId", consumer.getId());
                RoomMessageHandler.pauseOrResume(consumer, pause);
            } catch (Exception e) {
                emitError(e, failure);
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

    /** With a key provider set, the producer's sender gets a frame cryptor, disposed when the producer closes. */
    private void encrypt(Producer producer) {
        FrameCryptor cryptor = attachCryptor(producer.getRtpSender(), null, new Stream(producer).getKind(), peerId);
        if (cryptor != null) {
            producerCryptors.put(producer.getId(), cryptor);
        }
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

    /** kind: audio, video, share or all; the server's pausedAllStreams / resumedAllStreams applies it. */
    public void pauseAllConsumers(String kind) {
        control(VideoSDKError.PAUSE_ALL_STREAMS_FAILED, "pauseAllConsumers", "kind", kind);
    }

    public void resumeAllConsumers(String kind) {
        control(VideoSDKError.RESUME_ALL_STREAMS_FAILED, "resumeAllConsumers", "kind", kind);
    }

    public void enableAdaptiveSubscriptions() {
        control(VideoSDKError.ADAPTIVE_SUBSCRIPTION_ENABLE_FAILED, "enableAdaptiveSubscriptions");
    }

    public void disableAdaptiveSubscriptions() {
        control(VideoSDKError.ADAPTIVE_SUBSCRIPTION_DISABLE_FAILED, "disableAdaptiveSubscriptions");
    }

    // ---------------------------------------------------------------- stats

    /** Per consumer at its last stats: packets received, packets lost, and the fraction lost then. */
    private final Map<String, double[]> lossTraces = new ConcurrentHashMap<>();

    private static JSONArray reports(Transport transport) throws JSONException {
        return transport == null || transport.getClosed() ? new JSONArray() : new JSONArray(transport.getStats());
    }

    /** The first report whose key holds value; an empty one when none does. */
    private static JSONObject find(JSONArray reports, String key, String value) {
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report != null && value != null && value.equals(report.optString(key, null))) {
                return report;
            }
        }
        return new JSONObject();
    }

    private static String codecName(JSONArray reports, JSONObject rtp) {
        String mimeType = find(reports, "id", rtp.optString("codecId")).optString("mimeType");
        return mimeType.substring(mimeType.indexOf('/') + 1);
    }

    /**
     * The outbound-rtp reports of the producer's track (one per simulcast layer), with the fields
     * that Participant's javadoc lists; null without the producer.
     */
    private JSONArray outboundStats(Producer producer) throws JSONException {
        if (producer == null) {
            return null;
        }
        String kind = producer.getKind();
        JSONArray reports = reports(sendTransport);
        JSONArray stats = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject rtp = reports.getJSONObject(i);
            String track = find(reports, "id", rtp.optString("mediaSourceId")).optString("trackIdentifier");
            if (!"outbound-rtp".equals(rtp.optString("type")) || !track.equals(producer.getTrack().id())) {
                continue;
            }
            long bytes = rtp.optLong("bytesSent");
            JSONObject stat = new JSONObject().put("type", "outbound-rtp").put("codecName", codecName(reports, rtp))
                    .put("totalBytesSent", bytes).put("totalBytesSentKB", bytes / 1024.0);
            if (kind.equals("video")) {
                JSONObject pair = find(reports, "id", find(reports, "type", "transport").optString("selectedCandidatePairId"));
                stat.put("fps", rtp.optDouble("framesPerSecond", 0)).put("width", rtp.optInt("frameWidth")).put("height", rtp.optInt("frameHeight"))
                        .put("rttMs", find(reports, "localId", rtp.optString("id")).optDouble("roundTripTime", 0) * 1000)
                        .put("availableOutgoingBitrate", pair.optDouble("availableOutgoingBitrate", 0))
                        .put("targetBitrate", rtp.optDouble("targetBitrate", 0));
            }
            stats.put(stat);
        }
        return stats;
    }

    /** The webcam's outbound video, a report per layer. */
    public JSONArray getVideoRemoteStats() throws JSONException {
        return outboundStats(camProducer);
    }

    public JSONObject getShareRemoteStats() throws JSONException {
        return shareProducer != null ? outboundStats(shareProducer).optJSONObject(0) : null;
    }

    public JSONObject getAudioRemoteStats() throws JSONException {
        return micProducer != null ? outboundStats(micProducer).optJSONObject(0) : null;
    }

    /** The inbound-rtp report of the consumer's track; fractionLost counts the packets since its last stats. */
    public JSONObject getConsumerRemoteStats(String consumerId) throws JSONException {
        RoomMessageHandler.ConsumerHolder holder = messageHandler.consumers.get(consumerId);
        if (holder == null) {
            return null;
        }
        JSONArray reports = reports(recvTransport);
        JSONObject rtp = find(reports, "trackIdentifier", holder.mConsumer.getTrack().id());
        long received = rtp.optLong("packetsReceived");
        long lost = rtp.optLong("packetsLost");
        long bytes = rtp.optLong("bytesReceived");
        double[] last = lossTraces.getOrDefault(consumerId, new double[3]);
        double packets = received - last[0] + lost - last[1];
        double fractionLost = packets > 0 ? (lost - last[1]) / packets : last[2];
        lossTraces.put(consumerId, new double[]{received, lost, fractionLost});
        JSONObject stat = new JSONObject().put("type", "inbound-rtp").put("codecName", codecName(reports, rtp))
                .put("totalPackets", received).put("lostPackets", lost).put("fractionLost", fractionLost)
                .put("totalBytesReceived", bytes).put("totalBytesReceivedKB", bytes / 1024.0);
        if ("video".equals(holder.mConsumer.getKind())) {
            stat.put("fps", rtp.optDouble("framesPerSecond", 0)).put("width", rtp.optInt("frameWidth")).put("height", rtp.optInt("frameHeight"));
        }
        return stat;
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
            // A reconnect confirms the socket again: the server kept this peer, so the meeting goes on where it
            // was; only the first confirmation joins.
            if (meetingState == MeetingState.CONNECTING) {
                worker.post(RoomClient.this::joinRoom);
            } else if (meetingState == MeetingState.RECONNECTING) {
                SdkTracer.info("socket reconnected", ComponentCategory.NETWORK);
                setState(MeetingState.CONNECTED);
            }
        }

        @Override
        public void onClose(Ack ack, String reason) {
            // A server close event arrives wrapped as {method, data: {reason}}; a lost socket
            // gives the reason's name alone.
            JSONObject data = parse(reason).optJSONObject("data");
            String why = data != null ? data.optString("reason") : reason;
            if (VideoSDKError.DUPLICATE_PARTICIPANT.name().equals(why)) {
                emitError(VideoSDKError.DUPLICATE_PARTICIPANT.getCode());
            }
            LeaveReason leaveReason = leaveReason(why);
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
                    if ("entryResponded".equals(notification.optString("method")) && data != null) {
                        entryResponded(data);
                    }
                    if ("codecNotSupported".equals(notification.optString("method")) && data != null) {
                        codecNotSupported(data);
                    }
                }
            });
        }

        /** Answers {video, audio, share, consumers: {consumerId: stats}}. */
        @Override
        public void onStatsData(String message, SocketIOTransport.StatsCallback callback) {
            worker.post(() -> {
                try {
                    JSONObject consumers = new JSONObject();
                    for (String consumerId : messageHandler.consumers.keySet()) {
                        consumers.put(consumerId, getConsumerRemoteStats(consumerId));
                    }
                    callback.onStatsReady(new JSONObject().put("video", getVideoRemoteStats()).put("audio", getAudioRemoteStats())
                            .put("share", getShareRemoteStats()).put("consumers", consumers));
                } catch (Exception e) {
                    callback.onError(e);
                }
            });
        }

        @Override
        public void onRequest(String message, Ack ack) {
            JSONObject request = parse(message);
            String method = request.optString("method");
            JSONObject data = request.optJSONObject("data") != null ? request.optJSONObject("data") : new JSONObject();
            if ("newConsumer".equals(method)) {
                worker.post(() -> consume(data, ack));
                return;
            }
            // The other events tell of another peer's control: {peerId} is who asks, or pins.
            if ("enableMic".equals(method)) {
                emit(l -> l.onMicRequested(data.optString("peerId"), null));
            } else if ("enableWebcam".equals(method)) {
                emit(l -> l.onWebcamRequested(data.optString("peerId"), null));
            } else if ("disableMic".equals(method)) {
                disableMic(null, data.optString("peerId"));
            } else if ("disableWebcam".equals(method)) {
                disableCam(null, data.optString("peerId"));
            } else if ("pinStateChanged".equals(method)) {
                emit(l -> l.onPinStateChanged(data));
            } else {
                SdkTracer.internal("Request not handled yet: " + method, ComponentCategory.NETWORK);
                return;
            }
            if (ack != null) {
                ack.call(new JSONObject());
            }
        }

        @Override
        public void onReconnecting() {
            SdkTracer.warn("socket reconnecting", ComponentCategory.NETWORK);
            if (meetingState == MeetingState.CONNECTED) {
                setState(MeetingState.RECONNECTING);
            }
        }

        @Override
        public void onDisconnect() {
            SdkTracer.internal("socket disconnected", ComponentCategory.NETWORK);
        }
    };

    // ---------------------------------------------------------------- screen share; recording, livestream, HLS, transcription

    /** The SDK's own track from the MediaProjection result, by VideoSDK.createScreenShareVideoTrack (service, then capture). */
    public void enableShare(Intent data, Boolean withAudio) {
        boolean audio = withAudio;
        if (!joined()) {
            return;
        }
        if (shareProducer != null || sendTransport == null) {
            return;
        }
        VideoSDK.createScreenShareVideoTrack(null, data, context, track -> {
            // Left while the capture started: the share that nothing produced stops here.
            if (meetingState != MeetingState.CONNECTED || !worker.post(() -> produceShare(track, true, audio))) {
                peerConnectionUtils.stopScreenShareCapture();
                context.stopService(new Intent(context, ScreenShareService.class));
                track.getTrack().dispose();
            }
        });
    }

    public void enableShare(CustomStreamTrack customTrack, boolean withAudio) {
        if (!joined()) {
            return;
        }
        try {
            if (customTrack.getTrack().state() == MediaStreamTrack.State.ENDED) {
                emitError(VideoSDKError.ERROR_CUSTOM_SCREEN_SHARE_TRACK_ENDED.getCode());
                return;
            }
        } catch (IllegalStateException e) {
            // WebRTC refuses every call on a disposed track.
            emitError(VideoSDKError.ERROR_CUSTOM_SCREEN_SHARE_TRACK_DISPOSED.getCode());
            return;
        }
        worker.post(() -> produceShare(customTrack, false, withAudio));
    }

    public void disableShare() {
        worker.post(() -> stopShare(true));
    }

    /**
     * Produces the share track with appData share:true; with audio also a share audio track, and the system
     * audio that AudioCaptureController captures goes into the recorded audio through rawSysAudio.
     */
    private void produceShare(CustomStreamTrack customTrack, boolean own, boolean withAudio) {
        if (shareProducer != null || sendTransport == null) {
            return;
        }
        try {
            MediaStreamTrack track = customTrack.getTrack();
            ownShareTrack = own ? track : null;
            String profile = customTrack.getEncoderConfig() != null ? customTrack.getEncoderConfig() : SHARE_PROFILE;
            shareProducer = produce(track, shareEncodings(profile), null, SHARE_APP_DATA, null);
            if (withAudio) {
                shareAudioTrack = peerConnectionUtils.createAudioTrack(context, "shareAudio");
                shareAudioProducer = produce(shareAudioTrack, null, null, SHARE_APP_DATA, null);
                systemAudio = new AudioCaptureController(context, peerConnectionUtils::rawSysAudio);
                systemAudio.initialize(peerConnectionUtils.getMediaProjection());
                peerConnectionUtils.enableSystemAudio = true;
                new Thread(systemAudio::startCapture, "SystemAudioCapture").start();
            }
        } catch (Exception e) {
            SdkTracer.error("enableScreenShare failed: " + e.getMessage(), ComponentCategory.MEDIA);
        }
    }

    /** The encodings SdkCapabilities gives a screen share of that profile's size, bitrate and frame rate. */
    private static List<RtpParameters.Encoding> shareEncodings(String profileName) throws JSONException {
        JSONObject profile = Config.getScreenShareProfiles().getJSONObject(profileName);
        JSONObject encoding = new JSONObject().put("maxBitrate", profile.getInt("bitrate")).put("maxFramerate", profile.getInt("frameRate"));
        JSONArray computed = SdkCapabilities.computeVideoEncodings(true, profile.getInt("width"), profile.getInt("height"),
                new JSONObject().put("screenShareEncoding", encoding), VideoSDK.maxLayer, VideoSDK.bitrateMode, null);
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        for (int i = 0; i < computed.length(); i++) {
            RtpParameters.Encoding layer = new RtpParameters.Encoding(null, true, null);
            layer.maxBitrateBps = computed.getJSONObject(i).getInt("maxBitrate");
            layer.maxFramerate = computed.getJSONObject(i).getInt("maxFramerate");
            encodings.add(layer);
        }
        return encodings;
    }

    /** Runs on the worker; tells the server only while the meeting goes on. */
    private void stopShare(boolean tellServer) {
        if (systemAudio != null) {
            systemAudio.stopCapture();
            peerConnectionUtils.enableSystemAudio = false;
            systemAudio = null;
        }
        Producer video = shareProducer;
        Producer audio = shareAudioProducer;
        shareProducer = shareAudioProducer = null;
        if (video != null) {
            peerConnectionUtils.stopScreenShareCapture();
            context.stopService(new Intent(context, ScreenShareService.class));
        }
        closeProducer(audio, shareAudioTrack, tellServer);
        closeProducer(video, ownShareTrack, tellServer);
        shareAudioTrack = ownShareTrack = null;
    }

    public void startRecording(String webhookUrl, String dirPath, JSONObject config, PostTranscriptionConfig transcription) {
        control(VideoSDKError.START_RECORDING_FAILED, "startRecording", "webhookUrl", webhookUrl, "awsDirPath", dirPath,
                "config", config, "transcription", transcription != null ? transcription.toJSONObject() : null);
    }

    public void stopRecording() {
        control(VideoSDKError.STOP_RECORDING_FAILED, "stopRecording");
    }

    public void startLivestream(List<LivestreamOutput> outputs, JSONObject config) {
        JSONArray array = new JSONArray();
        for (int i = 0; outputs != null && i < outputs.size(); i++) {
            array.put(outputs.get(i) != null ? outputs.get(i).toJSONObject() : null);
        }
        control(VideoSDKError.START_LIVESTREAM_FAILED, "startLivestream", "outputs", array, "config", config);
    }

    public void stopLivestream() {
        control(VideoSDKError.STOP_LIVESTREAM_FAILED, "stopLivestream");
    }

    public void startHls(JSONObject config, PostTranscriptionConfig transcription) {
        control(VideoSDKError.START_HLS_FAILED, "startHls", "config", config,
                "transcription", transcription != null ? transcription.toJSONObject() : null);
    }

    public void stopHls() {
        control(VideoSDKError.STOP_HLS_FAILED, "stopHls");
    }

    public void startTranscription(TranscriptionConfig config) {
        control(VideoSDKError.START_TRANSCRIPTION_FAILED, "startTranscription", "config", config != null ? config.toJSONObject() : null);
    }

    public void stopTranscription() {
        control(VideoSDKError.STOP_TRANSCRIPTION_FAILED, "stopTranscription");
    }

    // ---------------------------------------------------------------- PubSub, realtime store, whiteboard, files

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a request of the PubSub, realtime store or whiteboard jobs on the worker. Before join it
     * fails with 3001; a refusal reports the server's code, else failCode. onFailure (may be null)
     * hears why on the main thread.
     */
    private void joinedRequest(int failCode, Step step, java.util.function.Consumer<String> onFailure) {
        worker.post(() -> {
            try {
                if (meetingState != MeetingState.CONNECTED) {
                    throw new IllegalStateException("Error " + VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED.getCode()
                            + ": " + VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_MEETING_JOINED.getMessage());
                }
                step.run();
            } catch (Exception e) {
                emitError(e, failCode);
                String reason = String.valueOf(e.getMessage());
                if (onFailure != null) {
                    Singleton.getMainHandler().post(() -> onFailure.accept(reason));
                }
            }
        });
    }

    /** The PubSub client, made on first use with the URL the server gives; worker only. */
    private PubSubFastWsClient pubSub() throws Exception {
        if (pubSubClient == null) {
            pubSubClient = new PubSubFastWsClient(request("getPubSubConfig").getString("url"), peerId, displayName, pubSubEvents);
        }
        return pubSubClient;
    }

    /** A PubSub request the server refused or that got no answer; none is reported once the meeting is left. */
    private void pubSubFailed(String what, String reason, VideoSDKError error) {
        SdkTracer.error("PubSub " + what + " failed: " + reason, ComponentCategory.NETWORK);
        if (meetingState == MeetingState.CONNECTED) {
            emitError(error.getCode());
        }
    }

    /** Live messages: one alone as a message, several as a batch; a gap in their sequence as a drop. */
    private final PubSubFastWsEvents pubSubEvents = new PubSubFastWsEvents() {
        @Override
        public void onLiveBatch(String topic, List<? extends PubSubMessage> messages) {
            List<PubSubMessage> batch = new ArrayList<>(messages);
            if (batch.size() == 1) {
                emit(l -> l.onPubSubMessage(batch.get(0)));
            } else {
                emit(l -> l.onPubSubBatch(topic, batch));
            }
        }

        @Override
        public void onMessageDrop(String topic, int droppedCount) {
            emit(l -> l.onPubSubMessageDrop(topic, droppedCount));
        }
    };

    /** options: {persist, sendOnly: [peerId...]} or null. */
    public void pubsubPublish(String topic, String message, JSONObject payload, JSONObject options) {
        joinedRequest(VideoSDKError.PUBSUB_PUBLISH_FAILED.getCode(), () -> {
            JSONArray to = options != null ? options.optJSONArray("sendOnly") : null;
            List<String> sendOnly = new ArrayList<>();
            for (int i = 0; to != null && i < to.length(); i++) {
                sendOnly.add(to.getString(i));
            }
            pubSub().publish(topic, message, payload, options != null && options.optBoolean("persist"), sendOnly,
                    reason -> pubSubFailed("publish to " + topic, reason, VideoSDKError.PUBSUB_PUBLISH_FAILED));
        }, null);
    }

    /**
     * The topic's persisted messages (up to the options' old-message limit) go to this listener alone,
     * as one batch; live messages reach every listener of the topic through the room events. A refused
     * subscribe runs onFailure.
     */
    public void pubsubSubscribe(String topic, PubSubMessageListener listener, PubSubSubscribeOptions options, Runnable onFailure) {
        PubSubWireSubscribeConfig config = options == null ? new PubSubWireSubscribeConfig(0, "", 0, 0)
                : new PubSubWireSubscribeConfig(options.getOldMessageLimit(), options.getRealtimeOverflow(),
                        options.getQueueSize(), options.getNewMessageLimit());
        PubSubHistorySink history = (messages, isLast) -> {
            List<PubSubMessage> batch = new ArrayList<>(messages);
            if (!batch.isEmpty()) {
                Singleton.getMainHandler().post(() -> {
                    listener.onBatchReceived(batch);
                    for (PubSubMessage message : batch) {
                        listener.onMessageReceived(message);
                    }
                });
            }
        };
        joinedRequest(VideoSDKError.PUBSUB_SUBSCRIBE_FAILED.getCode(), () -> {
            pubSubTopics.putIfAbsent(topic, new PubSubWireSubscribeConfig(0, config.getRealtimeOverflow(),
                    config.getQueueSize(), config.getNewMessageLimit()));
            pubSub().subscribe(topic, config, history, reason -> {
                pubSubTopics.remove(topic);
                onFailure.run();
                pubSubFailed("subscribe to " + topic, reason, VideoSDKError.PUBSUB_SUBSCRIBE_FAILED);
            });
        }, reason -> onFailure.run());
    }

    public void pubsubUnsubscribe(String topic) {
        joinedRequest(VideoSDKError.PUBSUB_UNSUBSCRIBE_FAILED.getCode(), () -> {
            pubSubTopics.remove(topic);
            pubSub().unsubscribe(topic,
                    reason -> pubSubFailed("unsubscribe from " + topic, reason, VideoSDKError.PUBSUB_UNSUBSCRIBE_FAILED));
        }, null);
    }

    /** A null value deletes the key; the callback then hears null. */
    public void realtimestoreSet(String key, String value, RealtimeStoreCallback<String> callback) {
        joinedRequest(VideoSDKError.FAILED_TO_SET_VALUE.getCode(), () -> {
            request("realtimestoreSet", "key", key, "value", value);
            Singleton.getMainHandler().post(() -> callback.onSuccess(value));
        }, callback::onError);
    }

    /** A key that holds no value gives null. */
    public void realtimestoreGet(String key, RealtimeStoreCallback<String> callback) {
        joinedRequest(VideoSDKError.FAILED_TO_GET_VALUE.getCode(), () -> {
            String value = request("realtimestoreGet", "key", key).optString("value", null);
            Singleton.getMainHandler().post(() -> callback.onSuccess(value));
        }, callback::onError);
    }

    /** Meeting passes the key's first listener; every change reaches all of them as a room event. */
    public void realtimestoreObserve(String key, RealtimeStoreListener listener) {
        joinedRequest(VideoSDKError.FAILED_TO_OBSERVE_VALUE.getCode(), () -> request("realtimestoreObserve", "key", key), null);
    }

    public void realtimestoreStopObservingKey(String key) {
        joinedRequest(VideoSDKError.FAILED_TO_STOP_OBSERVING_VALUE.getCode(), () -> request("realtimestoreStopObserving", "key", key), null);
    }

    public void startWhiteboard() {
        whiteboardRequest("startWhiteboard", VideoSDKError.START_WHITEBOARD_FAILED);
    }

    public void stopWhiteboard() {
        whiteboardRequest("stopWhiteboard", VideoSDKError.STOP_WHITEBOARD_FAILED);
    }

    /** One whiteboard request at a time: another while one runs is 4056. */
    private void whiteboardRequest(String method, VideoSDKError failed) {
        if (!whiteboardBusy.compareAndSet(false, true)) {
            emitError(VideoSDKError.WHITEBOARD_OPERATION_IN_PROGRESS.getCode());
            return;
        }
        joinedRequest(failed.getCode(), () -> request(method), null);
        worker.post(() -> whiteboardBusy.set(false));
    }

    /** The platform's REST host: the signalingBaseUrl given at init, as for the server config. */
    private String apiHost() {
        return signalingBaseUrl != null && !signalingBaseUrl.isEmpty() ? signalingBaseUrl : "api.example";
    }

    /** Stores the decoded bytes with the platform; the listener hears the file's URL. */
    public void uploadBase64File(String base64Data, String token, String fileName, TaskCompletionListener<String, String> listener) {
        byte[] bytes;
        try {
            bytes = Base64.decode(base64Data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            listener.onError("base64Data is not Base64: " + e.getMessage());
            return;
        }
        HttpUrl url = HttpUrl.get("https://" + apiHost() + "/v1/files").newBuilder().addQueryParameter("fileName", fileName).build();
        httpCall(new Request.Builder().url(url).addHeader("Authorization", token)
                        .post(RequestBody.create(bytes, MediaType.get("application/octet-stream"))).build(),
                body -> new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("url"), listener);
    }

    /** The listener hears the file's bytes in Base64. */
    public void fetchBase64File(String url, String token, TaskCompletionListener<String, String> listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).addHeader("Authorization", token).build();
        } catch (IllegalArgumentException e) {
            listener.onError("Failed to fetch file: " + e.getMessage());
            return;
        }
        httpCall(request, body -> Base64.encodeToString(body, Base64.NO_WRAP), listener);
    }

    private interface BodyReader {
        String read(byte[] body) throws Exception;
    }

    /** An HTTPS call off the main thread; the listener hears the result, or why it failed, on the main thread. */
    private void httpCall(Request request, BodyReader reader, TaskCompletionListener<String, String> listener) {
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    byte[] body = responseBody.bytes();
                    if (!response.isSuccessful()) {
                        fail("HTTP " + response.code() + ": " + new String(body, StandardCharsets.UTF_8));
                        return;
                    }
                    String result = reader.read(body);
                    Singleton.getMainHandler().post(() -> listener.onComplete(result));
                } catch (Exception e) {
                    fail(String.valueOf(e.getMessage()));
                }
            }

            private void fail(String reason) {
                SdkTracer.error(request.method() + " " + request.url().encodedPath() + " failed: " + reason, ComponentCategory.NETWORK);
                Singleton.getMainHandler().post(() -> listener.onError(reason));
            }
        });
    }

    // ---------------------------------------------------------------- characters

    /** The server's character service brings the character into the meeting; the listener gets its id on the main thread. */
    public void createCharacter(CharacterConfig config, TaskCompletionListener<String, String> listener) {
        if (!joined()) {
            return;
        }
        worker.post(() -> {
            try {
                String id = request("createCharacter", "characterId", config.getCharacterId(),
                        "displayName", config.getDisplayName()).getString("id");
                Singleton.getMainHandler().post(() -> listener.onComplete(id));
            } catch (Exception e) {
                emitError(e, 0);
                Singleton.getMainHandler().post(() -> listener.onError(e.getMessage()));
            }
        });
    }

    // ---------------------------------------------------------------- media relay and switching meetings

    public void requestMediaRelay(String destinationMeetingId, String token, List<String> kinds) {
        relayRequest(destinationMeetingId, VideoSDKError.REQUEST_MEDIA_RELAY_FAILED, "requestMediaRelay",
                "meetingId", destinationMeetingId, "token", token, "kinds", new JSONArray(kinds));
    }

    public void stopMediaRelay(String destinationMeetingId) {
        relayRequest(destinationMeetingId, VideoSDKError.STOP_MEDIA_RELAY_FAILED, "stopMediaRelay", "meetingId", destinationMeetingId);
    }

    /** decision: "allowed" or "denied". */
    public void handleRelayRequestResponse(String decision, String relayPeerId, String relayMeetingId) {
        relayRequest(relayMeetingId, VideoSDKError.RESPOND_MEDIA_RELAY_REQUEST_FAILED, "relayRequestResponse",
                "decision", decision, "relayPeerId", relayPeerId, "relayMeetingId", relayMeetingId);
    }

    /** A refused relay request reaches onMediaRelayError and onError with that request's code. */
    private void relayRequest(String meetingId, VideoSDKError failed, String method, Object... keysAndValues) {
        if (!joined()) {
            return;
        }
        worker.post(() -> {
            try {
                request(method, keysAndValues);
            } catch (Exception e) {
                emit(l -> l.onMediaRelayError(meetingId, e.getMessage()));
                emitError(e, failed.getCode());
            }
        });
    }

    /**
     * Moves the local participant to another meeting on the same socket, transports and producers: the
     * server answers with that meeting's peers as join does. The server knows the peer by its socket.
     * PubSub is the meeting's: the old client closes, the next use asks for the new meeting's, and the
     * app's topics are subscribed there.
     */
    public void switchTo(String meetingId, String localPeerId, String token) {
        if (!joined()) {
            return;
        }
        worker.post(() -> {
            try {
                JSONArray peers = request("switchRoom", "meetingId", meetingId, "token", token).optJSONArray("peers");
                messageHandler.switchRoom(peers != null ? peers : new JSONArray());
            } catch (Exception e) {
                emitError(e, VideoSDKError.SWITCH_MEETING_FAILED.getCode());
                return;
            }
            if (pubSubClient != null) {
                pubSubClient.close();
                pubSubClient = null;
            }
            joinedRequest(VideoSDKError.PUBSUB_SUBSCRIBE_FAILED.getCode(), () -> {
                for (Map.Entry<String, PubSubWireSubscribeConfig> t : pubSubTopics.entrySet()) {
                    pubSub().subscribe(t.getKey(), t.getValue(), (messages, isLast) -> { },
                            reason -> pubSubFailed("subscribe to " + t.getKey(), reason, VideoSDKError.PUBSUB_SUBSCRIBE_FAILED));
                }
            }, null);
            emit(l -> l.onMeetingJoined());
        });
    }
}
