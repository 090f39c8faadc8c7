/*
 * Groups the callbacks a meeting can raise by topic: joining and leaving, entry requests,
 * participants, speaker and presenter, recording, livestream, HLS and transcription state, mic and
 * webcam requests, external calls, errors, mode and pin changes, characters, whiteboard, paused
 * streams, media relay, quality limits and codec changes. A subclass overrides only the callbacks
 * it needs, and the rest do nothing when fired. Some callbacks hand over an answer object that the
 * app uses to accept or decline a request.
 */
package live.videosdk.rtc.android.listeners;

import live.videosdk.rtc.android.CodecChangeInfo;
import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.QualityLimitationState;
import live.videosdk.rtc.android.lib.QualityLimitationType;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;

import org.json.JSONObject;

/**
 * Meeting events for an app. Every method has an empty body, so an app overrides only the ones it
 * needs. Overloads are fired together: onMeetingLeft() with onMeetingLeft(LeaveReason), and
 * onParticipantLeft(Participant) with onParticipantLeft(Participant, LeaveReason).
 */
public abstract class MeetingEventListener {

    public void onMeetingJoined() {
    }

    public void onMeetingJoined(String message) {
    }

    public void onMeetingLeft() {
    }

    public void onMeetingLeft(LeaveReason reason) {
    }

    public void onEntryRequested(String peerId, String name) {
    }

    /**
     * The answer to an entry request comes with the requester's peer id and a decision given as a
     * plain string.
     */
    public void onEntryResponded(String peerId, String decision) {
    }

    public void onParticipantJoined(Participant participant) {
    }

    public void onParticipantLeft(Participant participant) {
    }

    public void onParticipantLeft(Participant participant, LeaveReason reason) {
    }

    public void onPresenterChanged(String presenterId) {
    }

    public void onSpeakerChanged(String participantId) {
    }

    /**
     * Recording state comes as a plain string, unlike onMeetingStateChanged, which receives a
     * MeetingState enum.
     */
    public void onRecordingStateChanged(String recordingState) {
    }

    public void onRecordingStarted() {
    }

    public void onRecordingStopped() {
    }

    /**
     * Transcription state comes as a raw JSONObject, so the app reads its fields itself.
     */
    public void onTranscriptionStateChanged(JSONObject data) {
    }

    public void onTranscriptionText(TranscriptionText data) {
    }

    public void onLivestreamStateChanged(String livestreamState) {
    }

    public void onLivestreamStarted() {
    }

    public void onLivestreamStopped() {
    }

    public void onHlsStarted() {
    }

    public void onHlsStopped() {
    }

    public void onHlsStateChanged(JSONObject data) {
    }

    /**
     * The MicRequestListener passed in lets the app answer the request by calling accept or reject
     * on it.
     */
    public void onMicRequested(String participantId, MicRequestListener listener) {
    }

    public void onWebcamRequested(String participantId, WebcamRequestListener listener) {
    }

    public void onExternalCallStarted() {
    }

    public void onExternalCallRinging() {
    }

    public void onExternalCallHangup() {
    }

    /**
     * Errors come as a JSONObject rather than as a thrown exception, and the callback returns
     * nothing.
     */
    public void onError(JSONObject error) {
    }

    public void onMeetingStateChanged(MeetingState state) {
    }

    public void onParticipantModeChanged(JSONObject data) {
    }

    public void onPinStateChanged(JSONObject data) {
    }

    public void onCharacterJoined(live.videosdk.rtc.android.character.Character character) {
    }

    public void onCharacterLeft(live.videosdk.rtc.android.character.Character character) {
    }

    public void onWhiteboardStarted(String url) {
    }

    public void onWhiteboardStopped() {
    }

    /**
     * The kind is passed as a plain string, not as an enum.
     */
    public void onPausedAllStreams(String kind) {
    }

    public void onResumedAllStreams(String kind) {
    }

    public void onMediaRelayStarted(String meetingId) {
    }

    public void onMediaRelayStopped(String meetingId, String reason) {
    }

    public void onMediaRelayError(String meetingId, String error) {
    }

    /**
     * The app answers this relay request by calling accept or reject on the RelayRequestListener
     * passed in.
     */
    public void onMediaRelayRequestReceived(String participantId, String meetingId, String displayName,
                                            RelayRequestListener listener) {
    }

    public void onMediaRelayRequestResponse(String participantId, String decision) {
    }

    /**
     * Both the limitation type and its state are enums, so an app can switch over their cases.
     */
    public void onQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
    }

    public void onCodecChanged(CodecChangeInfo info) {
    }
}
