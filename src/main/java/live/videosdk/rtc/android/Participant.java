/*
 * Models one meeting participant: its identity, mode, metadata, media streams and pin state, and
 * it relays media events to app listeners. Stream additions and removals, E2EE, stream-state and
 * agent events all end up on the main thread through Singleton's handler, which runs every
 * registered ParticipantEventListener. Control calls such as mic, webcam, quality, viewport and
 * pin are forwarded to Singleton.roomClient using this participant's id or its stream ids. Pin
 * state is kept locally as a cam/share JSON object, and the whole object is sent after each
 * change. Stats and image capture split on isLocal: local participants query roomClient directly,
 * remote ones use their consumer streams.
 */
package live.videosdk.rtc.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.lib.Async;
import live.videosdk.rtc.android.lib.JsonUtils;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Participant {
    private final String id;
    private final String displayName;
    private final boolean isLocal;
    private String mode;
    private final Map<String, Stream> streams;
    /**
     * App listeners in registration order. They are only iterated inside runnables posted to the
     * main handler, so a listener added after an event was posted still receives that event.
     */
    private final List<ParticipantEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Always holds both "cam" and "share" booleans: the constructors seed them as false, and
     * setPinState only overwrites them. pin and unpin send this merged object, not just the keys
     * they changed.
     */
    private JSONObject pinState = new JSONObject();
    private JSONObject metaData;
    /**
     * Starts as "high". setQuality compares against it to skip repeat requests, so a fresh
     * participant ignores setQuality("high").
     */
    private String quality = "high";

    /**
     * Builds a participant from a peer JSON object, always as remote. Missing id, displayName or
     * mode become empty strings through optString, and a missing metaData becomes null. Like the
     * other constructor, it registers roomEventListener, so the pause and resume of its streams
     * reach its listeners.
     */
    public Participant(JSONObject peer) {
        this.streams = new HashMap<>(); // peerStream map
        this.id = peer.optString("id");
        this.displayName = peer.optString("displayName");
        this.isLocal = false; // peer is remote
        this.mode = peer.optString("mode");
        JsonUtils.jsonPut(pinState, "cam", false); // camera pin state
        JsonUtils.jsonPut(pinState, "share", false); // screen share pin state
        this.metaData = peer.optJSONObject("metaData");

        Singleton.addRoomEventListener(roomEventListener);
    }

    /**
     * Builds a participant from explicit values. It subscribes roomEventListener to Singleton's
     * shared list, and that is what later delivers onStreamResumed and onStreamPaused to this
     * participant's listeners.
     */
    public Participant(String id, String displayName, boolean isLocal, String mode, JSONObject metaData) {
        this.streams = new HashMap<>();
        this.id = id;
        this.displayName = displayName;
        this.isLocal = isLocal;
        this.mode = mode;
        JsonUtils.jsonPut(pinState, "cam", false);
        JsonUtils.jsonPut(pinState, "share", false);
        this.metaData = metaData;

        Singleton.addRoomEventListener(roomEventListener);

    }

    /** Add event listener for listening all the ParticipantEvents */
    public void addEventListener(ParticipantEventListener listener) {
        eventListeners.add(listener);
    }

    /** Remove event listener from listening all ParticipantEvents */
    public void removeEventListener(ParticipantEventListener listener) {
        eventListeners.remove(listener);
    }

    /** Remove all the event listeners */
    public void removeAllListeners() {
        eventListeners.clear();
    }

    /** this is internal function which is used to call when e2eeStateChanged */
    public void e2eeListener(E2EEState e2eeState, String source) {
        // Each listener gets one onE2eeStateChanged call for every stream whose kind exactly
        // equals source. With two "video" streams and source "video", one listener is called
        // twice. If no stream matches, nothing is delivered.
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                for (Stream stream : streams.values()) {
                    if (stream.getKind().equals(source)) {
                        listener.onE2eeStateChanged(e2eeState, stream);
                    }
                }
            }
        });
    }

    /**
     * Package-private entry point. It posts the state change to the main thread unchanged,
     * including the peerId and kind it was given, without checking them against this participant's
     * streams.
     */
    void onStreamStateChanged(StreamState streamState, String peerId, String kind) {
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                listener.onStreamStateChanged(streamState, peerId, kind);
            }
        });
    }

    /** enable respective participant's mic */
    public void enableMic() {
        Singleton.roomClient.enablePeerMic(id);
    }

    /** disable respective participant's mic */
    public void disableMic() {
        Singleton.roomClient.disablePeerMic(id);
    }

    /** enable respective participant's webcam */
    public void enableWebcam() {
        Singleton.roomClient.enablePeerWebcam(id);
    }

    /** disable respective participant's webcam */
    public void disableWebcam() {
        Singleton.roomClient.disablePeerWebcam(id);
    }

    /**
     * Bridges room-level consumer pause/resume callbacks to this participant's listeners. It
     * forwards only the events about this participant's streams.
     */
    private final RoomEventListener roomEventListener = new RoomEventListener() {

        @Override // called when consumer resumed
        public void onConsumerResumedSubManager(String peerId, String kind, String reason) {
            if (!id.equals(peerId)) return;
            Singleton.getMainHandler().post(() -> {
                for (ParticipantEventListener listener : eventListeners) {
                    listener.onStreamResumed(kind, reason);
                }
            });
        }

        @Override// called when consumer paused
        public void onConsumerPausedSubManager(String peerId, String kind, String reason) {
            if (!id.equals(peerId)) return;
            Singleton.getMainHandler().post(() -> {
                for (ParticipantEventListener listener : eventListeners) {
                    listener.onStreamPaused(kind, reason);
                }
            });
        }

    };

    /** This is use to set the quality of respective participant's webcam stream.
     * * Parameters: If you passed high as the value, high-quality video is shown.
     * * If you passed low as the value, low-quality video is shown.
     * @category Methods
     */
    public void setQuality(String quality) {
        // Local participants are skipped because quality is applied through consumers, which only
        // remote streams have. Repeating the current value is skipped too. Example: quality
        // "high", setQuality("low") stores "low" and calls setConsumerQuality for each video
        // stream; a second setQuality("low") then returns immediately.
        if (this.quality.equals(quality) || (isLocal() == true))
            return;

        this.quality = quality; // low or high
        // Only streams of kind exactly "video" are adjusted, so "share" and audio streams keep
        // their consumer quality.
        for (Stream item : streams.values()) {
            if (item.getKind().equals("video")) {
                Singleton.roomClient.setConsumerQuality(item.getId(), this.quality);
            }
        }

    }


    /** This defines the participant's width and height (viewport of participant's webcam stream so that we can adjust his stream quality according to it.)
     * @param width, width of participant's stream (viewport)
     * @param height, height of participant's stream (viewport)
     * @category Methods
     * @hide
     */
    public void setViewPort(int width, int height) {
        // Applies the viewport to every stream of kind "video", keyed by stream id. Share streams
        // are not sized here.
        for (Stream item : streams.values()) {
            if (item.getKind().equals("video")) {
                Singleton.roomClient.setViewPort(item.getId(), width, height);
            }
        }
    }

    /**
     * Use to get the mode of the participant.
     */
    public String getMode() {
        SdkTracer.internal("getMode()", ComponentCategory.PARTICIPANT);
        return mode;
    }

    /** used to change the mode of the participant. */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Merges only the keys present in the argument into this.pinState, so a CAM-only update keeps
     * the current share value. If a value is not a boolean, getBoolean throws; the error is
     * logged, and any key already copied stays applied.
     */
    private void setPinState(JSONObject pinState) {
        try {
            if (pinState.has("cam")) {
                JsonUtils.jsonPut(this.pinState, "cam", pinState.getBoolean("cam"));
            }
            if (pinState.has("share")) {
                JsonUtils.jsonPut(this.pinState, "share", pinState.getBoolean("share"));
            }
        } catch (JSONException e) {
            SdkTracer.error("Error in setPinState(): " +e.getMessage(), ComponentCategory.PARTICIPANT);
            e.printStackTrace();
        }
    }

    /** use to remove participant. */
    public void remove() {
        Singleton.roomClient.removePeer(id);
    }

    /**
     * Streams are keyed by stream id. Re-adding an existing id replaces the map entry and still
     * fires onStreamEnabled again. The map is updated at once, but listeners are told later on the
     * main thread.
     */
    protected void addStream(Stream stream) {
        streams.put(stream.getId(), stream);
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                listener.onStreamEnabled(stream);
            }
        });
    }

    protected void fireAgentStateChanged(AgentState state) {
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                listener.onAgentStateChanged(state);
            }
        });
    }

    protected void fireAgentTranscriptionReceived(TranscriptionSegment segment, Participant agent) {
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                listener.onAgentTranscriptionReceived(segment, agent);
            }
        });
    }

    protected void fireAgentMetrics(JSONObject data) {
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                listener.onAgentMetrics(data);
            }
        });
    }

    /**
     * Unknown ids return null without notifying anyone. Otherwise the stream is removed from the
     * map immediately, onStreamDisabled is posted with the removed stream, and that stream is
     * returned to the caller.
     */
    protected Stream deleteStream(String streamId) {
        Stream item = streams.get(streamId);
        if (item == null)
            return null;
        streams.remove(streamId);
        Singleton.getMainHandler().post(() -> {
            for (ParticipantEventListener listener : eventListeners) {
                listener.onStreamDisabled(item);
            }
        });
        return item;
    }

    /**
     * Returns remote peer's id.
     */
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /** check if the participant is agent */
    public boolean isAgent() {
        // Always false for this class; agent participants are expected to report otherwise through
        // their own override.
        return false;
    }

    /**
     * Returns the internal map itself, not a copy, so callers see later additions and removals and
     * can mutate this participant's stream set directly.
     */
    public Map<String, Stream> getStreams() {
        return streams;
    }

    /**
     * Get all the remote stats of video stream.
     * <p>
     * Video stats can be provided in one of 2 types :-
     * <ul>
     * <li>inbound-rtp : Stats of remote_consumer created to receive data from a remote Webcam producer</li>
     * <li>outbound-rtp : Stats of local_producer created to produce data</li>
     * </ul>
     *
     * <p>
     * for each type of stats, we have different bunch of parameters.

     * <ul>
     * <li>Fields for inbound-rtp:-
     * <ol>
     *     <li> <strong>codecName</strong> = Name of the video codec used</li>
     *     <li> <strong>fps</strong> = Frames per second of the video stream</li>
     *     <li> <strong>height</strong> = Height of the video stream</li>
     *     <li> <strong>width</strong> = Width of the video stream</li>
     *     <li> <strong>totalPackets</strong> = Total number of RTP packets received</li>
     *     <li> <strong>lostPackets</strong> = Total number of RTP packets lost</li>
     *     <li> <strong>fractionLost</strong> = Fraction of packets lost since the last report</li>
     *     <li> <strong>totalBytesReceived</strong> =  Total number of bytes received</li>
     *     <li> <strong>totalBytesReceivedKB </strong> = Total number of bytes received (in KB)</li>
     * </ol>
     * </li>
     * <li>Fields for outbound-rtp:-
     * <ol>
     *     <li> <strong>codecName</strong> = Name of the video codec used</li>
     *     <li> <strong>fps</strong> = Frames per second of the video stream</li>
     *     <li> <strong>height</strong> = Height of the video stream</li>
     *     <li> <strong>width</strong> = Width of the video stream</li>
     *     <li> <strong>totalBytesSent</strong> =  Total number of bytes sent </li>
     *     <li> <strong>totalBytesSentKB</strong> =  Total number of bytes sent (in KB)</li>
     *     <li> <strong>rttMs</strong> = Round-trip time, measured in milliseconds.</li>
     *     <li> <strong>availableOutgoingBitrate</strong> =  Total available outgoing bitrate </li>
     *     <li> <strong>targetBitrate</strong> = Target bitrate for the video stream</li>
     * </ol>
     * </li>
     * </ul>
     * Developers should check for the <strong>type</strong> field in the <strong>json</strong> object to parse different types of stats.
     * <p>
     */
    @Async
    public JSONArray getVideoStats() {
        try {
            // A local participant reads the room's own video stats from roomClient. A remote one
            // uses the first stream whose kind matches "video" ignoring case, wraps that
            // consumer's stats in a one-element array, and returns null if it has no video stream.
            // HashMap order decides which stream counts as first when there are several. Any
            // exception is traced and yields null.
            if (isLocal()) {
                return Singleton.roomClient.getVideoRemoteStats();
            } else {
                for (Map.Entry<String, Stream> item : streams.entrySet()) {
                    Stream stream = item.getValue();
                    if (stream.getKind().equalsIgnoreCase("video")) {
                        JSONObject collection = Singleton.roomClient.getConsumerRemoteStats(item.getKey());
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(collection);
                        return jsonArray;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            SdkTracer.internal("Error in getVideoStats(): " +e.getMessage(), ComponentCategory.PARTICIPANT);
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     *
     * Get all the remote stats of share stream.
     * <p>.
     *
     * <ul>
     * <li>Fields for inbound-rtp:-
     * <ol>
     *     <li> <strong>codecName</strong> = Name of the video codec used</li>
     *     <li> <strong>fps</strong> = Frames per second of the video stream</li>
     *     <li> <strong>height</strong> = Height of the video stream</li>
     *     <li> <strong>width</strong> = Width of the video stream</li>
     *     <li> <strong>totalPackets</strong> = Total number of RTP packets received</li>
     *     <li> <strong>lostPackets</strong> = Total number of RTP packets lost</li>
     *     <li> <strong>fractionLost</strong> = Fraction of packets lost since the last report</li>
     *     <li> <strong>totalBytesReceived</strong> =  Total number of bytes received</li>
     *     <li> <strong>totalBytesReceivedKB </strong> = Total number of bytes received (in KB)</li>
     * </ol>
     * </li>
     * <li>Fields for outbound-rtp:-
     * <ol>
     *     <li> <strong>codecName</strong> = Name of the video codec used</li>
     *     <li> <strong>fps</strong> = Frames per second of the video stream</li>
     *     <li> <strong>height</strong> = Height of the video stream</li>
     *     <li> <strong>width</strong> = Width of the video stream</li>
     *     <li> <strong>totalBytesSent</strong> =  Total number of bytes sent </li>
     *     <li> <strong>totalBytesSentKB</strong> =  Total number of bytes sent (in KB)</li>
     *     <li> <strong>rttMs</strong> = Round-trip time, measured in milliseconds.</li>
     *     <li> <strong>availableOutgoingBitrate</strong> =  Total available outgoing bitrate </li>
     *     <li> <strong>targetBitrate</strong> = Target bitrate for the video stream</li>
     * </ol>
     * </li>
     * </ul>
     * Developers should check for the <strong>type</strong> field in the <strong>json</strong> object to parse different types of stats.
     *
     * @category Methods
     */
    @Async
    public JSONObject getShareStats() {
        try {
            // Same split as getVideoStats, but it returns the consumer stats object directly
            // instead of wrapping it in an array. Only kind "share" matches, so a "shareAudio"
            // stream is never chosen.
            if (isLocal()) {
                return Singleton.roomClient.getShareRemoteStats();
            } else {
                for (Map.Entry<String, Stream> item : streams.entrySet()) {
                    Stream stream = item.getValue();
                    if (stream.getKind().equalsIgnoreCase("share")) {
                        return Singleton.roomClient.getConsumerRemoteStats(item.getKey());
                    }
                }
                return null;
            }
        } catch (Exception e) {
            SdkTracer.internal("Error in getShareStats(): " +e.getMessage(), ComponentCategory.PARTICIPANT);
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * Get all the remote stats of audio stream.
     * <p>
     <ul>
     * <li>Fields for inbound-rtp:-
     * <ol>
     *     <li> <strong>codecName</strong> = Name of the video codec used</li>
     *     <li> <strong>totalPackets</strong> = Total number of RTP packets received</li>
     *     <li> <strong>lostPackets</strong> = Total number of RTP packets lost</li>
     *     <li> <strong>fractionLost</strong> = Fraction of packets lost since the last report</li>
     *     <li> <strong>totalBytesReceived</strong> =  Total number of bytes received</li>
     *     <li> <strong>totalBytesReceivedKB </strong> = Total number of bytes received (in KB)</li>
     * </ol>
     * </li>
     * <li>Fields for outbound-rtp:-
     * <ol>
     *     <li> <strong>codecName</strong> = Name of the video codec used</li>
     *     <li> <strong>totalBytesSent</strong> =  Total number of bytes sent </li>
     *     <li> <strong>totalBytesSentKB</strong> =  Total number of bytes sent (in KB)</li>
     * </ol>
     * </li>
     * </ul>
     * Developers should check for the <strong>type</strong> field in the <strong>json</strong> object to parse different types of stats.
     *
     * @category Methods
     */
    @Async
    public JSONObject getAudioStats() {
        try {
            // Remote participants use the first stream whose kind is "audio" ignoring case, and
            // get null if there is none. Local ones get roomClient's audio stats. Exceptions are
            // traced and turned into null.
            if (isLocal()) {
                return Singleton.roomClient.getAudioRemoteStats();
            } else {
                for (Map.Entry<String, Stream> item : streams.entrySet()) {
                    Stream stream = item.getValue();
                    if (stream.getKind().equalsIgnoreCase("audio")) {
                        return Singleton.roomClient.getConsumerRemoteStats(item.getKey());
                    }
                }
                return null;
            }
        } catch (Exception e) {
            SdkTracer.internal("Error in getAudioStats(): " +e.getMessage(), ComponentCategory.PARTICIPANT);
            e.printStackTrace();
            return null;
        }
    }


    /**
     * This will pin the respective participant CAM or share screen stream for which is called.
     * Possible values :-
     * <ul>
     *     <li><strong>SHARE_AND_CAM</strong> : Use this if you want to pin both the cam as well as share screen stream.</li>
     *     <li><strong>CAM</strong> : Use this if you want to pin the cam stream.</li>
     *     <li><strong>SHARE</strong> : Use this if you want to pin the share screen stream.</li>
     * </ul>
     * @param pinType, possible values SHARE_AND_CAM or CAM or SHARE
     * @category Methods
     */
    @Async
    public void pin(String pinType) {
        // A null pinType means pin both streams.
        if (pinType == null) {
            pinType = "SHARE_AND_CAM";
        }

        JSONObject pinStateData = new JSONObject();
        // Each case builds a partial state holding only the keys it sets and merges it into
        // pinState. Example: pinState {cam:false, share:true} with pin("CAM") becomes {cam:true,
        // share:true}, and that full object is what gets sent.
        switch (pinType) {
            case "SHARE_AND_CAM": {
                JsonUtils.jsonPut(pinStateData, "cam", true);
                JsonUtils.jsonPut(pinStateData, "share", true);
                setPinState(pinStateData);
                break;
            }
            case "CAM": {
                JsonUtils.jsonPut(pinStateData, "cam", true);
                setPinState(pinStateData);
                break;
            }
            case "SHARE": {
                JsonUtils.jsonPut(pinStateData, "share", true);
                setPinState(pinStateData);
                break;
            }
            // An unknown type is traced and then throws java.lang.Error, which a catch of
            // Exception does not catch. Because this happens before pinStateChange, nothing is
            // sent and pinState is unchanged.
            default:
                SdkTracer.error("error in pin(): Unknown pin type " +pinType, ComponentCategory.PARTICIPANT);
                throw new Error("Unknown pin type");
        }

        // The payload is {peerId, state}, where state is the full merged pinState object held by
        // this participant.
        JSONObject pInfo = new JSONObject();
        JsonUtils.jsonPut(pInfo, "peerId", id);
        JsonUtils.jsonPut(pInfo, "state", pinState);
        Singleton.roomClient.pinStateChange(pInfo);
    }

    /**
     * This will unpin the respective participant CAM or share screen stream for which is called.
     * Possible values :-
     * <ul>
     *     <li><strong>SHARE_AND_CAM</strong> : Use this if you want to unpin both the cam as well as share screen stream.</li>
     *     <li><strong>CAM</strong> : Use this if you want to unpin the cam stream.</li>
     *     <li><strong>SHARE</strong> : Use this if you want to unpin the share screen stream.</li>
     * </ul>
     * @param pinType, possible values SHARE_AND_CAM or CAM or SHARE
     * @category Methods
     */
    @Async
    public void unpin(String pinType) {
        // Mirrors pin. A null pinType clears both flags, and each case sets only its own keys to
        // false before the full merged state is sent.
        if (pinType == null) {
            pinType = "SHARE_AND_CAM";
        }

        JSONObject pinStateData = new JSONObject();
        switch (pinType) {

            case "SHARE_AND_CAM": {
                JsonUtils.jsonPut(pinStateData, "cam", false);
                JsonUtils.jsonPut(pinStateData, "share", false);
                setPinState(pinStateData);
                break;
            }
            case "CAM": {
                JsonUtils.jsonPut(pinStateData, "cam", false);
                setPinState(pinStateData);
                break;
            }
            case "SHARE": {
                JsonUtils.jsonPut(pinStateData, "share", false);
                setPinState(pinStateData);
                break;
            }
            // An unknown unpin type throws Error before any state is changed or sent.
            default:
                SdkTracer.error("error in unPin(): Unknown unpin type "+pinType, ComponentCategory.PARTICIPANT);
                throw new Error("Unknown unpin type");
        }

        JSONObject pInfo = new JSONObject();
        JsonUtils.jsonPut(pInfo, "peerId", id);
        JsonUtils.jsonPut(pInfo, "state", pinState);
        Singleton.roomClient.pinStateChange(pInfo);
    }

    /** used to get the meta data related to participants */
    public JSONObject getMetaData() {
        return this.metaData;
    }

    /** captures an image of the respective local participant's webcam and passes the result to the listener.
     * @category Methods
     */
    public void captureImage(int maxHeight, int maxWidth, final TaskCompletionListener<String, String> listener) {
        // check if participant is local
        if (this.isLocal) {
            // check if camera of the local participant is enabled(only if enabled we can capture image)
            if (Singleton.roomClient.isWebcamEnabled()) {
                Singleton.roomClient.captureImage(maxHeight, maxWidth, listener);
            } else {
                throw new Error("Camera must be on to capture an image");
            }

        } else {
            throw new Error("You can only capture a image of LocalParticipant");
        }
    }

    /** captures an image of the respective local participant's webcam and passes the result to the listener. */
    public void captureImage(final TaskCompletionListener<String, String> listener) {

        // Same checks as the sized overload, but it passes 0 for both maxHeight and maxWidth.
        if (this.isLocal) {
            if (Singleton.roomClient.isWebcamEnabled()) {
                Singleton.roomClient.captureImage(0, 0, listener);
            } else {
                throw new Error("Camera must be on to capture an image");
            }

        } else {
            throw new Error("You can only capture a image of LocalParticipant");
        }

    }


}
