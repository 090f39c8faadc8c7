/*
 * Declares per-participant callbacks for streams being enabled, paused, resumed or changing state,
 * for end-to-end encryption state, and for agent state, transcripts and metrics.
 */
package live.videosdk.rtc.android.listeners;

import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.TranscriptionSegment;
import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;

import org.json.JSONObject;

/**
 * Participant events for an app. Every method has an empty body, so an app overrides only the ones
 * it needs.
 */
public abstract class ParticipantEventListener {

    public void onStreamEnabled(Stream stream) {
    }

    public void onStreamDisabled(Stream stream) {
    }

    /**
     * Paused and resumed streams are named by kind and reason strings, not by a Stream object.
     */
    public void onStreamPaused(String kind, String reason) {
    }

    public void onStreamResumed(String kind, String reason) {
    }

    public void onStreamStateChanged(StreamState state, String peerId, String kind) {
    }

    public void onE2eeStateChanged(E2EEState state, Stream stream) {
    }

    public void onAgentStateChanged(AgentState state) {
    }

    /**
     * The segment comes together with the Participant it belongs to.
     */
    public void onAgentTranscriptionReceived(TranscriptionSegment segment, Participant participant) {
    }

    /**
     * Metrics arrive as raw JSON.
     */
    public void onAgentMetrics(JSONObject metrics) {
    }
}
