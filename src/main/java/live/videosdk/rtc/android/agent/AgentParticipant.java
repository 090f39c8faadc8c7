/*
 * A Participant built from the peer JSON that also keeps the agent id it was created with and
 * always reports itself as an agent. Its three handle methods pass state changes, transcript
 * segments with their sender, and metrics straight to the matching fire methods inherited from
 * Participant.
 */
package live.videosdk.rtc.android.agent;

import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.TranscriptionSegment;

import org.json.JSONObject;

/** A remote participant that is an AI agent; it relays the agent's events to its listeners. */
public class AgentParticipant extends Participant {
    private final String agentId;

    public AgentParticipant(JSONObject peer, String agentId) {
        super(peer);
        this.agentId = agentId;
    }

    public String getAgentId() {
        return agentId;
    }

    @Override
    public boolean isAgent() {
        return true;
    }

    public void handleAgentStateChanged(AgentState state) {
        fireAgentStateChanged(state);
    }

    public void handleTranscriptionReceived(TranscriptionSegment segment, Participant sender) {
        fireAgentTranscriptionReceived(segment, sender);
    }

    public void handleAgentMetrics(JSONObject data) {
        fireAgentMetrics(data);
    }
}
