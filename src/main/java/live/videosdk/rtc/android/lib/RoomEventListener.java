/*
 * Defines the receiving side of room events as a concrete class with a no-op method per callback,
 * so a listener overrides only what it needs and an unhandled event costs nothing.
 * RoomMessageHandler reaches listeners through RoomClient.emit with one lambda per event. Its
 * switchRoom instead calls Singleton.getListeners() directly on the main thread. Every SpanScope
 * argument that RoomMessageHandler passes is null.
 */
package live.videosdk.rtc.android.lib;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import java.util.List;

import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;

import org.json.JSONObject;

/**
 * Callbacks the room layer fires to the listeners registered in Singleton. Every method has an
 * empty body so that each subclass overrides only the events it handles.
 */
public class RoomEventListener {

    public RoomEventListener() {
    }

    public void onMeetingJoined() {
    }

    public void onMeetingJoined(String message) {
    }

    /**
     * RoomMessageHandler.switchRoom calls this on the main thread while its worker waits on a
     * latch. The old meeting's peers are still in the store here, and a slow override holds up the
     * switch.
     */
    public void onRemoveParticipantForSwitchMeeting() {
    }

    public void onMeetingLeft(LeaveReason reason) {
    }

    public void onEntryRequested(String peerId, String name) {
    }

    public void onEntryResponded(String peerId, String decision, SpanScope parentSpanScope) {
    }

    /**
     * Fired after the peer is in the store's Peers, so an override can look it up. The peer
     * argument is the server's raw JSON, and id is its "id" value, which is empty when absent.
     */
    public void onPeerAdd(String id, JSONObject peer, SpanScope parentSpanScope) {
    }

    /**
     * From removePeer, this fires after each of the peer's consumers has fired onConsumerRemove
     * and after the peer has left the store.
     */
    public void onPeerRemove(String peerId, SpanScope parentSpanScope, LeaveReason reason) {
    }

    public void onProducerAdd(Producer producer, SpanScope parentSpanScope) {
    }

    public void onProducerRemove(String producerId, SpanScope parentSpanScope) {
    }

    public void onConsumerAdd(String peerId, String type, Consumer consumer, SpanScope parentSpanScope) {
    }

    /**
     * Fired once per consumer id, after the consumer is closed and any frame cryptor is disposed.
     */
    public void onConsumerRemove(String peerId, String consumerId, SpanScope parentSpanScope) {
    }

    /**
     * peerId is null, not empty, when the activeSpeaker notification carries none.
     */
    public void onSpeakerChanged(String peerId) {
    }

    /**
     * status is passed unchanged. A value ending in _STARTED or _STOPPED is followed, in the same
     * emit, by onRecordingStarted or onRecordingStopped.
     */
    public void onRecordingStateChanged(String status) {
    }

    public void onTranscriptionStateChanged(JSONObject data) {
    }

    public void onTranscriptionText(TranscriptionText data) {
    }

    public void onRecordingStarted() {
    }

    public void onRecordingStopped() {
    }

    public void onLivestreamStateChanged(String status) {
    }

    public void onLivestreamStarted() {
    }

    public void onLivestreamStopped() {
    }

    public void onHlsStarted() {
    }

    public void onHlsStopped() {
    }

    /**
     * Gets the whole notification rather than a status string. onHlsStarted or onHlsStopped
     * follows by the same suffix rule as recording.
     */
    public void onHlsStateChanged(JSONObject data) {
    }

    public void onMicRequested(String peerId, SpanScope parentSpanScope) {
    }

    public void onWebcamRequested(String peerId, SpanScope parentSpanScope) {
    }

    public void onExternalCallStarted() {
    }

    public void onExternalCallRinging() {
    }

    public void onExternalCallHangup() {
    }

    public void onError(JSONObject error) {
    }

    public void onMeetingStateChanged(MeetingState state) {
    }

    public void onPeerModeChanged(JSONObject data) {
    }

    public void onPinStateChanged(JSONObject data) {
    }

    public void onCharacterAdd(String id, JSONObject data) {
    }

    public void onCharacterRemove(String id) {
    }

    public void onWhiteboardStarted(String whiteboardUrl) {
    }

    public void onWhiteboardStopped() {
    }

    /**
     * Fired once after the matching consumers were paused, even if none matched. kind is the
     * server's value, unchanged.
     */
    public void onPausedAllStreams(String kind) {
    }

    public void onResumedAllStreams(String kind) {
    }

    public void onMediaRelayStarted(String meetingId) {
    }

    public void onMediaRelayStopped(String meetingId, String message) {
    }

    public void onMediaRelayError(String meetingId, String errorMessage) {
    }

    public void onMediaRelayRequestReceived(String relayPeerId, String relayMeetingId, String name) {
    }

    public void onMediaRelayRequestResponse(String decidedBy, String decision) {
    }

    public void onE2eeStateChanged(E2EEState state, String kind, String peerId) {
    }

    public void onQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
    }

    public void onStreamStateChanged(StreamState state, String peerId, String trackId) {
    }

    public void onAgentStateChanged(String peerId, String state) {
    }

    /**
     * data is the notification's segment object, or a new empty JSONObject when there is none, so
     * it is never null from RoomMessageHandler.
     */
    public void onAgentTranscription(String senderId, JSONObject data) {
    }

    public void onAgentMetrics(JSONObject data) {
    }

    public void onCodecChanged(String unsupportedCodec, String currentCodec, String previousCodec,
                               String kind, String participantId) {
    }

    public void onPubSubMessage(PubSubMessage message) {
    }

    public void onPubSubBatch(String topic, List<PubSubMessage> messages) {
    }

    public void onPubSubMessageDrop(String topic, int droppedCount) {
    }

    public void onPubSubReset() {
    }

    /**
     * value is null when the notification has none, while key and updatedBy fall back to empty
     * strings.
     */
    public void onRealtimeStoreDataChanged(String key, String value, String updatedBy) {
    }

    /** peerId: the participant whose stream the server's adaptive subscriptions resumed. */
    public void onConsumerResumedSubManager(String peerId, String kind, String reason) {
    }

    public void onConsumerPausedSubManager(String peerId, String kind, String reason) {
    }

    public void closeSocket() {
    }
}
